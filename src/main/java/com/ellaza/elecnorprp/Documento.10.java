package com.ellaza.elecnorprp;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.database.DatabaseUtils;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.speech.RecognitionListener;
import android.speech.SpeechRecognizer;
import android.speech.tts.TextToSpeech;
import android.speech.tts.UtteranceProgressListener;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ExpandableListView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import androidx.core.content.FileProvider;
import androidx.viewpager.widget.ViewPager;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapFragment;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.google.android.material.tabs.TabLayout;
import com.ellaza.elecnorprp.adapters.DocumentosAdapter;
import com.ellaza.elecnorprp.adapters.PageViewAdapter;
import com.ellaza.elecnorprp.adapters.QuestionListAdapter;
import com.ellaza.elecnorprp.database.DbUtils;
import com.ellaza.elecnorprp.framework.DrawerActivity;
import com.ellaza.elecnorprp.framework.IpkButton;
import com.ellaza.elecnorprp.framework.IpkImageButton;
import com.ellaza.elecnorprp.framework.Picker;
import com.ellaza.elecnorprp.model.Entity;
import com.ellaza.elecnorprp.model.EntityList;
import com.ellaza.elecnorprp.model.TaskParams;
import com.ellaza.elecnorprp.utils.AppUtils;
import com.ellaza.elecnorprp.utils.RequestCodes;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * Implements OnMapReadyCallback so getMapAsync(this) can hand the map back to this activity.
 */
public class Documento extends DrawerActivity implements OnMapReadyCallback {

    private Context context;
    private DocumentosAdapter dbHelper;

    private EntityList epiList;
    private EntityList selectedItems;

    private ExpandableListView expandableList;

    private TabLayout tabLayout;
    private ViewPager viewPager;
    private PageViewAdapter datosProvider;
    private FloatingActionButton fabQ1;
    private FloatingActionButton actionButton;

    /**
     * Null until text-to-speech finishes initialising. It is then true on success and false on
     * failure.
     */
    Boolean blockedFlag;

     SpeechRecognizer speechRecognizer;
     private TextToSpeech textToSpeech;
     private IpkButton aceptarButton;
    private LinearLayout layoutW2;
    private LinearLayout layoutU0;

   private LinearLayout datosLayout;
    private RelativeLayout documentacionLayout;

    private LinearLayout contentLayout;
    private RelativeLayout layout;

    private RelativeLayout alertasLayout;

    private RelativeLayout panelP0;
    private RelativeLayout panelQ0;
    private RelativeLayout loader;

    private IpkImageButton botonEstadoUno;
    private IpkImageButton botonEstadoDos;
    private IpkImageButton botonEstadoTres;
    private IpkImageButton botonEstadoCuatro;
    private IpkImageButton botonEstadoCinco;
    private IpkImageButton botonEstadoSeis;
    private IpkImageButton agenteDescargaButton;
    private IpkImageButton botonEstadoOcho;

    private IpkImageButton btnSupervisorLineasVida;

    private IpkImageButton btnSupervisorAndamios;

    private IpkImageButton btnJefeTETBT;

    private IpkImageButton botonEstadoNueve;
    private IpkImageButton botonEstadoDiez;
    private IpkImageButton botonEstadoOnce;
    private IpkImageButton botonEstadoDoce;

    private ListView listView;

    // Pager elements

    List<View> viewList;
    private GoogleMap map;
    private MapFragment mapFragment;
   LinearLayout contenedorLayout;
    private QuestionListAdapter groupAdapter;

    private final int tabIndexR;
    private final int TAB_INDEX_7;
    boolean busy;

    /**
     * The force flag is used only when the map already exists. The asynchronous request does not
     * carry it along.
     */
    @SuppressLint("MissingPermission")
    private void enableMyLocation(boolean force) {
        if (map != null) {
            map.l(force);
        } else {
            // Map not ready yet: request it asynchronously
            mapFragment.getMapAsync(this);
        }
    }

    /**
     * Wraps the value in single quotes and doubles inner quotes, so O'Brien becomes 'O''Brien'. A
     * null value becomes the text 'null', not SQL NULL.
     */
    private static String quote(Object value) {
        return DatabaseUtils.sqlEscapeString(String.valueOf(value));
    }

