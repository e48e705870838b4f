package com.ellaza.elecnorprp.utils;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageManager;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.os.Build;
import android.util.Log;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.ellaza.elecnorprp.R;
import com.ellaza.elecnorprp.database.DbUtils;
import com.ellaza.elecnorprp.framework.DrawerActivity;
import com.ellaza.elecnorprp.model.Entity;
import com.ellaza.elecnorprp.model.EntityList;
import com.ellaza.elecnorprp.model.TaskParams;
import java.util.ArrayList;

public class AppUtils {

    /**
     * Wraps the value in single quotes and doubles any inner quote. A null becomes the literal
     * text 'null' because of String.valueOf, not SQL NULL.
     */
    private static String quote(String value) {
        return DatabaseUtils.sqlEscapeString(String.valueOf(value));
    }

    /**
     * Elimina preguntas por el id de la opción
     * @param option
     * @param docId
     * @param context
     */
    public static void deleteQuestionsByOption(String option,String docId,Context context){
        // Records each document question in the delete table before it is removed, so the removal
        // can be reported later. This INSERT must run before the DELETE below, or its SELECT finds
        // nothing.
        String tmpQ = "INSERT INTO "+context.getString(R.string.TABLA_DOCUMENTOS_PREGUNTAS_DELETE)+" (IdDocumento, IdPregunta) ";
        StringBuilder tmp = new StringBuilder();
        tmp.append("SELECT dp.IdDocumento, dp.IdPregunta FROM ").append(context.getString(R.string.TABLA_DOCUMENTOS_PREGUNTAS)).append(" dp ");
        tmp.append(" INNER JOIN ");
        tmp.append(context.getString(R.string.TABLA_PREGUNTAS)).append(" pp ");
        tmp.append(" ON pp.IdPregunta = dp.IdPregunta ");
        tmp.append(" INNER JOIN ");
        tmp.append(context.getString(R.string.TABLA_PRPS_OPCIONES)).append(" po ");
        tmp.append(" on po.IdTipoPregunta = pp.IdTipo ");
        tmp.append(" WHERE po.IdOpcion = ").append(quote(option)).append(" AND dp.IdDocumento = ").append(quote(docId)).append(" ");
        // The NOT EXISTS check skips pairs already recorded, so calling this twice for the same
        // option adds no duplicate rows.
        tmp.append(" AND NOT EXISTS (SELECT * FROM ").append(context.getString(R.string.TABLA_DOCUMENTOS_PREGUNTAS_DELETE));
        tmp.append(" q ");
        tmp.append(" WHERE q.IdPregunta = dp.IdPregunta and q.IdDocumento = "+quote(docId)+")");

        String tmpDelete = " DELETE FROM "+context.getString(R.string.TABLA_DOCUMENTOS_PREGUNTAS)+" WHERE IdPregunta IN ( SELECT dp.IdPregunta";
        tmpDelete+=" FROM "+context.getString(R.string.TABLA_DOCUMENTOS_PREGUNTAS)+" dp INNER JOIN "+context.getString(R.string.TABLA_PREGUNTAS);
        tmpDelete+=" pp  ON pp.IdPregunta = dp.IdPregunta  INNER JOIN "+context.getString(R.string.TABLA_PRPS_OPCIONES);
        tmpDelete+=" po  on po.IdTipoPregunta = pp.IdTipo  WHERE po.IdOpcion = "+quote(option)+" AND IdDocumento = "+quote(docId)+")";

        String sql = tmpQ+tmp.toString();
        DbUtils.execSql(context,sql);
        // The delete runs only after the insert above has copied the affected pairs.
        DbUtils.execSql(context,tmpDelete);
        TaskParams task = new TaskParams();
        task.setAction("ACTUALIZAR_PREGUNTAS");
        // The context must be a DrawerActivity, or this cast throws ClassCastException. The
        // ACTUALIZAR_PREGUNTAS action asks the screen to refresh its questions.
        DrawerActivity act = (DrawerActivity) context;
        act.onResult(task);

    }

    /**
     * Returns "" when the config cannot be read; the exception is logged, not rethrown.
     */
    public static String getCodPaisPref(Context context){
        String codPais = "";
        try{
            codPais = ConfigHelper.getConfig(context).getString("CodPais");
        }catch (Exception e){
            logException(e,context);
        }
        return codPais;
    }


