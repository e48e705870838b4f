package com.ellaza.elecnorprp;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.Location;
import android.speech.tts.TextToSpeech;
import android.view.Menu;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ExpandableListView;
import android.widget.GridView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import androidx.appcompat.app.AlertDialog;
import androidx.viewpager.widget.ViewPager;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.google.android.material.tabs.TabLayout;
import com.ellaza.elecnorprp.adapters.DocumentosAdapter;
import com.ellaza.elecnorprp.adapters.QuestionListAdapter;
import com.ellaza.elecnorprp.adapters.SelectableListAdapter;
import com.ellaza.elecnorprp.framework.DrawerActivity;
import com.ellaza.elecnorprp.framework.IpkImageButton;
import com.ellaza.elecnorprp.framework.IpkImageView;
import com.ellaza.elecnorprp.model.Entity;
import com.ellaza.elecnorprp.model.EntityList;
import com.ellaza.elecnorprp.model.TaskParams;
import com.ellaza.elecnorprp.utils.AppUtils;
import com.ellaza.elecnorprp.utils.RequestCodes;
import com.ellaza.elecnorprp.utils.UserSession;
import java.util.ArrayList;

/**
 * Screen for a single document. The document travels in the intent extra "DOCUMENTO", and intent
 * extras also hold the flags for steps in progress (DANDO_VB, RECHAZANDO, PULL_*, VB_MODIFICADO),
 * so those flags stay with the intent.
 */
public class Documento extends DrawerActivity implements OnMapReadyCallback {

    private IpkImageButton btnFechaInicio;
    private IpkImageButton toolbarButton2;
    private IpkImageButton botonEstadoUno;
    private IpkImageButton botonEstadoDos;
    private IpkImageButton botonEstadoTres;
    private IpkImageButton botonEstadoCuatro;
    private IpkImageButton botonEstadoCinco;
    private TextView statusText;
    private TabLayout tabLayout;
    private Menu menu;
    private double longitude;
    private LinearLayout contentLayout;
    private double latitude;
    private GoogleMap map;
    private RelativeLayout mainPanel;
    private RelativeLayout detailPanel;
    private RelativeLayout loader;
    private RelativeLayout overlayPanel;
    private LinearLayout generalLayout;
    private LinearLayout mapLayout;
    private LinearLayout tareasLayout;
    private LinearLayout operariosLayout;
    private LinearLayout preguntasLayout;
    LinearLayout anomaliasLayout;
    private LinearLayout coordinacionLayout;
    private IpkImageButton actionButton;
    private LinearLayout procedimientosLayout;
    double lastLatitude;
    double lastLongitude;
    private ExpandableListView expandableList;
    private GridView gridActualizaciones;
    private GridView epiGrid;
    private ViewPager viewPager;
    CheckBox checkBox;
    private TextToSpeech textToSpeech;
    ArrayList<com.google.android.gms.maps.model.c_2> markers;
    private FloatingActionButton mainFab;
    private QuestionListAdapter groupAdapter;
    private FloatingActionButton secondaryFab;
    private SelectableListAdapter epiAdapter;
    private FloatingActionButton tertiaryFab;
    private SelectableListAdapter anomalyAdapter;
    private EditText editFecha;
    private DocumentosAdapter dbHelper;
    private EditText editText2;
    private TextView counterText;
    boolean busy;
    private EntityList tareaList;
    private EntityList operarioList;
    private EntityList epiList;
    private EntityList documentList;
    private EntityList preguntaList;
    private EntityList formatList;
    private String action;
    private Context context;
    private IpkImageView imageView;

