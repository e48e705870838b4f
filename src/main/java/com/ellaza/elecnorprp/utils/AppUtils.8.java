package com.ellaza.elecnorprp.utils;

import android.content.Context;
import android.content.res.Resources;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.os.Build;
import android.text.Html;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import com.google.android.material.snackbar.Snackbar;
import com.ellaza.elecnorprp.R;
import com.ellaza.elecnorprp.database.DbUtils;
import com.ellaza.elecnorprp.model.Entity;
import com.ellaza.elecnorprp.model.EntityList;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.TimeZone;

// Document, record and database helpers.
public class AppUtils {

    // Recalcula la documentación del documento: guarda la actual en la tabla de borrados y vuelve a
    // insertar la que corresponde a su codigo Postal, DEL, DN y codigo Pais
    public static void refreshDocumentacion(Context context,
                                            String idDocumento,
                                            String cp, String del,
                                            String dn,
                                            String idPaisDocumento) {

        // The current links are copied to the delete table before they are removed, so they can
        // still be found there afterwards. NOT EXISTS stops a pair already in that table from
        // being added twice. cp, del and dn must not be null, because equals is called on them
        // below.
        String scriptAux = "INSERT INTO " + context.getString(R.string.TABLA_DOCUMENTOS_DOCUMENTACION_DELETE) +
                "  (IdDocumento, IdDocumentacion)                             " +
                " SELECT d.IdDocumento, d.IdDocumentacion                                                               " +
                " FROM " + context.getString(R.string.TABLA_DOCUMENTOS_DOCUMENTACION) + " d                             " +
                " WHERE d.IdDocumento = " + sqlLiteral(idDocumento) + " " +
                " AND NOT EXISTS (Select dd.IdDocumentacion                                                                                                                     " +
                "                       FROM " + context.getString(R.string.TABLA_DOCUMENTOS_DOCUMENTACION_DELETE) + " dd  " +
                "                       WHERE dd.IdDocumento = d.IdDocumento and dd.IdDocumentacion = d.IdDocumentacion)  ";

        DbUtils.executeScript(context, scriptAux);

        scriptAux = "DELETE FROM " + context.getString(R.string.TABLA_DOCUMENTOS_DOCUMENTACION) + " " +
                " WHERE IdDocumento = " + sqlLiteral(idDocumento) + " ";

        DbUtils.executeScript(context, scriptAux);

        // An empty code is replaced by "-" so the LIKE patterns below are built from a non-empty
        // value.
        if (cp.equals("")) {
            cp = "-";
        }
        if (dn.equals("")) {
            dn = "-";
        }
        if (del.equals("")) {
            del = "-";
        }

        scriptAux = "INSERT INTO " + context.getString(R.string.TABLA_DOCUMENTOS_DOCUMENTACION) +
                " (IdDocumento, IdDocumentacion, Nombre, Url," +
                "LocationUpdate, FechaUpdate)" +
                " SELECT " + sqlLiteral(idDocumento) + " IdDocumento, dd.IdDocumentacion, " +
                " CASE IFNULL(ddi.Nombre,'') WHEN '' THEN dd.Nombre ELSE ddi.Nombre END as Nombre, " +
                " CASE IFNULL(ddi.Url,'') WHEN '' THEN dd.Url ELSE ddi.Url END as  Url, '" + AppUtils.getLocationString(context)
                + "' Location,'" + AppUtils.getCurrentTimestamp() +
                "' FechaUpdate " +
                " FROM " + context.getString(R.string.TABLA_DOCUMENTACION) + " dd " +
                " LEFT JOIN " + context.getString(R.string.TABLA_DOCUMENTACION_IDIOMAS) + " ddi " +
                " ON ddi.IdDocumentacion = dd.IdDocumentacion and ddi.IdIdioma = '" + AppUtils.getCountryCode() + "' " +
                " WHERE  " +
                " ((CP Like " + sqlLiteral(cp + ",%") + " or CP LIKE " + sqlLiteral(",%" + cp + ",%") + " OR CP LIKE " + sqlLiteral("%," + cp) + " OR CP = " + sqlLiteral(cp) + ") " +
                " OR (DEL Like " + sqlLiteral(del + ",%") + " or DEL LIKE " + sqlLiteral(",%" + del + ",%") + " OR DEL LIKE " + sqlLiteral("%," + del) + " OR DEL = " + sqlLiteral(del) + " ) " +
                " OR (DN Like " + sqlLiteral(dn + ",%") + " or DN LIKE " + sqlLiteral(",%" + dn + ",%") + " OR " +
                "DN LIKE " + sqlLiteral("%," + dn) + " OR DN = " + sqlLiteral(dn) + " ))  " +
                "AND CASE IfNull(dd.CodPais,'')  WHEN '' THEN 'ES' ELSE dd.CodPais END = " + sqlLiteral(idPaisDocumento) + " ";

        DbUtils.executeScript(context, scriptAux);
    }

