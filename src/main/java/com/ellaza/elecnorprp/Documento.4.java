package com.ellaza.elecnorprp;

import android.app.Activity;
import android.content.Context;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.text.TextUtils;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.Switch;
import androidx.appcompat.app.AlertDialog;
import androidx.viewpager.widget.ViewPager;
import com.google.android.gms.maps.CameraUpdate;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.e_2;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.ellaza.elecnorprp.adapters.DocumentAdapter;
import com.ellaza.elecnorprp.adapters.DocumentosAdapter;
import com.ellaza.elecnorprp.database.DbUtils;
import com.ellaza.elecnorprp.framework.DrawerActivity;
import com.ellaza.elecnorprp.framework.IpkTextView;
import com.ellaza.elecnorprp.model.Entity;
import com.ellaza.elecnorprp.model.EntityList;
import com.ellaza.elecnorprp.utils.AppUtils;
import com.ellaza.elecnorprp.utils.ImageUtils;
import com.ellaza.elecnorprp.utils.UserSession;
import java.util.ArrayList;
import java.util.Iterator;

/**
 * Screen for one document. Nearly every decision reads the current row through getDocumento(), so
 * these methods assume it is already loaded.
 */
public class Documento extends DrawerActivity implements e_2 {
    ArrayList<com.google.android.gms.maps.model.c_2> markers;
    private LinearLayout layoutCoordinacion;
    private FloatingActionButton fabAdd;
    private FloatingActionButton fab2;
    private Context context;
    private EntityList anomalias;
    private EditText editFecha;
    private EntityList tareas;
    private Switch jefeDescargoSwitch;
    private Switch switchAgenteDescarga;
    private Switch swNAJTOperadorLocal;
    private Switch swNAJefeTETBT;
    private Switch switchSinEncargado;
    private IpkTextView jtLabel;
    private IpkTextView coordMmLabel;
    private DocumentosAdapter documentosAdapter;
    private DocumentAdapter adapter;
    private LinearLayout layoutDatos;
    private LinearLayout layoutSecundario;
    private LinearLayout layoutAdicional;
    private LinearLayout ilySupervisorAndamios;
    private LinearLayout ilySupervisorLineasVida;
    private ViewPager viewPager;
    private LinearLayout bottomLayout;
    private IpkTextView textContador;
    private GoogleMap map;
    private ArrayList items;
    private ProgressBar progressBar2;
    private double storedValue;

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

        boolean isFinalizado = getDocumento().getBoolean("Finalizado");
        boolean isBloqueado = getDocumento().getBoolean("FinalizadoBloqueado");

        // A document counts as paralizado when it has critical answers or missing EPIs, even
        // without any stored flag.
        boolean isParalizado = AppUtils.hasCriticalAnswers(getDocumento().getString("IdDocumento"), context)
                || AppUtils.hasMissingEpis(getDocumento().getString("IdDocumento"), context);

        // Verificar si el documento está bloqueado
        boolean isBlocked = getDocumento().getBoolean("Bloqueado");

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

