package com.ellaza.elecnorprp.utils;
import android.content.Context;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;

import com.ellaza.elecnorprp.R;
import com.ellaza.elecnorprp.database.DbUtils;
import com.ellaza.elecnorprp.model.Entity;
import com.ellaza.elecnorprp.model.EntityList;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;

public class AppUtils {

    public static boolean isCurrentWorkChief(Entity document, Context context) {

        String myDni = UserSession.getDni(context);
        // False when the document, its IdJefeTrabajo or the session DNI is missing or empty.
        if (document != null && !isNullOrEmpty(document.getRaw("IdJefeTrabajo")) && !isNullOrEmpty(myDni)) {
            return document.getRaw("IdJefeTrabajo").toString().equals(myDni);
        }

        return false;
    }

    public static EntityList queryChangedRecords2(String table, Context context) {

        SQLiteDatabase database = DbUtils.getDatabase(context, context.getString(R.string.BDName));

        ArrayList<String> photoCols = getPdfFileNamesOfTable(table, context);
        if (photoCols == null) return null;

        StringBuilder sqlJoin = new StringBuilder();
        StringBuilder sqlCondition = new StringBuilder();
        boolean isFirst = true;
        for (String photoField : photoCols) {
            sqlJoin.append(" LEFT JOIN ");
            sqlJoin.append(context.getString(R.string.TABLA_PUSH_SINC_ARCHIVO_DOCUMENTO));
            sqlJoin.append(" ON ");
            sqlJoin.append(context.getString(R.string.TABLA_PUSH_SINC_ARCHIVO_DOCUMENTO));
            sqlJoin.append(".Archivo = ");
            sqlJoin.append(table);
            sqlJoin.append(".");
            sqlJoin.append(photoField);
            sqlJoin.append(" AND ");
            sqlJoin.append(context.getString(R.string.TABLA_PUSH_SINC_ARCHIVO_DOCUMENTO));
            sqlJoin.append(".Tabla = '");
            sqlJoin.append(table);
            sqlJoin.append("' ");

            // Each photo column adds one test joined by OR. An empty column list leaves nothing
            // after WHERE; the query then fails, the catch logs it, and null is returned.
            sqlCondition.append(
                    isFirst
                            ? " "
                            : " OR "
            );
            sqlCondition.append(table);
            sqlCondition.append(".FechaUpdate");
            sqlCondition.append(photoField);
            // A missing sync row or an empty sync date is replaced by '1900-01-01'. Any stored
            // FechaUpdate then counts as changed. The comparison is between text values, so both
            // sides must use the same date layout.
            sqlCondition.append(" >=  CASE LENGTH(IfNull(");
            sqlCondition.append(context.getString(R.string.TABLA_PUSH_SINC_ARCHIVO_DOCUMENTO));
            sqlCondition.append(".Fecha,'')) WHEN 0 THEN '1900-01-01' ELSE ");
            sqlCondition.append(context.getString(R.string.TABLA_PUSH_SINC_ARCHIVO_DOCUMENTO));
            sqlCondition.append(".Fecha END ");
            isFirst = false;
        }

        EntityList result = null;

        String query = null;
        try {
            // A JT sees every changed row. The encargado and the jefe de obra see only documents
            // where the jefe de trabajo is also themselves. Any other role runs no query and gets
            // null.
            if (UserSession.isJt(context)) {

                query = "Select * from " + table +
                        sqlJoin.toString() +
                        " WHERE " +
                        sqlCondition.toString();

                result = DbUtils.queryRowList(database, query);
            } else if (UserSession.isEncoder(context)) {

                // Encargado que realiza la consulta

                query = "Select * from " + table +
                        sqlJoin.toString() +
                        " WHERE " +
                        sqlCondition.toString() +
                        " and IdDocumento in (Select IdDocumento from DocumentosPRPs " +
                        "Where IfNull(IdJefeTrabajo,'') = IfNull(IdEncargado,'') " +
                        "  and IdEncargado = " +
                        sqlLiteral(UserSession.getDni(context)) +
                        ") ";


                result = DbUtils.queryRowList(database, query);
            } else if (UserSession.isJo(context)) {

                // Jefe de obra que realiza la consulta

                query = "Select * from " + table +
                        sqlJoin.toString() +
                        " WHERE " +
                        sqlCondition.toString() +
                        " and IdDocumento in (Select IdDocumento from DocumentosPRPs " +
                        "Where IfNull(IdJefeTrabajo,'') = IfNull(IdJefeObra,'') " +
                        "  and IdJefeObra = " +
                        sqlLiteral(UserSession.getDni(context)) +
                        ") ";
                result = DbUtils.queryRowList(database, query);
            }
        } catch (Exception ex) {

            logException(ex, context);

        }

        return result;
    }


