package com.ellaza.elecnorprp;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.DatabaseUtils;
import android.os.Build;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.LinearLayout;
import com.google.android.gms.maps.e_2;
import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.google.android.material.tabs.TabLayout;
import com.ellaza.elecnorprp.adapters.DocumentAdapter;
import com.ellaza.elecnorprp.adapters.DocumentosAdapter;
import com.ellaza.elecnorprp.adapters.SelectableListAdapter;
import com.ellaza.elecnorprp.database.DbUtils;
import com.ellaza.elecnorprp.framework.DrawerActivity;
import com.ellaza.elecnorprp.framework.IpkButton;
import com.ellaza.elecnorprp.framework.IpkImageButton;
import com.ellaza.elecnorprp.framework.TextPicker;
import com.ellaza.elecnorprp.model.Entity;
import com.ellaza.elecnorprp.model.EntityList;
import com.ellaza.elecnorprp.model.TaskParams;
import com.ellaza.elecnorprp.utils.AppUtils;
import com.ellaza.elecnorprp.utils.RequestCodes;
import com.ellaza.elecnorprp.utils.UserSession;
import java.util.ArrayList;
import java.util.Timer;
import java.util.TimerTask;

public class Documento extends DrawerActivity implements e_2 {
    private EditText commentField;
    private LinearLayout contenedorLayout;
    private double longitude;
    private double latitude;
    private FloatingActionButton fabAdd;
    private FloatingActionButton fab2;
    private LinearLayout cancelLayout;
    private LinearLayout layoutFormulario;
    private LinearLayout datosAdicionalesLayout;
    private LinearLayout listadosLayout;
    private LinearLayout dynamicLayout;
    private LinearLayout datosComplementariosLayout;
    LinearLayout contenedorGeneral;
    private LinearLayout actionLayout;
    private LinearLayout descargaLayout;
    private LinearLayout datosGeneralesLayout;
    Timer alertTimer;
    TimerTask alertTask;
    private IpkButton aceptarButton;
    private IpkButton anularButton;
    private IpkImageButton botonFiltroCatorce;
    ArrayList<com.google.android.gms.maps.model.c_2> markers;
    private FloatingActionButton addOperarioButton;
    private FloatingActionButton addCoordinacionButton;
    private DocumentAdapter listAdapter;
    private FloatingActionButton actionButton;
    private FloatingActionButton addAnomaliaButton;
    private SelectableListAdapter selectableAdapter;
    private FloatingActionButton addFotoButton;
    private DocumentosAdapter documentosAdapter;
    private DocumentAdapter secondaryListAdapter;
    private final int REQUEST_LOCATION_CODE;
    private final int REQUEST_CHECK_SETTINGS;
    Boolean alertIconVisible;
    Boolean blockedFlag;
    TabLayout.g selectedTab;
    boolean busy;
    private Context context;

    /**
     * Every value spliced into SQL in this class goes through here. sqlEscapeString wraps the text
     * in single quotes and doubles any quote inside it, so O'Hara becomes 'O''Hara'.
     * String.valueOf turns a null into the text "null", which is then quoted instead of throwing.
     */
    private static String sqlLiteral(String value) {
        return DatabaseUtils.sqlEscapeString(String.valueOf(value));
    }