    /**
     * Switches the document's questions to type tipo in three ordered steps: copy the other type's
     * questions into the delete table, remove them from the live table, then add the tipo
     * questions from the document's PRPs. The copy must run before the delete, or those rows are
     * gone without a record.
     */
    private void updatePreguntasPorTipo(int tipo) {
        // Any tipo other than 1 treats 1 as the other type, so tipo 1 archives type 2 and tipo 2
        // or 3 archives type 1. The NOT EXISTS stops a question already in the delete table from
        // being copied again.
        String sql = "INSERT INTO " + getString(R.string.TABLA_DOCUMENTOS_PREGUNTAS_DELETE) + " (IdDocumento,IdPregunta)  SELECT IdDocumento, IdPregunta FROM " + getString(R.string.TABLA_DOCUMENTOS_PREGUNTAS) + " dp  WHERE IdDocumento = " + quote(getDocumento().getString("IdDocumento")) + "  and IdPregunta in (Select IdPregunta from Preguntas Where IdTipo = " + (tipo == 1 ? 2 : 1) + ")  and not exists (Select IdPregunta from " + getString(R.string.TABLA_DOCUMENTOS_PREGUNTAS_DELETE) + " dpd  where dpd.IdPregunta = dp.IdPregunta and dpd.IdDocumento = " + quote(getDocumento().getString("IdDocumento")) + ")";
        String sqlDelete = "DELETE FROM " + getString(R.string.TABLA_DOCUMENTOS_PREGUNTAS) + "  WHERE IdDocumento = " + quote(getDocumento().getString("IdDocumento")) + "  and IdPregunta in (Select IdPregunta from Preguntas Where IdTipo = " + (tipo != 1 ? 1 : 2) + ")";
        // Grouped per question: a question linked to more than one of the document's PRPs gets
        // IdPrp -1, so PRPs 4 and 7 give -1 while PRP 4 alone gives 4. Categoria comes from one of
        // the grouped rows. NOT EXISTS keeps questions already on the document from being inserted
        // twice.
        String sqlInsert = "INSERT INTO " + getString(R.string.TABLA_DOCUMENTOS_PREGUNTAS) + "(IdDocumento, IdPregunta, IdPrp, FechaUpdate, LocationUpdate, Categoria)" +
                "  SELECT " + quote(getDocumento().getRaw("IdDocumento")) + ", pp.IdPregunta, CASE WHEN COUNT(pr.IdPrp)>1 THEN -1 ELSE pr.IdPrp END AS IdPrp, " + quote(AppUtils.getCurrentTimestamp()) + ", " + quote(AppUtils.getLocationString(context)) + ", pr.Categoria " +
                " FROM Preguntas pp " +
                " INNER JOIN PRPsPreguntas pr on pr.IdPregunta = pp.IdPregunta " +
                " INNER JOIN DocumentosPRPsPRPs dp on dp.IdPRp = pr.IdPrp " +
                " WHERE dp.IdDocumento = " + quote(getDocumento().getRaw("IdDocumento")) + " AND " +
                " pp.IdTipo = " + tipo + " " +
                " AND NOT EXISTS(Select IdPregunta from " + getString(R.string.TABLA_DOCUMENTOS_PREGUNTAS) + " q" +
                "  WHERE q.IdDocumento = " + quote(getDocumento().getRaw("IdDocumento")) +
                "  and q.IdPregunta = pp.IdPregunta) " +
                " GROUP BY pp.IdPregunta ";
        DbUtils.executeScript(context, sql);
        DbUtils.executeScript(context, sqlDelete);
        DbUtils.executeScript(context, sqlInsert);
    }