    // Borra de la tabla la fila cuya clave primaria coincide con la del registro
    public static boolean updateRecord(Entity item, String tableName, Context context) {

        // Returns false only when the key lookup or the deletion throws. A null key list still
        // returns true, with nothing deleted. Every key value is compared as quoted text.
        SQLiteDatabase database = DbUtils.getDatabase(context, context.getString(R.string.BDName));

        StringBuilder whereClause = new StringBuilder();
        boolean result = false;

        ArrayList<String> primaryKeyColumns = null;
        try {
            primaryKeyColumns = DbUtils.getPrimaryKeyColumns(database, tableName);
            result = true;
        } catch (Exception ex) {
            AppUtils.logAndToastError(ex, context);
        }
        if (primaryKeyColumns != null) {
            try {

                boolean first = true;
                for (String column : primaryKeyColumns) {

                    whereClause.append(first ? "" : " and ");
                    whereClause.append(column);
                    whereClause.append("=");
                    whereClause.append(sqlLiteral(item.getRaw(column).toString()));
                    whereClause.append(" ");
                    first = false;

                }

                DbUtils.deleteRows(tableName, whereClause.toString(), database);

            } catch (Exception ex) {

                AppUtils.logAndToastError(ex, context);
                return false;

            }
        } //if

        return result;

    }

    /**
     * Counts required EditTexts that are left empty and sets an error on each one. A field is
     * checked only when a view with id "txt" plus the field name exists, its tag is "OBLIGATORIO"
     * and it is visible in the hierarchy. A null item gives 0.
     */
    public static int validateRequiredFields(ViewGroup containerView, Entity item, Context context) {

        int cont = 0;

        if (item == null) {
            return cont;
        }

        Resources resources = context.getResources();
        String packageName = context.getPackageName();

        for (String fieldName : item.getKeys()) {

            boolean validate = true;
            // Encargado is not required when SinEncargado is set.
            if (fieldName.equals("Encargado")) {
                validate = !item.isTrue("SinEncargado");
            }

            if (!validate) {
                continue;
            }

            String resourceName = "txt" + fieldName;
            int resourceID = resources.getIdentifier(resourceName, "id", packageName);
            if (resourceID > 0) {

                EditText editView = containerView.findViewById(resourceID);
                if (editView != null) {
                    Object oObligatorio = editView.getTag();

                    if (oObligatorio != null) {
                        String obligatorio = oObligatorio.toString();

                        if (obligatorio.equals("OBLIGATORIO") && isVisibleInHierarchy(editView)) {
                            if (isNullOrEmpty(editView.getText().toString())) {
                                editView.setError(context.getString(R.string.obligatorio));
                                cont = cont + 1;
                            }
                        }
                    }
                }
            }
        }

        return cont;
    }

    /**
     * Returns the Monday of the current week, in local time, as yyyy-MM-dd.
     */
    public static String getWeekStartDate() {

        SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd");

        Calendar calendar = Calendar.getInstance();
        int dayOfWeek = calendar.get(Calendar.DAY_OF_WEEK);

        if (dayOfWeek == Calendar.MONDAY) {
            dayOfWeek = 0;
        } else if (dayOfWeek == Calendar.TUESDAY) {
            dayOfWeek = 1;
        } else if (dayOfWeek == Calendar.WEDNESDAY) {
            dayOfWeek = 2;
        } else if (dayOfWeek == Calendar.THURSDAY) {
            dayOfWeek = 3;
        } else if (dayOfWeek == Calendar.FRIDAY) {
            dayOfWeek = 4;
        } else if (dayOfWeek == Calendar.SATURDAY) {
            dayOfWeek = 5;
        } else if (dayOfWeek == Calendar.SUNDAY) {
            dayOfWeek = 6;
        }

        // The day is mapped to its distance from Monday and then subtracted. On Wednesday the
        // offset is -2 and on Sunday it is -6, so Sunday belongs to the week that began six days
        // earlier.
        dayOfWeek = dayOfWeek * -1;

        calendar.add(Calendar.DAY_OF_MONTH, dayOfWeek);
        Date weekStartDate = calendar.getTime();

        return dateFormat.format(weekStartDate);

    }