    public static boolean hasPendingPhotos(String table, Context context) {

        ArrayList<String> photoCols = getImageFileNamesOfTable(table, context);
        if (photoCols == null) return false;

        // Alias counter, starting at 1 and increased once per photo column.
        int i = 1;

        StringBuilder sqlJoin = new StringBuilder();
        StringBuilder sqlCondition = new StringBuilder();
        boolean isFirst = true;
        for (String photoField : photoCols) {
            sqlJoin.append(" LEFT JOIN ");
            sqlJoin.append(context.getString(R.string.TABLA_PUSH_SINC_ARCHIVO_FOTO));
            // Each join gets its own alias (q1, q2, ...). Each column's test can then read the
            // sync row matched to that column, even though all joins use the same table.
            sqlJoin.append(" AS q");
            sqlJoin.append(i);
            sqlJoin.append(" ON ");
            sqlJoin.append(" q");
            sqlJoin.append(i);
            sqlJoin.append(".Archivo = ");
            sqlJoin.append(table);
            sqlJoin.append(".");
            sqlJoin.append(photoField);
            sqlJoin.append(" AND ");
            sqlJoin.append(" q");
            sqlJoin.append(i);
            sqlJoin.append(".Tabla = '");
            sqlJoin.append(table);
            sqlJoin.append("' ");

            sqlCondition.append(
                    isFirst
                            ? " "
                            : " OR "
            );
            sqlCondition.append(table);
            sqlCondition.append(".FechaUpdate");
            sqlCondition.append(photoField);
            sqlCondition.append(" >=  CASE LENGTH(IfNull(");
            sqlCondition.append(" q");
            sqlCondition.append(i);
            sqlCondition.append(".Fecha,'')) WHEN 0 THEN '1900-01-01' ELSE ");
            sqlCondition.append(" q");
            sqlCondition.append(i);
            sqlCondition.append(".Fecha END ");
            isFirst = false;
            i++;
        }


        Entity firstEntity = null;
        String query = null;
        try {
            if (UserSession.isJt(context)) {

                query = "Select Count(*) as Cuenta from " + table +
                        sqlJoin.toString() +
                        " WHERE " +
                        sqlCondition.toString();

                firstEntity = DbUtils.queryFirstRow(context, query);
            } else if (UserSession.isEncoder(context)) {

                // Encargado que realiza la consulta

                query = "Select Count(*) as Cuenta from " + table +
                        sqlJoin.toString() +
                        " WHERE " +
                        sqlCondition.toString() +
                        " and IdDocumento in (Select IdDocumento from DocumentosPRPs " +
                        "Where IfNull(IdJefeTrabajo,'') = IfNull(IdEncargado,'') " +
                        "  and IdEncargado = " +
                        sqlLiteral(UserSession.getDni(context)) +
                        ") ";


                firstEntity = DbUtils.queryFirstRow(context, query);
            } else if (UserSession.isJo(context)) {

                // Jefe de obra que realiza la consulta

                query = "Select Count(*) as Cuenta from " + table +
                        sqlJoin.toString() +
                        " WHERE " +
                        sqlCondition.toString() +
                        " and IdDocumento in (Select IdDocumento from DocumentosPRPs " +
                        "Where IfNull(IdJefeTrabajo,'') = IfNull(IdJefeObra,'') " +
                        "  and IdJefeObra = " +
                        sqlLiteral(UserSession.getDni(context)) +
                        ") ";

                firstEntity = DbUtils.queryFirstRow(context, query);
            }
        } catch (Exception ex) {

            logException(ex, context);
        }

        // A null row means the query failed or the user has none of the three roles; both count as
        // nothing pending.
        if (firstEntity == null) return false;

        if (Integer.parseInt(firstEntity.getString("Cuenta")) > 0)
            return true;
        else
            return false;
    }


