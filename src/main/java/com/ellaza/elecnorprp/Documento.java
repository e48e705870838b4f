package com.ellaza.elecnorprp;

import android.content.Context;
import android.content.Intent;
import android.database.DatabaseUtils;
import android.speech.SpeechRecognizer;
import android.speech.tts.TextToSpeech;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ExpandableListView;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.Switch;
import android.widget.TextView;
import androidx.viewpager.widget.ViewPager;

import com.google.android.gms.maps.MapFragment;
import com.google.android.gms.maps.e_2;
import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.google.android.material.tabs.TabLayout;
import com.google.android.material.textfield.TextInputLayout;
import com.ellaza.elecnorprp.adapters.DocumentAdapter;
import com.ellaza.elecnorprp.adapters.FotosAdapter;
import com.ellaza.elecnorprp.adapters.FotosListAdapter;
import com.ellaza.elecnorprp.adapters.ImageUrlAdapter;
import com.ellaza.elecnorprp.adapters.OperariosAdapter;
import com.ellaza.elecnorprp.adapters.PageViewAdapter;
import com.ellaza.elecnorprp.adapters.QuestionListAdapter;
import com.ellaza.elecnorprp.adapters.SelectableListAdapter;
import com.ellaza.elecnorprp.database.DbUtils;
import com.ellaza.elecnorprp.framework.DrawerActivity;
import com.ellaza.elecnorprp.framework.IpkButton;
import com.ellaza.elecnorprp.framework.IpkImageButton;
import com.ellaza.elecnorprp.framework.IpkImageView;
import com.ellaza.elecnorprp.framework.IpkLinearLayout;
import com.ellaza.elecnorprp.framework.IpkRelativeLayout;
import com.ellaza.elecnorprp.framework.IpkTextView;
import com.ellaza.elecnorprp.framework.TextPicker;
import com.ellaza.elecnorprp.model.Entity;
import com.ellaza.elecnorprp.model.EntityList;
import com.ellaza.elecnorprp.model.TaskParams;
import com.ellaza.elecnorprp.utils.AppUtils;
import com.ellaza.elecnorprp.utils.RequestCodes;
import com.ellaza.elecnorprp.utils.UserSession;
import com.polyak.iconswitch.IconSwitch;
import java.util.ArrayList;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