    @Override
    public void onResult(TaskParams data) {
        // finish() sets context to null, so any result that arrives after finishing is dropped
        // before it can touch released views or lists.
        if (context == null) {
            return;
        }

        // Only the actions inside this block depend on success. The actions handled after it also
        // run when data reports errors.
        if (!data.hasErrors()) {

            if (data.getAction().equals(getString(R.string.LANZAR_STT))) {
                startSpeechRecognition();
            }


            if (data.getAction().equals(getString(R.string.GET_DIRECCION_ASYNC))) {
                Entity documento = data.getEntity();

                if (documento != null) {
                    AppUtils.fillViews(this, null, documento, context);
                }
            }

            if (data.getAction().equals(getString(R.string.PUT_VB)) || data.getAction().equals(getString(R.string.PUT_RECHAZAR_VB))) {
                try {
                    Entity row = null;

                    if (data.getEntities() != null) {
                        row = data.getEntities().get(0);
                    }

                    if (row != null) {
                        AppUtils.removeImageFields(row, context);
                        AppUtils.removePdfFields(row, context);

                        // Finalizado is set only when the document has no anomalies, no critical
                        // EPIs and no critical questions. Otherwise the row is merged with
                        // whatever Finalizado value it already carries.
                        if (!AppUtils.hasAnomalies(getDocumento().getString("IdDocumento"), context) && !AppUtils.hasCriticalEpis(getDocumento().getString("IdDocumento"), context) && !AppUtils.hasCriticalQuestions(getDocumento().getString("IdDocumento"), context)) {
                            row.put("Finalizado", data.getAction().equals(getString(R.string.PUT_VB)) ? "1" : "0");
                        }

                        // The merge happens before the table write and before the snapshot, so the
                        // stored row and the snapshot both reflect the merged state.
                        AppUtils.mergeRows(row, getDocumento());

                        AppUtils.updateTableRow(getDocumento(), getString(R.string.TABLA_DOCUMENTOS), context, false);

                        loadFormData();

                        saveOriginalDocument(getDocumento().clone());

                        if (AppUtils.isCurrentWorkChief(getDocumento(), context)) {
                            refreshDocument(false);
                        }
                    }
                } catch (Exception ex) {
                    AppUtils.logAndToastError(ex, context);
                }

                if (data.getAction().equals(getString(R.string.PUT_VB)) || data.getAction().equals(getString(R.string.PUT_RECHAZAR_VB))) {
                    // This flag is set even when the update above threw, because it sits outside
                    // the try.
                    getIntent().putExtra("VB_MODIFICADO", true);

                    if (data.getAction().equals(getString(R.string.PUT_VB))) {
                        if (getDocumento() != null && (AppUtils.isCurrentWorkChief(getDocumento(), context) || AppUtils.isCurrentEncargado(getDocumento(), context))) {
                            // The message depends on Finalizado as it stands after the merge. If
                            // set, it says the document moves to history; if not, it says the
                            // document moves to pending.
                            new AlertDialog.Builder(context).q(R.string.visto_bueno_correcto).g(getDocumento().isTrue("Finalizado") ? R.string.permiso_pasa_historico : R.string.permiso_pasa_pendientes).e(R.drawable.ic_info_accent).o(R.string.aceptar, null).s();
                        }
                    }
                }
            }

            if (data.getAction().equals(getString(R.string.GET_CABECERAS_DOCUMENTOS))) {
                Entity documento = null;

                if (data.getEntities() != null && data.getEntities().size() > 0) {
                    documento = data.getEntities().get(0);
                }

                if (documento != null) {
                    // Outside a visto bueno or rejection flow, only the status fields are
                    // refreshed and a new snapshot is taken.
                    if (!getIntent().getBooleanExtra("DANDO_VB", false) && !getIntent().getBooleanExtra("RECHAZANDO", false)) {
                        AppUtils.copyStatusFields(documento, getDocumento());

                        loadFormData();

                        saveOriginalDocument(getDocumento().clone());
                    } else {
                        AppUtils.copyStatusFields(documento, getDocumento());

                        // A user who is not JT and has no stored signature must sign before
                        // confirming. The orientation is pinned first, and a failure there is only
                        // logged.
                        if (!UserSession.isJt(context) && !UserSession.hasSignature(context)) {
                            try {
                                setRequestedOrientation(getResources().getConfiguration().orientation);
                            } catch (Exception ex) {
                                AppUtils.logException(ex, context);
                            }

                            Intent intent = new Intent(getApplicationContext(), FirmaPicker.class);

                            intent.putExtra("TITULO", R.string.recogida_firma);
                            intent.putExtra("NOMBRE_ARCHIVO", "FIRMA_" + UserSession.getDni(context));
                            startActivityForResult(intent, RequestCodes.firmaRequest);
                        } else {
                            confirmVistoBueno(getIntent().getBooleanExtra("DANDO_VB", false));

                            // The flags are cleared right after confirming, so a later header
                            // result does not confirm a second time.
                            getIntent().putExtra("DANDO_VB", false);
                            getIntent().putExtra("RECHAZANDO", false);
                        }
                    }

                    // Child tables are refreshed only for users who are neither JT nor the
                    // document's encargado.
                    if (!UserSession.isJt(context) && !AppUtils.isCurrentEncargado(getDocumento(), context)) {
                        refreshChildTables(documento);
                    }
                } else if (getIntent().getBooleanExtra("DANDO_VB", false) || getIntent().getBooleanExtra("RECHAZANDO", false)) {
                    showLoader();
                }

                // This runs whether or not a header was returned.
                downloadJefeSignature();
            }

            if (data.getAction().equals(getString(R.string.GET_DOCUMENTO))) {
                AppUtils.logError("PASA POR GET DOCUMENTO", context);

                Entity documento = null;

                if (data.getEntities() != null && data.getEntities().size() > 0) {
                    documento = data.getEntities().get(0);
                }

                if (documento != null) {
                    // FirmaJT is dropped before the local save. The document is then re-read from
                    // the table, so the in-memory copy matches the stored row and not the raw
                    // response.
                    documento.removeField("FirmaJT");

                    AppUtils.saveRowByKeys(context, documento, getString(R.string.TABLA_DOCUMENTOS), true);

                    setDocumento(AppUtils.getDocumentRow(documento.getString("IdDocumento"), context));

                    saveOriginalDocument(getDocumento().clone());

                    loadFormData();

                    setResult(RESULT_OK);
                }
            }

            if (data.getAction().equals(getString(R.string.POST_DOCUMENTO))) {
                Entity documento = null;

                if (data.getEntities() != null) {
                    documento = data.getEntities().get(0);
                }

                if (documento != null) {
                    AppUtils.mergeRows(documento, getDocumento());

                    AppUtils.updateTableRow(getDocumento(), getString(R.string.TABLA_DOCUMENTOS), context, false);

                    loadFormData();

                    saveOriginalDocument(getDocumento().clone());

                    // The visto bueno is submitted only after the posted document has been merged
                    // and saved locally.
                    submitVistoBueno(true);
                }
            }
        }

        if (data.getAction().equals(getString(R.string.PULL_AUDIOS_DELETE))) {
            if (getDocumento() != null) {
                deleteAudios(getDocumento().getString("IdDocumento"));
            }
        }

        // Each state name maps to a fixed tab index: TAREAS_EPIS to 2, OPERARIOS to 3, PREGUNTAS
        // to 4, ANOMALIAS to 5, COORDINACION to 6, PROCEDIMIENTOS to 7. DATOS_GENERALES redraws
        // the map instead of marking a tab.
        if (data.getAction().equals(getString(R.string.GET_DATOS_DOCUMENTO))) {
            String stateName = data.getStateName();

            if (!AppUtils.isNullOrEmpty(stateName)) {
                if (stateName.equals("TAREAS_EPIS")) {
                    getIntent().putExtra("PULL_TAREAS_EPIS", true);

                    updateLocationText();

                    loadEpis();

                    updatePendingWarning(tabLayout.getTabAt(2));
                } else if (stateName.equals("OPERARIOS")) {
                    // Local operarios are deleted only on a repeat pull, when the flag was set by
                    // an earlier one. The first pull keeps them.
                    if (getIntent().getBooleanExtra("PULL_OPERARIOS", false)) {
                        if (getDocumento() != null) {
                            deleteOperarios(getDocumento().getString("IdDocumento"));
                        }
                    }

                    getIntent().putExtra("PULL_OPERARIOS", true);

                    loadOperarios();

                    updatePendingWarning(tabLayout.getTabAt(3));
                } else if (stateName.equals("COORDINACION")) {
                    getIntent().putExtra("PULL_COORDINACION", true);

                    loadEmpresas();

                    updatePendingWarning(tabLayout.getTabAt(6));
                } else if (stateName.equals("PREGUNTAS")) {
                    getIntent().putExtra("PULL_PREGUNTAS", true);

                    loadQuestions();

                    updatePendingWarning(tabLayout.getTabAt(4));
                } else if (stateName.equals("PROCEDIMIENTOS")) {
                    getIntent().putExtra("PULL_PROCEDIMIENTOS", true);

                    loadProcedures();

                    updatePendingWarning(tabLayout.getTabAt(7));
                } else if (stateName.equals("ANOMALIAS")) {
                    getIntent().putExtra("PULL_ANOMALIAS", true);

                    loadAnomalias();

                    updatePendingWarning(tabLayout.getTabAt(5));
                } else if (stateName.equals("DATOS_GENERALES")) {
                    getIntent().putExtra("PULL_DATOS_GENERALES", true);

                    loadOpciones();

                    redrawMap(true);
                }

                // This runs for any non-empty state name, including names not matched above.
                markLocal(stateName);
            }
        }

        if (data.getAction().equals("ACTUALIZAR_PREGUNTAS")) {
            loadQuestions();
        }

        if (data.getAction().equals(getString(R.string.PUSH_DELETES))) {
            onPushDeletes();
        }

        if (data.getAction().equals(getString(R.string.PUSH_DATOS))) {
            // During a visto bueno or rejection, the snapshot and the confirmation happen before
            // onPushDatos, and the flags are cleared so the confirmation happens only once.
            if ((getIntent().getBooleanExtra("DANDO_VB", false) || getIntent().getBooleanExtra("RECHAZANDO", false)) && getDocumento() != null) {
                saveOriginalDocument(getDocumento().clone());

                confirmVistoBueno(getIntent().getBooleanExtra("DANDO_VB", false));

                getIntent().putExtra("DANDO_VB", false);
                getIntent().putExtra("RECHAZANDO", false);
            }

            onPushDatos();
        }

        if (data.getAction().equals(getString(R.string.PUSH_LOG_RESPUESTAS_CRITICAS))) {
            onLogRespuestasCriticas();
        }

        if (data.getAction().equals(getString(R.string.PUT_VBS_PENDIENTES))) {
            onPutVbsPendientes();
        }

        if (data.getAction().equals(getString(R.string.PUSH_IMAGENES))) {
            onPushImagenes();
        }

        if (data.getAction().equals(getString(R.string.PUSH_DOCUMENTOS))) {
            onPushDocumentos();
        }

        if (data.getAction().equals(getString(R.string.UPLOAD_AUDIO))) {
            onUploadAudio();
        }

        if (data.getAction().equals("MOSTRAR_ICONO_ALERTA")) {
            // These two actions only switch the alert icon. They assume the menu has already been
            // created.
            menu.findItem(R.id.alerta_aemet).setIcon(R.drawable.ic_warning_accent);
        }

        if (data.getAction().equals("OCULTAR_ICONO_ALERTA")) {
            menu.findItem(R.id.alerta_aemet).setIcon(R.drawable.fondo_transparente);
        }

        // Changing the alert icon skips refreshStatus. Every other action, failed ones included,
        // refreshes it.
        if (!data.getAction().equals("MOSTRAR_ICONO_ALERTA") && !data.getAction().equals("OCULTAR_ICONO_ALERTA")) {
            refreshStatus();
        }

        // refreshControls and super.onResult run for every action, whatever its outcome.
        refreshControls();

        super.onResult(data);
    }