    /**
     * The pages are built only on the first call. Each view is detached from its layout parent
     * first, because Android refuses to add a view that still has a parent. The list order must
     * match the tab order in setupTabs, because a tab's index is used as the pager position.
     */
    private void setupPager() {

        if (viewList == null) {
            viewList = new ArrayList<>();
            // Move every tab page from the layout into the pager
            ((ViewGroup) contentLayout.getParent()).removeView(contentLayout);
            viewList.add(contentLayout);
            ((ViewGroup) layoutU0.getParent()).removeView(layoutU0);
            viewList.add(layoutU0);
            ((ViewGroup) panelP0.getParent()).removeView(panelP0);
            viewList.add(panelP0);
            ((ViewGroup) loader.getParent()).removeView(loader);
            viewList.add(loader);
            ((ViewGroup) panelQ0.getParent()).removeView(panelQ0);
            viewList.add(panelQ0);
            ((ViewGroup) layout.getParent()).removeView(layout);
            viewList.add(layout);
            ((ViewGroup) alertasLayout.getParent()).removeView(alertasLayout);
            viewList.add(alertasLayout);
            ((ViewGroup) documentacionLayout.getParent()).removeView(documentacionLayout);
            viewList.add(documentacionLayout);


            if (datosProvider==null) {
                datosProvider = new PageViewAdapter(context, viewList);
                viewPager.setAdapter(datosProvider);
            }
        }
        datosProvider.notifyDataSetChanged();
        viewPager.c(new ViewPager.j() {
            @Override
            public void c(int position) {
              // Skips positions with no matching tab, and the case where there is no tab layout.
              if (tabLayout != null && tabLayout.getTabAt(position) != null) {
                  updateTabButtons(false, false, false);
                  tabLayout.getTabAt(position).m();
                  switchTab(tabLayout.getTabAt(position));
              }
            }

            @Override
            public void b(int i) {
            }

            @Override
            public void a(int i, float v, int i1) {
            }
        });
    }

    private void launchEmpleadoPicker(IpkImageButton imageB) {
        // Select encargado DE
        Intent intentEmpleadosPicker = new Intent(getApplicationContext(), Empleado_Picker.class);
        int id = -1;
        // prepareStartFields runs before the null check, so it also runs when there is no
        // document.
        prepareStartFields();
        if (getDocumento() == null) {
            return;
        }
        intentEmpleadosPicker.putExtra("CodPais", AppUtils.getCodPaisFromRow(getDocumento(), context));
        intentEmpleadosPicker.putExtra("DE", getDocumento().getString("idDEL"));
        intentEmpleadosPicker.putExtra("DG", getDocumento().getString("idDN"));

        if (imageB == botonEstadoDos) {
            intentEmpleadosPicker.putExtra("PERFIL", "ENC");
            id = RequestCodes.PICK_ENCARGADO;
        }
        if (imageB == botonEstadoUno) {
            // Two profiles are packed into one value as JO','JCP. The inner quotes are part of the
            // value and must stay in this form.
            intentEmpleadosPicker.putExtra("PERFIL", "JO','JCP");
            id = RequestCodes.PICK_JO_JCP;
        }
        if (imageB == botonEstadoTres) {
            intentEmpleadosPicker.putExtra("PERFIL", "JT");
            id = RequestCodes.PICK_JT;
        }
        if (imageB == botonEstadoCuatro) {
            intentEmpleadosPicker.putExtra("ES_RECURSO_PREVENTIVO", "1");
            intentEmpleadosPicker.putExtra("PERFIL", "JT");
            id = RequestCodes.PICK_RECURSO_PREVENTIVO;
        }
        if (imageB == botonEstadoCinco) {
            intentEmpleadosPicker.putExtra("ES_RECURSO_PREVENTIVO", "1");
            intentEmpleadosPicker.putExtra("PERFIL", "JT");
            // ES_RECURSO_PREVENTIVO is sent as the string "1" but OBLIGAR_SELECCION as a boolean.
            // The receiver has to read each with the matching type.
            intentEmpleadosPicker.putExtra("OBLIGAR_SELECCION", true);
            id = RequestCodes.PICK_RECURSO_PREVENTIVO_OBLIGADO;
        }
        if (imageB == botonEstadoSeis) {
            intentEmpleadosPicker.putExtra("PERFIL", "JT");
            id = RequestCodes.PICK_BOTON_SEIS;
        }
        if (imageB == botonEstadoOcho) {
            intentEmpleadosPicker.putExtra("PERFIL", "JT");
            id = RequestCodes.PICK_BOTON_OCHO;
        }
        if (imageB == btnJefeTETBT) {
            intentEmpleadosPicker.putExtra("PERFIL", "JT");
            id = RequestCodes.PICK_JEFE_TETBT;
        }
        if (imageB == botonEstadoNueve) {
            intentEmpleadosPicker.putExtra("PERFIL", "JT");
            id = RequestCodes.PICK_BOTON_NUEVE;
        }
        if (imageB == botonEstadoDiez) {
            intentEmpleadosPicker.putExtra("PERFIL", "JT");
            id = RequestCodes.PICK_BOTON_DIEZ;
        }
        if (imageB == botonEstadoOnce) {
            intentEmpleadosPicker.putExtra("PERFIL", "JT");
            id = RequestCodes.PICK_BOTON_ONCE;
        }
        if (imageB == botonEstadoDoce) {
            intentEmpleadosPicker.putExtra("PERFIL", "JT");
            id = RequestCodes.PICK_BOTON_DOCE;
        }

        if (imageB == this.btnSupervisorAndamios) {
            intentEmpleadosPicker.putExtra("PERFIL", "JT");
            id = RequestCodes.PICK_SUPERVISOR_ANDAMIOS;
        }
        if (imageB == this.btnSupervisorLineasVida) {
            intentEmpleadosPicker.putExtra("PERFIL", "JT");
            id = RequestCodes.PICK_SUPERVISOR_LINEAS_VIDA;
        }
        if (imageB == this.agenteDescargaButton) {
            intentEmpleadosPicker.putExtra("PERFIL", "JT','ENC");
            id = RequestCodes.PICK_AGENTE_DESCARGA;
        }
        // No branch matches when the button is none of the listed fields, and then the request
        // code stays -1. A negative request code delivers no result back to this activity.
        startActivityForResult(intentEmpleadosPicker, id);
    }