public class Documento extends DrawerActivity  implements e_2  {
    private FotosAdapter fotosAdapter;
    private Switch subcontrataSwitch;
    private TextInputLayout motivoInputLayout;
    private Switch recursoPreventivoSwitch;
    private IpkImageButton saveButton;
    private Switch emplazamientoSwitch;
    private IpkImageButton cancelButton;
    private Switch descargoSwitch;
    private IpkImageButton cameraButton;
    private Switch tensionSwitch;
    private IpkImageButton galleryButton;
    private Switch trabajoNocturnoSwitch;
    private IpkImageButton signatureButton;
    private Switch alturaSwitch;
    private IpkImageButton mapButton;
    private EditText observacionesEdit;
    private IpkImageButton speakButton;
    private TextView fechaText;
    private IpkImageButton microphoneButton;
    private TextView estadoText;
    private TabLayout tabLayout;
    private IpkImageButton addOperarioButton;
    private Menu menu;
    private LinearLayout tabDocumentoLayout;
    private IpkImageButton addEpiButton;
    private MapFragment mapFragment;
    private LinearLayout tabOperariosLayout;
    private IpkImageButton addPrpButton;
    private double latitude;
    private LinearLayout tabEpisLayout;
    private IpkImageButton addAnomaliaButton;
    private double longitude;
    private LinearLayout tabPrpsLayout;
    private IpkImageButton addFotoButton;
    private com.google.android.gms.maps.c_2 map;
    private RelativeLayout cabeceraLayout;
    private IpkImageButton deleteButton;
    private RelativeLayout operariosHeaderLayout;
    private IpkImageButton editButton;
    private FloatingActionButton mainFab;
    private RelativeLayout episHeaderLayout;
    private IpkImageButton shareButton;
    private FloatingActionButton locateFab;
    private RelativeLayout prpsHeaderLayout;
    private IpkImageButton sendButton;
    private RelativeLayout preguntasHeaderLayout;
    private IpkImageButton approveButton;
    private LinearLayout firmasLayout;
    private LinearLayout preguntasLayout;
    private IpkImageButton rejectButton;
    private LinearLayout firmaJefeTrabajoLayout;
    private RelativeLayout anomaliasHeaderLayout;
    private IpkImageButton blockButton;
    private LinearLayout firmaRecursoPreventivoLayout;
    IpkRelativeLayout rootLayout;
    private LinearLayout anomaliasLayout;
    private IpkImageButton unblockButton;
    private LinearLayout firmaOperariosLayout;
    ImageView headerImage;
    private LinearLayout episLayout;
    private IpkImageButton refreshButton;
    private LinearLayout mapLayout;
    LinearLayout contentLayout;
    private LinearLayout operariosLayout;
    private IpkImageButton syncButton;
    private LinearLayout imagenLayout;
    private LinearLayout prpsLayout;
    private IpkImageButton printButton;
    private IpkImageView firmaImage;
    LinearLayout fotosLayout;
    private LinearLayout datosLayout;
    private IpkImageButton pdfButton;
    private ProgressBar progressBar;
    GridView fotosGrid;
    private LinearLayout ubicacionLayout;
    private IpkImageButton infoButton;
    private IpkTextView tituloText;
    TextView fotosCountText;
    private LinearLayout observacionesLayout;
    private IpkImageButton helpButton;
    private IpkTextView subtituloText;
    double currentLatitude;
    private IpkLinearLayout approveStateLayout;
    private IpkImageButton backButton;
    private IpkTextView footerText;
    double currentLongitude;
    private IpkLinearLayout cancelStateLayout;
    private IpkImageButton nextButton;
    private LinearLayout actionsLayout;
    List<View> editableViews;
    private ExpandableListView preguntasListView;
    private IpkImageButton previousButton;
    private LinearLayout buttonsLayout;
    Timer alertTimer;
    private GridView episGrid;
    private IpkImageButton expandButton;
    private LinearLayout loadingLayout;
    TimerTask alertTask;
    private GridView riesgosGrid;
    private IpkImageButton collapseButton;
    private IpkButton acceptButton;
    private GridView prpOpcionesGrid;
    private IpkImageButton zoomInButton;
    private IpkButton declineButton;
    private GridView medidasGrid;
    private IpkImageButton zoomOutButton;
    private PageViewAdapter pagerAdapter;
    LinearLayout checkLayout;
    private ListView operariosListView;
    private IpkImageButton directionsButton;
    private ViewPager viewPager;
    CheckBox confirmCheck;
    private ListView anomaliasListView;
    private IpkImageButton callButton;
    private TextToSpeech textToSpeech;
    TextView confirmText;
    private ListView trabajosListView;
    private IpkImageButton emailButton;
    ArrayList<com.google.android.gms.maps.model.c_2> markers;
    private ListView historialListView;
    private IpkImageButton scanButton;
    private IpkLinearLayout blockStateLayout;
    private IpkImageButton searchButton;
    SpeechRecognizer speechRecognizer;
    private LinearLayout searchLayout;
    private IpkImageButton filterButton;
    private IconSwitch modeSwitch;
    private FloatingActionButton addFab;
    private IpkImageButton clearButton;
    private QuestionListAdapter preguntasAdapter;
    private FloatingActionButton cameraFab;
    private IpkImageButton settingsButton;
    private SelectableListAdapter episAdapter;
    private FloatingActionButton galleryFab;
    private IpkImageButton closeButton;
    private SelectableListAdapter riesgosAdapter;
    private FloatingActionButton signatureFab;
    private IpkImageButton menuButton;
    private SelectableListAdapter prpOpcionesAdapter;
    private FloatingActionButton microphoneFab;
    private EditText lugarEdit;
    private OperariosAdapter operariosAdapter;
    private FloatingActionButton speakFab;
    private EditText descripcionEdit;
    private DocumentAdapter documentAdapter;
    private EditText direccionEdit;
    private SelectableListAdapter medidasAdapter;
    private TextView emptyText;
    private ImageUrlAdapter imageUrlAdapter;
    private EditText searchEdit;
    private EditText telefonoEdit;
    private FotosListAdapter fotosListAdapter;
    private Switch bloqueadoSwitch;
    private EditText municipioEdit;
    private final int TAB_DOCUMENTO;
    private final int TAB_OPERARIOS;
    private final int TAB_EPIS;
    private final int TAB_PRPS;
    private final int TAB_PREGUNTAS;
    private final int TAB_ANOMALIAS;
    private final int TAB_FOTOS;
    private final int TAB_FIRMAS;
    Boolean isRefreshing;
    TimerTask refreshTask;
    Timer refreshTimer;
    EntityList fotosList;
    Boolean mapReady;
    TabLayout.g selectedTab;
    boolean listening;
    private EntityList preguntas;
    private EntityList epis;
    private EntityList riesgos;
    private EntityList prpOpciones;
    private EntityList operarios;
    private EntityList medidas;
    private EntityList anomalias;
    private EntityList trabajos;
    private EntityList historial;
    private EntityList estados;
    private String searchText;
    private Context context;
    private IpkImageView previewImage;
    private ArrayList disabledViewIds;