        // Save starts from isEditable(). Branches below that never touch guardar keep that value.
        guardar.setVisible(isEditable());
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
        } else if (UserSession.isJefeTrabajo(context)) {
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
                if (getDocumento().getBoolean("SinEncargado")) {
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
        } else if (UserSession.isEncargado(context)) {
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
        } else if (UserSession.isJefeObra(context) || (UserSession.canActAsJefeObra(context) && getDocumento().getString("IdJefeObra").equals(UserSession.getUserId(context)))) {
            // This branch is also reached by users who can act as jefe de obra, but only when
            // their user id equals the document's IdJefeObra.
            if (!AppUtils.isCurrentUserJefeObra(getDocumento(), context)) {
                estado.setVisible(true);
                vb.setVisible(false);
                re.setVisible(false);
            } else if (title.equals("VB JT")) {
                if (getDocumento().getBoolean("SinEncargado")) {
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
            // Other roles get the status item only; save keeps the isEditable() value set above.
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
            imageRequest.setTableName(getString(R.string.TABLA_DOCUMENTOS));
            imageRequest.setRowId(getDocumento().getString("IdDocumento"));
            imageRequest.setFieldName("FirmaJT");
            imageRequest.setIndex(0);
            imageRequest.setFileName(filenameJT + ".jpeg");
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

        Iterator<Entity> it = tareas.iterator();
        while (it.hasNext()) {
            Entity row = it.next();
            // Both values must be Integer and non-null. A null throws when unboxed in the
            // comparison below.
            Integer selec = ((Integer) row.getValue("SELEC"));
            Integer idTarea = ((Integer) row.getValue("IdTarea"));

            // Rows with IdTarea <= 0 are never saved. Selected ids 3 and 7 build "3,7".
            if ((selec == 1) && (idTarea > 0)) {
                // No agregar coma al principio
                String separator = (stringBuilder.length() == 0) ? "" : ",";
                // Agregar coma antes del valor en caso de que sea el segundo resultado
                stringBuilder.append(separator).append(row.getValue("IdTarea").toString());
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
                row.setValue("IdTarea", idTarea);
                row.setValue("IdDocumento", getDocumento().getString("IdDocumento"));
                row.setValue("FechaUpdate", AppUtils.getCurrentTimestamp());
                row.setValue("LocationUpdate", AppUtils.getLocationString(context));
                row.setValue("Def", 0);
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

        if (!shownEpisWarning && isEditable()) {
            // Mostrar el diálogo
            new AlertDialog.Builder(context)
                    .q(R.string.epis)
                    .g(R.string.preg_dispone_todos_equipos)
                    .o(R.string.aceptar, null)
                    .s();
        }

        // Guardar que ya se ha mostrado el diálogo
        getIntent().putExtra("ADVERTENCIA_EPIS_MOSTRADA", true);
    }

    /**
     * Same once-per-intent rule as showEpisWarning, with its own extra.
     */
    private void showDatosGeneralesWarning() {
        boolean shownDatosGeneralesWarning = getIntent().getBooleanExtra("ADVERTENCIA_DATOS_GENERALES_MOSTRADA", false);

        if (!shownDatosGeneralesWarning && isEditable()) {
            // Mostrar el diálogo
            new AlertDialog.Builder(context)
                    .q(R.string.datos_generales)
                    .g(R.string.preg_datos_generales_completos)
                    .o(R.string.aceptar, null)
                    .s();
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

            if (!AppUtils.isNullOrEmpty(getDocumento().getValue("FechaInicio"))) {
                // Keeps the first 10 characters, the date part, so "yyyy-MM-ddTHH:mm:ss" becomes
                // "yyyy-MM-dd". A shorter value throws and lands in the catch below.
                editFecha.setText(getDocumento().getString("FechaInicio").substring(0, 10));
            }

            // The switches show the inverse of the stored flags: checked means the role applies.
            switchSinEncargado.setChecked(!getDocumento().getBoolean("SinEncargado"));
            switchAgenteDescarga.setChecked(!getDocumento().getBoolean("NAAgenteDescarga"));
            jefeDescargoSwitch.setChecked(!getDocumento().getBoolean("NAJTDescarga"));
            swNAJTOperadorLocal.setChecked(!getDocumento().getBoolean("NAJTOperadorLocal"));
            swNAJefeTETBT.setChecked(!getDocumento().getBoolean("NAJefeTETBT"));

            // These run after the switches are set, so any of them that read switch state see the
            // loaded values.
            updateEncargadoVisibility();
            updateAgenteDescargaViews();
            updateOperadorLocalVisibility();
            updateJtDescargaViews();
            updateJefeTetBtVisibility();
            updateCoordMmViews();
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
        if ((fila != null) && (!AppUtils.isNullOrEmpty(fila.getValue("dni")))) {
            // An employee with empty CodPais is matched as 'ES'.
            String sql = "Select * from " + getString(R.string.TABLA_EMPLEADOS) + " " +
                    " WHERE dni = " + DatabaseUtils.sqlEscapeString(fila.getString("dni")) + " " +
                    " AND CASE IfNull(CodPais,'') WHEN '' THEN 'ES' ELSE CodPais END = " + DatabaseUtils.sqlEscapeString(String.valueOf(AppUtils.getCodPaisFromRow(getDocumento(), context)));
            filaEmpleado = DbUtils.queryFirstRow(context, sql);

            if (filaEmpleado != null) { //Si el empleado que seleccionamos esta dado de alta en la tabla empleados
                // Any esElecnor value other than "1" marks the employee as a subcontractor.
                filaEmpleado.setValue("Subcontrata", !(filaEmpleado.getString("esElecnor").equals("1")) ? 1 : 0);
                filaEmpleado.setValue("SubcontrataAutorizada", 0); //SubcontrataAutorizada = 0
                filaEmpleado.setValue("RecursoPreventivo", 0);  //RecursoPreventivo = 0
                filaEmpleado.setValue("Firma", fila.getString("Firma"));
                filaEmpleado.setValue("FechaUpdateFirma", fila.getString("FechaUpdateFirma"));
                filaEmpleado.setValue("TieneFirma", fila.getBoolean("TieneFirma") ? 1 : 0);
            }
        }

        // Not in the employee table: the row is built from the selection with the operarios table
        // structure. "WHERE 1= 2" returns no rows, only the columns.
        if (filaEmpleado == null) {
            filaEmpleado = new Entity();
            filaEmpleado.loadStructure(context, "SELECT * FROM " + getString(R.string.TABLA_DOCUMENTOS_OPERARIOS) + " WHERE 1= 2");
            filaEmpleado.setValue("Nombre", fila.getString("nombre"));
            filaEmpleado.setValue("dni", fila.getString("dni"));                           //dni
            filaEmpleado.setValue("Subcontrata", fila.getBoolean("Subcontrata") ? 1 : 0);   //Subcontrata
            filaEmpleado.setValue("NombreSubcontrata", fila.getString("NombreSubcontrata"));
            filaEmpleado.setValue("SubcontrataAutorizada", fila.getBoolean("SubcontrataAutorizada") ? 1 : 0);
            filaEmpleado.setValue("RecursoPreventivo", 0);  //RecursoPreventivo = 0
            filaEmpleado.setValue("Firma", fila.getString("Firma"));
            filaEmpleado.setValue("FechaUpdateFirma", fila.getString("FechaUpdateFirma"));
            filaEmpleado.setValue("TieneFirma", fila.getBoolean("TieneFirma") ? 1 : 0);
        }

        //Si el empleado ya existia para este documento, cogemos el IdOperario, de lo contrario obtenemos uno
        Entity row = null;
        if (! AppUtils.isNullOrEmpty(fila.getValue("dni"))) {
            row = DbUtils.queryFirstRow(
                    context,
                    "Select IdOperario From " + getString(R.string.TABLA_DOCUMENTOS_OPERARIOS) +
                            "  Where dni = " + DatabaseUtils.sqlEscapeString(fila.getString("dni")) + " " +
                            " and IdDocumento = " + DatabaseUtils.sqlEscapeString(getDocumento().getString("IdDocumento")) + " "
            );
        }
        // A dni already in this document keeps the IdOperario carried by fila. Otherwise a new id
        // comes from getNextId.
        if (row == null) {
            filaEmpleado.setValue("IdOperario", AppUtils.getNextId(getString(R.string.TABLA_DOCUMENTOS_OPERARIOS), "IdOperario", context));
        } else {
            filaEmpleado.setValue("IdOperario", fila.getValue("IdOperario"));
        }
        filaEmpleado.setValue("IdDocumento", getDocumento().getString("IdDocumento"));

        filaEmpleado.setValue("FechaUpdate", AppUtils.getCurrentTimestamp());
        filaEmpleado.setValue("LocationUpdate", AppUtils.getLocationString(context));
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
            if (AppUtils.isNullOrEmpty(row2.getValue("dni"))) {
                row2.setValue("RecursoPreventivo", 0);
            } else {
                row2.setValue("RecursoPreventivo", getRecursoPreventivoFlag(row2.getString("dni")));
            }
            AppUtils.saveRowByKeys(context, row2, getString(R.string.TABLA_DOCUMENTOS_OPERARIOS), false);
        }
        refreshOperariosMode();
        loadOperarios();
        adapter.notifyDataSetChanged();
    }

    private boolean isLocalComplete() {
        // Every section must be complete locally. Anomalías and documentación are only required
        // when the document has them. The Local flag alone also counts as complete.
        return (getDocumento().getBoolean("Local_DATOS_GENERALES") &&
                getDocumento().getBoolean("Local_TAREAS_EPIS") &&
                getDocumento().getBoolean("Local_PREGUNTAS") &&
                getDocumento().getBoolean("Local_OPERARIOS") &&
                (getDocumento().getBoolean("Local_ANOMALIAS") || !getDocumento().getBoolean("TieneObservaciones")) &&
                getDocumento().getBoolean("Local_COORDINACION") &&
                (getDocumento().getBoolean("Local_DOCUMENTACION") || !getDocumento().getBoolean("TieneDocumentacion"))
        ) || getDocumento().getBoolean("Local");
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
        for (com.google.android.gms.maps.model.c_2 marker : markers) {
            if (marker != null) {
                builder.include(marker.a());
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
                map.c(cu);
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
}