    public static void setHeaderUpdating(String listDocuments, boolean isUpdating, Context context) {

        try {

            // listDocuments is pasted verbatim into IN (...). Callers must pass an already quoted,
            // comma-separated list, such as 'A','B'.
            String query = "UPDATE " + context.getString(R.string.TABLA_DOCUMENTOS) + " SET " +
                    "ActualizandoCabecera = " + (isUpdating ? "1" : "0") +
                    " WHERE IdDocumento in (" + listDocuments + ")";

            DbUtils.executeScript(context, query);

        } catch (Exception e) {
            logException(e, context);
        }
    }

    public static void updatePhotoSyncLog(String tableName, Context context) {

        if (context == null) return;
        SQLiteDatabase database = DbUtils.getDatabase(context, context.getString(R.string.BDName));
        String dbTableUpdate = context.getString(R.string.TABLA_PUSH_SINC_FOTOS);

        Entity recordVals = new Entity();
        recordVals.put("Tabla", tableName);
        recordVals.put("Fecha", getCurrentTimestamp());
        // Keeps one sync row per table name: the row is updated when it exists, otherwise
        // inserted.
        if (DbUtils.recordExists(dbTableUpdate, recordVals, context)) {
            DbUtils.updateRecordWith(dbTableUpdate, "Tabla = " + sqlLiteral(tableName), recordVals, database, context, false);
        } else {
            DbUtils.insertRow(dbTableUpdate, recordVals, database, context);
        }
    }

    /**
     * document and jt must not be null. Only the document's "dni" is compared, and the document
     * must also have an IdDocumento.
     */
    public static boolean isSameWorkChiefDni(Entity document, Entity jt, Context context) {

        if (!isNullOrEmpty(document.getRaw("IdDocumento")) && !isNullOrEmpty(jt.getRaw("IdJefeTrabajo")) && !isNullOrEmpty(document.getRaw("dni"))) {
            return jt.getRaw("IdJefeTrabajo").toString().equals(document.getRaw("dni").toString());
        }

        return false;
    }

    public static EntityList queryPermitsPendingApproval(Context context) {

        EntityList result = null;
        try {

            buildDocumentFilter(context, "dd", false, false);
            // Lists today's documents approved by the current user as jefe de trabajo, newest
            // first. Documents that have main risk '1' are excluded. Both sides of the date test
            // use the yyyy-MM-dd layout.
            result = DbUtils.queryRowList(context,
                    "Select * from (" + AppConstants.DOCUMENTS_QUERY + ") dd " +
                            " Where IdJefeTrabajo = " + sqlLiteral(UserSession.getDni(context)) + " " +
                            buildFilterClause(context, context.getString(R.string.TIPO_CONSULTA_RECUPERACION_PERMISOS)) +
                            " and strftime('%Y-%m-%d',dd.VB_JefeTrabajo) = '" + formatCurrentDate("yyyy-MM-dd") + "' " +
                            " And not exists " +
                            "(Select dr.IdDocumento from " + context.getString(R.string.TABLA_DOCUMENTOS_RIESGOS_PRINCIPALES) + " dr Where dr.IdDocumento = dd.IdDocumento and dr.IdRiesgoPrincipal = '1') " +
                            "ORDER BY strftime('%Y-%m-%d %H:%M',dd.VB_JefeTrabajo) DESC ");
        } catch (Exception ex) {

            // On failure the caller gets null and the user sees a toast.
            result = null;
            logAndToastError(ex, context);
        }


        return result;
    }

    public static boolean hasRows(String tablaBD, Context context) {

        // tablaBD is concatenated directly into the SQL and must be a plain table name.
        Entity firstEntity = DbUtils.queryFirstRow(context, "Select Count(*) as Cuenta from " + tablaBD);

        if (firstEntity != null) {
            return Integer.parseInt(firstEntity.getString("Cuenta")) > 0;
        }

        return false;
    }

    /**
     * Sets CabeceraActualizada to 1 for the listed documents.
     */
    public static void markHeaderUpdated(String listDocuments, Context context) {

        setHeaderUpdated(listDocuments, true, context);
    }

    public static void updateSyncLog(String tableName, Context context) {

        // Without a context nothing is written. Same upsert rule as updatePhotoSyncLog, but on the
        // general sync table.
        if (context == null) return;
        SQLiteDatabase database = DbUtils.getDatabase(context, context.getString(R.string.BDName));
        String dbTableUpdate = context.getString(R.string.TABLA_PUSH_SINC);

        Entity recordVals = new Entity();
        recordVals.put("Tabla", tableName);
        recordVals.put("Fecha", getCurrentTimestamp());
        if (DbUtils.recordExists(dbTableUpdate, recordVals, context)) {
            DbUtils.updateRecordWith(dbTableUpdate, "Tabla = " + sqlLiteral(tableName), recordVals, database, context, false);
        } else {
            DbUtils.insertRow(dbTableUpdate, recordVals, database, context);
        }
    }