    public Documento() {
        TAB_DOCUMENTO = 0;
        TAB_OPERARIOS = 1;
        TAB_EPIS = 2;
        TAB_PRPS = 3;
        TAB_PREGUNTAS = 4;
        TAB_ANOMALIAS = 5;
        TAB_FOTOS = 6;
        TAB_FIRMAS = 7;
        // isRefreshing and mapReady share the same Boolean.FALSE. context starts null, so the load
        // and save methods need it assigned before they run.
        Boolean falseValue = isRefreshing = Boolean.FALSE;
        refreshTask = new TimerTask() {
            @Override
            public void run() {
                Documento.this.onTimerTick();
            }
        };
        refreshTimer = null;
        fotosList = new EntityList();
        mapReady = falseValue;
        selectedTab = null;
        listening = false;
        preguntas = new EntityList();
        epis = new EntityList();
        riesgos = new EntityList();
        prpOpciones = new EntityList();
        operarios = new EntityList();
        medidas = new EntityList();
        anomalias = new EntityList();
        trabajos = new EntityList();
        historial = new EntityList();
        estados = new EntityList();
        searchText = "";
        context = null;
        previewImage = null;
        disabledViewIds = null;
    }

    private void saveFirmaJefeTrabajo() {
        // A signature is saved only when there is an image view and the document has a work-leader
        // id. With IdJefeTrabajo 12 and IdDocumento 345, the file is named JT12345.jpeg.
        if (getImageView() != null && !AppUtils.isNullOrEmpty(getDocumento().getRaw("IdJefeTrabajo"))) {
            String fileName = "JT" + getDocumento().getString("IdJefeTrabajo") + getDocumento().getString("IdDocumento") + ".jpeg";
            // The file name is put on the document before the image is written under that same
            // name in the FirmaJT column.
            getDocumento().put("FirmaJT", fileName);
            getImageView().saveImage(fileName, getDocumento().getString("IdDocumento"), context, 0, "FirmaJT",
                    getString(R.string.TABLA_DOCUMENTOS));
        }
    }

    private void scheduleRefresh() {
        refreshTimer = new Timer(false);
        // A TimerTask can only be scheduled once, so a fresh one is created
        if (refreshTask != null) {
            refreshTask = new TimerTask() {
                @Override
                public void run() {
                    Documento.this.onTimerTick();
                }
            };
        }
        // The tick fires once, 500 ms later, on the Timer's own background thread and not on the
        // UI thread. Timer(false) makes that thread non-daemon.
        refreshTimer.schedule(refreshTask, 500L);
    }

    private void loadFotos() {
        String idDocumento = getDocumento().getString("IdDocumento");
        // Only photos of the document itself are loaded. Photos that belong to an anomaly have a
        // non-empty IdAnomalia and are excluded; a null IdAnomalia counts as empty.
        String sql = "Select * from " + context.getString(R.string.TABLA_DOCUMENTOS_ANOMALIAS_FOTOS)
                + " WHERE IdDocumento = " + sqlLiteral(idDocumento) + " and IfNull(IdAnomalia,'') = ''";
        try {
            if (fotosList == null) {
                fotosList = new EntityList();
            }
            // The contents are replaced inside the existing list rather than assigning a new one.
            // The adapter is built once around this list object and keeps seeing it.
            AppUtils.replaceContents(fotosList, DbUtils.queryRows(context, sql));
            if (fotosAdapter == null) {
                fotosAdapter = new FotosAdapter(context, fotosList);
            }
            // The adapter is attached only once. Later loads just notify it.
            if (fotosGrid != null && fotosGrid.getAdapter() == null) {
                fotosGrid.setAdapter(fotosAdapter);
            }
            fotosAdapter.notifyDataSetChanged();
            if (fotosCountText != null) {
                // With no photos the counter is hidden. Otherwise the count goes into the text as
                // a string, for example "3".
                if (fotosList.size() == 0) {
                    fotosCountText.setVisibility(View.GONE);
                } else {
                    fotosCountText.setVisibility(View.VISIBLE);
                    fotosCountText.setText(String.format(getString(R.string.literal_fotos_adjuntadas),
                            "" + fotosList.size()));
                }
            }
            fotosLayout.setVisibility(fotosList.size() != 0 ? View.VISIBLE : View.GONE);
        } catch (Exception ex) {
            AppUtils.logAndToastError(ex, context);
        }
    }