    private void initSpeechRecognizer() {
        speechRecognizer = SpeechRecognizer.createSpeechRecognizer(this);
        speechRecognizer.setRecognitionListener(new RecognitionListener() {
            @Override
            public void onReadyForSpeech(Bundle params) {
                AppUtils.showErrorSnackbar(fabQ1, getString(R.string.hable_ahora));
            }

            @Override
            public void onBeginningOfSpeech() {
            }

            @Override
            public void onRmsChanged(float rmsdB) {

            }

            @Override
            public void onBufferReceived(byte[] buffer) {

            }

            @Override
            public void onEndOfSpeech() {
            }

            @Override
            public void onError(int error) {
            }

            @Override
            public void onResults(Bundle results) {
                // The target question comes from IDX_GRUPO and IDX_PREGUNTA in this activity's
                // intent. The first recognised alternative is upper-cased before it is matched
                // against the radio texts.
                ArrayList<String> vals = results.getStringArrayList(SpeechRecognizer.RESULTS_RECOGNITION);
                int idx_pregunta = getIntent().getIntExtra("IDX_PREGUNTA", -1);
                int idx_grupo = getIntent().getIntExtra("IDX_GRUPO", -1);
                if (idx_pregunta >= 0 && idx_grupo >= 0) {
                    String buffer = vals.get(0).toUpperCase();
                    // Find RadioB with buffer val

                    groupAdapter.selectRadioByText(buffer, groupAdapter.getChildView(idx_grupo, idx_pregunta, false, null, null), idx_grupo, idx_pregunta);
                    // focus on current question
                    ExpandableListView expandableListView = expandableList;
                    expandableListView.setSelectedChild(idx_grupo, idx_pregunta, true);
                }
                // Both indexes are reset even when no question was targeted, so a later result
                // cannot be applied to the same question.
                getIntent().putExtra("IDX_PREGUNTA", -1);
                getIntent().putExtra("IDX_GRUPO", -1);
            }

            @Override
            public void onPartialResults(Bundle partialResults) {

            }

            @Override
            public void onEvent(int eventType, Bundle params) {

            }
        });
    }