    public static boolean isCurrentEncargado(Entity document, Context context) {

        if (document == null) return false;
        if (context == null) return false;
        // True only when the jefe de trabajo is also the encargado and that person is the
        // logged-in user.
        return document.getString("IdJefeTrabajo").equals(document.getString("IdEncargado")) &&
                UserSession.getDni(context).equals(document.getString("IdEncargado"));
    }

    public static EntityList filterByRole(EntityList documents, Context context) {

        boolean isJt = UserSession.isJt(context);
        boolean isEncoder = UserSession.isEncoder(context);
        String myDni = UserSession.getDni(context);
        EntityList list = null;

        // A JT keeps only their own documents that have no local data. An encargado keeps every
        // document of other chiefs, plus their own ones without local data. For both, null is
        // returned instead of an empty list when nothing is kept.
        if (isJt) {
            for (Entity en : documents) {
                if (en.getString("IdJefeTrabajo").equals(myDni) && !hasLocalData(en)) {
                    if (list == null) {
                        list = new EntityList();
                    }
                    list.add(en);
                }
            }
        } else if (isEncoder) {
            for (Entity en : documents) {
                if (!en.getString("IdJefeTrabajo").equals(myDni)) {
                    if (list == null) {
                        list = new EntityList();
                    }
                    list.add(en);
                } else if (!hasLocalData(en)) {
                    if (list == null) {
                        list = new EntityList();
                    }
                    list.add(en);
                }
            }
        } else {
            // Other roles get the same list instance back, unfiltered.
            return documents;
        }

        return list;
    }

    public static boolean hasChangesSince(String tableName, Context context) {

        DbUtils.getDatabase(context, context.getString(R.string.BDName));

        String dateSinc = getPushSyncDate(tableName, context);
        Entity firstEntity = null;

        // Tables without FechaUpdate are treated as junction tables. They are never queried and
        // always report no changes.
        boolean isJunctionTable = !DbUtils.getTableColumns(context, tableName).contains("FechaUpdate");

        try {
            if (!isJunctionTable) {

                if (UserSession.isJt(context)) {
                    // FechaUpdate is formatted to seconds and compared as text. dateSinc must use
                    // the same yyyy-MM-dd HH:MM:SS layout for the order to hold.
                    firstEntity = DbUtils.queryFirstRow(context,
                            "Select Count(*) as Cuenta from " + tableName + " Where strftime('%Y-%m-%d %H:%M:%S',FechaUpdate) >= " + sqlLiteral(dateSinc));

                } else if (UserSession.isEncoder(context)) {
                    firstEntity = DbUtils.queryFirstRow(context,
                            "Select Count(*) as Cuenta from " + tableName + " Where " +
                                    "  strftime('%Y-%m-%d %H:%M:%S',FechaUpdate) >= " + sqlLiteral(dateSinc) + " " +
                                    " and IdDocumento in (Select IdDocumento from DocumentosPRPs " +
                                    "Where IfNull(IdJefeTrabajo,'') = IfNull(IdEncargado,'') " +
                                    "  and IdEncargado = " +
                                    sqlLiteral(UserSession.getDni(context)) +
                                    ") ");

                } else if (UserSession.isJo(context)) {

                    firstEntity = DbUtils.queryFirstRow(context,
                            "Select Count(*) as Cuenta from " + tableName + " Where " +
                                    "  strftime('%Y-%m-%d %H:%M:%S',FechaUpdate) >= " + sqlLiteral(dateSinc) + " " +
                                    " and IdDocumento in (Select IdDocumento from DocumentosPRPs " +
                                    "Where IfNull(IdJefeTrabajo,'') = IfNull(IdJefeObra,'') " +
                                    "  and IdJefeObra = " +
                                    sqlLiteral(UserSession.getDni(context)) +
                                    ") ");
                }

            }
        } catch (Exception ex) {

            logException(ex, context);
        }

        if (firstEntity == null) return false;

        if (Integer.parseInt(firstEntity.getString("Cuenta")) > 0)
            return true;
        else
            return false;

    }

