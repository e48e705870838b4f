package com.ellaza.elecnorprp;

import android.annotation.SuppressLint;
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
import com.ellaza.elecnorprp.framework.DrawerActivity;
import com.ellaza.elecnorprp.framework.IpkButton;
import com.ellaza.elecnorprp.framework.IpkImageButton;
import com.ellaza.elecnorprp.framework.IpkImageView;
import com.ellaza.elecnorprp.framework.IpkLinearLayout;
import com.ellaza.elecnorprp.framework.IpkRelativeLayout;
import com.ellaza.elecnorprp.framework.IpkTextView;
import com.polyak.iconswitch.IconSwitch;

/**
 * Screen for a single document. All of its views are resolved by bindViews into the fields
 * declared at the bottom.
 */
public class Documento extends DrawerActivity implements e_2 {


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
        gridView = (GridView) findViewById(R.id.gvFotos); //Grid con las fotos de las anomalías
        photoCountLabel = (TextView) findViewById(R.id.tvContadorFotos); //Contador de fotos
        viewPager = (ViewPager) findViewById(R.id.pagerView); //Pager de la vista para mostrar TAB-LAYOUT
        epiPhotoView = (IpkImageView) findViewById(R.id.ivFotoEpis); //Foto de EPIs
        progressBar2 = (ProgressBar) findViewById(R.id.pbProgresoFotoEpis); //Progreso de la foto de EPIs
        jtLabel =  (IpkTextView) findViewById(R.id.tvAlInicioDelTrabajo); //Label Al inicio del trabajo
        coordMmLabel =  (IpkTextView) findViewById(R.id.tvDuranteElTrabajo); //Label Durante el trabajo
        // Bound to the Al final del trabajo label, not to a counter. The photo counter is
        // photoCountLabel.
        textContador=(IpkTextView) findViewById(R.id.tvAlFinalDelTrabajo);//Label Al final del trabajo
        //endregion
    }

    //Definición de los elementos
    private LinearLayout datosLayout;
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
    private LinearLayout contentLayout;
    private LinearLayout jefeTrabajoProximidadLayout;
    private LinearLayout agenteDescargaLayout;
    private LinearLayout jefeTrabajoDescargoLayout;
    private LinearLayout bottomLayout;
    private LinearLayout layoutDatos;
    private LinearLayout bloqueoLayout;
    private LinearLayout ilySupervisorAndamios;
    private LinearLayout ilySupervisorLineasVida;
    private LinearLayout layoutCoordinacion;
    /**
     * No private modifier on this field and the two below, so other classes in the same package
     * can reach them.
     */
    IpkRelativeLayout rootLayout;
    ImageView imageView2;
    LinearLayout collapsibleContent;
    private RelativeLayout tareasEpisLayout;
    private RelativeLayout preguntasLayout;
    private RelativeLayout loader;
    private RelativeLayout alertasLayout;
    private RelativeLayout documentacionLayout;
    private RelativeLayout anomaliasLayout;
    private LinearLayout mapaLayout;
    private TextView tituloLabel;
    private EditText direccionEditText;
    private TabLayout tabLayout;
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
    private MapFragment mapFragment;
    private FloatingActionButton addAnomaliaButton;
    private FloatingActionButton addFotoButton;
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
    private ViewPager viewPager;
    private IpkImageView epiPhotoView;
    private ProgressBar progressBar2;
    private IpkTextView jtLabel;
    private IpkTextView coordMmLabel;
    private IpkTextView textContador;


}