    /**
     * Formats a duration in milliseconds as mm:ss, so 125000 gives "02:05". Hours are not shown,
     * which means 3725000 (1 h 2 min 5 s) also gives "02:05".
     */
    public static String formatElapsed(long elapsedTime) {

        SimpleDateFormat dateFormatter = new SimpleDateFormat("mm:ss");
        // a duration must not be shifted by the device's time zone offset
        dateFormatter.setTimeZone(TimeZone.getTimeZone("UTC"));

        Date dateAux = new Date();
        dateAux.setTime(elapsedTime);
        return dateFormatter.format(dateAux);

        }

        /**
         * Links PRPs, main risks, tasks, EPIs, questions and options to the document, skipping any
         * that are already linked. idsRiesgosPrincipales, idsPrps and idsTareas go unquoted inside
         * IN(...), so each must be a comma-separated list of ids such as "3,7,12". Every step
         * returns at its first failure, and the steps already run stay applied.
         */
        public static void insertDocumentRelations(
        String idDocumento,
        String idsRiesgosPrincipales,
        String idsPrps,
        String idsTareas,
        Context context) {

        // Taken once, so every row written by this call carries the same timestamp and location.
        String fechaUpdate = getCurrentTimestamp();
        String locationUpdate = getLocationString(context);

        // primero relacionamos los PRPs que aun no estan en el documento
        String scriptAux = "Insert into " + context.getString(R.string.TABLA_DOCUMENTOS_PRPS) + " " +
        " (IdDocumento, IdPrp, FechaUpdate,LocationUpdate)" +
        " Select " + sqlLiteral(idDocumento) + ", IdPrp,'" + fechaUpdate + "','" + locationUpdate + "' from " +
        context.getString(R.string.TABLA_PRPS) +
        "  Where IdPrp IN(" + idsPrps + ") " +
        " AND IdPrp NOT IN (Select IdPrp FROM " + context.getString(R.string.TABLA_DOCUMENTOS_PRPS) +
        " WHERE IdDocumento = " + sqlLiteral(idDocumento) + ") " +
        " ;";

        // PRPs are linked first because the EPI and option steps read this document's rows from
        // TABLA_DOCUMENTOS_PRPS.
        try {

        DbUtils.executeScript(context, scriptAux);

        } catch (Exception ex) {
        AppUtils.logAndToastError(ex, context);
        return;
        }

        try {

        // relacionamos los riesgos principales que aun no estan en el documento
        scriptAux = "Insert into " + context.getString(R.string.TABLA_DOCUMENTOS_RIESGOS_PRINCIPALES) + " " +
        " (IdDocumento, IdRiesgoPrincipal,FechaUpdate, LocationUpdate)" +
        " Select " + sqlLiteral(idDocumento) + ", IdRiesgo,'" + fechaUpdate + "','" + locationUpdate + "' from " +
        context.getString(R.string.TABLA_RIESGOS_PRINCIPALES) + " " +
        "  Where IdRiesgo IN(" + idsRiesgosPrincipales + ") " +
        "  AND IdRiesgo NOT IN (Select IdRiesgoPrincipal FROM " + context.getString(R.string.TABLA_DOCUMENTOS_RIESGOS_PRINCIPALES) +
        " WHERE IdDocumento = " + sqlLiteral(idDocumento) + ") ;";

        DbUtils.executeScript(context, scriptAux);

        } catch (Exception ex) {
        AppUtils.logAndToastError(ex, context);
        return;
        }

        // despues relacionamos las tareas
        scriptAux = "select tt.* from " + context.getString(R.string.TABLA_TAREAS) +
        " tt " +
        " WHERE IdTarea IN(" + idsTareas + ")" +
        "  AND IdTarea NOT IN (Select IdTarea " +
        "FROM " + context.getString(R.string.TABLA_DOCUMENTOS_TAREAS) +
        " WHERE IdDocumento = " + sqlLiteral(idDocumento) + ") ;";

        try {

        ArrayList<Entity> itemsTarea = DbUtils.queryRowList(context, scriptAux);
        if (itemsTarea != null) {

        for (Entity itemTarea : itemsTarea) {
        Entity dtItem = new Entity();

        dtItem.put("IdDocumento", idDocumento);
        dtItem.put("IdTarea", itemTarea.getRaw("IdTarea"));
        dtItem.put("FechaUpdate", fechaUpdate);
        dtItem.put("LocationUpdate", locationUpdate);
        // Tasks are inserted one row at a time, each with Def set to 1.
        dtItem.put("Def", 1);

        DbUtils.insertRow(context.getString(R.string.TABLA_DOCUMENTOS_TAREAS), dtItem, DbUtils.database, context);

        } // for
        }
        } catch (Exception ex) {
        logAndToastError(ex, context);
        return;
        }

        // relacionamos los EPIs de los PRPs del documento que aun no estan en el documento
        scriptAux = "INSERT INTO " + context.getString(R.string.TABLA_DOCUMENTOS_EPIS) +
        "  (IdDocumento, IdEpiEpc, Presente, Manual, FechaUpdate, LocationUpdate)  " +
        "SELECT DISTINCT dp.IdDocumento , pe.IdEpisEpcs, 1, 0, '" + fechaUpdate +
        "','" + locationUpdate + "'  FROM " + context.getString(R.string.TABLA_DOCUMENTOS_PRPS) + " dp  INNER JOIN " +
        context.getString(R.string.TABLA_PRPS_EPIS) + " pe on pe.IdPRP = dp.IdPRP  " +
        "WHERE dp.IdDocumento = " + sqlLiteral(idDocumento) + "  AND pe.IdEpisEpcs " +
        "NOT IN (SELECT IdEpiEpc FROM " + context.getString(R.string.TABLA_DOCUMENTOS_EPIS) +
        " WHERE IdDocumento = " + sqlLiteral(idDocumento) + ") ";

        // DISTINCT keeps an EPI shared by two PRPs to a single row. These rows are stored with
        // Presente 1 and Manual 0.
        try {
        DbUtils.executeStatement(DbUtils.database, scriptAux);
        } catch (Exception ex) {
        AppUtils.logAndToastError(ex, context);
        return;
        }

        // marcar las preguntas ligadas a dos PRPs
        DbUtils.executeScript(context," UPDATE "
        + context.getString(R.string.TABLA_DOCUMENTOS_PREGUNTAS)
        + "  SET IdPrp = -1, "
        + " FechaUpdate = '" + fechaUpdate + "', "
        + " LocationUpdate = '" + locationUpdate + "'"
        + " WHERE IdPregunta IN ( "
        + "                       SELECT pp.IdPregunta "
        + "                       FROM " + context.getString(R.string.TABLA_PREGUNTAS) + " pp "
        + "                           INNER JOIN " + context.getString(R.string.TABLA_PRPS_PREGUNTAS)
        + " pr on pr.IdPregunta = pp.IdPregunta "
        + "                       WHERE IdPrp IN(" + idsPrps + ")"
        + " AND pp.IdTipo in(0,1) "
        + "                                 AND pp.IdPregunta IN (SELECT IdPregunta FROM "
        + context.getString(R.string.TABLA_DOCUMENTOS_PREGUNTAS)
        + "                                                           WHERE IdDocumento = " + sqlLiteral(idDocumento) + ")"
        + "                      ) ");

        // The update above is outside any try block. It sets IdPrp to -1 on questions already in
        // the document that belong to any of the given PRPs. The query below groups the new
        // questions by IdPregunta. A question linked to PRPs 4 and 9 gets IdPrp -1 and the lower
        // of its two positions. Only questions with IdTipo 0 or 1 are taken, and each text comes
        // from the language row when that row has a non-empty value.
        scriptAux = ""
        + "SELECT pp.IdPregunta, "
        + " CASE WHEN COUNT(pr.IdPrp)>1 THEN -1 ELSE pr.IdPrp END AS IdPrp, "
        + " MIN(pr.Posicion) Posicion, "
        + " CASE IfNull(ppi.Pregunta,'') WHEN '' THEN pp.Pregunta ELSE ppi.Pregunta END AS Pregunta,  "
        + " CASE IfNull(ppi.TextoSI,'') WHEN '' THEN pp.TextoSI ELSE ppi.TextoSI END AS TextoSI, "
        + " CASE IfNull(ppi.TextoNO,'') WHEN '' THEN pp.TextoNO ELSE ppi.TextoNO END AS TextoNO, "
        + " CASE IfNull(ppi.TextoNA,'') WHEN '' THEN pp.TextoNA ELSE ppi.TextoNA END AS TextoNA, '"
        + getCountryCode() + "' as IdIdioma, "
        + " pr.Categoria "
        + "  FROM " + context.getString(R.string.TABLA_PREGUNTAS) + " pp "
        + " LEFT JOIN "
        + context.getString(R.string.TABLA_PREGUNTAS_IDIOMAS)
        + " ppi ON ppi.IdPregunta = pp.IdPregunta and ppi.IdIdioma = '" + getCountryCode() + "' "
        + " INNER JOIN " + context.getString(R.string.TABLA_PRPS_PREGUNTAS)
        + " pr on pr.IdPregunta = pp.IdPregunta "
        + " WHERE IdPrp IN(" + idsPrps + ")"
        + " AND pp.IdTipo in(0,1) "
        + " AND pp.IdPregunta NOT IN (SELECT IdPregunta FROM " + context.getString(R.string.TABLA_DOCUMENTOS_PREGUNTAS)
        + " WHERE IdDocumento = " + sqlLiteral(idDocumento) + ")"
        + "  GROUP BY pp.IdPregunta ";

        try {
        ArrayList<Entity> itemsAux = DbUtils.selectRows(DbUtils.database, scriptAux);

        if (itemsAux != null) {
        for (Entity itemepi : itemsAux) {
        Entity dpItem = new Entity();
        dpItem.put("IdDocumento", idDocumento);
        dpItem.put("IdPregunta", itemepi.getRaw("IdPregunta"));
        dpItem.put("Posicion", itemepi.getRaw("Posicion"));
        dpItem.put("IdPrp", itemepi.getRaw("IdPrp"));
        dpItem.put("IdIdioma", itemepi.getRaw("IdIdioma"));

        dpItem.put("Pregunta", itemepi.getRaw("Pregunta"));
        dpItem.put("TextoSI", itemepi.getRaw("TextoSI"));
        dpItem.put("TextoNO", itemepi.getRaw("TextoNO"));
        dpItem.put("TextoNA", itemepi.getRaw("TextoNA"));
        dpItem.put("TextoInput", itemepi.getRaw("TextoInput"));
        dpItem.put("Categoria", itemepi.getRaw("Categoria"));
        dpItem.put("FechaUpdate", fechaUpdate);
        dpItem.put("LocationUpdate", locationUpdate);

        DbUtils.insertRow(context.getString(R.string.TABLA_DOCUMENTOS_PREGUNTAS), dpItem, DbUtils.database, context);

        } // for
        } // if
        } catch (Exception ex) {
        AppUtils.logAndToastError(ex, context);
        return;
        }

        // Only options whose Activo is 1 are added, each unselected. A null Activo counts as
        // inactive.
        try {
        // relacionamos las opciones activas de los PRPs del documento
        scriptAux = "INSERT INTO " + context.getString(R.string.TABLA_DOCUMENTOS_PRPS_OPCIONES)
        + " (IdDocumento,IdOpcion,IdPRP,FechaUpdate,LocationUpdate,Seleccionado) "
        + " SELECT prp.IdDocumento, opc.IdOpcion, prp.IdPrp, '" + fechaUpdate + "','" + locationUpdate + "',0 "
        + " FROM " + context.getString(R.string.TABLA_DOCUMENTOS_PRPS) + " prp "
        + " INNER JOIN " + context.getString(R.string.TABLA_PRPS_OPCIONES) + " opc "
        + " ON opc.IdPrp = prp.IdPrp "
        + " WHERE prp.IdDocumento = " + sqlLiteral(idDocumento) + " "
        + " AND IfNull(opc.Activo,0) = 1 "
        + " AND opc.IdOpcion NOT IN (SELECT IdOpcion FROM "
        + context.getString(R.string.TABLA_DOCUMENTOS_PRPS_OPCIONES)
        + " WHERE IdDocumento = " + sqlLiteral(idDocumento) + ")";
        DbUtils.executeScript(context, scriptAux);
        } catch (Exception ex) {
        AppUtils.logAndToastError(ex, context);
        return;
        }

        } // insertDocumentRelations