    public static void setHeaderUpdated(String listDocuments, boolean isUpdated, Context context) {

        try {

            String query = "UPDATE " + context.getString(R.string.TABLA_DOCUMENTOS) + " SET " +
                    "CabeceraActualizada = " + (isUpdated ? "1" : "0") +
                    " WHERE IdDocumento in (" + listDocuments + ")";

            DbUtils.executeScript(context, query);

        } catch (Exception e) {
            logException(e, context);
        }
    }

    public static void storeAppVersion(Context mContext) {

        Entity config = ConfigHelper.getConfig(mContext);

        // Starts from an empty config when none is stored, so the version is always saved.
        if (config == null)
            config = new Entity();

        config.put("Version", "202100722");
        ConfigHelper.saveConfig(config, mContext);
    }

    public static boolean isCurrentJefeObra(Entity document, Context context) {

        if (document == null) return false;
        if (context == null) return false;
        // Same rule as isCurrentEncargado, but for the jefe de obra.
        return document.getString("IdJefeTrabajo").equals(document.getString("IdJefeObra")) &&
                UserSession.getDni(context).equals(document.getString("IdJefeObra"));
    }

    public static int getDrawableId(Context mContext, String iconName) {

        int drawableId = 0;
        try {

            // Hyphens become underscores because Android resource names cannot contain hyphens.
            // getIdentifier returns 0 when no drawable matches. A null name throws, is logged, and
            // also yields 0.
            drawableId = mContext.getResources().getIdentifier(iconName.replace("-", "_"), "drawable", mContext.getPackageName());

        } catch (Exception ex) {
            logException(ex, mContext);
        }

        return drawableId;
    }

    public static String getTimestamp() {

        // The result is 17 digits: year, month, day, hour, minute, second, then milliseconds. It
        // sorts correctly as text. A new formatter is built on each call because SimpleDateFormat
        // is not thread-safe.
        SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMddHHmmssSSS");
        return sdf.format(Calendar.getInstance().getTime());
    }

    public static void setCountryInitialLoad(String codPais, boolean isInitialLoad, Context context) {

        // Rows with an empty or null CodPais are treated as 'ES', so passing "ES" also updates
        // them.
        String query = "UPDATE " + context.getString(R.string.TABLA_PAISES) + " set " +
                "CargaInicial = " + (isInitialLoad ? "1" : "0") +
                " WHERE CASE IfNull(CodPais,'') WHEN '' THEN 'ES' ELSE CodPais END = " + sqlLiteral(codPais);

        DbUtils.executeScript(context, query);
    }

    public static void fillRecordFields(Entity e, Context context, String table) {

        ArrayList<String> photoFields = getPdfFileNames(e, context);
        if (photoFields == null) return;
        if (photoFields.size() == 0) return;

        // Quitar los documentos ya sincronizados despues de su ultima actualizacion
        for (String photoField : photoFields) {

            String fecha_update_field = "FechaUpdate" + photoField;
            // First pass: drops a file field when its FechaUpdate is earlier than the last sync of
            // that file. A field whose date equals the sync date is kept and sent again.
            if (e.getKeys().contains(fecha_update_field) && !isNullOrEmpty(e.getRaw(fecha_update_field)) && !isNullOrEmpty(e.getRaw(photoField))) {

                String fileName = e.getRaw(photoField).toString();
                String sincDate = getPhotoSyncDate(table, fileName, context);

                if (dateStringToLong(e.getRaw(fecha_update_field).toString()) < dateStringToLong(sincDate)) {

                    e.removeField(photoField);
                }
            }
        }


        // The field list is read again because the first pass may have removed fields from the
        // entity.
        photoFields = getPdfFileNames(e, context);
        if (photoFields == null) return;
        if (photoFields.size() == 0) return;

        // Rellenar campos con sus documentos correspondientes
        for (String photoField : photoFields) {

            // Second pass: each remaining path is replaced by the file's Base64 content. Empty
            // paths and encoding failures leave "", so the field is always present.
            String filePath = "";

            try {
                if (!isNullOrEmpty(e.getRaw(photoField))) {

                    filePath = e.getRaw(photoField).toString();
                    filePath = encodeFileBase64(filePath, context);
                }
            } catch (Exception ex) {
                logAndToastError(ex, context);
                filePath = "";
            }

            e.put(photoField, filePath);
        }
    }

