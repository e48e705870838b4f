package com.ellaza.elecnorprp;

import android.content.Context;
import android.content.pm.ActivityInfo;
import android.database.DatabaseUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.Switch;
import com.google.android.gms.maps.e_2;
import com.google.android.material.tabs.TabLayout;
import com.ellaza.elecnorprp.adapters.DocumentosAdapter;
import com.ellaza.elecnorprp.adapters.SelectableListAdapter;
import com.ellaza.elecnorprp.database.DbUtils;
import com.ellaza.elecnorprp.framework.DrawerActivity;
import com.ellaza.elecnorprp.framework.IpkImageButton;
import com.ellaza.elecnorprp.framework.IpkTextView;
import com.ellaza.elecnorprp.model.Entity;
import com.ellaza.elecnorprp.model.EntityList;
import com.ellaza.elecnorprp.model.TaskParams;
import com.ellaza.elecnorprp.utils.AppUtils;
import com.ellaza.elecnorprp.utils.UserSession;
import java.util.ArrayList;

// class for an activity about documentos
public class Documento extends DrawerActivity implements e_2
{
    // switches

    private Switch switchAgenteDescarga;
    private Switch lefeDescargoSwitch;
    private Switch coordMmCargasSwitch;

    // tabLayout

    private TabLayout tabLayout;

    // image buttons and layouts

    private IpkImageButton jtDescargaButton;
    private IpkImageButton agenteDescargaButton;
    private com.google.android.gms.maps.c_2 map;
    private LinearLayout mainLayout;
    private IpkImageButton coordMmCargasButton;
    private IpkImageButton naCoordMmCargasButton;
    private LinearLayout agenteDescargaLayout;
    private LinearLayout jtDescargaLayout;
    private LinearLayout coordMmCargasLayout;
    private ProgressBar progressBar;
    private IpkImageButton naJtDescargaButton;
    private IpkTextView headerTextView;
    private IpkImageButton naAgenteDescargaButton;
    private IpkTextView statusTextView;
    private DocumentosAdapter documentosAdapter;
    private SelectableListAdapter selectableListAdapter;
    TabLayout.g currentTab; // guarda el tab activo actual
    private Context context;
    private ArrayList itemList;