    // Borra de la tabla las filas cuya clave primaria coincide con la de cada registro
    public static boolean updateRecords(EntityList items, String tableName, Context context) {

        SQLiteDatabase database = DbUtils.getDatabase(context, context.getString(R.string.BDName));

        StringBuilder whereClause = new StringBuilder();
        boolean result = false;

        ArrayList<String> primaryKeyColumns = null;
        try {
            primaryKeyColumns = DbUtils.getPrimaryKeyColumns(database, tableName);
            result = true;
        } catch (Exception ex) {
            AppUtils.logAndToastError(ex, context);
        }
        if (primaryKeyColumns != null) {
            try {

                // The loop stops at the first item that throws, and the method then returns false.
                for (Entity item : items) {

                    boolean first = true;
                    for (String column : primaryKeyColumns) {

                        whereClause.append(first ? "" : " and ");
                        whereClause.append(column);
                        whereClause.append("=");
                        whereClause.append(sqlLiteral(item.getRaw(column).toString()));
                        whereClause.append(" ");
                        first = false;

                    }

                    DbUtils.deleteRows(tableName, whereClause.toString(), database);
                    // Reset here so each item's condition does not include the keys of the items
                    // before it.
                    whereClause = new StringBuilder();

                }

            } catch (Exception ex) {

                AppUtils.logAndToastError(ex, context);
                return false;

            }
        } //if

        return result;

    }