    public static boolean hasManualHandlingRisk(String docId, Context context) {

        DbUtils.getDatabase(context, context.getString(R.string.BDName));

        String queryRisk = "Select COUNT(*) as cuenta  from " + context.getString(R.string.TABLA_DOCUMENTOS_RIESGOS_PRINCIPALES) +
                " dd " +
                " inner join " + context.getString(R.string.TABLA_RIESGOS_PRINCIPALES) + " rp  on dd.IdRiesgoPrincipal = rp.IdRiesgo " +
                " Where IdDocumento = " + sqlLiteral(docId) + " " +
                " and UPPER(rp.Descripcion) like 'MANIPULACI%N DE CARGAS'";

        boolean manualHandlingRisk = false;

        try {

            Entity firstResult = DbUtils.queryFirstRow(context, queryRisk);
            // A missing row throws here. The catch turns that into false and shows a toast.
            manualHandlingRisk = !firstResult.getString("cuenta").equals("0");


        } catch (Exception ex) {
            logAndToastError(ex, context);
            manualHandlingRisk = false;
        }

        return manualHandlingRisk;
    }

    public static EntityList queryMissingEpis(String docId, Context context) {

        // docId has its single quotes doubled and must not be null. The inner UNION covers the
        // document's PRP EPIs that have no client, plus client-specific EPIs. Each entry is
        // matched to a type by its lowest priority number.
        String query =
                " SELECT IdDocumento, IdEpiEPc, SELEC, Codigo FROM (  SELECT IdDocumento, IdEpiEpc, Presente, Descripcion,  CASE Manual WHEN 0 THEN Codigo WHEN '' THEN Codigo  ELSE '' END as Codigo,  Tipo, IfNull(Presente,0) as SELEC, Manual, Error,IdCliente,CASE IfNull(IdCliente,'') WHEN '' THEN '' ELSE 'C' END as EpiCliente FROM  (  SELECT de.IdDocumento, de.IdEpiEpc, ee.Descripcion, de.Presente, min(Prioridad) Prioridad, IfNull(de.Manual,0) Manual, Error, de.IdCliente  FROM DocumentosPRPsEPIsEPCs de  INNER JOIN DocumentosPRPsPRPs dt on dt.IdDocumento = de.IdDocumento  INNER JOIN EPIsEPCs ee ON ee.IdEpiEpc = de.IdEpiEpc  LEFT JOIN PRPsEPIsEPCs AS te ON te.IdEPIsEPCs = Ifnull(de.IdEpiEpc,te.IdEPIsEPCs) AND te.IdPRP = IfNull(dt.IdPRP, te.IdPRP)  LEFT JOIN TiposEPIsEPCs tt ON tt.IdTipo = IfNull(te.IdTipo,4)  WHERE  IfNull(ee.Activo,0) = 1        and IfNull(de.IdCliente,'')=''        and de.IdDocumento = '"
                        + docId.replace("'", "''")
                        + "'  GROUP BY de.IdDocumento, de.IdEpiEpc, ee.Descripcion, de.Presente, de.Manual, Error, de.IdCliente  UNION  SELECT  de.IdDocumento, de.IdEpiEpc, ee.Descripcion, de.Presente, min(Prioridad) Prioridad, IfNull(de.Manual,0) Manual, Error, de.IdCliente                  FROM DocumentosPRPsEPIsEPCs de                      INNER JOIN EPIsEPCs ee ON ee.IdEpiEpc = de.IdEpiEpc                     INNER JOIN ClientesEPIsEPCs  cee on cee.IdCliente = de.IdCliente                     LEFT JOIN TiposEPIsEPCs tt ON tt.IdTipo = IfNull(cee.IdTipo,4)                       WHERE  IfNull(ee.Activo,0) = 1                                  and de.IdDocumento = '"
                        + docId.replace("'", "''")
                        + "'                        GROUP BY de.IdDocumento, de.IdEpiEpc, ee.Descripcion, de.Presente, de.Manual, Error, de.IdCliente  ) ee  INNER JOIN TiposEPIsEPCs tt ON IfNull(tt.Prioridad,1) = IfNull(ee.Prioridad,1)  ) q   WHERE SELEC = 0 and Codigo = 'O'";

        EntityList result = DbUtils.queryRowList(context, query);

        return result;
    }

    /**
     * Quotes and escapes the value as a SQL string literal. A null becomes the text 'null' rather
     * than SQL NULL, so it never matches a NULL column.
     */
    private static String sqlLiteral(String value) {
        return DatabaseUtils.sqlEscapeString(String.valueOf(value));
    }
}