    // Collects every pending validation message and selects the first tab that has one
    private String getValidationErrors() {
        String state = AppUtils.getDocumentState(getDocumento(), context);
        // Documents in state "VB JT" or "VB ENC" skip every check, and the method returns "".
        if (!state.equals("VB JT") && !state.equals("VB ENC")) {
            // Question warnings only raise a dialog. They are not added to the returned text, so
            // they never count as errors.
            String preguntasWarnings = getPreguntasWarnings();
            if (!AppUtils.isNullOrEmpty(preguntasWarnings)) {
                AppUtils.showMessageDialog(context, getString(R.string.preguntas), preguntasWarnings,
                        R.drawable.ic_warning_accent);
            }
            StringBuilder builder = new StringBuilder();
            String datosGeneralesErrors = getDatosGeneralesErrors();
            String episErrors = getEpisValidationErrors();
            // Tasks, questions and risks form one group. Any one of them being non-empty takes the
            // same branch below.
            String tareasErrors = getTareasErrors() + getPreguntasErrors() + getRiesgosErrors();
            String firmasOperariosErrors = getFirmasOperariosErrors();
            String documentacionErrors = getDocumentacionErrors();
            String mapaErrors = getMapaErrors();
            String firmaJefeTrabajoErrors = getFirmaJefeTrabajoErrors();
            String anomaliasErrors = getAnomaliasErrors();
            String charlaPreviaErrors = getCharlaPreviaErrors();
            String operariosErrors = getOperariosErrors();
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
                tabLayout.x(0).m();
            } else if (!AppUtils.isNullOrEmpty(mapaErrors)) {
                tabLayout.x(1).m();
            } else if (!AppUtils.isNullOrEmpty(firmasOperariosErrors)) {
                tabLayout.x(3).m();
            } else if (!AppUtils.isNullOrEmpty(episErrors)) {
                tabLayout.x(2).m();
            } else if (!AppUtils.isNullOrEmpty(tareasErrors)) {
                tabLayout.x(4).m();
            } else if (!AppUtils.isNullOrEmpty(firmaJefeTrabajoErrors)) {
                tabLayout.x(4).m();
            } else if (!AppUtils.isNullOrEmpty(documentacionErrors)) {
                tabLayout.x(6).m();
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
        boolean notApplicable = getDocumento().getBoolean("NAAgenteDescarga");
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
        boolean noUpdateDate = AppUtils.isNullOrEmpty(updated.getValue("FechaUpdateHijos"));
        String empty = "";
        String newUpdateDate;
        if (!noUpdateDate) {
            newUpdateDate = updated.getString("FechaUpdateHijos");
        } else {
            newUpdateDate = "";
        }
        // A missing date on either side is compared as "", so null against empty never counts as a
        // change. When the stored and incoming dates are equal, nothing is purged.
        if (!(!AppUtils.isNullOrEmpty(getDocumento().getValue("FechaUpdateHijos"))
                ? getDocumento().getString("FechaUpdateHijos") : empty).equals(newUpdateDate)) {
            for (String table : getString(R.string.TABLAS_DOCUMENTO).split(",")) {
                // These five tables keep their rows. Every other table listed in TABLAS_DOCUMENTO
                // loses all rows for this document.
                if (!table.equals(getString(R.string.TABLA_DOCUMENTOS))
                        && !table.equals(getString(R.string.TABLA_DOCUMENTOS_PRPS))
                        && !table.equals(getString(R.string.TABLA_DOCUMENTOS_RIESGOS_PRINCIPALES))
                        && !table.equals(getString(R.string.TABLA_DOCUMENTOS_TAREAS))
                        && !table.equals(getString(R.string.TABLA_AUDIOS))) {
                    DbUtils.delete(table, " IdDocumento = " + DatabaseUtils.sqlEscapeString(idDocumento), context);
                }
                // audio rows are keyed by a file name that starts with the document id
                if (table.equals(getString(R.string.TABLA_AUDIOS))) {
                    // In LIKE, '_' matches any single character, so the pattern matches the id
                    // followed by at least one more character and then anything.
                    DbUtils.delete(table, " Audio LIKE " + DatabaseUtils.sqlEscapeString(idDocumento + "_%"), context);
                }
            }
            // The order matters. Local data is cleared first, then the new date is stored and
            // saved, and only then is the working copy replaced by a clone.
            AppUtils.clearDocumentData(idDocumento, context);
            getDocumento().setValue("FechaUpdateHijos", newUpdateDate);
            AppUtils.saveItem(context, getDocumento(), getString(R.string.TABLA_DOCUMENTOS), true);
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
            reloadCurrentTab();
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
            list = DbUtils.select(DbUtils.openDatabase(context, getString(R.string.BDName)), sql);
        } catch (Exception e) {
            AppUtils.handleError(e, context);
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
        boolean notApplicable = getDocumento().getBoolean("NACoorMMCargas");
        coordMmCargasLayout.setVisibility(notApplicable ? View.GONE : View.VISIBLE);
        coordMmCargasButton.setVisibility(notApplicable ? View.GONE : View.VISIBLE);
        naCoordMmCargasButton.setVisibility(!notApplicable ? View.VISIBLE : View.GONE);
        coordMmCargasSwitch.setText(notApplicable ? getString(R.string.n_a_coord_mm_cargas) : "");
    }

    private void updateOperariosCount() {
        // Zero or one operator row selects mode 1, and two or more select mode 2.
        if (DbUtils.count(getString(R.string.TABLA_DOCUMENTOS_OPERARIOS),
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
        if (!AppUtils.existsFile("JT" + getDocumento().getString("IdJefeTrabajo")
                + getDocumento().getString("IdDocumento") + ".jpeg", context)) {
            message = getString(R.string.falta_firma_mando_brigada);
        } else {
            message = "";
        }
        // The upload check runs only when all of these hold: the call is not silent, the app is
        // online, the local file exists, the current user is the work chief, and the document is
        // open.
        if (!isSilent() && !AppUtils.isOfflineMode(context) && message.length() == 0
                && getDocumento().getString("IdJefeTrabajo").equals(UserSession.getDni(context))
                && AppUtils.isDocumentOpen(getDocumento())) {
            Entity result = DbUtils.selectFirst(context,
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
        boolean notApplicable = getDocumento().getBoolean("NAJTDescarga");
        jtDescargaLayout.setVisibility(notApplicable ? View.GONE : View.VISIBLE);
        jtDescargaButton.setVisibility(notApplicable ? View.GONE : View.VISIBLE);
        naJtDescargaButton.setVisibility(!notApplicable ? View.VISIBLE : View.GONE);
        lefeDescargoSwitch.setText(notApplicable ? getString(R.string.n_a_lefe_descargo) : "");
    }

    // Saves the tab being left, then loads the new tab locally or requests its tables from the server
    private void handleTabSelected(TabLayout.g tab) {
        // Every tab view must carry the ID_TAG_TAG_NAME tag; without it toString() throws a
        // NullPointerException.
        String tagName = ((ViewGroup) tab.i()).getTag(R.id.ID_TAG_TAG_NAME).toString();
        String where = " IdDocumento = " + DatabaseUtils.sqlEscapeString(getDocumento().getString("IdDocumento"));
        EntityList tables = new EntityList();
        try {
            // A failure to change orientation is only logged and does not stop the tab change.
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR);
        } catch (Exception e) {
            AppUtils.logException(e, context);
        }
        TabLayout.g previousTab = currentTab;
        if (previousTab != null) {
            // Data is saved only when leaving TAREAS_EPIS or DATOS_GENERALES.
            if (((ViewGroup) previousTab.i()).getTag(R.id.ID_TAG_TAG_NAME).toString()
                    .equals("TAREAS_EPIS") || ((ViewGroup) currentTab.i()).getTag(R.id.ID_TAG_TAG_NAME)
                    .toString().equals("DATOS_GENERALES")) {
                // General data is committed unless the target is DATOS_GENERALES itself.
                if (!tagName.equals("DATOS_GENERALES")) {
                    commitDatosGenerales();
                }
                // Tasks and EPIs are committed unless the target is TAREAS_EPIS. The commit is
                // also skipped when going from DATOS_GENERALES to MAPA.
                if (!tagName.equals("TAREAS_EPIS") && (!((ViewGroup) currentTab.i())
                        .getTag(R.id.ID_TAG_TAG_NAME).toString().equals("DATOS_GENERALES")
                        || !tagName.equals("MAPA"))) {
                    commitTareasEpis();
                }
            }
            // An editable document can enter PREGUNTAS only once the previous talk and operator
            // checks pass. The heading is removed first so that it alone does not count as an
            // error.
            if (tagName.equals("PREGUNTAS") && isEditable()) {
                String charlaPreviaErrors = getCharlaPreviaErrors()
                        .replace("- " + getString(R.string.charla_previa), "");
                if (!AppUtils.isNullOrEmpty(charlaPreviaErrors)) {
                    AppUtils.showMessageDialog(context, getString(R.string.charla_previa),
                            getString(R.string.msg_validacion_charlaprevia),
                            R.drawable.ic_danger);
                }
                String operariosErrors = getOperariosErrors();
                if (!AppUtils.isNullOrEmpty(operariosErrors)) {
                    AppUtils.showMessageDialog(context, getString(R.string.operarios), operariosErrors,
                            R.drawable.ic_danger);
                }
                if (!AppUtils.isNullOrEmpty(operariosErrors) || !AppUtils.isNullOrEmpty(charlaPreviaErrors)) {
                    tabLayout.x(3).m();
                    // This return leaves currentTab unchanged and loads nothing for PREGUNTAS.
                    return;
                }
            }
            ((ViewGroup) currentTab.i()).getTag(R.id.ID_TAG_TAG_NAME).toString().equals("OPERARIOS");
        }
        // currentTab is updated only after the guards above have passed, so the next call sees
        // this tab as the one being left.
        updateTabStyle(tab);
        currentTab = tab;
        if (tagName.equals("MAPA")) {
            try {
                // Map load errors are logged, and the map visibility is still set below.
                loadMap();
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
            if (!getIntent().getBooleanExtra("PULL_TAREAS_EPIS", false) && !isLocalOnly(tagName)) {
                if (getDocumento().getBoolean("TieneEPIs")) {
                    Entity tareas = new Entity();
                    tareas.setValue("Tabla", getString(R.string.TABLA_DOCUMENTOS_TAREAS));
                    tareas.setValue("Ids",
                            AppUtils.getIdsJson(context, getString(R.string.TABLA_DOCUMENTOS_TAREAS), "IdTarea", where));
                    Entity epis = new Entity();
                    epis.setValue("Tabla", getString(R.string.TABLA_DOCUMENTOS_EPIS));
                    epis.setValue("Ids",
                            AppUtils.getIdsJson(context, getString(R.string.TABLA_DOCUMENTOS_EPIS), "IdEpiEpc", where));
                    tables.add(epis);
                }
            } else {
                loadTareas();
                loadEpis();
            }
        }
        if (tagName.equals("PREGUNTAS")) {
            if (!getIntent().getBooleanExtra("PULL_PREGUNTAS", false) && !isLocalOnly(tagName)) {
                if (getDocumento().getBoolean("TienePreguntas")) {
                    Entity preguntas = new Entity();
                    preguntas.setValue("Tabla", getString(R.string.TABLA_DOCUMENTOS_PREGUNTAS));
                    preguntas.setValue("Ids",
                            AppUtils.getIdsJson(context, getString(R.string.TABLA_DOCUMENTOS_PREGUNTAS),
                            "IdPregunta", where));
                    tables.add(preguntas);
                }
            } else {
                // true is passed only on the first load after the flag was cleared. The flag is
                // then set so later visits pass false.
                loadPreguntas(!getIntent().getBooleanExtra("PREGUNTAS_CARGADAS", false));
                getIntent().putExtra("PREGUNTAS_CARGADAS", true);
            }
        }
        if (tagName.equals("OPERARIOS")) {
            if (!getIntent().getBooleanExtra("PULL_OPERARIOS", false) && !isLocalOnly(tagName)) {
                if (getDocumento().getBoolean("TieneOperarios")) {
                    Entity operarios = new Entity();
                    operarios.setValue("Tabla", getString(R.string.TABLA_DOCUMENTOS_OPERARIOS));
                    operarios.setValue("Ids",
                            AppUtils.getIdsJson(context, getString(R.string.TABLA_DOCUMENTOS_OPERARIOS),
                            "IdOperario", where));
                    tables.add(operarios);
                }
            } else {
                // Same first-load rule as PREGUNTAS, driven by OPERARIOS_CARGADOS.
                loadOperarios(!getIntent().getBooleanExtra("OPERARIOS_CARGADOS", false));
                getIntent().putExtra("OPERARIOS_CARGADOS", true);
            }
        }
        if (tagName.equals("COORDINACION")) {
            if (!getIntent().getBooleanExtra("PULL_COORDINACION", false) && !isLocalOnly(tagName)) {
                if (getDocumento().getBoolean("TieneCoordEmpresa")) {
                    Entity coordinacion = new Entity();
                    coordinacion.setValue("Tabla", getString(R.string.TABLA_DOCUMENTOS_COORDINACION_EMPRESARIAL));
                    coordinacion.setValue("Ids",
                            AppUtils.getIdsJson(context,
                            getString(R.string.TABLA_DOCUMENTOS_COORDINACION_EMPRESARIAL),
                            "IdCoordinacion", where));
                    tables.add(coordinacion);
                }
            } else {
                loadCoordinacion();
            }
        }
        if (tagName.equals("ANOMALIAS")) {
            if (!getIntent().getBooleanExtra("PULL_ANOMALIAS", false) && !isLocalOnly(tagName)) {
                if (getDocumento().getBoolean("TieneObservaciones")) {
                    Entity anomalias = new Entity();
                    anomalias.setValue("Tabla", getString(R.string.TABLA_DOCUMENTOS_ANOMALIAS));
                    anomalias.setValue("Ids",
                            AppUtils.getIdsJson(context, getString(R.string.TABLA_DOCUMENTOS_ANOMALIAS),
                            "IdAnomalia", where));
                    tables.add(anomalias);
                    // Correcting profiles and photos are requested with an empty id list "[]",
                    // unlike the tables sent with local ids.
                    Entity perfilesCorrectores = new Entity();
                    perfilesCorrectores.setValue("Tabla",
                            getString(R.string.TABLA_DOCUMENTOS_ANOMALIAS_PERFILES_CORRECTORES));
                    perfilesCorrectores.setValue("Ids", "[]");
                    tables.add(perfilesCorrectores);
                }
                if (getDocumento().getBoolean("TieneObservacionesFotos")) {
                    Entity fotos = new Entity();
                    fotos.setValue("Tabla", getString(R.string.TABLA_DOCUMENTOS_ANOMALIAS_FOTOS));
                    fotos.setValue("Ids", "[]");
                    tables.add(fotos);
                }
            } else {
                // Same first-load rule, driven by ANOMALIAS_CARGADAS.
                loadAnomalias(!getIntent().getBooleanExtra("ANOMALIAS_CARGADAS", false));
                getIntent().putExtra("ANOMALIAS_CARGADAS", true);
            }
        }
        if (tagName.equals("PROCEDIMIENTOS")) {
            if (!getIntent().getBooleanExtra("PULL_PROCEDIMIENTOS", false) && !isLocalOnly(tagName)) {
                if (getDocumento().getBoolean("TieneProcedimientos")) {
                    Entity procedimientos = new Entity();
                    procedimientos.setValue("Tabla", getString(R.string.TABLA_DOCUMENTOS_PROCEDIMIENTOS));
                    procedimientos.setValue("Ids",
                            AppUtils.getIdsJson(context, getString(R.string.TABLA_DOCUMENTOS_PROCEDIMIENTOS),
                            "IdProcedimiento", where));
                    tables.add(procedimientos);
                }
            } else {
                loadProcedimientos();
            }
        }
        if (tagName.equals("DOCUMENTACION")) {
            if (!getIntent().getBooleanExtra("PULL_DOCUMENTACION", false) && !isLocalOnly(tagName)) {
                if (getDocumento().getBoolean("TieneDocumentacion")) {
                    Entity documentacion = new Entity();
                    documentacion.setValue("Tabla", getString(R.string.TABLA_DOCUMENTOS_DOCUMENTACION));
                    documentacion.setValue("Ids",
                            AppUtils.getIdsJson(context, getString(R.string.TABLA_DOCUMENTOS_DOCUMENTACION),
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
            if (!getIntent().getBooleanExtra("PULL_DATOS_GENERALES", false) && !isLocalOnly(tagName)) {
                Entity opciones = new Entity();
                opciones.setValue("Tabla", getString(R.string.TABLA_DOCUMENTOS_PRPS_OPCIONES));
                opciones.setValue("Ids",
                        AppUtils.getIdsJson(context, getString(R.string.TABLA_DOCUMENTOS_PRPS_OPCIONES), "IdOpcion",
                        where));
                tables.add(opciones);
                Entity alertas = new Entity();
                alertas.setValue("Tabla", getString(R.string.TABLA_DOCUMENTOS_ALERTAS_METEOROLOGICAS));
                alertas.setValue("Ids", "[]");
                tables.add(alertas);
            } else {
                loadDatosGenerales();
            }
        }
        // Local-only tabs never start a task, even if tables were collected.
        if (isLocalOnly(tagName)) {
            return;
        }
        // No task is started when no table needs to be requested.
        if (tables.size() == 0) {
            return;
        }
        TaskParams params = new TaskParams();
        // The request inherits this activity's silent mode.
        params.setSilent(isSilent());
        params.setIdDocumento(getDocumento().getString("IdDocumento"));
        params.setMethod(getString(R.string.GET_DATOS_DOCUMENTO));
        params.setTables(tables);
        params.setListener(this);
        params.setContext(getApplicationContext());
        params.setLoadingView(loadingView);
        // The tab name travels with the request as its tag.
        params.setTag(tagName);
        AppUtils.executeTask(params);
    }
}