    /**
     * Returns the approval fields present in the record, in this fixed order. When none is present
     * it returns null, not an empty list.
     */
    public static ArrayList<String> getApprovalFields(Entity itemRegistro, Context context) {

        ArrayList<String> approvalFields = null;
        if (itemRegistro.hasField("VB_JefeTrabajo_Estado")) {
            approvalFields = new ArrayList<>();
            approvalFields.add("VB_JefeTrabajo_Estado");
        }

        if (itemRegistro.getKeys().contains("VB_JefeObra_Estado")) {
            if (approvalFields == null) {
                approvalFields = new ArrayList<>();
            }
            approvalFields.add("VB_JefeObra_Estado");
        }

        if (itemRegistro.hasField("VB_Encargado_Estado")) {
            if (approvalFields == null) {
                approvalFields = new ArrayList<>();
            }
            approvalFields.add("VB_Encargado_Estado");
        }

        if (itemRegistro.hasField("VB_JefeTrabajo")) {
            if (approvalFields == null) {
                approvalFields = new ArrayList<>();
            }
            approvalFields.add("VB_JefeTrabajo");
        }

        if (itemRegistro.getKeys().contains("VB_JefeObra")) {
            if (approvalFields == null) {
                approvalFields = new ArrayList<>();
            }
            approvalFields.add("VB_JefeObra");
        }

        if (itemRegistro.hasField("VB_Encargado")) {
            if (approvalFields == null) {
                approvalFields = new ArrayList<>();
            }
            approvalFields.add("VB_Encargado");
        }

        if (itemRegistro.hasField("Comentario")) {
            if (approvalFields == null) {
                approvalFields = new ArrayList<>();
            }
            approvalFields.add("Comentario");
        }

        return approvalFields;

    }