    /**
     * Returns null when the extra is absent. Callers check for that in several places.
     */
    public Entity getDocumento() {
        return (Entity) getIntent().getSerializableExtra("DOCUMENTO");
    }

    @Override
    public void finish() {
        // Adapters, lists and views are released before super.finish(). context is set to null
        // here, and onResult relies on that to ignore late results.
        groupAdapter = null;
        epiAdapter = null;
        anomalyAdapter = null;

        if (tareaList != null) {
            tareaList.clear();
        }

        if (operarioList != null) {
            operarioList.clear();
        }

        if (epiList != null) {
            epiList.clear();
        }

        if (formatList != null) {
            formatList.clear();
        }

        tareaList = null;
        operarioList = null;
        epiList = null;
        formatList = null;
        tabLayout = null;
        contentLayout = null;
        mainPanel = null;
        detailPanel = null;
        expandableList = null;
        gridActualizaciones = null;
        epiGrid = null;
        setDocumento(null);

        saveOriginalDocument(null);

        mainFab = null;
        action = null;
        counterText = null;
        context = null;
        btnFechaInicio = null;
        toolbarButton2 = null;
        botonEstadoUno = null;
        botonEstadoDos = null;
        botonEstadoTres = null;
        botonEstadoCuatro = null;
        botonEstadoCinco = null;
        editFecha = null;
        editText2 = null;
        super.finish();
    }