    /**
     * Joins the quoted key values of the list with commas, for use inside an SQL IN (...). Rows
     * with LOCK = 1 are dropped when skipLocked is set. Rows that have a SELEC field count only
     * when SELEC = 1; rows without it always count. Example: keys a, b, c with b unselected gives
     * "'a','c'". A null or empty list gives "".
     */
    public static String buildQuotedValues(EntityList list, String key, boolean skipLocked) {
        StringBuilder values = new StringBuilder();
        if (list != null) {
            for (Entity row : list) {
                boolean locked = skipLocked && row.hasField("LOCK") && ((Integer) row.getRaw("LOCK")) == 1;
                if (locked) {
                    continue;
                }
                boolean selectedOnly = row.hasField("SELEC");
                if (selectedOnly) {
                    if (((Integer) row.getRaw("SELEC")) == 1) {
                        values.append(values.length() == 0 ? "" : ",");
                        values.append(quote(row.getRaw(key).toString()));
                    }
                } else {
                    values.append(values.length() == 0 ? "" : ",");
                    values.append(quote(row.getRaw(key).toString()));
                }
            }
        }
        return values.toString();
    }


    /**
     * Returns whether all five permissions were already granted before this call. Any missing ones
     * are requested asynchronously, and the answer comes back through the activity with the
     * PERMISSION_ALL code. Below API 23 this always returns true and requests nothing.
     */
    public static boolean checkAndRequestPermissions(Activity activity, final int PERMISSION_ALL) {
        boolean granted = true;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            int phoneState = activity.checkSelfPermission(Manifest.permission.READ_PHONE_STATE);
            // -1 is PackageManager.PERMISSION_DENIED.
            granted = granted && (phoneState != -1);
            int coarseLocation = activity.checkSelfPermission(Manifest.permission.ACCESS_COARSE_LOCATION);
            granted = granted && (coarseLocation != -1);
            int writeStorage = activity.checkSelfPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE);
            granted = granted && (writeStorage != -1);
            int recordAudio = activity.checkSelfPermission(Manifest.permission.RECORD_AUDIO);
            granted = granted && (recordAudio != -1);
            int fineLocation = activity.checkSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION);
            granted = granted && (fineLocation != -1);
            // Gives each denied permission the next free slot, so the request array holds no gaps
            // and keeps this order. Example: only coarse location and audio denied gives
            // [ACCESS_COARSE_LOCATION, RECORD_AUDIO].
            int permCount = 0;
            int phoneIndex = -1;
            if (phoneState == -1) {
                phoneIndex = permCount;
                permCount++;
            }
            int coarseIndex = -1;
            if (coarseLocation == -1) {
                coarseIndex = permCount;
                permCount++;
            }
            int storageIndex = -1;
            if (writeStorage == -1) {
                storageIndex = permCount;
                permCount++;
            }
            int audioIndex = -1;
            if (recordAudio == -1) {
                audioIndex = permCount;
                permCount++;
            }
            int fineIndex = -1;
            if (fineLocation == -1) {
                fineIndex = permCount;
                permCount++;
            }
            if (permCount > 0) {
                String[] permissions = new String[permCount];
                if (phoneIndex >= 0) permissions[phoneIndex] = Manifest.permission.READ_PHONE_STATE;
                if (coarseIndex >= 0) permissions[coarseIndex] = Manifest.permission.ACCESS_COARSE_LOCATION;
                if (storageIndex >= 0) permissions[storageIndex] = Manifest.permission.WRITE_EXTERNAL_STORAGE;
                if (audioIndex >= 0) permissions[audioIndex] = Manifest.permission.RECORD_AUDIO;
                if (fineIndex >= 0) permissions[fineIndex] = Manifest.permission.ACCESS_FINE_LOCATION;
                activity.requestPermissions(permissions, PERMISSION_ALL);
            }
        }
        return granted;
    }


    /**
     * Empties the table first, so rows missing from the new list do not survive the sync.
     */
    public static void reloadPermissionStructure(EntityList rows,Context context){
        String tableName = context.getString(R.string.TABLA_PERMISOS_ESTRUCTURA);
        String sqlClean = "DELETE FROM "+tableName+";";
        DbUtils.execSql(context,sqlClean);
        syncTable(context,rows,tableName,true);

    }


    /**
     * Runs four statements in a fixed order. Each delete is preceded by an insert that records the
     * affected keys in the matching delete table, because once the delete has run there is nothing
     * left to select. NOT EXISTS keeps repeated calls from recording the same pair twice.
     */
    public static void deleteDocumentPrps(String IdPrp,String docId,Context context){
        //UPDATE DOC PRPS DELETE
        StringBuilder upsPrp = new StringBuilder();
        upsPrp.append("INSERT INTO ").append(context.getString(R.string.TABLA_DOCUMENTOS_PRPS_DELETE));
        upsPrp.append(" (IdPrp, IdDocumento) ");
        upsPrp.append(" SELECT prp.IdPRp, prp.IdDocumento ");
        upsPrp.append("FROM ").append(context.getString(R.string.TABLA_DOCUMENTOS_PRPS)).append(" prp ");
        upsPrp.append(" WHERE prp.IdPrp = ").append(quote(IdPrp)).append(" and IdDocumento = ").append(quote(docId));
        upsPrp.append(" AND NOT EXISTS (SELECT * FROM ").append(context.getString(R.string.TABLA_DOCUMENTOS_PRPS_DELETE));
        upsPrp.append(" q ");
        upsPrp.append(" WHERE q.IdPrp = ").append(quote(IdPrp)).append(" and q.IdDocumento = "+quote(docId)+")");

        //DELETE DOCUMENTOS PRPS
        StringBuilder delPrp = new StringBuilder().append("DELETE FROM ").append(context.getString(R.string.TABLA_DOCUMENTOS_PRPS)).append(" WHERE IdPrp = ").append(quote(IdPrp)).append(" and IdDocumento = ").append(quote(docId));

        //UPDATE DOC PREG DELETE
        StringBuilder upsPregDel = new StringBuilder();
        upsPregDel.append("INSERT INTO ").append(context.getString(R.string.TABLA_DOCUMENTOS_PREGUNTAS_DELETE)).append(" (IdDocumento, IdPregunta) ");
        upsPregDel.append("SELECT pr.IdDocumento, pr.IdPregunta ");
        upsPregDel.append("FROM ").append(context.getString(R.string.TABLA_DOCUMENTOS_PREGUNTAS)).append(" pr  ");
        upsPregDel.append("WHERE pr.IdPrp = ").append(quote(IdPrp)).append(" ");
        upsPregDel.append("AND pr.IdDocumento = ").append(quote(docId)).append(" ");
        upsPregDel.append(" AND NOT EXISTS (SELECT * FROM ").append(context.getString(R.string.TABLA_DOCUMENTOS_PREGUNTAS_DELETE)).append(" q  ");
        upsPregDel.append("WHERE q.IdPregunta = pr.IdPregunta and q.IdDocumento = "+quote(docId)+")");

        //DELETE DOCUMENTOS PREG
        StringBuilder delPreg = new StringBuilder();
        delPreg.append(" DELETE FROM ").append(context.getString(R.string.TABLA_DOCUMENTOS_PREGUNTAS)).append(" WHERE IdPrp = ").append(quote(IdPrp)).append(" ");
        delPreg.append("AND IdDocumento = ").append(quote(docId));

        DbUtils.execSql(context,upsPrp.toString());
        DbUtils.execSql(context,delPrp.toString());
        DbUtils.execSql(context,upsPregDel.toString());
        DbUtils.execSql(context,delPreg.toString());
        TaskParams task = new TaskParams();
        task.setAction("ACTUALIZAR_PREGUNTAS");
        DrawerActivity act = (DrawerActivity) context;
        act.onResult(task);

    }


    /**
     * Uses the row's CodPais, or the configured one when that is null or empty. A null row gives
     * "".
     */
    public static String getCodPaisFromRow(Entity row, Context context){
        String codPais = "";
        if(row == null){
            return codPais;
        }
        codPais = row.getString("CodPais");
        if(isNullOrEmpty(codPais)){
            codPais = ConfigHelper.getConfig(context).getString("CodPais");
        }
        return codPais;
    }


    public static String nullToEmpty(Object value) {
        if (value != null) return String.valueOf(value);
        return "";
    }


    public static boolean requestAppPermissions(DrawerActivity activity, int requestCode) {
        return checkAndRequestPermissions(activity, requestCode);
    }


    /**
     * Builds the WHERE clause from the table's primary key columns. Returns the updated row count,
     * or 0 when the context is null or anything fails.
     */
    public static int updateTableRow(Entity row, String tableName, Context context, boolean allowNullEmpty) {
        int rowsUpdated = 0;
        if (context == null) return rowsUpdated;
        StringBuilder condition = new StringBuilder();
        SQLiteDatabase db = DbUtils.getDatabase(context, context.getString(R.string.BDName));
        try {
            ArrayList<String> pkColumns = DbUtils.getPrimaryKeyColumns(db, tableName);
            Entity tableInfo = new Entity();
            // The condition 1=2 matches no row, so this loads only the table's column layout into
            // tableInfo.
            tableInfo.loadFromDatabase(context, "Select * from " + tableName + " Where 1=2");
            mergeRows(row, tableInfo);
            for (String column : pkColumns) {
                condition.append(condition.length() == 0 ? "" : " and ");
                condition.append(column);
                condition.append("=");
                condition.append(quote(row.getRaw(column).toString()));
                condition.append(" ");
            }
            rowsUpdated = DbUtils.updateRecordWith(tableName, condition.toString(), tableInfo, db, context, allowNullEmpty);
        } catch (Exception e) {
            AppUtils.logAndToastError(e, context);
        }
        return rowsUpdated;
    }


    public static void fillViews(Activity activity, View view, Entity row, Context context) {
        ArrayList<String> ignoreFields = new ArrayList<>();
        bindRowToViews(activity, view, row, context, ignoreFields);
    }


    public static String getDocumentCodPais(String docId, Context context) {
        String sql = "SELECT * FROM " + context.getString(R.string.TABLA_DOCUMENTOS) + " WHERE IdDocumento = " + quote(docId);
        Entity row = DbUtils.queryFirstRow(context, sql);
        return getCodPaisFromRow(row, context);
    }


    /**
     * Comma-joined names of the listed tables that currently hold rows, or "" when none do.
     */
    public static String getDocumentDeleteTables(Context context){
        StringBuilder sb = new StringBuilder();
        String[] tables = context.getString(R.string.TABLAS_DOCUMENTO_DELETE).split(",");
        int index = 0;
        for(String tabla:tables){
            if(hasRows(tabla,context)){
                sb.append((index==0?"":","));
                sb.append(tabla);
                index++;
            }
        }
        return sb.toString();
    }


    /**
     * Replaces existing rows with those in the script. The script first runs into a copy named
     * tabla_tmp. Rows of tabla whose keys appear in the copy are then deleted, and the script runs
     * again into tabla itself. Only "INSERT INTO tabla" in all-upper or all-lower case is
     * redirected to the copy.
     */
    public static void rebuildTable(Context context,String tabla,String sql){
        String ddlTable = DbUtils.getTableSql(tabla,context);
        String nombreNuevaTabla = tabla+"_tmp";
        String sqlTmp = sql.replace("INSERT INTO "+tabla,"INSERT INTO "+nombreNuevaTabla);
        sqlTmp = sqlTmp.replace("insert into "+tabla,"insert into "+nombreNuevaTabla);
        // The DDL is renamed only where the table name appears in square brackets.
        ddlTable = ddlTable.replace("["+tabla+"]","["+nombreNuevaTabla+"]");
        // Drops any copy left by an earlier run before it is recreated.
        DbUtils.execSql(context,"DROP TABLE "+nombreNuevaTabla);
        DbUtils.execSql(context,ddlTable);
        DbUtils.execSqlScript(context,sqlTmp,"##");

        ArrayList<String> keys = DbUtils.getTableKeys(context,tabla);
        // Without key columns nothing is deleted, so the second run adds rows next to the old
        // ones.
        if(keys!=null){
            String where = "";
            for(String K:keys){
                where+=(where.length()>0?" AND ":"")+tabla+"."+K+" = "+nombreNuevaTabla+"."+K;
            }
            DbUtils.execSql(context,"DELETE FROM "+tabla+" WHERE EXISTS    (Select * from "+nombreNuevaTabla+" WHERE "+where+" )");
        }

        DbUtils.execSqlScript(context,sql,"##");
        DbUtils.execSql(context,"DROP TABLE "+nombreNuevaTabla);

    }


    /**
     * Updates the rows matching where if any exist, otherwise inserts. Only update failures are
     * caught and logged.
     */
    public static void saveRow(Context context,Entity row,String tabla,String where,boolean secondaryAddress){
        SQLiteDatabase db = DbUtils.getDatabase(context,context.getString(R.string.BDName));

        boolean exists = DbUtils.recordExists(tabla,where,context);
        if(exists){
            try{
                DbUtils.updateRecordWith(tabla,where,row,db,context,secondaryAddress);
            }catch (Exception e){
                logException(e,context);
            };
        }else{
            DbUtils.insertRecord(tabla,row,db,context,secondaryAddress);
        }

    }


    /**
     * Rellena los controles txt/tv de la vista con los campos de la fila, salvo los campos a ignorar
     */
    public static void bindRowToViews(Activity activity,View view,Entity row,Context context,ArrayList<String> ignore){
        //Obtenemos el nombre relativo al control a través del nombre de la column y llenamos los campos automáticamente
        for(String column:row.getKeys()){
            if(ignore.contains(column)){
                continue;
            }

            //EDIT TEXT
            try{
                int controlId = 0;
                if(activity!=null) {
                    controlId = activity.getResources().getIdentifier("txt" + column.replace("ñ", "n").replace("Ñ", "N"), "id", context.getPackageName());
                }else if(view!=null){
                    controlId = view.getResources().getIdentifier("txt" + column.replace("ñ", "n").replace("Ñ", "N"), "id", context.getPackageName());
                }
                // getIdentifier returns 0 when no such id exists.
                if(controlId >0){
                    EditText edit = null;
                    if(activity!=null) {
                        edit = activity.findViewById(controlId);
                    }else if(view!=null){
                        edit = view.findViewById(controlId);
                    }
                    if(edit!=null){
                        Object rawTmp = row.getRaw(column);
                        edit.setText((rawTmp!=null?rawTmp:"").toString());
                    }
                }
                if(activity!=null) {
                    controlId = activity.getResources().getIdentifier("tv" + column.replace("ñ", "n").replace("Ñ", "N"), "id", context.getPackageName());
                }else if(view!=null){
                    controlId = view.getResources().getIdentifier("tv" + column.replace("ñ", "n").replace("Ñ", "N"), "id", context.getPackageName());
                }
                if(controlId >0){
                    TextView edit = null;
                    if(activity!=null) {
                        edit = activity.findViewById(controlId);
                    }else if(view!=null){
                        edit = view.findViewById(controlId);
                    }
                    if(edit!=null){
                        Object rawTmp = row.getRaw(column);
                        edit.setText((rawTmp!=null?rawTmp:"").toString());
                    }
                }
            }catch (Exception e){
                Log.e("SafetyApp",e.getMessage());
            }

        }


    }


    public static String getCodPaisSession(Context context){
        String codPais = "";
        try{
            codPais = AppUtils.getCurrentAddress(context).getString("CodPais");
        }catch (Exception e){
            logException(e,context);
        }
        return codPais;
    }


    public static String getDocumentTables(Context context){
        StringBuilder sb = new StringBuilder();
        String[] tables = context.getString(R.string.TABLAS_CON_DOCUMENTOS).split(",");
        int index = 0;
        for(String tabla:tables){
            if(hasPendingUpdates(tabla,context)){
                sb.append((index==0?"":","));
                sb.append(tabla);
                index++;
            }
        }
        return sb.toString();
    }


    public static Entity getDocumentRow(String idDoc,Context context){
        StringBuilder sb = new StringBuilder();
        sb.append(AppConstants.DOCUMENTS_QUERY);
        sb.append(" Where dd.IdDocumento = ").append(quote(idDoc));
        return DbUtils.queryFirstRow(context,sb.toString());

    }


    /**
     * Same as saveRow, but the WHERE clause is built from the row's values for the table's primary
     * key columns.
     */
    public static void saveRowByKeys(Context context,Entity row,String tabla,boolean secondaryAddress){
        SQLiteDatabase db = DbUtils.getDatabase(context,context.getString(R.string.BDName));
        StringBuilder where = new StringBuilder("");
        ArrayList<String> keys = DbUtils.getPrimaryKeyColumns(db,tabla);
        boolean exists = DbUtils.existsByKeys(tabla,row,keys,context);
        if(exists){
            try{
                for(String K:keys){
                    where.append(where.length()==0?"":" AND ").append(K).append("=").append(quote(row.getRaw(K).toString())).append(" ");
                }
                DbUtils.updateRecordWith(tabla,where.toString(),row,db,context,secondaryAddress);
            }catch (Exception e){
                logException(e,context);
            };
        }else{
            DbUtils.insertRecord(tabla,row,db,context,secondaryAddress);
        }

    }

    /**
     * True only when the client row found through its AS400 id has IdCliente "1". The WHERE on cca
     * makes the LEFT JOIN act as an inner join. An empty IdCliente gives false without any query.
     */
    public static boolean isClientAs400(Entity clientRow, Context context){
        boolean isAs400 = false;
        if(!AppUtils.isNullOrEmpty( clientRow.getString("IdCliente") )){
            String sql = "SELECT cc.IdCLiente FROM Clientes cc LEFT JOIN ClientesClientesAS400 cca "+
                    "   ON cca.IdCliente = cc.IdCliente WHERE cca.IdClienteAS400 = "+quote(AppUtils.padLeft(clientRow.getString("IdCliente"),'0',8))+" ";
            Entity rowTmp = DbUtils.queryFirstRow(context,sql);
            if(rowTmp!=null){
                isAs400 = rowTmp.getString("IdCliente").equals("1");
            }
        }
        return isAs400;
    }

    /**
     * Returns "" if the package cannot be found.
     */
    public static String getVersionCode(Context context) {
        String versionCode = "";
        try {
            versionCode = "" + context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionCode;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        return versionCode;
    }


    public static String getImageTables(Context context){
        StringBuilder sb = new StringBuilder();
        String[] tables = context.getString(R.string.TABLAS_CON_IMAGENES).split(",");
        int index = 0;
        for(String tabla:tables){
            if(hasPendingPhotos(tabla,context)){
                sb.append((index==0?"":","));
                sb.append(tabla);
                index++;
            }
        }
        return sb.toString();
    }


    /**
     * Consulta el campo input de la relación entre documentos preguntas a traves del id de la pregunta y el documento
     * @param context
     * @param idPregunta
     * @param idDocumento
     * @return
     */
    private static String getQuestionInput(Context context,String idPregunta,String idDocumento){
        Entity row = DbUtils.queryFirstRow(context,"Select Input from "+context.getString(R.string.TABLA_DOCUMENTOS_PREGUNTAS)+" Where IdPRegunta = "+quote(idPregunta)+" and IdDocumento = "+quote(idDocumento));
        // Returns "" when the document has no row for that question.
        return row!=null ? row.getString("Input") : "";
    }


    /**
     * Inserts or updates each row, matching it on the table's primary key, then marks the table as
     * pulled.
     */
    public static void syncTable(Context context,EntityList list,String tabla,boolean secondaryAddress){
        SQLiteDatabase db = DbUtils.getDatabase(context,context.getString(R.string.BDName));
        StringBuilder whereBuilder = new StringBuilder();
        StringBuilder keysBuilder = new StringBuilder();
        try{
            ArrayList<String> keys = DbUtils.getPrimaryKeyColumns(db,tabla);
            if(keys!=null){
                for(String columnName:keys){
                    // Builds a template such as "IdA='@IdA'  AND IdB='@IdB' "; replaceTags fills
                    // in each row's values. If the key lookup fails the template stays "".
                    whereBuilder.append(whereBuilder.length()==0?"":" AND ").append(columnName).append("='@").append(columnName).append("' ");
                    keysBuilder.append((keysBuilder.length()==0?"":",")).append(columnName);
                }
            }
        }catch (Exception e){
            logException(e,context);
        }

        for(Entity rlTmp:list){
            String whereTmp = rlTmp.replaceTags(whereBuilder.toString(),keysBuilder.toString());
            boolean exists = false;
            exists = DbUtils.hasRowsWhere(tabla,rlTmp,whereTmp,context);
            if(exists){
                try{
                    DbUtils.updateRecord(tabla,whereTmp,rlTmp,context,secondaryAddress);
                }catch (Exception e){
                    logAndToastError(e,context);
                };
            }else{
                DbUtils.insertRecord(tabla,rlTmp,db,context,secondaryAddress);
            }
        }

        //Marcamos la entrada de sincronización
        markPullSync(tabla,context);


    }


    public static boolean hasDescargosReposicion(String idDocumento,Context context){
        boolean exists = false;
        String sql = "Select COUNT(*) as cuenta  from " +
                context.getString(R.string.TABLA_DOCUMENTOS_PRPS)+" dprp " +
                " inner join "+context.getString(R.string.TABLA_PRPS)+" prp " +
                " on dprp.IdPrp = prp.IdPrp " +
                " Where IdDocumento = "+quote(idDocumento)+" " +
                " and UPPER(prp.Descripcion) like 'DESCARGOS-REPOSICI%N'";
        // Any failure, including no result row, leaves the answer false.
        try {
            Entity rowTmp = DbUtils.queryFirstRow(context,sql);
            exists = !rowTmp.getString("cuenta").equals("0");
        }catch (Exception e){
            logAndToastError(e,context);
        }
        return exists;
    }


    /**
     * Returns 0 when the count fails.
     */
    public static int countDocumentRows(Context context,String idDocumento){
        int count = 0;
        try{
            count = DbUtils.countRows(context.getString(R.string.TABLA_DOCUMENTOS),idDocumento,context);
        }catch (Exception e){
            logException(e,context);
        }
        return count;
    }

}