    private void requestCabecera() {
        if (getDocumento() != null) {
            TaskParams taskParams = new TaskParams();
            taskParams.setTag(getTaskTag());
            // The parameters are a JSON array holding the document id as a string, for example
            // ["345"].
            taskParams.setParams("[\"" + getDocumento().getString("IdDocumento") + "\"]");
            taskParams.setMethod(getString(R.string.GET_CABECERAS_DOCUMENTOS));
            taskParams.setListener(this);
            taskParams.setContext(getApplicationContext());
            taskParams.setHandler(handler);
            AppUtils.executeTask(taskParams);
        }
    }

    private void loadOperarios() {
        // Subcontrata null, 0 or '' shows no label, and any other value shows 'Subc.'.
        // RecursoPreventivo null or 0 shows nothing, otherwise 'RP'.
        String sql = "Select d.*, CASE IfNull(d.Subcontrata,0) WHEN 0 THEN '' WHEN '' THEN '' ELSE 'Subc.' END TextoSubcontrata,  CASE IfNull(d.RecursoPreventivo,0) WHEN 0 THEN '' ELSE 'RP' END TextoRecursoPreventivo,  d.NombreSubcontrata, ee.UrlCertificaciones, IfNull(d.RecursoPreventivo,0) as RecursoPreventivo, IfNull(ee.EsRecursoPreventivo,0) as EmpleadoEsRecursoPreventivo  FROM "
                + getString(R.string.TABLA_DOCUMENTOS_OPERARIOS) + " d  LEFT JOIN "
                + getString(R.string.TABLA_EMPLEADOS)
                + " ee on ee.dni = d.dni  Where d.IdDocumento = " + sqlLiteral(getDocumento().getString("IdDocumento"));
        try {
            if (operarios == null) {
                operarios = new EntityList();
            }
            // The contents are replaced in place so the adapter built on this list sees the new
            // rows.
            AppUtils.replaceContents(operarios, DbUtils.queryRowList(DbUtils.getDatabase(context,
                    getString(R.string.BDName)), sql));
            if (operariosAdapter == null) {
                operariosAdapter = new OperariosAdapter(context, operarios, R.layout.lista_operarios);
            }
            if (operariosListView != null && operariosListView.getAdapter() == null) {
                operariosListView.setAdapter(operariosAdapter);
            }
            operariosAdapter.notifyDataSetChanged();
        } catch (Exception ex) {
            AppUtils.logAndToastError(ex, context);
        }
    }

    private void askMotivo() {
        Intent intent = new Intent(getApplicationContext(), TextPicker.class);
        intent.putExtra("HINT", getString(R.string.motivo));
        // HINT is passed as resolved text, but TITULO is passed as a resource id (an int). The
        // reason comes back through the activity result under RequestCodes.MOTIVO.
        intent.putExtra("TITULO", R.string.introduzca_motivo);
        startActivityForResult(intent, RequestCodes.MOTIVO);
    }

    private void refreshOperarios(boolean reload) {
        // With reload false the database is not read; rows already in the list are only redrawn.
        if (reload) {
            loadOperarios();
        } else {
            if (operariosAdapter != null) {
                operariosAdapter.notifyDataSetChanged();
            }
        }
    }

    /**
     * Walks the tree depth-first and records the ids of disabled views, children before their
     * parent. The list is never cleared here, so repeated calls add the same ids again. A disabled
     * view without an id adds View.NO_ID.
     */
    private void collectDisabledViews(ViewGroup viewGroup) {
        if (disabledViewIds == null) {
            disabledViewIds = new ArrayList<>();
        }
        for (int i = 0; i < viewGroup.getChildCount(); i++) {
            View view = viewGroup.getChildAt(i);
            // If walking a child group fails, the failure is logged and the child's own enabled
            // state is still checked.
            try {
                if (view instanceof ViewGroup && ((ViewGroup) view).getChildCount() > 0) {
                    collectDisabledViews((ViewGroup) view);
                }
            } catch (Exception ex) {
                AppUtils.logException(ex, context);
            }
            if (!view.isEnabled()) {
                disabledViewIds.add(Integer.valueOf(view.getId()));
            }
        }
    }