    /**
     * An answer counts as critical when it is SI and RespuestaCritica is 1, or when it is NO and
     * RespuestaCritica is 0. A null answer counts as 0.
     */
    public static EntityList getCriticalAnswers(String documentId, Context context) {

        String scriptAux = "Select dp.IdDocumento, dp.IdPregunta  " +
                " from " + context.getString(R.string.TABLA_DOCUMENTOS_PREGUNTAS) + " dp " +
                " INNER JOIN " + context.getString(R.string.TABLA_PREGUNTAS) +
                "  pp  ON pp.IdPregunta = dp.IdPregunta " +
                " Where dp.IdDocumento = " + sqlLiteral(documentId) + " "
                + "  and ((IfNull(dp.SI,0) = 1 and pp.RespuestaCritica = 1) " +
                " OR (IfNull(dp.NO,0) = 1 and pp.RespuestaCritica = 0)) ";

        return DbUtils.queryRowList(context, scriptAux);

    }

    public static void showErrorSnackbar(View containerView,
                                         String message) {

        // The message is read as HTML. Any error is logged and not thrown.
        try {

            Snackbar.make(containerView, Html.fromHtml(message), Snackbar.LENGTH_LONG)
                    .setAction(AppUtils.nullToEmpty(R.string.aceptar), null).Q();

        }
        catch (Exception ex) {
            Log.e("ElecnorPRP", ex.getMessage(), ex);
        }
    }