    /**
     * Returns an empty string when AppUtils says no audio is required for this document and
     * client. Otherwise it returns charla_previa_no_audios only when no audio row matches the
     * document id.
     */
    private String getCharlaPreviaAudiosWarning() {
        String idDocumento = getDocumento().getString("IdDocumento");
        boolean audioRequired = AppUtils.isAudioRequired(idDocumento, getDocumento().getString("IdCliente"), context);
        String warning = "";
        if (!audioRequired)
            return "";

        // Aviso si no hay ningún audio grabado para el documento
        return DbUtils.queryFirstRow(context, "Select count(*) as cuenta from " + getString(R.string.TABLA_AUDIOS) + "  " +
                "Where  Audio Like(" + sqlLiteral(idDocumento + "_%") + ")").getString("cuenta").equals("0")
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
                    "Where  Audio Like(" + sqlLiteral(idDocumento + "_%") + ")");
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
    private void updatePendingWarning(final TabLayout.g tab) {
        //Añade un listener que lleva al tab correspondiente si se clica en un aviso de cada pestaña del PRP
        final ViewGroup tabContents = (ViewGroup) tab.i();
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
                    switchTab(tab);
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
        if (!isSilent() && !AppUtils.isSyncServiceRunning(context) && error.length() == 0) {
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

                    new androidx.appcompat.app.d_2.a_2(context)
                            .q(R.string.cancelar_trabajo)
                            .g(R.string.cancelar_trabajo_definitivamente)
                            .e(R.drawable.ic_warning)
                            .o(R.string.continuar, new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int whichButton) {
                                    Intent intent = new Intent (getApplicationContext(), TextPicker.class);
                                    intent.putExtra("HINT", getString(R.string.motivo));
                                    intent.putExtra("TITULO", getString(R.string.introduzca_motivo));
                                    startActivityForResult(intent, RequestCodes.REQUEST_CANCELAR_TRABAJO);
                                }})
                            .i(R.string.cancelar, null)
                            .s();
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
    private void updateFabs(final TabLayout.g tab) {
        //Muestra u oculta cada botón flotante según las etiquetas de la pestaña seleccionada

            // Check if fab has to be shown
            if ((((ViewGroup) tab.i()).getTag(R.id.ID_TAG_FAB_ADD_COORDINACION) == null) || (!isActive())) {
                addCoordinacionButton.l();
                addCoordinacionButton.setVisibility(View.GONE);
            } else {
                if(addCoordinacionButton != null){
                    if (((ViewGroup) tab.i()).getTag(R.id.ID_TAG_FAB_ADD_COORDINACION).equals(true)) {
                        addCoordinacionButton.t();
                        addCoordinacionButton.setVisibility(View.VISIBLE);
                    } else {
                        addCoordinacionButton.l();
                        addCoordinacionButton.setVisibility(View.GONE);
                    }
                }
            }
            // Check if fab has to be shown
            if ((((ViewGroup) tab.i()).getTag(R.id.ID_TAG_FAB_ADD_OPERARIO) == null) || (!isActive())) {
                addOperarioButton.l();
                addOperarioButton.setVisibility(View.GONE);
            } else {
                if(addOperarioButton != null){
                    if (((ViewGroup) tab.i()).getTag(R.id.ID_TAG_FAB_ADD_OPERARIO).equals(true)) {
                        addOperarioButton.t();
                        addOperarioButton.setVisibility(View.VISIBLE);
                    } else {
                        addOperarioButton.l();
                        addOperarioButton.setVisibility(View.GONE);
                    }
                }
            }

            // Check if fab has to be shown
            if ((((ViewGroup) tab.i()).getTag(R.id.ID_TAG_FAB_ADD_PROCEDIMIENTOS) == null) || (!isActive())) {
                actionButton.l();
                actionButton.setVisibility(View.GONE);
            } else {
                if(actionButton!= null) {
                    if (((ViewGroup) tab.i()).getTag(R.id.ID_TAG_FAB_ADD_PROCEDIMIENTOS).equals(true)) {
                        actionButton.t();
                        actionButton.setVisibility(View.VISIBLE);
                    } else {
                        actionButton.l();
                        actionButton.setVisibility(View.GONE);
                    }
                }
            }

            // Check if fab has to be shown
            if ((((ViewGroup) tab.i()).getTag(R.id.ID_TAG_FAB_ADD_TAREA_EPI) == null) || (!isActive())) {
                fab2.l();
                fab2.setVisibility(View.GONE);
            } else {
                if(fab2!= null) {
                    if (((ViewGroup) tab.i()).getTag(R.id.ID_TAG_FAB_ADD_TAREA_EPI).equals(true)) {
                        fab2.t();
                        fab2.setVisibility(View.VISIBLE);
                    } else {
                        fab2.l();
                        fab2.setVisibility(View.GONE);
                    }
                }
            }
            //Anomalias
            if ((((ViewGroup) tab.i()).getTag(R.id.ID_TAG_FAB_ADD_ANOMALIA) == null)
                    || (!isActive()))
            {
                addAnomaliaButton.l();
                addAnomaliaButton.setVisibility(View.GONE);
                addFotoButton.l();
                addFotoButton.setVisibility(View.GONE);
            }
            else
            {
                if(addAnomaliaButton!= null) {
                    if (((ViewGroup) tab.i()).getTag(R.id.ID_TAG_FAB_ADD_ANOMALIA).equals(true)) {
                        addAnomaliaButton.t();
                        addAnomaliaButton.setVisibility(View.VISIBLE);
                        addFotoButton.t();
                        addFotoButton.setVisibility(View.VISIBLE);
                    } else {
                        addAnomaliaButton.l();
                        addAnomaliaButton.setVisibility(View.GONE);
                        addFotoButton.l();
                        addFotoButton.setVisibility(View.GONE);
                    }
                }
            }

            if ((((ViewGroup) tab.i()).getTag(R.id.ID_TAG_FAB_OPCIONES_MAPA) == null)) {
                fabAdd.l();
                fabAdd.setVisibility(View.GONE);
            } else {
                if(fabAdd != null) {
                    if (((ViewGroup) tab.i()).getTag(R.id.ID_TAG_FAB_OPCIONES_MAPA).equals(true)) {
                        fabAdd.t();
                        fabAdd.setVisibility(View.VISIBLE);
                    } else {
                        fabAdd.l();
                        fabAdd.setVisibility(View.GONE);
                    }
                }
            }
    }
}