    public IpkImageView getImageView() {
        return imageView;
    }

    /**
     * Saves with the toast and the return enabled. When salvandoRecord is true, saveRecord skips
     * both.
     */
    public void refreshDocument(boolean salvandoRecord) {
        saveRecord(salvandoRecord, true, true);
    }

    @Override
    public void onMapReady(GoogleMap googleMap) {
        this.map = googleMap;

        if (markers == null) {
            markers = new ArrayList<>();
        }

        if (markers != null) {
            markers.clear();
        }

        // Map setup and both listeners are registered only when fine or coarse location is
        // granted. Without either, only the permission request is made.
        if (androidx.core.content.a_2.a(this, "android.permission.ACCESS_FINE_LOCATION") != PackageManager.PERMISSION_GRANTED && androidx.core.content.a_2.a(this, "android.permission.ACCESS_COARSE_LOCATION") != PackageManager.PERMISSION_GRANTED) {
            AppUtils.requestAppPermissions(this, RequestCodes.locationPermissionRequest);
        } else {
            map.i(true);

            // The map type comes from the intent extra "TipoMapa" and defaults to the normal type.
            map.setMapType(getIntent().getIntExtra("TipoMapa", GoogleMap.MAP_TYPE_NORMAL));

            boolean tieneLocalizacion = getDocumento() != null && !AppUtils.isNullOrEmpty(getDocumento().getString("Location")) ? true : false;

            if (tieneLocalizacion) {
                // Stored as "longitude#latitude"
                String location = getDocumento().getString("Location");

                longitude = Double.parseDouble(location.split("#")[0]);
                latitude = Double.parseDouble(location.split("#")[1]);
            } else {
                // With no stored location, a location string is stored only while the activity is
                // active and a document exists. If there is no last known location, the
                // coordinates keep their previous values.
                if (isActive() && getDocumento() != null) {
                    getDocumento().put("Location", AppUtils.getLocationString(context));

                    Location lastKnownLocation = AppUtils.getLastKnownLocation(context);

                    if (lastKnownLocation != null) {
                        longitude = lastKnownLocation.getLongitude();
                        latitude = lastKnownLocation.getLatitude();

                        Entity documento = AppUtils.reverseGeocode(longitude, latitude, context);

                        if (documento != null) {
                            try {
                                AppUtils.fillViews(this, null, documento, context);
                            } catch (Exception ex) {
                                AppUtils.logAndToastError(ex, context);
                            }
                        }
                    }

                    prepareStartFields();
                }
            }

            refreshMap();

            map.q(new GoogleMap.f_2() {
                @Override
                public void o(LatLng latLng) {
                    // Input is ignored once the activity is no longer active.
                    if (isActive()) {
                        latitude = latLng.b;
                        longitude = latLng.c;

                        redrawMap(true);

                        Entity documento = AppUtils.reverseGeocode(longitude, latitude, context);

                        if (documento != null) {
                            try {
                                AppUtils.fillViews((DrawerActivity) context, null, documento, context);

                                prepareStartFields();
                            } catch (Exception ex) {
                                AppUtils.logAndToastError(ex, context);
                            }
                        }

                        // Written in the same longitude#latitude order that is parsed when the map
                        // opens.
                        getDocumento().put("Location", longitude + "#" + latitude);
                    }
                }
            });

            map.p(new GoogleMap.e_2() {
                @Override
                public void f() {
                    // busy is set before zooming.
                    busy = true;

                    zoomToMarkers();
                }
            });
        }

    }

    /**
     * Geocoding and start-field preparation run before the action check, so they happen even when
     * action is null. Only "UPDATE" and "INSERT" save; any other value does nothing more.
     */
    public void saveRecord(boolean salvandoRecord, boolean toast, boolean volver) {
        geocodeLocation();

        prepareStartFields();

        if (action == null) {
            return;
        }

        if (action.equals("UPDATE")) {
            saveDocumento(salvandoRecord);

            // The timestamped message and the return happen only when salvandoRecord is false.
            if (!salvandoRecord) {
                if (toast) {
                    AppUtils.showErrorSnackbar(rootView, getString(R.string.registro_actualizado) + " " + AppUtils.getCurrentTimestamp());
                }

                if (volver) {
                    goBack();
                }
            }

            return;
        }

        if (action.equals("INSERT")) {
            saveDocument(salvandoRecord);

            // Same rule as UPDATE: the message and the return happen only when salvandoRecord is
            // false.
            if (!salvandoRecord) {
                if (toast) {
                    AppUtils.showErrorSnackbar(rootView, getString(R.string.registro_actualizado) + " " + AppUtils.getCurrentTimestamp());
                }

                if (volver) {
                    goBack();
                }
            }

            return;
        }
    }
}