    public static void replaceContents(EntityList currentItems, EntityList newItems) {

        if (currentItems == null) {
            currentItems = new EntityList();
        }

        // currentItems is cleared and refilled in place, so anyone holding a reference to it sees
        // the new contents. A null newItems leaves it empty.
        currentItems.clear();

        if (newItems == null) {
            newItems = new EntityList();
        }

        currentItems.addAll(newItems);

    }

    public static void deleteAttachments(EntityList items, Context context) {

        for (Entity item : items) {

            // Each item names, through Adjunto, a file in the app's private storage.
            context.deleteFile(item.getString("Adjunto"));

        }
    }

    /**
     * An empty CodPais counts as 'ES'. When no row matches, the result is false.
     */
    public static boolean hasInitialLoad(String codPais, Context context) {

        Entity item = DbUtils.queryRow(context,
                "SELECT " +
                        "CargaInicial " +
                        "FROM " + context.getString(R.string.TABLA_PAISES) +
                        " WHERE CASE IfNull(CodPais,'') WHEN '' THEN 'ES' ELSE CodPais END = " + sqlLiteral(codPais));

        return item != null ? item.isTrue("CargaInicial") : false;
    }

    public static String joinFieldValues(EntityList items, String name) {

        return buildQuotedValues(items, name, false);
    }

    public static void showErrorSnackbarWithAction(View containerView,
                                                   String message,
                                                   String task,
                                                   View.OnClickListener action) {

        try {

            Snackbar snackbar = Snackbar.make(containerView, Html.fromHtml(message), Snackbar.LENGTH_LONG);
            snackbar.E().setBackgroundResource(R.drawable.fondo_error_recto);

            snackbar.setAction(Html.fromHtml("<u>" + task + "</u>"), action);

            // getColor(int, Theme) exists only from API 23 (M), so older devices use the call
            // without a theme.
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
                snackbar.d0(containerView.getResources().getColor(android.R.color.white));
            }
            else {
                snackbar.d0(containerView.getContext().getResources().getColor(android.R.color.white, containerView.getContext().getTheme()));
            }

            snackbar.Q();

        }
        catch (Exception ex) {
            Log.e("ElecnorPRP", ex.getMessage(), ex);
        }
    }

    /**
     * Drops from listaPrincipal the items that listaAsignada does not contain by SELEC, and also
     * those whose SELEC is not "1". It then adds clones of the assigned items that listaPrincipal
     * does not hold. A null list is replaced by an empty one only inside this method.
     */
    public static void mergeSelected(EntityList listaPrincipal, EntityList listaAsignada) {

        if (listaPrincipal == null) {
            listaPrincipal = new EntityList();
        }

        if (listaAsignada == null) {
            listaAsignada = new EntityList();
        }

        EntityList itemsTmp = new EntityList();
        for (Entity principalItem : listaPrincipal) {
            if (!containsRecord(listaAsignada, principalItem, "SELEC") ) {
                itemsTmp.add(principalItem);
            }
            else {
                if (!principalItem.getRaw("SELEC").toString().equals("1")) {
                    itemsTmp.add(principalItem);
                }
            }
        }

        // Items are removed after the scan, so listaPrincipal is not modified while it is being
        // iterated.
        for (Entity selectedItem: itemsTmp) {
            listaPrincipal.remove(selectedItem);
        }
        itemsTmp.clear();

        for (Entity selectedItem : listaAsignada) {
            if (!containsRecord(listaPrincipal, selectedItem,"SELEC") ) {
                Entity newSelectedItem = selectedItem.clone();
                listaPrincipal.add(newSelectedItem);
            }
        }

    }

    // Devuelve el valor como literal de texto SQL entre comillas
    private static String sqlLiteral(Object value) {
        // String.valueOf turns null into the text 'null'. Quotes are doubled, so it's becomes
        // 'it''s'.
        return DatabaseUtils.sqlEscapeString(String.valueOf(value));
    }
}