    private void loadPrpOpciones() {
        // Without a document there is nothing to load, and the grid keeps its current rows.
        if (getDocumento() == null) {
            return;
        }
        String sql = "Select IdDocumento, dopc.IdOpcion, dopc.IdPRp, Descripcion, Seleccionado, popc.IdTipoPregunta, Seleccionado as SELEC,  dopc.FechaUpdate, dopc.LocationUpdate  FROM "
                + getString(R.string.TABLA_DOCUMENTOS_PRPS_OPCIONES) + " dopc  INNER JOIN "
                + getString(R.string.TABLA_PRPS_OPCIONES)
                + " popc  ON popc.IdOpcion = dopc.IdOpcion AND popc.IdPrp = dopc.IdPrp  WHERE dopc.IdDocumento = "
                + sqlLiteral(getDocumento().getString("IdDocumento"));
        try {
            if (prpOpciones == null) {
                prpOpciones = new EntityList();
            }
            AppUtils.replaceContents(prpOpciones, DbUtils.queryRowList(DbUtils.getDatabase(context,
                    getString(R.string.BDName)), sql));
            // The listener is registered only when the adapter is first created, so reloads do not
            // stack listeners.
            if (prpOpcionesAdapter == null) {
                (prpOpcionesAdapter = new SelectableListAdapter(context, prpOpciones, R.layout.picker_prps_opciones,
                        R.drawable.fondo_transparente,
                        R.drawable.fondo_transparente,
                        R.drawable.fondo_transparente))
                        .setCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                    @Override
                    public void onCheckedChanged(CompoundButton button, boolean isChecked) {
                        // Check changes are ignored until isReady() returns true.
                        if (!Documento.this.isReady()) {
                            return;
                        }
                        Entity opcion = (Entity) button.getTag(R.id.ID_TAG_ENTIDAD);
                        if (opcion != null) {
                            // The option row is saved before the state refresh and the
                            // selected/deselected hooks run. The hooks receive only ids.
                            opcion.put("Seleccionado", isChecked ? 1 : 0);
                            AppUtils.saveRowByKeys(Documento.this.context, opcion,
                                    Documento.this.getString(R.string.TABLA_DOCUMENTOS_PRPS_OPCIONES),
                                    false);
                            Documento.this.refreshPrpState();
                            if (isChecked) {
                                AppUtils.onOpcionSelected(opcion.getString("IdOpcion"), opcion.getString("IdDocumento"), Documento.this.context);
                            } else {
                                AppUtils.onOpcionDeselected(opcion.getString("IdOpcion"), opcion.getString("IdDocumento"), Documento.this.context);
                            }
                            Documento.this.refreshDocument(false);
                        }
                    }
                });
            }
            if (prpOpcionesGrid != null && prpOpcionesGrid.getAdapter() == null) {
                prpOpcionesGrid.setAdapter(prpOpcionesAdapter);
            }
            prpOpcionesAdapter.notifyDataSetChanged();
        } catch (Exception ex) {
            AppUtils.logAndToastError(ex, context);
        }
    }

    // Unlocks the document: logs and clears the critical answers, marks the EPIs as present
    // and stores the given reason
    private void unlockDocument(String motivo) {
        // The timestamp and location are taken once, so every log row and every updated row of
        // this unlock carries the same values.
        String fecha = AppUtils.getCurrentTimestamp();
        String location = AppUtils.getLocationString(context);
        String idDocumento = getDocumento().getString("IdDocumento");
        // The two log inserts must run before the two updates below. They pick rows by SI = 1 or
        // NO = 1, and the updates clear exactly those columns. Run in the other order, nothing
        // would be logged.
        if (AppUtils.hasCriticalAnswers(idDocumento, context)) {
            // A critical answer is NO = 1 on a question with RespuestaCritica = 0. Each match is
            // logged as unblocked (Bloqueado 0) with the current login and the shared timestamp.
            DbUtils.executeSql(context,
                    "INSERT INTO " + context.getString(R.string.TABLA_LOG_RESPUESTAS_CRITICAS)
                    + " (Comentario, IdDocumento, IdPregunta, Bloqueado, Login, Fecha)   Select '',IdDocumento, IdPregunta, 0, "
                    + sqlLiteral(UserSession.getLogin(context)) + " , " + sqlLiteral(fecha) + "  From  "
                    + context.getString(R.string.TABLA_DOCUMENTOS_PREGUNTAS)
                    + "  WHERE IdDocumento = " + sqlLiteral(idDocumento) + "  and NO = 1  and IdPregunta IN (Select IdPregunta from "
                    + context.getString(R.string.TABLA_PREGUNTAS)
                    + "    Where  RespuestaCritica = 0  )  ");
            // This is the other case: SI = 1 on a question with RespuestaCritica = 1.
            DbUtils.executeSql(context,
                    "INSERT INTO " + context.getString(R.string.TABLA_LOG_RESPUESTAS_CRITICAS)
                    + " (Comentario, IdDocumento, IdPregunta, Bloqueado, Login, Fecha)   Select '',IdDocumento, IdPregunta, 0, "
                    + sqlLiteral(UserSession.getLogin(context)) + " , " + sqlLiteral(fecha) + "  From  "
                    + context.getString(R.string.TABLA_DOCUMENTOS_PREGUNTAS)
                    + "  WHERE IdDocumento = " + sqlLiteral(idDocumento) + "  and SI = 1  and IdPregunta IN (Select IdPregunta from "
                    + context.getString(R.string.TABLA_PREGUNTAS)
                    + "    Where  RespuestaCritica = 1  )  ");
            // Clears SI only on RespuestaCritica = 1 questions and NO only on RespuestaCritica = 0
            // questions. Those are the same columns that made the answer critical, so the other
            // answer column is kept.
            DbUtils.executeSql(context,
                    "UPDATE " + context.getString(R.string.TABLA_DOCUMENTOS_PREGUNTAS)
                    + "   SET FechaUpdate = " + sqlLiteral(fecha) + " , LocationUpdate = " + sqlLiteral(location)
                    + " , SI = NULL  WHERE IdDocumento = " + sqlLiteral(idDocumento) + "  and IdPregunta IN (Select IdPregunta from "
                    + context.getString(R.string.TABLA_PREGUNTAS)
                    + "    Where RespuestaCritica = 1  )  ");
            DbUtils.executeSql(context,
                    "UPDATE " + context.getString(R.string.TABLA_DOCUMENTOS_PREGUNTAS)
                    + "   SET FechaUpdate = " + sqlLiteral(fecha) + " , LocationUpdate = " + sqlLiteral(location)
                    + " , NO = NULL  WHERE IdDocumento = " + sqlLiteral(idDocumento) + "  and IdPregunta IN (Select IdPregunta from "
                    + context.getString(R.string.TABLA_PREGUNTAS)
                    + "    Where  RespuestaCritica = 0  )  ");
            reloadPreguntas();
        }
        // Each EPI with an error is reset to present with an empty error, and then the EPI list is
        // reloaded.
        if (AppUtils.hasEpiErrors(idDocumento, context)) {
            ArrayList list = AppUtils.getEpisWithErrors(idDocumento, context);
            if (list != null) {
                for (Entity epi : (ArrayList<Entity>) list) {
                    DbUtils.executeSql(context,
                            "UPDATE " + getString(R.string.TABLA_DOCUMENTOS_EPIS)
                            + " SET Presente = 1,  Error = '',  FechaUpdate = " + sqlLiteral(fecha) + ",  LocationUpdate = " + sqlLiteral(location)
                            + "  WHERE IdEpiEpc = " + epi.getString("IdEpiEpc") + "  AND IdDocumento = " + sqlLiteral(idDocumento) + " ");
                }
            }
            loadEpis();
        }
        // The document is marked unblocked only after its answers and EPIs are cleared. The reason
        // is stored with it before the refreshes, so they pick up both changes.
        getDocumento().put("MotivoRecuperacion", motivo);
        getDocumento().put("Bloqueado", 0);
        refreshDocument(false);
        refreshControls();
    }

    /**
     * Turns any value into a quoted SQLite literal with embedded quotes doubled, so O'Brien
     * becomes 'O''Brien'. A null value goes through String.valueOf and becomes the four-letter
     * text 'null', not SQL NULL.
     */
    private static String sqlLiteral(String value) {
        return DatabaseUtils.sqlEscapeString(String.valueOf(value));
    }
}