    private void launchEpisPicker() {
        // Call the Picker for EPIs
        Intent intentPicker = new Intent(getApplicationContext(), Picker.class);
        String strList = "";
        boolean sc = true;
        for (Entity item : epiList) {
            if (!sc) {
                strList = strList + ",";
            } else {
                sc = false;
            }
            // Builds a comma-separated, unquoted id list, so ids 3, 8 and 12 give "3,8,12". With
            // no EPIs the list is empty and the clause becomes Not IN(), which SQLite accepts as
            // excluding nothing.
            strList = strList + item.getString("IdEpiEpc");
        }
        // Pick epi´s that currently were not picked
        String sql = "Select ee.IdEpiEpc, " +
                " CASE IfNull(ei.Descripcion,'') WHEN '' THEN ee.Descripcion ELSE ei.Descripcion END As Descripcion, " +
                " 0 SELEC  from EPIsEPCs ee " +
                " LEFT JOIN EpisEPCs_Idiomas ei ON ee.IdEpiEpc = ei.IdEpiEpc and ei.IdIdioma = '" + AppUtils.getCountryCode() + "' " +
                " WHERE IfNull(Activo,0) = 1 " +
                " and ee.IdEpiEpc Not IN(" + strList + ")  AND CASE IfNull(ee.CodPais,'') WHEN '' THEN 'ES' ELSE ee.CodPais END = '" +
                AppUtils.getCodPaisFromRow(getDocumento(), context) + "'  order by Descripcion ASC";
        intentPicker.putExtra("SELECT", sql);
        intentPicker.putExtra("LAYOUT_ID", R.layout.picker_epis);
        intentPicker.putExtra("SELECCION_MULTIPLE", true);
        startActivityForResult(intentPicker, RequestCodes.PICK_EPIS);
    }

    /**
     * Tabs are added in the same order as the pages in setupPager, so index 3 is the operarios tab
     * and the loader page. The index of the selected tab is kept in the intent as tabIndex and
     * selected again at the end, defaulting to the first tab.
     */
    private void setupTabs() {
        // Setup tabLayout
        if (tabLayout != null) {

            // Add tabs to tabLayout
            tabLayout.e(tabLayout.newTab().t(R.string.datos_generales).s(contentLayout));
            tabLayout.e(tabLayout.newTab().t(R.string.ubicacion).s(layoutU0));
            tabLayout.e(tabLayout.newTab().t(R.string.epis).s(panelP0));
            tabLayout.e(tabLayout.newTab().t(R.string.operarios).s(loader));
            tabLayout.e(tabLayout.newTab().t(R.string.preguntas).s(panelQ0));
            tabLayout.e(tabLayout.newTab().t(R.string.observaciones).s(layout));
            tabLayout.e(tabLayout.newTab().t(R.string.coordinacion_empresas).s(alertasLayout));
            tabLayout.e(tabLayout.newTab().t(R.string.documentacion).s(documentacionLayout));

            tabLayout.setSelectedTabIndicatorHeight(15);
            // Scrollable tabs
            tabLayout.setTabMode(TabLayout.MODE_SCROLLABLE);

            // Listen for tab select events
            tabLayout.d(new TabLayout.d_2() {
                @Override
                public void b(final TabLayout.Tab tab) {
                    // Display main content corresponding to the tab selected
                    if (tab != null) {
                        // save selected toc index
                        getIntent().putExtra("tabIndex", tab.g());
                        updateFabs(tab);
                        if (viewPager != null) {
                            // The pager follows the tab here, while the pager listener in
                            // setupPager moves the tab to follow the page. Both must use the same
                            // indexes.
                            viewPager.setCurrentItem(tab.g());
                        }
                    }
                }

                @Override
                public void a(TabLayout.Tab tab) {

                }

                @Override
                public void c(TabLayout.Tab tab) {
                    // Lets do nothing
                }
            });
            getIntent().getIntExtra("tabIndex", 0);
            tabLayout.getTabAt(getIntent().getIntExtra("tabIndex", 0)).m();
        }
    }

    /**
     * Voice mode needs the local step complete, no estado code yet, and the current user to be the
     * work chief or the encargado.
     */
    private boolean isVoiceEnabled() {
        return isLocalComplete() && AppUtils.isNullOrEmpty(AppUtils.getEstadoCode(getDocumento(), context)) && (AppUtils.isCurrentWorkChief(getDocumento(), context) || AppUtils.isCurrentEncargado(getDocumento(), context));
    }

