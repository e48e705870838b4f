package com.ellaza.elecnorprp;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface.OnCancelListener;
import android.content.DialogInterface.OnClickListener;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.location.Location;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.speech.RecognitionListener;
import android.speech.RecognizerIntent;
import android.speech.SpeechRecognizer;
import android.speech.tts.TextToSpeech;
import android.speech.tts.UtteranceProgressListener;
import android.text.Html;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Display;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.AdapterView;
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
import androidx.appcompat.app.AlertDialog;
import androidx.core.content.FileProvider;
import androidx.viewpager.widget.ViewPager;
import com.ellaza.elecnorprp.adapters.DocumentAdapter;
import com.ellaza.elecnorprp.adapters.DocumentosAdapter;
import com.ellaza.elecnorprp.adapters.FotosAdapter;
import com.ellaza.elecnorprp.adapters.FotosListAdapter;
import com.ellaza.elecnorprp.adapters.ImageUrlAdapter;
import com.ellaza.elecnorprp.adapters.OperariosAdapter;
import com.ellaza.elecnorprp.adapters.PageViewAdapter;
import com.ellaza.elecnorprp.adapters.QuestionListAdapter;
import com.ellaza.elecnorprp.adapters.SelectableListAdapter;
import com.ellaza.elecnorprp.database.DbUtils;
import com.ellaza.elecnorprp.framework.DrawerActivity;
import com.ellaza.elecnorprp.framework.EntityListHolder;
import com.ellaza.elecnorprp.framework.IpkButton;
import com.ellaza.elecnorprp.framework.IpkImageButton;
import com.ellaza.elecnorprp.framework.IpkImageView;
import com.ellaza.elecnorprp.framework.IpkLinearLayout;
import com.ellaza.elecnorprp.framework.IpkRelativeLayout;
import com.ellaza.elecnorprp.framework.IpkTextView;
import com.ellaza.elecnorprp.framework.Picker;
import com.ellaza.elecnorprp.framework.TextPicker;
import com.ellaza.elecnorprp.framework.date_picker;
import com.ellaza.elecnorprp.framework.time_picker;
import com.ellaza.elecnorprp.model.Entity;
import com.ellaza.elecnorprp.model.EntityList;
import com.ellaza.elecnorprp.model.TaskParams;
import com.ellaza.elecnorprp.utils.AppConstants;
import com.ellaza.elecnorprp.utils.AppUtils;
import com.ellaza.elecnorprp.utils.Constants;
import com.ellaza.elecnorprp.utils.ImageUtils;
import com.ellaza.elecnorprp.utils.RequestCodes;
import com.ellaza.elecnorprp.utils.UserSession;
import com.google.android.gms.maps.CameraUpdate;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapFragment;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.Marker;
import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.google.android.material.tabs.TabLayout;
import com.google.android.material.textfield.TextInputLayout;
import com.polyak.iconswitch.IconSwitch;
import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Timer;
import java.util.TimerTask;

/**
 * Screen that edits one document record obtained through getDocumento(), together with its related
 * rows: EPIs, questions, tasks, operators, coordination, procedures, anomalies and photos. It
 * implements OnMapReadyCallback for its map.
 */
public class Documento extends DrawerActivity implements OnMapReadyCallback {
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
    private FloatingActionButton addOperarioButton;
    private Menu menu;
    private LinearLayout tabDocumentoLayout;
    private IpkImageButton addEpiButton;
    private MapFragment mapFragment;
    private LinearLayout tabOperariosLayout;
    private IpkImageButton addPrpButton;
    private double latitude;
    private LinearLayout tabEpisLayout;
    private FloatingActionButton addAnomaliaButton;
    private double longitude;
    private LinearLayout tabPrpsLayout;
    private FloatingActionButton addFotoButton;
    private GoogleMap map;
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
    private RelativeLayout preguntasLayout;
    private IpkImageButton rejectButton;
    private LinearLayout firmaJefeTrabajoLayout;
    private RelativeLayout anomaliasHeaderLayout;
    private IpkImageButton blockButton;
    private LinearLayout firmaRecursoPreventivoLayout;
    IpkRelativeLayout rootLayout;
    private RelativeLayout anomaliasLayout;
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
    ArrayList<Marker> markers;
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
    TabLayout.Tab selectedTab;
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
    private int operariosMode;
    /**
     * Every field below stays null until bindViews runs. Each one must keep the view type its id
     * resolves to in the layout.
     */
    private LinearLayout filaJT;
    private FloatingActionButton fabAdd;
    private IconSwitch iconSwitch;
    private IpkButton mBtnAcepta;
    private IpkButton mBtnCancelar;
    private IpkLinearLayout grabadoraLayout;
    private LinearLayout audiosContenedorLayout;
    private ExpandableListView expandableList;
    private ListView listView;
    private ListView listEmpresas;
    private ListView listProcedimientos;
    private ListView listDocumentacion;
    private GridView gridActualizaciones;
    private GridView epiGrid;
    private GridView gvPRPsOpciones;
    private GridView gridAnomalias;
    private LinearLayout bloqueoPermisoLayout;
    private LinearLayout jefeTrabajoProximidadLayout;
    private LinearLayout agenteDescargaLayout;
    private LinearLayout jefeTrabajoDescargoLayout;
    private LinearLayout bottomLayout;
    private LinearLayout layoutDatos;
    private LinearLayout bloqueoLayout;
    private LinearLayout ilySupervisorAndamios;
    private LinearLayout ilySupervisorLineasVida;
    private LinearLayout layoutCoordinacion;
    ImageView imageView2;
    LinearLayout collapsibleContent;
    private RelativeLayout tareasEpisLayout;
    private RelativeLayout loader;
    private RelativeLayout alertasLayout;
    private RelativeLayout documentacionLayout;
    private LinearLayout mapaLayout;
    private TextView tituloLabel;
    private EditText direccionEditText;
    private IpkImageButton btnFechaInicio;
    private Switch switchSinEncargado;
    private TextInputLayout encargadoInputLayout;
    private EditText commentField;
    private IpkImageButton btnPerfilEncargado;
    private IpkImageButton btnPerfilJefeObra;
    private IpkImageButton btnPerfilJefeTrabajo;
    private IpkImageButton btnPerfilRecursoPreventivo;
    private IpkImageButton btnPerfilRecursoPreventivoSuplente;
    private IpkImageButton btnPerfilJefeTrabajoDescargo;
    private IpkImageButton agenteDescargaButton;
    private Switch switchAgenteDescarga;
    private Switch lefeDescargoSwitch;
    private Switch swNAJTOperadorLocal;
    private Switch swNAJefeTETBT;
    private Switch coordMmCargasSwitch;
    private Switch swNASupervisorAndamios;
    private Switch swNASupervisorLineasVida;
    private IpkImageButton btnPerfilJefeTrabajoProximidad;
    private IpkImageButton btnJefeTETBT;
    private IpkImageButton btnPerfilRespVerificaPruebas;
    private IpkImageButton btnPerfilSeñalista;
    private IpkImageButton btnPerfilOperarioLocal;
    private IpkImageButton btnPerfilCoordMMCargas;
    private IpkImageButton btnCoordMMCargasDelete;
    private IpkImageButton btnPerfilSupervisorAndamios;
    private IpkImageButton btnSupAndamiosDelete;
    private IpkImageButton btnPerfilSupervisorLineasVida;
    private IpkImageButton btnSupLineaVidaDelete;
    private IpkImageButton addButton;
    private IpkImageButton agenteDescargaAddButton;
    private IpkImageButton btnJefeTrabajoProximidad;
    private IpkImageButton btnJefeTETBTDelete;
    private IpkImageButton btnRespVerifPruebasDelete;
    private IpkImageButton btnSeñalistaDelete;
    private IpkImageButton btnOperarioLocalDelete;
    private IpkImageButton btnJefeObraDelete;
    private IpkImageButton btnEncargadoDelete;
    private IpkImageButton btnRecursoPreventivoDelete;
    private IpkImageButton btnRecursoPreventivoSuplenteDelete;
    private IpkImageButton btnTfnoContacto;
    private IpkImageButton btnBuscarPosicion;
    private IpkImageButton btnHoraEntradaRP;
    private IpkImageButton btnHoraInicio;
    private IpkImageButton btnHoraFin;
    private IpkImageButton btnDelegacion;
    private IpkImageButton btnDireccion;
    private IpkImageButton btnCP;
    private IpkImageButton btnNumObra;
    private IpkImageButton btnCliente;
    private IpkImageButton btnTipoTrabajo;
    private IpkImageButton btnActualizarUltimaUbicacion;
    private IpkLinearLayout centrarLayout;
    private IpkLinearLayout centrarLatLngLayout;
    private EditText editFecha;
    private EditText editHoraFin;
    private EditText editHoraInicio;
    private EditText editFechaEntradaRPSuplente;
    private IpkImageButton avisosButton;
    private FloatingActionButton actionButton;
    private FloatingActionButton fabAddOperario;
    private FloatingActionButton fabAddCoordinacion;
    private FloatingActionButton fab2;
    private FloatingActionButton fabVistaMapa;
    private TextView statusText;
    private TextView tareasLabel;
    private LinearLayout manipulacionCargasLayout;
    private LinearLayout formLayout;
    private LinearLayout supervisorAndamiosLayout;
    private LinearLayout actionLayout;
    private LinearLayout riesgoElectricoLayout;
    private LinearLayout datosGeneralesLayout;
    private LinearLayout tituloCabeceraLayout;
    /**
     * These three fields are package-visible as well, unlike their neighbours.
     */
    LinearLayout contenedorLayout;
    GridView gridView;
    TextView photoCountLabel;
    private IpkImageView epiPhotoView;
    private ProgressBar progressBar2;
    private IpkTextView jtLabel;
    private IpkTextView coordMmLabel;
    private IpkTextView textContador;
    private IpkImageButton botonEstadoDiez;
    private RelativeLayout layout;
    LinearLayout linearLayout;
    private ListView procedureList;
    ArrayList<Marker> mapObjects;
    /* Adaptadores */
    private QuestionListAdapter groupAdapter;
    private SelectableListAdapter epiAdapter;
    private FotosAdapter documentacionAdapter;
    private SelectableListAdapter selectableAdapter;
    private ImageUrlAdapter observationAdapter;
    private DocumentosAdapter dbHelper;
    Boolean blockedFlag;
    private EntityList groupList;
    private EntityList taskList;
    private EntityList documentList;
    private EntityList documentoOriginal;
    private EntityList formatList;
    private IpkImageButton botonEstadoCinco;
    private TextView labelTareas;
    private EntityList epiList;
    double lastLongitude;
    double lastLatitude;
    private DocumentAdapter adapter;
    private SelectableListAdapter anomalyAdapter;
    private IpkImageView imageView;
    boolean busy;
    private DocumentosAdapter documentosAdapter;
    private EntityList tareas;
    private Switch jefeDescargoSwitch;
    private LinearLayout layoutSecundario;
    private LinearLayout layoutAdicional;
    private ArrayList items;
    private double storedValue;
    private LinearLayout cancelLayout;
    private LinearLayout layoutFormulario;
    private LinearLayout datosAdicionalesLayout;
    private LinearLayout listadosLayout;
    private LinearLayout dynamicLayout;
    private LinearLayout datosComplementariosLayout;
    LinearLayout contenedorGeneral;
    private LinearLayout descargaLayout;
    private IpkButton aceptarButton;
    private IpkButton anularButton;
    private IpkImageButton botonFiltroCatorce;
    private FloatingActionButton addCoordinacionButton;
    private DocumentAdapter listAdapter;
    private DocumentAdapter secondaryListAdapter;
    Boolean alertIconVisible = false;
    private IpkImageButton photoButton;
    private LinearLayout layoutAgenteDescarga;
    private LinearLayout layoutProximidadTension;
    private LinearLayout layoutJTDescarga;
    private LinearLayout layoutUbicacion;
    private IpkImageButton btnSupervisorLineasVida;
    private IpkImageButton btnSupervisorAndamios;
    private IpkImageButton botonEstadoOnce;
    private IpkImageButton botonFiltroUno;
    private IpkImageButton botonFiltroDiez;
    /* TAB components */
    private PageViewAdapter datosProvider;
    TabLayout.Tab currentTab;
    private LinearLayout infoLayout;
    private LinearLayout manualHandlingLayout;
    private LinearLayout as400Layout;
    private LinearLayout electricalRiskLayout;
    private LinearLayout andamiosLayout;
    private RelativeLayout firstPanel;
    private RelativeLayout secondPanel;
    LinearLayout gridContainer;
    private IpkImageButton botonFiltroDoce;
    private IpkImageButton botonEstadoUno;
    private IpkImageButton botonEstadoDos;
    private IpkImageButton botonFiltroOnce;
    private SelectableListAdapter anomaliasAdapterAlt;
    private SelectableListAdapter secondaryAdapter;
    private EntityList empresas;
    private SelectableListAdapter anomaliasAdapter;
    private EntityList registrosAuxiliares;
    private EntityList documentacion;
    private IpkImageButton botonFiltroSeis;
    private IpkImageButton botonFiltroSiete;
    private IpkImageButton botonFiltroOcho;
    private IpkImageButton supervisorAndamiosButton;
    private IpkImageButton botonFiltroNueve;
    private IpkImageButton botonFiltroTrece;
    CheckBox checkBox;
    TextView excluirTextView;
    // image buttons and layouts
    private IpkImageButton jtDescargaButton;
    private LinearLayout mainLayout;
    private IpkImageButton coordMmCargasButton;
    private IpkImageButton naCoordMmCargasButton;
    private LinearLayout jtDescargaLayout;
    private LinearLayout coordMmCargasLayout;
    private IpkImageButton naJtDescargaButton;
    private IpkTextView headerTextView;
    private IpkImageButton naAgenteDescargaButton;
    private IpkTextView statusTextView;
    private SelectableListAdapter selectableListAdapter;
    private ArrayList itemList;
    private EntityList selectedItems;
    private FloatingActionButton fabQ1;
    private LinearLayout layoutW2;
    private LinearLayout layoutU0;
    private RelativeLayout panelP0;
    private RelativeLayout panelQ0;
    private IpkImageButton botonEstadoTres;
    private IpkImageButton botonEstadoCuatro;
    private IpkImageButton botonEstadoSeis;
    private IpkImageButton botonEstadoOcho;
    private IpkImageButton botonEstadoNueve;
    private IpkImageButton botonEstadoDoce;
    // Pager elements
    List<View> viewList;
    private IpkImageButton toolbarButton2;
    private RelativeLayout mainPanel;
    private RelativeLayout detailPanel;
    private RelativeLayout overlayPanel;
    private LinearLayout generalLayout;
    private LinearLayout tareasLayout;
    private LinearLayout coordinacionLayout;
    private RelativeLayout procedimientosLayout;
    private FloatingActionButton secondaryFab;
    private FloatingActionButton tertiaryFab;
    private EditText editText2;
    private TextView counterText;
    private EntityList tareaList;
    private EntityList operarioList;
    private EntityList preguntaList;
    private String action;
    private double longitud;
    private double latitud;
    private IpkImageButton botonEstadoTrece;
    double longitudActual;
    double latitudActual;
    private LinearLayout sectionLayout;
    private LinearLayout panelLayout;
    private LinearLayout containerLayout;
    private IpkButton btnAccion;
    private ListView listViewAux;
    private FloatingActionButton fabRefresh;
    private EditText editHoraEntradaRP;
    EntityList fotos;
    private EntityList listaOperariosDatos;
    private LinearLayout questionsLayout;
    private LinearLayout epiLayout;
    double firstCoordinate;
    double secondCoordinate;
    private FloatingActionButton fab;
    private EditText editFechaFin;
    private TextView infoLabel;
    private EditText editEntradaSuplente;
    private EntityList recordList;
    private EntityList episList;
    private FloatingActionButton saveFab;
    private QuestionListAdapter questionAdapter;
    private QuestionListAdapter extraQuestionAdapter;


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
            getImageView().loadImage(fileName, getDocumento().getString("IdDocumento"), context, 0, "FirmaJT",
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
            AppUtils.replaceContents(fotosList, DbUtils.queryRowList(context, sql));
            if (fotosAdapter == null) {
                fotosAdapter = new FotosAdapter(context, fotosList, R.layout.lista_fotos);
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
            taskParams.setRequestBody("[\"" + getDocumento().getString("IdDocumento") + "\"]");
            taskParams.setAction(getString(R.string.GET_CABECERAS_DOCUMENTOS));
            taskParams.setListener(this);
            taskParams.setContext(getApplicationContext());
            taskParams.setProgressBar(progressBar);
            AppUtils.runAsyncTask(taskParams);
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
                adapter = operariosAdapter = new OperariosAdapter(context, operarios, R.layout.lista_operarios);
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
        // The reason comes back through the activity result under RequestCodes.MOTIVO.
        intent.putExtra("TITULO", getString(R.string.introduzca_motivo));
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
                            AppUtils.saveRowByKeys(Documento.this.context, opcion.clone(),
                                    Documento.this.getString(R.string.TABLA_DOCUMENTOS_PRPS_OPCIONES),
                                    false);
                            Documento.this.updateSectionVisibility();
                            if (isChecked) {
                                AppUtils.insertQuestionsForOption(opcion.getString("IdOpcion"), opcion.getString("IdDocumento"), Documento.this.context);
                            } else {
                                AppUtils.deleteQuestionsByOption(opcion.getString("IdOpcion"), opcion.getString("IdDocumento"), Documento.this.context);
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
            DbUtils.executeScript(context,
                    "INSERT INTO " + context.getString(R.string.TABLA_LOG_RESPUESTAS_CRITICAS)
                    + " (Comentario, IdDocumento, IdPregunta, Bloqueado, Login, Fecha)   Select '',IdDocumento, IdPregunta, 0, "
                    + sqlLiteral(UserSession.getDni(context)) + " , " + sqlLiteral(fecha) + "  From  "
                    + context.getString(R.string.TABLA_DOCUMENTOS_PREGUNTAS)
                    + "  WHERE IdDocumento = " + sqlLiteral(idDocumento) + "  and NO = 1  and IdPregunta IN (Select IdPregunta from "
                    + context.getString(R.string.TABLA_PREGUNTAS)
                    + "    Where  RespuestaCritica = 0  )  ");
            // This is the other case: SI = 1 on a question with RespuestaCritica = 1.
            DbUtils.executeScript(context,
                    "INSERT INTO " + context.getString(R.string.TABLA_LOG_RESPUESTAS_CRITICAS)
                    + " (Comentario, IdDocumento, IdPregunta, Bloqueado, Login, Fecha)   Select '',IdDocumento, IdPregunta, 0, "
                    + sqlLiteral(UserSession.getDni(context)) + " , " + sqlLiteral(fecha) + "  From  "
                    + context.getString(R.string.TABLA_DOCUMENTOS_PREGUNTAS)
                    + "  WHERE IdDocumento = " + sqlLiteral(idDocumento) + "  and SI = 1  and IdPregunta IN (Select IdPregunta from "
                    + context.getString(R.string.TABLA_PREGUNTAS)
                    + "    Where  RespuestaCritica = 1  )  ");
            // Clears SI only on RespuestaCritica = 1 questions and NO only on RespuestaCritica = 0
            // questions. Those are the same columns that made the answer critical, so the other
            // answer column is kept.
            DbUtils.executeScript(context,
                    "UPDATE " + context.getString(R.string.TABLA_DOCUMENTOS_PREGUNTAS)
                    + "   SET FechaUpdate = " + sqlLiteral(fecha) + " , LocationUpdate = " + sqlLiteral(location)
                    + " , SI = NULL  WHERE IdDocumento = " + sqlLiteral(idDocumento) + "  and IdPregunta IN (Select IdPregunta from "
                    + context.getString(R.string.TABLA_PREGUNTAS)
                    + "    Where RespuestaCritica = 1  )  ");
            DbUtils.executeScript(context,
                    "UPDATE " + context.getString(R.string.TABLA_DOCUMENTOS_PREGUNTAS)
                    + "   SET FechaUpdate = " + sqlLiteral(fecha) + " , LocationUpdate = " + sqlLiteral(location)
                    + " , NO = NULL  WHERE IdDocumento = " + sqlLiteral(idDocumento) + "  and IdPregunta IN (Select IdPregunta from "
                    + context.getString(R.string.TABLA_PREGUNTAS)
                    + "    Where  RespuestaCritica = 0  )  ");
            loadQuestions();
        }
        // Each EPI with an error is reset to present with an empty error, and then the EPI list is
        // reloaded.
        if (AppUtils.hasMissingEpis(idDocumento, context)) {
            ArrayList list = AppUtils.queryMissingEpis(idDocumento, context);
            if (list != null) {
                for (Entity epi : (ArrayList<Entity>) list) {
                    DbUtils.executeScript(context,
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
     * Suppresses the lint check that compares each cast against the view type declared in the
     * layout. A cast that doesn't match the inflated view still fails at runtime with
     * ClassCastException the first time this method runs. Every lookup needs the content view
     * already set; otherwise findViewById returns null and the first setTag call throws
     * NullPointerException.
     */
    @SuppressLint("WrongViewCast")
    private void bindViews() {
        //region Views
       datosLayout = findViewById(R.id.FilaENC); //Interior -> Documento -> Empresas Fila ENC
       filaJT= findViewById(R.id.FilaJT); //Interior -> Documento -> Empresas Fila JT
        fabAdd = (FloatingActionButton) findViewById(R.id.fab); //Fila para añadir empresas
        fabRefresh = (FloatingActionButton) findViewById(R.id.fab_refresh);
        saveFab = (FloatingActionButton) findViewById(R.id.fab_guardar);
        iconSwitch = (IconSwitch) findViewById(R.id.swOffLine); //Switch ON-OFF indicar como está la conexion a la red.
        // mBtnAcepta is the Bloquear button and mBtnCancelar is the Desbloquear button.
        mBtnAcepta = (IpkButton) findViewById(R.id.btnBloquear); //Botón para añadir Bloqueo-Permiso en Interior -> Documento -> Bloque - Permiso de trabajo
        mBtnCancelar = (IpkButton) findViewById(R.id.btnDesbloquear); //Botón para quitar Bloqueo en Interior -> Documento -> Bloque - Permiso de trabajo
        grabadoraLayout = (IpkLinearLayout) findViewById(R.id.lyAudios); //Linea que contiene el añadir audio
        audiosContenedorLayout = (LinearLayout)  findViewById(R.id.lyAudiosContenedor); //Linea donde se incluirán los audios
        expandableList = (ExpandableListView) findViewById(R.id.lvGrupos); //Interior -> Documento -> Operarios Lista de los grupos
        listView = (ListView) findViewById(R.id.lvOperarios); //Interior -> Documento -> Operarios Lista
        listEmpresas = (ListView) findViewById(R.id.lvEmpresas);
        listProcedimientos = (ListView) findViewById(R.id.lvProcedimientos);
        listDocumentacion = (ListView) findViewById(R.id.lvDocumentacion);
        gridActualizaciones = findViewById(R.id.gvTareas); //Interior -> Documento -> Tareas
        epiGrid = findViewById(R.id.gvEpis); //Grid de los EPIs
        gvPRPsOpciones=(GridView) findViewById(R.id.gvPRPsOpciones); //Grid Layout que contiene los botones de Añadir PRP
        gridAnomalias = (GridView) findViewById(R.id.gvAnomalias);
        bloqueoPermisoLayout = (LinearLayout)  findViewById(R.id.lyBloqueoPermiso);
        contentLayout = findViewById(R.id.lyDatosGenerales); //Interior -> Documento -> Datos Generales
        // setTag(int, Object) only accepts an application resource id as the key, and any other
        // key throws IllegalArgumentException. Keying by R.id lets one layout carry a section name
        // and a FAB flag side by side without overwriting either. The tag is set right after the
        // lookup, so a missing lyDatosGenerales fails here.
        contentLayout.setTag(R.id.ID_TAG_TAG_NAME, "DATOS_GENERALES");
        jefeTrabajoProximidadLayout = (LinearLayout)  findViewById(R.id.lyJefeTrabajoProximidad);
        // Bound to lyRespVerificaPruebas.
        bottomLayout = (LinearLayout)  findViewById(R.id.lyRespVerificaPruebas);
        agenteDescargaLayout = (LinearLayout)  findViewById(R.id.lyAgenteDescarga);
        jefeTrabajoDescargoLayout = (LinearLayout)  findViewById(R.id.lyJefeTrabajoDescargo);
        // Bound to lyOperarioLocal.
        layoutDatos = (LinearLayout) findViewById(R.id.lyOperarioLocal);
        // Bound to ilyCoorMMCargas, not to the Bloqueo Permiso layout. That one is
        // bloqueoPermisoLayout.
        bloqueoLayout = (LinearLayout) findViewById(R.id.ilyCoorMMCargas);
        ilySupervisorAndamios = (LinearLayout) findViewById(R.id.ilySupervisorAndamios);
        ilySupervisorLineasVida = (LinearLayout) findViewById(R.id.ilySupervisorLineasVida);
        // Bound to lyJefeTETBT, not to the Coordinación section. That one is alertasLayout.
        layoutCoordinacion = (LinearLayout)  findViewById(R.id.lyJefeTETBT);
        // Bound to switch_titulo. It is the collapsible header row, and imageView2 and
        // collapsibleContent below belong to it.
        rootLayout = (IpkRelativeLayout) findViewById(R.id.switch_titulo); //Interior -> Documento -> Linea Switch + detalles
        imageView2 = (ImageView) findViewById(R.id.ivSwitch_titulo); // Icono despleglable
        collapsibleContent = (LinearLayout) findViewById(R.id.lyContenidoTitulo); // Contenido del título
        tareasEpisLayout=(RelativeLayout) findViewById (R.id.lyTareasEpis); //Interior -> Documento -> EPIS layout con las tareas
        tareasEpisLayout.setTag(R.id.ID_TAG_TAG_NAME, "TAREAS_EPIS");
        // The boolean tags sit beside the name tag under their own keys. Each section declares its
        // FAB flag without touching the others.
        tareasEpisLayout.setTag(R.id.ID_TAG_FAB_ADD_TAREA_EPI, true);
        preguntasLayout=(RelativeLayout) findViewById(R.id.lyPreguntas); //Interior -> Documento -> Pregunta layout con las preguntas
        preguntasLayout.setTag(R.id.ID_TAG_TAG_NAME, "PREGUNTAS");
        // Despite the field name, this is the Operarios section layout, and it is tagged OPERARIOS
        // below.
        loader=(RelativeLayout) findViewById(R.id.lyOperarios);
        loader.setTag(R.id.ID_TAG_TAG_NAME, "OPERARIOS"); //Tag de identificación para el Loader Layout
        loader.setTag(R.id.ID_TAG_FAB_ADD_OPERARIO, true); //informamos si tendrá o no el fab de añadir operarios en el loader
        // alertasLayout is the Coordinación section and carries the COORDINACION tag.
        alertasLayout=(RelativeLayout) findViewById(R.id.lyCoordinacion); //Interior -> Documento -> Coordinación
        alertasLayout.setTag(R.id.ID_TAG_TAG_NAME, "COORDINACION");
        alertasLayout.setTag(R.id.ID_TAG_FAB_ADD_COORDINACION, true);
        // Bound to lyProcedimientos and tagged PROCEDIMIENTOS. listDocumentacion and
        // listProcedimientos are separate lists.
        documentacionLayout=(RelativeLayout) findViewById(R.id.lyProcedimientos); //Interior -> Documento -> Procedimientos
        documentacionLayout.setTag(R.id.ID_TAG_TAG_NAME, "PROCEDIMIENTOS");
        documentacionLayout.setTag(R.id.ID_TAG_FAB_ADD_PROCEDIMIENTOS, true);
        anomaliasLayout=(RelativeLayout) findViewById(R.id.lyAnomalias); //Interior -> Documento -> Anomalías
        anomaliasLayout.setTag(R.id.ID_TAG_TAG_NAME, "ANOMALIAS");
        anomaliasLayout.setTag(R.id.ID_TAG_FAB_ADD_ANOMALIA, true);
        mapaLayout=(LinearLayout) findViewById(R.id.lyMapa);
        mapaLayout.setTag(R.id.ID_TAG_TAG_NAME, "MAPA");
        mapaLayout.setTag(R.id.ID_TAG_FAB_OPCIONES_MAPA, true);
        progressBar = (ProgressBar) findViewById(R.id.pbProgreso); // Barra de progreso
        tituloLabel = (TextView) findViewById(R.id.tvTitulo); // Titulo de la vista
        direccionEditText = (EditText) findViewById(R.id.txtDireccionPostal); //Dirección del centro de trabajo
        tabLayout = findViewById(R.id.tab_layout); //Pestañas de la vista
        btnFechaInicio = (IpkImageButton) findViewById(R.id.btnFechaInicio); //Calendario para escoger la fecha
       switchSinEncargado =(Switch) findViewById(R.id.swTieneEncargado);
       encargadoInputLayout = (TextInputLayout) findViewById(R.id.lyEncargado);
        // Bound to txtEncargado, the field wrapped by encargadoInputLayout.
        commentField = (EditText) findViewById(R.id.txtEncargado);
        btnPerfilEncargado =(IpkImageButton) findViewById(R.id.btnEncargado);
        btnPerfilJefeObra =(IpkImageButton) findViewById(R.id.btnJefeObra);
        btnPerfilJefeTrabajo =(IpkImageButton) findViewById(R.id.btnJefeTrabajo);
        btnPerfilRecursoPreventivo =(IpkImageButton) findViewById(R.id.btnRecursoPreventivo);
        btnPerfilRecursoPreventivoSuplente =(IpkImageButton) findViewById(R.id.btnRecursoPreventivoSuplente);
        btnPerfilJefeTrabajoDescargo =(IpkImageButton) findViewById(R.id.btnJefeTrabajoDescargo);
        agenteDescargaButton = (IpkImageButton) findViewById(R.id.btnAgenteDescarga);
        switchAgenteDescarga =(Switch) findViewById(R.id.swNAAgenteDescarga);
        // Bound to swNAJTDescarga, the N/A switch of the Jefe Trabajo Descargo row.
        lefeDescargoSwitch =(Switch) findViewById(R.id.swNAJTDescarga);
        swNAJTOperadorLocal =(Switch) findViewById(R.id.swNAJTOperadorLocal);
        swNAJefeTETBT =(Switch) findViewById(R.id.swNAJefeTETBT);
        coordMmCargasSwitch = (Switch) findViewById(R.id.swNACoorMMCargas);
        swNASupervisorAndamios = (Switch) findViewById(R.id.swNASupervisorAndamios);
        swNASupervisorLineasVida = (Switch) findViewById(R.id.swNASupervisorLineasVida);
        btnPerfilJefeTrabajoProximidad =(IpkImageButton) findViewById(R.id.btnJefeTrabajoProximidad);
        btnJefeTETBT =(IpkImageButton) findViewById(R.id.btnJefeTETBT);
        btnPerfilRespVerificaPruebas =(IpkImageButton) findViewById(R.id.btnRespVerificaPruebas);
        btnPerfilSeñalista =(IpkImageButton) findViewById(R.id.btnSeñalista);
        btnPerfilOperarioLocal =(IpkImageButton) findViewById(R.id.btnOperarioLocal);
        btnPerfilCoordMMCargas =(IpkImageButton) findViewById(R.id.btnCoorMMCargas);
        btnPerfilSupervisorAndamios =(IpkImageButton) findViewById(R.id.btnSupervisorAndamios);
        btnPerfilSupervisorLineasVida =(IpkImageButton) findViewById(R.id.btnSupervisorLineasVida);
        // Bound to the delete button of the Jefe Trabajo Descargo row, not to an add button.
        addButton =(IpkImageButton) findViewById(R.id.btnJefeTrabajoDescargoDelete);
        // Bound to the delete button of the Agente Descarga row, not to an add button.
        agenteDescargaAddButton =(IpkImageButton) findViewById(R.id.btnAgenteDescargaDelete);
        btnCoordMMCargasDelete =(IpkImageButton) findViewById(R.id.btnCoorMMCargasDelete);
        btnSupAndamiosDelete =(IpkImageButton) findViewById(R.id.btnSupervisorAndamiosDelete);
        btnSupLineaVidaDelete =(IpkImageButton) findViewById(R.id.btnSupervisorLineasVidaDelete);
        btnRespVerifPruebasDelete =(IpkImageButton) findViewById(R.id.btnRespVerificaPruebasDelete);
        btnSeñalistaDelete =(IpkImageButton) findViewById(R.id.btnSeñalistaDelete);
        btnOperarioLocalDelete =(IpkImageButton) findViewById(R.id.btnOperarioLocalDelete);
        btnJefeTETBTDelete =(IpkImageButton) findViewById(R.id.btnJefeTETBTDelete);
        btnJefeObraDelete =(IpkImageButton) findViewById(R.id.btnJefeObraDelete);
        btnEncargadoDelete =(IpkImageButton) findViewById(R.id.btnEncargadoDelete);
        // Despite its name, this field holds the delete button of the Jefe Trabajo Proximidad row.
        // The profile button for that row is btnPerfilJefeTrabajoProximidad.
        btnJefeTrabajoProximidad =(IpkImageButton) findViewById(R.id.btnJefeTrabajoProximidadDelete); //Botón de borrar operario en el layout
        btnRecursoPreventivoDelete =(IpkImageButton) findViewById(R.id.btnRecursoPreventivoDelete);
        btnRecursoPreventivoSuplenteDelete =(IpkImageButton) findViewById(R.id.btnRecursoPreventivoSuplenteDelete);
        btnTfnoContacto = (IpkImageButton) findViewById(R.id.btnTfnoContacto); //Teléfono de contacto
        btnBuscarPosicion =(IpkImageButton) findViewById(R.id.btnBuscarPosicion);
        btnHoraEntradaRP = (IpkImageButton) findViewById(R.id.btnHoraEntradaRP);
        btnHoraInicio = (IpkImageButton) findViewById(R.id.btnHoraInicio);
        btnHoraFin =(IpkImageButton) findViewById(R.id.btnHoraFin);
        btnDelegacion =(IpkImageButton) findViewById(R.id.btnDelegacion);
        btnDireccion =(IpkImageButton) findViewById(R.id.btnDireccion);
        btnCP =(IpkImageButton) findViewById(R.id.btnCP);
        btnNumObra =(IpkImageButton) findViewById(R.id.btnNumObra);
        btnCliente =(IpkImageButton) findViewById(R.id.btnCliente);
        btnTipoTrabajo =(IpkImageButton) findViewById(R.id.btnTipoTrabajo);
        btnActualizarUltimaUbicacion =(IpkImageButton) findViewById(R.id.btnActualizarUltimaUbicacion);
        centrarLayout = (IpkLinearLayout) findViewById(R.id.lyUltimaUbicacion); //Layout de la última ubicación
        centrarLatLngLayout = (IpkLinearLayout) findViewById(R.id.lyUbicacionTrabajo);
        editFecha = (EditText) findViewById(R.id.txtFechaInicio); // Fecha
        editHoraFin = (EditText) findViewById(R.id.txtHoraFin); //Hora final del centro de trabajo
        editHoraInicio = (EditText) findViewById(R.id.txtHoraInicio); //Hora inicio del centro de trabajo
        editFechaEntradaRPSuplente = (EditText) findViewById(R.id.txtFechaEntradaRPSuplente); // Fecha de entrada del RP suplente
        avisosButton =(IpkImageButton) findViewById(R.id.btnAddPRP);
        // Looked up through the platform fragment manager, not the support one. The map fragment
        // must therefore be a platform MapFragment inside the current layout. If it isn't, this
        // returns null or the cast throws.
        mapFragment = (MapFragment) getFragmentManager().findFragmentById(R.id.map);
        addAnomaliaButton = (FloatingActionButton) findViewById(R.id.fab_add_anomalia); //Añadir anomalias
        addFotoButton = (FloatingActionButton) findViewById(R.id.fab_foto); //Añadir foto
        // actionButton is the add-procedimiento FAB.
        actionButton = (FloatingActionButton) findViewById(R.id.fab_add_procedimiento); //Añadir procedimiento
        fabAddOperario = (FloatingActionButton) findViewById(R.id.fab_add_operario); //Añadir operario
        fabAddCoordinacion = (FloatingActionButton) findViewById(R.id.fab_add_coordinacion); //Añadir coordinación
        // fab2 is the add-EPI FAB.
        fab2= (FloatingActionButton) findViewById(R.id.fab_add_epi); //Añadir un epi
        fabVistaMapa = (FloatingActionButton) findViewById(R.id.fab_vista_mapa); //Vista del mapa
        // Bound to TituloEpis.
        statusText = (TextView) findViewById(R.id.TituloEpis); //Título de EPIs
        tareasLabel = (TextView) findViewById(R.id.Tareas); //Texto del header de la vista
        manipulacionCargasLayout=(LinearLayout) findViewById(R.id.lyManipulacionCargas);
        // Bound to lyCoorMMCargas. bloqueoLayout holds the separate ilyCoorMMCargas container, so
        // the two ids must not be swapped.
        formLayout =(LinearLayout) findViewById(R.id.lyCoorMMCargas);
        supervisorAndamiosLayout=(LinearLayout) findViewById(R.id.lySupervisorAndamios);
        // actionLayout is the Supervisor Líneas Vida container. ilySupervisorLineasVida holds a
        // different id.
        actionLayout=(LinearLayout) findViewById(R.id.lySupervisorLineasVida);
        riesgoElectricoLayout=(LinearLayout)  findViewById(R.id.lyRiesgoElectrico);
        datosGeneralesLayout = (LinearLayout) findViewById(R.id.lyDatosComunes);
        tituloCabeceraLayout = (LinearLayout) findViewById(R.id.lyTituloCabecera); //Layout del título de cabecera
        // Children's layout_weight values are divided against 3 rather than against their own
        // total. For example, a single child with weight 1 takes one third of the free width, and
        // the remaining two thirds stay empty.
        tituloCabeceraLayout.setWeightSum(3);
        contenedorLayout=(LinearLayout) findViewById(R.id.lyAnomaliasFotos); //Layout que contiene GridView de fotos
        gridView = fotosGrid = (GridView) findViewById(R.id.gvFotos); //Grid con las fotos de las anomalías
        photoCountLabel = fotosCountText = (TextView) findViewById(R.id.tvContadorFotos); //Contador de fotos
        viewPager = (ViewPager) findViewById(R.id.pagerView); //Pager de la vista para mostrar TAB-LAYOUT
        epiPhotoView = (IpkImageView) findViewById(R.id.ivFotoEpis); //Foto de EPIs
        progressBar2 = (ProgressBar) findViewById(R.id.pbProgresoFotoEpis); //Progreso de la foto de EPIs
        jtLabel =  (IpkTextView) findViewById(R.id.tvAlInicioDelTrabajo); //Label Al inicio del trabajo
        coordMmLabel =  (IpkTextView) findViewById(R.id.tvDuranteElTrabajo); //Label Durante el trabajo
        // Bound to the Al final del trabajo label, not to a counter. The photo counter is
        // photoCountLabel.
        textContador=(IpkTextView) findViewById(R.id.tvAlFinalDelTrabajo);//Label Al final del trabajo
        // Fields of the other parts that name the same views
        operariosListView = (ListView) findViewById(R.id.lvOperarios);
        prpOpcionesGrid = (GridView) findViewById(R.id.gvPRPsOpciones);
        procedureList = (ListView) findViewById(R.id.lvProcedimientos);
        fotosGrid = (GridView) findViewById(R.id.gvFotos);
        fotosLayout = (LinearLayout) findViewById(R.id.lyAnomaliasFotos);
        fotosCountText = (TextView) findViewById(R.id.tvContadorFotos);
        layoutU0 = (LinearLayout) findViewById(R.id.lyMapa);
        panelP0 = (RelativeLayout) findViewById(R.id.lyTareasEpis);
        panelQ0 = (RelativeLayout) findViewById(R.id.lyPreguntas);
        layout = (RelativeLayout) findViewById(R.id.lyAnomalias);
        procedimientosLayout = (RelativeLayout) findViewById(R.id.lyProcedimientos);
        firstPanel = (RelativeLayout) findViewById(R.id.lyTareasEpis);
        secondPanel = (RelativeLayout) findViewById(R.id.lyAnomalias);
        botonEstadoUno = (IpkImageButton) findViewById(R.id.btnJefeObra);
        botonEstadoDos = (IpkImageButton) findViewById(R.id.btnEncargado);
        botonEstadoTres = (IpkImageButton) findViewById(R.id.btnJefeTrabajo);
        botonEstadoCuatro = (IpkImageButton) findViewById(R.id.btnRecursoPreventivo);
        botonEstadoCinco = (IpkImageButton) findViewById(R.id.btnRecursoPreventivoSuplente);
        botonEstadoSeis = (IpkImageButton) findViewById(R.id.btnJefeTrabajoDescargo);
        botonEstadoOcho = (IpkImageButton) findViewById(R.id.btnJefeTrabajoProximidad);
        botonEstadoNueve = (IpkImageButton) findViewById(R.id.btnRespVerificaPruebas);
        botonEstadoDiez = (IpkImageButton) findViewById(R.id.btnSeñalista);
        botonEstadoOnce = (IpkImageButton) findViewById(R.id.btnOperarioLocal);
        botonEstadoDoce = (IpkImageButton) findViewById(R.id.btnCoorMMCargas);
        btnSupervisorAndamios = (IpkImageButton) findViewById(R.id.btnSupervisorAndamios);
        btnSupervisorLineasVida = (IpkImageButton) findViewById(R.id.btnSupervisorLineasVida);
        botonFiltroSeis = (IpkImageButton) findViewById(R.id.btnJefeTrabajoProximidadDelete);
        botonFiltroSiete = (IpkImageButton) findViewById(R.id.btnJefeTETBTDelete);
        botonFiltroDoce = (IpkImageButton) findViewById(R.id.btnEncargadoDelete);
        botonFiltroOnce = (IpkImageButton) findViewById(R.id.btnJefeObraDelete);
        botonFiltroTrece = (IpkImageButton) findViewById(R.id.btnRecursoPreventivoDelete);
        botonFiltroDiez = (IpkImageButton) findViewById(R.id.btnOperarioLocalDelete);
        botonFiltroUno = (IpkImageButton) findViewById(R.id.btnCoorMMCargasDelete);
        photoButton = (IpkImageButton) findViewById(R.id.btnSupervisorLineasVidaDelete);
        botonFiltroNueve = (IpkImageButton) findViewById(R.id.btnSeñalistaDelete);
        botonFiltroCatorce = (IpkImageButton) findViewById(R.id.btnRecursoPreventivoSuplenteDelete);
        botonFiltroOcho = (IpkImageButton) findViewById(R.id.btnRespVerificaPruebasDelete);
        botonEstadoTrece = (IpkImageButton) findViewById(R.id.btnSupervisorAndamiosDelete);
        supervisorAndamiosButton = (IpkImageButton) findViewById(R.id.btnSupervisorAndamiosDelete);
        jtDescargaLayout = (LinearLayout) findViewById(R.id.lyJefeTrabajoDescargo);
        jtDescargaButton = (IpkImageButton) findViewById(R.id.btnJefeTrabajoDescargo);
        naJtDescargaButton = (IpkImageButton) findViewById(R.id.btnJefeTrabajoDescargoDelete);
        naAgenteDescargaButton = (IpkImageButton) findViewById(R.id.btnAgenteDescargaDelete);
        coordMmCargasLayout = (LinearLayout) findViewById(R.id.ilyCoorMMCargas);
        coordMmCargasButton = (IpkImageButton) findViewById(R.id.btnCoorMMCargas);
        naCoordMmCargasButton = (IpkImageButton) findViewById(R.id.btnCoorMMCargasDelete);
        jefeDescargoSwitch = (Switch) findViewById(R.id.swNAJTDescarga);
        layoutAgenteDescarga = (LinearLayout) findViewById(R.id.lyAgenteDescarga);
        layoutJTDescarga = (LinearLayout) findViewById(R.id.lyJefeTrabajoDescargo);
        layoutProximidadTension = (LinearLayout) findViewById(R.id.lyJefeTrabajoProximidad);
        descargaLayout = (LinearLayout) findViewById(R.id.lyRiesgoElectrico);
        electricalRiskLayout = (LinearLayout) findViewById(R.id.lyRiesgoElectrico);
        datosAdicionalesLayout = (LinearLayout) findViewById(R.id.lyManipulacionCargas);
        manualHandlingLayout = (LinearLayout) findViewById(R.id.lyManipulacionCargas);
        datosComplementariosLayout = (LinearLayout) findViewById(R.id.lySupervisorAndamios);
        andamiosLayout = (LinearLayout) findViewById(R.id.lySupervisorAndamios);
        layoutUbicacion = (LinearLayout) findViewById(R.id.lyUbicacionTrabajo);
        cancelLayout = (LinearLayout) findViewById(R.id.lyBloqueoPermiso);
        aceptarButton = (IpkButton) findViewById(R.id.btnBloquear);
        anularButton = (IpkButton) findViewById(R.id.btnDesbloquear);
        labelTareas = (TextView) findViewById(R.id.Tareas);
        counterText = (TextView) findViewById(R.id.tvTitulo);
        editHoraEntradaRP = (EditText) findViewById(R.id.txtFechaEntradaRPSuplente);
        editEntradaSuplente = (EditText) findViewById(R.id.txtFechaEntradaRPSuplente);
        addOperarioButton = (FloatingActionButton) findViewById(R.id.fab_add_operario);
        addCoordinacionButton = (FloatingActionButton) findViewById(R.id.fab_add_coordinacion);
        fabQ1 = (FloatingActionButton) findViewById(R.id.fab);
        //endregion
    }

    /**
     * Carga las preguntas del documento y del PRP.
     */
    private void loadQuestions() {
        if (getDocumento() == null)
            return;
        // Question groups: each PRP linked to the document at position 0, plus two fixed groups.
        // Id -1 (common questions) sits at position -1 so it sorts first, and id -2 (brigade
        // leader signature) at 999 so it sorts last. The description falls back to the base PRP
        // text when the translation is null or empty.
        String contentQuery =
                " Select * " +
                        "from ( " +

                        " select DISTINCT d.IdDocumento as 'IdDocumento', " +
                        " p.IdPrp as 'IdPrp', " +
                        " p.IdRiesgo as 'IdRiesgo', " +
                        " CASE IFNULL(pi.Descripcion,'') " +
                        "   WHEN '' THEN UPPER(p.Descripcion) " +
                        "   ELSE UPPER(pi.Descripcion)  " +
                        " END as 'Descripcion', " +
                        " p.FechaUpdate as 'FechaUpdate', " +
                        " 0 as Posicion " +

                        " from PRPs p " +
                        " LEFT JOIN PRPs_Idiomas pi ON pi.IdPrp = p.IdPrp and pi.IdIdioma = '" + AppUtils.getCountryCode() + "' " +
                        " inner join DocumentosPRPsPreguntas d on d.IdPrp = p.IdPrp inner join DocumentosPRPsPRPs prp on prp.IdPrp = d.IdPrp and d.IdDocumento = prp.IdDocumento " +
                        " where d.IdDocumento = " + sqlLiteral(getDocumento().getString("IdDocumento")) + " " +
                        " UNION Select " + sqlLiteral(getDocumento().getString("IdDocumento")) + ", -1, -1, " + sqlLiteral(getString(R.string.PREGUNTAS_COMUNES)) + ", NULL, -1 " +
                        " UNION Select " + sqlLiteral(getDocumento().getString("IdDocumento")) + ",-2,-2," + sqlLiteral(getString(R.string.FIRMA_MANDO_DE_BRIGADA)) + ", NULL, 999 " +
                        ") Order By Posicion ";

        // One row per question. Text fields prefer the document's own value (dp), then the
        // translation (pi), then the base question (p); an empty string counts as missing at each
        // step. Position prefers PRPsPreguntas, then the document row, then the question, then 0.
        String innerQuery =
                " Select gg.Posicion as PosicionGrupo, pp.* " +
                        "FROM  " +
                        " (Select * FROM ( " +
                        "Select p.IdGrupo, IfNull(prp.Posicion,IfNull(dp.Posicion,IfNull(p.Posicion,0))) as Posicion,  " +

                        "CASE IfNull(dp.Pregunta,'') " +
                        "      WHEN '' THEN " +
                        "                    CASE IfNull(pi.Pregunta,'') " +
                        "                           WHEN '' THEN p.Pregunta" +
                        "                           ELSE pi.Pregunta" +
                        "                    END" +
                        "    ELSE dp.Pregunta" +
                        " END  as Pregunta, " +
                        " dp.IdDocumento, dp.IdPregunta, dp.SI, dp.NO, dp.NA, " +
                        " dp.Foto, dp.FechaUpdateFoto, RequiereFoto, RequiereFotoNA, " +

                        " CASE IfNull(dp.TextoSI,'') " +
                        "   WHEN '' THEN " +
                        "            CASE IfNull(pi.TextoSI,'') " +
                        "                   WHEN '' THEN p.TextoSI " +
                        "                   ELSE pi.TextoSI END " +
                        "  ELSE dp.TextoSI END as TextoSI, " +

                        " CASE IfNull(dp.TextoNO,'') " +
                        "       WHEN  '' THEN " +
                        "            CASE IfNull(pi.TextoNO,'') " +
                        "                   WHEN '' THEN p.TextoNO " +
                        "                   ELSE pi.TextoNO END " +
                        "   ELSE dp.TextoNO END as TextoNO,  " +

                        " CASE IfNull(dp.TextoNA,'') " +
                        "       WHEN  '' THEN " +
                        "            CASE IfNull(pi.TextoNA,'') " +
                        "                   WHEN '' THEN p.TextoNA " +
                        "                   ELSE pi.TextoNA END " +
                        "   ELSE dp.TextoNA END as TextoNA,  " +

                        " CASE IfNull(dp.TextoInput,'') " +
                        "       WHEN  '' THEN " +
                        "            CASE IfNull(pi.TextoInput,'') " +
                        "                   WHEN '' THEN p.TextoInput " +
                        "                   ELSE pi.TextoInput END " +
                        "   ELSE dp.TextoInput END as TextoInput, " +


                        " RequiereInput, Input, " +

                        " p.IncluyeNA, " +
                        " dp.IdPrp, " +

                        " EsSeparador, " +

                        " CASE IfNull(pi.TituloSeparador,'') WHEN '' THEN p.TituloSeparador ELSE pi.TituloSeparador END as TituloSeparador, " +
                        " CASE IfNull(pi.TextoSeparador, '') WHEN '' THEN p.TextoSeparador ELSE pi.TextoSeparador END as TextoSeparador, " +

                        " PrpSI, PrpNO, dp.FechaUpdate, " +

                        " SeveridadSi, SeveridadNo, SeveridadNA, IfNull(p.TipoPregunta,0) as TipoPregunta, " +

                        " dp.Pdf, CASE IfNull(pi.Url,'') WHEN '' THEN p.Url ELSE pi.Url END as Url, " +
                        " IfNull(dp.TienePdf,0) as TienePdf, " +

                        " p.RespuestaCritica, IfNull(dp.TieneFoto,0) as TieneFoto, IfNull(dp.ErrorValidacion,0) as ErrorValidacion, dp.Categoria " +
                        " from DocumentosPRPsPreguntas dp " +
                        " inner join Preguntas p on p.IdPregunta = dp.IdPregunta " +
                        " left join Preguntas_Idiomas pi on p.IdPregunta = pi.IdPregunta and pi.IdIdioma = '" + AppUtils.getCountryCode() + "' " +
                        " left join PRPsPreguntas prp on prp.IdPrp = dp.IdPRp and prp.IdPregunta = p.IdPregunta " +
                        " Where  dp.IdDocumento = " + sqlLiteral(getDocumento().getString("IdDocumento")) + " " +
                        " UNION Select -2,-2,-2," + sqlLiteral(getDocumento().getString("IdDocumento")) + ",  999,0,0,0,NULL,NULL,0,0,'','','','',0,'',0,-2,0, '','',NULL, NULL, NULL, NULL, NULL, NULL,0, '', '', 0, NULL, 0, 0, -1 " +
                        " ) order by IdPrp, Posicion asc) pp " +
                        " INNER JOIN (" + contentQuery + ") gg  " +
                        " ON pp.IdPrp = gg.IdPrp " +
                        " order by gg.Posicion, pp.IdPrp, pp.Posicion";


        // Both lists are filled in place, so adapters that already hold them see the new rows
        // after notifyDataSetChanged.
        try {
            if (groupList == null)
                groupList = new EntityList();
            if (formatList == null)
                formatList = new EntityList();
            AppUtils.replaceContents(groupList, DbUtils.queryRowList(DbUtils.getDatabase(context, getString(R.string.BDName)), contentQuery));
            AppUtils.replaceContents(formatList, DbUtils.queryRowList(DbUtils.getDatabase(context, getString(R.string.BDName)), innerQuery));
            renumberPositions();
            // Loops over a clone so removing from groupList does not break the iteration. Groups
            // with no question left in formatList are dropped; the fixed signature group stays
            // because the question query adds a row with IdPrp -2.
            for (Entity entity : (EntityList) groupList.clone())
                if (AppUtils.filterByField(formatList, "IdPrp", entity.getRaw("IdPrp")) == null) {
                    groupList.remove(entity);
                }

            // The adapter and list binding are created only once; later calls reuse them and only
            // refresh the data and the read-only state.
            if (groupAdapter == null)
                groupAdapter = new QuestionListAdapter(groupList, formatList,
                        context, R.layout.lista_grupos_preguntas, R.layout.lista_preguntas, textToSpeech, speechRecognizer);

            if (expandableList != null && expandableList.getAdapter() == null)
                expandableList.setAdapter(groupAdapter);

            groupAdapter.setReadOnly(blockedFlag);
            groupAdapter.notifyDataSetChanged();

            // Every group is left expanded after each reload.
            for (int i = groupAdapter.getGroupCount() - 1; i >= 0; i--)
                expandableList.expandGroup(i, true);

        } catch (Exception e) {
            AppUtils.logAndToastError(e, context);
        }
    }

    /**
     * Descarga la imagen de la firma digital del Jefe de Trabajo.
     */
    private void downloadJefeSignature() {
        // Nothing to download for a document still being created.
        if (getIntent().getBooleanExtra("ALTA", false))
            return;
        if (getDocumento() == null)
            return;

        // Downloads only when the document has a work leader id and is flagged as having that
        // leader's signature.
        if (!AppUtils.isNullOrEmpty(getDocumento().getRaw("IdJefeTrabajo")) && getDocumento().isTrue("TieneFirmaJT")) {
            // File name is "JT" + leader id + document id; leader "7" and document "120" give
            // "JT7120.jpeg".
            String file = "JT" + getDocumento().getString("IdJefeTrabajo") + getDocumento().getString("IdDocumento") + ".jpeg";

            // An existing local copy means no download, and FirmaJT is not set in this call.
            if (AppUtils.fileExistsInternal(file, context))
                return;

            // The file name is stored on the document before the download starts.
            getDocumento().put("FirmaJT", file);

            TaskParams params = new TaskParams();
            params.setFinished(isSilent());
            params.setListener(this);
            params.setContext(getApplicationContext());
            params.setAction(getString(R.string.PULL_IMAGEN));
            params.setHeader(getDocumento().getString("IdDocumento"));
            params.setStatusText(getString(R.string.TABLA_DOCUMENTOS));
            params.setRequestBody("firmaJT");
            params.setMediaType(file);
            params.setProgressBar(getProgressBar());
            AppUtils.runAsyncTask(params);
        }

    }

    /**
     * Recarga las preguntas si se indica.
     *
     * @param refresh Si se deben recargar las preguntas.
     */
    private void refreshQuestions(boolean refresh) {
        // Does nothing when refresh is false.
        if (refresh)
            loadQuestions();
    }

    /**
     * Dibuja los poligonos en el mapa.
     *
     * @param lastLocation Ubicación de referencia; si es nula se usa la última conocida.
     * @param entities     Alertas con su área y severidad.
     */
    private void drawAreaPolygons(LatLng lastLocation, EntityList entities) {
        // With no reference location, the last known device location is used.
        if (lastLocation == null) {
            Location location = AppUtils.getLastKnownLocation(context);
            lastLocation = new LatLng(location.getLatitude(), location.getLongitude());
        }
        // AreaPoligono holds several rings separated by '#'. Each ring is space-separated
        // "lat,lng" pairs, e.g. "43.26,-2.93 43.27,-2.92#43.30,-2.90 ...". Empty pieces from a
        // trailing '#' or double spaces are skipped.
        for (Entity entity : entities)
            for (String area : entity.getString("AreaPoligono").split("#")) {
                if (AppUtils.isNullOrEmpty(area))
                    continue;

                ArrayList<LatLng> points = new ArrayList<>();
                for (String coordinate : area.split(" ")) {
                    if (AppUtils.isNullOrEmpty(coordinate))
                        continue;
                    points.add(new LatLng(Float.parseFloat(coordinate.split(",")[0]), Float.parseFloat(coordinate.split(",")[1])));
                }
                int color = -1;
                com.google.android.gms.maps.model.PolygonOptions polygonOptions = new com.google.android.gms.maps.model.PolygonOptions();
                polygonOptions.addAll(points);
                // Severity colours are looked up only on API 23 and above, where
                // Context.getColor(int) exists. Any other severity, or an older device, leaves
                // color at -1.
                if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.M)
                    switch (entity.getString("Severidad")) {
                        case "Minor":
                            color = getColor(R.color.colorAlertaMinor);
                            break;
                        case "Moderate":
                            color = getColor(R.color.colorAlertaModerate);
                            break;
                        case "Severe":
                            color = getColor(R.color.colorAlertaSevere);
                            break;
                        case "Extreme":
                            color = getColor(R.color.colorAlertaExtreme);
                            break;
                    }

                if (color > 0) {
                    polygonOptions.fillColor(color);
                }
                if (color > 0) {
                    map.addPolygon(polygonOptions);
                }
            }
    }

    /**
     * Carga los procedimientos asociados al documento.
     */
    private void loadProcedures() {
        String query = "SELECT d.IdProcedimiento, d.IdDocumento, " +
                " p.Actividad, p.CodProcedimiento, p.Descripcion, " +
                " p.SubActividad2, p.SubActividad1, " +
                " p.TipoTrabajo, p.Url " +
                " FROM " + getString(R.string.TABLA_DOCUMENTOS_PROCEDIMIENTOS) + " d " +
                " INNER JOIN " + getString(R.string.TABLA_PROCEDIMIENTOS) + "  p " +
                "  ON p.IdProcedimiento = d.IdProcedimiento " +
                " WHERE d.IdDocumento = " + sqlLiteral(getDocumento().getString("IdDocumento"));

        try {
            if (documentoOriginal == null)
                documentoOriginal = new EntityList();
            AppUtils.replaceContents(documentoOriginal, DbUtils.queryRowList(context, query));

            if (observationAdapter == null)
                observationAdapter = new ImageUrlAdapter(context, documentoOriginal, R.layout.lista_procedimientos);
            // Listeners are set on every load, not only when the adapter is created.
            observationAdapter.setLongClickListener(new View.OnLongClickListener() {
                @Override
                public boolean onLongClick(View view) {
                    // Long-press does nothing while the screen is not active.
                    if (!isActive())
                        return false;
                    final Entity entity = (Entity) view.getTag();
                    new AlertDialog.Builder(context)
                            .setTitle(R.string.eliminar)
                            .setMessage(R.string.preg_eliminar_procedimiento)
                            .setPositiveButton(R.string.aceptar, new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    // The local row is deleted first, then pending deletes for the
                                    // procedures table are pushed.
                                    deleteProcedimiento(entity);
                                    pushDeletes(getString(R.string.TABLA_DOCUMENTOS_PROCEDIMIENTOS_DELETE));
                                }
                            })
                            .setNegativeButton(R.string.cancelar, new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    // Cancelling reloads the list so the row is redrawn as it was.
                                    loadProcedures();
                                }
                            }).show();
                    // Returns false so the long-press is not marked as consumed.
                    return false;
                }
            });
            observationAdapter.setClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    Entity entity = (Entity) view.getTag();
                    // Only rows with a non-empty Url open the browser.
                    if (!AppUtils.isNullOrEmpty(entity.getRaw("Url"))) {
                        Intent browser = new Intent(Intent.ACTION_VIEW, Uri.parse(entity.getString("Url")));
                        startActivity(browser);
                    }
                }
            });

            if (procedureList != null && procedureList.getAdapter() == null)
                procedureList.setAdapter(observationAdapter);
            observationAdapter.notifyDataSetChanged();
        } catch (Exception e) {
            AppUtils.logAndToastError(e, context);
        }
    }

    /**
     * Guarda en el intent si la carga inicial se ha realizado.
     *
     * @param done Valor de CARGA_INICIAL.
     */
    private void setCargaInicial(boolean done) {
        // Stored in the intent extras, next to the document itself.
        getIntent().putExtra("CARGA_INICIAL", done);
    }

    /**
     * Carga las tareas del documento y las tareas activas disponibles.
     */
    private void loadTasks() {
        // Tasks already linked to the document come with their IdDocumento and both selection
        // flags at 1. Active tasks with a positive id that are not yet linked come with an empty
        // IdDocumento and flags at 0. Sorting puts locked (Def) tasks first, then linked ones
        // before unlinked ones.
        String query = "select  " +
                " CASE IfNull(IdDocumento,'') WHEN '' THEN 0 ELSE 1 END AS SELEC_WHEN_LOCK,  " +
                " CASE IfNull(IdDocumento,'') WHEN '' THEN 0 ELSE 1 END AS SELEC,  " +
                " * FROM ( " +
                "           select dt.IdDocumento, " +
                "           tt.IdTarea, " +
                "           CASE IfNull(dt.Observaciones,'') WHEN '' THEN " +
                "                               (CASE IFNULL(tti.Tarea,'') WHEN '' THEN tt.Tarea ELSE tti.Tarea END)" +
                "           ELSE dt.Observaciones END as Tarea, " +
                "           IfNull(dt.Def,0) as LOCK " +
                " from DocumentosPRPsTareas dt " +
                " inner join Tareas tt on tt.IdTarea = dt.IdTarea " +
                " LEFT JOIN Tareas_Idiomas tti ON tti.IdTarea = tt.IdTarea and tti.IdIdioma = '" + AppUtils.getCountryCode() + "' " +

                " WHERE IdDocumento = " + sqlLiteral(getDocumento().getString("IdDocumento")) + " " +

                " UNION " +
                " select '' IdDocumento, " +
                " tt.IdTarea, " +
                " CASE IFNULL(tti.Tarea,'') WHEN '' THEN tt.Tarea ELSE tti.Tarea END as Tarea, " +
                " 0 as LOCK " +
                " FROM Tareas tt " +
                " LEFT JOIN Tareas_Idiomas tti ON tti.IdTarea = tt.IdTarea and tti.IdIdioma = '" + AppUtils.getCountryCode() + "' " +


                " WHERE IfNull(tt.Activo,0) = 1 and tt.IdTarea > 0 and tt.IdTarea not in (select IdTarea from DocumentosPRPsTareas WHERE IdDocumento = " + sqlLiteral(getDocumento().getString("IdDocumento")) + ") " +
                " ) Order by  LOCK DESC, IdDocumento DESC";
        try {
            if (taskList == null)
                taskList = new EntityList();
            AppUtils.replaceContents(taskList, DbUtils.queryRowList(DbUtils.getDatabase(context, getString(R.string.BDName)), query));

            if (epiAdapter == null) {
                epiAdapter = new SelectableListAdapter(context, taskList, R.layout.picker_tareas);
                // The listener is attached only when the adapter is first built. It reads taskList
                // by position, which works because taskList is refilled in place and never
                // replaced.
                epiAdapter.setCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                    @Override
                    public void onCheckedChanged(CompoundButton view, boolean isChecked) {
                        // The adapter stores the row position under this tag; it indexes taskList
                        // directly.
                        int i = (int) view.getTag(R.id.ID_TAG_POSICION);
                        Entity entity = taskList.get(i);

                        // Unchecking a task with a negative id removes its link row. It is
                        // recorded in the deletes table only if a row was actually deleted. The
                        // list is then reloaded and the selection is not saved, so the task leaves
                        // the list instead of showing as unchecked.
                        if (!isChecked && entity.getRaw("IdTarea") != null && (int) entity.getRaw("IdTarea") < 0) {
                            if (DbUtils.deleteRows(getString(R.string.TABLA_DOCUMENTOS_TAREAS), "IdTarea = " + sqlLiteral(entity.getString("IdTarea")) + " and IdDocumento = " + sqlLiteral(getDocumento().getString("IdDocumento")), DbUtils.getDatabase(context, getString(R.string.BDName))) > 0)
                                AppUtils.saveRowByKeys(context, entity, getString(R.string.TABLA_DOCUMENTOS_TAREAS_DELETE), false);
                            loadTasks();
                            return;
                        }
                        // Any other change saves the whole current selection and refreshes the
                        // location text.
                        saveSelectedTasks();
                        updateLocationText();
                    }
                });
            }

            if (gridActualizaciones != null && gridActualizaciones.getAdapter() == null)
                gridActualizaciones.setAdapter(epiAdapter);
            epiAdapter.notifyDataSetChanged();
            updateLocationText();
        } catch (Exception e) {
            AppUtils.logAndToastError(e, context);
        }
    }

    /**
     * Muestra las coordenadas en pantalla.
     *
     * @param location Coordenadas separadas por '#'.
     */
    private void showCoordinates(String location) {
        if (AppUtils.isNullOrEmpty(location))
            return;
        TextView textView = findViewById(R.id.tvCoordenadas);
        if (textView != null) {
            // The value must contain '#': the part before it is shown as longitude and the part
            // after as latitude, e.g. "-2.93#43.26".
            textView.setText(String.format("Longitud: %s / Latitud: %s", location.split("#")[0], location.split("#")[1]));
        }
    }

    /**
     * Muestra una alerta solicitando confirmación para dar el visto bueno o rechazarlo.
     *
     * @param approve true para dar el visto bueno, false para rechazarlo.
     */
    private void confirmApproval(boolean approve) {
        // For a daily report the user is first asked about other works. "Yes" opens the document
        // for editing instead of approving; "No" falls through to the normal approval
        // confirmation.
        if (approve)
            if (AppUtils.isDailyReport(getDocumento().getString("IdDocumento"), context)) {
                new AlertDialog.Builder(context).setTitle(R.string.visto_bueno)
                        .setMessage(R.string.msg_confirmar_otros_trabajos_vb)
                        .setPositiveButton(R.string.si, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                openEditDocumento();
                            }
                        })
                        .setNegativeButton(R.string.no, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                new AlertDialog.Builder(context).setTitle(R.string.visto_bueno)
                                        .setMessage(R.string.preg_dar_visto_bueno)
                                        .setPositiveButton(R.string.aceptar, new DialogInterface.OnClickListener() {
                                            @Override
                                            public void onClick(DialogInterface dialog, int which) {
                                                approveOrReject(true);
                                            }
                                        })
                                        .setNegativeButton(R.string.cancelar, new DialogInterface.OnClickListener() {
                                            @Override
                                            public void onClick(DialogInterface dialog, int which) {
                                            }
                                        }).show();
                            }
                        }).show();
            } else
                new AlertDialog.Builder(context).setTitle(R.string.visto_bueno)
                        .setMessage(R.string.preg_dar_visto_bueno)
                        .setPositiveButton(R.string.aceptar, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                approveOrReject(true);
                            }
                        })
                        .setNegativeButton(R.string.cancelar, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                            }
                        }).show();
        else
            new AlertDialog.Builder(context).setTitle(R.string.rechazar_visto_bueno)
                    .setMessage(R.string.preg_rechazar_visto_bueno)
                    .setPositiveButton(R.string.aceptar, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            // A rejection needs a reason. The text picker's result comes back with
                            // request code MOTIVO_RECHAZO.
                            Intent intent = new Intent(getApplicationContext(), TextPicker.class);
                            intent.putExtra("HINT", getString(R.string.motivo));
                            intent.putExtra("TITULO", getString(R.string.introduzca_motivo));
                            startActivityForResult(intent, RequestCodes.MOTIVO_RECHAZO);
                        }
                    })
                    .setNegativeButton(R.string.cancelar, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                        }
                    }).show();
    }

    /**
     * Establece el documento activo a la pantalla.
     *
     * @param documento Documento a mostrar.
     */
    private void setDocumento(Entity documento) {
        // The current document lives in the intent extras under "DOCUMENTO", so whatever reads it
        // back sees the latest value set here.
        getIntent().putExtra("DOCUMENTO", documento);
    }

    /**
     * Refresca la documentación del documento y la vuelve a cargar.
     */
    private void saveAndRefresh() {
        // Documentation is rebuilt for the document's ids and country before it is loaded again,
        // so the load sees the refreshed rows.
        AppUtils.refreshDocumentacion(context, getDocumento().getString("IdDocumento"), getDocumento().getString("IdCP"),
                getDocumento().getString("IdDEL"), getDocumento().getString("IdDN"), getDocumento().getString("CodPais"));
        loadDocumentacion();
    }

	private void confirmVistoBueno(final boolean approved) {
		if (approved) {			
			if (!isConnected()) {
				new AlertDialog.Builder(context)					
				.setTitle(R.string.sin_conexion)
				.setMessage(R.string.visto_bueno_no_posible_sin_conexion)
				.setPositiveButton(R.string.aceptar,null).setIcon(R.drawable.ic_desconectado_light)
				.show();

				return;
			}

			String idDocumento=getDocumento().getString("IdDocumento");

			if(AppUtils.isDailyReport(idDocumento, context)) {
				new AlertDialog.Builder(context)
				.setTitle(R.string.visto_bueno)
				.setMessage(R.string.msg_confirmar_otros_trabajos_vb)
				.setPositiveButton(R.string.si, new OnClickListener() {
					@Override
					public void onClick(DialogInterface dialogInterface, int i) {
						openEditDocumento();
					}
				})
				.setNegativeButton(R.string.no, new OnClickListener() {
					@Override
					public void onClick(DialogInterface dialogInterface, int i) {

						new AlertDialog.Builder(context)
						.setTitle(R.string.visto_bueno)
						.setMessage(R.string.preg_dar_visto_bueno)
						.setPositiveButton(R.string.aceptar, new OnClickListener() {
							@Override
							public void onClick(DialogInterface dialogInterface, int i) {
								submitVistoBueno(true);
							}
						})
						.setNegativeButton(R.string.cancelar, new OnClickListener() {
							@Override
							public void onClick(DialogInterface dialogInterface, int i) {
							}
						})
						.show();
					}
				}).show();

			}else {
				new AlertDialog.Builder(context)
				.setTitle(R.string.visto_bueno)
				.setMessage(R.string.preg_dar_visto_bueno)
				.setPositiveButton(R.string.aceptar, new OnClickListener() {
					@Override
					public void onClick(DialogInterface dialogInterface, int i) {
						submitVistoBueno(true);
					}
				})
				.setNegativeButton(R.string.cancelar, new OnClickListener() {
					@Override
					public void onClick(DialogInterface dialogInterface, int i) {
					}
				})
				.show();
			}

		} else {
			if (!isConnected()) {
				new AlertDialog.Builder(context)					
				.setTitle(R.string.sin_conexion)
				.setMessage(R.string.visto_bueno_no_posible_sin_conexion)
				.setPositiveButton(R.string.aceptar,null).setIcon(R.drawable.ic_desconectado_light)
				.show();
				return;
			}
			boolean recuperar=AppUtils.isCurrentWorkChief(getDocumento(), context);
			new AlertDialog.Builder(context)
			.setTitle(R.string.visto_bueno)
			.setMessage(String.format(getString(R.string.msg_recuperar_rechazar_visto_bueno),getString(recuperar?R.string.recuperar:R.string.rechazar)))
			.setPositiveButton(R.string.aceptar, new OnClickListener() {
				@Override
				public void onClick(DialogInterface dialogInterface, int i) {
					askMotivo();
				}
			})
			.setNegativeButton(R.string.cancelar, new OnClickListener() {
				@Override
				public void onClick(DialogInterface dialogInterface, int i) {
				}
			})
			.show();
		}
	}

	private void saveOriginalDocument(Entity doc) {
		getIntent().putExtra("DOCUMENTO_ORIGINAL",doc);
	}

	private void insertEpis(EntityList epis) {

		SQLiteDatabase database = DbUtils.getDatabase(context, context.getString(R.string.BDName)); 

		String tableDocumentosEpis = context.getString(R.string.TABLA_DOCUMENTOS_EPIS);
		String tableEpis = context.getString(R.string.TABLA_EPIS);
		String idDocumento = getDocumento().getString("IdDocumento");

		StringBuilder ids = new StringBuilder();
		boolean first = true;
		for(Entity epi : epis) {
			ids.append(first? "" : ",");
			ids.append(epi.getRaw("IdEpiEpc").toString());
			first = false;
		}
		String sql =
				"Insert into " + tableDocumentosEpis
				+ " (IdDocumento, IdEpiEpc, Presente,Manual, FechaUpdate, LocationUpdate) "
				+ " Select Distinct '" + idDocumento  + "' ,IdEpiEpc, 1, 1, '" + AppUtils.getCurrentTimestamp() + "','" + AppUtils.getLocationString(context) + "' "
				+ " From " + tableEpis + " "
				+ " Where IdEpiEpc IN (" + ids + ")";

		try {
			DbUtils.executeScript(database, sql);

		} catch (Exception ex) {

			AppUtils.logAndToastError(ex, context);
		}

	}
	private void approveOrReject(boolean aprobar) {
		registerVistoBueno(aprobar, "");
	}


	private boolean insertTaskEpis() {

		SQLiteDatabase database = DbUtils.getDatabase(context, context.getString(R.string.BDName)); 

		String tableDocumentosEpis = context.getString(R.string.TABLA_DOCUMENTOS_EPIS);
		String tableTareasEpis = context.getString(R.string.TABLA_TAREAS_EPIS);
		String tableDocumentosTareas = context.getString(R.string.TABLA_DOCUMENTOS_TAREAS);
		String idDocumento = getDocumento().getString("IdDocumento");

		String sql = 
				"Insert into " + tableDocumentosEpis 
				+ " (IdDocumento, IdEpiEpc, Presente, FechaUpdate, LocationUpdate) "
				+ " Select Distinct IdDocumento,IdEPIsEPCs,1, '" + AppUtils.getCurrentTimestamp() + "','" + AppUtils.getLocationString(context) + "' "
				+ " From " + tableTareasEpis + " te "
				+ " inner join " + tableDocumentosTareas + " dt "
				+ " on dt.IdTarea = te.IdTarea "
				+ " Where dt.IdDocumento = '" + idDocumento +"' "
				+ " and te.IdEPIsEPCs NOT IN (Select IdEpiEpc from " + getString(R.string.TABLA_DOCUMENTOS_EPIS) + " where IdDocumento = '" + idDocumento + "')";

		try {
			// Manually added EPIs are kept
			DbUtils.deleteRows(tableDocumentosEpis, " IdDocumento = '" + idDocumento + "' and IfNull(Manual,0) = 0", database);
			DbUtils.executeScript(database, sql);

		} catch (Exception ex) {
			AppUtils.logAndToastError(ex, context);
			return false;
		}

		return true;

	}

	private void registerVistoBueno(boolean aprobar, String comentario) {


		refreshDocument(false);

		String problemas = aprobar ? getValidationErrors() : "";

		if (!AppUtils.isNullOrEmpty(problemas)) {
			AppUtils.showMessageDialog(context, getString(R.string.problemas_encontrados),problemas, R.drawable.ic_danger);
			return;
		}

		Entity status = new Entity();
		Entity vistoBueno = new Entity();
		String timestamp = AppUtils.getCurrentTimestamp();

		status.put("VB_JefeTrabajo",timestamp);
		status.put("VB_JefeTrabajo_Estado",aprobar ? 1 : 0);
		status.put("VB_JefeObra_Estado",0);

		if(AppUtils.isCurrentEncargado(getDocumento(), context)&& (AppUtils.hasAnomalies(getDocumento().getString("IdDocumento"), context) || AppUtils.hasCriticalEpis(getDocumento().getString("IdDocumento"), context) || AppUtils.hasCriticalQuestions(getDocumento().getString("IdDocumento"), context))){
			status.put("VB_Encargado_Estado", aprobar ? 1 : 0);
			status.put("VB_Encargado",timestamp);
			status.put("Estado", aprobar ? "Aprobado EN" : "Rechazado EN");
		} else {
			status.put("VB_Encargado_Estado",0);
			status.put("Estado", aprobar ? "Aprobado JT" : "Rechazado JT");
		}

		status.put("IdCP",		getDocumento().getString("IdCP"));
		status.put("IdDN",		getDocumento().getString("IdDN"));
		status.put("IdDEL",		getDocumento().getString("IdDEL"));
		status.put("DEL",		getDocumento().getString("DEL"));
		status.put("CP",		getDocumento().getString("CP"));
		status.put("DN",		getDocumento().getString("DN"));

		AppUtils.copyStatusFields(status, getDocumento());

		if(!AppUtils.hasAnomalies(getDocumento().getString("IdDocumento"), context) && !AppUtils.hasCriticalEpis(getDocumento().getString("IdDocumento"), context) && !AppUtils.hasCriticalQuestions(getDocumento().getString("IdDocumento"), context) || AppUtils.isCurrentJefeObra(getDocumento(), context)) {
			getDocumento().put("Finalizado","1");
		}

		vistoBueno.put("IdDocumento"	,getDocumento().getString("IdDocumento"));
		vistoBueno.put("Fecha"			,timestamp);
		vistoBueno.put("Login"			,UserSession.getDni(context));
		vistoBueno.put("Comentario"		,comentario);
		vistoBueno.put("Tipo"			,aprobar ? AppConstants.VB_CODE : AppConstants.RE_CODE);

		AppUtils.saveRowByKeys(context, vistoBueno, getString(R.string.TABLA_VBS_PENDIENTES), true);

		if(AppUtils.isCurrentEncargado(getDocumento(), context)&& (AppUtils.hasAnomalies(getDocumento().getString("IdDocumento"), context) || AppUtils.hasCriticalEpis(getDocumento().getString("IdDocumento"), context) || AppUtils.hasCriticalQuestions(getDocumento().getString("IdDocumento"), context))){

			// Second entry for the encargado, 50 seconds later
			vistoBueno.put("IdDocumento"	,getDocumento().getString("IdDocumento"));
			vistoBueno.put("Fecha"			,AppUtils.addSecondsToDate(timestamp, 50));
			vistoBueno.put("Login"			,UserSession.getDni(context));
			vistoBueno.put("Comentario"		,comentario);
			vistoBueno.put("Tipo"			,aprobar ? AppConstants.VB_CODE : AppConstants.RE_CODE);
			AppUtils.saveRowByKeys(context, vistoBueno, getString(R.string.TABLA_VBS_PENDIENTES), true);
		}


		refreshDocument(false);

		refreshControls();

		if (aprobar) {
			DbUtils.executeScript(context,
					"UPDATE " + getString(R.string.TABLA_DOCUMENTOS)
					+ "  SET FechaPrimerVistoBueno = '" + AppUtils.getCurrentTimestamp()
					+ "', FechaUpdate = '" + AppUtils.getCurrentTimestamp()
					+ "' WHERE IdDocumento = '" + getDocumento().getString("IdDocumento") + "' ");
		}
		if (AppUtils.isVbJefeTrabajo(getDocumento())) {
			new AlertDialog.Builder(context)
			.setTitle(R.string.visto_bueno_correcto)
			.setMessage(getDocumento().isTrue("Finalizado") ? R.string.permiso_pasa_historico : R.string.permiso_pasa_pendientes)
			.setIcon(R.drawable.ic_info_accent)
			.setPositiveButton(R.string.aceptar, new OnClickListener() {

				@Override
				public void onClick(DialogInterface arg0, int arg1) {
					setSilent(false);
					refreshDocument(false);
					
				}
			})
			.setOnCancelListener(new OnCancelListener() {

				@Override
				public void onCancel(DialogInterface dialog) {
					setSilent(false);
					refreshDocument(false);
					
				}
			})
			.show();
		}

	}
	private void markLocal(String field) {

		if(getDocumento() == null) return;

		DbUtils.executeScript(context,
				"UPDATE " + getString(R.string.TABLA_DOCUMENTOS)
				+ " SET Local_" + field + " = 1" 
				+ "   Where IdDocumento = '" + getDocumento().getString("IdDocumento") + "'");		
		getDocumento().put("Local_" + field, 1);
		setDocumento(getDocumento());
	}

	private void updateDirections() {
		Entity centroProduccion = DbUtils.queryFirstRow(context,"Select DISTINCT IdCP, CentroProduccion "+
				"FROM DireccionesDelegacionesCentros ddc " +
				" WHERE IdCP = "+getDocumento().getString("IdCP"));
		Entity delegacion = DbUtils.queryFirstRow(context,"Select DISTINCT IdDEL, Delegacion "+
				"FROM DireccionesDelegacionesCentros ddc " +
				" WHERE IdDEL = "+getDocumento().getString("IdDEL"));
		Entity direccionNegocio = DbUtils.queryFirstRow(context,"Select DISTINCT IdDN, DireccionNegocio "+
				"FROM DireccionesDelegacionesCentros ddc " +
				" WHERE IdDN = "+getDocumento().getString("IdDN"));
		
		String centroProd = centroProduccion!=null?centroProduccion.getString("CentroProduccion"):"";
		getDocumento().put("CP",centroProd);
		String delegation = delegacion!=null?delegacion.getString("Delegacion"):"";
		getDocumento().put("DEL",delegation);
		String direccion = direccionNegocio!=null?direccionNegocio.getString("DireccionNegocio"):"";
		getDocumento().put("DN",direccion);
		
	}


	private void deleteCoordinacion(Entity coordinacion) {
		SQLiteDatabase database = DbUtils.getDatabase(context,
				getString(R.string.BDName));
		if (DbUtils.deleteRows(
				getString(R.string.TABLA_DOCUMENTOS_COORDINACION_EMPRESARIAL),
				"IdCoordinacion="
						+ coordinacion.getString("IdCoordinacion"), database) > 0) {

			AppUtils.saveRowByKeys(context, coordinacion, getString(R.string.TABLA_DOCUMENTOS_COORDINACION_EMPRESARIAL_DELETE), false);

			String file="COO" + coordinacion.getString("IdCoordinacion")
					+ coordinacion.getRaw("IdDocumento").toString() + ".jpeg";
			String tmbFile = "tmb_"+file;
			deleteFile(file);
			deleteFile(tmbFile);
		}
		loadEmpresas();
	}

	private void updateEpiCount() {
		ArrayList<Entity> taskEpis = AppUtils.filterByField(epiList, "Presente", 1);
		String epiDescription = taskEpis !=null?"EPIs/EPCs" + " " + 	"(" + taskEpis.size() + "/" + epiList.size() + ")"
				: "EPIs/EPCs" + " " + 	"(0" + "/" + epiList.size() + ")";
		statusText.setText(epiDescription);

	}
	private void refreshMap(){
		redrawMap(false);
	}


	private void deleteOperario(Entity operario) {
		SQLiteDatabase database = DbUtils.getDatabase(context,
				getString(R.string.BDName));
		if (DbUtils.deleteRows(getString(R.string.TABLA_DOCUMENTOS_OPERARIOS),
				"IdOperario=" + operario.getString("IdOperario"),
				database) > 0) {
			AppUtils.saveRowByKeys(context, operario, getString(R.string.TABLA_DOCUMENTOS_OPERARIOS_DELETE), false);
			//Delete image
			String file="OP" + operario.getString("IdOperario")
					+ operario.getString("IdDocumento") + ".jpeg";
			String tmbFile = "tmb_"+file;
			deleteFile(file);
			deleteFile(tmbFile);
		}

		//Check if this operario is an special position at document
		String dniOperario = operario.getString("dni").toString();
		if (getDocumento().getString("IdRecursoPreventivo").equals(dniOperario)) {
			getDocumento().put("IdRecursoPreventivo", "");
			getDocumento().put("RecursoPreventivo", "");
		}
		
		if (getDocumento().getString("IdRecursoPreventivoSuplente").equals(dniOperario)) {
			getDocumento().put("IdRecursoPreventivoSuplente", "");
			getDocumento().put("RecursoPreventivoSuplente", "");
		}
		if (getDocumento().getString("IdAgenteDescarga").equals(dniOperario)) {
			getDocumento().put("IdAgenteDescarga", "");
			getDocumento().put("AgenteDescarga", "");
		}
		
		if (getDocumento().getString("IdJefeTrabajoDescargo").equals(dniOperario)) {
			getDocumento().put("IdJefeTrabajoDescargo", "");
			getDocumento().put("JefeTrabajoDescargo", "");
		}

		if (getDocumento().getString("IdOperarioLocal").equals(dniOperario)) {
			getDocumento().put("IdOperarioLocal", "");
			getDocumento().put("OperarioLocal", "");
		}
		if (getDocumento().getString("IdSeñalista").equals(dniOperario)) {
			getDocumento().put("IdSeñalista", "");
			getDocumento().put("Señalista", "");
		}
		if (getDocumento().getString("IdJefeTETBT").equals(dniOperario)) {
			getDocumento().put("IdJefeTETBT", "");
			getDocumento().put("JefeTETBT", "");
		}
		loadFormData();
		loadOperarios();
		updateOperariosCount();
	}

	private void updateLocationText(){
		if(getDocumento() !=  null) {
			String taskNames = AppUtils.getTaskNames(getDocumento().getString("IdDocumento"),context);
			if (labelTareas!=null) {
				labelTareas.setText(taskNames);
			}
		}

	}

	private void redrawMap(boolean centered) {

		if(getDocumento() == null) return;

		if(markers == null) {
			markers = new ArrayList<Marker>();
		}
		
		// remove previous markers
		for(Marker marker : markers) {
			if(marker != null) marker.remove();
		}
		markers.clear();
		if(busy) map.clear();
		
		
		Marker marker = AppUtils.addMapMarker(map, longitude, latitude, R.drawable.ic_location_prp, context,true);
		if(marker == null) return;
		marker.setTitle(getDocumento().getString("DireccionPostal"));
		marker.setSnippet(getDocumento().getString("DireccionPostal"));
		markers.add(marker);

		Entity ubicacion = AppUtils.getLastLocation(getDocumento().getString("IdDocumento"),context);
		if(ubicacion!=null) {
			// stored as "longitude#latitude"
			String estilo = ubicacion.getString("UltimaUbicacion");
			if(!AppUtils.isNullOrEmpty(estilo)) {
				lastLongitude = Double.parseDouble(estilo.split("#")[0]);
				lastLatitude = Double.parseDouble(estilo.split("#")[1]);
				marker = AppUtils.addMapMarker(map, lastLongitude, lastLatitude, R.mipmap.ic_posicion, context,true);
				marker.setSnippet(ubicacion.getString("DireccionUltimaUbicacion"));
				marker.setTitle(ubicacion.getString("DireccionUltimaUbicacion"));
				markers.add(marker);
				
			}
		}

		checkWeatherAlerts(new LatLng(latitude, longitude), centered);
		if(busy) zoomToMarkers();
		
	}

	private void deleteProcedimiento(Entity procedimiento) {

		if(AppUtils.deleteRowByKeys(procedimiento,getString(R.string.TABLA_DOCUMENTOS_PROCEDIMIENTOS),context)){
			AppUtils.saveRowByKeys(context, procedimiento, getString(R.string.TABLA_DOCUMENTOS_PROCEDIMIENTOS_DELETE), false);
		}

		loadProcedures();
	}

	private boolean canSubmit() {
		return AppUtils.isStatusB(getDocumento());
	}

    private boolean isVbJefeObra() {
        return AppUtils.isVbJefeObra(getDocumento());
    }

    private boolean isReadOnly() {
        return AppUtils.isVbJefeTrabajo(getDocumento());
    }

    /**
     * Decides which of the four menu items show, from the document's status code and the user's
     * role. Roles are checked in a fixed order: jefe de trabajo, then encargado, then jefe de
     * obra. Users with none of these roles only see the status item.
     */
    private void updateMenu(Menu menu) {
        if (menu == null) return;
        if (context == null) return;
        if (getDocumento() == null) return;

        boolean isFinalizado = getDocumento().isTrue("Finalizado");
        boolean isBloqueado = getDocumento().isTrue("FinalizadoBloqueado");

        // A document counts as paralizado when it has critical answers or missing EPIs, even
        // without any stored flag.
        boolean isParalizado = AppUtils.hasCriticalAnswers(getDocumento().getString("IdDocumento"), context)
                || AppUtils.hasMissingEpis(getDocumento().getString("IdDocumento"), context);

        // Verificar si el documento está bloqueado
        boolean isBlocked = getDocumento().isTrue("Bloqueado");

        // Variable para saber si hay algún cambio que imponga el estado
        boolean isSpecialState = isParalizado || isBlocked || isFinalizado || isBloqueado;

        String title;
        if (isSpecialState) {
            // Title precedence is FinalizadoBloqueado, then Finalizado, then everything else. A
            // document that is only Bloqueado or paralizado therefore gets the paralizado title.
            if (isBloqueado) {
                title = getString(R.string.cancelado);
            } else if (isFinalizado) {
                title = AppUtils.getEstadoCode(getDocumento(), context);
            } else {
                title = getString(R.string.paralizado);
            }
        } else {
            title = AppUtils.getEstadoCode(getDocumento(), context);
        }

        MenuItem vb = menu.findItem(R.id.vb);
        MenuItem re = menu.findItem(R.id.re);
        MenuItem estado = menu.findItem(R.id.estado);
        MenuItem guardar = menu.findItem(R.id.guardar);

        // Save starts from isActive(). Branches below that never touch guardar keep that value.
        guardar.setVisible(isActive());
        // Everything else starts hidden and each branch turns on only what it needs.
        re.setVisible(false);
        vb.setVisible(false);
        estado.setVisible(false);

        estado.setTitle(title);
        estado.setTitleCondensed(title);

        // In any special state only the status is shown. No save or VB/RE actions are offered,
        // even for a finalized document.
        if (isSpecialState) {
            estado.setVisible(true);
            vb.setVisible(false);
            re.setVisible(false);
            guardar.setVisible(false);
        } else if (UserSession.isJt(context)) {
            // These literals must match the codes returned by AppUtils.getEstadoCode. A code that
            // matches no branch falls to the last else and only shows the status.
            if (title.equals("VB JT")) {
                estado.setVisible(false);
                vb.setVisible(false);
                re.setVisible(true);
                re.setTitle(R.string.recuperar);
                re.setTitleCondensed(getString(R.string.recuperar));
                guardar.setVisible(false);
            } else if (title.equals("RE ENC")) {
                estado.setVisible(false);
                vb.setVisible(true);
                re.setVisible(false);
            } else if (title.equals("RE JO")) {
                // Without an encargado, the jefe de trabajo can give VB again after a jefe de obra
                // rejection. With an encargado, the document stays read-only here.
                if (getDocumento().isTrue("SinEncargado")) {
                    estado.setVisible(false);
                    vb.setVisible(true);
                    re.setVisible(false);
                } else {
                    estado.setVisible(true);
                    vb.setVisible(false);
                    re.setVisible(false);
                    guardar.setVisible(false);
                }
            } else if (title.equals("")) {
                estado.setVisible(false);
                vb.setVisible(true);
                re.setVisible(false);
            } else if (title.equals("RE JT")) {
                estado.setVisible(false);
                vb.setVisible(true);
                re.setVisible(false);
                guardar.setVisible(true);
            } else {
                estado.setVisible(true);
                vb.setVisible(false);
                re.setVisible(false);
                guardar.setVisible(false);
            }
        } else if (UserSession.isEncoder(context)) {
            // An encargado who is not this document's encargado only sees the status, whatever the
            // code.
            if (!AppUtils.isCurrentUserEncargado(getDocumento(), context)) {
                estado.setVisible(true);
                vb.setVisible(false);
                re.setVisible(false);
            } else if (title.equals("VB JT")) {
                estado.setVisible(false);
                vb.setVisible(true);
                re.setVisible(true);
            } else if (title.equals("RE JT")) {
                boolean isEncargado = AppUtils.isCurrentEncargado(getDocumento(), context);
                estado.setVisible(true);
                vb.setVisible(isEncargado);
                re.setVisible(false);
                guardar.setVisible(isEncargado);
            } else if (title.equals("RE ENC")) {
                boolean isEncargado = AppUtils.isCurrentEncargado(getDocumento(), context);
                estado.setVisible(!isEncargado);
                vb.setVisible(isEncargado);
                re.setVisible(false);
                guardar.setVisible(isEncargado);
            } else if (title.equals("RE JO")) {
                estado.setVisible(false);
                vb.setVisible(true);
                re.setVisible(true);
            } else if (title.equals("VB ENC")) {
                if (AppUtils.isCurrentEncargado(getDocumento(), context)) {
                    estado.setVisible(false);
                    vb.setVisible(false);
                    re.setVisible(true);
                } else {
                    estado.setVisible(true);
                    vb.setVisible(false);
                    re.setVisible(false);
                }
            } else if (title.equals("") && AppUtils.isCurrentEncargado(getDocumento(), context)) {
                estado.setVisible(false);
                vb.setVisible(true);
                re.setVisible(false);
            } else {
                estado.setVisible(true);
                vb.setVisible(false);
                re.setVisible(false);
            }
        } else if (UserSession.isJo(context) || (UserSession.isJcp(context) && getDocumento().getString("IdJefeObra").equals(UserSession.getDni(context)))) {
            // This branch is also reached by users who can act as jefe de obra, but only when
            // their user id equals the document's IdJefeObra.
            if (!AppUtils.isCurrentUserJefeObra(getDocumento(), context)) {
                estado.setVisible(true);
                vb.setVisible(false);
                re.setVisible(false);
            } else if (title.equals("VB JT")) {
                if (getDocumento().isTrue("SinEncargado")) {
                    estado.setVisible(false);
                    vb.setVisible(true);
                    re.setVisible(true);
                } else {
                    boolean isJefeObra = AppUtils.isCurrentJefeObra(getDocumento(), context);
                    estado.setVisible(isJefeObra);
                    vb.setVisible(isJefeObra);
                    re.setVisible(isJefeObra);
                }
            } else if (title.equals("RE ENC")) {
                boolean isJefeObra = AppUtils.isCurrentJefeObra(getDocumento(), context);
                estado.setVisible(isJefeObra);
                vb.setVisible(isJefeObra);
                re.setVisible(false);
                guardar.setVisible(isJefeObra);
            } else if (title.equals("RE JO")) {
                boolean isJefeObra = AppUtils.isCurrentJefeObra(getDocumento(), context);
                estado.setVisible(isJefeObra);
                vb.setVisible(isJefeObra);
                re.setVisible(false);
                guardar.setVisible(isJefeObra);
            } else if (title.equals("VB ENC")) {
                estado.setVisible(AppUtils.isCurrentJefeObra(getDocumento(), context));
                vb.setVisible(true);
                re.setVisible(true);
            } else if (title.equals("VB JO")) {
                estado.setVisible(true);
                vb.setVisible(false);
                re.setVisible(false);
            } else if (AppUtils.isCurrentJefeObra(getDocumento(), context)) {
                estado.setVisible(false);
                vb.setVisible(true);
                re.setVisible(false);
            } else {
                estado.setVisible(true);
                vb.setVisible(false);
                re.setVisible(false);
            }
        } else {
            // Other roles get the status item only; save keeps the isActive() value set above.
            estado.setVisible(true);
        }

        // Runs after all visibility changes, so the alert icon is set against the final menu.
        updateAlertIcon(menu);
    }

    /**
     * Fetches the jefe de trabajo signature only if it is not already in internal storage. The
     * download is asynchronous and has no callbacks, so nothing here waits for it.
     */
    private void uploadSignature() {
        // File name is "JT" + IdJefeTrabajo + IdDocumento. For example, jefe "123" and document
        // "45" give "JT12345.jpeg".
        String filenameJT = "JT" + getDocumento().getString("IdJefeTrabajo") + getDocumento().getString("IdDocumento");
        boolean fileExists = AppUtils.fileExistsInternal(filenameJT + ".jpeg", context);

        if (!fileExists) {
            ImageUtils.ImageRequest imageRequest = new ImageUtils.ImageRequest();
            imageRequest.setFolder(getString(R.string.TABLA_DOCUMENTOS));
            imageRequest.setBaseName(getDocumento().getString("IdDocumento"));
            imageRequest.setImageId("FirmaJT");
            imageRequest.setPrefix(filenameJT + ".jpeg");
            imageRequest.setContext(context);
            ImageUtils.ImageDownloadTask imageDownloadTask = new ImageUtils.ImageDownloadTask(null, null);
            imageDownloadTask.execute(new ImageUtils.ImageRequest[]{imageRequest});
        }
    }

    /**
     * Replaces the document's non-definitive task rows with the tasks currently marked SELEC = 1.
     * The return value reflects the task rows only, not the EPI step.
     */
    private boolean saveSelectedTasks() {
        StringBuilder stringBuilder = new StringBuilder();

        if (taskList == null) return true; // the tasks tab was never loaded: nothing to replace
        Iterator<Entity> it = taskList.iterator();
        while (it.hasNext()) {
            Entity row = it.next();
            // Both values must be Integer and non-null. A null throws when unboxed in the
            // comparison below.
            Integer selec = ((Integer) row.getRaw("SELEC"));
            Integer idTarea = ((Integer) row.getRaw("IdTarea"));

            // Rows with IdTarea <= 0 are never saved. Selected ids 3 and 7 build "3,7".
            if ((selec == 1) && (idTarea > 0)) {
                // No agregar coma al principio
                String separator = (stringBuilder.length() == 0) ? "" : ",";
                // Agregar coma antes del valor en caso de que sea el segundo resultado
                stringBuilder.append(separator).append(row.getRaw("IdTarea").toString());
            }
        }

        boolean result = true;
        SQLiteDatabase db = DbUtils.getDatabase(context, context.getString(R.string.BDName));
        String tablaTareas = context.getString(R.string.TABLA_DOCUMENTOS_TAREAS);
        //primero localizamos todas las tareas que contiene el documento que no estén definitivas y las eliminamos
        String sqlDel = "IfNull(Def,0)=0 and IdTarea > 0 and IdDocumento = " + DatabaseUtils.sqlEscapeString(getDocumento().getString("IdDocumento"));
        // Only rows with Def null or 0 and IdTarea > 0 are removed. Definitive rows stay in the
        // table.
        DbUtils.deleteRows(tablaTareas, sqlDel, db);

        // With nothing selected, the delete above still runs and the result stays true.
        if (!TextUtils.isEmpty(stringBuilder.toString())) {
            // Split el string en un array de valores individuales
            String[] tareasSeleccionadas = stringBuilder.toString().split(",");

            int registros = 0;
            // Recorrer el array de valores e insertarlos
            for (String idTarea : tareasSeleccionadas) {
                Entity row = new Entity();
                // The id is stored as the String taken from the split, not as the original
                // Integer.
                row.put("IdTarea", idTarea);
                row.put("IdDocumento", getDocumento().getString("IdDocumento"));
                row.put("FechaUpdate", AppUtils.getCurrentTimestamp());
                row.put("LocationUpdate", AppUtils.getLocationString(context));
                row.put("Def", 0);
                //insertamos la fila
                DbUtils.insertRow(tablaTareas, row, db, context);
                registros++;
            }

            if (registros <= 0) {
                result = false;
            }
        }

        // EPIs are reloaded only when insertTaskEpis reports true.
        if (result && insertTaskEpis()) {
            loadEpis();
        }

        return result;
    }

    /**
     * The position indexes the anomalias list as it stands before the reload at the end.
     */
    private void deleteAnomalia(int position) {
        Entity anomalia = anomalias.get(position);
        // The anomaly is recorded in the delete table before its rows are removed, while its key
        // values are still at hand.
        AppUtils.saveRowByKeys(context, anomalia, getString(R.string.TABLA_DOCUMENTOS_ANOMALIAS_DELETE), false);
        //borramos la cabecera
        String sql = "IdDocumento = " + DatabaseUtils.sqlEscapeString(anomalia.getString("IdDocumento")) + " " +
                " and IdAnomalia = " + DatabaseUtils.sqlEscapeString(anomalia.getString("IdAnomalia"));
        // The header goes first. The photos are then looked up in their own table, so that lookup
        // does not depend on the header.
        DbUtils.deleteRows(getString(R.string.TABLA_DOCUMENTOS_ANOMALIAS), sql, context);
        //borramos las fotos
        String sqlFotos = "SELECT * FROM " + getString(R.string.TABLA_DOCUMENTOS_ANOMALIAS_FOTOS) +
                " WHERE IdDocumento = " + DatabaseUtils.sqlEscapeString(anomalia.getString("IdDocumento")) + " " +
                " AND IdAnomalia = " + DatabaseUtils.sqlEscapeString(anomalia.getString("IdAnomalia"));
        ArrayList<Entity> list = DbUtils.queryRowList(context, sqlFotos);
        if (list != null) {
            for (Entity row : list) {
                sql = "IdDocumento = " + DatabaseUtils.sqlEscapeString(row.getString("IdDocumento")) + " " +
                        " and IdAnomalia = " + DatabaseUtils.sqlEscapeString(row.getString("IdAnomalia")) + " " +
                        " and IdFoto = " + DatabaseUtils.sqlEscapeString(row.getString("IdFoto")) + " ";
                DbUtils.deleteRows(getString(R.string.TABLA_DOCUMENTOS_ANOMALIAS_FOTOS), sql, context);
                // Each photo row is also recorded in the photo delete table, and then its image
                // and thumbnail files are removed from internal storage by the stored names.
                AppUtils.saveRowByKeys(context, row, getString(R.string.TABLA_DOCUMENTOS_ANOMALIAS_FOTOS_DELETE), false);
                //borramos imagenes
                context.deleteFile(row.getString("Foto"));
                context.deleteFile(row.getString("tmb_Foto"));
            }
        }
        // Reloads so the list and later positions match the database again.
        loadAnomalias();
    }

    private boolean isReadyToSend() {
        return AppUtils.isVbEncargado(getDocumento());
    }

    private boolean isClosedDocument() {
        return AppUtils.isStatusA(getDocumento());
    }

    /**
     * Shows the EPI reminder at most once per intent. The flag is set even when the dialog was
     * skipped because the document was not editable.
     */
    private void showEpisWarning() {
        boolean shownEpisWarning = getIntent().getBooleanExtra("ADVERTENCIA_EPIS_MOSTRADA", false);

        if (!shownEpisWarning && isActive()) {
            // Mostrar el diálogo
            new AlertDialog.Builder(context)
                    .setTitle(R.string.epis)
                    .setMessage(R.string.preg_dispone_todos_equipos)
                    .setPositiveButton(R.string.aceptar, null)
                    .show();
        }

        // Guardar que ya se ha mostrado el diálogo
        getIntent().putExtra("ADVERTENCIA_EPIS_MOSTRADA", true);
    }

    /**
     * Same once-per-intent rule as showEpisWarning, with its own extra.
     */
    private void showDatosGeneralesWarning() {
        boolean shownDatosGeneralesWarning = getIntent().getBooleanExtra("ADVERTENCIA_DATOS_GENERALES_MOSTRADA", false);

        if (!shownDatosGeneralesWarning && isActive()) {
            // Mostrar el diálogo
            new AlertDialog.Builder(context)
                    .setTitle(R.string.datos_generales)
                    .setMessage(R.string.preg_datos_generales_completos)
                    .setPositiveButton(R.string.aceptar, null)
                    .show();
        }

        // Guardar que ya se ha mostrado el diálogo
        getIntent().putExtra("ADVERTENCIA_DATOS_GENERALES_MOSTRADA", true);
    }

    /**
     * Any exception stops the remaining view updates and is shown as a toast.
     */
    private void loadFormData() {
        try {
            AppUtils.fillViews(this, null, getDocumento(), getApplicationContext());

            if (!AppUtils.isNullOrEmpty(getDocumento().getRaw("FechaInicio"))) {
                // Keeps the first 10 characters, the date part, so "yyyy-MM-ddTHH:mm:ss" becomes
                // "yyyy-MM-dd". A shorter value throws and lands in the catch below.
                editFecha.setText(getDocumento().getString("FechaInicio").substring(0, 10));
            }

            // The switches show the inverse of the stored flags: checked means the role applies.
            switchSinEncargado.setChecked(!getDocumento().isTrue("SinEncargado"));
            switchAgenteDescarga.setChecked(!getDocumento().isTrue("NAAgenteDescarga"));
            jefeDescargoSwitch.setChecked(!getDocumento().isTrue("NAJTDescarga"));
            swNAJTOperadorLocal.setChecked(!getDocumento().isTrue("NAJTOperadorLocal"));
            swNAJefeTETBT.setChecked(!getDocumento().isTrue("NAJefeTETBT"));

            // These run after the switches are set, so any of them that read switch state see the
            // loaded values.
            updateEncargadoVisibility();
            refreshAgenteDescargaVisibility();
            updateOperadorLocalVisibility();
            refreshJtDescargaVisibility();
            updateJefeTetBtVisibility();
            refreshCoordMmCargasVisibility();
            updateSupervisorAndamiosVisibility();
            updateSupervisorLineasVidaVisibility();
        } catch (Exception e) {
            // Manejar la excepción
            AppUtils.logAndToastError(e, getApplicationContext());
        }
    }

    private boolean isInitialLoad() {
        // Treated as an initial load when the extra is absent.
        return getIntent().getBooleanExtra("CARGA_INICIAL", true);
    }

    /**
     * Saves the chosen operario for this document, then recalculates RecursoPreventivo for all of
     * the document's operarios. The previous dni is deleted only when it is non-empty and holds
     * none of the document's role fields.
     */
    private void saveOperario(Entity fila, String dniAnterior) {

        // el operario anterior se borra si su dni no ocupa ningún cargo del documento
        boolean borrarRecursoPreventivo =
                (!AppUtils.isNullOrEmpty(dniAnterior)) &&
                        (!getDocumento().getString("IdJefeTrabajo").equals(dniAnterior)) &&
                        (!getDocumento().getString("IdRecursoPreventivo").equals(dniAnterior)) &&
                        (!getDocumento().getString("IdRecursoPreventivoSuplente").equals(dniAnterior)) &&
                        (!getDocumento().getString("IdAgenteDescarga").equals(dniAnterior)) &&
                        (!getDocumento().getString("IdJefeTrabajoDescargo").equals(dniAnterior)) &&
                        (!getDocumento().getString("IdOperarioLocal").equals(dniAnterior)) &&
                        (!getDocumento().getString("IdSeñalista").equals(dniAnterior));

        // Buscar el operario en la tabla de empleados
        Entity filaEmpleado = null;
        if ((fila != null) && (!AppUtils.isNullOrEmpty(fila.getRaw("dni")))) {
            // An employee with empty CodPais is matched as 'ES'.
            String sql = "Select * from " + getString(R.string.TABLA_EMPLEADOS) + " " +
                    " WHERE dni = " + DatabaseUtils.sqlEscapeString(fila.getString("dni")) + " " +
                    " AND CASE IfNull(CodPais,'') WHEN '' THEN 'ES' ELSE CodPais END = " + DatabaseUtils.sqlEscapeString(String.valueOf(AppUtils.getCodPaisFromRow(getDocumento(), context)));
            filaEmpleado = DbUtils.queryFirstRow(context, sql);

            if (filaEmpleado != null) { //Si el empleado que seleccionamos esta dado de alta en la tabla empleados
                // Any esElecnor value other than "1" marks the employee as a subcontractor.
                filaEmpleado.put("Subcontrata", !(filaEmpleado.getString("esElecnor").equals("1")) ? 1 : 0);
                filaEmpleado.put("SubcontrataAutorizada", 0); //SubcontrataAutorizada = 0
                filaEmpleado.put("RecursoPreventivo", 0);  //RecursoPreventivo = 0
                filaEmpleado.put("Firma", fila.getString("Firma"));
                filaEmpleado.put("FechaUpdateFirma", fila.getString("FechaUpdateFirma"));
                filaEmpleado.put("TieneFirma", fila.isTrue("TieneFirma") ? 1 : 0);
            }
        }

        // Not in the employee table: the row is built from the selection with the operarios table
        // structure. "WHERE 1= 2" returns no rows, only the columns.
        if (filaEmpleado == null) {
            filaEmpleado = new Entity();
            filaEmpleado.loadFromDatabase(context, "SELECT * FROM " + getString(R.string.TABLA_DOCUMENTOS_OPERARIOS) + " WHERE 1= 2");
            filaEmpleado.put("Nombre", fila.getString("nombre"));
            filaEmpleado.put("dni", fila.getString("dni"));                           //dni
            filaEmpleado.put("Subcontrata", fila.isTrue("Subcontrata") ? 1 : 0);   //Subcontrata
            filaEmpleado.put("NombreSubcontrata", fila.getString("NombreSubcontrata"));
            filaEmpleado.put("SubcontrataAutorizada", fila.isTrue("SubcontrataAutorizada") ? 1 : 0);
            filaEmpleado.put("RecursoPreventivo", 0);  //RecursoPreventivo = 0
            filaEmpleado.put("Firma", fila.getString("Firma"));
            filaEmpleado.put("FechaUpdateFirma", fila.getString("FechaUpdateFirma"));
            filaEmpleado.put("TieneFirma", fila.isTrue("TieneFirma") ? 1 : 0);
        }

        //Si el empleado ya existia para este documento, cogemos el IdOperario, de lo contrario obtenemos uno
        Entity row = null;
        if (! AppUtils.isNullOrEmpty(fila.getRaw("dni"))) {
            row = DbUtils.queryFirstRow(
                    context,
                    "Select IdOperario From " + getString(R.string.TABLA_DOCUMENTOS_OPERARIOS) +
                            "  Where dni = " + DatabaseUtils.sqlEscapeString(fila.getString("dni")) + " " +
                            " and IdDocumento = " + DatabaseUtils.sqlEscapeString(getDocumento().getString("IdDocumento")) + " "
            );
        }
        // A dni already in this document keeps the IdOperario of its row. Otherwise a new id
        // comes from getNextId.
        if (row == null) {
            filaEmpleado.put("IdOperario", AppUtils.getNextId(getString(R.string.TABLA_DOCUMENTOS_OPERARIOS), "IdOperario", context));
        } else {
            filaEmpleado.put("IdOperario", row.getRaw("IdOperario"));
        }
        filaEmpleado.put("IdDocumento", getDocumento().getString("IdDocumento"));

        filaEmpleado.put("FechaUpdate", AppUtils.getCurrentTimestamp());
        filaEmpleado.put("LocationUpdate", AppUtils.getLocationString(context));
        //insertamos el registro en la tabla operarios de forma local
        SQLiteDatabase db = DbUtils.getDatabase(context, getString(R.string.BDName));
        DbUtils.insertRow(getString(R.string.TABLA_DOCUMENTOS_OPERARIOS), filaEmpleado, db, context);
        // Also stored through saveRow, keyed by dni and IdDocumento.
        AppUtils.saveRow(context, filaEmpleado, getString(R.string.TABLA_DOCUMENTOS_OPERARIOS), " dni = " + DatabaseUtils.sqlEscapeString(fila.getString("dni")) + "  and IdDocumento = " + DatabaseUtils.sqlEscapeString(getDocumento().getString("IdDocumento")) + " ", false);

        // The old operario is removed only after the new one is stored.
        if (borrarRecursoPreventivo) {
            String sql = "Select * from " + getString(R.string.TABLA_DOCUMENTOS_OPERARIOS) + "  Where  dni=" + DatabaseUtils.sqlEscapeString(dniAnterior);
            Entity fila1 = DbUtils.queryFirstRow(context, sql);
            deleteOperario(fila1);
        }
        //hay que recorrer todos los operarios y ver si tenemos que setear el recurso preventivo
        ArrayList<Entity> operarios = DbUtils.queryRowList(context, "SELECT * FROM " + getString(R.string.TABLA_DOCUMENTOS_OPERARIOS) + "  WHERE IdDocumento = " + DatabaseUtils.sqlEscapeString(getDocumento().getString("IdDocumento")));
        // Operarios with an empty dni never count as recurso preventivo.
        for (Entity row2 : operarios) {
            if (AppUtils.isNullOrEmpty(row2.getRaw("dni"))) {
                row2.put("RecursoPreventivo", 0);
            } else {
                row2.put("RecursoPreventivo", getRecursoPreventivoFlag(row2.getString("dni")));
            }
            AppUtils.saveRowByKeys(context, row2, getString(R.string.TABLA_DOCUMENTOS_OPERARIOS), false);
        }
        updateOperariosCount();
        loadOperarios();
        adapter.notifyDataSetChanged();
    }

    private boolean isLocalComplete() {
        // Every section must be complete locally. Anomalías and documentación are only required
        // when the document has them. The Local flag alone also counts as complete.
        return (getDocumento().isTrue("Local_DATOS_GENERALES") &&
                getDocumento().isTrue("Local_TAREAS_EPIS") &&
                getDocumento().isTrue("Local_PREGUNTAS") &&
                getDocumento().isTrue("Local_OPERARIOS") &&
                (getDocumento().isTrue("Local_ANOMALIAS") || !getDocumento().isTrue("TieneObservaciones")) &&
                getDocumento().isTrue("Local_COORDINACION") &&
                (getDocumento().isTrue("Local_DOCUMENTACION") || !getDocumento().isTrue("TieneDocumentacion"))
        ) || getDocumento().isTrue("Local");
    }

    /**
     * Writes the whole document row by IdDocumento and sets the activity result for the caller.
     */
    private void saveDocumento(boolean closeAfterUpdate) {
        // Actualizar el registro en la tabla de documentos
        long affectedRows = DbUtils.updateRecordWith(
                context.getString(R.string.TABLA_DOCUMENTOS),  // Nombre de la tabla
                "IdDocumento = " + DatabaseUtils.sqlEscapeString(getDocumento().getString("IdDocumento")),  // Condición WHERE
                getDocumento(),  // Entidad con los nuevos valores
                DbUtils.getDatabase(context, context.getString(R.string.BDName)),  // Base de datos
                context,
                false
        );

        // Verificar si se actualizaron registros
        if (affectedRows <= 0) {
            // Registrar y mostrar el error si no se actualizaron registros
            AppUtils.logAndToastError(new Exception("0 registros actualizados"), context);
            // No rows updated means the stored copy was not refreshed and the caller gets
            // RESULT_CANCELED.
            setResult(Activity.RESULT_CANCELED, getIntent());  // cancel (0)
        } else {
            // Si todo fue bien, se guarda una copia del documento
            saveOriginalDocument(getDocumento().clone());
            // The clone is saved as the new reference copy only after a successful update.
            setResult(Activity.RESULT_OK, getIntent());  // ok (-1)
        }

        // Si se indica cerrar la actividad después de la actualización
        if (closeAfterUpdate) {
            // Closes even when the update failed. The result set above tells the caller which case
            // happened.
            finish();
        }
    }

    /**
     * Fits the camera to all non-null markers with 150 px padding.
     */
    private void zoomToMarkers() {
        LatLngBounds.Builder builder = new LatLngBounds.Builder();

        // Agregar todos los marcadores al LatLngBounds.Builder
        for (Marker marker : markers) {
            if (marker != null) {
                builder.include(marker.getPosition());
            }
        }

        // Crear los límites y mover la cámara del mapa
        try {
            // build() throws when no marker was included. That case is only logged and the camera
            // does not move.
            LatLngBounds bounds = builder.build();
            CameraUpdate cu = CameraUpdateFactory.newLatLngBounds(bounds, 150);
            // Moving the camera can fail, for example before the map has been laid out. It is
            // caught separately so the failure is logged and does not propagate.
            try {
                map.animateCamera(cu);
            } catch (Exception e) {
                AppUtils.logException(e, context);
            }
        } catch (Exception e) {
            AppUtils.logException(e, context);
        }
    }

    /**
     * Marks reading of one documentation item as finished for this document.
     */
    private void updateDocumentacionLog(String idDocumentacion) {
        String locationUpdate = AppUtils.getLocationString(context);
        String fechaUpdate = AppUtils.getCurrentTimestamp();

        // Every log row for this pair is updated, and FechaFinLectura and FechaUpdate get the same
        // timestamp.
        String sql = "UPDATE " + getString(R.string.TABLA_DOCUMENTOS_DOCUMENTACION_LOG) + " " +
                " SET FechaFinLectura = " + DatabaseUtils.sqlEscapeString(fechaUpdate) + ", " +
                " FechaUpdate = " + DatabaseUtils.sqlEscapeString(fechaUpdate) + ", " +
                " LocationUpdate = " + DatabaseUtils.sqlEscapeString(locationUpdate) + " " +
                " WHERE IdDocumentacion = " + DatabaseUtils.sqlEscapeString(idDocumentacion) + " " +
                " AND IdDocumento = " + DatabaseUtils.sqlEscapeString(getDocumento().getString("IdDocumento"));

        DbUtils.executeScript(context, sql);
    }

    /**
     * Returns an empty string when AppUtils says no audio is required for this document and
     * client. Otherwise it returns charla_previa_no_audios only when no audio row matches the
     * document id.
     */
    private String getCharlaPreviaAudiosWarning() {
        String idDocumento = getDocumento().getString("IdDocumento");
        boolean audioRequired = AppUtils.hasClientAudioPrp(idDocumento, getDocumento().getString("IdCliente"), context);
        String warning = "";
        if (!audioRequired)
            return "";

        // Aviso si no hay ningún audio grabado para el documento
        return DbUtils.queryFirstRow(context, "Select count(*) as cuenta from " + getString(R.string.TABLA_AUDIOS) + "  " +
                "Where  Audio Like " + AppUtils.likeAudiosOf(idDocumento)).getString("cuenta").equals("0")
                ? getString(R.string.charla_previa_no_audios) : warning;
    }

    /**
     * Copies the form into the current document and normalises the start date and hour. Any
     * exception is logged and toasted, never rethrown.
     */
    private void prepareStartFields() {
        try {
            // Makes sure the HoraInicio key exists, as an empty string, before the form fields are
            // read into the document.
            if (!getDocumento().hasField("HoraInicio"))
                getDocumento().put("HoraInicio", "");
            AppUtils.readFormFields(this, getDocumento());
            if (getDocumento().getRaw("Location") != null) {
                showCoordinates(getDocumento().getString("Location"));
            }

            String dateField = !(AppUtils.isNullOrEmpty(getDocumento().getRaw("FechaInicio"))) ? getDocumento().getString("FechaInicio") : "";
            String hourField = !(AppUtils.isNullOrEmpty(getDocumento().getRaw("HoraInicio"))) ? getDocumento().getString("HoraInicio") : "";

            // Format date and hour properly
            if (!AppUtils.isNullOrEmpty(dateField)) {
                // Keeps only the date part before the first space and appends the hour, so "D
                // 00:00" with hour "08:30" becomes "D 08:30". Nothing changes when either value is
                // empty.
                if (!AppUtils.isNullOrEmpty(hourField))
                    getDocumento().put("FechaInicio", dateField.split(" ")[0] + " " + hourField);
                if (!AppUtils.isNullOrEmpty(hourField))
                    getDocumento().put("HoraInicio", hourField);
            }
            // With no encargado, both the id and the name are cleared and the comment field is
            // emptied.
            if (getDocumento().isTrue("SinEncargado")) {
                getDocumento().put("IdEncargado", null);
                getDocumento().put("Encargado", null);
                commentField.setText("");
            }
        } catch (Exception barf) {
            AppUtils.logAndToastError(barf, context);
        }

    }
    /**
     * Starts a background address lookup, but only when Localidad or Provincia is empty and a
     * Location is stored. The result comes back through this activity as the listener.
     */
    private void geocodeLocation() {
        if (!isActive())
            return;
        if (getDocumento() == null)
            return;

        if (AppUtils.isNullOrEmpty(getDocumento().getString("Localidad")) ||
                AppUtils.isNullOrEmpty(getDocumento().getString("Provincia"))) {
            if (AppUtils.isNullOrEmpty(getDocumento().getString("Location")))
                return;

            String latLong = getDocumento().getString("Location");
            // Location is stored as two numbers joined by '#'. The first part goes into longitude
            // and the second into latitude. Text that is not numeric, or that has no '#', throws
            // here.
            longitude=Double.parseDouble(latLong.split("#")[0]);
            latitude=Double.parseDouble(latLong.split("#")[1]);
            TaskParams params = new TaskParams();
            params.setContext(context);
            params.setListener(this);
            params.setLatitude(longitude);
            params.setLongitude(latitude);
            params.setAction(getString(R.string.GET_DIRECCION_ASYNC));
            AppUtils.runInBackground(params);
            }
    }

    /**
     * Builds the charla previa block. It is non-empty only when ObservacionesCharlaPrevia is blank
     * after trimming and no audio exists for the document. The result looks like "-
     * <charla_previa>\n<no_observaciones>\n<no_audios>\n".
     */
    private String getObservacionesWarning() {
        String idDocumento = getDocumento().getString("IdDocumento");
        String warning = "";
        //Cada parte requerida es una linea '\n' (como en el caso del de audios)
        //Cada titulo es un bloque
        //El titulo del primer bloque tiene como prefijo el caracter '-'
        //Un bloque puede que genere un error o no (en caso de que no de error se devuelve un string vacío)
        //En el caso de que haya un error entonces se añade el titulo del bloque(Observaciones generales) y
        // cada errorr(No puesto observaciones y No añadido audios) en una linea '\n'
        if (AppUtils.isNullOrEmpty(getDocumento().getString("ObservacionesCharlaPrevia").trim())) {
            String error = getString(R.string.no_observaciones);
            boolean audioError = true;
            Entity audioCount = DbUtils.queryFirstRow(context, "Select count(*) as cuenta" + " from " + getString(R.string.TABLA_AUDIOS) + "  " +
                    "Where  Audio Like " + AppUtils.likeAudiosOf(idDocumento));
            //Muestra el primer aviso de la lista de avisos (observaciones)en caso de que no haya nada
            //en el campo de audios ni escrito
            if (audioCount != null) {
                if (audioCount.getString("cuenta").equals("0")) {
                    String conjuncion = "\n";
                    if (error.length() == 0)
                        conjuncion = "";
                    error = error + conjuncion + getString(R.string.no_audios);
                } else
                    audioError = false;

            }

            if (!AppUtils.isNullOrEmpty(error) && audioError) {
                warning = "- " + getString(R.string.charla_previa) + "\n";
                warning = warning + error + "\n";
            }

        }
        return warning;
    }
    /**
     * While weather alerts exist, the alert menu item is shown and one Timer blinks it. When there
     * are none, the timer is cancelled and the item is hidden. A null menu does nothing.
     */
    private void updateAlertIcon(Menu menu) {
        if(menu==null)
            return;
        if(hasAlertasMeteorologicas()){
            menu.findItem(R.id.alerta_aemet).setVisible(true);

            // The timer is created only once. Later calls leave the running timer alone.
            if(alertTimer==null) {
                alertTimer = new Timer();
                alertTask=new TimerTask() {
                    @Override
                    public void run() {
                        //Alterna la visibilidad del icono de alerta cada vez que se ejecuta
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                            TaskParams params = new TaskParams();
                            params.setListener((DrawerActivity)context);
                            params.setContext(context);
                            if (alertIconVisible){
                                alertIconVisible=false;
                                params.setAction("OCULTAR_ICONO_ALERTA");
                            }
                            else{
                                alertIconVisible=true;
                                params.setAction("MOSTRAR_ICONO_ALERTA");
                            }
                            AppUtils.runInBackground(params);

                        }
                    }};
                alertTimer.schedule(alertTask,0 ,500);
            }
        }
        else{
            if(alertTimer!=null){
                alertTimer.cancel();
                // A cancelled java.util.Timer cannot be scheduled again, so the field is cleared.
                // The next call with alerts then builds a fresh timer.
                alertTimer=null;
            }
            menu.findItem(R.id.alerta_aemet).setVisible(false);
        }
    }
    /**
     * Maps the tab's tag name to the local tables it shows, each paired with the server flag
     * saying whether data exists for them. An unknown tag leaves the list empty, so the warning is
     * hidden.
     */
    private void updatePendingWarning(final TabLayout.Tab tab) {
        //Añade un listener que lleva al tab correspondiente si se clica en un aviso de cada pestaña del PRP
        final ViewGroup tabContents = (ViewGroup) tab.getCustomView();
        final String tag = tabContents.getTag(R.id.ID_TAG_TAG_NAME).toString();
        EntityList entContainer = new EntityList();

        switch (tag) {
            case "PROCEDIMIENTOS":
                Entity procedimiento = new Entity();
                procedimiento.put("tabla", getString(R.string.TABLA_DOCUMENTOS_PROCEDIMIENTOS));
                procedimiento.put("TieneDatosServidor", getDocumento().getString("TieneProcedimientos"));
                entContainer.add(procedimiento);
                break;
            case "OPERARIOS":
                Entity ejecucion = new Entity();
                ejecucion.put("tabla", getString(R.string.TABLA_DOCUMENTOS_OPERARIOS));
                ejecucion.put("TieneDatosServidor", getDocumento().getString("TieneOperarios"));
                entContainer.add(ejecucion);
                break;
            case "COORDINACION":
                Entity coord = new Entity();
                coord.put("tabla", getString(R.string.TABLA_DOCUMENTOS_COORDINACION_EMPRESARIAL));
                coord.put("TieneDatosServidor", getDocumento().getString("TieneCoordEmpresa"));
                entContainer.add(coord);
                break;
            case "DOCUMENTACION":
                Entity documentacion = new Entity();
                documentacion.put("tabla", getString(R.string.TABLA_DOCUMENTOS_DOCUMENTACION));
                documentacion.put("TieneDatosServidor", getDocumento().getString("TieneDocumentacion"));
                entContainer.add(documentacion);
                getDocumento().isTrue("TieneDocumentacion");
                break;

            case "ANOMALIAS":
                Entity observaciones = new Entity();
                observaciones.put("tabla", getString(R.string.TABLA_DOCUMENTOS_ANOMALIAS));
                observaciones.put("TieneDatosServidor", getDocumento().getString("TieneObservaciones"));
                entContainer.add(observaciones);

                Entity bsAnomaliaFoto = new Entity();
                bsAnomaliaFoto.put("tabla", getString(R.string.TABLA_DOCUMENTOS_ANOMALIAS_FOTOS));
                bsAnomaliaFoto.put("TieneDatosServidor", getDocumento().getString("TieneObservacionesFotos"));
                entContainer.add(bsAnomaliaFoto);
                break;
            case "PREGUNTAS":
                Entity preguntas = new Entity();
                preguntas.put("tabla", getString(R.string.TABLA_DOCUMENTOS_PREGUNTAS));
                preguntas.put("TieneDatosServidor", getDocumento().getString("TienePreguntas"));
                entContainer.add(preguntas);
                break;
            case "TAREAS_EPIS":
                Entity epis = new Entity();
                epis.put("tabla", getString(R.string.TABLA_DOCUMENTOS_EPIS));
                epis.put("TieneDatosServidor", getDocumento().getString("TieneEPIs"));
                entContainer.add(epis);
                break;
            default:
                break;
        }

        // Tabs without an AVISO_DATOS_PENDIENTES view are left untouched.
        final ViewGroup aviso = (ViewGroup) tabContents.findViewWithTag("AVISO_DATOS_PENDIENTES");
        if (aviso == null)
            return;

        // Hay aviso si alguna tabla no tiene filas locales pero el servidor indica que tiene datos
        boolean showWarning = false;
        // Stops checking once one table qualifies. A table qualifies when it has zero local rows
        // for this document while its server flag is true.
        for (Entity ent : entContainer) {
            if (!showWarning) {
                if (DbUtils.countRows(ent.getString("tabla"), "IdDocumento = " + sqlLiteral(getDocumento().getString("IdDocumento")), context ) == 0 && ent.isTrue("TieneDatosServidor") )
                    showWarning = true;
            }
        }
        if (showWarning) {
            aviso.setOnClickListener(null);
            aviso.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // Clicks are ignored while the progress bar is visible.
                    if (getProgressBar().getVisibility() == View.VISIBLE)
                        return;  // is busy

                    // Sets PULL_<tag> to false on the activity intent before switching to the tab.
                    getIntent().putExtra("PULL_" + tag, false);

                    // Switch to the target tab
                    handleTabSelected(tab);
                }
            });
        }
            aviso.setVisibility(!showWarning? View.GONE : View.VISIBLE);
    }

    /**
     * Builds the coordinación empresarial block for missing or unsent signatures. It returns an
     * empty string when nothing is pending.
     */
    private String getFirmasWarning() {
        String error = "";
        Entity empresaCountEnt = null, firmaCountEnt = null;
        String queryCountEmpresas = " SELECT Count(*) cuenta FROM DocumentosPRPsCoordinacionEmpresarial Where IdDocumento = " + sqlLiteral(getDocumento().getString("IdDocumento"));
        // Counts only signed rows whose dni differs from IdJefeTrabajo.
        String queryCountFirmas = " SELECT Count(*) cuenta FROM DocumentosPRPsCoordinacionEmpresarial Where dni <> " + sqlLiteral(getDocumento().getString("IdJefeTrabajo")) + " and IfNull(TieneFirma,0) = 1 and IdDocumento = " + sqlLiteral(getDocumento().getString("IdDocumento"));
        try {
            // Retrieve a count of associated "empresas"
            empresaCountEnt = DbUtils.queryFirstRow(context, queryCountEmpresas);

            // Retrieve a count of signed "firmas" associated with this PRP
            firmaCountEnt = DbUtils.queryFirstRow(context, queryCountFirmas);
        } catch (Exception e) {
            AppUtils.logAndToastError(e, context);
        }
        // The raw count values are cast straight to Integer.
        int totalCompanies = (Integer) empresaCountEnt.getRaw("cuenta");
        int totalSignatures = (Integer) firmaCountEnt.getRaw("cuenta");

        if (totalCompanies > 1) {
            // Example: 4 companies and 1 signature give missing = 3. Since 3 > 1, the message
            // reports 2 signatures still needed. A single company never produces an error here.
            int missing = totalCompanies - 1; // the first company is not counted
            if (missing > totalSignatures) {
                error = " - " + getString(R.string.coordinacion_empresarial) + ":" +
                        "\n\t" + "\u00b7" + " " + String.format(getString(R.string.falta_firma_empresa), "" + (missing - totalSignatures)) + "\n\t";
            }

        } else if (totalCompanies == 0)
            error = " - " + getString(R.string.coordinacion_empresarial) + ":" +
                    "\n\t" + "\u00b7" + " " + getString(R.string.no_alta_ampresas) + "\n\t";

        // The pending-upload check runs only when there is no earlier error and the activity is
        // not silent. The sync service must also not be running, the current user must be the work
        // chief, and the document must have local data. It counts signed rows whose image is not
        // marked as uploaded.
        if (!isSilent() && !AppUtils.isUploadServiceRunning(context) && error.length() == 0) {
            // At this point we know there are no missing signatures, so now we check if there are
            // signatures pending to be uploaded to the server.
            if (getDocumento().getString("IdJefeTrabajo").equals(UserSession.getDni(context))) {
                if (AppUtils.hasLocalData(getDocumento())) {
                    Entity countEnt = DbUtils.queryFirstRow(context, "SELECT count(*) as cuenta FROM " + getString(R.string.TABLA_DOCUMENTOS_COORDINACION_EMPRESARIAL) + " WHERE  IfNull(ImagenSubida,0) = 0  AND IfNull(TieneFirma,0) = 1 and IdDocumento = " + sqlLiteral(getDocumento().getString("IdDocumento")));
                    if (countEnt != null && !countEnt.getString("cuenta").equals("0"))
                        error = " - " + getString(R.string.coordinacion_empresarial) + ":" +
                                "\n\t" + "\u00b7" + " " + String.format(getString(R.string.firmas_pendientes_subir), countEnt.getString("cuenta")) + "\n\t";
                }
            }
        }
        return error;
    }

    /**
     * The cancel layout is shown when there are critical answers, missing EPIs, or the document is
     * Bloqueado. FinalizadoBloqueado always hides it. The button listeners are set again on every
     * call.
     */
    private void updateLayoutVisibility() {
        boolean hasCriticalAnswers = AppUtils.hasCriticalAnswers(getDocumento().getString("IdDocumento"), context);

        boolean shouldBeVisible = (hasCriticalAnswers || AppUtils.hasMissingEpis(getDocumento().getString("IdDocumento"), context) || getDocumento().isTrue("Bloqueado"));
        if (getDocumento().isTrue("FinalizadoBloqueado"))
            shouldBeVisible = false;
        if (cancelLayout != null) {
            cancelLayout.setVisibility(shouldBeVisible ? View.VISIBLE : View.GONE);
        }
        setupCancelButtons();
    }
    /**
     * Both buttons open TextPicker to ask for a reason. Aceptar first asks for confirmation. The
     * reason comes back to onActivityResult under REQUEST_CANCELAR_TRABAJO or
     * REQUEST_ANULAR_TRABAJO.
     */
    private void setupCancelButtons() {
        if(aceptarButton!=null){
            aceptarButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (!isActive() && !AppUtils.isCurrentWorkChief(getDocumento(),context) && !AppUtils.isCurrentEncargado(getDocumento(),context))
                        return;

                    new androidx.appcompat.app.AlertDialog.Builder(context)
                            .setTitle(R.string.cancelar_trabajo)
                            .setMessage(R.string.cancelar_trabajo_definitivamente)
                            .setIcon(R.drawable.ic_warning)
                            .setPositiveButton(R.string.continuar, new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int whichButton) {
                                    Intent intent = new Intent (getApplicationContext(), TextPicker.class);
                                    intent.putExtra("HINT", getString(R.string.motivo));
                                    intent.putExtra("TITULO", getString(R.string.introduzca_motivo));
                                    startActivityForResult(intent, RequestCodes.REQUEST_CANCELAR_TRABAJO);
                                }})
                            .setNegativeButton(R.string.cancelar, null)
                            .show();
                }
            });
        }
        if(anularButton!=null){
            anularButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (!isActive() && !AppUtils.isCurrentWorkChief(getDocumento(),context) && !AppUtils.isCurrentEncargado(getDocumento(),context))
                        return;

                    Intent intent = new Intent (getApplicationContext(), TextPicker.class);
                    intent.putExtra("HINT", getString(R.string.motivo));
                    intent.putExtra("TITULO", getString(R.string.introduzca_motivo));
                    startActivityForResult(intent, RequestCodes.REQUEST_ANULAR_TRABAJO);
                }
            });
        }
    }
    /**
     * Datos generales are always validated. The descarga, adicionales, complementarios and action
     * blocks are counted only while VISIBLE. With no document the result is an empty string.
     */
    private String getDatosGeneralesWarning() {
        String warning = "";
        int totalErrors = 0;

        String errorCount = "";
        if (getDocumento() != null) {
            //Cuenta los campos obligatorios sin rellenar en los bloques visibles
            totalErrors = AppUtils.validateRequiredFields(datosGeneralesLayout, getDocumento(), context);

            // Check also the optional blocks if visible
            if (descargaLayout.getVisibility() == View.VISIBLE)
                totalErrors += AppUtils.validateRequiredFields(descargaLayout, getDocumento(), context);

            if ((datosAdicionalesLayout.getVisibility() == View.VISIBLE))
                totalErrors += AppUtils.validateRequiredFields(datosAdicionalesLayout, getDocumento(), context);
            if ((datosComplementariosLayout.getVisibility() == View.VISIBLE))
                totalErrors += AppUtils.validateRequiredFields(datosComplementariosLayout, getDocumento(), context);

            if(actionLayout.getVisibility()==View.VISIBLE)
                totalErrors += AppUtils.validateRequiredFields(actionLayout, getDocumento(), context);

        }
        // Example: 2 missing fields in datos generales plus 1 in a visible block give " -
        // <datos_generales>:\n\t" followed by falta_completar_campos filled with "3".
        if (totalErrors > 0)
            errorCount = String.format(getString(R.string.falta_completar_campos), "" + totalErrors);
        warning = "";
        if (!AppUtils.isNullOrEmpty(errorCount)) {

            String fieldSeparator = "";
            fieldSeparator = " - " + getString(R.string.datos_generales) + ":" + "\n\t";
            warning = fieldSeparator + errorCount;

        }
        return warning;
    }

    /**
     * Each floating button is shown only when the selected tab carries its tag with the value true
     * and the activity is active. A missing tag, or any other value, hides it. The map options
     * button ignores isActive, and addFotoButton always follows the anomaly tag.
     */
    @SuppressLint("RestrictedApi")
    private void updateFabs(final TabLayout.Tab tab) {
        //Muestra u oculta cada botón flotante según las etiquetas de la pestaña seleccionada

            // Check if fab has to be shown
            if ((((ViewGroup) tab.getCustomView()).getTag(R.id.ID_TAG_FAB_ADD_COORDINACION) == null) || (!isActive())) {
                addCoordinacionButton.hide();
                addCoordinacionButton.setVisibility(View.GONE);
            } else {
                if(addCoordinacionButton != null){
                    if (((ViewGroup) tab.getCustomView()).getTag(R.id.ID_TAG_FAB_ADD_COORDINACION).equals(true)) {
                        addCoordinacionButton.show();
                        addCoordinacionButton.setVisibility(View.VISIBLE);
                    } else {
                        addCoordinacionButton.hide();
                        addCoordinacionButton.setVisibility(View.GONE);
                    }
                }
            }
            // Check if fab has to be shown
            if ((((ViewGroup) tab.getCustomView()).getTag(R.id.ID_TAG_FAB_ADD_OPERARIO) == null) || (!isActive())) {
                addOperarioButton.hide();
                addOperarioButton.setVisibility(View.GONE);
            } else {
                if(addOperarioButton != null){
                    if (((ViewGroup) tab.getCustomView()).getTag(R.id.ID_TAG_FAB_ADD_OPERARIO).equals(true)) {
                        addOperarioButton.show();
                        addOperarioButton.setVisibility(View.VISIBLE);
                    } else {
                        addOperarioButton.hide();
                        addOperarioButton.setVisibility(View.GONE);
                    }
                }
            }

            // Check if fab has to be shown
            if ((((ViewGroup) tab.getCustomView()).getTag(R.id.ID_TAG_FAB_ADD_PROCEDIMIENTOS) == null) || (!isActive())) {
                actionButton.hide();
                actionButton.setVisibility(View.GONE);
            } else {
                if(actionButton!= null) {
                    if (((ViewGroup) tab.getCustomView()).getTag(R.id.ID_TAG_FAB_ADD_PROCEDIMIENTOS).equals(true)) {
                        actionButton.show();
                        actionButton.setVisibility(View.VISIBLE);
                    } else {
                        actionButton.hide();
                        actionButton.setVisibility(View.GONE);
                    }
                }
            }

            // Check if fab has to be shown
            if ((((ViewGroup) tab.getCustomView()).getTag(R.id.ID_TAG_FAB_ADD_TAREA_EPI) == null) || (!isActive())) {
                fab2.hide();
                fab2.setVisibility(View.GONE);
            } else {
                if(fab2!= null) {
                    if (((ViewGroup) tab.getCustomView()).getTag(R.id.ID_TAG_FAB_ADD_TAREA_EPI).equals(true)) {
                        fab2.show();
                        fab2.setVisibility(View.VISIBLE);
                    } else {
                        fab2.hide();
                        fab2.setVisibility(View.GONE);
                    }
                }
            }
            //Anomalias
            if ((((ViewGroup) tab.getCustomView()).getTag(R.id.ID_TAG_FAB_ADD_ANOMALIA) == null)
                    || (!isActive()))
            {
                addAnomaliaButton.hide();
                addAnomaliaButton.setVisibility(View.GONE);
                addFotoButton.hide();
                addFotoButton.setVisibility(View.GONE);
            }
            else
            {
                if(addAnomaliaButton!= null) {
                    if (((ViewGroup) tab.getCustomView()).getTag(R.id.ID_TAG_FAB_ADD_ANOMALIA).equals(true)) {
                        addAnomaliaButton.show();
                        addAnomaliaButton.setVisibility(View.VISIBLE);
                        addFotoButton.show();
                        addFotoButton.setVisibility(View.VISIBLE);
                    } else {
                        addAnomaliaButton.hide();
                        addAnomaliaButton.setVisibility(View.GONE);
                        addFotoButton.hide();
                        addFotoButton.setVisibility(View.GONE);
                    }
                }
            }

            if ((((ViewGroup) tab.getCustomView()).getTag(R.id.ID_TAG_FAB_OPCIONES_MAPA) == null)) {
                fabAdd.hide();
                fabAdd.setVisibility(View.GONE);
            } else {
                if(fabAdd != null) {
                    if (((ViewGroup) tab.getCustomView()).getTag(R.id.ID_TAG_FAB_OPCIONES_MAPA).equals(true)) {
                        fabAdd.show();
                        fabAdd.setVisibility(View.VISIBLE);
                    } else {
                        fabAdd.hide();
                        fabAdd.setVisibility(View.GONE);
                    }
                }
            }
    }

    /**
     * Each N/A switch hides its section and buttons when its flag is set, and labels the switch
     * only in that case; otherwise the label is empty.
     */
    private void updateJefeTetBtVisibility() {
        boolean naJefeTet = getDocumento().isTrue("NAJefeTETBT");
        layoutCoordinacion.setVisibility(naJefeTet ? View.GONE : View.VISIBLE);
        btnJefeTETBT.setVisibility(naJefeTet ? View.GONE : View.VISIBLE);
        btnJefeTETBT.setVisibility(!naJefeTet ? View.VISIBLE : View.GONE);
        swNAJefeTETBT.setText(naJefeTet ? "N/A JEFE TET-BT" : "");
    }

    private void markObligatorioFields() {
        ArrayList<EditText> arrayObligatorios = AppUtils.findRequiredFields(contentLayout, getDocumento(), context);
        for (EditText edt : arrayObligatorios) {
            // Each required EditText must sit two levels below a TextInputLayout and have a hint;
            // otherwise the cast throws ClassCastException or the hint read throws
            // NullPointerException.
            TextInputLayout inputLayout = (TextInputLayout) edt.getParent().getParent();
            // The "* " prefix is added only when absent, so repeated calls do not stack asterisks.
            inputLayout.setHint((inputLayout.getHint().toString().startsWith("*") ? "" : "* ") + inputLayout.getHint().toString());
            edt.setHintTextColor(Color.BLUE);
        }
        // Records on the intent that required fields have been marked.
        getIntent().putExtra("OBLIGATORIOS_APLICADO", true);
    }

    private void updateSupervisorAndamiosVisibility() {
        boolean isNaSupAndamios = getDocumento().isTrue("NASupervisorAndamios");
        ilySupervisorAndamios.setVisibility(isNaSupAndamios ? View.GONE : View.VISIBLE);
        btnSupervisorAndamios.setVisibility(isNaSupAndamios ? View.GONE : View.VISIBLE);
        botonFiltroUno.setVisibility(!isNaSupAndamios ? View.VISIBLE : View.GONE);
        swNASupervisorAndamios.setText(isNaSupAndamios ? getString(R.string.n_a_supervisor_andamios) : "");
    }

    private void updateSupervisorLineasVidaVisibility() {
        boolean isNaSupLineasVida = getDocumento().isTrue("NASupervisorLineasVida");
        ilySupervisorLineasVida.setVisibility(isNaSupLineasVida ? View.GONE : View.VISIBLE);
        btnSupervisorLineasVida.setVisibility(isNaSupLineasVida ? View.GONE : View.VISIBLE);
        photoButton.setVisibility(!isNaSupLineasVida ? View.VISIBLE : View.GONE);
        swNASupervisorLineasVida.setText(isNaSupLineasVida ? getString(R.string.n_a_supervisor_lineas_vida) : "");
    }

    private void updateOperadorLocalVisibility() {
        boolean naJTOperadorLocal = getDocumento().isTrue("NAJTOperadorLocal");
        layoutDatos.setVisibility(naJTOperadorLocal ? View.GONE : View.VISIBLE);
        botonEstadoOnce.setVisibility(naJTOperadorLocal ? View.GONE : View.VISIBLE);
        botonFiltroDiez.setVisibility(!naJTOperadorLocal ? View.VISIBLE : View.GONE);
        swNAJTOperadorLocal.setText(naJTOperadorLocal ? getString(R.string.n_a_operador_local) : "");
    }

    /**
     * True when any meteorological alert row exists for this document.
     */
    private boolean hasAlertasMeteorologicas() {
        return DbUtils.hasRecords(getString(R.string.TABLA_DOCUMENTOS_ALERTAS_METEOROLOGICAS), " IdDocumento = "
                + sqlLiteral(getDocumento().getString("IdDocumento")) + " ", context);
    }

    /**
     * Requests the document by IdDocumento asynchronously, with this activity as the listener.
     */
    private void fetchDocumento() {
        TaskParams params = new TaskParams();
        params.setFinished(isSilent());
        params.setNote(getDocumento().getString("IdDocumento"));
        params.setAction(getString(R.string.GET_DOCUMENTO));
        params.setListener(this);
        params.setContext(getApplicationContext());
        params.setProgressBar(progressBar);
        AppUtils.runAsyncTask(params);
    }

    private int getRecursoPreventivoFlag(String pDNI) {
        // Returns 1 when the DNI matches either the main or the substitute recurso preventivo,
        // otherwise 0. pDNI must be non-null.
        return (pDNI.equals(getDocumento().getString("IdRecursoPreventivo")) || pDNI.equals(getDocumento().getString("IdRecursoPreventivoSuplente"))) ? 1 : 0;
    }

    private void updateVisibilityByOpciones() {
        String idDocumento = getDocumento().getString("IdDocumento");
        boolean tieneDescargos = AppUtils.hasDescargosReposicion(idDocumento, context);
        boolean tieneProximidadTensionEspecialidad = AppUtils.hasProximidadPrp(idDocumento, context);
        boolean tieneVerificacionPrueba = AppUtils.hasVerificationPrp(idDocumento, context);
        layoutAgenteDescarga.setVisibility(getDocumento().isTrue("NAAgenteDescarga") ? View.GONE : View.VISIBLE);
        bottomLayout.setVisibility(View.GONE);
        layoutJTDescarga.setVisibility(getDocumento().isTrue("NAJTDescarga") ? View.GONE : View.VISIBLE);
        layoutProximidadTension.setVisibility(View.GONE);
        layoutDatos.setVisibility(getDocumento().isTrue("NAJTOperadorLocal") ? View.GONE : View.VISIBLE);
        layoutProximidadTension.setVisibility(tieneProximidadTensionEspecialidad ? View.VISIBLE : View.GONE);
        // Options are read only when the document has descargos or verificación. bottomLayout
        // becomes visible only when a selected option's upper-cased description equals the
        // verificacion_y_prueba string, so that resource must be upper case to match.
        if (tieneDescargos || tieneVerificacionPrueba) {
            ArrayList<Entity> arrayOpcionesPRP = DbUtils.queryRowList(context, "Select Descripcion from "
                    + " " + context.getString(R.string.TABLA_PRPS_OPCIONES) + " opc "
                    + " INNER JOIN " + context.getString(R.string.TABLA_DOCUMENTOS_PRPS_OPCIONES) + " dopc "
                    + " on dopc.IdOpcion = opc.IdOpcion "
                    + " Where IdDocumento = " + sqlLiteral(idDocumento) + " and IfNull(dopc.Seleccionado,0) = 1 ");
            if (arrayOpcionesPRP != null) {
                for (Entity reg : arrayOpcionesPRP) {
                    if (reg.getString("descripcion").toUpperCase().equals(getString(R.string.verificacion_y_prueba))) {
                        bottomLayout.setVisibility(tieneVerificacionPrueba ? View.VISIBLE : View.GONE);
                    }
                }
            }
        }
    }

    private String buildFirmasMessage() {
        String errorFirmas = "";

        String sqlCountOp = " SELECT Count(*) cuenta FROM DocumentosPRPsOperarios Where IdDocumento = " + sqlLiteral(getDocumento().getString("IdDocumento"));
        String sqlCountFirmas = " SELECT Count(*) cuenta FROM DocumentosPRPsOperarios "
                + " Where dni <> " + sqlLiteral(getDocumento().getString("IdJefeTrabajo")) + " "
                + " and IfNull(TieneFirma,0) = 1"
                + " and IdDocumento = " + sqlLiteral(getDocumento().getString("IdDocumento")) + " ";

        Entity eAux = null;
        Entity eAuxOperarios = null;
        try {
            eAuxOperarios = DbUtils.queryFirstRow(context, sqlCountOp);
            eAux = DbUtils.queryFirstRow(context, sqlCountFirmas);

        } catch (Exception exception) {
            AppUtils.logAndToastError(exception, context);
        }
        // The casts require DbUtils to return count(*) as an Integer object; any other numeric
        // type throws ClassCastException.
        int numToRemove = (Integer) eAuxOperarios.getRaw("cuenta");
        int numFirmas = (Integer) eAux.getRaw("cuenta");

        if (numToRemove > 1) {
            // The firmas count leaves out the row whose dni is IdJefeTrabajo, so one operario is
            // taken off the total before comparing. For example, 4 operarios and 2 firmas gives 3
            // > 2, and the message reports 1 missing signature. With exactly one operario no
            // signature is demanded. Note that numToRemove is decremented in place.
            if ((numToRemove -= 1) > numFirmas) {
                errorFirmas = " - ";
                errorFirmas += getString(R.string.operarios) + ":\n\t\u00b7 " + String.format(getString(R.string.falta_firma_operario), "" + (numToRemove - numFirmas)) + "\n\t";
            }
        } else if (numToRemove == 0) {
            errorFirmas = " - ";
            errorFirmas += getString(R.string.operarios) + ":\n\t\u00b7 " + getString(R.string.no_alta_operarios) + "\n\t";
        }
        // Chequear los pendientes
        if (!isSilent() && !AppUtils.isUploadServiceRunning(context)) {
            if (errorFirmas.length() == 0 && getDocumento().getString("IdJefeTrabajo").equals(UserSession.getDni(context))) {
                if (AppUtils.hasLocalData(getDocumento())) {
                    Entity regAux = DbUtils.queryFirstRow(context, "SELECT count(*) as cuenta FROM " + getString(R.string.TABLA_DOCUMENTOS_OPERARIOS) + " WHERE  IfNull(ImagenSubida,0) = 0 AND IfNull(TieneFirma,0) = 1 and IdDocumento = " + sqlLiteral(getDocumento().getString("IdDocumento")));
                    // The count is compared as text against "0".
                    if (regAux != null && !regAux.getString("cuenta").equals("0")) {
                        errorFirmas = " - ";
                        errorFirmas += getString(R.string.operarios) + ":\n\t\u00b7 " + String.format(getString(R.string.firmas_pendientes_subir), regAux.getString("cuenta")) + "\n\t";
                    }
                }
            }
        }
        return errorFirmas;
    }

    private String buildMinOperariosMessage() {
        // The EXCLUIR_MIN_OPERARIO intent extra turns the minimum-operarios check off entirely.
        if (getIntent().getBooleanExtra("EXCLUIR_MIN_OPERARIO", false)) return "";
        String mensOperariosMin = "";
        // Description and TextoMinOperarios come from the idioma row for the current country code,
        // falling back to the base PRP when that value is null or empty. A null or empty
        // NumMinOperarios becomes 0, so such a PRP never triggers the message. NumOperarios is the
        // same document-wide count on every row.
        ArrayList<Entity> arrPrps = DbUtils.queryRowList(context, "select "
                + " CASE IFNULL(ppi.Descripcion,'') WHEN '' THEN pp.Descripcion ELSE ppi.Descripcion END as Descripcion ,"
                + " CASE IFNULL(ppi.TextoMinOperarios,'') WHEN '' THEN pp.TextoMinOperarios ELSE ppi.TextoMinOperarios END as TextoMinOperarios ,"
                + " CASE IfNull(NumMinOperarios,'') WHEN '' THEN 0 ELSE NumMinOperarios END  as NumMinOperarios,"
                + " (Select count(*) FROM " + getString(R.string.TABLA_DOCUMENTOS_OPERARIOS) + " WHERE IDDocumento = " + sqlLiteral(getDocumento().getString("IdDocumento")) + ") as NumOperarios "
                + " FROM " + getString(R.string.TABLA_PRPS) + " pp "
                + " LEFT JOIN " + getString(R.string.TABLA_PRPS_IDIOMAS) + " ppi ON ppi.IdPrp = pp.IdPrp"
                + " and ppi.IdIdioma = " + sqlLiteral(AppUtils.getCountryCode()) + " "
                + " INNER JOIN " + getString(R.string.TABLA_DOCUMENTOS_PRPS) + " dp "
                + " ON dp.IdPRp = pp.IdPRp "
                + " WHERE dp.IDDocumento = " + sqlLiteral(getDocumento().getString("IdDocumento")));
        if (arrPrps != null) {
            for (Entity reg : arrPrps) {
                // Both values must parse as integers, or parseInt throws NumberFormatException.
                if (Integer.parseInt(reg.getString("NumOperarios")) < Integer.parseInt(reg.getString("NumMinOperarios"))) {
                    mensOperariosMin += "- " + reg.getString("Descripcion").toUpperCase() + ":\t "
                            + (AppUtils.isNullOrEmpty(reg.getString("TextoMinOperarios")) ? getString(R.string.no_min_operarios) + " " + reg.getString("NumMinOperarios") : reg.getString("TextoMinOperarios")) + " \n";
                }
            }
        }
        return mensOperariosMin;
    }

    private String buildMissingInputMessage() {
        // Lists questions whose Pregunta requires input but whose document row has a null or empty
        // Input.
        String sqlQuery = "SELECT dp.Input, dp.TextoInput FROM " + getString(R.string.TABLA_DOCUMENTOS_PREGUNTAS) + " dp "
                + " INNER JOIN Preguntas pp on pp.IDPregunta = dp.IdPregunta "
                + "  WHERE IfNull(pp.RequiereInput,0) = 1 "
                + " AND IfNull(dp.Input,'') = '' "
                + " AND dp.IdDocumento = " + sqlLiteral(getDocumento().getString("IdDocumento")) + " ";
        String errorInputs = "";
        ArrayList<Entity> arrayInputs = DbUtils.queryRowList(context, sqlQuery);
        if (arrayInputs != null) {
            for (Entity regInput : arrayInputs) {
                errorInputs = "\t\tFalta " + regInput.getString("TextoInput") + ".\n";
            }
        }
        return errorInputs;
    }

    private String buildPhotoWarning() {
        String marcarEnObs = "";
        // First count: questions answered other than N/A whose question requires a photo and have
        // none. Recovered documents (Recuperado) are excluded from both counts.
        String sqlQuery = " Select "
                + " count(*) as cuenta "
                + " from " + getString(R.string.TABLA_DOCUMENTOS_PREGUNTAS) + " dp "
                + " inner join " + getString(R.string.TABLA_PREGUNTAS) + " p on p.IdPregunta = dp.IdPregunta "
                + " inner join " + getString(R.string.TABLA_DOCUMENTOS) + " dd on dd.IdDocumento = dp.IdDocumento "
                + " Where "
                + " dp.IdDocumento = " + sqlLiteral(getDocumento().getString("IdDocumento")) + " "
                + " and (CASE IfNull(dp.TieneFoto,'') WHEN '' THEN 0 ELSE dp.TieneFoto END) = 0 "
                + " and  (CASE IfNull(p.RequiereFoto,'') WHEN '' THEN 0 ELSE  p.RequiereFoto END) = 1  "
                + " and  (CASE IfNull(dp.NA,'') WHEN '' THEN 0 ELSE  dp.NA END) = 0 "
                + " and (CASE IfNull(dd.Recuperado,'') WHEN '' THEN 0 ELSE dd.Recuperado END) = 0";
        // count(*) always yields one row, so queryFirstRow is expected to return non-null here.
        int countNoFotos = Integer.parseInt(DbUtils.queryFirstRow(context, sqlQuery).getString("cuenta"));
        // Second count: questions marked N/A whose question requires a photo for N/A and have
        // none.
        sqlQuery = " Select "
                + " count(*) as cuenta "
                + " from " + getString(R.string.TABLA_DOCUMENTOS_PREGUNTAS) + " dp "
                + " inner join " + getString(R.string.TABLA_PREGUNTAS) + " p on p.IdPregunta = dp.IdPregunta "
                + " inner join " + getString(R.string.TABLA_DOCUMENTOS) + " dd on dd.IdDocumento = dp.IdDocumento "
                + " Where "
                + " dp.IdDocumento = " + sqlLiteral(getDocumento().getString("IdDocumento")) + " "
                + " and (CASE IfNull(dp.TieneFoto,'') WHEN '' THEN 0 ELSE dp.TieneFoto END) = 0 "
                + " and  (CASE IfNull(p.RequiereFotoNA,'') WHEN '' THEN 0 ELSE  p.RequiereFotoNA END) = 1  "
                + " and  (CASE IfNull(dp.NA,'') WHEN '' THEN 0 ELSE  dp.NA END) = 1 "
                + " and (CASE IfNull(dd.Recuperado,'') WHEN '' THEN 0 ELSE dd.Recuperado END) = 0";
        countNoFotos += Integer.parseInt(DbUtils.queryFirstRow(context, sqlQuery).getString("cuenta"));
        // Singular and plural wording. 1 gives "\t\tFalta 1 foto .\n", and 3 gives "\t\tFaltan 3
        // fotos.\n".
        marcarEnObs = countNoFotos > 0 ? ("\t\tFalta" + (countNoFotos == 1 ? " " : "n ") + countNoFotos + " foto" + (countNoFotos != 1 ? "s" : " ") + ".\n") : "";
        // Chequear los pendientes
        if (!isSilent() && !AppUtils.isUploadServiceRunning(context)) {
            if (marcarEnObs.length() == 0 && getDocumento().getString("IdJefeTrabajo").equals(UserSession.getDni(context))) {
                if (AppUtils.hasLocalData(getDocumento())) {
                    Entity regAux = DbUtils.queryFirstRow(context, "SELECT count(*) as cuenta FROM " + getString(R.string.TABLA_DOCUMENTOS_PREGUNTAS) + " WHERE  IfNull(ImagenSubida,0) = 0  AND IfNull(TieneFoto,0) = 1 and IdDocumento = " + sqlLiteral(getDocumento().getString("IdDocumento")));
                    if (regAux != null && !regAux.getString("cuenta").equals("0")) {
                        marcarEnObs = "\t\t" + String.format(getString(R.string.fotos_pendientes_subir), regAux.getString("cuenta")) + "\n";
                    }
                }
            }
        }
        return marcarEnObs;
    }

    private String buildLocationMessage() {
        String errorUbicacion = "";
        int errorsUbicacion = 0;
        // Ubicacion
        errorsUbicacion += AppUtils.validateRequiredFields(layoutUbicacion, getDocumento(), context);
        if (errorsUbicacion > 0) {
            errorUbicacion = getString(R.string.falta_completar_ubicacion);
        }
        // The section header is added only when there is a message body; an empty body returns "".
        return (!AppUtils.isNullOrEmpty(errorUbicacion) ? " - " + getString(R.string.ubicacion) + ":\n\t" : "") + errorUbicacion;
    }

    private String validatePreguntas() {
        String mDestacarPreguntas = "";
        // A question counts as unanswered when SI, NO and NA are all null, empty or 0. Separators
        // and any TipoPregunta other than 0 are never counted. A null or empty EsSeparador ends up
        // as 0, meaning not a separator.
        String sqlQuery = " SELECT * FROM ("
                + " Select"
                + " p.IdGrupo, p.Posicion, p.Pregunta, "
                + " dp.IdDocumento, dp.IdPregunta, dp.SI, dp.NO, dp.NA, "
                + " dp.Foto, dp.FechaUpdateFoto, p.RequiereFoto, p.requiereFotoNA, p.TextoSI, p.TextoNO, p.TextoNA, p.IncluyeNA, "
                + " dp.IdPrp, "
                + " CASE IfNull(p.EsSeparador,'*') WHEN '' THEN 0 ELSE p.EsSeparador END as EsSeparador, "
                + " TituloSeparador, TextoSeparador, IfNull(TipoPregunta,0) as TipoPregunta "
                + " from " + getString(R.string.TABLA_DOCUMENTOS_PREGUNTAS) + " dp "
                + " inner join Preguntas p on p.IdPregunta = dp.IdPregunta "
                + " Where  dp.IdDocumento = " + sqlLiteral(getDocumento().getString("IdDocumento")) + " "
                + " ) q  "
                + " WHERE "
                + "       ((CASE IfNull(SI,'') WHEN '' THEN 0 ELSE SI END) = 0) "
                + " and   ((CASE IfNull(NO,'') WHEN '' THEN 0 ELSE NO END) = 0) "
                + " and   ((CASE IfNull(NA,'') WHEN '' THEN 0 ELSE NA END) = 0) "
                + " and   IfNull(EsSeparador,0)=0 "
                + " and   TipoPregunta = 0 ";

        // All flags for the document are cleared first, so questions answered since the last run
        // lose their highlight before the unanswered ones are flagged again below.
        DbUtils.executeScript(context, "UPDATE " + getString(R.string.TABLA_DOCUMENTOS_PREGUNTAS) + " SET ErrorValidacion = 0  "
                + " WHERE IdDocumento = " + sqlLiteral(getDocumento().getString("IdDocumento")));

        ArrayList<Entity> arrayPreguntas = null;
        try {
            // On failure the error is logged and toasted, the list stays null, and no question is
            // flagged or reported.
            arrayPreguntas = DbUtils.queryRowList(DbUtils.getDatabase(context,getString(R.string.BDName)), sqlQuery);
        } catch(Exception exception){
            AppUtils.logAndToastError(exception,context);
        }
        if (arrayPreguntas != null) {
            if (arrayPreguntas.size() > 0) {
                mDestacarPreguntas = "\t" + String.format(getString(R.string.preguntas_sin_contestar), arrayPreguntas.size() + "") + "\n";
            }
            // One UPDATE per unanswered question sets ErrorValidacion = 1 on that row.
            for (Entity reg : arrayPreguntas) {
                String exec = "UPDATE " + getString(R.string.TABLA_DOCUMENTOS_PREGUNTAS) + " SET ErrorValidacion = 1"
                        + " Where IdDocumento = " + sqlLiteral(reg.getString("IdDocumento")) +
                        "   AND IdPregunta = " + sqlLiteral(reg.getString("IdPregunta")) + " ";
                DbUtils.executeScript(context, exec);

            }
        }
        // The header is added only when some question is unanswered.
        return (!AppUtils.isNullOrEmpty(mDestacarPreguntas) ? " - " + getString(R.string.preguntas) + ":\n\t" : "") + mDestacarPreguntas;
    }

    private Entity getOriginalDocumento() {
        return (Entity) getIntent().getSerializableExtra("DOCUMENTO_ORIGINAL");
    }

    /**
     * Builds the warning shown when the questions were answered faster than the configured
     * minimum. Returns an empty string when there is no first-answer date or the minimum was met.
     */
    private String getTiempoMinimoTexto() {

        ArrayList<Entity> items = DbUtils.queryRowList(context,
                "SELECT " +
                        " dp.IdPrp, " +
                        " (CASE IfNull(prpi.TextoTiempoMinPreguntas,'') WHEN '' THEN prp.TextoTiempoMinPreguntas ELSE prpi.TextoTiempoMinPreguntas END) as TextoTiempoMinPreguntas, " +
                        "  (SELECT " +
                        " SUM(" +
                        "       CASE IfNUll(pp.TiempoMinPreguntas,'') " +
                        "           WHEN '' THEN 0 " +
                        "           ELSE pp.TiempoMinPreguntas " +
                        "       END) as TiempoMinPreguntas " +
                        "   FROM " + getString(R.string.TABLA_PRPS) + " pp " +
                        "   INNER JOIN " + getString(R.string.TABLA_DOCUMENTOS_PREGUNTAS) + " pp2 " +
                        "           ON pp2.IdPrp = pp.IdPrp " +
                        "   WHERE IdDocumento = " + sqlLiteral(getDocumento().getString("IdDocumento")) + ") as TiempoMinPreguntas , " +
                        " (SELECT MAX(FechaUpdate) FROM " + getString(R.string.TABLA_DOCUMENTOS_PREGUNTAS) + " WHERE IdDocumento = " + sqlLiteral(getDocumento().getString("IdDocumento")) + ") as FechaUltimaRespuesta, " +
                        " (SELECT FechaPrimeraRespuesta FROM " + getString(R.string.TABLA_DOCUMENTOS) + " WHERE IdDocumento = " + sqlLiteral(getDocumento().getString("IdDocumento")) + ") as FechaPrimeraRespuesta " +
                        " FROM " + getString(R.string.TABLA_DOCUMENTOS_PRPS) + " dp " +
                        "   INNER JOIN " + getString(R.string.TABLA_PRPS) + " prp ON prp.IdPrp = dp.IdPrp " +
                        "   LEFT JOIN " + getString(R.string.TABLA_PRPS_IDIOMAS) + " prpi ON prpi.IdPrp = prp.IdPrp AND prpi.IdIdioma = " + sqlLiteral(AppUtils.getCountryCode()) + " " +
                        " WHERE IdDocumento = " + sqlLiteral(getDocumento().getString("IDDocumento")));
        Long tiempoMinimo = 0L;
        String fechaPrimeraRespuesta = "";
        String fechaUltimaRespuesta = "";
        Boolean esFirst = true;
        String texto = "";

        if (items != null){

            // The time and date columns come from subqueries that depend only on the document, so
            // every row carries the same values and the first row is enough.
            if (!AppUtils.isNullOrEmpty(items.get(0).getString("TiempoMinPreguntas"))) {
                // The minimum is the SUM over the document's questions, with empty values counted
                // as 0. parseLong throws on a non-numeric value.
                tiempoMinimo = Long.parseLong(items.get(0).getString("TiempoMinPreguntas"));
                fechaPrimeraRespuesta = items.get(0).getString("FechaPrimeraRespuesta");
                fechaUltimaRespuesta = items.get(0).getString("FechaUltimaRespuesta");
            }

            // Each row is one linked PRP; their custom texts are joined with <br/>, and empty ones
            // are skipped without leaving a blank line.
            for (Entity item : items) {

                if (!AppUtils.isNullOrEmpty(item.getString("TextoTiempoMinPreguntas"))) {
                    texto += (esFirst ? "" : "<br/>") + item.getString("TextoTiempoMinPreguntas");
                    esFirst = false;
                }

            }

        }

        if (AppUtils.isNullOrEmpty(fechaPrimeraRespuesta)){
            return "";
        }

        // Elapsed time is last answer minus first answer, in whatever unit dateStringToLong
        // returns. For example, a minimum of 120 and an elapsed time of 90 produce the warning; an
        // elapsed time of 120 produces none.
        Long tiempoTranscurrido = AppUtils.dateStringToLong(fechaUltimaRespuesta) - AppUtils.dateStringToLong(fechaPrimeraRespuesta);

        String mensajeTiempoRespuesta = "";
        if (tiempoMinimo > tiempoTranscurrido){
            // No ha empleado el tiempo minimo respondiendo a las preguntas

            if (AppUtils.isNullOrEmpty(texto)){
                mensajeTiempoRespuesta = getString(R.string.tiempo_respuesta_inferior) + " (" + tiempoMinimo + " " + getString(R.string.segundos) + ")";
            } else {
                mensajeTiempoRespuesta = texto;
            }

        }


        return mensajeTiempoRespuesta;
    }

    private void updateSectionVisibility() {

        // Read once, because the scaffolding and coordination sections both require an AS400
        // client in addition to their own check.
        boolean isAs400 = AppUtils.isClientAs400(getDocumento(), context);

        if (manualHandlingLayout != null) {
            manualHandlingLayout.setVisibility(AppUtils.hasManualHandlingRisk(getDocumento().getString("IdDocumento"), context) ?
                    View.VISIBLE : View.GONE);
        }

        if (electricalRiskLayout != null) {
            electricalRiskLayout.setVisibility(AppUtils.hasElectricalRisk(getDocumento().getString("IdDocumento"), context) ?
                    View.VISIBLE : View.GONE);
            // The dependent visibility updates run only when their section exists in the current
            // layout.
            updateVisibilityByOpciones();
        }

        if (as400Layout != null) {
            as400Layout.setVisibility(isAs400 ? View.VISIBLE : View.GONE);
        }

        if (andamiosLayout != null) {
            andamiosLayout.setVisibility(isAs400 && AppUtils.hasTask550(getDocumento(), context) ?
                    View.VISIBLE : View.GONE);
            updateSupervisorAndamiosVisibility();
        }

        if (layoutCoordinacion != null) {
            layoutCoordinacion.setVisibility(isAs400 && AppUtils.hasPrpLinks(getDocumento(), context) ?
                    View.VISIBLE : View.GONE);
            updateSupervisorLineasVidaVisibility();
        }

        // Mandatory markers are refreshed last, after the sections above have been shown or
        // hidden.
        markObligatorioFields();

    }

    /**
     * Returns one HTML block per weather alert for this document, with dates cut to minutes, or an
     * empty string when there are none.
     */
    private String getAlertasMeteorologicasHtml() {
        String textoHtml = "";

        ArrayList listAlertas = DbUtils.queryRowList(context,
                "SELECT *, strftime('%Y-%m-%d %H:%M',FechaInicio) fIni , strftime('%Y-%m-%d %H:%M',FechaFin) fFin " +
                        "  FROM " + getString(R.string.TABLA_DOCUMENTOS_ALERTAS_METEOROLOGICAS) +
                        "  WHERE IdDocumento = " + sqlLiteral(getDocumento().getString("IdDocumento")));

        if (listAlertas != null) {
            for (Entity item : (ArrayList<Entity>) listAlertas ) {
                textoHtml +=
                        "<b><h4>" + item.getString("Titulo") + "</h4></b><br>" +
                        "Desde " + item.getString("fIni") + " hasta " + item.getString("fFin") + "<br>" +
                        item.getString("Descripcion") + "<br>" +
                        item.getString("Instrucciones");
            }
        }

        return textoHtml;
    }

    private void submitVistoBueno(boolean isApproved) {
        if (isApproved) {
            try {
                prepareStartFields();
            } catch (Exception e) {
                AppUtils.logAndToastError(e, context);
                return;
            }

            // The save prompt only appears for users allowed to approve this document. Others go
            // straight on to validation.
            if (UserSession.isAdmin(context) || (UserSession.isEncoder(context) && AppUtils.isCurrentEncargado(getDocumento(), context)) || (UserSession.isJo(context) && (AppUtils.isCurrentJefeObra(getDocumento(), context)))) {
                geocodeLocation();
                // With unsaved edits, the approval stops here. The Save button writes the row,
                // marks DANDO_VB in the intent and pushes the data; Cancel leaves everything as it
                // was.
                if (AppUtils.hasChanges(getOriginalDocumento(), getDocumento())) {
                    new AlertDialog.Builder(context)
                            .setTitle(R.string.cambios_pendientes)
                            .setMessage(R.string.guardar_antes_visto_bueno)
                            .setPositiveButton(R.string.guardar, new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int which) {
                                    AppUtils.updateTableRow(getDocumento(), getString(R.string.TABLA_DOCUMENTOS), context, false);
                                    getIntent().putExtra("DANDO_VB", true);
                                    pushDataDefault();
                                }
                            })
                            .setNegativeButton(R.string.cancelar, new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int which) {
                                }
                            })
                            .show();
                    return;
                }
            }
        }

        // Only an approval is validated; a rejection is always sent.
        String problemas = (isApproved ? getValidationErrors() : "");
        if (!AppUtils.isNullOrEmpty(problemas)) {
            new AlertDialog.Builder(context)
                    .setTitle(R.string.problemas_encontrados)
                    .setMessage(problemas)
                    .setPositiveButton(R.string.aceptar, null)
                    .show();
            return;
        }

        // FechaPrimerVistoBueno is written only once, on the first approval or rejection. It is
        // written locally before the task runs, so it stays set even if the request fails.
        if (!AppUtils.hasForemanApproval(getDocumento())) {
            DbUtils.executeScript(context,
                    "UPDATE " + getString(R.string.TABLA_DOCUMENTOS) +
                            "  SET FechaPrimerVistoBueno = '" + AppUtils.getCurrentTimestamp() +
                            "', FechaUpdate = '" + AppUtils.getCurrentTimestamp() +
                            "' WHERE IdDocumento = " + sqlLiteral(getDocumento().getString("IdDocumento")) + " ");
        }

        TaskParams task = new TaskParams();
        task.setFinished(isSilent());
        task.setNote(getDocumento().getString("IdDocumento"));
        task.setEntity(getDocumento());
        // The same task object serves both outcomes; only the action resource differs.
        task.setAction(getString(isApproved ? R.string.PUT_VB : R.string.PUT_RECHAZAR_VB));
        task.setListener(this);
        task.setContext(getApplicationContext());
        task.setProgressBar(progressBar);
        AppUtils.runAsyncTask(task);
    }

    private void updateEncargadoVisibility() {
        // The current foreman only loses the switch. The other views keep their current
        // visibility.
        if (AppUtils.isCurrentEncargado(getDocumento(), context)){
            switchSinEncargado.setVisibility(View.GONE);
        } else {

            // Without a foreman, the input and its two buttons are hidden, and the switch shows
            // why.
            boolean mostrarEncargado = !getDocumento().isTrue("SinEncargado");
            encargadoInputLayout.setVisibility(mostrarEncargado ? View.VISIBLE : View.GONE);
            botonEstadoDos.setVisibility(mostrarEncargado ? View.VISIBLE : View.GONE);
            botonFiltroDoce.setVisibility(mostrarEncargado ? View.VISIBLE : View.GONE);
            switchSinEncargado.setText(mostrarEncargado ? "" : getString(R.string.no_necesario_encargado));
        }
    }

    /**
     * Returns an empty string when the document row is not found.
     */
    private String getAlertasMeteorologicasTimestamp() {
        String textoTimestamp = "";

        Entity docs = DbUtils.queryFirstRow(context,
                "SELECT AlertasMeteorologicasTimestamp as timestamp FROM " + getString(R.string.TABLA_DOCUMENTOS) +
                        "  WHERE IdDocumento = " + sqlLiteral(getDocumento().getString("IdDocumento")));

        if (docs != null) {
            textoTimestamp = docs.getString("timestamp");
        }

        return textoTimestamp;
    }

    private void refreshControls() {
        if (getDocumento() == null) return;

        // The order of these assignments matters. Start from the role check, let an administrator
        // override the closed or submittable state (canSubmit wins over a closed document), and
        // let the blocking conditions below disable the document last, for administrators as well.
        setActiveFlag(!isVbJefeObra() && !isReadyToSend() && !isReadOnly() &&
                (UserSession.isAdmin(context)
                        || (UserSession.isJt(context) && AppUtils.isCurrentWorkChief(getDocumento(), context))
                        || (UserSession.isEncoder(context) && AppUtils.isCurrentEncargado(getDocumento(), context))
                        || (UserSession.isJo(context) && AppUtils.isCurrentJefeObra(getDocumento(), context))));
        if (UserSession.isAdmin(context)) {
            if (isClosedDocument()) setActiveFlag(false);
            if (canSubmit()) setActiveFlag(true);
        }
        if (AppUtils.hasCriticalAnswers(getDocumento().getString("IdDocumento"), context) ||
                AppUtils.hasMissingEpis(getDocumento().getString("IdDocumento"), context) ||
                getDocumento().isTrue("Bloqueado")) {
            setActiveFlag(false);
        }

        if (getDocumento().isTrue("FinalizadoBloqueado")){
            setActiveFlag(false);
        }

        // Every control and adapter below follows the final isActive() value, so this must come
        // after all setActiveFlag calls.
        updateMenu(menu);
        AppUtils.setChildrenEnabled(isActive(), contentLayout, context, items);
        AppUtils.setChildrenEnabled(isActive(), actionLayout, context, null);
        AppUtils.setChildrenEnabled(isActive(), documentacionLayout, context, null);
        AppUtils.setChildrenEnabled(isActive(), alertasLayout, context, null);
        AppUtils.setChildrenEnabled(isActive(), loader, context, null);
        AppUtils.setChildrenEnabled(isActive(), firstPanel, context, null);
        AppUtils.setChildrenEnabled(isActive(), secondPanel, context, null);

        if (anomalyAdapter != null)
            anomalyAdapter.setClickable(isActive());
        if (groupAdapter!=null)
            groupAdapter.setEditable(isActive());

        if (epiAdapter != null)
            epiAdapter.setClickable(isActive());

        if (adapter != null)
            adapter.setClickable(isActive());

        if (anomaliasAdapterAlt != null)
            anomaliasAdapterAlt.setClickable(isActive());

        // Set after the setChildrenEnabled calls, so it stays enabled whatever isActive() returns,
        // if it sits inside one of those layouts.
        btnTfnoContacto.setEnabled(true);

        formLayout.setVisibility(AppUtils.isCurrentEncargado(getDocumento(), context) ? View.GONE : View.VISIBLE);
        if (botonEstadoDos != null)
            botonEstadoDos.setVisibility(AppUtils.isCurrentEncargado(getDocumento(), context) || getDocumento().isTrue("SinEncargado") ? View.GONE :
            View.VISIBLE);
        if (botonFiltroDoce != null)
            botonFiltroDoce.setVisibility(AppUtils.isCurrentEncargado(getDocumento(), context) || getDocumento().isTrue("SinEncargado") ?
                View.GONE : View.VISIBLE);

        if (switchSinEncargado != null)
            switchSinEncargado.setVisibility(AppUtils.isCurrentEncargado(getDocumento(), context) ? View.GONE : View.VISIBLE);

        // Inside this branch each condition is true, so these views are always hidden for the
        // current site manager.
        if (AppUtils.isCurrentJefeObra(getDocumento(), context)) {
            datosLayout.setVisibility(AppUtils.isCurrentJefeObra(getDocumento(), context) ? View.GONE : View.VISIBLE);
            formLayout.setVisibility(AppUtils.isCurrentJefeObra(getDocumento(), context) ? View.GONE : View.VISIBLE);
            agenteDescargaButton.setVisibility(AppUtils.isCurrentJefeObra(getDocumento(), context) ? View.GONE : View.VISIBLE);
            botonFiltroOnce.setVisibility(AppUtils.isCurrentJefeObra(getDocumento(), context) ? View.GONE : View.VISIBLE);
        }

        epiPhotoView.setEnabled(true);
        updateLayoutVisibility();

        if (iconSwitch != null) {
            // The voice switch can only appear when the sync service flag is "0" and voice is
            // enabled; otherwise it stays hidden.
            if (getString(R.string.enable_sync_service).equals("0")) {
                iconSwitch.setVisibility(isVoiceEnabled() == true ? View.VISIBLE : View.GONE);
            } else {
                iconSwitch.setVisibility(View.GONE);
            }
        }
    }

    private void updateMapTypeIcon() {
        // Tipo de mapa 4: híbrido (valor por defecto)
        if (Build.VERSION.SDK_INT >= 21) {
            // A missing TipoMapa counts as 4, so the satellite icon is shown by default.
            fabAdd.setImageDrawable(getDrawable(getIntent().getIntExtra("TipoMapa", 4) == 4 ? R.drawable.ic_vista_satelite : R.drawable.ic_vista_mapa));
        } else {
            fabAdd.setImageDrawable(getResources().getDrawable(getIntent().getIntExtra("TipoMapa", 4) == 4 ? R.drawable.ic_vista_satelite : R.drawable.ic_vista_mapa));
        }
    }

    private void saveDocument(boolean finishScreen){
        // A new key is assigned on every save, so each call inserts a fresh row rather than
        // updating an earlier one.
        getDocumento().put("IdDocumento", AppUtils.buildUserKey(context));

        String SQL_TABLE_DOCUMENTOS = context.getString(R.string.TABLA_DOCUMENTOS);
        SQLiteDatabase db = DbUtils.getDatabase(context, context.getString(R.string.BDName));
        long numinsertedrows = DbUtils.insertRow(SQL_TABLE_DOCUMENTOS, getDocumento(), db, context);

        if (numinsertedrows<=0){
            AppUtils.logAndToastError(new Exception("0 registros insertados"), context);
        }else{
            // The original snapshot and RESULT_OK are set only when at least one row was inserted.
            saveOriginalDocument(getDocumento().clone());
            setResult(Activity.RESULT_OK, getIntent());
        }

        // Finishing happens even after a failed insert, so the caller then gets no RESULT_OK.
        if (finishScreen){finish();}

    }

    private void launchImagePicker(boolean fromCamera){

        Intent intent;
        if (fromCamera) {
            intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);

        }else{
            intent = new Intent(Intent.ACTION_GET_CONTENT);
            intent.setType("image/*");
        }

        // Below Lollipop no output file or URI is set. If the temp file cannot be created, the
        // picker still launches without one.
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.LOLLIPOP){
            try {
                File externalFilesDir = context.getExternalFilesDir(Environment.DIRECTORY_PICTURES);
                if (!externalFilesDir.exists()) externalFilesDir.mkdirs();
                File photoFile = File.createTempFile("Foto", ".jpeg", externalFilesDir);
                // The authority must be the package name plus ".provider".
                Uri uriForFile = FileProvider.getUriForFile(context, context.getApplicationContext()
                        .getPackageName() + ".provider", photoFile);
                intent.putExtra(MediaStore.EXTRA_OUTPUT, uriForFile);
                intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                intent.addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
                setFotoUri(uriForFile);
            } catch (IOException e) {
                AppUtils.logAndToastError(e, context);
            }
        }

        // Bloquea la orientación actual de la pantalla
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.JELLY_BEAN_MR2) {
            try {
                setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LOCKED);
            } catch (Exception e) {
                AppUtils.logException(e, context);
            }
        }

        // The result comes back under PICK_IMAGE.
        startActivityForResult(intent, RequestCodes.PICK_IMAGE);
        overridePendingTransition(R.anim.ipk_slide_in_left, R.anim.ipk_slide_out_right);

    }

    private void loadAnomalias() {

        String selectQuery = "   Select  d.DeficienciaDetectada, d.Descripcion, d.FechaUpdate, d.IdAnomalia, d.IdDocumento, d.LocationUpdate, d.MedidasCorrectoras,  strftime('%Y-%m-%d',d.FechaCorreccion) as FechaCorreccion,  strftime('%Y-%m-%d',d.FechaDeteccion) as FechaDeteccion,  strftime('%Y-%m-%d',d.FechaPropuesta) as FechaPropuesta,  CASE IfNull(Corregido,0)  WHEN 1 THEN ('Corregido ' || strftime('%Y-%m-%d',d.FechaCorreccion))  ELSE '' END  as Estado, IfNull(Corregido,0) as Corregido, (Select count(*) as NumFotos from " + getString(R.string.TABLA_DOCUMENTOS_ANOMALIAS_FOTOS) + " af  Where af.IdDocumento = d.IdDocumento and af.IdAnomalia = d.IdAnomalia) as NumFotos  from " + getString(R.string.TABLA_DOCUMENTOS_ANOMALIAS) + " d  Where d.IdDocumento = '" + getDocumento().getString("IdDocumento") + "'";
        try {
            if (anomalias == null)
                anomalias = new EntityList();

            EntityList anomaliasNuevas = DbUtils.queryRowList(DbUtils.getDatabase(context, getString(R.string.BDName)), selectQuery);

            AppUtils.replaceContents(anomalias, anomaliasNuevas);

            if (anomaliasAdapter == null) {
                anomaliasAdapter = new SelectableListAdapter(context, anomalias, R.layout.lista_anomalias);
            }

            if (gridAnomalias != null && gridAnomalias.getAdapter() == null) {
                gridAnomalias.setAdapter(anomaliasAdapter);
            }
            anomaliasAdapter.notifyDataSetChanged();
        } catch (Exception e) {
            AppUtils.logAndToastError(e, context);
        }

        loadFotos();

    }

    private void refreshAnomalias(boolean refresh) {
        if (refresh) {
            loadAnomalias();
        }
    }

    private void clearResponsable(IpkImageButton targetButton) {
        if (targetButton == null) return;
        Entity operario = null;
        String idOperario = "";

        // Básicamente leemos el id:
        if (targetButton == addButton) {
            idOperario = getDocumento().getString("IdJefeTrabajoDescargo");
            getDocumento().put("IdJefeTrabajoDescargo", "");
            getDocumento().put("JefeTrabajoDescargo", "");
        }

        if (targetButton == botonFiltroSeis) {
            idOperario = getDocumento().getString("IdJefeTrabajoProximidad");
            getDocumento().put("IdJefeTrabajoProximidad", "");
            getDocumento().put("JefeTrabajoProximidad", "");
        }

        if (targetButton == botonFiltroSiete) {
            idOperario = getDocumento().getString("IdJefeTETBT");
            getDocumento().put("IdJefeTETBT", "");
            getDocumento().put("JefeTETBT", "");
        }

        if (targetButton == agenteDescargaAddButton) {
            idOperario = getDocumento().getString("IdAgenteDescarga");
            getDocumento().put("IdAgenteDescarga", "");
            getDocumento().put("AgenteDescarga", "");
        }

        if (targetButton == botonFiltroDoce) {
            idOperario = getDocumento().getString("IdEncargado");
            getDocumento().put("IdEncargado", "");
            getDocumento().put("Encargado", "");
        }

        if (targetButton == botonFiltroOnce) {
            idOperario = getDocumento().getString("IdJefeObra");
            getDocumento().put("IdJefeObra", "");
            getDocumento().put("JefeObra", "");
        }

        if (targetButton == botonFiltroTrece) {
            idOperario = getDocumento().getString("IdRecursoPreventivo");
            getDocumento().put("IdRecursoPreventivo", "");
            getDocumento().put("RecursoPreventivo", "");
        }

        if (targetButton == botonFiltroDiez) {
            idOperario = getDocumento().getString("IdOperarioLocal");
            getDocumento().put("IdOperarioLocal", "");
            getDocumento().put("OperarioLocal", "");
        }

        if (targetButton == botonFiltroUno) {
            idOperario = getDocumento().getString("IdCoorMMCargas");
            getDocumento().put("IdCoorMMCargas", "");
            getDocumento().put("CoorMMCargas", "");
        }
        if (targetButton == supervisorAndamiosButton) {
            idOperario = getDocumento().getString("IdSupervisorAndamios");
            getDocumento().put("IdSupervisorAndamios", "");
            getDocumento().put("SupervisorAndamios", "");
        }
        if (targetButton == photoButton) {
            idOperario = getDocumento().getString("IdSupervisorLineasVida");
            getDocumento().put("IdSupervisorLineasVida", "");
            getDocumento().put("SupervisorLineasVida", "");
        }
        if (targetButton == botonFiltroNueve) {
            idOperario = getDocumento().getString("IdSeñalista");
            getDocumento().put("IdSeñalista", "");
            getDocumento().put("Señalista", "");
        }
        if (targetButton == botonFiltroCatorce) {
            idOperario = getDocumento().getString("IdRecursoPreventivoSuplente");
            getDocumento().put("IdRecursoPreventivoSuplente", "");
            getDocumento().put("RecursoPreventivoSuplente", "");
            getDocumento().put("FechaEntradaRPSuplente", "");
        }
        if (targetButton == botonFiltroOcho) {
            idOperario = getDocumento().getString("IdRespVerificaPruebas");
            getDocumento().put("IdRespVerificaPruebas", "");
            getDocumento().put("RespVerificaPruebas", "");
        }

        operario = DbUtils.queryFirstRow(context, "Select * From " + getString(R.string.TABLA_DOCUMENTOS_OPERARIOS) + "   Where Dni = '" + idOperario + "'  and IdDocumento = '" + getDocumento().getString("IdDocumento") + "'");
        // Borramos si hay operario:
        if ( (operario != null) && ! idOperario.equals(getDocumento().getString("IdJefeTrabajo")  ))
            deleteOperario(operario);

        loadFormData();

    }

    private void loadEmpresas() {
        try {

            String selectQuery = "Select * from " + getString(R.string.TABLA_DOCUMENTOS_COORDINACION_EMPRESARIAL) + " d  Where d.IdDocumento = '" + getDocumento().getString("IdDocumento") + "'";

            if (empresas == null)
                empresas = new EntityList();

            EntityList empresasNuevas = DbUtils.queryRowList(DbUtils.getDatabase(context, getString(R.string.BDName)), selectQuery);

            AppUtils.replaceContents(empresas, empresasNuevas);

            if (dbHelper == null) {
                dbHelper = new DocumentosAdapter(context, empresas, R.layout.lista_empresas);
            }

            if (listEmpresas != null && listEmpresas.getAdapter() == null) {
                listEmpresas.setAdapter(dbHelper);
            }
            dbHelper.notifyDataSetChanged();
        } catch (Exception e) {
            AppUtils.logAndToastError(e, context);
        }


    }

    private void checkWeatherAlerts(LatLng warnPos, boolean updateAffected) {
        LatLng currentPos = warnPos;

        if (currentPos == null) {

            Location location = AppUtils.getLastKnownLocation(context);

            currentPos = new LatLng(location.getLatitude(), location.getLongitude());
        }

        String fechaIni = (editFecha.getText().toString()).substring(0, 10) + " " + editHoraInicio.getText().toString();
        String fechaFin = (editFecha.getText().toString()).substring(0, 10) + " " + editHoraFin.getText().toString();

        String nuevoTimestamp = (fechaIni + fechaFin).replace("-", "").replace(":", "").replace(" ", "");

        String fechaIniSql = DatabaseUtils.sqlEscapeString(fechaIni);
        String fechaFinSql = DatabaseUtils.sqlEscapeString(fechaFin);


        EntityList alertasEncontradas = new EntityList();
        ArrayList<Entity> alertasVigentes = DbUtils.queryRowList(context, "SELECT *, strftime('%Y-%m-%d %H:%M',FechaInicio) fIni, strftime('%Y-%m-%d %H:%M',FechaFin) fFin    FROM AlertasAemet  WHERE Severidad <> 'Minor'  AND ((strftime('%Y-%m-%d %H:%M',FechaInicio) <= " + fechaIniSql + "  AND strftime('%Y-%m-%d %H:%M',FechaFin) >= " + fechaIniSql + ") " + (!AppUtils.isNullOrEmpty(getDocumento().getString("HoraFin")) ? " Or (strftime('%Y-%m-%d %H:%M',FechaInicio) <= " + fechaFinSql + "  AND strftime('%Y-%m-%d %H:%M',FechaFin) >= " + fechaFinSql + ") " : "") + ")");
        Boolean encontradas = false;

        if (alertasVigentes != null) {
            for (Entity checkAlert : alertasVigentes) {
                String[] areas = checkAlert.getString("AreaPoligono").split("#");
                for (String area : areas) {
                    if (AppUtils.isNullOrEmpty(area) == false) {
                        ArrayList<LatLng> alertArea = new ArrayList<LatLng>();
                        for (String pos : area.split(" ")) {
                            if (AppUtils.isNullOrEmpty(pos) == false)
                                alertArea.add(new LatLng(Float.parseFloat(pos.split(",")[0]), Float.parseFloat(pos.split(",")[1])));
                        }
                        boolean enArea = com.google.maps.android.PolyUtil.containsLocation(currentPos, alertArea, false);
                        if (enArea) {
                            checkAlert.put("IdDocumento", getDocumento().getString("IdDocumento"));
                            alertasEncontradas.add(checkAlert);
                            encontradas = true;
                        }
                    }
                }
            }

        }

        if (AppUtils.isCurrentWorkChief(getDocumento(), context) && isActive()) {

            // Si encontramos alertas o ha cambiado ya la hora, lo actualizamos:
            if (encontradas || (nuevoTimestamp.equals(getAlertasMeteorologicasTimestamp()) == false || updateAffected)) {
                EntityList alertasAnteriores = DbUtils.queryRowList(context, "SELECT *  FROM " + getString(R.string.TABLA_DOCUMENTOS_ALERTAS_METEOROLOGICAS) + "  WHERE IdDocumento = '" + getDocumento().getString("IdDocumento") + "'");

                if (alertasAnteriores != null) {
                    AppUtils.syncTable(context, alertasAnteriores, getString(R.string.TABLA_DOCUMENTOS_ALERTAS_METEOROLOGICAS_DELETE), false);
                    AppUtils.updateRecords(alertasAnteriores, getString(R.string.TABLA_DOCUMENTOS_ALERTAS_METEOROLOGICAS), context);
                }


                if (alertasEncontradas.size() > 0) {  // Guardamos en la tabla
                    AppUtils.syncTable(context, alertasEncontradas, getString(R.string.TABLA_DOCUMENTOS_ALERTAS_METEOROLOGICAS), false);
                }

                DbUtils.executeScript(context, "UPDATE " + getString(R.string.TABLA_DOCUMENTOS) +
                        " SET  AlertasMeteorologicasTimestamp = " + DatabaseUtils.sqlEscapeString(nuevoTimestamp) + " , FechaUpdate = '" + AppUtils.getCurrentTimestamp() + "'" +
                        " WHERE IdDocumento = '" + getDocumento().getString("IdDocumento") + "'");

            }
        } else {
            alertasEncontradas = DbUtils.queryRowList(context, "SELECT * FROM " + getString(R.string.TABLA_DOCUMENTOS_ALERTAS_METEOROLOGICAS) + " WHERE IdDocumento = '" + getDocumento().getString("IdDocumento") + "'");
        }


        if (alertasEncontradas != null && alertasEncontradas.size() > 0) {
            drawAreaPolygons(currentPos, alertasEncontradas);
        }

        updateAlertIcon(menu);

    }

    private void loadDocumentacion() {

        String selectQuery = "SELECT d.IdDocumentacion, d.IdDocumento," +
                "  CASE IFNULL(pi.Nombre,'') WHEN '' THEN p.Nombre ELSE pi.Nombre END as Nombre," +
                "  CASE IFNULL(pi.Url,'') WHEN '' THEN p.Url ELSE pi.Url END as Url" +
                "  FROM " + getString(R.string.TABLA_DOCUMENTOS_DOCUMENTACION) + " d" +
                "  INNER JOIN " + getString(R.string.TABLA_DOCUMENTACION) + "  p" +
                "   ON p.IdDocumentacion = d.IdDocumentacion" +
                "  LEFT JOIN " + getString(R.string.TABLA_DOCUMENTACION_IDIOMAS) + " pi" +
                "  ON pi.IdDocumentacion = p.IdDocumentacion and pi.IdIdioma = '" + AppUtils.getCountryCode() + "'" +
                " WHERE d.IdDocumento = '" + getDocumento().getString("IdDocumento") + "'";

        try {

            if (documentacion == null)
                documentacion = new EntityList();

            EntityList pddNuevos = DbUtils.queryRowList(context, selectQuery);

            AppUtils.replaceContents(documentacion, pddNuevos);

            if (documentacionAdapter == null) {
                documentacionAdapter = new FotosAdapter(context, documentacion, R.layout.lista_documentacion);
            }

            documentacionAdapter.setClickListener(new View.OnClickListener() {

                @Override
                public void onClick(final View v) {

                    Entity documento = (Entity) v.getTag();

                    if (AppUtils.isNullOrEmpty(documento.getRaw("Url")) == false) {
                        final Intent currentIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(documento.getString("Url")));
                        saveDocumentacionLog(documento.getString("IdDocumentacion"));
                        getIntent().putExtra("IdDocumentacionEnLectura", documento.getString("IdDocumentacion") );
                        startActivityForResult(currentIntent, RequestCodes.VIEW_DOCUMENTATION);
                    }

                }
            });

            if (listDocumentacion != null && listDocumentacion.getAdapter() == null) {
                listDocumentacion.setAdapter(documentacionAdapter);
            }
            documentacionAdapter.notifyDataSetChanged();
        } catch (Exception e) {
            AppUtils.logAndToastError(e, context);
        }

    }

    private void openPhotoPreview() {
        Intent intent = new Intent(android.content.Intent.ACTION_VIEW);

        File file;

        // Copiamos la foto a un fichero en la carpeta de descargas para mostrarla
        file = AppUtils.copyStoredFile(getDocumento().getString("FotoEpis"), "FotoPreview.jpeg", context.getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS), context);

        if (file == null) return;

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            Uri uri = FileProvider.getUriForFile(context, context.getApplicationContext().getPackageName() + ".provider", file);
            intent.setDataAndType(uri, "image/*");
            intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        } else {
            intent.setDataAndType(Uri.fromFile(file), "image/*");
        }

        context.startActivity(intent);
        overridePendingTransition(R.anim.ipk_slide_in_left, R.anim.ipk_slide_out_right);

    }

    private void loadEpis() {
        Entity doc = getDocumento();


        if (doc == null) {
            return;
        }

        // Codigo and Tipo come from the type table matched on priority in the outer join, not from
        // the EPI rows. Codigo is blanked only for manual rows (Manual neither 0 nor ''). The
        // first UNION branch covers EPIs with no client, typed through the document's PRP. The
        // second covers client EPIs, typed through ClientesEPIsEPCs. A missing type falls back to
        // 4, and min(Prioridad) keeps the highest-priority type when an EPI has several.
        String query =
                " SELECT IdDocumento, IdEpiEpc, Presente, Descripcion, "
                        +
                        " CASE Manual" +
                        " WHEN 0 THEN Codigo" +
                        " WHEN '' THEN Codigo " +
                        " ELSE '' END as Codigo, " +
                        " Tipo, IfNull(Presente,0) as SELEC, Manual, Error,IdCliente,"
                        + " CASE IfNull(IdCliente,'') WHEN '' THEN '' ELSE 'C' END as EpiCliente, ee.FechaUpdate, ee.LocationUpdate" +

                        " FROM " +
                        " (  SELECT de.IdDocumento, de.IdEpiEpc, CASE IfNull(ei.Descripcion,'') WHEN '' THEN ee.Descripcion ELSE ei.Descripcion END As Descripcion, de.Presente, min(Prioridad) Prioridad, IfNull(de.Manual,0) Manual, Error, de.IdCliente, de.FechaUpdate, de.LocationUpdate " +
                        " FROM DocumentosPRPsEPIsEPCs de " +
                        " INNER JOIN DocumentosPRPsPRPs dt on dt.IdDocumento = de.IdDocumento " +
                        " INNER JOIN EPIsEPCs ee ON ee.IdEpiEpc = de.IdEpiEpc " +
                        " LEFT JOIN EpisEPCs_Idiomas ei ON ee.IdEpiEpc = ei.IdEpiEpc and ei.IdIdioma = " + sqlLiteral(AppUtils.getCountryCode()) + " " +
                        " LEFT JOIN PRPsEPIsEPCs AS te ON te.IdEPIsEPCs = Ifnull(de.IdEpiEpc,te.IdEPIsEPCs) AND te.IdPRP = IfNull(dt.IdPRP, te.IdPRP) " +
                        " LEFT JOIN TiposEPIsEPCs tt ON tt.IdTipo = IfNull(te.IdTipo,4) " +
                        " WHERE  IfNull(ee.Activo,0) = 1" +
                        "        and IfNull(de.IdCliente,'')=''" +
                        "        and de.IdDocumento = " + sqlLiteral(getDocumento().getString("IdDocumento")) + " " +
                        " GROUP BY de.IdDocumento, de.IdEpiEpc, ee.Descripcion, de.Presente, de.Manual, Error, de.IdCliente " +
                        " UNION " +
                        " SELECT  de.IdDocumento, de.IdEpiEpc,CASE IfNull(ei.Descripcion,'') WHEN '' THEN ee.Descripcion ELSE ei.Descripcion END As Descripcion, de.Presente, min(Prioridad) Prioridad, IfNull(de.Manual,0) Manual, Error, de.IdCliente, de.FechaUpdate, de.LocationUpdate" +
                        "                  FROM DocumentosPRPsEPIsEPCs de" +
                        "                      INNER JOIN EPIsEPCs ee ON ee.IdEpiEpc = de.IdEpiEpc" +
                        "                     LEFT JOIN EpisEPCs_Idiomas ei ON ee.IdEpiEpc = ei.IdEpiEpc and ei.IdIdioma = " + sqlLiteral(AppUtils.getCountryCode()) +
                        "                     INNER JOIN ClientesEPIsEPCs  cee on cee.IdCliente = de.IdCliente" +
                        "                     LEFT JOIN TiposEPIsEPCs tt ON tt.IdTipo = IfNull(cee.IdTipo,4)" +
                        "                       WHERE  IfNull(ee.Activo,0) = 1" +
                        "                                  and de.IdDocumento = " + sqlLiteral(getDocumento().getString("IdDocumento")) +
                        "                        GROUP BY de.IdDocumento, de.IdEpiEpc, ee.Descripcion, de.Presente, de.Manual, Error, de.IdCliente " +
                        " ) ee " +
                        " INNER JOIN TiposEPIsEPCs tt ON IfNull(tt.Prioridad,1) = IfNull(ee.Prioridad,1) " +
                        "  ORDER BY ee.Prioridad ASC ";

        try {


            // The same list instance is refilled in place because the adapter built below holds
            // this reference. Assigning a new list would leave the grid showing stale rows.
            if (epiList == null) {
                epiList = new EntityList();
            }
            AppUtils.replaceContents(epiList, DbUtils.queryRowList(DbUtils.getDatabase(context, this.getString(R.string.BDName)), query));

            // The adapter and its listener are built only once. isActive() is therefore read only
            // on the first load, and later reloads do not change clickability.
            if (anomalyAdapter == null) {
                anomalyAdapter = new SelectableListAdapter(context, epiList, R.layout.picker_epis);
                anomalyAdapter.setClickable(isActive());
                anomalyAdapter.setCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                    @Override
                    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {

                        // The row position tag indexes epiList directly. It stays valid only while
                        // the list order matches the adapter rows.
                        int rid = (int) buttonView.getTag(R.id.ID_TAG_POSICION);
                        final Entity epi = epiList.get(rid);

                        // The document location is refreshed on every check change, before
                        // anything is saved.
                        AppUtils.updateLocationAsync(getDocumento().getString("IdDocumento"),context);
                        if (!isChecked) {

                            // A Codigo of "O" marks a mandatory item. The dialog does not block.
                            // For non-manual rows Presente=0 is still saved below before the user
                            // answers. Cancelling or dismissing writes Presente=1 back and
                            // reloads. Confirming asks for a reason via TextPicker under
                            // k_btnEstado10.
                            if (epi.getString("Codigo").equals("O")) {
                                View layout = (View) buttonView.getTag(R.id.ID_TAG_ROW_VIEW);
                                TextView error = (TextView) layout.findViewById(R.id.tvError);
                                error.setVisibility(View.VISIBLE);
                                error.setText(R.string.equipo_obligatorio);

                                // Actualizar
                                epi.put("Error", Documento.this.getString(R.string.equipo_obligatorio));

                                String message = String.format(Documento.this.getString(R.string.msg_equipo_obligatorio), epi.getString("Descripcion").toUpperCase());
                                // Message
                                new AlertDialog.Builder(context)
                                        .setTitle(R.string.equipo_obligatorio)
                                        .setMessage(Html.fromHtml(message, new Html.ImageGetter() {
                                            @Override
                                            public Drawable getDrawable(String source) {
                                                // The HTML may carry data-URI images. The prefix up
                                                // to "base64," is stripped before decoding.
                                                Bitmap decodedByte = ImageUtils.decodeBase64Bitmap(source.replaceAll("data:image.*base64,", ""));
                                                Drawable d = new BitmapDrawable(context.getResources(), decodedByte);

                                                Display displaySize = ((WindowManager) context
                                                        .getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();

                                                DisplayMetrics displayMetrics = new DisplayMetrics();

                                                displaySize.getMetrics(displayMetrics);

                                                // The width cap is a third of the screen, and the
                                                // integer division makes the round a no-op. On a
                                                // 1080 px screen the cap is 360, so an 800x600 image
                                                // becomes 360x270. Images narrower than the cap keep
                                                // their own size.
                                                int width = Math.round(displayMetrics.widthPixels / 3);

                                                width = d.getIntrinsicWidth() > width ? width : d.getIntrinsicWidth();
                                                int height = Math.round(((width * d.getIntrinsicHeight()) / d.getIntrinsicWidth()));

                                                d.setBounds(0, 0, width, height);
                                                return d;
                                            }
                                        }, null))
                                        .setIcon(R.drawable.ic_warning)
                                        .setPositiveButton(R.string.confirmar, new DialogInterface.OnClickListener(){

                                            @Override
                                            public void onClick(DialogInterface dialog, int which) {
                                                Intent intent1 = new Intent(context, TextPicker.class);
                                                intent1.putExtra("HINT", getString(R.string.motivo));
                                                intent1.putExtra("TITULO", getString(R.string.motivo_respuesta));
                                                intent1.putExtra("ID_EPI", epi.getString("IdEpiEpc"));
                                                startActivityForResult(intent1, RequestCodes.k_btnEstado10);

                                            }


                                        })
                                        .setNegativeButton(R.string.cancelar, new DialogInterface.OnClickListener()
                                        {
                                            @Override
                                            public void onClick(DialogInterface dialog, int which) {

                                                // UPDATE EPI
                                                // Actualizar
                                                epi.put("Presente", 1);
                                                epi.put("Error", "");

                                                int result = AppUtils.updateTableRow(epi, Documento.this.getString(R.string.TABLA_DOCUMENTOS_EPIS), context,false);
                                                if (result == 0) {
                                                    AppUtils.logAndToast(Documento.this.getString(R.string.registro_no_actualizado), context);
                                                }

                                                // Refrescamos...
                                                loadEpis();

                                            }
                                        })
                                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                                            @Override
                                            public void onCancel(DialogInterface dialog) {



                                                // UPDATE EPI
                                                // Actualizar
                                                epi.put("Presente", 1);
                                                epi.put("Error", "");
                                                int result =  AppUtils.updateTableRow(epi, Documento.this.getString(R.string.TABLA_DOCUMENTOS_EPIS), context,false);
                                                if(result == 0){
                                                    AppUtils.logAndToast(Documento.this.getString(R.string.registro_no_actualizado), context);
                                                }

                                                // Refrescamos...
                                                loadEpis();

                                            }
                                        })
                                        .show();




                            }
                        } else {
                            View layout = (View) buttonView.getTag(R.id.ID_TAG_ROW_VIEW);
                            TextView error = (TextView) layout.findViewById(R.id.tvError);
                            error.setVisibility(View.GONE);
                            // Actualizar
                            epi.put("Error", "");
                        }

                        // Non-manual rows only flip Presente. Manual rows are deleted on uncheck,
                        // and the deleted keys are saved to the delete table. Checking a manual
                        // row writes nothing and just reloads.
                        if (AppUtils.isNullOrEmpty(epi.getRaw("Manual")) || !epi.getString("Manual").equals("1")) {
                            epi.put("Presente", isChecked ? 1 : 0);
                            int r = AppUtils.updateTableRow(epi, Documento.this.getString(R.string.TABLA_DOCUMENTOS_EPIS), context,false);

                            if (r == 0) {
                                AppUtils.logAndToast(Documento.this.getString(R.string.registro_no_actualizado), context);
                            }
                        } else {
                            // Manual EPIs are deleted when unchecked instead of being updated
                            if (!isChecked) {
                                int deleted = DbUtils.deleteRows(Documento.this.getString(R.string.TABLA_DOCUMENTOS_EPIS), "IdEpiEpc = " + sqlLiteral(epi.getString("IdEpiEpc")) + " and IdDocumento = " + sqlLiteral(getDocumento().getString("IdDocumento")), DbUtils.getDatabase(context, Documento.this.getString(R.string.BDName)));
                                if (deleted > 0) {
                                    // Record the deleted row in the delete table
                                    AppUtils.saveRowByKeys(context, epi, Documento.this.getString(R.string.TABLA_DOCUMENTOS_EPIS_DELETE), false);
                                }
                            }
                            // The manual branch returns here. updateEpiCount is not called
                            // directly, but loadEpis refreshes the count.
                            loadEpis();
                            return;
                        }

                        // Actualizar el resumen
                        updateEpiCount();


                    }
                });
            }
            // The adapter is attached only once. Later loads just notify it of the refilled list.
            if (epiGrid != null && epiGrid.getAdapter() == null) {
                epiGrid.setAdapter(anomalyAdapter);
            }
            anomalyAdapter.notifyDataSetChanged();

            updateEpiCount();

            // The EPI photo file is named after the document id.
            if (epiPhotoView != null) {
                epiPhotoView.loadImageWithBar(getDocumento().getString("IdDocumento") + ".jpeg", getDocumento().getString("IdDocumento"), context, 50, "FotoEpis", getString(R.string.TABLA_DOCUMENTOS), progressBar2);
            }
        } catch (Exception ex) {
            // Any failure is reported to the user. epiList may already hold the new rows while the
            // count and photo were not refreshed.
            AppUtils.logAndToastError(ex, context);
        }
    }

    /**
     * Numbers are zero-padded to two digits, so 1 becomes "01" and 10 stays "10". A separator does
     * not advance the counter, so it shares the number of the item after it. For A, separator, B
     * the result is 01, 02, 02.
     */
    private void renumberPositions() {
        int pos = 1;
        for (Entity formato : formatList) {

            formato.put("PosicionFormato", AppUtils.repeat("0", 2 - (pos + "").length()) + pos);

            // Separators do not take a position number
            if (!formato.isTrue("esSeparador")) {
                pos++;
            }
        }
    }

    public void setSignatureView(IpkImageView signatureView) {
        imageView = signatureView;
    }

    /**
     * Questions are reloaded before the base refresh runs.
     */
    @Override
    public void reloadQuestions() {
        loadQuestions();
        super.reloadQuestions();
    }



    /**
     * Shows the exclude-minimum-operators option only when one of the document's PRPs has
     * HabilitarExcluirMinOperarios = 1.
     */
    public void loadExcluirMinOperarios() {
        ArrayList<Entity> docPRPs = DbUtils.queryRowList(Documento.this.context,
                "SELECT "
                        + " CASE IFNULL(prpi.TextoExcluirMinOperarios,'') WHEN '' THEN prp.TextoExcluirMinOperarios "
                        + " ELSE prpi.TextoExcluirMinOperarios END as TextoExcluirMinOperarios, "


                        + " CASE IfNull(dp.ExcluirMInOperarios,'') WHEN '' THEN 0" +
                        " ELSE dp.ExcluirMInOperarios END as ExcluirMinOperarios " +

                        " FROM " + getString(R.string.TABLA_DOCUMENTOS_PRPS) + " dp "
                        + "   INNER JOIN " + getString(R.string.TABLA_PRPS) + " prp ON prp.IdPrp = dp.IdPrp "
                        + " LEFT JOIN PRPs_Idiomas prpi on prpi.IdPrp = prp.IdPRp and prpi.IdIdioma = " + sqlLiteral(AppUtils.getCountryCode()) + " "
                        + " WHERE IdDocumento = " + sqlLiteral(getDocumento().getString("IDDocumento")) + " "
                        + " AND IfNull(prp.HabilitarExcluirMinOperarios,0) = 1");

        boolean visible = docPRPs != null && docPRPs.size() > 0;
        checkLayout = (LinearLayout) findViewById(R.id.lyOpcionExcluirMinOperarios);
        if (visible) {
            checkLayout.setVisibility(View.VISIBLE);

            if (checkLayout != null) {
                checkBox = (CheckBox) findViewById(R.id.chkExcluirNumMinOperarios);


                excluirTextView = (TextView) findViewById(R.id.tvTextoExcluirMinOperarios);

                if (excluirTextView != null) {
                    boolean first = true;
                    for (Entity docPRP : docPRPs) {
                        // Texts from several PRPs are joined with "/", for example "A/B".
                        excluirTextView.setText((first ? "" : excluirTextView.getText() + "/") + docPRP.getString("TextoExcluirMinOperarios"));

                        // The box is checked as soon as any PRP has the flag set. No branch here
                        // unchecks it.
                        if (checkBox != null && docPRP.isTrue("ExcluirMinOperarios")) {
                            // This runs before the change listener is attached below, so showing
                            // the stored state does not write it back.
                            checkBox.setChecked(true);
                            Documento.this.getIntent().putExtra("EXCLUIR_MIN_OPERARIO", true);
                        }
                        first = false;
                    }
                }

                if (checkBox != null) {
                    checkBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                        @Override
                        public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                            DbUtils.executeScript(Documento.this.context,
                                    "UPDATE " + Documento.this.getString(R.string.TABLA_DOCUMENTOS_PRPS) + " "
                                            + " SET ExcluirMinOperarios = " + (isChecked ? "1" : "0")
                                            + " WHERE IdDocumento = " + sqlLiteral(Documento.this.getDocumento().getString("IdDocumento")) + " ");

                            // The intent extra mirrors the stored flag so it can be read wherever
                            // this intent is used.
                            Documento.this.getIntent().putExtra("EXCLUIR_MIN_OPERARIO", isChecked);
                        }
                    });

                    if (excluirTextView != null) {
                        excluirTextView.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                // Tapping the label toggles the box, which fires the listener
                                // above and persists the change.
                                checkBox.setChecked(!checkBox.isChecked());

                            }
                        });
                    }
                }
            }
        } else {
            checkLayout.setVisibility(View.GONE);

        }
    }

    // Collects every pending validation message and selects the first tab that has one
    private String getValidationErrors() {
        String state = AppUtils.getEstadoCode(getDocumento(), context);
        // Documents in state "VB JT" or "VB ENC" skip every check, and the method returns "".
        if (!state.equals("VB JT") && !state.equals("VB ENC")) {
            // Question warnings only raise a dialog. They are not added to the returned text, so
            // they never count as errors.
            String preguntasWarnings = getTiempoMinimoTexto();
            if (!AppUtils.isNullOrEmpty(preguntasWarnings)) {
                AppUtils.showMessageDialog(context, getString(R.string.preguntas), preguntasWarnings,
                        R.drawable.ic_warning_accent);
            }
            StringBuilder builder = new StringBuilder();
            String datosGeneralesErrors = getDatosGeneralesWarning();
            String episErrors = getEpisValidationErrors();
            // Tasks, questions and risks form one group. Any one of them being non-empty takes the
            // same branch below.
            String tareasErrors = getTareasErrors() + validatePreguntas() + buildMissingInputMessage() + buildPhotoWarning() + getRiesgosErrors();
            String firmasOperariosErrors = buildFirmasMessage();
            String documentacionErrors = getFirmasWarning();
            String mapaErrors = buildLocationMessage();
            String firmaJefeTrabajoErrors = getFirmaJefeTrabajoErrors();
            String anomaliasErrors = getAnomaliasErrors();
            String charlaPreviaErrors = getObservacionesWarning();
            String operariosErrors = buildMinOperariosMessage();
            // The text order differs from the tab priority below. General data comes first and the
            // map and chief signature come last.
            StringBuilder result = builder.append(datosGeneralesErrors).append(episErrors).append(tareasErrors)
                    .append(firmasOperariosErrors).append(documentacionErrors).append(anomaliasErrors)
                    .append(charlaPreviaErrors).append(operariosErrors).append(mapaErrors)
                    .append(firmaJefeTrabajoErrors);
            // Priority order: general data, map, worker signatures, EPIs, tasks, chief signature,
            // documentation. Only the first non-empty group leads to a tab call. Anomalies,
            // previous talk and operator errors appear in the text but trigger no branch.
            if (!AppUtils.isNullOrEmpty(datosGeneralesErrors)) {
                tabLayout.getTabAt(0).select();
            } else if (!AppUtils.isNullOrEmpty(mapaErrors)) {
                tabLayout.getTabAt(1).select();
            } else if (!AppUtils.isNullOrEmpty(firmasOperariosErrors)) {
                tabLayout.getTabAt(3).select();
            } else if (!AppUtils.isNullOrEmpty(episErrors)) {
                tabLayout.getTabAt(2).select();
            } else if (!AppUtils.isNullOrEmpty(tareasErrors)) {
                tabLayout.getTabAt(4).select();
            } else if (!AppUtils.isNullOrEmpty(firmaJefeTrabajoErrors)) {
                tabLayout.getTabAt(4).select();
            } else if (!AppUtils.isNullOrEmpty(documentacionErrors)) {
                tabLayout.getTabAt(6).select();
            }
            return result.toString();
        }
        return "";
    }

    /**
     * The N/A flag hides the layout and the main button and shows the N/A button. The switch gets
     * a label only in the N/A case.
     */
    private void refreshAgenteDescargaVisibility() {
        boolean notApplicable = getDocumento().isTrue("NAAgenteDescarga");
        agenteDescargaLayout.setVisibility(notApplicable ? View.GONE : View.VISIBLE);
        agenteDescargaButton.setVisibility(notApplicable ? View.GONE : View.VISIBLE);
        naAgenteDescargaButton.setVisibility(!notApplicable ? View.VISIBLE : View.GONE);
        switchAgenteDescarga.setText(notApplicable ? getString(R.string.n_a_agente_descargo) : "");
    }

    // Drops the cached child tables when the children of the document were updated elsewhere
    private void checkChildrenUpdate(Entity updated) {
        // With no document loaded there is nothing to compare, so the method returns.
        if (getDocumento() == null) {
            return;
        }
        String idDocumento = getDocumento().getString("IdDocumento");
        boolean noUpdateDate = AppUtils.isNullOrEmpty(updated.getRaw("FechaUpdateHijos"));
        String empty = "";
        String newUpdateDate;
        if (!noUpdateDate) {
            newUpdateDate = updated.getString("FechaUpdateHijos");
        } else {
            newUpdateDate = "";
        }
        // A missing date on either side is compared as "", so null against empty never counts as a
        // change. When the stored and incoming dates are equal, nothing is purged.
        if (!(!AppUtils.isNullOrEmpty(getDocumento().getRaw("FechaUpdateHijos"))
                ? getDocumento().getString("FechaUpdateHijos") : empty).equals(newUpdateDate)) {
            for (String table : getString(R.string.TABLAS_DOCUMENTO).split(",")) {
                // These five tables keep their rows. Every other table listed in TABLAS_DOCUMENTO
                // loses all rows for this document.
                if (!table.equals(getString(R.string.TABLA_DOCUMENTOS))
                        && !table.equals(getString(R.string.TABLA_DOCUMENTOS_PRPS))
                        && !table.equals(getString(R.string.TABLA_DOCUMENTOS_RIESGOS_PRINCIPALES))
                        && !table.equals(getString(R.string.TABLA_DOCUMENTOS_TAREAS))
                        && !table.equals(getString(R.string.TABLA_AUDIOS))) {
                    DbUtils.deleteRows(table, " IdDocumento = " + DatabaseUtils.sqlEscapeString(idDocumento), context);
                }
                // audio rows are keyed by a file name that starts with the document id
                if (table.equals(getString(R.string.TABLA_AUDIOS))) {
                    // The pattern matches the id followed by an underscore and then anything.
                    DbUtils.deleteRows(table, " Audio LIKE " + AppUtils.likeAudiosOf(idDocumento), context);
                }
            }
            // The order matters. Local data is cleared first, then the new date is stored and
            // saved, and only then is the working copy replaced by a clone.
            AppUtils.deleteFilesContaining(idDocumento, context);
            getDocumento().put("FechaUpdateHijos", newUpdateDate);
            AppUtils.saveRowByKeys(context, getDocumento(), getString(R.string.TABLA_DOCUMENTOS), true);
            setDocumento(getDocumento().clone());
            // Resetting the CARGADAS and PULL flags makes the next tab selection ask the server
            // for its tables again, unless the tab is local only.
            getIntent().putExtra("ANOMALIAS_CARGADAS", false);
            getIntent().putExtra("OPERARIOS_CARGADOS", false);
            getIntent().putExtra("PREGUNTAS_CARGADAS", false);
            getIntent().putExtra("PULL_PREGUNTAS", false);
            getIntent().putExtra("PULL_ANOMALIAS", false);
            getIntent().putExtra("PULL_OPERARIOS", false);
            getIntent().putExtra("PULL_DOCUMENTACION", false);
            getIntent().putExtra("PULL_PROCEDIMIENTOS", false);
            getIntent().putExtra("PULL_TAREAS_EPIS", false);
            getIntent().putExtra("PULL_COORDINACION", false);
            // The reload runs after the flags are reset so that the current tab sees them.
            handleTabSelected(currentTab);
        }
    }

    // Lists the mandatory EPIs/EPCs that are not marked as present, plus the missing EPIs photo
    private String getEpisValidationErrors() {
        StringBuilder builder = new StringBuilder();
        // Two result sets are merged: EPIs that come from the document's PRPs and have no client,
        // and EPIs tied to a client. Codigo survives only when Manual is 0 or ''. A missing type
        // defaults to 4 and a missing priority to 1. The outer filter keeps rows whose Presente is
        // null or 0 and whose Codigo is 'O'. Both branches escape the document id with
        // sqlEscapeString.
        String sql = " SELECT * FROM (  SELECT IdDocumento, IdEpiEpc, Presente, Descripcion,  CASE Manual WHEN 0 THEN Codigo WHEN '' THEN Codigo  ELSE '' END as Codigo,  Tipo, IfNull(Presente,0) as SELEC, Manual, Error,IdCliente,CASE IfNull(IdCliente,'') WHEN '' THEN '' ELSE 'C' END as EpiCliente FROM  (  SELECT de.IdDocumento, de.IdEpiEpc, ee.Descripcion, de.Presente, min(Prioridad) Prioridad, IfNull(de.Manual,0) Manual, Error, de.IdCliente  FROM DocumentosPRPsEPIsEPCs de  INNER JOIN DocumentosPRPsPRPs dt on dt.IdDocumento = de.IdDocumento  INNER JOIN EPIsEPCs ee ON ee.IdEpiEpc = de.IdEpiEpc  LEFT JOIN PRPsEPIsEPCs AS te ON te.IdEPIsEPCs = Ifnull(de.IdEpiEpc,te.IdEPIsEPCs) AND te.IdPRP = IfNull(dt.IdPRP, te.IdPRP)  LEFT JOIN TiposEPIsEPCs tt ON tt.IdTipo = IfNull(te.IdTipo,4)  WHERE  IfNull(ee.Activo,0) = 1        and IfNull(de.IdCliente,'')=''        and de.IdDocumento = "
                + DatabaseUtils.sqlEscapeString(getDocumento().getString("IdDocumento"))
                + "  GROUP BY de.IdDocumento, de.IdEpiEpc, ee.Descripcion, de.Presente, de.Manual, Error, de.IdCliente  UNION  SELECT  de.IdDocumento, de.IdEpiEpc, ee.Descripcion, de.Presente, min(Prioridad) Prioridad, IfNull(de.Manual,0) Manual, Error, de.IdCliente                  FROM DocumentosPRPsEPIsEPCs de                      INNER JOIN EPIsEPCs ee ON ee.IdEpiEpc = de.IdEpiEpc                     INNER JOIN ClientesEPIsEPCs  cee on cee.IdCliente = de.IdCliente                     LEFT JOIN TiposEPIsEPCs tt ON tt.IdTipo = IfNull(cee.IdTipo,4)                       WHERE  IfNull(ee.Activo,0) = 1                                  and de.IdDocumento = "
                + DatabaseUtils.sqlEscapeString(getDocumento().getString("IdDocumento"))
                + "                        GROUP BY de.IdDocumento, de.IdEpiEpc, ee.Descripcion, de.Presente, de.Manual, Error, de.IdCliente  ) ee  INNER JOIN TiposEPIsEPCs tt ON IfNull(tt.Prioridad,1) = IfNull(ee.Prioridad,1)  ) q   WHERE SELEC = 0 and Codigo = 'O'";
        ArrayList list;
        try {
            list = DbUtils.queryRowList(DbUtils.getDatabase(context, getString(R.string.BDName)), sql);
        } catch (Exception e) {
            AppUtils.logAndToastError(e, context);
            list = null;
        }
        if (list != null) {
            for (Entity epi : (ArrayList<Entity>) list) {
                builder.append("\u00b7 ");
                builder.append(epi.getString("Descripcion"));
                builder.append(" es OBLIGATORIO\n\t");
            }
        }
        if (AppUtils.isNullOrEmpty(getDocumento().getString("FotoEpis"))) {
            builder.append("\u00b7 ");
            builder.append(getString(R.string.texto_foto_epis));
            builder.append("\n\t");
        }
        // The heading is added only when at least one line exists, so no errors still gives "".
        // Example: " - EPIs/EPCs:\n\t· Casco es OBLIGATORIO\n\t".
        builder.insert(0, AppUtils.isNullOrEmpty(builder.toString()) ? "" : " - EPIs/EPCs:\n\t");
        return builder.toString();
    }

    /**
     * Same rule as the agent visibility, driven by NACoorMMCargas.
     */
    private void refreshCoordMmCargasVisibility() {
        boolean notApplicable = getDocumento().isTrue("NACoorMMCargas");
        coordMmCargasLayout.setVisibility(notApplicable ? View.GONE : View.VISIBLE);
        coordMmCargasButton.setVisibility(notApplicable ? View.GONE : View.VISIBLE);
        naCoordMmCargasButton.setVisibility(!notApplicable ? View.VISIBLE : View.GONE);
        coordMmCargasSwitch.setText(notApplicable ? getString(R.string.n_a_coord_mm_cargas) : "");
    }

    private void updateOperariosCount() {
        // Zero or one operator row selects mode 1, and two or more select mode 2.
        if (DbUtils.countRows(getString(R.string.TABLA_DOCUMENTOS_OPERARIOS),
                " IdDocumento = " + DatabaseUtils.sqlEscapeString(getDocumento().getString("IdDocumento")), context) <= 1) {
            setOperariosMode(1);
        } else {
            setOperariosMode(2);
        }
        refreshOperariosView();
    }

    // Checks that the work chief signature exists locally and, when online, that it was uploaded
    private String getFirmaJefeTrabajoErrors() {
        String message;
        // The expected file is "JT" + IdJefeTrabajo + IdDocumento + ".jpeg", e.g. "JT" + "123" +
        // "45" gives "JT12345.jpeg".
        if (!AppUtils.fileExistsInternal("JT" + getDocumento().getString("IdJefeTrabajo")
                + getDocumento().getString("IdDocumento") + ".jpeg", context)) {
            message = getString(R.string.falta_firma_mando_brigada);
        } else {
            message = "";
        }
        // The upload check runs only when all of these hold: the call is not silent, the app is
        // online, the local file exists, the current user is the work chief, and the document is
        // open.
        if (!isSilent() && !AppUtils.isUploadServiceRunning(context) && message.length() == 0
                && getDocumento().getString("IdJefeTrabajo").equals(UserSession.getDni(context))
                && AppUtils.hasLocalData(getDocumento())) {
            Entity result = DbUtils.queryFirstRow(context,
                    "SELECT count(*) as cuenta FROM " + getString(R.string.TABLA_DOCUMENTOS)
                    + " WHERE  IfNull(ImagenSubida,0) = 0  AND IfNull(TieneFirmaJT,0) = 1 and IdDocumento = "
                    + DatabaseUtils.sqlEscapeString(getDocumento().getString("IdDocumento")));
            // A non-zero count means the row says a chief signature exists but its image is not
            // uploaded. A null result leaves the message empty.
            if (result != null && !result.getString("cuenta").equals("0")) {
                message = getString(R.string.firma_mando_brigada_no_subida);
            }
        }
        return message;
    }

    /**
     * Same rule as the agent visibility, driven by NAJTDescarga.
     */
    private void refreshJtDescargaVisibility() {
        boolean notApplicable = getDocumento().isTrue("NAJTDescarga");
        jtDescargaLayout.setVisibility(notApplicable ? View.GONE : View.VISIBLE);
        jtDescargaButton.setVisibility(notApplicable ? View.GONE : View.VISIBLE);
        naJtDescargaButton.setVisibility(!notApplicable ? View.VISIBLE : View.GONE);
        lefeDescargoSwitch.setText(notApplicable ? getString(R.string.n_a_lefe_descargo) : "");
    }

    // Saves the tab being left, then loads the new tab locally or requests its tables from the server
    private void handleTabSelected(TabLayout.Tab tab) {
        // Every tab view must carry the ID_TAG_TAG_NAME tag; without it toString() throws a
        // NullPointerException.
        String tagName = ((ViewGroup) tab.getCustomView()).getTag(R.id.ID_TAG_TAG_NAME).toString();
        String where = " IdDocumento = " + DatabaseUtils.sqlEscapeString(getDocumento().getString("IdDocumento"));
        EntityList tables = new EntityList();
        try {
            // A failure to change orientation is only logged and does not stop the tab change.
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR);
        } catch (Exception e) {
            AppUtils.logException(e, context);
        }
        TabLayout.Tab previousTab = currentTab;
        if (previousTab != null) {
            // Data is saved only when leaving TAREAS_EPIS or DATOS_GENERALES.
            if (((ViewGroup) previousTab.getCustomView()).getTag(R.id.ID_TAG_TAG_NAME).toString()
                    .equals("TAREAS_EPIS") || ((ViewGroup) currentTab.getCustomView()).getTag(R.id.ID_TAG_TAG_NAME)
                    .toString().equals("DATOS_GENERALES")) {
                // General data is committed unless the target is DATOS_GENERALES itself.
                if (!tagName.equals("DATOS_GENERALES")) {
                    refreshDocument(true);
                }
                // Tasks and EPIs are committed unless the target is TAREAS_EPIS. The commit is
                // also skipped when going from DATOS_GENERALES to MAPA.
                if (!tagName.equals("TAREAS_EPIS") && (!((ViewGroup) currentTab.getCustomView())
                        .getTag(R.id.ID_TAG_TAG_NAME).toString().equals("DATOS_GENERALES")
                        || !tagName.equals("MAPA"))) {
                    saveSelectedTasks();
                }
            }
            // An editable document can enter PREGUNTAS only once the previous talk and operator
            // checks pass. The heading is removed first so that it alone does not count as an
            // error.
            if (tagName.equals("PREGUNTAS") && isActive()) {
                String charlaPreviaErrors = getObservacionesWarning()
                        .replace("- " + getString(R.string.charla_previa), "");
                if (!AppUtils.isNullOrEmpty(charlaPreviaErrors)) {
                    AppUtils.showMessageDialog(context, getString(R.string.charla_previa),
                            getString(R.string.msg_validacion_charlaprevia),
                            R.drawable.ic_danger);
                }
                String operariosErrors = buildMinOperariosMessage();
                if (!AppUtils.isNullOrEmpty(operariosErrors)) {
                    AppUtils.showMessageDialog(context, getString(R.string.operarios), operariosErrors,
                            R.drawable.ic_danger);
                }
                if (!AppUtils.isNullOrEmpty(operariosErrors) || !AppUtils.isNullOrEmpty(charlaPreviaErrors)) {
                    tabLayout.getTabAt(3).select();
                    // This return leaves currentTab unchanged and loads nothing for PREGUNTAS.
                    return;
                }
            }
            ((ViewGroup) currentTab.getCustomView()).getTag(R.id.ID_TAG_TAG_NAME).toString().equals("OPERARIOS");
        }
        // currentTab is updated only after the guards above have passed, so the next call sees
        // this tab as the one being left.
        updateTabStyle(tab);
        currentTab = tab;
        if (tagName.equals("MAPA")) {
            try {
                // Map load errors are logged, and the map visibility is still set below.
                enableMyLocation(false);
            } catch (Exception e) {
                AppUtils.logException(e, context);
            }
        }
        // The map is shown only on the MAPA tab and hidden on every other tab.
        setMapVisible(tagName.equals("MAPA"));
        if (tagName.equals("TAREAS_EPIS")) {
            // While the PULL flag is false and the tab is not local only, the tab's tables are
            // requested from the server. Otherwise they load from the local database. When the
            // matching Tiene flag is false, nothing is requested and nothing is loaded locally.
            if (!getIntent().getBooleanExtra("PULL_TAREAS_EPIS", false) && !isLocalFlagSet(tagName)) {
                if (getDocumento().isTrue("TieneEPIs")) {
                    Entity tareas = new Entity();
                    tareas.put("Tabla", getString(R.string.TABLA_DOCUMENTOS_TAREAS));
                    tareas.put("Ids",
                            AppUtils.getDistinctValuesJson(context, getString(R.string.TABLA_DOCUMENTOS_TAREAS), "IdTarea", where));
                    Entity epis = new Entity();
                    epis.put("Tabla", getString(R.string.TABLA_DOCUMENTOS_EPIS));
                    epis.put("Ids",
                            AppUtils.getDistinctValuesJson(context, getString(R.string.TABLA_DOCUMENTOS_EPIS), "IdEpiEpc", where));
                    tables.add(epis);
                }
            } else {
                loadTasks();
                loadEpis();
            }
        }
        if (tagName.equals("PREGUNTAS")) {
            if (!getIntent().getBooleanExtra("PULL_PREGUNTAS", false) && !isLocalFlagSet(tagName)) {
                if (getDocumento().isTrue("TienePreguntas")) {
                    Entity preguntas = new Entity();
                    preguntas.put("Tabla", getString(R.string.TABLA_DOCUMENTOS_PREGUNTAS));
                    preguntas.put("Ids",
                            AppUtils.getDistinctValuesJson(context, getString(R.string.TABLA_DOCUMENTOS_PREGUNTAS),
                            "IdPregunta", where));
                    tables.add(preguntas);
                }
            } else {
                // true is passed only on the first load after the flag was cleared. The flag is
                // then set so later visits pass false.
                refreshQuestions(!getIntent().getBooleanExtra("PREGUNTAS_CARGADAS", false));
                getIntent().putExtra("PREGUNTAS_CARGADAS", true);
            }
        }
        if (tagName.equals("OPERARIOS")) {
            if (!getIntent().getBooleanExtra("PULL_OPERARIOS", false) && !isLocalFlagSet(tagName)) {
                if (getDocumento().isTrue("TieneOperarios")) {
                    Entity operarios = new Entity();
                    operarios.put("Tabla", getString(R.string.TABLA_DOCUMENTOS_OPERARIOS));
                    operarios.put("Ids",
                            AppUtils.getDistinctValuesJson(context, getString(R.string.TABLA_DOCUMENTOS_OPERARIOS),
                            "IdOperario", where));
                    tables.add(operarios);
                }
            } else {
                // Same first-load rule as PREGUNTAS, driven by OPERARIOS_CARGADOS.
                refreshOperarios(!getIntent().getBooleanExtra("OPERARIOS_CARGADOS", false));
                getIntent().putExtra("OPERARIOS_CARGADOS", true);
            }
        }
        if (tagName.equals("COORDINACION")) {
            if (!getIntent().getBooleanExtra("PULL_COORDINACION", false) && !isLocalFlagSet(tagName)) {
                if (getDocumento().isTrue("TieneCoordEmpresa")) {
                    Entity coordinacion = new Entity();
                    coordinacion.put("Tabla", getString(R.string.TABLA_DOCUMENTOS_COORDINACION_EMPRESARIAL));
                    coordinacion.put("Ids",
                            AppUtils.getDistinctValuesJson(context,
                            getString(R.string.TABLA_DOCUMENTOS_COORDINACION_EMPRESARIAL),
                            "IdCoordinacion", where));
                    tables.add(coordinacion);
                }
            } else {
                loadEmpresas();
            }
        }
        if (tagName.equals("ANOMALIAS")) {
            if (!getIntent().getBooleanExtra("PULL_ANOMALIAS", false) && !isLocalFlagSet(tagName)) {
                if (getDocumento().isTrue("TieneObservaciones")) {
                    Entity anomalias = new Entity();
                    anomalias.put("Tabla", getString(R.string.TABLA_DOCUMENTOS_ANOMALIAS));
                    anomalias.put("Ids",
                            AppUtils.getDistinctValuesJson(context, getString(R.string.TABLA_DOCUMENTOS_ANOMALIAS),
                            "IdAnomalia", where));
                    tables.add(anomalias);
                    // Correcting profiles and photos are requested with an empty id list "[]",
                    // unlike the tables sent with local ids.
                    Entity perfilesCorrectores = new Entity();
                    perfilesCorrectores.put("Tabla",
                            getString(R.string.TABLA_DOCUMENTOS_ANOMALIAS_PERFILES_CORRECTORES));
                    perfilesCorrectores.put("Ids", "[]");
                    tables.add(perfilesCorrectores);
                }
                if (getDocumento().isTrue("TieneObservacionesFotos")) {
                    Entity fotos = new Entity();
                    fotos.put("Tabla", getString(R.string.TABLA_DOCUMENTOS_ANOMALIAS_FOTOS));
                    fotos.put("Ids", "[]");
                    tables.add(fotos);
                }
            } else {
                // Same first-load rule, driven by ANOMALIAS_CARGADAS.
                refreshAnomalias(!getIntent().getBooleanExtra("ANOMALIAS_CARGADAS", false));
                getIntent().putExtra("ANOMALIAS_CARGADAS", true);
            }
        }
        if (tagName.equals("PROCEDIMIENTOS")) {
            if (!getIntent().getBooleanExtra("PULL_PROCEDIMIENTOS", false) && !isLocalFlagSet(tagName)) {
                if (getDocumento().isTrue("TieneProcedimientos")) {
                    Entity procedimientos = new Entity();
                    procedimientos.put("Tabla", getString(R.string.TABLA_DOCUMENTOS_PROCEDIMIENTOS));
                    procedimientos.put("Ids",
                            AppUtils.getDistinctValuesJson(context, getString(R.string.TABLA_DOCUMENTOS_PROCEDIMIENTOS),
                            "IdProcedimiento", where));
                    tables.add(procedimientos);
                }
            } else {
                loadProcedures();
            }
        }
        // The documentation list sits on the procedures tab (tagged PROCEDIMIENTOS).
        if (tagName.equals("PROCEDIMIENTOS")) {
            if (!getIntent().getBooleanExtra("PULL_DOCUMENTACION", false) && !isLocalFlagSet(tagName)) {
                if (getDocumento().isTrue("TieneDocumentacion")) {
                    Entity documentacion = new Entity();
                    documentacion.put("Tabla", getString(R.string.TABLA_DOCUMENTOS_DOCUMENTACION));
                    documentacion.put("Ids",
                            AppUtils.getDistinctValuesJson(context, getString(R.string.TABLA_DOCUMENTOS_DOCUMENTACION),
                            "IdDocumentacion", where));
                    tables.add(documentacion);
                }
            } else {
                loadDocumentacion();
            }
        }
        if (tagName.equals("DATOS_GENERALES")) {
            // General data needs no Tiene flag. Options and weather alerts are always requested
            // when pulling.
            if (!getIntent().getBooleanExtra("PULL_DATOS_GENERALES", false) && !isLocalFlagSet(tagName)) {
                Entity opciones = new Entity();
                opciones.put("Tabla", getString(R.string.TABLA_DOCUMENTOS_PRPS_OPCIONES));
                opciones.put("Ids",
                        AppUtils.getDistinctValuesJson(context, getString(R.string.TABLA_DOCUMENTOS_PRPS_OPCIONES), "IdOpcion",
                        where));
                tables.add(opciones);
                Entity alertas = new Entity();
                alertas.put("Tabla", getString(R.string.TABLA_DOCUMENTOS_ALERTAS_METEOROLOGICAS));
                alertas.put("Ids", "[]");
                tables.add(alertas);
            } else {
                loadPrpOpciones();
            }
        }
        // Local-only tabs never start a task, even if tables were collected.
        if (isLocalFlagSet(tagName)) {
            return;
        }
        // No task is started when no table needs to be requested.
        if (tables.size() == 0) {
            return;
        }
        TaskParams params = new TaskParams();
        // The request inherits this activity's silent mode.
        params.setFinished(isSilent());
        params.setNote(getDocumento().getString("IdDocumento"));
        params.setAction(getString(R.string.GET_DATOS_DOCUMENTO));
        params.setRelatedEntities(tables);
        params.setListener(this);
        params.setContext(getApplicationContext());
        params.setProgressBar(progressBar);
        // The tab name travels with the request as its tag.
        params.setStateName(tagName);
        AppUtils.runAsyncTask(params);
    }

    /**
     * The force flag is used only when the map already exists. The asynchronous request does not
     * carry it along.
     */
    @SuppressLint("MissingPermission")
    private void enableMyLocation(boolean force) {
        if (map != null) {
            map.setMyLocationEnabled(force);
        } else {
            // Map not ready yet: request it asynchronously
            mapFragment.getMapAsync(this);
        }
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
        String sql = "INSERT INTO " + getString(R.string.TABLA_DOCUMENTOS_PREGUNTAS_DELETE) + " (IdDocumento,IdPregunta)  SELECT IdDocumento, IdPregunta FROM " + getString(R.string.TABLA_DOCUMENTOS_PREGUNTAS) + " dp  WHERE IdDocumento = " + sqlLiteral(getDocumento().getString("IdDocumento")) + "  and IdPregunta in (Select IdPregunta from Preguntas Where IdTipo = " + (tipo == 1 ? 2 : 1) + ")  and not exists (Select IdPregunta from " + getString(R.string.TABLA_DOCUMENTOS_PREGUNTAS_DELETE) + " dpd  where dpd.IdPregunta = dp.IdPregunta and dpd.IdDocumento = " + sqlLiteral(getDocumento().getString("IdDocumento")) + ")";
        String sqlDelete = "DELETE FROM " + getString(R.string.TABLA_DOCUMENTOS_PREGUNTAS) + "  WHERE IdDocumento = " + sqlLiteral(getDocumento().getString("IdDocumento")) + "  and IdPregunta in (Select IdPregunta from Preguntas Where IdTipo = " + (tipo != 1 ? 1 : 2) + ")";
        // Grouped per question: a question linked to more than one of the document's PRPs gets
        // IdPrp -1, so PRPs 4 and 7 give -1 while PRP 4 alone gives 4. Categoria comes from one of
        // the grouped rows. NOT EXISTS keeps questions already on the document from being inserted
        // twice.
        String sqlInsert = "INSERT INTO " + getString(R.string.TABLA_DOCUMENTOS_PREGUNTAS) + "(IdDocumento, IdPregunta, IdPrp, FechaUpdate, LocationUpdate, Categoria)" +
                "  SELECT " + sqlLiteral(getDocumento().getRaw("IdDocumento")) + ", pp.IdPregunta, CASE WHEN COUNT(pr.IdPrp)>1 THEN -1 ELSE pr.IdPrp END AS IdPrp, " + sqlLiteral(AppUtils.getCurrentTimestamp()) + ", " + sqlLiteral(AppUtils.getLocationString(context)) + ", pr.Categoria " +
                " FROM Preguntas pp " +
                " INNER JOIN PRPsPreguntas pr on pr.IdPregunta = pp.IdPregunta " +
                " INNER JOIN DocumentosPRPsPRPs dp on dp.IdPRp = pr.IdPrp " +
                " WHERE dp.IdDocumento = " + sqlLiteral(getDocumento().getRaw("IdDocumento")) + " AND " +
                " pp.IdTipo = " + tipo + " " +
                " AND NOT EXISTS(Select IdPregunta from " + getString(R.string.TABLA_DOCUMENTOS_PREGUNTAS) + " q" +
                "  WHERE q.IdDocumento = " + sqlLiteral(getDocumento().getRaw("IdDocumento")) +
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
        viewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageSelected(int position) {
              // Skips positions with no matching tab, and the case where there is no tab layout.
              if (tabLayout != null && tabLayout.getTabAt(position) != null) {
                  saveRecord(false, false, false);
                  tabLayout.getTabAt(position).select();
                  handleTabSelected(tabLayout.getTabAt(position));
              }
            }

            @Override
            public void onPageScrollStateChanged(int i) {
            }

            @Override
            public void onPageScrolled(int i, float v, int i1) {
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
            tabLayout.addTab(tabLayout.newTab().setText(R.string.datos_generales).setCustomView(contentLayout));
            tabLayout.addTab(tabLayout.newTab().setText(R.string.ubicacion).setCustomView(layoutU0));
            tabLayout.addTab(tabLayout.newTab().setText(R.string.epis).setCustomView(panelP0));
            tabLayout.addTab(tabLayout.newTab().setText(R.string.operarios).setCustomView(loader));
            tabLayout.addTab(tabLayout.newTab().setText(R.string.preguntas).setCustomView(panelQ0));
            tabLayout.addTab(tabLayout.newTab().setText(R.string.observaciones).setCustomView(layout));
            tabLayout.addTab(tabLayout.newTab().setText(R.string.coordinacion_empresas).setCustomView(alertasLayout));
            tabLayout.addTab(tabLayout.newTab().setText(R.string.documentacion).setCustomView(documentacionLayout));

            tabLayout.setSelectedTabIndicatorHeight(15);
            // Scrollable tabs
            tabLayout.setTabMode(TabLayout.MODE_SCROLLABLE);

            // Listen for tab select events
            tabLayout.addOnTabSelectedListener(new TabLayout.OnTabSelectedListener() {
                @Override
                public void onTabSelected(final TabLayout.Tab tab) {
                    // Display main content corresponding to the tab selected
                    if (tab != null) {
                        // save selected toc index
                        getIntent().putExtra("tabIndex", tab.getPosition());
                        updateFabs(tab);
                        if (viewPager != null) {
                            // The pager follows the tab here, while the pager listener in
                            // setupPager moves the tab to follow the page. Both must use the same
                            // indexes.
                            viewPager.setCurrentItem(tab.getPosition());
                        }
                    }
                }

                @Override
                public void onTabUnselected(TabLayout.Tab tab) {

                }

                @Override
                public void onTabReselected(TabLayout.Tab tab) {
                    // Lets do nothing
                }
            });
            getIntent().getIntExtra("tabIndex", 0);
            tabLayout.getTabAt(getIntent().getIntExtra("tabIndex", 0)).select();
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
        if (!DbUtils.hasRecords(tabla, "IdDocumentacion = " + sqlLiteral(rawDocumentacion) +
                "  AND IdDocumento = " + sqlLiteral(getDocumento().getString("IdDocumento")), context))
        {
            sql = "INSERT INTO " + tabla +
                "  (IdDocumento, IdDocumentacion, FechaInicioLectura, FechaUpdate, LocationUpdate)" +
                "  VALUES ("
                + sqlLiteral(getDocumento().getString("IdDocumento")) + ","
                + sqlLiteral(rawDocumentacion) + "," +
                sqlLiteral(timestamp) + "," +
                sqlLiteral(timestamp) + "," +
                sqlLiteral(location) +
                ")";
        }
        else {
            sql = "UPDATE " + tabla +
                "  SET FechaInicioLectura = " + sqlLiteral(timestamp) + ", " +
                " FechaFinLectura = '', " +
                " FechaUpdate = " + sqlLiteral(timestamp) + ", " +
                " LocationUpdate = " + sqlLiteral(location) +
                "  WHERE IdDocumentacion = " + sqlLiteral(rawDocumentacion) +
                "  AND IdDocumento = " + sqlLiteral(getDocumento().getString("IdDocumento"));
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
        String listaRiesgos = AppUtils.joinFieldValues(DbUtils.queryRowList(context, " Select IdRiesgoPrincipal from " + getString(R.string.TABLA_DOCUMENTOS_RIESGOS_PRINCIPALES) + " where IdDocumento = " + sqlLiteral(idDoc)), "IdRiesgoPrincipal");
        String listaTareas = AppUtils.joinFieldValues(DbUtils.queryRowList(context, "SELECT IdTarea from " + getString(R.string.TABLA_DOCUMENTOS_TAREAS) + " Where IdDocumento = " + sqlLiteral(idDoc)), "IdTarea");
        String listaPrps = AppUtils.joinFieldValues(DbUtils.queryRowList(context, "SELECT IdPrp from " + getString(R.string.TABLA_DOCUMENTOS_PRPS) + " Where IdDocumento = " + sqlLiteral(idDoc) + " "), "IdPrp");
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
                            new AlertDialog.Builder(context).setTitle(R.string.visto_bueno_correcto).setMessage(getDocumento().isTrue("Finalizado") ? R.string.permiso_pasa_historico : R.string.permiso_pasa_pendientes).setIcon(R.drawable.ic_info_accent).setPositiveButton(R.string.aceptar, null).show();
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
                                setRequestedOrientation(getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE ? ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE : ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
                            } catch (Exception ex) {
                                AppUtils.logException(ex, context);
                            }

                            Intent intent = new Intent(getApplicationContext(), FirmaPicker.class);

                            intent.putExtra("TITULO", getString(R.string.recogida_firma));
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
                        checkChildrenUpdate(documento);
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
                pullAudios(getDocumento().getString("IdDocumento"));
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
                    loadDocumentacion();

                    updatePendingWarning(tabLayout.getTabAt(7));
                } else if (stateName.equals("ANOMALIAS")) {
                    getIntent().putExtra("PULL_ANOMALIAS", true);

                    loadAnomalias();

                    updatePendingWarning(tabLayout.getTabAt(5));
                } else if (stateName.equals("DATOS_GENERALES")) {
                    getIntent().putExtra("PULL_DATOS_GENERALES", true);

                    loadPrpOpciones();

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
            pushDatosDefault();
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

            pushImagenes();
        }

        if (data.getAction().equals(getString(R.string.PUSH_LOG_RESPUESTAS_CRITICAS))) {
            putVbsPendientes();
        }

        if (data.getAction().equals(getString(R.string.PUT_VBS_PENDIENTES))) {
            uploadAudio();
        }

        if (data.getAction().equals(getString(R.string.PUSH_IMAGENES))) {
            pushDocumentos();
        }

        if (data.getAction().equals(getString(R.string.PUSH_DOCUMENTOS))) {
            pushLogRespuestasCriticas();
        }

        if (data.getAction().equals(getString(R.string.UPLOAD_AUDIO))) {
            deleteAudio();
        }

        if (data.getAction().equals(getString(R.string.GET_ALERTAS_AEMET)) && map != null) {
            refreshMap();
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
            updateAlertIcon(menu);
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
        if (androidx.core.content.ContextCompat.checkSelfPermission(this, "android.permission.ACCESS_FINE_LOCATION") != PackageManager.PERMISSION_GRANTED && androidx.core.content.ContextCompat.checkSelfPermission(this, "android.permission.ACCESS_COARSE_LOCATION") != PackageManager.PERMISSION_GRANTED) {
            AppUtils.requestAppPermissions(this, RequestCodes.locationPermissionRequest);
        } else {
            map.setMyLocationEnabled(true);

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

            map.setOnMapClickListener(new GoogleMap.OnMapClickListener() {
                @Override
                public void onMapClick(LatLng latLng) {
                    // Input is ignored once the activity is no longer active.
                    if (isActive()) {
                        latitude = latLng.latitude;
                        longitude = latLng.longitude;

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

            map.setOnMapLoadedCallback(new GoogleMap.OnMapLoadedCallback() {
                @Override
                public void onMapLoaded() {
                    // busy is set before zooming.
                    busy = true;

                    zoomToMarkers();
                }
            });
            // The weather alerts are downloaded once the map is ready; on their arrival the map is
            // redrawn so checkWeatherAlerts sees them
            getAlertasAemet();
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
            saveDocumento(false /* a save never closes the screen */);

            // The timestamped message and the return happen only when salvandoRecord is false.
            if (!salvandoRecord) {
                if (toast) {
                    AppUtils.showErrorSnackbar(rootLayout, getString(R.string.registro_actualizado) + " " + AppUtils.getCurrentTimestamp());
                }

                if (volver) {
                    goBack();
                }
            }

            return;
        }

        if (action.equals("INSERT")) {
            saveDocument(false /* a save never closes the screen */);

            // Same rule as UPDATE: the message and the return happen only when salvandoRecord is
            // false.
            if (!salvandoRecord) {
                if (toast) {
                    AppUtils.showErrorSnackbar(rootLayout, getString(R.string.registro_actualizado) + " " + AppUtils.getCurrentTimestamp());
                }

                if (volver) {
                    goBack();
                }
            }

            return;
        }
    }

    /**
     * Views are null-checked before listeners are attached, so each one may be missing from the
     * layout. The exception is fabAdd, which is used directly and must be bound before this runs.
     */
    private void setupListeners() {
        if (findViewById(R.id.btnAccesoAlertasAemet) != null) {
            findViewById(R.id.btnAccesoAlertasAemet).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // startActivity throws ActivityNotFoundException if no app on the device can
                    // open web links.
                    startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://www.aemet.es/es/eltiempo/prediccion/avisos")));
                }
            });
        }
        if (avisosButton != null) {
            avisosButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    openEditDocumento();
                }
            });
        }
        if (centrarLatLngLayout != null) {
            centrarLatLngLayout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    if (map != null) {
                        // Recentres the map on the document's stored coordinates.
                        map.animateCamera(CameraUpdateFactory.newLatLngZoom(new LatLng(latitud, longitud), map.getCameraPosition().zoom));
                    }
                }
            });
        }
        if (centrarLayout != null) {
            centrarLayout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    if (map != null) {
                        // Recentres on the device's current coordinates rather than the
                        // document's.
                        map.animateCamera(CameraUpdateFactory.newLatLngZoom(new LatLng(latitudActual, longitudActual), map.getCameraPosition().zoom));
                    }
                }
            });
        }

        if (btnActualizarUltimaUbicacion != null) {
            btnActualizarUltimaUbicacion.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // The last location changes only on editable documents and only after the user
                    // confirms. Cancel does nothing.
                    if (isActive()) {
                        (new AlertDialog.Builder(context))
                                .setTitle(R.string.ultima_ubicacion)
                                .setMessage(R.string.preg_actualizar_ultima_ubicacion)
                                .setPositiveButton(R.string.aceptar, new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        AppUtils.updateLocationAsync(getDocumento().getString("IdDocumento"), context);
                                        refreshMap();
                                    }
                                })
                                .setNegativeButton(R.string.cancelar, new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                    }
                                })
                                .show();
                    }
                }
            });
        }
        if (rootLayout != null) {
            rootLayout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    collapsibleContent.setVisibility(collapsibleContent.getVisibility() == View.VISIBLE ? View.GONE : View.VISIBLE);
                    // The icon reads the visibility after it has changed, so it always matches the
                    // new state.
                    imageView2.setBackgroundResource(collapsibleContent.getVisibility() == View.VISIBLE ? R.drawable.ic_contraer : R.drawable.ic_expandir);
                }
            });
        }
        if (iconSwitch != null) {

            iconSwitch.setCheckedChangeListener(new IconSwitch.CheckedChangeListener() {
                @Override
                public void onCheckChanged(IconSwitch.Checked current) {
                    // The RIGHT position means silent (offline) mode. The choice is also written
                    // into the intent's OFFLINE extra, so later reads of the intent see the same
                    // mode.
                    setSilent(current.equals(IconSwitch.Checked.RIGHT));
                    getIntent().putExtra("OFFLINE", current.equals(IconSwitch.Checked.RIGHT));
                    // The message wraps the mode word in bold markup tags.
                    AppUtils.showErrorSnackbar(iconSwitch, getString(R.string.modo) + " <b>" + (isSilent() ? getString(R.string.desconectado) : getString(R.string.conectado)) + "</b> " + getString(R.string.activo));
                }
            });
        }
        if (grabadoraLayout != null) {
            grabadoraLayout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    if (getDocumento() != null) {
                        Intent intent = new Intent(getApplicationContext(), GrabadoraSonidos.class);
                        intent.putExtra("IdDocumento", getDocumento().getString("IdDocumento"));
                        // The recorder is told whether it may record, based on whether the
                        // document is editable.
                        intent.putExtra("PUEDE_GRABAR", isActive());
                        startActivityForResult(intent, Constants.REQUEST_GRABADORA);
                    }
                }
            });
        }
        if (switchSinEncargado != null) {
            switchSinEncargado.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton compoundButton, boolean b) {
                    // Without a loaded document the switch still flips on screen, but nothing is
                    // stored and the visibility is not updated.
                    if (getDocumento() == null) return;
                    // The stored flag is inverted: a checked switch stores SinEncargado = 0 and an
                    // unchecked one stores 1.
                    getDocumento().put("SinEncargado", !b ? 1 : 0);
                    updateEncargadoVisibility();
                }
            });
        }
        // Switching a role to "not applicable" removes its operator from the document unless it is the work manager
        if (swNAJefeTETBT != null) {
            swNAJefeTETBT.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton compoundButton, boolean b) {
                    if (getDocumento() == null) return;
                    // The stored flag is the inverse of the switch: checked stores 0 and unchecked
                    // stores 1.
                    getDocumento().put("NAJefeTETBT", !b ? 1 : 0);
                    // This looks up this document's operator row for the role's DNI, and only the
                    // first match is used. The lookup and the removal run on every toggle, in
                    // either direction.
                    Entity operario = DbUtils.queryFirstRow(context, "Select * From " + (getString(R.string.TABLA_DOCUMENTOS_OPERARIOS)) + "   Where Dni = " + sqlLiteral(getDocumento().getString("IdJefeTETBT")) + "  and IdDocumento = " + sqlLiteral(getDocumento().getString("IdDocumento")));
                    // A person who is also the work manager (IdJefeTrabajo) keeps their operator
                    // row, because that row also backs the work-manager role.
                    if (operario != null && !getDocumento().getString("IdJefeTETBT").equals(getDocumento().getString("IdJefeTrabajo")))
                        deleteOperario(operario);

                    updateJefeTetBtVisibility();
                }
            });
        }
        if (swNAJTOperadorLocal != null) {
            swNAJTOperadorLocal.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton compoundButton, boolean b) {
                    if (getDocumento() == null) return;
                    getDocumento().put("NAJTOperadorLocal", !b ? 1 : 0);
                    // Same rule as the TETBT chief, applied to IdOperarioLocal.
                    Entity operario = DbUtils.queryFirstRow(context, "Select * From " + (getString(R.string.TABLA_DOCUMENTOS_OPERARIOS)) + "   Where Dni = " + sqlLiteral(getDocumento().getString("IdOperarioLocal")) + "  and IdDocumento = " + sqlLiteral(getDocumento().getString("IdDocumento")));
                    if (operario != null && !getDocumento().getString("IdOperarioLocal").equals(getDocumento().getString("IdJefeTrabajo")))
                        deleteOperario(operario);

                    updateOperadorLocalVisibility();
                }
            });
        }
        if (coordMmCargasSwitch != null) {

            coordMmCargasSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton compoundButton, boolean b) {
                    if (getDocumento() == null) return;
                    getDocumento().put("NACoorMMCargas", !b ? 1 : 0);
                    // Same rule, applied to IdCoorMMCargas.
                    Entity operario = DbUtils.queryFirstRow(context, "Select * From " + (getString(R.string.TABLA_DOCUMENTOS_OPERARIOS)) + "   Where Dni = " + sqlLiteral(getDocumento().getString("IdCoorMMCargas")) + "  and IdDocumento = " + sqlLiteral(getDocumento().getString("IdDocumento")));
                    if (operario != null && !getDocumento().getString("IdCoorMMCargas").equals(getDocumento().getString("IdJefeTrabajo")))
                        deleteOperario(operario);

                    refreshCoordMmCargasVisibility();
                }
            });
        }
        if (swNASupervisorAndamios != null) {
            swNASupervisorAndamios.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton compoundButton, boolean b) {
                    if (getDocumento() == null) return;
                    getDocumento().put("NASupervisorAndamios", !b ? 1 : 0);
                    // Same rule, applied to IdSupervisorAndamios.
                    Entity operario = DbUtils.queryFirstRow(context, "Select * From " + (getString(R.string.TABLA_DOCUMENTOS_OPERARIOS)) + "   Where Dni = " + sqlLiteral(getDocumento().getString("IdSupervisorAndamios")) + "  and IdDocumento = " + sqlLiteral(getDocumento().getString("IdDocumento")));
                    if (operario != null && !getDocumento().getString("IdSupervisorAndamios").equals(getDocumento().getString("IdJefeTrabajo")))
                        deleteOperario(operario);

                    updateSupervisorAndamiosVisibility();
                }
            });
        }
        if (swNASupervisorLineasVida != null) {
            swNASupervisorLineasVida.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton compoundButton, boolean b) {
                    if (getDocumento() == null) return;
                    getDocumento().put("NASupervisorLineasVida", !b ? 1 : 0);
                    // Same rule, applied to IdSupervisorLineasVida.
                    Entity operario = DbUtils.queryFirstRow(context, "Select * From " + (getString(R.string.TABLA_DOCUMENTOS_OPERARIOS)) + "   Where Dni = " + sqlLiteral(getDocumento().getString("IdSupervisorLineasVida")) + "  and IdDocumento = " + sqlLiteral(getDocumento().getString("IdDocumento")));
                    if (operario != null && !getDocumento().getString("IdSupervisorLineasVida").equals(getDocumento().getString("IdJefeTrabajo")))
                        deleteOperario(operario);

                    updateSupervisorLineasVidaVisibility();
                }
            });
        }
        if (jefeDescargoSwitch != null) {

            jefeDescargoSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton compoundButton, boolean b) {
                    if (getDocumento() == null) return;
                    getDocumento().put("NAJTDescarga", !b ? 1 : 0);
                    // Same rule, applied to IdJefeTrabajoDescargo.
                    Entity operario = DbUtils.queryFirstRow(context, "Select * From " + (getString(R.string.TABLA_DOCUMENTOS_OPERARIOS)) + "   Where Dni = " + sqlLiteral(getDocumento().getString("IdJefeTrabajoDescargo")) + "  and IdDocumento = " + sqlLiteral(getDocumento().getString("IdDocumento")));
                    if (operario != null && !getDocumento().getString("IdJefeTrabajoDescargo").equals(getDocumento().getString("IdJefeTrabajo")))
                        deleteOperario(operario);

                    refreshJtDescargaVisibility();
                }
            });
        }
        if (switchAgenteDescarga != null) {

            switchAgenteDescarga.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton compoundButton, boolean b) {
                    if (getDocumento() == null) return;
                    getDocumento().put("NAAgenteDescarga", !b ? 1 : 0);
                    // Same rule, applied to IdAgenteDescarga.
                    Entity operario = DbUtils.queryFirstRow(context, "Select * From " + (getString(R.string.TABLA_DOCUMENTOS_OPERARIOS)) + "   Where Dni = " + sqlLiteral(getDocumento().getString("IdAgenteDescarga")) + "  and IdDocumento = " + sqlLiteral(getDocumento().getString("IdDocumento")));
                    if (operario != null && !getDocumento().getString("IdAgenteDescarga").equals(getDocumento().getString("IdJefeTrabajo")))
                        deleteOperario(operario);

                    refreshAgenteDescargaVisibility();
                }
            });
        }
        // Toggles between map types 1 and 4
        fabAdd.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (map != null) {
                    // A missing extra reads as 1. Any value other than 4, including that default,
                    // switches to 4, and only 4 switches back to 1.
                    int type = getIntent().getIntExtra("TipoMapa", 1);
                    map.setMapType(type == 4 ? 1 : 4);
                    // The type the map actually reports is written back into the intent, so the
                    // next tap toggles from the real current state.
                    getIntent().putExtra("TipoMapa", map.getMapType());
                    refreshMap();
                }
            }
        });
        if (btnHoraEntradaRP != null) {
            btnHoraEntradaRP.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (getDocumento() == null) return;
                    // The entry-time picker opens only when a substitute preventive resource is
                    // assigned and no substitute entry time has been recorded yet.
                    if (!AppUtils.isNullOrEmpty(getDocumento().getString("FechaEntradaRPSuplente")))
                        return;
                    if (AppUtils.isNullOrEmpty(getDocumento().getString("IdRecursoPreventivoSuplente")))
                        return;

                    Intent intent = new Intent(getApplicationContext(), time_picker.class);
                    String hora = editHoraEntradaRP.getText().toString();
                    if (!TextUtils.isEmpty(hora)) {
                        // A stored full timestamp is reduced to hour and minute, so a value ending
                        // in 14:30:00 is passed as 14:30. Text that does not parse is passed
                        // unchanged.
                        Date d = AppUtils.parseDateWithFormat(hora, "yyyy-MM-dd HH:mm:ss");
                        if (d != null)
                            hora = AppUtils.formatDate(d, "HH:mm");
                    }
                    intent.putExtra("HORA", hora);
                    startActivityForResult(intent, Constants.REQUEST_HORA_ENTRADA_RP);
                }
            });
        }
        if (btnBuscarPosicion != null) {
            btnBuscarPosicion.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Intent intent = new Intent(getApplication(), Picker.class);
                    // The candidate addresses come from geocoding whatever text is in the address
                    // field at the moment of the tap.
                    EntityList direcciones = AppUtils.geocodeAddress(direccionEditText.getText().toString(), context);

                    Entity selected = new Entity();
                    // The selection entity is seeded from a one-row SELECT of literals, so it
                    // starts with the DireccionPostal, Provincia, Localidad, Longitud and Latitud
                    // columns set to empty text and zero.
                    selected.loadFromDatabase(context, "Select '' DireccionPostal, '' Provincia, '' Localidad,0 Longitud, 0 Latitud");

                    intent.putExtra("LISTA", EntityList.wrap(direcciones));
                    intent.putExtra("ENTIDAD", selected);
                    intent.putExtra("LAYOUT_ID", R.layout.lista_direcciones);
                    startActivityForResult(intent, Constants.DIRECCION_REQUEST_CODE);
                }
            });
        }

        if (gridActualizaciones != null) {
            gridActualizaciones.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
                    // The selected tasks are saved on every tap, and a message is shown when
                    // saving reports false.
                    if (!saveSelectedTasks())
                        AppUtils.logAndToast(getString(R.string.no_actualizaciones), context);
                }
            });
        }
        if (epiGrid != null) {
            epiGrid.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
                    TextView tvDescripcion = (TextView) view.findViewById(R.id.tvDescripcion);
                    tvDescripcion.setError(getString(R.string.error));
                }
            });
        }
        // The add buttons only act while their own tab is selected
        if (fabAddCoordinacion != null) {
            fabAddCoordinacion.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // With no tab selected, getSelectedTabPosition returns -1 and getTabAt returns
                    // null, so the nested checks make a tap do nothing.
                    if (tabLayout != null && tabLayout.getTabAt(tabLayout.getSelectedTabPosition()) != null) {
                        if (tabLayout.getTabAt(tabLayout.getSelectedTabPosition()).getCustomView() != null) {
                            // The coordination form opens only on the tab whose view is
                            // alertasLayout.
                            if (tabLayout.getTabAt(tabLayout.getSelectedTabPosition()).getCustomView().equals(alertasLayout)) {
                                Intent intent = new Intent(getApplicationContext(), CoordinacionAlta.class);
                                intent.putExtra("DE", getDocumento().getString("idDEL"));
                                intent.putExtra("DG", getDocumento().getString("idDN"));
                                intent.putExtra("CT", getDocumento().getString("idCP"));
                                intent.putExtra("IdDocumento", getDocumento().getString("IdDocumento"));
                                intent.putExtra("Telefono", getDocumento().getString("TelefonoContacto"));
                                startActivityForResult(intent, Constants.COORDINACION_ALTA_REQUEST_CODE);
                            }
                        }
                    }
                }
            });
        }
        if (fabAddOperario != null) {
            fabAddOperario.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (tabLayout != null && tabLayout.getTabAt(tabLayout.getSelectedTabPosition()) != null) {
                        if (tabLayout.getTabAt(tabLayout.getSelectedTabPosition()).getCustomView() != null) {
                            // The operator form opens only on the operarios tab, whose view is
                            // loader.
                            if (tabLayout.getTabAt(tabLayout.getSelectedTabPosition()).getCustomView().equals(loader)) {
                                Intent intent = new Intent(getApplicationContext(), OperarioAlta.class);
                                intent.putExtra("DE", getDocumento().getString("idDEL"));
                                intent.putExtra("DG", getDocumento().getString("idDN"));
                                intent.putExtra("CT", getDocumento().getString("idCP"));
                                intent.putExtra("IdDocumento", getDocumento().getString("IdDocumento"));
                                startActivityForResult(intent, Constants.OPERARIO_ALTA_REQUEST_CODE);
                            }
                        }
                    }
                }
            });
        }
        if (actionButton != null) {
            actionButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (tabLayout != null && tabLayout.getTabAt(tabLayout.getSelectedTabPosition()) != null) {
                        if (tabLayout.getTabAt(tabLayout.getSelectedTabPosition()).getCustomView() != null) {
                            // The procedure picker opens only on the tab whose view is
                            // procedimientosLayout.
                            if (tabLayout.getTabAt(tabLayout.getSelectedTabPosition()).getCustomView().equals(procedimientosLayout)) {
                                Intent intent = new Intent(getApplicationContext(), Procedimiento_Picker.class);
                                // These three codes go through getRaw().toString() rather than
                                // getString(), so if getRaw returns null for any of them the call
                                // throws before the picker opens.
                                intent.putExtra("DE", getDocumento().getRaw("idDEL").toString());
                                intent.putExtra("DG", getDocumento().getRaw("idDN").toString());
                                intent.putExtra("CT", getDocumento().getRaw("idCP").toString());
                                intent.putExtra("CodPais", AppUtils.getCodPaisFromRow(getDocumento(), context));
                                startActivityForResult(intent, Constants.PROCEDIMIENTO_REQUEST_CODE);
                            }
                        }
                    }
                }
            });
        }
        if (addAnomaliaButton != null) {
            addAnomaliaButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    if (tabLayout != null && tabLayout.getTabAt(tabLayout.getSelectedTabPosition()) != null) {
                        if (tabLayout.getTabAt(tabLayout.getSelectedTabPosition()).getCustomView() != null) {
                            // The anomaly form opens only on the tab whose view is layout.
                            if (tabLayout.getTabAt(tabLayout.getSelectedTabPosition()).getCustomView().equals(layout)) {
                                Intent intent = new Intent(getApplicationContext(), Anomalia.class);
                                // A new anomaly starts from an entity that holds only IdDocumento.
                                Entity documentoAnomalia = new Entity();
                                documentoAnomalia.put("IdDocumento", getDocumento().getString("IdDocumento"));
                                intent.putExtra("ENTIDAD", documentoAnomalia);
                                startActivityForResult(intent, Constants.ANOMALIA_REQUEST_CODE);
                            }
                        }
                    }
                }
            });
        }
        if (epiPhotoView != null) {
            epiPhotoView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The picker opens only when no image is loaded and the document is editable.
                    // In every other case, including an empty photo on a read-only document, the
                    // preview opens.
                    if (!epiPhotoView.isImageLoaded() && isActive())
                        launchImagePicker(true);
                    else openPhotoPreview();
                }
            });
            epiPhotoView.setOnLongClickListener(new View.OnLongClickListener() {
                @Override
                public boolean onLongClick(View view) {
                    if (isActive() && epiPhotoView.isImageLoaded()) {
                        (new AlertDialog.Builder(context))
                                .setTitle(R.string.foto)
                                .setMessage(R.string.preg_eliminar_imagen_seleccionada)
                                .setPositiveButton(R.string.cancelar, null)
                                .setNegativeButton(R.string.eliminar, new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialogInterface, int i) {
                                        // The view is cleared first. If deleting a file or
                                        // updating the document throws, the error is logged and
                                        // shown, and FotoEpis keeps its old name.
                                        epiPhotoView.setImageBitmap(null);
                                        try {
                                            context.deleteFile(getDocumento().getString("FotoEpis"));
                                            context.deleteFile("tmb_" + getDocumento().getString("FotoEpis"));
                                            Entity updatedDocumento = getDocumento();
                                            updatedDocumento.put("FotoEpis", "");
                                            // FechaUpdateFotoEpis is stamped along with the
                                            // blanked file name, so the removal carries its own
                                            // change time.
                                            updatedDocumento.put("FechaUpdateFotoEpis", AppUtils.getCurrentTimestamp());
                                            setDocumento(updatedDocumento);

                                            refreshDocument(false);
                                        } catch (Exception e) {
                                            AppUtils.logAndToastError(e, context);
                                        }
                                    }
                                }).show();
                    }
                    // Returning false leaves the long press unconsumed, so Android also delivers
                    // the click when the finger lifts. The click handler above therefore runs
                    // after every long press as well.
                    return false;
                }
            });
        }
        if (addFotoButton != null) {
            addFotoButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    (new AlertDialog.Builder(context))
                            .setTitle(R.string.literal_añadir_imagen)
                            .setMessage(R.string.literal_seleccione_imagen)
                            .setPositiveButton(R.string.literal_dispositivo, new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialogInterface, int i) {
                                    // The flag follows the dialog button: false for the device
                                    // option and true for the new-capture option.
                                    launchImageCapture(false);
                                }
                            })
                            .setNegativeButton(R.string.literal_nueva_captura, new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialogInterface, int i) {
                                    launchImageCapture(true);
                                }
                            })
                            .setNeutralButton(R.string.cancelar, null)
                            .show();
                }
            });
        }
        if (fab2 != null) {
            fab2.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    launchEpisPicker();
                }
            });
            // A long press adds a free task, typed in TareaAlta and stored by SELECT_TAREA.
            fab2.setOnLongClickListener(new View.OnLongClickListener() {
                @Override
                public boolean onLongClick(View view) {
                    startActivityForResult(new Intent(getApplicationContext(), TareaAlta.class), RequestCodes.SELECT_TAREA);
                    return true;
                }
            });
        }
        if (btnFechaInicio != null) {
            btnFechaInicio.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    Intent intent = new Intent(getApplicationContext(), date_picker.class);
                    intent.putExtra("FECHA", editFecha != null ? editFecha.getText().toString() : "");
                    intent.putExtra("FORMATO", "yyyy-MM-dd");
                    // The upper limit is today's date written with slashes, while the chosen value
                    // uses the dash format given in FORMATO.
                    intent.putExtra("FECHA_MAXIMA", AppUtils.formatCurrentDate("yyyy/MM/dd"));
                    startActivityForResult(intent, Constants.FECHA_REQUEST_CODE);
                }
            });
        }
        if (btnHoraFin != null) {
            btnHoraFin.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    Intent intent = new Intent(getApplicationContext(), time_picker.class);
                    intent.putExtra("HORA", editHoraFin != null ? editHoraFin.getText().toString() : "");
                    startActivityForResult(intent, Constants.HORA_FIN_REQUEST_CODE);
                }
            });
        }
        if (btnHoraInicio != null) {
            btnHoraInicio.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    Intent intent = new Intent(getApplicationContext(), time_picker.class);
                    intent.putExtra("HORA", editHoraInicio != null ? editHoraInicio.getText().toString() : "");
                    // The start time may not be later than the current date and time.
                    intent.putExtra("FECHA_HORA_MAX", AppUtils.formatCurrentDate("yyyy/MM/dd HH:mm"));
                    if (editFecha != null) {
                        // The reference date is the first ten characters of editFecha, such as the
                        // "yyyy-MM-dd" part of a "yyyy-MM-dd HH:mm" value. The field must hold at
                        // least ten characters here, otherwise substring throws.
                        intent.putExtra("FECHA_REFERENCIA", editFecha.getText().toString().substring(0, 10));
                    }
                    startActivityForResult(intent, Constants.HORA_INICIO_REQUEST_CODE);
                }
            });
        }
        // All these buttons share clearResponsable, which receives the tapped button itself.
        if (addButton != null) {
            addButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    clearResponsable((IpkImageButton) view);
                }
            });

        }
        if (agenteDescargaAddButton != null) {
            agenteDescargaAddButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    clearResponsable((IpkImageButton) view);
                }
            });

        }
        if (botonFiltroSiete != null) {
            botonFiltroSiete.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    clearResponsable((IpkImageButton) view);
                }
            });

        }
        if (botonFiltroSeis != null) {
            botonFiltroSeis.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    clearResponsable((IpkImageButton) view);
                }
            });

        }
        if (botonFiltroOcho != null) {
            botonFiltroOcho.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    clearResponsable((IpkImageButton) view);
                }
            });

        }
        if (botonFiltroNueve != null) {
            botonFiltroNueve.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    clearResponsable((IpkImageButton) view);
                }
            });

        }
        if (botonFiltroDiez != null) {
            botonFiltroDiez.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    clearResponsable((IpkImageButton) view);
                }
            });

        }
        if (botonEstadoTrece != null) {
            botonEstadoTrece.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    clearResponsable((IpkImageButton) view);
                }
            });

        }
        if (botonFiltroUno != null) {
            botonFiltroUno.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    clearResponsable((IpkImageButton) view);
                }
            });

        }
        if (photoButton != null) {
            photoButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    clearResponsable((IpkImageButton) view);
                }
            });

        }
        if (botonFiltroOnce != null) {
            botonFiltroOnce.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    clearResponsable((IpkImageButton) view);
                }
            });

        }
        if (botonFiltroDoce != null) {
            botonFiltroDoce.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    clearResponsable((IpkImageButton) view);
                }
            });

        }
        if (botonFiltroTrece != null) {
            botonFiltroTrece.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    clearResponsable((IpkImageButton) view);
                }
            });

        }
        if (botonFiltroCatorce != null) {
            botonFiltroCatorce.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    clearResponsable((IpkImageButton) view);
                }
            });

        }
        // All these buttons share launchEmpleadoPicker, which receives the tapped button itself.
        if (botonEstadoDos != null) {
            botonEstadoDos.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    launchEmpleadoPicker((IpkImageButton) view);
                }
            });

        }
        if (botonEstadoUno != null) {
            botonEstadoUno.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    launchEmpleadoPicker((IpkImageButton) view);
                }
            });

        }
        if (botonEstadoTres != null) {
            botonEstadoTres.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    launchEmpleadoPicker((IpkImageButton) view);
                }
            });

        }
        if (botonEstadoCuatro != null) {
            botonEstadoCuatro.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    launchEmpleadoPicker((IpkImageButton) view);
                }
            });

        }
        if (botonEstadoCinco != null) {
            botonEstadoCinco.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    launchEmpleadoPicker((IpkImageButton) view);
                }
            });

        }
        if (agenteDescargaButton != null) {
            agenteDescargaButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    launchEmpleadoPicker((IpkImageButton) view);
                }
            });

        }
        if (botonEstadoOcho != null) {
            botonEstadoOcho.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    launchEmpleadoPicker((IpkImageButton) view);
                }
            });

        }
        if (btnJefeTETBT != null) {
            btnJefeTETBT.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    launchEmpleadoPicker((IpkImageButton) view);
                }
            });

        }
        if (botonEstadoNueve != null) {
            botonEstadoNueve.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    launchEmpleadoPicker((IpkImageButton) view);
                }
            });

        }
        if (botonEstadoSeis != null) {
            botonEstadoSeis.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    launchEmpleadoPicker((IpkImageButton) view);
                }
            });

        }
        if (botonEstadoOnce != null) {
            botonEstadoOnce.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    launchEmpleadoPicker((IpkImageButton) view);
                }
            });

        }
        if (botonEstadoDoce != null) {
            botonEstadoDoce.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    launchEmpleadoPicker((IpkImageButton) view);
                }
            });

        }
        if (btnSupervisorAndamios != null) {
            btnSupervisorAndamios.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    launchEmpleadoPicker((IpkImageButton) view);
                }
            });

        }
        if (btnSupervisorLineasVida != null) {
            btnSupervisorLineasVida.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    launchEmpleadoPicker((IpkImageButton) view);
                }
            });

        }
        if (botonEstadoDiez != null) {
            botonEstadoDiez.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    launchEmpleadoPicker((IpkImageButton) view);
                }
            });

        }
        if (btnNumObra != null) {
            btnNumObra.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    if (getDocumento() == null) return;

                    Intent intent = new Intent(getApplicationContext(), Obra_Picker.class);
                    intent.putExtra("DE", getDocumento().getString("idDEL"));
                    intent.putExtra("DG", getDocumento().getString("idDN"));
                    intent.putExtra("CT", getDocumento().getString("idCP"));
                    intent.putExtra("CodPais", AppUtils.getCodPaisFromRow(getDocumento(), context));
                    startActivityForResult(intent, Constants.OBRA_REQUEST_CODE);
                }
            });
        }
        if (btnTfnoContacto != null) {
            btnTfnoContacto.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    EditText editText = (EditText) findViewById(R.id.txtTelefonoContacto);
                    // Dialling happens only when the phone field has text. The number is trimmed,
                    // and ACTION_DIAL only opens the dialer without placing the call.
                    if (editText != null && !AppUtils.isNullOrEmpty(editText.getText().toString())) {
                        Intent intent = new Intent(Intent.ACTION_DIAL);
                        intent.setData(Uri.parse("tel:" + editText.getText().toString().trim()));
                        startActivity(intent);
                    }
                }
            });
        }
        if (btnCliente != null) {
            btnCliente.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    Intent intent = new Intent(getApplicationContext(), Picker.class);
                    intent.putExtra("SELECT", "Select IdCliente , Cliente FROM Clientes");
                    intent.putExtra("LAYOUT_ID", R.layout.lista_clientes);
                    startActivityForResult(intent, Constants.CLIENTE_PICKER_REQUEST_CODE);
                }
            });
        }
        if (btnTipoTrabajo != null) {
            btnTipoTrabajo.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    Intent intent = new Intent(getApplicationContext(), Picker.class);
                    // The description comes from the translation for the device country code when
                    // it exists and is non-empty, and falls back to the base description
                    // otherwise. Rows with a NULL or empty CodPais count as 'ES', so they appear
                    // only for Spanish documents.
                    intent.putExtra("SELECT", "Select ta.IdTipo ,  CASE IFNULL(tai.Descripcion,'') WHEN '' THEN ta.Descripcion ELSE tai.Descripcion END as Descripcion  FROM TiposActividad ta  LEFT JOIN TiposActividad_Idiomas tai on tai.IdTipo = ta.IdTipo and tai.IdIdioma = " + sqlLiteral(AppUtils.getCountryCode()) + "  WHERE CASE IfNull(ta.CodPais,'') WHEN '' THEN 'ES' ELSE ta.CodPais END  = " + sqlLiteral(AppUtils.getCodPaisFromRow(getDocumento(), context)));
                    intent.putExtra("LAYOUT_ID", R.layout.lista_tipos_actividad);
                    startActivityForResult(intent, Constants.REQUEST_TIPO_TRABAJO);
                }
            });
        }
        if (btnDireccion != null) {
            btnDireccion.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    Intent intent = new Intent(getApplicationContext(), Picker.class);
                    // substr('000'||IdDN, -3, 3) left-pads the code to three digits. For example,
                    // 7 becomes "0007" and then "007", and 42 becomes "042". Longer codes keep
                    // only their last three digits, so 1234 becomes "234".
                    intent.putExtra("SELECT", "Select DISTINCT substr('000'||IdDN, -3, 3) IdDNFormato, IdDN, DireccionNegocio as Direccion  FROM DireccionesDelegacionesCentros  WHERE CASE IfNull(CodPais,'') WHEN '' THEN 'ES' ELSE CodPais END = " + sqlLiteral(AppUtils.getCodPaisFromRow(getDocumento(), context)) + " ");
                    intent.putExtra("LAYOUT_ID", R.layout.lista_dn);
                    startActivityForResult(intent, Constants.REQUEST_DN);
                }
            });
        }
        if (btnCP != null) {
            btnCP.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    Intent intent = new Intent(getApplicationContext(), Picker.class);
                    // When the document has no IdDN or IdDEL, the bare column name is spliced in
                    // instead, so the condition reads "IdDN = IdDN" and matches every row whose
                    // IdDN is not NULL. That drops the filter rather than requiring an empty
                    // value. Emptiness is tested on getRaw, but the quoted value comes from
                    // getString.
                    intent.putExtra("SELECT", "Select DISTINCT substr('000'||IdCP, -3, 3) IdCPFormato, IdCP, CentroProduccion as CP  FROM DireccionesDelegacionesCentros ddc  WHERE IdDN = " + (!AppUtils.isNullOrEmpty(getDocumento().getRaw("IdDN")) ? sqlLiteral(getDocumento().getString("IdDN")) : "IdDN") + " and IdDEL = " + (!AppUtils.isNullOrEmpty(getDocumento().getRaw("IdDEL")) ? sqlLiteral(getDocumento().getString("IdDEL")) : "IdDEL") + "  AND CASE IfNull(CodPais,'') WHEN '' THEN 'ES' ELSE CodPais END = " + sqlLiteral(AppUtils.getCodPaisFromRow(getDocumento(), context)) + " ");
                    intent.putExtra("LAYOUT_ID", R.layout.lista_cp);
                    startActivityForResult(intent, Constants.REQUEST_CP);
                }
            });
        }
        if (btnDelegacion != null) {
            btnDelegacion.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    Intent intent = new Intent(getApplicationContext(), Picker.class);
                    // Same rule as the production-centre picker: with no IdDN on the document the
                    // condition compares the column with itself and lists the delegations of every
                    // business direction in the country.
                    intent.putExtra("SELECT", "Select DISTINCT substr('000'||IdDEL, -3, 3) IdDELFormato, IdDEL, Delegacion  FROM DireccionesDelegacionesCentros ddc  WHERE IdDN = " + (!AppUtils.isNullOrEmpty(getDocumento().getRaw("IdDN")) ? sqlLiteral(getDocumento().getString("IdDN")) : "IdDN") + "  AND CASE IfNull(CodPais,'') WHEN '' THEN 'ES' ELSE CodPais END = " + sqlLiteral(AppUtils.getCodPaisFromRow(getDocumento(), context)));
                    intent.putExtra("LAYOUT_ID", R.layout.lista_del);
                    startActivityForResult(intent, Constants.REQUEST_DELEGACION);
                }
            });
        }
        if (saveFab != null) {
            // The back dialog's "Sí" clicks this button: save, then leave as "No" does.
            saveFab.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    refreshDocument(false);
                    finish();
                }
            });
        }
        if (fabRefresh != null) {
            fabRefresh.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // A refresh is refused while the progress bar is visible, so two refreshes
                    // never overlap from this button.
                    if (progressBar.getVisibility() == View.VISIBLE) {
                        AppUtils.logAndToast(getString(R.string.operacion_en_proceso), context);
                    } else {
                        refreshDocument(true);
                    }
                }
            });
        }
        if (gridAnomalias != null) {
            gridAnomalias.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
                    Entity anomalia = anomalias.get(i);
                    // The current IdAnomalia is copied to IdAnomaliaAnterior before the edit form
                    // opens, so the form receives both the old and the possibly changed
                    // identifier.
                    anomalia.put("IdAnomaliaAnterior", anomalia.getRaw("IdAnomalia"));

                    Intent intent = new Intent(getApplicationContext(), Anomalia.class);
                    intent.putExtra("ENTIDAD", anomalia);
                    // Read-only documents still open the anomaly, with editing disabled, while
                    // companies and operators ignore taps in that case.
                    intent.putExtra("ENABLED", isActive());
                    startActivityForResult(intent, Constants.ANOMALIA_EDIT_REQUEST_CODE);

                }
            });
            gridAnomalias.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
                @Override
                public boolean onItemLongClick(AdapterView<?> adapterView, View view, final int i, long l) {
                    // Returning true even for read-only documents consumes the long press, so no
                    // item click follows it.
                    if (!isActive()) return true;

                    (new AlertDialog.Builder(context))
                            .setTitle(R.string.eliminar)
                            .setMessage(R.string.preg_eliminar_anomalia)
                            .setPositiveButton(R.string.aceptar, new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialogInterface, int i2) {
                                    // TieneAnomalias is recomputed from the database after the
                                    // delete instead of being left as it was, so removing the last
                                    // anomaly clears the flag.
                                    deleteAnomalia(i);
                                    // The changed document is stored through setDocumento before
                                    // the refresh, so the refresh sees the new flag.
                                    Entity updatedDoc = getDocumento();
                                    if (AppUtils.hasAnomalies(updatedDoc.getString("IdDocumento"), context))
                                        updatedDoc.put("TieneAnomalias", 1);
                                    else updatedDoc.put("TieneAnomalias", 0);
                                    setDocumento(updatedDoc);
                                    refreshDocument(false);
                                }
                            })
                            .setNegativeButton(R.string.cancelar, new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialogInterface, int i2) {

                                }
                            })
                            .show();
                    return true;
                }
            });
        }
        if (listEmpresas != null) {
            listEmpresas.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
                    // On a read-only document, tapping a company does nothing at all.
                    if (!isActive())
                        return;
                    Entity coordinacion = empresas.get(i);
                    Intent intent = new Intent(getApplicationContext(), CoordinacionAlta.class);
                    if (getDocumento() != null) {
                        intent.putExtra("DE", getDocumento().getString("idDEL"));
                        intent.putExtra("DG", getDocumento().getString("idDN"));
                        intent.putExtra("CT", getDocumento().getString("idCP"));
                        intent.putExtra("COORDINACION", coordinacion);
                        startActivityForResult(intent, Constants.COORDINACION_EDIT_REQUEST_CODE);
                    }
                }
            });
            listEmpresas.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
                @Override
                public boolean onItemLongClick(AdapterView<?> adapterView, View view, final int i, long l) {
                    if (!isActive()) return true;

                    (new AlertDialog.Builder(context))
                            .setTitle(R.string.eliminar)
                            .setMessage(R.string.preg_eliminar_empresa)
                            .setPositiveButton(R.string.aceptar, new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialogInterface, int i2) {
                                    // The company is deleted by its position at the time of the
                                    // long press.
                                    deleteCoordinacion(empresas.get(i));
                                    refreshDocument(false);
                                }
                            })
                            .setNegativeButton(R.string.cancelar, new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialogInterface, int i2) {

                                }
                            })
                            .show();
                    return true;
                }
            });
        }
        if (listView != null) {
            listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
                    // On a read-only document, tapping an operator does nothing at all.
                    if (!isActive())
                        return;
                    Entity operario = operarios.get(i);
                    if (getDocumento() == null)
                        return;
                    Intent intent = new Intent(getApplicationContext(), OperarioAlta.class);
                    intent.putExtra("DE", getDocumento().getString("idDEL"));
                    intent.putExtra("DG", getDocumento().getString("idDN"));
                    intent.putExtra("CT", getDocumento().getString("idCP"));
                    intent.putExtra("OPERARIO", operario);
                    startActivityForResult(intent, Constants.OPERARIO_EDIT_REQUEST_CODE);
                }
            });
            listView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
                @Override
                public boolean onItemLongClick(AdapterView<?> adapterView, View view, final int i, long l) {
                    if (!isActive()) return true;

                    (new AlertDialog.Builder(context))
                            .setTitle(R.string.eliminar)
                            .setMessage(R.string.preg_eliminar_operario)
                            .setPositiveButton(R.string.aceptar, new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialogInterface, int i2) {
                                    // The operator is deleted by its position at the time of the
                                    // long press.
                                    deleteOperario(operarios.get(i));
                                    refreshDocument(false);
                                }
                            })
                            .setNegativeButton(R.string.cancelar, new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialogInterface, int i2) {

                                }
                            })
                            .show();
                    return true;
                }
            });
        }
        if (gridView != null) {
            gridView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
                @Override
                public boolean onItemLongClick(AdapterView<?> adapterView, View view, final int i, long l) {
                    if (!isActive()) return true;

                    (new AlertDialog.Builder(context))
                            .setTitle(getTitle())
                            .setMessage(R.string.preg_eliminar_imagen_seleccionada)
                            .setIcon(R.drawable.ic_delete_accent)
                            .setPositiveButton(R.string.aceptar, new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialogInterface, int i2) {
                                    Entity f = fotosList.get(i);

                                    // Each stored photo has a companion file with the "tmb_"
                                    // prefix, and both are removed by name from app-private
                                    // storage.
                                    context.deleteFile(f.getString("Foto"));
                                    context.deleteFile("tmb_" + f.getString("Foto"));

                                    DbUtils.executeScript(context, "INSERT INTO " + getString(R.string.TABLA_DOCUMENTOS_ANOMALIAS_FOTOS_DELETE) + " (IdDocumento, IdFoto) VALUES (" + sqlLiteral(f.getString("IdDocumento")) + ", " + sqlLiteral(f.getString("IdFoto")) + ")");
                                    // The delete-log row is written before the DELETE. The DELETE
                                    // only matches photos whose IdAnomalia is NULL or empty, so
                                    // photos linked to an anomaly keep their table row here.
                                    DbUtils.executeScript(context, "DELETE FROM " + getString(R.string.TABLA_DOCUMENTOS_ANOMALIAS_FOTOS) + "  WHERE IdFoto = " + sqlLiteral(f.getString("IdFoto")) + "  AND IdDocumento = " + sqlLiteral(f.getString("IdDocumento")) + "  AND iFnULL(IdAnomalia,'') = ''");
                                    // The photo list is reloaded from the database so the grid
                                    // stops showing the deleted entry.
                                    loadFotos();
                                }
                            })
                            .setNegativeButton(R.string.cancelar, null)
                            .show();
                    return true;
                }
            });
            gridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
                    Entity foto = fotosList.get(i);
                    Intent intent = new Intent(Intent.ACTION_VIEW);

                    // The photo is copied to a fixed file name in the app's external Downloads
                    // folder so that a viewer app can read it. A null result means the copy did
                    // not happen and nothing opens.
                    File output = AppUtils.copyStoredFile(foto.getString("Foto"), "FotoPreview.jpeg", context.getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS), context);
                    if (output == null) return;

                    // From Lollipop on, the file is shared through FileProvider with a temporary
                    // read grant. The authority, package name plus ".provider", must match the
                    // provider declared in the manifest.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                        intent.setDataAndType(FileProvider.getUriForFile(context, context.getApplicationContext().getPackageName() + ".provider", output), "image/*");
                        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                    } else {
                        // Older releases get a plain file URI, which needs no grant.
                        intent.setDataAndType(Uri.fromFile(output), "image/*");
                    }
                    context.startActivity(intent);
                    // The slide animation is applied right after the viewer is launched.
                    overridePendingTransition(R.anim.ipk_slide_in_left, R.anim.ipk_slide_out_right);
                }
            });
        }
    }

    /**
     * Each request code is handled by an independent if, checked in sequence, and none of them
     * returns. After UPDATE_PRPS calls finish() the remaining checks still run within this same
     * call, and super.onActivityResult is called at the end.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data){
        // Without a loaded document every result is dropped, and super.onActivityResult is skipped
        // as well.
        if (getDocumento() == null){
            return;
        }

        if ((requestCode == RequestCodes.SELECT_OBRA || requestCode == RequestCodes.SELECT_CLIENTE || requestCode == RequestCodes.SELECT_CP || requestCode == RequestCodes.SELECT_TIPO_TRABAJO) && resultCode == Activity.RESULT_OK){
            Entity selection = (Entity) data.getSerializableExtra("ENTIDAD");
            // Only continue when something has been selected
            if (selection != null){

                // This runs for all four selection codes before the code-specific branch below;
                // the shared fillViews call after the branches repaints every field.
                prepareStartFields();
                if(requestCode == RequestCodes.SELECT_OBRA){
                    // The previous client id is captured before IdCliente is overwritten so
                    // syncDocumentEpis and updateClientQuestions can compare the old client with
                    // the new one; it stays "" when the document had no client.
                    String oldClientId = "";
                    if (!AppUtils.isNullOrEmpty(getDocumento().getRaw("IdCliente"))){
                        oldClientId = getDocumento().getString("IdCliente");
                    }
                    getDocumento().put("Obra", selection.getRaw("Obra"));
                    getDocumento().put("NumObra", selection.getRaw("IdObra"));
                    getDocumento().put("IdCliente", selection.getRaw("IdCliente"));
                    getDocumento().put("Cliente", selection.getRaw("Cliente"));
                    // DE, DG and CT overwrite idDEL, idDN and idCP only when the selected work
                    // supplies a non-empty value; otherwise the document keeps the values it had.
                    // These keys are written exactly as spelled here.
                    if (!AppUtils.isNullOrEmpty(selection.getString("DE"))){
                        getDocumento().put("idDEL", selection.getString("DE"));
                    }
                    if (!AppUtils.isNullOrEmpty(selection.getString("DG"))){
                        getDocumento().put("idDN", selection.getString("DG"));
                    }

                    if (!AppUtils.isNullOrEmpty(selection.getString("CT"))){
                        getDocumento().put("idCP", selection.getString("CT"));
                    }
                    // The EPI and client-question updates run before saveAndRefresh and
                    // loadQuestions, so the question list is reloaded only after the change of
                    // client has been applied.
                    updateDirections();
                    AppUtils.syncDocumentEpis(getDocumento().getString("IdDocumento"), getDocumento().getString("IdCliente"), oldClientId, context);
                    AppUtils.updateClientQuestions(getDocumento().getString("IdDocumento"), getDocumento().getString("IdCliente"), oldClientId, context);

                    updateSectionVisibility();
                    saveAndRefresh();
                    loadQuestions();
                    if (findViewById(R.id.txtObra) != null) {
                        ((EditText) findViewById(R.id.txtObra)).setError(null);
                    }
                    if (findViewById(R.id.txtNumObra) != null) {
                        ((EditText) findViewById(R.id.txtNumObra)).setError(null);
                    }
                    loadFormData();
                    refreshDocument(false);
                }
                if(requestCode == RequestCodes.SELECT_CLIENTE){
                    getDocumento().put("IdCliente", selection.getRaw("IdCliente"));
                    getDocumento().put("Cliente", selection.getRaw("Cliente"));
                    ((EditText)findViewById(R.id.txtCliente)).setError(null);
                }

                if(requestCode == RequestCodes.SELECT_TIPO_TRABAJO){
                    getDocumento().put("IdTipoTrabajo", selection.getRaw("IdTipo"));
                    getDocumento().put("Tipotrabajo", selection.getRaw("Descripcion"));
                    ((EditText)findViewById(R.id.txtTipoTrabajo)).setError(null);
                }

                if(requestCode == RequestCodes.SELECT_CP){
                    // This is computed before the put calls, because afterwards both ids are
                    // equal. TextUtils.equals treats two nulls as equal, so moving from no postal
                    // code to no postal code does not save.
                    boolean updateRequired = !TextUtils.equals(selection.getString("IdCP"), getDocumento().getString("IdCP"));
                    getDocumento().put("IdCP", selection.getRaw("IdCP"));
                    getDocumento().put("CP", selection.getRaw("CP"));
                    // Update document
                    if (updateRequired) {
                        saveAndRefresh();
                    }

                    ((EditText)findViewById(R.id.txtCP)).setError(null);
                }
                try {
                    AppUtils.fillViews(this, null, getDocumento(), context);
                } catch (Exception ex) {
                    AppUtils.logAndToastError(ex, context);
                }
            }
        }


        if(requestCode == RequestCodes.UPDATE_PRPS && resultCode == Activity.RESULT_OK){
            getIntent().putExtra("PRPS_ACTUALIZADOS", true);
            if (getDocumento() != null){
                getIntent().putExtra("IdDocumento", getDocumento().getString("IdDocumento"));
            }
            setResult(Activity.RESULT_OK, getIntent());
            finish();
        }

        // User is cancelling the work
        if (requestCode == RequestCodes.CANCEL_WORK_COMMENT) {
            boolean commentInput = false;
            if (resultCode == Activity.RESULT_OK) {
                commentInput = !AppUtils.isNullOrEmpty(data.getStringExtra("TEXTO"));
                if (commentInput) {
                    String documentId = getDocumento().getString("IdDocumento");
                    Entity answerEntity = new Entity();
                    // The log row is linked to the first critical question if there is one,
                    // otherwise to the first missing EPI. If there is neither, it is saved without
                    // a question or EPI id. The read key IdEpiEPc and the written key IdEpiEpc are
                    // used as spelled.
                    if (AppUtils.hasCriticalAnswers(documentId, context)) {
                        ArrayList<Entity> unblockQuestions = AppUtils.getCriticalAnswers(documentId, context);
                        if (unblockQuestions != null) {
                            answerEntity.put("IdPregunta", unblockQuestions.get(0).getString("IdPregunta"));
                        }
                    } else if (AppUtils.hasMissingEpis(documentId, context)) {
                        ArrayList<Entity> unblockEpis = AppUtils.queryMissingEpis(documentId, context);
                        if (unblockEpis != null) {
                            answerEntity.put("IdEpiEpc", unblockEpis.get(0).getString("IdEpiEPc"));
                        }
                    }
                    answerEntity.put("Comentario", data.getStringExtra("TEXTO"));
                    answerEntity.put("IdDocumento", documentId);
                    // Bloqueado 1 marks the work as cancelled. The recover branch writes the same
                    // row shape with 0.
                    answerEntity.put("Bloqueado", 1);
                    answerEntity.put("Login", UserSession.getDni(context));
                    answerEntity.put("Fecha", AppUtils.getCurrentTimestamp());
                    AppUtils.saveRowByKeys(context, answerEntity, getString(R.string.TABLA_LOG_RESPUESTAS_CRITICAS), true);

                    // Update document
                    getDocumento().put("FinalizadoBloqueado", 1);
                    refreshDocument(false);
                    fetchDocumento();
                }
            }
            // If the comment dialog was dismissed or left empty
            if (!commentInput) {
                // A comment is mandatory, so a cancelled or empty comment screen only shows a
                // warning and leaves the document unchanged.
                new AlertDialog.Builder(context)
                        .setMessage(R.string.obligatorio_comentario_cancelar_trabajo)
                        .setIcon(R.drawable.ic_warning)
                        .setPositiveButton(R.string.aceptar, null)
                        .show();
            }
        }

        if (requestCode == RequestCodes.RECOVER_WORK_COMMENT) {
            boolean commentInput = false;
            if (resultCode == Activity.RESULT_OK) {
                commentInput = !AppUtils.isNullOrEmpty(data.getStringExtra("TEXTO"));
                if (commentInput) {
                    String documentId = getDocumento().getString("IdDocumento");
                    Entity answerEntity = new Entity();
                    if (AppUtils.hasCriticalAnswers(documentId, context)) {
                        ArrayList<Entity> unblockQuestions = AppUtils.getCriticalAnswers(documentId, context);
                        if (unblockQuestions != null) {
                            answerEntity.put("IdPregunta", unblockQuestions.get(0).getString("IdPregunta"));
                        }
                    } else if (AppUtils.hasMissingEpis(documentId, context)) {
                        ArrayList<Entity> unblockEpis = AppUtils.queryMissingEpis(documentId, context);
                        if (unblockEpis != null) {
                            answerEntity.put("IdEpiEpc", unblockEpis.get(0).getString("IdEpiEPc"));
                        }
                    }
                    answerEntity.put("Comentario", data.getStringExtra("TEXTO"));
                    answerEntity.put("IdDocumento", documentId);
                    // 0 records the unblocking, the counterpart of the 1 written when cancelling.
                    answerEntity.put("Bloqueado", 0);
                    answerEntity.put("Login", UserSession.getDni(context));
                    answerEntity.put("Fecha", AppUtils.getCurrentTimestamp());
                    AppUtils.saveRowByKeys(context, answerEntity, getString(R.string.TABLA_LOG_RESPUESTAS_CRITICAS), true);

                    // The entered text is passed on to saveAnswers in addition to being stored in
                    // the critical-answers log.
                    unlockDocument(data.getStringExtra("TEXTO"));
                }
            }
            // If the comment dialog was dismissed or left empty
            if (!commentInput) {
                new AlertDialog.Builder(context)
                        .setMessage(R.string.obligatorio_comentario_recuperar_trabajo)
                        .setIcon(R.drawable.ic_warning)
                        .setPositiveButton(R.string.aceptar, null)
                        .show();
            }
        }

        // Runs on any result code, including a cancelled capture.
        if (requestCode == RequestCodes.PHOTO_CAPTURE) {
            launchImageCapture(true);
        }

        // The user has just signed the document
        if (requestCode == RequestCodes.VISTO_BUENO_SIGNATURE){
            try{
                // The orientation was presumably locked while signing. A failure to restore it is
                // logged only, so it never blocks saving the signature.
                setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR);
            }
            catch(Exception ex){
                AppUtils.logException(ex, context);
            }
            if (resultCode == Activity.RESULT_OK){
                // Save firma
                putFirmaUsuario();
                // DANDO_VB is read before both flags are reset. They are reset on success and on
                // cancel, so a later signature never sees a stale flag.
                confirmVistoBueno(getIntent().getBooleanExtra("DANDO_VB", false));
                getIntent().putExtra("DANDO_VB", false);
                getIntent().putExtra("RECHAZANDO", false);
            }
            else{
                getIntent().putExtra("DANDO_VB", false);
                getIntent().putExtra("RECHAZANDO", false);
                new AlertDialog.Builder(context)
                        .setMessage(R.string.necesaria_firma_dar_visto_bueno)
                        .setIcon(R.drawable.ic_warning)
                        .setPositiveButton(R.string.aceptar, null)
                        .show();
            }
        }

        // Jefe de trabajo signature
        if (requestCode == RequestCodes.JEFE_TRABAJO_SIGNATURE){
            try{
                setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR);
            }
            catch(Exception ex){
                AppUtils.logException(ex, context);
            }
            if (resultCode == Activity.RESULT_OK){
                // File name and file
                String fileName = data.getStringExtra("NOMBRE_ARCHIVO");
                // Save firma
                getDocumento().put("FirmaJT", fileName);
                // The timestamp and TieneFirmaJT are set together with the file name before the
                // upload. A cancelled signature leaves all three unchanged and shows no warning.
                getDocumento().put("FechaUpdateFirmaJT", AppUtils.getCurrentTimestamp());
                getDocumento().put("TieneFirmaJT", 1);
                saveFirmaJefeTrabajo();
                refreshDocument(false);
            }
        }

        if (requestCode == RequestCodes.SELECT_DN && resultCode == Activity.RESULT_OK){
            Entity selectedEntity = (Entity) data.getSerializableExtra("ENTIDAD");
            // Only continue when something has been selected
            if (selectedEntity != null) {
                boolean dnCambiado = false;
                Object newDn = selectedEntity.getRaw("IdDN");
                Object currentDn = getDocumento().getRaw("IdDN");
                // This null-safe comparison counts a change when exactly one side is null or the
                // values differ. Only a real DN change clears the dependent delegation and postal
                // code fields and triggers a save.
                if (newDn == null ? currentDn != null : !newDn.equals(currentDn))
                {
                    getDocumento().put("IdCP", "");
                    getDocumento().put("IdDEL", "");
                    getDocumento().put("CP", "");
                    getDocumento().put("DEL", "");

                    dnCambiado = true;
                }

                getDocumento().put("IdDN", selectedEntity.getRaw("IdDN"));
                getDocumento().put("DN", selectedEntity.getRaw("Direccion"));

                try{
                    AppUtils.fillViews(this, null, getDocumento(), context);
                }
                catch(Exception ex){
                    AppUtils.logAndToastError(ex, context);
                }
                if (dnCambiado)
                {
                    saveAndRefresh();
                }
            }
        }

        if (requestCode == RequestCodes.SELECT_DELEGACION && resultCode == Activity.RESULT_OK){
            Entity selectedEntity = (Entity) data.getSerializableExtra("ENTIDAD");

            if (selectedEntity != null) {
                boolean delegacionCambiada = false;

                Object newDelegacion = selectedEntity.getRaw("IdDEL");
                Object currentDelegacion = getDocumento().getRaw("IdDEL");
                // Same null-safe comparison as for DN. A new delegation clears only the postal
                // code, because the DN above it stays valid.
                if (newDelegacion == null ? currentDelegacion != null : !newDelegacion.equals(currentDelegacion))
                {
                    getDocumento().put("IdCP", "");
                    getDocumento().put("CP", "");

                    delegacionCambiada = true;
                }

                getDocumento().put("IdDEL", selectedEntity.getRaw("IdDEL"));
                getDocumento().put("DEL", selectedEntity.getRaw("Delegacion"));

                try{
                    AppUtils.fillViews(this, null, getDocumento(), context);
                }
                catch(Exception ex){
                    AppUtils.logAndToastError(ex, context);
                }
                if (delegacionCambiada)
                {
                    saveAndRefresh();
                }
            }
        }

        // EPI's
        if (requestCode == RequestCodes.SELECT_EPIS && resultCode == Activity.RESULT_OK) {
            // The list comes wrapped in an EntityListHolder extra. A null unwrap result leaves the
            // EPIs untouched.
            EntityList selectedEpis = EntityList.unwrap((EntityListHolder) data.getSerializableExtra("LISTA"));

            if (selectedEpis != null) {
                insertEpis(selectedEpis);
                loadEpis();
            }
        }
        if (requestCode == RequestCodes.SELECT_TAREA && resultCode == Activity.RESULT_OK) {
            Entity selectedTask = (Entity) data.getSerializableExtra("ENTIDAD");

            if (selectedTask != null) {
                // The task id comes from getNextTaskId for this document. The chosen task text is
                // stored in Observaciones, and Def starts at 0.
                int tareaId = AppUtils.getNextTaskId(context, getDocumento().getString("IdDocumento"));
                Entity taskEntity = new Entity();
                taskEntity.put("IdDocumento", getDocumento().getString("IdDocumento"));
                taskEntity.put("IdTarea", tareaId);
                taskEntity.put("Def", 0);
                taskEntity.put("Observaciones", selectedTask.getRaw("Tarea"));
                AppUtils.saveRowByKeys(context, taskEntity, getString(R.string.TABLA_DOCUMENTOS_TAREAS), false);
                loadTasks();
            }
        }

        // A missing HORA extra skips the transfer entirely. hora is final because the dialog
        // listener reads it later.
        if (requestCode == RequestCodes.TRANSFER_PERMIT_TIME && resultCode == Activity.RESULT_OK && data.getStringExtra("HORA") != null){
            final String hora = data.getStringExtra("HORA");

            new AlertDialog.Builder(context)
                    .setMessage(String.format((getString(R.string.transferir_permiso_texto)), getDocumento().getString("RecursoPreventivoSuplente"), getDocumento().getString("JefeTrabajo")))
                    .setTitle(R.string.transferencia_permiso_titulo)
                    .setIcon(R.drawable.ic_warning)
                    .setPositiveButton(R.string.aceptar, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int whichButton) {
                            Entity transferenciaPermiso = new Entity();
                            transferenciaPermiso.put("IdDocumento", getDocumento().getString("IdDocumento"));
                            // The current IdJefeTrabajo is logged before it is overwritten below,
                            // so the transfer log row records the manager who hands over the
                            // permit, not the substitute who takes it.
                            transferenciaPermiso.put("IdJefeTrabajo", getDocumento().getString("IdJefeTrabajo"));
                            transferenciaPermiso.put("Fecha", AppUtils.getCurrentTimestamp());
                            AppUtils.saveRowByKeys(context, transferenciaPermiso, getString(R.string.TABLA_DOCUMENTOS_TRANSFER_LOG), false);
                            editEntradaSuplente.setText(hora);
                            getDocumento().put("FechaEntradaRPSuplente", hora);
                            // After acceptance the substitute becomes the work manager: the name
                            // and id are copied from the RecursoPreventivoSuplente fields.
                            getDocumento().put("JefeTrabajo", getDocumento().getString("RecursoPreventivoSuplente"));
                            getDocumento().put("IdJefeTrabajo", getDocumento().getString("IdRecursoPreventivoSuplente"));
                            loadFormData();
                            refreshDocument(true);
                        }
                    })
                    .setNegativeButton(R.string.cancelar, null).show();
        }

        if (requestCode == RequestCodes.HORA_INICIO){
            if (resultCode == Activity.RESULT_OK && data.getStringExtra("HORA") != null){
                editHoraInicio.setError(null);
                editHoraInicio.setText(data.getStringExtra("HORA"));
                getDocumento().put("HoraInicio", data.getStringExtra("HORA"));
                // FechaInicio combines the full date field text with the time, while FechaFin
                // further down uses only its first 10 characters.
                getDocumento().put("FechaInicio", editFecha.getText() + " " + data.getStringExtra("HORA"));
            }
            // The map is refreshed even when the time picker was cancelled.
            refreshMap();
        }

        if (requestCode == RequestCodes.HORA_FIN){
            if (resultCode == Activity.RESULT_OK && data.getStringExtra("HORA") != null){
                editHoraFin.setError(null);
                editHoraFin.setText(data.getStringExtra("HORA"));
                getDocumento().put("HoraFin", data.getStringExtra("HORA"));
                // subSequence(0, 10) requires the date field to hold at least 10 characters.
                // Anything after the tenth character is dropped before the end time is appended.
                getDocumento().put("FechaFin", editFecha.getText().subSequence(0, 10) + " " + data.getStringExtra("HORA"));
            }
            refreshMap();
        }

        if (requestCode == RequestCodes.SELECT_LOCATION && resultCode == Activity.RESULT_OK){
            Entity selection = (Entity) data.getSerializableExtra("ENTIDAD");
            // The casts require Longitud and Latitud to be non-null Double values in the
            // selection, because they are unboxed into primitive doubles.
            longitude = (Double) selection.getRaw("Longitud");
            latitude = (Double) selection.getRaw("Latitud");
            try{
                AppUtils.fillViews(this, null, selection, context);
                prepareStartFields();
            }
            catch(Exception ex){
                AppUtils.logAndToastError(ex, context);
            }
            // Redraw the map with the new selected location
            redrawMap(true);
            try{
                AppUtils.fillViews((DrawerActivity) context, null, selection, context);
                prepareStartFields();
            }
            catch(Exception ex){
                AppUtils.logAndToastError(ex, context);
            }
            // The location is stored longitude first, joined by '#'. For example, longitude -2.5
            // and latitude 43.1 give "-2.5#43.1".
            getDocumento().put("Location", longitude + "#" + latitude);
            loadFormData();
        }

        int genericRequestCode = RequestCodes.GENERIC_REQUEST;

        if (requestCode == RequestCodes.FECHA_INICIO){
            if (resultCode == Activity.RESULT_OK){
                editFecha.setText(data.getStringExtra("FECHA"));
            }
            refreshMap();
        }

        if (requestCode == RequestCodes.FECHA_FIN){
            if (resultCode == Activity.RESULT_OK){
                editFechaFin.setText(data.getStringExtra("FECHA"));
            }
            refreshMap();
        }

        if (requestCode == RequestCodes.SELECT_ENCARGADO && resultCode == Activity.RESULT_OK){

            Entity empleado = (Entity) data.getSerializableExtra("EMPLEADO");
            boolean seleccionado = data.getBooleanExtra("SELECCIONADO", false);

            // The picker can return OK without a choice, so the fields change only when
            // SELECCIONADO is true. Encargado, JefeObra and JefeTrabajo are not passed to
            // saveOperario, unlike the roles below.
            if (seleccionado){
                getDocumento().put("IdEncargado", empleado.getString("dni"));
                getDocumento().put("Encargado", empleado.getString("nombre"));
                try{
                    AppUtils.fillViews(this, null, getDocumento(), getApplicationContext());
                    ((EditText)findViewById(R.id.txtEncargado)).setError(null);
                }
                catch(Exception ex){
                    AppUtils.logAndToastError(ex, context);
                }
            }
        }

        if (requestCode == RequestCodes.SELECT_JEFE_OBRA && resultCode == Activity.RESULT_OK){
            Entity empleado = (Entity) data.getSerializableExtra("EMPLEADO");
            boolean seleccionado = data.getBooleanExtra("SELECCIONADO", false);

            if (seleccionado){
                getDocumento().put("IdJefeObra", empleado.getString("dni"));
                getDocumento().put("JefeObra", empleado.getString("nombre"));
                try{
                    AppUtils.fillViews(this, null, getDocumento(), getApplicationContext());
                    ((EditText)findViewById(R.id.txtJefeObra)).setError(null);
                }
                catch(Exception ex){
                    AppUtils.logAndToastError(ex, context);
                }
            }
        }

        if (requestCode == RequestCodes.SELECT_JEFE_TRABAJO && resultCode == Activity.RESULT_OK){
        	Entity empleado = (Entity) data.getSerializableExtra("EMPLEADO");
            boolean seleccionado = data.getBooleanExtra("SELECCIONADO", false);

            if (seleccionado){
                getDocumento().put("IdJefeTrabajo", empleado.getString("dni"));
                getDocumento().put("JefeTrabajo", empleado.getString("nombre"));
                try{
                    AppUtils.fillViews(this, null, getDocumento(), getApplicationContext());
                    ((EditText)findViewById(R.id.txtJefeTrabajo)).setError(null);
                }
                catch(Exception ex){
                    AppUtils.logAndToastError(ex, context);
                }
            }
        }

        if(requestCode == RequestCodes.SELECT_RECURSO_PREVENTIVO && resultCode == Activity.RESULT_OK){
            Entity empleado = (Entity) data.getSerializableExtra("EMPLEADO");

            // The previous id is read before the put so saveOperario can compare the old person
            // with the new one.
            String oldValue = getDocumento().getString("IdRecursoPreventivo");

            getDocumento().put("IdRecursoPreventivo", empleado.getString("dni"));
            getDocumento().put("RecursoPreventivo", empleado.getString("nombre"));
            try{
                AppUtils.fillViews(this, null, getDocumento(), getApplicationContext());
                ((EditText)findViewById(R.id.txtRecursoPreventivo)).setError(null);
                // saveOperario is inside the try after fillViews, so an exception while filling
                // the views also skips saving the operator.
                saveOperario(empleado, oldValue);
            }
            catch(Exception ex){
                AppUtils.logAndToastError(ex, context);
            }
        }
        if(requestCode == RequestCodes.SELECT_RP_SUPLENTE && resultCode == Activity.RESULT_OK){
            final Entity empleado = (Entity) data.getSerializableExtra("EMPLEADO");
            final String previousOperator = getDocumento().getString("IdRecursoPreventivoSuplente");
            getDocumento().put("IdRecursoPreventivoSuplente", empleado.getString("dni"));
            getDocumento().put("RecursoPreventivoSuplente", empleado.getString("nombre"));
            // Choosing a new substitute clears the entry time. It is set again only through the
            // permit transfer above.
            getDocumento().put("FechaEntradaRPSuplente", "");

            try{
                AppUtils.fillViews(this, null, getDocumento(), getApplicationContext());

                saveOperario(empleado, previousOperator);

            }
            catch(Exception ex){
                AppUtils.logAndToastError(ex, context);
            }
        }
        if (requestCode == RequestCodes.EDIT_COORDINACION && resultCode == Activity.RESULT_OK){
            Entity ret = (Entity) data.getSerializableExtra("COORDINACION");
            ret.put("FechaUpdate", AppUtils.getCurrentTimestamp());
            ret.put("LocationUpdate", AppUtils.getLocationString(context));
            AppUtils.saveRowByKeys(context, ret, getString(R.string.TABLA_DOCUMENTOS_COORDINACION_EMPRESARIAL), false);
            refreshDocument(false);
            loadEmpresas();
        }

        if (requestCode == RequestCodes.EDIT_OPERARIO && resultCode == Activity.RESULT_OK){
            Entity ret = (Entity) data.getSerializableExtra("OPERARIO");
            ret.put("FechaUpdate", AppUtils.getCurrentTimestamp());
            ret.put("LocationUpdate", AppUtils.getLocationString(context));
            AppUtils.saveRowByKeys(context, ret, getString(R.string.TABLA_DOCUMENTOS_OPERARIOS), false);
            refreshDocument(false);
            loadOperarios();
        }

        if(requestCode == RequestCodes.SELECT_SENALISTA && resultCode == Activity.RESULT_OK){
            final Entity empleado = (Entity) data.getSerializableExtra("EMPLEADO");
            // Every role below follows the same pattern: keep the previous id, store the new dni
            // and name, repaint the fields, clear the field error, then save the operator with the
            // previous id.
            final String previousOperator = getDocumento().getString("IdSeñalista");

            getDocumento().put("IdSeñalista", empleado.getString("dni"));
            getDocumento().put("Señalista", empleado.getString("nombre"));

            try{
                AppUtils.fillViews(this, null, getDocumento(), getApplicationContext());
                ((EditText)findViewById(R.id.txtSenalista)).setError(null);

                saveOperario(empleado, previousOperator);

            }
            catch(Exception ex){
                AppUtils.logAndToastError(ex, context);
            }
        }

        if(requestCode == RequestCodes.SELECT_JEFE_TRABAJO_DESCARGO && resultCode == Activity.RESULT_OK){
            final Entity empleado = (Entity) data.getSerializableExtra("EMPLEADO");
            final String previousOperator = getDocumento().getString("IdJefeTrabajoDescargo");

            getDocumento().put("IdJefeTrabajoDescargo", empleado.getString("dni"));
            getDocumento().put("JefeTrabajoDescargo", empleado.getString("nombre"));

            try{
                AppUtils.fillViews(this, null, getDocumento(), getApplicationContext());
                ((EditText)findViewById(R.id.txtJefeTrabajoDescargo)).setError(null);

                saveOperario(empleado, previousOperator);
            }
            catch(Exception ex){
                AppUtils.logAndToastError(ex, context);
            }
        }
        if(requestCode == RequestCodes.SELECT_JEFE_TRABAJO_PROXIMIDAD && resultCode == Activity.RESULT_OK){
            final Entity empleado = (Entity) data.getSerializableExtra("EMPLEADO");
            // This reads the raw value and converts it with toString, while the sibling roles use
            // getString.
            final String previousOperator = getDocumento().getRaw("IdJefeTrabajoProximidad").toString();

            getDocumento().put("IdJefeTrabajoProximidad", empleado.getString("dni"));
            getDocumento().put("JefeTrabajoProximidad", empleado.getString("nombre"));

            try{
                AppUtils.fillViews(this, null, getDocumento(), getApplicationContext());
                ((EditText)findViewById(R.id.txtJefeTrabajoProximidad)).setError(null);

                saveOperario(empleado, previousOperator);
            }
            catch(Exception ex){
                AppUtils.logAndToastError(ex, context);
            }
        }

        if(requestCode == RequestCodes.SELECT_JEFE_TETBT && resultCode == Activity.RESULT_OK){
            final Entity empleado = (Entity) data.getSerializableExtra("EMPLEADO");
            final String previousOperator = getDocumento().getString("IdJefeTETBT");

            getDocumento().put("IdJefeTETBT", empleado.getString("dni"));
            getDocumento().put("JefeTETBT", empleado.getString("nombre"));

            try{
                AppUtils.fillViews(this, null, getDocumento(), getApplicationContext());
                ((EditText)findViewById(R.id.txtJefeTETBT)).setError(null);

                saveOperario(empleado, previousOperator);
            }
            catch(Exception ex){
                AppUtils.logAndToastError(ex, context);
            }
        }

        if(requestCode == RequestCodes.SELECT_RESP_VERIFICA_PRUEBAS && resultCode == Activity.RESULT_OK){
            final Entity empleado = (Entity) data.getSerializableExtra("EMPLEADO");
            final String previousOperator = getDocumento().getString("IdRespVerificaPruebas");

            getDocumento().put("IdRespVerificaPruebas", empleado.getString("dni"));
            getDocumento().put("RespVerificaPruebas", empleado.getString("nombre"));

            try{
                AppUtils.fillViews(this, null, getDocumento(), getApplicationContext());
                ((EditText)findViewById(R.id.txtRespVerificaPruebas)).setError(null);

                saveOperario(empleado, previousOperator);
            }
            catch(Exception ex){
                AppUtils.logAndToastError(ex, context);
            }
        }

        if(requestCode == RequestCodes.SELECT_AGENTE_DESCARGA && resultCode == Activity.RESULT_OK){
            final Entity empleado = (Entity) data.getSerializableExtra("EMPLEADO");
            final String previousOperator = getDocumento().getString("IdAgenteDescarga");

            getDocumento().put("IdAgenteDescarga", empleado.getString("dni"));
            getDocumento().put("AgenteDescarga", empleado.getString("nombre"));

            try{
                AppUtils.fillViews(this, null, getDocumento(), getApplicationContext());
                ((EditText)findViewById(R.id.txtAgenteDescarga)).setError(null);

                saveOperario(empleado, previousOperator);
            }
            catch(Exception ex){
                AppUtils.logAndToastError(ex, context);
            }
        }
        if(requestCode == RequestCodes.SELECT_OPERARIO_LOCAL && resultCode == Activity.RESULT_OK){
            final Entity empleado = (Entity) data.getSerializableExtra("EMPLEADO");
            final String previousOperator = getDocumento().getString("IdOperarioLocal");

            getDocumento().put("IdOperarioLocal", empleado.getString("dni"));
            getDocumento().put("OperarioLocal", empleado.getString("nombre"));

            try{
                AppUtils.fillViews(this, null, getDocumento(), getApplicationContext());
                ((EditText)findViewById(R.id.txtOperarioLocal)).setError(null);

                saveOperario(empleado, previousOperator);
            }
            catch(Exception ex){
                AppUtils.logAndToastError(ex, context);
            }
        }
        if(requestCode == RequestCodes.SELECT_COOR_MM_CARGAS && resultCode == Activity.RESULT_OK){
            final Entity empleado = (Entity) data.getSerializableExtra("EMPLEADO");
            final String previousOperator = getDocumento().getString("IdCoorMMCargas");

            getDocumento().put("IdCoorMMCargas", empleado.getString("dni"));
            getDocumento().put("CoorMMCargas", empleado.getString("nombre"));

            try{
                AppUtils.fillViews(this, null, getDocumento(), getApplicationContext());
                ((EditText)findViewById(R.id.txtCoorMMCargas)).setError(null);

                saveOperario(empleado, previousOperator);
            }
            catch(Exception ex){
                AppUtils.logAndToastError(ex, context);
            }
        }

        if(requestCode == RequestCodes.SELECT_SUPERVISOR_ANDAMIOS && resultCode == Activity.RESULT_OK){
            final Entity empleado = (Entity) data.getSerializableExtra("EMPLEADO");
            final String previousOperator = getDocumento().getString("IdSupervisorAndamios");

            getDocumento().put("IdSupervisorAndamios", empleado.getString("dni"));
            getDocumento().put("SupervisorAndamios", empleado.getString("nombre"));

            try{
                AppUtils.fillViews(this, null, getDocumento(), getApplicationContext());
                ((EditText)findViewById(R.id.txtSupervisorAndamios)).setError(null);

                saveOperario(empleado, previousOperator);
            }
            catch(Exception ex){
                AppUtils.logAndToastError(ex, context);
            }
        }

        if(requestCode == RequestCodes.SELECT_SUPERVISOR_LINEAS_VIDA && resultCode == Activity.RESULT_OK){
            final Entity empleado = (Entity) data.getSerializableExtra("EMPLEADO");
            final String previousOperator = getDocumento().getString("IdSupervisorLineasVida");

            getDocumento().put("IdSupervisorLineasVida", empleado.getString("dni"));
            getDocumento().put("SupervisorLineasVida", empleado.getString("nombre"));

            try{
                AppUtils.fillViews(this, null, getDocumento(), getApplicationContext());
                ((EditText)findViewById(R.id.txtSupervisorLineasVida)).setError(null);

                saveOperario(empleado, previousOperator);
            }
            catch(Exception ex){
                AppUtils.logAndToastError(ex, context);
            }
        }

        if (requestCode == RequestCodes.NEW_COORDINACION){
            if (resultCode == Activity.RESULT_OK){
                Entity ret = (Entity) data.getSerializableExtra("COORDINACION");
                ret.put("IdDocumento", getDocumento().getString("IdDocumento"));
                // getNextId is computed over the whole coordination table, not per document.
                int nextId = AppUtils.getNextId(getString(R.string.TABLA_DOCUMENTOS_COORDINACION_EMPRESARIAL), "IdCoordinacion", context);
                
                ret.put("IdCoordinacion", nextId);
                long insertedId = DbUtils.insertRow(getString(R.string.TABLA_DOCUMENTOS_COORDINACION_EMPRESARIAL), ret, context);
                // A failed insert is only reported with a toast, and the list is reloaded anyway.
                if (insertedId <= 0L){
                    AppUtils.logAndToast(getString(R.string.registro_no_actualizado), context);
                }
                loadEmpresas();

            }
            else{
                // A non-OK result that still carries a COORDINACION entity deletes that
                // coordination, so cancelling the edit screen removes it.
                if (data != null) {
                    Entity ret = (Entity) data.getSerializableExtra("COORDINACION");
                    if (ret != null){
                        deleteCoordinacion(ret);
                    }
                }
            }
        }

        if (requestCode == RequestCodes.ADD_OPERARIO && resultCode == Activity.RESULT_OK) {
            Entity operario = (Entity) data.getSerializableExtra("OPERARIO");
            // Both values go through sqlLiteral. The check lets each dni be added only once per
            // document.
            String where = "IdDocumento = " + sqlLiteral(getDocumento().getString("IdDocumento")) + " " +
                   "   AND dni = " + sqlLiteral(operario.getString("dni"));

            if (!DbUtils.hasRecords(getString(R.string.TABLA_DOCUMENTOS_OPERARIOS), where, context)){
                operario.put("IdDocumento", getDocumento().getString("IdDocumento"));
                operario.put("FechaUpdate", AppUtils.getCurrentTimestamp());
                operario.put("LocationUpdate", AppUtils.getLocationString(context));
                // The empty string means there was no previous operator for this slot.
                saveOperario(operario, "");
                updateOperariosCount();
            }
            else{
                AppUtils.logAndToast("El operario ya ha sido añadido", context);
            }
            // The list and the document are refreshed whether or not the operator was added.
            loadOperarios();
            refreshDocument(false);
        }

        if (requestCode == RequestCodes.ADD_PROCEDIMIENTO && resultCode == Activity.RESULT_OK){
            Entity procedimiento = (Entity) data.getSerializableExtra("PROCEDIMIENTO");
            if (procedimiento != null) {
                if (getDocumento() != null) {
                    procedimiento.put("IdDocumento", getDocumento().getString("IdDocumento"));
                    procedimiento.put("FechaUpdate", AppUtils.getCurrentTimestamp());
                    procedimiento.put("LocationUpdate", AppUtils.getLocationString(context));
                    // The procedure is inserted directly into the database opened by name, rather
                    // than through saveRow.
                    DbUtils.insertRow(getString(R.string.TABLA_DOCUMENTOS_PROCEDIMIENTOS), procedimiento, DbUtils.getDatabase(context, getString(R.string.BDName)), context);
                    loadProcedures();
                }
            }
        }

        if (requestCode == RequestCodes.ADD_ANOMALIA && resultCode == Activity.RESULT_OK){
            Entity anomalia = (Entity) data.getSerializableExtra("ENTIDAD");
            if (anomalia != null && getDocumento() != null) {
                anomalia.put("IdDocumento", getDocumento().getString("IdDocumento"));
                anomalia.put("FechaUpdate", AppUtils.getCurrentTimestamp());
                // This key is written as locationUpdate, with a lowercase l, and the edit branch
                // below uses the same spelling.
                anomalia.put("locationUpdate", AppUtils.getLocationString(context));
                // Update the anomalies flag of the document
                Entity ent = getDocumento();

                AppUtils.saveRowByKeys(context, anomalia, getString(R.string.TABLA_DOCUMENTOS_ANOMALIAS), false);
                if (AppUtils.hasAnomalies(ent.getString("IdDocumento"), context)){
                    ent.put("TieneAnomalias", 1);
                }
                else{
                    ent.put("TieneAnomalias", 0);
                }
                loadAnomalias();
                setDocumento(ent);
                // Save Document
                refreshDocument(false);
            }
        }

        if (requestCode == RequestCodes.EDIT_ANOMALIA && resultCode == Activity.RESULT_OK){
            Entity anomalia = (Entity) data.getSerializableExtra("ENTIDAD");
            anomalia.put("IdDocumento", getDocumento().getString("IdDocumento"));
            anomalia.put("FechaUpdate", AppUtils.getCurrentTimestamp());
            // Editing stores getLastKnownLocation, whereas adding stores getLocationString.
            anomalia.put("locationUpdate", AppUtils.getLastKnownLocation(context));
            // The WHERE clause matches on IdAnomaliaAnterior rather than IdAnomalia, so the edit
            // screen can change the anomaly id and the old row is still found.
            DbUtils.updateRecord(getString(R.string.TABLA_DOCUMENTOS_ANOMALIAS), " IdAnomalia = " + sqlLiteral(anomalia.getString("IdAnomaliaAnterior")) + " " +
                            " and IdDocumento = " + sqlLiteral(anomalia.getString("IdDocumento")),
                    anomalia,
                    context, false);
            loadAnomalias();
            // Save document
            refreshDocument(false);
        }

        // Comment given when rejecting the visto bueno
        if (requestCode == RequestCodes.REJECT_VISTO_BUENO || requestCode == RequestCodes.REJECT_VISTO_BUENO_COMMENT) {
            if (resultCode == Activity.RESULT_OK) {
                // Store the comment in the document
                if (!AppUtils.isNullOrEmpty(data.getStringExtra("TEXTO"))) {
                    getDocumento().put("Comentario", data.getStringExtra("TEXTO"));
                }
                // Only REJECT_VISTO_BUENO submits immediately, and only when the sync service is
                // not running. Every other case registers the rejection instead.
                if (requestCode == RequestCodes.REJECT_VISTO_BUENO && !AppUtils.isUploadServiceRunning(context)) {
                    submitVistoBueno(false);
                } else {
                    registerVistoBueno(false, data.getStringExtra("TEXTO"));
                }
            } else {
                new AlertDialog.Builder(context)
                        .setMessage(R.string.obligatorio_comentario_rechazar_visto_bueno)
                        .setIcon(R.drawable.ic_warning)
                        .setPositiveButton(R.string.aceptar, null)
                        .show();
            }
        }

        if (requestCode == RequestCodes.CRITICAL_QUESTION_COMMENT){
            boolean commentInput = false;
            if (resultCode == Activity.RESULT_OK) {
                commentInput = !AppUtils.isNullOrEmpty(data.getStringExtra("TEXTO"));
            }
            if (commentInput) {
                Entity comment = new Entity();
                comment.put("Comentario", data.getStringExtra("TEXTO"));
                comment.put("IdDocumento", getDocumento().getString("IdDocumento"));
                comment.put("IdPregunta", data.getStringExtra("ID_PREGUNTA"));
                comment.put("Bloqueado", 1);
                comment.put("Login", UserSession.getDni(context));
                comment.put("Fecha", AppUtils.getCurrentTimestamp());
                // Insert the comment in the database
                AppUtils.saveRowByKeys(context, comment, getString(R.string.TABLA_LOG_RESPUESTAS_CRITICAS), true);
                // update local entity
                Entity ent = getDocumento();
                ent.put("TienePreguntasCriticas", 1);
                setDocumento(ent);
                loadQuestions();
                refreshDocument(false);
                refreshControls();
                // The alert check runs only when the sync service is not running.
                if (!AppUtils.isUploadServiceRunning(context)) {
                    pushLogRespuestasCriticas();
                }
            } else {
                // Without a comment, the critical answer is undone: SI, NO and NA are reset to 0
                // for the row at INDEX. The default of -1 skips the reset.
                int selectedItemIndex = data.getIntExtra("INDEX", -1);
                if (selectedItemIndex >= 0) {
                    formatList.get(selectedItemIndex).put("SI", 0);
                    formatList.get(selectedItemIndex).put("NO", 0);
                    formatList.get(selectedItemIndex).put("NA", 0);
                    AppUtils.updateTableRow(formatList.get(selectedItemIndex),
                            context.getString(R.string.TABLA_DOCUMENTOS_PREGUNTAS), context, false);

                    groupAdapter.notifyDataSetChanged();
                }

                AlertDialog.Builder builder = new AlertDialog.Builder(context);
                builder.setMessage(R.string.obligatorio_comentario)
                        .setIcon(R.drawable.ic_warning)
                        .setPositiveButton(R.string.aceptar, null)
                        .show();
            }
        }

        if (requestCode == RequestCodes.QUESTION_INPUT) {
            boolean commentInput = false;
            if (resultCode == Activity.RESULT_OK) {
                commentInput = !AppUtils.isNullOrEmpty(data.getStringExtra("TEXTO"));
                // A missing or empty text stores "", which clears any previous input for that
                // question.
                String commentValue = "";
                if (commentInput) {
                    commentValue = data.getStringExtra("TEXTO").trim();
                }
                int childPosition = data.getIntExtra("CHILD_INDEX", -1);
                int groupPosition = data.getIntExtra("GROUP_INDEX", -1);
                String questionId = data.getStringExtra("ID_PREGUNTA");

                // Both indexes must be present, since either one defaulting to -1 skips the
                // update.
                if (childPosition >= 0 && groupPosition >= 0) {
                    Entity question = (Entity)groupAdapter.getChild(groupPosition, childPosition);
                    if (question != null) {
                        question.put("Input", commentValue.trim());
                        AppUtils.updateTableRow(question, context.getString(R.string.TABLA_DOCUMENTOS_PREGUNTAS), context, false);
                        groupAdapter.notifyDataSetChanged();
                    }
                }
            }
        }

        if (requestCode == RequestCodes.CRITICAL_EPI_COMMENT) {
            boolean comentario = false;
            if (resultCode == Activity.RESULT_OK) {
                comentario = !AppUtils.isNullOrEmpty(data.getStringExtra("TEXTO"));
            }
            if (comentario) {
                // creates entity and fills if has comment and epi id
                Entity EntTemp = new Entity();
                EntTemp.put("Comentario", data.getStringExtra("TEXTO"));
                EntTemp.put("IdDocumento", getDocumento().getString("IdDocumento"));
                EntTemp.put("IdEpiEpc", data.getStringExtra("ID_EPI"));
                EntTemp.put("Bloqueado", 1);
                EntTemp.put("Login", UserSession.getDni(context));
                EntTemp.put("Fecha", AppUtils.getCurrentTimestamp());
                AppUtils.saveRowByKeys(context, EntTemp, getString(R.string.TABLA_LOG_RESPUESTAS_CRITICAS), true);

                // update local entity
                Entity ent = getDocumento();
                ent.put("TieneEpisCriticas", 1);
                setDocumento(ent);
                loadEpis();
                refreshDocument(false);
                refreshControls();

                if (!AppUtils.isUploadServiceRunning(context)) {
                    pushLogRespuestasCriticas();
                }
            } else {
                Entity entEpis = null;

                // Without a comment, the first missing EPI is marked present again and its error
                // is cleared, which reverts the critical choice.
                if (AppUtils.queryMissingEpis(getDocumento().getString("IdDocumento"), context) != null) {
                    // update the epi
                    entEpis = AppUtils.queryMissingEpis(getDocumento().getString("IdDocumento"), context).get(0);
                    entEpis.put("Presente", 1);
                    entEpis.put("Error", "");
                    int rows = AppUtils.updateTableRow(entEpis, getString(R.string.TABLA_DOCUMENTOS_EPIS), context, false);
                    // Zero updated rows is reported with a toast only.
                    if (rows == 0) {
                        AppUtils.logAndToast(getString(R.string.registro_no_actualizado), context);
                    }
                }

                loadEpis();

                AlertDialog.Builder builder = new AlertDialog.Builder(context);
                builder.setMessage(R.string.obligatorio_comentario)
                        .setIcon(R.drawable.ic_warning)
                        .setPositiveButton(R.string.aceptar, null)
                        .show();
            }
        }

        // A cancelled pick releases the orientation lock taken before the picker opened.
        if (requestCode == RequestCodes.ANOMALIA_PHOTO_PICK && resultCode != Activity.RESULT_OK) {
            try{
                setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR);
            }
            catch(Exception ex){
                AppUtils.logException(ex, context);
            }
        }

        if (requestCode == RequestCodes.ANOMALIA_PHOTO_PICK && resultCode == Activity.RESULT_OK) {
            int photoId = AppUtils.getNextId(getString(R.string.TABLA_DOCUMENTOS_ANOMALIAS_FOTOS), "IdFoto", context);
            // The file name is the document id, a dash and the photo id. For example, document D7
            // with photo id 12 gives "D7-12.jpeg".
            String fileName = getDocumento().getString("IdDocumento") + "-" + photoId + ".jpeg";

            // The row is inserted before data.getData() is checked, so a pick without a URI still
            // leaves a photo row without an image file. photoId is an int and is placed inside
            // quotes directly, while strings go through sqlLiteral.
            DbUtils.executeScript(context, "INSERT INTO " + getString(R.string.TABLA_DOCUMENTOS_ANOMALIAS_FOTOS)
                    + " (IdDocumento, IdFoto, Foto, FechaUpdate, FechaUpdateFoto,LocationUpdate)  " +
                    "VALUES ("
                    + sqlLiteral(getDocumento().getString("IdDocumento")) + ",'"
                    + photoId + "',"
                    + sqlLiteral(fileName) + ", '"
                    + AppUtils.getCurrentTimestamp() + "', '" + AppUtils.getCurrentTimestamp() + "', " +
                    sqlLiteral(AppUtils.getLocationString(context))
                    + ")");
            // Only copy the image when the uri is available
            if( data.getData() != null) {
                String uri = AppUtils.saveImageFile(data.getData(), fileName, this);
                AppUtils.compressFile(uri, 500L, this);
                ImageUtils.createThumbnail(uri, this);
            }

            // Update the anomalies flag of the document
            Entity ent = getDocumento();

            if (AppUtils.hasAnomalies(ent.getString("IdDocumento"), context)){
                ent.put("TieneAnomalias", 1);
            }
            else{
                ent.put("TieneAnomalias", 0);
            }
            setDocumento(ent);
            // Save Document
            refreshDocument(false);
            loadFotos();

            try{
                setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR);
            }
            catch(Exception ex){
                AppUtils.logException(ex, context);
            }
        }

        if (requestCode == RequestCodes.ANOMALIA_PHOTO_CAPTURE){
            if (resultCode == Activity.RESULT_OK){
                int photoId = AppUtils.getNextId(getString(R.string.TABLA_DOCUMENTOS_ANOMALIAS_FOTOS), "IdFoto", context);
                String fileName = getDocumento().getString("IdDocumento") + "-" + photoId + ".jpeg";

                // Below Lollipop the captured image is read from the returned data. From Lollipop
                // on, it is read from getFotoUri(), and the returned data is not used.
                if (android.os.Build.VERSION.SDK_INT < android.os.Build.VERSION_CODES.LOLLIPOP) {
                    if (data != null){
                        // The column list here puts FechaUpdateFoto before FechaUpdate, the
                        // reverse of the pick branch. Both receive the current timestamp, so the
                        // order has no effect.
                        DbUtils.executeScript(context, "INSERT INTO "
                                + getString(R.string.TABLA_DOCUMENTOS_ANOMALIAS_FOTOS)
                                + " (IdDocumento, IdFoto, Foto, FechaUpdateFoto, FechaUpdate,LocationUpdate)  " +
                                "VALUES ("
                                + sqlLiteral(getDocumento().getString("IdDocumento")) + ",'"
                                + photoId +"',"
                                + sqlLiteral(fileName) + ", '"
                                + AppUtils.getCurrentTimestamp() + "', '" + AppUtils.getCurrentTimestamp() + "', " +
                                sqlLiteral(AppUtils.getLocationString(context))
                                + ")");
                        if( data.getData() != null) {
                            String uri = AppUtils.saveImageFile(data.getData(), fileName, this);
                            AppUtils.compressFile(uri, 500L, this);
                            ImageUtils.createThumbnail(uri, this);
                        }
                    }

                } else if (getFotoUri() != null){
                    DbUtils.executeScript(context, "INSERT INTO "
                            + getString(R.string.TABLA_DOCUMENTOS_ANOMALIAS_FOTOS)
                            + " (IdDocumento, IdFoto, Foto, FechaUpdateFoto, FechaUpdate,LocationUpdate)  " +
                            "VALUES ("
                            + sqlLiteral(getDocumento().getString("IdDocumento")) + ",'"
                            + photoId + "',"
                            + sqlLiteral(fileName) + ", '"
                            + AppUtils.getCurrentTimestamp() + "', '" + AppUtils.getCurrentTimestamp() + "', " +
                            sqlLiteral(AppUtils.getLocationString(context))
                            + ")");
                    String uri = AppUtils.saveImageFile(getFotoUri(), fileName, this);
                    AppUtils.compressFile(uri, 500L, this);
                    ImageUtils.createThumbnail(uri, this);
                }

                // Update the anomalies flag of the document
                Entity ent = getDocumento();
                if (AppUtils.hasAnomalies(ent.getString("IdDocumento"), context)){
                    ent.put("TieneAnomalias", 1);
                }
                else{
                    ent.put("TieneAnomalias", 0);
                }
                setDocumento(ent);
                // Save Document
                refreshDocument(false);
                loadFotos();
            }
            // The orientation is restored here even when the capture was cancelled.
            try{
                setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR);
            }
            catch(Exception ex){
                AppUtils.logException(ex, context);
            }
        }
        
        if (requestCode == RequestCodes.EPIS_PHOTO){
            if (resultCode == Activity.RESULT_OK) {
                // The EPIs photo is named after the document alone, so each document has a single
                // EPIs photo file name. fileName is then replaced by the path returned from
                // saveImageFile.
                String fileName = getDocumento().getString("IdDocumento") + ".jpeg";

                if (android.os.Build.VERSION.SDK_INT < android.os.Build.VERSION_CODES.LOLLIPOP) {
                    if (data != null){
                        if( data.getData() != null) {
                            fileName = AppUtils.saveImageFile(data.getData(), fileName, this);
                            AppUtils.compressFile(fileName, 500L, this);
                            ImageUtils.createThumbnail(fileName, this);
                        }
                        else{
                            // Below Lollipop a result without a URI stores an empty FotoEpis.
                            fileName = "";
                        }
                    }
                } else if (getFotoUri() != null) {
                    fileName = AppUtils.saveImageFile(getFotoUri(), fileName, this);
                    AppUtils.compressFile(fileName, 500L, this);
                    ImageUtils.createThumbnail(fileName, this);
                }

                Entity documento = this.getDocumento();
                documento.put("FotoEpis", fileName);
                documento.put("FechaUpdateFotoEpis", AppUtils.getCurrentTimestamp());
                setDocumento(documento);
                // Save Document
                refreshDocument(false);
                // Show the EPIs photo
                epiPhotoView.loadImageWithBar(fileName, fileName.replace(".jpeg",""), context, 50, "FotoEpis", context.getString(R.string.TABLA_DOCUMENTOS), progressBar2);
            }

            try{
                setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR);
            }
            catch(Exception ex){
                AppUtils.logException(ex, context);
            }
        }

        if (requestCode == RequestCodes.DOCUMENTACION_READ){
            // The id of the document being read travels in this activity's intent. It is cleared
            // after logging so a later result does not log the same reading again.
            updateDocumentacionLog(AppUtils.nullToEmpty(getIntent().getStringExtra("IdDocumentacionEnLectura")));
            getIntent().putExtra("IdDocumentacionEnLectura", "");
            loadDocumentacion();
        }


        // Called last for every result except the early return when there is no document.
        super.onActivityResult(requestCode, resultCode, data);

    }

    @Override
    public void onBackPressed() {
        // Back is ignored while an operation is running, to avoid leaving mid-save.
        if (progressBar.getVisibility() == View.VISIBLE) {
            AppUtils.logAndToast(getString(R.string.operacion_en_proceso), context);
        } else if (!isActive()) {
            // If a visto bueno changed the document, the caller is told with RESULT_OK.
            if (this.getIntent().getBooleanExtra("VB_MODIFICADO", false)) {
                setResult(RESULT_OK, this.getIntent());
            }
            try {
                this.finish();
            } catch (Exception ex) {
                AppUtils.logException(ex, context);
            }
        } else {

            // The start fields are prepared before the change check, so the comparison sees the
            // final values.
            prepareStartFields();

            // The save prompt appears only when there are changes and the user is JT, the current
            // encargado or the current jefe de obra. Anyone else leaves without being asked.
            if (AppUtils.hasChanges(getOriginalDocumento(), getDocumento())
                    && (UserSession.isJt(context) || AppUtils.isCurrentEncargado(getDocumento(), context) || AppUtils.isCurrentJefeObra(getDocumento(), context))) {
                new androidx.appcompat.app.AlertDialog.Builder(context)
                        .setTitle(R.string.cambios_pendientes)
                        .setMessage(R.string.preg_guardar_cambios)
                        .setPositiveButton(R.string.si, new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int whichButton) {
                                if (saveFab != null)
                                    saveFab.performClick();
                            }
                        }).setNeutralButton(R.string.cancelar, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {
                    }
                }).setNegativeButton(R.string.no, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {
                        setResult(RESULT_CANCELED, getIntent());
                        finish();
                    }
                }).show();
            } else {
                if (this.getIntent().getBooleanExtra("VB_MODIFICADO", false)) {
                    setResult(RESULT_OK, this.getIntent());
                }
                super.onBackPressed();
            }
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        context = this;

        action = this.getIntent().getStringExtra("ACCION");
        blockedFlag = false;

        initSpeechRecognizer();
        initTextToSpeech();

        if (this.getDocumento() == null) {
            if (action.equals("UPDATE")) {
                setDocumento((Entity) this.getIntent().getSerializableExtra("ENTIDAD"));
            } else if (this.getIntent().getStringExtra("ACCION").equals("INSERT")) {
                Entity documento = new Entity();
                // The condition 1=2 matches no row, so a new document starts without stored
                // values.
                documento.loadFromDatabase(context, "Select * From DocumentosPRPs Where 1=2");
                setDocumento(documento);
            }
        }

        // The locale is set before the layout is inflated, so the views use the document's country
        // language.
        AppUtils.setLocale(context, AppUtils.getCodPaisFromRow(getDocumento(), context));
        setContentView(R.layout.activity_documento);

        toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);


        // The original copy is taken only once, so later change checks compare against the first
        // loaded state.
        if (getOriginalDocumento() == null)
            saveOriginalDocument(getDocumento().clone());

        // bind all graphic controls to activity
        bindViews();

        loadExcluirMinOperarios();

        collectDisabledViews(contentLayout);

        // setup all listeners (buttons + controls)
        setupListeners();

        // selects the correct switch status if proceeded
        if (iconSwitch != null)
            iconSwitch.setChecked(isSilent() ? IconSwitch.Checked.RIGHT : IconSwitch.Checked.LEFT);

        // now adjust and fill with the proper data the form
        loadFormData();


        if (tabLayout != null) {
            setupPager();
            setupTabs();
        }

        updateSectionVisibility();
        hideKeyboard();

        final String routingId = getDocumento().getString("IdDocumento");
        counterText.setText(AppUtils.getRiskDescriptions(routingId, context));

        if (getDocumento().getRaw("Location") != null)
            showCoordinates(getDocumento().getString("Location"));


        if (isInitialLoad() && !isVoiceEnabled()) {
            this.requestCabecera();
        }


        // These loaded flags are reset on every create, so the tab contents load again.
        this.getIntent().putExtra("ANOMALIAS_CARGADAS", false);
        this.getIntent().putExtra("OPERARIOS_CARGADOS", false);
        this.getIntent().putExtra("PREGUNTAS_CARGADAS", false);

        this.handleTabSelected(tabLayout.getTabAt(0));

        if (AppUtils.isCurrentWorkChief(getDocumento(), context)) {
            // Each switch starts with currentTab cleared, so every one of these tabs is visited in
            // turn. The last visit is tab 2, and currentTab is then set to tab 0 below.
            currentTab = null;
            this.handleTabSelected(tabLayout.getTabAt(3));
            currentTab = null;
            this.handleTabSelected(tabLayout.getTabAt(4));
            currentTab = null;
            this.handleTabSelected(tabLayout.getTabAt(6));
            currentTab = null;
            this.handleTabSelected(tabLayout.getTabAt(2));

        }
        currentTab = tabLayout.getTabAt(0);
        uploadSignature();
        refreshControls();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_documento, menu);

        updateMenu(menu);

        // The menu is kept so it can be updated later.
        this.menu = menu;

        return true;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        // Speech output is stopped before the engine is shut down.
        if (textToSpeech != null) {
            textToSpeech.stop();
            textToSpeech.shutdown();
        }

        if (speechRecognizer != null) {
            speechRecognizer.destroy();
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == R.id.alerta_aemet) {
            if (hasAlertasMeteorologicas()) {
                new androidx.appcompat.app.AlertDialog.Builder(context)
                        .setTitle("ALERTAS METEOROLÓGICAS")
                        .setMessage(Html.fromHtml(getAlertasMeteorologicasHtml(), new Html.ImageGetter() {
                            @Override
                            public Drawable getDrawable(String source) {
                                // Only the base64 payload is decoded, so the data URI prefix is
                                // removed first.
                                Bitmap bitmap = ImageUtils.decodeBase64Bitmap(source.replaceAll("data:image.*base64,", ""));
                                Drawable d = new BitmapDrawable(context.getResources(), bitmap);

                                Display display = ((WindowManager) context.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
                                DisplayMetrics metrics = new DisplayMetrics();
                                display.getMetrics(metrics);
                                // The embedded image is scaled to at most a third of the screen
                                // width, keeping its aspect ratio. For example, on a 1080 px
                                // screen the limit is 360, so a 720x480 image is drawn at 360x240.
                                // Smaller images keep their own size.
                                int dialogWidth = Math.round(metrics.widthPixels / 3);
                                dialogWidth = (d.getIntrinsicWidth() <= dialogWidth) ? d.getIntrinsicWidth() : dialogWidth;
                                int dialogHeight = Math.round((d.getIntrinsicHeight() * dialogWidth) / d.getIntrinsicWidth());
                                d.setBounds(0, 0, dialogWidth, dialogHeight);

                                return d;
                            }
                        }, null))
                        .setIcon(R.drawable.ic_warning)
                        .setPositiveButton(R.string.aceptar, null)
                        .show();
            }
        }

        if (item.getItemId() == R.id.vb) {

            if (getDocumento() == null)
                return false;

            // The start date is reduced to digits so it can be compared as a number with the
            // current time in yyyyMMddHHmm form. This only works if the stored text has exactly
            // those twelve digits. A value with seconds gives fourteen digits, which always
            // compares as later than now.
            Long fechaFormulario = Long.parseLong(getDocumento().getString("FechaInicio").replace("-", "").replace(" ", "").replace(":", ""));
            Long fechaActual = Long.parseLong(AppUtils.formatCurrentDate("yyyyMMddHHmm"));
            if (fechaFormulario > fechaActual) {
                AppUtils.showErrorSnackbar(toolbar, "FECHA/HORA DE INICIO POSTERIOR A LA ACTUAL");
                return false;
            }

            if (tabLayout != null && tabLayout.getTabAt(0) != null) {
                final TabLayout.Tab tabOne = tabLayout.getTabAt(0);
                tabOne.select();
            }

            // While offline, in silent mode, or while sync runs for the work chief, the approval
            // is not started online. The work chief confirms it directly, and everyone else gets a
            // message instead.
            if (!isConnected() || isSilent() ||
                    (AppUtils.isUploadServiceRunning(context) && AppUtils.isCurrentWorkChief(getDocumento(), context))) {
                if (AppUtils.isCurrentWorkChief(getDocumento(), context)) {
                    confirmApproval(true);
                } else {
                    try {
                        new androidx.appcompat.app.AlertDialog.Builder(context)
                                .setTitle(R.string.sin_conexion)
                                .setMessage(R.string.visto_bueno_no_posible_sin_conexion)
                                .setPositiveButton(R.string.aceptar, null)
                                .setIcon(R.drawable.ic_desconectado_light)
                                .show();
                    } catch (Exception ex) {
                        Log.e("ElecnorPRP", ex.getMessage(), ex);
                    }
                }

                return false;
            }

            // This flag must be set before loadCabeceras so the header load is treated as an
            // approval.
            getIntent().putExtra("DANDO_VB", true);

            this.requestCabecera();
        } else if (item.getItemId() == R.id.re) {
            if (!isConnected() || isSilent()) {
                new androidx.appcompat.app.AlertDialog.Builder(context)
                        .setTitle(R.string.sin_conexion)
                        .setMessage(R.string.visto_bueno_no_posible_sin_conexion)
                        .setPositiveButton(R.string.aceptar, null)
                        .setIcon(R.drawable.ic_desconectado_light)
                        .show();

                return false;
            }

            // This flag must be set before loadCabeceras so the header load is treated as a
            // rejection.
            getIntent().putExtra("RECHAZANDO", true);

            this.requestCabecera();
        } else if (item.getItemId() == R.id.guardar) {
            refreshDocument(false);
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onPause() {
        // An editable document is saved whenever the activity is paused, so edits survive being
        // interrupted.
        if (isActive())
            this.refreshDocument(false);

        super.onPause();
    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        this.hideKeyboard();
    }

    @Override
    protected void onStart() {
        super.onStart();

        try {
            if (context.getString(R.string.enable_log).equals("1")) {
                Log.d("ElecnorPRP", getLocalClassName() + " - Pasa OnStart");
            }

            // After returning, the selected tab is switched again with currentTab cleared, so its
            // content is rebuilt.
            if (tabLayout.getSelectedTabPosition() != 0) {
                currentTab = null;
                handleTabSelected(tabLayout.getTabAt(tabLayout.getSelectedTabPosition()));
            }

            // A newly created document is saved once on its first start. setCargaInicial(false)
            // below makes sure this happens only once.
            if (this.isInitialLoad() && getIntent().getBooleanExtra("ALTA", false)) {
                refreshDocument(false);
            }

            this.setCargaInicial(false);

            if (isVoiceEnabled()) {
                scheduleRefresh();
            }

            refreshControls();

            updateFabs(tabLayout.getTabAt(getIntent().getIntExtra("tabIndex", 0)));
        } catch (Exception ex) {
            Log.e("ElecnorPRP", ex.getLocalizedMessage(), ex);
            this.finish();
        }
    }

    @Override
    protected void onStop() {
        // The document is saved again on stop.
        if (isActive())
            this.refreshDocument(false);

        super.onStop();
    }

    public void startSpeechRecognition() {
        if (speechRecognizer != null) {
            Intent intent = new Intent(RecognizerIntent.ACTION_RECOGNIZE_SPEECH);
            intent.putExtra(RecognizerIntent.EXTRA_LANGUAGE_MODEL, RecognizerIntent.LANGUAGE_MODEL_FREE_FORM);
            intent.putExtra(RecognizerIntent.EXTRA_LANGUAGE, Locale.getDefault());


            speechRecognizer.startListening(intent);
        }
    }

    // Validation lines for a document with no tasks, no risks or anomalies without a description
    private String getTareasErrors() {
        return countDocumentRows(getString(R.string.TABLA_DOCUMENTOS_TAREAS), "") > 0 ? ""
                : " - Tareas:\n\t\u00b7 No ha seleccionado ninguna tarea\n\t";
    }

    private String getRiesgosErrors() {
        return countDocumentRows(getString(R.string.TABLA_DOCUMENTOS_RIESGOS_PRINCIPALES), "") > 0 ? ""
                : " - Riesgos:\n\t\u00b7 " + getString(R.string.riesgo_no_selecionado) + "\n\t";
    }

    private String getAnomaliasErrors() {
        long count = countDocumentRows(getString(R.string.TABLA_DOCUMENTOS_ANOMALIAS), " AND IfNull(Descripcion,'') = ''");
        return count == 0 ? "" : " - " + getString(R.string.observaciones) + ":\n\t\u00b7 Falta la descripción de " + count + " anomalías\n\t";
    }

    private long countDocumentRows(String table, String filter) {
        return DatabaseUtils.queryNumEntries(DbUtils.getDatabase(context, getString(R.string.BDName)), table,
                "IdDocumento = ?" + filter, new String[]{getDocumento().getString("IdDocumento")});
    }

    // The custom view of the tab being entered shows as selected, the one being left does not
    private void updateTabStyle(TabLayout.Tab tab) {
        if (currentTab != null && currentTab.getCustomView() != null) {
            currentTab.getCustomView().setSelected(false);
        }
        if (tab.getCustomView() != null) {
            tab.getCustomView().setSelected(true);
        }
    }

    private void setMapVisible(boolean visible) {
        if (mapFragment != null && mapFragment.getView() != null) {
            mapFragment.getView().setVisibility(visible ? View.VISIBLE : View.GONE);
        }
    }

    // 1 while the document has at most one operario (no signatures required), 2 with several
    private void setOperariosMode(int mode) {
        operariosMode = mode;
    }

    private void refreshOperariosView() {
        refreshOperarios(false);
    }

    // Option checks are ignored until the activity is set up and while the timer refresh runs
    private boolean isReady() {
        return context != null && !isRefreshing;
    }

    // Runs on the Timer's thread, so the refresh is handed to the UI thread
    private void onTimerTick() {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                isRefreshing = Boolean.TRUE;
                refreshControls();
                isRefreshing = Boolean.FALSE;
            }
        });
    }

    private String getTaskTag() {
        return getLocalClassName();
    }

    // On a repeat pull, drops the operarios that were deleted here but came back from the server
    private void deleteOperarios(String idDocumento) {
        DbUtils.getDatabase(context, getString(R.string.BDName)).delete(getString(R.string.TABLA_DOCUMENTOS_OPERARIOS),
                "IdDocumento = ? AND IdOperario IN (SELECT IdOperario FROM "
                        + getString(R.string.TABLA_DOCUMENTOS_OPERARIOS_DELETE) + " WHERE IdDocumento = ?)",
                new String[]{idDocumento, idDocumento});
    }

    // No header came back during a visto bueno or rejection: the step stops and the user is told
    private void showLoader() {
        getIntent().putExtra("DANDO_VB", false);
        getIntent().putExtra("RECHAZANDO", false);
        AppUtils.logAndToast(getString(R.string.sin_conexion_servidor), context);
    }

    // After a non-silent save (the screen stays open): the caller is told the document changed
    private void goBack() {
        setResult(RESULT_OK, getIntent());
    }

    /**
     * Turns any value into a quoted SQLite literal with embedded quotes doubled, so O'Brien
     * becomes 'O''Brien'. A null value goes through String.valueOf and becomes the four-letter
     * text 'null', not SQL NULL.
     */
    private static String sqlLiteral(Object value) {
        return DatabaseUtils.sqlEscapeString(String.valueOf(value));
    }
}
