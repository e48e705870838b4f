package com.ellaza.elecnorprp;

import android.content.Context;
import android.content.DialogInterface;
import android.database.DatabaseUtils;
import android.os.Build;
import android.speech.tts.TextToSpeech;
import android.view.Menu;
import android.view.View;
import android.widget.ExpandableListView;
import android.widget.GridView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.Switch;
import androidx.appcompat.app.AlertDialog;
import androidx.viewpager.widget.ViewPager;
import com.google.android.gms.maps.e_2;
import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.google.android.material.tabs.TabLayout;
import com.google.android.material.textfield.TextInputLayout;
import com.ellaza.elecnorprp.adapters.DocumentAdapter;
import com.ellaza.elecnorprp.adapters.DocumentosAdapter;
import com.ellaza.elecnorprp.adapters.PageViewAdapter;
import com.ellaza.elecnorprp.adapters.QuestionListAdapter;
import com.ellaza.elecnorprp.adapters.SelectableListAdapter;
import com.ellaza.elecnorprp.database.DbUtils;
import com.ellaza.elecnorprp.framework.DrawerActivity;
import com.ellaza.elecnorprp.framework.IpkButton;
import com.ellaza.elecnorprp.framework.IpkImageButton;
import com.ellaza.elecnorprp.framework.IpkImageView;
import com.ellaza.elecnorprp.model.Entity;
import com.ellaza.elecnorprp.model.EntityList;
import com.ellaza.elecnorprp.model.TaskParams;
import com.ellaza.elecnorprp.utils.AppUtils;
import com.ellaza.elecnorprp.utils.UserSession;
import com.polyak.iconswitch.IconSwitch;
import java.util.ArrayList;

public class Documento extends DrawerActivity implements e_2 {

    /* TAB components */
    private PageViewAdapter datosProvider;
    private ViewPager viewPager;
    private RelativeLayout loader;
    private IpkButton aceptarButton;
    private IpkButton anularButton;

    /* Contexts */
    private Context context;

    private DocumentosAdapter dbHelper;

    /* Lists */
    private EntityList documentList;
    private EntityList documentoOriginal;

    /* Tabs */
    private final int firstTabIndex;
    private final int secondTabIndex;
    TabLayout.g currentTab;

    /* Layouts */
    private LinearLayout datosLayout;
    private LinearLayout filaJT;
    private LinearLayout infoLayout;
    private LinearLayout bottomLayout;
    private LinearLayout buttonsLayout;
    private LinearLayout manualHandlingLayout;
    private LinearLayout formLayout;
    private LinearLayout contentLayout;
    private LinearLayout as400Layout;
    private LinearLayout electricalRiskLayout;
    private LinearLayout andamiosLayout;
    private LinearLayout layoutCoordinacion;
    private RelativeLayout alertasLayout;
    private RelativeLayout documentacionLayout;
    private RelativeLayout firstPanel;
    private RelativeLayout secondPanel;
    LinearLayout gridContainer;
    GridView gridView;
    boolean busy;

    /* Buttons */
    private IpkImageButton agenteDescargaButton;
    private FloatingActionButton fabAdd;

    /* ExpandableListView */
    private ExpandableListView expandableList;
    private IpkImageView epiPhotoView;
    private LinearLayout actionLayout;
    private IpkImageButton botonFiltroDoce;
    private IpkImageButton botonEstadoUno;
    private IpkImageButton botonEstadoDos;
    private IpkImageButton botonEstadoCinco;
    private IpkImageButton botonFiltroOnce;

    /* Text-to-Speech */
    private TextToSpeech textToSpeech;
    private IconSwitch iconSwitch;

    private ArrayList items;

    private QuestionListAdapter groupAdapter;
    private DocumentAdapter adapter;
    private SelectableListAdapter anomalyAdapter;
    private SelectableListAdapter anomaliasAdapterAlt;
    private SelectableListAdapter epiAdapter;
    private SelectableListAdapter secondaryAdapter;
    private TextInputLayout encargadoInputLayout;
    private Switch switchSinEncargado;
    private Menu menu;
    private IpkImageButton btnTfnoContacto;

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
            layoutCoordinacion.setVisibility(isAs400 && AppUtils.hasCoordinationAccess(getDocumento(), context) ?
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
            if (UserSession.isAdministrador(context) || (UserSession.isEncargado(context) && AppUtils.isCurrentEncargado(getDocumento(), context)) || (UserSession.isJefeObra(context) && (AppUtils.isCurrentJefeObra(getDocumento(), context)))) {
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
        String problemas = (isApproved ? validateDocumento() : "");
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
        setActiveFlag(!isEditable() && !isReadyToSend() && !isReadOnly() &&
                (UserSession.isAdministrador(context)
                        || (UserSession.isEncargado(context) && AppUtils.isCurrentEncargado(getDocumento(), context))
                        || (UserSession.isJefeObra(context) && AppUtils.isCurrentJefeObra(getDocumento(), context))));
        if (UserSession.isAdministrador(context)) {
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
            anomalyAdapter.setEditable(isActive());
        if (groupAdapter!=null)
            groupAdapter.setEditable(isActive());

        if (epiAdapter != null)
            epiAdapter.setEditable(isActive());

        if (adapter != null)
            adapter.setEditable(isActive());

        if (anomaliasAdapterAlt != null)
            anomaliasAdapterAlt.setEditable(isActive());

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

    /**
     * Wraps the value in single quotes and doubles any embedded quote, so O'Brien becomes
     * 'O''Brien'. String.valueOf turns a null into the four-letter text null, which is then quoted
     * like any other value.
     */
    private static String sqlLiteral(String value) {
        return DatabaseUtils.sqlEscapeString(String.valueOf(value));
    }


}