    private void initTextToSpeech() {
        textToSpeech = new TextToSpeech(getApplicationContext(), new TextToSpeech.OnInitListener() {
            @Override
            public void onInit(int status) {
                // if No error is found then only it will run
                if (status == TextToSpeech.SUCCESS) {
                    {
                        // If a language is not be available, the result will indicate it.
                        blockedFlag = true;
                        // Stays 0 (SUCCESS) below Lollipop, where no language is set, so the
                        // unsupported-language branch is not taken there.
                        int result = 0;
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                            result = textToSpeech.setLanguage(Locale.forLanguageTag(Locale.getDefault().getLanguage() + "_" + Locale.getDefault().getCountry()));

                        }
                        // If the result is TextToSpeech.LANG_MISSING_DATA or TextToSpeech.LANG_NOT_SUPPORTED
                        // the current device does not support the specified language
                        if (result == TextToSpeech.LANG_MISSING_DATA || result == TextToSpeech.LANG_NOT_SUPPORTED){
                            // Language data is missing or the language is not supported.
                            Log.e("TTS", "The Language is not supported!");
                        } else {
                            Log.i("TTS", "Language Supported.");
                        }
                        Log.i("TTS", "Initialization success.");

                        textToSpeech.setOnUtteranceProgressListener(new UtteranceProgressListener() {
                            @Override
                            public void onStart(String utteranceId) {
                                AppUtils.logAndToast(utteranceId, context);
                            }

                            @Override
                            public void onDone(String utteranceId) {
                                // After a prompt has been spoken, speech recognition starts only
                                // while the activity is active and a target question is still set.
                                // This links the spoken question to the spoken answer.
                                if (isActive() && getIntent().getIntExtra("IDX_GRUPO", -1) >= 0 &&
                                        getIntent().getIntExtra("IDX_PREGUNTA", -1) >= 0) {

                                    TaskParams taskParams = new TaskParams();
                                    taskParams.setAction(context.getString(R.string.LANZAR_STT));
                                    taskParams.setContext(context);
                                    taskParams.setListener((DrawerActivity) context);
                                    AppUtils.runInBackground(taskParams);
                                }
                            }

                            @Override
                            public void onError(String utteranceId) {

                            }

                            @Override
                            public void onStop(String utteranceId, boolean interrupted) {
                            }
                        });

                        // Disable questions
                        if (groupAdapter != null) {
                            // Once text-to-speech is ready, the question list becomes read-only.
                            groupAdapter.setReadOnly(true);
                            groupAdapter.notifyDataSetChanged();
                        }
                    }
                } else {
                    blockedFlag = false;
                    AppUtils.logAndToast("TTS Initialization failed!", context);
                }
            }
        });
    }

    /**
     * The flag name gets the prefix Local_, so "Completo" reads the column Local_Completo. As in
     * isVoiceEnabled, it also needs no estado code and the user to be the work chief or the
     * encargado.
     */
    private boolean isLocalFlagSet(String flag) {
        return getDocumento().isTrue("Local_" + flag) && AppUtils.isNullOrEmpty(AppUtils.getEstadoCode(getDocumento(), context)) && (AppUtils.isCurrentWorkChief(getDocumento(), context) || AppUtils.isCurrentEncargado(getDocumento(), context));
    }

    /**
     * One log row per document and documentacion pair. The first read inserts it. Later reads
     * restart FechaInicioLectura and set FechaFinLectura back to an empty string rather than NULL.
     */
    private void saveDocumentacionLog(String rawDocumentacion) {
        String location = AppUtils.getLocationString(context);
        String timestamp = AppUtils.getCurrentTimestamp();
        String tabla = getString(R.string.TABLA_DOCUMENTOS_DOCUMENTACION_LOG);
        String sql = "";
        if (!DbUtils.hasRecords(tabla, "IdDocumentacion = " + quote(rawDocumentacion) +
                "  AND IdDocumento = " + quote(getDocumento().getString("IdDocumento")), context))
        {
            sql = "INSERT INTO " + tabla +
                "  (IdDocumento, IdDocumentacion, FechaInicioLectura, FechaUpdate, LocationUpdate)" +
                "  VALUES ("
                + quote(getDocumento().getString("IdDocumento")) + ","
                + quote(rawDocumentacion) + "," +
                quote(timestamp) + "," +
                quote(timestamp) + "," +
                quote(location) +
                ")";
        }
        else {
            sql = "UPDATE " + tabla +
                "  SET FechaInicioLectura = " + quote(timestamp) + ", " +
                " FechaFinLectura = '', " +
                " FechaUpdate = " + quote(timestamp) + ", " +
                " LocationUpdate = " + quote(location) +
                "  WHERE IdDocumentacion = " + quote(rawDocumentacion) +
                "  AND IdDocumento = " + quote(getDocumento().getString("IdDocumento"));
        }
        DbUtils.executeScript(context, sql);
    }

    private void openEditDocumento() {
        if (getDocumento() == null) {
            return;
        }
        String idDoc = getDocumento().getString("IdDocumento");

        // The current risks, tasks and PRPs are passed as joined strings so the edit screen opens
        // with them already selected.
        String listaRiesgos = AppUtils.joinFieldValues(DbUtils.queryRowList(context, " Select IdRiesgoPrincipal from " + getString(R.string.TABLA_DOCUMENTOS_RIESGOS_PRINCIPALES) + " where IdDocumento = " + quote(idDoc)), "IdRiesgoPrincipal");
        String listaTareas = AppUtils.joinFieldValues(DbUtils.queryRowList(context, "SELECT IdTarea from " + getString(R.string.TABLA_DOCUMENTOS_TAREAS) + " Where IdDocumento = " + quote(idDoc)), "IdTarea");
        String listaPrps = AppUtils.joinFieldValues(DbUtils.queryRowList(context, "SELECT IdPrp from " + getString(R.string.TABLA_DOCUMENTOS_PRPS) + " Where IdDocumento = " + quote(idDoc) + " "), "IdPrp");
        // Call the Documento Activity
        Intent myintent = new Intent(getApplicationContext(), DocumentoAlta.class);
        myintent.putExtra("EDICION", true);
        myintent.putExtra("ID_DOCUMENTO", idDoc);
        myintent.putExtra("SELECCION_RIESGOS", listaRiesgos);
        myintent.putExtra("SELECCION_TAREAS", listaTareas);
        myintent.putExtra("SELECCION_PRPS", listaPrps);
        startActivityForResult(myintent, RequestCodes.EDITAR_DOCUMENTO);
    }

    private void launchImageCapture(boolean takePicture) {
        Intent intentPhoto;
        if (takePicture) {
            intentPhoto = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        } else {
            // Pick the picture from the gallery
            intentPhoto = new Intent(Intent.ACTION_GET_CONTENT);
            intentPhoto.setType("image/*");

        }

        // On Lollipop and later, the image goes to a new temp file in the app's own Pictures
        // folder, exposed through a FileProvider URI. The authority must be the package name plus
        // .provider. The URI is saved with setFotoUri because a capture that uses EXTRA_OUTPUT may
        // return no data in its result intent.
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.LOLLIPOP) {
            try {
                String path = context.getExternalFilesDir(Environment.DIRECTORY_PICTURES).toString();
                File folder = new File(path);
                if (!folder.exists()) {
                    folder.mkdirs();
                }
                File file = File.createTempFile("Foto", ".jpeg", folder);
                Uri photoUri = FileProvider.getUriForFile(context, context.getApplicationContext()
                        .getPackageName() + ".provider", file);
                intentPhoto.putExtra(MediaStore.EXTRA_OUTPUT, photoUri);
                intentPhoto.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                intentPhoto.addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
                // Save temp. image URI
                setFotoUri(photoUri);
            } catch (IOException e) {
                // On an IOException the intent is still launched, but without an output URI.
                AppUtils.logAndToastError(e, context);
            }
        }

        if (Build.VERSION.SDK_INT >= 18)
            try {
                // Keeps the current orientation while the other app is open, so a rotation does
                // not recreate this activity. The LOCKED constant exists only from API 18.
                setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LOCKED);
            } catch (Exception e) {
                AppUtils.logException(e, context);
            }
        // The request code tells the result handler whether the image came from the camera or the
        // gallery.
        startActivityForResult(intentPhoto, takePicture ? RequestCodes.CAPTURAR_FOTO : RequestCodes.SELECCIONAR_FOTO);
        // Make the transition smoothly
        overridePendingTransition(R.anim.ipk_slide_in_left, R.anim.ipk_slide_out_right);
    }

}
