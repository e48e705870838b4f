package com.ellaza.elecnorprp.utils;
import android.app.ActivityManager;
import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.util.Log;

import com.ellaza.elecnorprp.R;
import com.ellaza.elecnorprp.database.DbUtils;
import com.ellaza.elecnorprp.framework.DrawerActivity;
import com.ellaza.elecnorprp.model.Entity;
import com.ellaza.elecnorprp.model.EntityList;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Locale;

public class AppUtils {

    /**
     * geocodifica las coordenas para buscar una direccion y devuelve un objeto entity con los datos
     * almacenados en un map {Location,DireccionPostal,Provincia,Localidad,CodPais,Pais}
     */
    public static Entity reverseGeocode(double longitud, double latitud, Context ctx){
        Entity entity = new Entity();
        // Stored as "longitude#latitude", longitude first, e.g. "-2.93#43.26". It is set before
        // any geocoding, so the returned entity always has at least this key.
        entity.put("Location", longitud+"#"+latitud);
        // With no Geocoder backend on the device, only Location is filled and no error is shown.
        if (Geocoder.isPresent()) {
            Geocoder geocoder = new Geocoder(ctx);
            List<Address> addresses = null;
            try {
                // Geocoder takes latitude first, the reverse of this method's parameter order. A
                // null or empty result makes get(0) throw; the outer catch then logs it and shows
                // the error snackbar.
                addresses = geocoder.getFromLocation(latitud, longitud, 1);
                // se encontró la direccion correcta
                Address address = addresses.get(0);
                try{entity.put("DireccionPostal", address.getAddressLine(0));}catch (Exception e){Log.e("FieldApp", e.getMessage(), e);}

                try{entity.put("Provincia", address.getSubAdminArea());}catch (Exception e){Log.e("FieldApp", e.getMessage(), e);}
                // An empty province or locality is stored as "N/A". DireccionPostal, CodPais and
                // Pais get no such default.
                if(isNullOrEmpty(entity.getString("Provincia"))){
                    entity.put("Provincia", "N/A");
                }

                try{entity.put("Localidad", address.getLocality());}catch (Exception e){Log.e("FieldApp", e.getMessage(), e);}
                if(isNullOrEmpty(entity.getString("Localidad"))){
                    entity.put("Localidad", "N/A");
                }

                // Country code and name share one try, so a failure on the code also skips the
                // name.
                try{entity.put("CodPais",  address.getCountryCode() );
                    entity.put("Pais",  address.getCountryName() );}catch (Exception e){Log.e("FieldApp", e.getMessage(), e);}
            }catch (Exception e){
                Log.e("FieldApp", e.getMessage(), e);
                // no se pudo geocodificar
                showErrorSnackbar(((DrawerActivity)ctx).toolbar, "Error recuperando dirección");
            }
        }
        return entity;
    }

    /**
     * Devuelve la dirección de la última posición conocida, o un registro vacío si no hay posición
     */
    public static Entity getCurrentAddress(Context context){
        Location location = getLastKnownLocation(context);
        Entity entity = null;
        if(location != null){
            entity = reverseGeocode(location.getLongitude(), location.getLatitude(), context);
        }
        // Never returns null: with no known position, or no entity from geocoding, the caller gets
        // an empty Entity.
        return entity == null ? new Entity() : entity;
    }

    /**
     * Registra la fecha de sincronización de borrados pull de la tabla indicada
     */
    public static void markPullDeleteSync(String tableName, Context context){
        if(context == null){
            return;
        }
        SQLiteDatabase db = DbUtils.getDatabase(context,context.getString(R.string.BDName));
        String syncTableName = context.getString(R.string.TABLA_PULL_DELETE_SINC);
        Entity entity = new Entity();
        entity.put("Tabla",tableName);
        // Epoch seconds. The locale does not change the instant, only the calendar fields, so this
        // is the same as System.currentTimeMillis()/1000.
        entity.put("Fecha",Calendar.getInstance(Locale.GERMANY).getTimeInMillis()/1000l);
        if(DbUtils.recordExists(syncTableName, entity, context)) {
            // The update is keyed on Tabla alone, so each table keeps a single sync row here.
            DbUtils.updateRecordWith(syncTableName, "Tabla = '"+sqlLiteral(tableName)+"'", entity, db, context, false);
        }else{
            DbUtils.insertRow(syncTableName, entity, db, context);
        }
    }
    /**
     * Registra la fecha de sincronización pull de la tabla indicada
     */
    public static void markPullSync(String tableName, Context context){
        if(context == null){
            return;
        }
        SQLiteDatabase db = DbUtils.getDatabase(context,context.getString(R.string.BDName));
        String syncTableName = context.getString(R.string.TABLA_PULL_SINC);
        Entity entity = new Entity();
        entity.put("Tabla",tableName);
        entity.put("Fecha",Calendar.getInstance(Locale.GERMANY).getTimeInMillis()/1000l);
        entity.put("CodPais",AppUtils.getCodPaisPref(context));
        // The update matches on Tabla only, so an existing row takes the current CodPais
        // preference as well as the new Fecha.
        if(DbUtils.recordExists(syncTableName, entity, context)) {
            DbUtils.updateRecordWith(syncTableName, "Tabla = '"+sqlLiteral(tableName)+"'", entity, db, context, false);
        }else{
            DbUtils.insertRow(syncTableName, entity, db, context);
        }
    }
    /**
     * Reinicia a 0 la fecha de sincronización pull de la tabla indicada
     */
    public static void markPullSyncReset(String tableName, Context context){
        if(context == null){
            return;
        }
        SQLiteDatabase db = DbUtils.getDatabase(context,context.getString(R.string.BDName));
        String syncTableName = context.getString(R.string.TABLA_PULL_SINC);
        Entity entity = new Entity();
        entity.put("Tabla",tableName);
        // Fecha 0 replaces the timestamp, so the stored sync date becomes the epoch start.
        entity.put("Fecha",0L);
        entity.put("CodPais",AppUtils.getCodPaisPref(context));
        if(DbUtils.recordExists(syncTableName, entity, context)) {
            DbUtils.updateRecordWith(syncTableName, "Tabla = '"+sqlLiteral(tableName)+"'", entity, db, context, false);
        }else{
            DbUtils.insertRow(syncTableName, entity, db, context);
        }
    }
    /**
     * Registra la fecha de sincronización push de documentos de la tabla indicada
     */
    public static void markPushSyncDocuments(String tableName, Context context){
        if(context == null){
            return;
        }
        SQLiteDatabase db = DbUtils.getDatabase(context,context.getString(R.string.BDName));
        String syncTableName = context.getString(R.string.TABLA_PUSH_SINC_DOCUMENTOS);
        Entity entity = new Entity();
        entity.put("Tabla",tableName);
        entity.put("Fecha",getCurrentTimestamp());
        if(DbUtils.recordExists(syncTableName, entity, context)) {
            DbUtils.updateRecordWith(syncTableName, "Tabla = '"+sqlLiteral(tableName)+"'", entity, db, context, false);
        }else{
            DbUtils.insertRow(syncTableName, entity, db, context);
        }
    }

    /**
     * Registra la sincronización push de un archivo de documento de la tabla indicada
     */
    public static void pushSyncDocumentFile(String tableName, String fileName, Context context){
        if(context == null){
            return;
        }
        String syncTableName = context.getString(R.string.TABLA_PUSH_SINC_ARCHIVO_DOCUMENTO);
        Entity entity = new Entity();
        entity.put("Tabla",tableName);
        entity.put("Archivo",fileName);
        entity.put("Fecha",getCurrentTimestamp());
        saveRowByKeys(context, entity,syncTableName,false);
    }
    /**
     * Registra la sincronización push de un archivo de foto de la tabla indicada
     */
    public static void pushSyncPhotoFile(String tableName, String fileName, Context context){
        if(context == null){
            return;
        }
        String syncTableName = context.getString(R.string.TABLA_PUSH_SINC_ARCHIVO_FOTO);
        Entity entity = new Entity();
        entity.put("Tabla",tableName);
        entity.put("Archivo",fileName);
        entity.put("Fecha",getCurrentTimestamp());
        saveRowByKeys(context, entity,syncTableName,false);
    }

    /**
     * Comprueba si la tabla tiene archivos modificados desde su última sincronización push
     */
    public static boolean hasPendingFileUploads(String tableName, Context context){
        // A table with no PDF file columns never has pending uploads.
        ArrayList<String> fileColumns = getPdfFileNamesOfTable(tableName, context);
        if(fileColumns == null){
            return false;
        }
        String syncTableName = context.getString(R.string.TABLA_PUSH_SINC_ARCHIVO_DOCUMENTO);
        StringBuilder joins = new StringBuilder();
        StringBuilder conditions = new StringBuilder();
        boolean first = true;
        for(String column : fileColumns){
            // One LEFT JOIN per file column keeps rows whose file was never synced. Those rows get
            // a null sync Fecha.
            joins.append(" LEFT JOIN ");
            joins.append(syncTableName);
            joins.append(" ON ");
            joins.append(syncTableName);
            joins.append(".Archivo = ");
            joins.append(tableName);
            joins.append(".");
            joins.append(column);
            joins.append(" AND ");
            joins.append(syncTableName);
            joins.append(".Tabla = '");
            joins.append(sqlLiteral(tableName));
            joins.append("' ");
            //sin fecha de sincronización se compara con una fecha mínima
            conditions.append(first ? " " : " OR ");
            conditions.append(tableName);
            conditions.append(".FechaUpdate");
            conditions.append(column);
            conditions.append(" >=  CASE LENGTH(IfNull(");
            conditions.append(syncTableName);
            // A null or empty sync date is replaced by '1900-01-01', so any update date on an
            // unsynced file counts as pending. Dates are compared as text, so both sides must
            // share the same date format.
            conditions.append(".Fecha,'')) WHEN 0 THEN '1900-01-01' ELSE ");
            conditions.append(syncTableName);
            conditions.append(".Fecha END ");
            first = false;
        }
        Entity result = null;
        try{
            // Roles are checked in this order and the first match decides. A user with none of
            // them leaves result null, and the method returns false.
            if(UserSession.isJefeTrabajo(context)){
                result = DbUtils.queryFirstRow(context, "Select Count(*) as Cuenta from "+tableName+joins.toString()+" WHERE "+conditions.toString());
            }else if(UserSession.isEncargado(context)){
                // An encargado only counts documents where they are the assigned encargado and the
                // job lead field equals the encargado field, nulls taken as ''.
                result = DbUtils.queryFirstRow(context, "Select Count(*) as Cuenta from "+tableName+joins.toString()+" WHERE "+conditions.toString()
                        +" and IdDocumento in (Select IdDocumento from DocumentosPRPs Where IfNull(IdJefeTrabajo,'') = IfNull(IdEncargado,'')   and IdEncargado = '"
                        +sqlLiteral(UserSession.getDni(context))+"') ");
            }else if(UserSession.isJefeObra(context)){
                result = DbUtils.queryFirstRow(context, "Select Count(*) as Cuenta from "+tableName+joins.toString()+" WHERE "+conditions.toString()
                        +" and IdDocumento in (Select IdDocumento from DocumentosPRPs Where IfNull(IdJefeTrabajo,'') = IfNull(IdJefeObra,'')   and IdJefeObra = '"
                        +sqlLiteral(UserSession.getDni(context))+"') ");
            }
        }catch (Exception e){
            logException(e, context);
        }
        // Cuenta comes from Count(*), so it parses as a non-negative integer whenever a row is
        // returned.
        return result != null && Integer.parseInt(result.getString("Cuenta")) > 0;
    }

    /**
     * Comprueba si el servicio de subida de datos está en ejecución
     */
    public static boolean isUploadServiceRunning(Context context){
        // Since Android 8 this lists only the calling app's own services. That is enough here
        // because the class checked belongs to this app.
        for(ActivityManager.RunningServiceInfo serviceInfo : ((ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE)).getRunningServices(Integer.MAX_VALUE)){
            // Matched by fully qualified class name, so renaming or moving the service class makes
            // this always return false.
            if("com.ellaza.elecnorprp.ServicioSubidaDatos".equals(serviceInfo.service.getClassName())){
                return true;
            }
        }
        return false;
    }

    /**
     * recibe el idDocumento del documento seleccionado (o toma el último del día del usuario) y crea un duplicado del documento con nueva
     * fecha de inicio, sin los valores del visto bueno, firmas, fotos y estados, copiando las tablas relacionadas con el documento.
     * Devuelve el id del nuevo documento.
     */
    public static String recoverDocument(Context context, String idDocumento){
        String oldIdDocumento = null;
        StringBuilder sqlQuery = new StringBuilder();
        sqlQuery.append("Select * from "+context.getString(R.string.TABLA_DOCUMENTOS));
        // Without an id, the user's most recent document started today is taken. Ties within the
        // same minute have no defined order.
        if(idDocumento == null) {
            sqlQuery.append(" Where IdJefeTrabajo = '");
            sqlQuery.append(sqlLiteral(UserSession.getDni(context)));
            sqlQuery.append("' ");
            sqlQuery.append(" and strftime('%Y-%m-%d',FechaInicio) = '");
            sqlQuery.append(formatCurrentDate("yyyy-MM-dd"));
            sqlQuery.append("' ");
            sqlQuery.append(" ORDER BY strftime('%Y-%m-%d %H:%M',FechaInicio) DESC ");
        }else{
            sqlQuery.append(" Where IdDocumento = '");
            sqlQuery.append(sqlLiteral(idDocumento));
            sqlQuery.append("'");
        }
        Entity documento = DbUtils.queryFirstRow(context, sqlQuery.toString());
        if(documento != null){
            oldIdDocumento = documento.getString("IdDocumento");
            // idDocumento now holds the new key. If no source document was found, the argument is
            // returned unchanged, which is null when none was given.
            idDocumento = AppUtils.buildUserKey(context);
            String locationString = AppUtils.getLocationString(context);
            String fechaUpdate = getCurrentTimestamp();
            String horaInicio = getCurrentTimeHourMinute();
            StringBuilder queryFields = new StringBuilder();
            StringBuilder queryValues = new StringBuilder();
            SQLiteDatabase db = DbUtils.getDatabase(context, context.getString(R.string.BDName));
            // Each listed table is copied with INSERT ... SELECT from its own rows of the old
            // document. Excluded columns are left out, so they get the table's default values.
            for(String tabla : context.getString(R.string.TABLAS_RECUPERAR_DOCUMENTO).split(",")) {
                List<String> columnList = DbUtils.getTableColumns(db, tabla);
                // queryFields and queryValues gain one entry for each kept column, in the same
                // order. Any new branch must append to both or the INSERT columns shift.
                for (String currentColumn : columnList) {
                    // Approval, signature, photo, PDF, state and end-of-work columns are skipped
                    // so the copy starts unapproved and open.
                    if(currentColumn.toUpperCase().equals("VB_JEFETRABAJO") || currentColumn.toUpperCase().equals("VB_ENCARGADO") || currentColumn.toUpperCase().equals("VB_JEFEOBRA") ||
                            currentColumn.toUpperCase().equals("VB_JEFETRABAJO_ESTADO") || currentColumn.toUpperCase().equals("VB_ENCARGADO_ESTADO") || currentColumn.toUpperCase().equals("VB_JEFEOBRA_ESTADO") ||
                            currentColumn.toUpperCase().equals("ESTADO") || currentColumn.toUpperCase().equals("FIRMAJT") || currentColumn.toUpperCase().equals("TIENEFIRMAJT") ||
                            currentColumn.toUpperCase().equals("FIRMA") || currentColumn.toUpperCase().equals("TIENEFIRMA") || currentColumn.toUpperCase().equals("FECHAUPDATEFIRMAJT") ||
                            currentColumn.toUpperCase().equals("FECHAUPDATEHIJOS") || currentColumn.toUpperCase().equals("ULTIMAUBICACION") || currentColumn.toUpperCase().equals("DIRECCIONULTIMAUBICACION") ||
                            currentColumn.toUpperCase().equals("IDCOORDINACION") || currentColumn.toUpperCase().equals("IDOPERARIO") || currentColumn.toUpperCase().equals("FOTO") || currentColumn.toUpperCase().equals("FOTOEPIS") ||
                            currentColumn.toUpperCase().equals("TIENEFOTO") || currentColumn.toUpperCase().equals("TIENEPDF") || currentColumn.toUpperCase().equals("FECHAUPDATEPDF") ||
                            currentColumn.toUpperCase().equals("FECHAUPDATEFOTO") || currentColumn.toUpperCase().equals("FECHAUPDATEFOTOEPIS") || currentColumn.toUpperCase().equals("FECHAUPDATEFIRMAJT") ||
                            currentColumn.toUpperCase().equals("FECHAPRIMERVISTOBUENO") || currentColumn.toUpperCase().equals("HORAFIN") || currentColumn.toUpperCase().equals("FECHAFIN") ||
                            currentColumn.toUpperCase().equals("BLOQUEADO") || currentColumn.toUpperCase().equals("FINALIZADO") || currentColumn.toUpperCase().equals("TIENEEPISCRITICAS") ||
                            currentColumn.toUpperCase().equals("TIENEPREGUNTASCRITICAS") || currentColumn.toUpperCase().equals("TIENEANOMALIAS") || currentColumn.toUpperCase().equals("PDF")){
                        continue;
                    }
                    //collect a column
                    queryFields.append(queryFields.length() == 0 ? "" : ", ");
                    queryFields.append(currentColumn);
                    //populate field with default values
                    if(currentColumn.toUpperCase().equals("IDDOCUMENTO")){
                        queryValues.append(queryValues.length() == 0 ? "" : ", ");
                        queryValues.append("'");
                        queryValues.append(sqlLiteral(idDocumento));
                        queryValues.append("'");
                    }
                    else if(currentColumn.toUpperCase().equals("LOCATIONUPDATE") || currentColumn.toUpperCase().equals("LOCATION")){
                        queryValues.append(queryValues.length() == 0 ? "" : ", ");
                        queryValues.append("'");
                        queryValues.append(sqlLiteral(locationString));
                        queryValues.append("'");
                    }
                    else if(currentColumn.toUpperCase().equals("FECHAUPDATE")){
                        queryValues.append(queryValues.length() == 0 ? "" : ", ");
                        queryValues.append("'");
                        queryValues.append(fechaUpdate);
                        queryValues.append("'");
                    }
                    else if(currentColumn.toUpperCase().equals("HORAINICIO")){
                        queryValues.append(queryValues.length() == 0 ? "" : ", ");
                        queryValues.append("'");
                        queryValues.append(horaInicio);
                        queryValues.append("'");
                    }
                    else if(currentColumn.toUpperCase().equals("FECHAINICIO")){
                        queryValues.append(queryValues.length() == 0 ? "" : ", ");
                        queryValues.append("'");
                        queryValues.append(fechaUpdate);
                        queryValues.append("'");
                    }
                    else if(currentColumn.toUpperCase().equals("FECHACREACION")){
                        queryValues.append(queryValues.length() == 0 ? "" : ", ");
                        queryValues.append("'");
                        queryValues.append(fechaUpdate);
                        queryValues.append("'");
                    }
                    else if(currentColumn.toUpperCase().equals("FECHAPRIMERARESPUESTA")){
                        queryValues.append(queryValues.length() == 0 ? "" : ", ");
                        queryValues.append("'");
                        queryValues.append(fechaUpdate);
                        queryValues.append("'");
                    }
                    else if(currentColumn.toUpperCase().equals("GMT")){
                        queryValues.append(queryValues.length() == 0 ? "" : ", ");
                        // GMT is written unquoted as a number of hours.
                        queryValues.append(""+getTimezoneOffsetHours());
                    }else{
                        queryValues.append(queryValues.length() == 0 ? "" : ", ");
                        // Any other column is copied by naming it in the SELECT, keeping the old
                        // document's value.
                        queryValues.append(currentColumn);
                    }
                }
                // A failing table is reported and the loop goes on, so the new document can be
                // copied only in part.
                try{
                    DbUtils.executeScript(context, "INSERT INTO "+tabla+" ("+queryFields.toString()+")"+
                            "SELECT "+queryValues.toString()+" FROM "+tabla+" WHERE IdDocumento = '"+sqlLiteral(oldIdDocumento)+"' " );
                }catch (Exception e){
                    AppUtils.logAndToast("Error recuperando tabla '"+tabla+"'\n"+e.getMessage(), context);
                }
                // Both builders are reset per table because each table has its own column list.
                queryFields = new StringBuilder();
                queryValues = new StringBuilder();
            }
            //marcar a true la columna Recuperado del documento
            try{
                // Only the new document is flagged as Recuperado. The old one is left as it was.
                DbUtils.executeScript(context, "UPDATE "+context.getString(R.string.TABLA_DOCUMENTOS)+" SET Recuperado = 1 WHERE IdDocumento = '"+sqlLiteral(idDocumento)+"'");
            }catch (Exception e){
                AppUtils.logAndToast("Error marcando documento como Recuperado: \n"+e.getMessage(), context);
            }
        }
        return idDocumento;
    }

    /**
     * Obtiene la lista de tablas maestras a actualizar en pull de base de datos local
     */
    public static String getPullMasterTables(Context context){
        if(context == null){
            return "";
        }
        String query = "SELECT TablasPullMaestros FROM "+context.getString(R.string.TABLA_TABLAS_PULL)+" WHERE CodPais = '"+sqlLiteral(getCodPaisPref(context))+"'";
        Entity registro = DbUtils.queryFirstRow(context,query);
        // An empty string means no configuration row exists for the current country preference.
        return (registro != null ? registro.getString("TablasPullMaestros") : "");
    }
    /**
     * Obtiene la lista de tablas maestras con borrados a actualizar en pull de base de datos local
     */
    public static String getPullDeletesMasterTables(Context context){
        if(context == null){
            return "";
        }
        String query = "SELECT TablasPullDeletesMaestros FROM "+context.getString(R.string.TABLA_TABLAS_PULL)+" WHERE CodPais = '"+sqlLiteral(getCodPaisPref(context))+"'";
        Entity registro = DbUtils.queryFirstRow(context,query);
        return (registro != null ? registro.getString("TablasPullDeletesMaestros") : "");
    }

    /**
     * Comprueba si el usuario logado es el jefe de obra asignado al parte
     */
    public static boolean isCurrentUserJefeObra(Entity row, Context context){
        boolean response = false;
        String userDni = UserSession.getDni(context);
        // Returns false when the row is null, has no assigned id, or no user DNI is in session.
        // The comparison is exact and case-sensitive.
        if(row != null && !isNullOrEmpty(row.getRaw("IdJefeObra")) && !isNullOrEmpty(userDni)){
            //SI TIENE IDJEFEOBRA COMPARO SU DNI CON EL DEL USUARIO LOGADO
            response = row.getRaw("IdJefeObra").toString().equals(userDni);
        }
        return response;
    }
    /**
     * Comprueba si el usuario logado es el encargado asignado al parte
     */
    public static boolean isCurrentUserEncargado(Entity row, Context context){
        boolean response = false;
        String userDni = UserSession.getDni(context);
        if(row != null && !isNullOrEmpty(row.getRaw("IdEncargado")) && !isNullOrEmpty(userDni)){
            //SI TIENE IDENCARGADO COMPARO SU DNI CON EL DEL USUARIO LOGADO
            response = row.getRaw("IdEncargado").toString().equals(userDni);
        }
        return response;
    }

    /**
     * Recupera un registro de tipo Entity con los datos del empleado actual
     */
    public static Entity getCurrentEmployee(Context context){
        SQLiteDatabase db = DbUtils.getDatabase(context, context.getString(R.string.BDName));
        Entity row = null;
        try {
            row = DbUtils.queryRowList(db,
                    "Select * from Empleados where "+
                                "dni = '"+sqlLiteral(UserSession.getLoginRecord(context).getRaw("dni").toString())+"'").get(0);
        } catch (Exception e) {
            AppUtils.logAndToastError(e, context);
        }
        return row;
    }

    /**
     * Indica si el documento tiene un riesgo principal marcado como parte diario
     */
    public static boolean isParteDiario(Entity documento, Context context){
        boolean result = false;
        String query = "Select IfNull(EsParteDiario,0) esParteDiario from RiesgosPrincipales rr  Inner join DocumentosPRPsRiesgosPrincipales dr  on rr.IdRiesgo = dr.IdRiesgoPrincipal  WHERE dr.IdDocumento = '"+sqlLiteral(documento.getRaw("IdDocumento").toString())+"'";
        ArrayList<Entity> riesgos;
        try{
            riesgos = DbUtils.queryRowList(context, query);
        }catch (Exception e){
            AppUtils.logAndToastError(e, context);
            riesgos = null;
        }
        if(riesgos != null && !riesgos.isEmpty()){
            // Only the first risk row is checked. With several principal risks, the outcome
            // depends on row order.
            result = riesgos.get(0).getRaw("esParteDiario").toString().equals("1");
        }
        return result;
    }

    /**
     * Comprueba si todos los apartados del registro están guardados en local
     */
    public static boolean hasLocalData(Entity row){
        // True when all seven section flags are set, or when the single Local flag is set on its
        // own.
        return (row.isTrue("Local_DATOS_GENERALES") && row.isTrue("Local_TAREAS_EPIS") && row.isTrue("Local_PREGUNTAS") && row.isTrue("Local_OPERARIOS") && row.isTrue("Local_ANOMALIAS") && row.isTrue("Local_COORDINACION") && row.isTrue("Local_DOCUMENTACION")) || row.isTrue("Local");
    }
    /**
     * Cuenta los registros seleccionados de la lista
     */
    public static int countRows(EntityList list, Context context) {
        int count = 0;
        if (list != null) {
            try {
                // Counts rows whose SELEC field equals 1. A null list or a failed filter gives 0.
                EntityList result = filterByField(list, "SELEC", 1);
                if(result != null) count = result.size();
            }catch (Exception e) {
                AppUtils.logException(e, context);
            }
        }
        return count;
    }
    /**
     * Obtiene la lista de tablas de documento con cambios para la subida de documentos
     */
    public static String getDocumentTablesList(Context context) {
        StringBuilder result = new StringBuilder();
        //el separador solo se omite para la primera tabla de la lista
        boolean first = true;
        // Output order follows the order of the TABLAS_DOCUMENTO resource, and only tables with
        // changes are included.
        for(String table : context.getString(R.string.TABLAS_DOCUMENTO).split(",")){
            if(hasChangesSince(table, context)){
                result.append(first ? "" : ",");
                result.append(table);
            }
            first = false;
        }
        return result.toString();
    }

    /**
     * Repite un texto la cantidad de veces especificada
     */
    public static String repeat(String character, int times){
        StringBuilder result = new StringBuilder();
        // Zero or negative times gives an empty string.
        for(int i = 0; i < times; i++){
            result.append(character);
        }
        return result.toString();
    }
    /**
     * COMPRIME UN ARCHIVO JPEG SI SOBREPASA EL TAMAÑO MAXIMO EN KB
     */
    public static void compressFile(String fileWithPath, long maxSizeKb, Context context) {
        //COMPRUEBO QUE EL ARCHIVO SOBREPASA EL TAMAÑO MAXIMO
        final long fileSize = AppUtils.getFileSize(fileWithPath, context) / 1024l;
        if(fileSize > maxSizeKb){
            //CALCULO LA CALIDAD A QUITARLE
            long percentage = ((maxSizeKb * 100l)/fileSize)*2l;
            // JPEG quality must not exceed 100. For example, a 600 KB file with a 500 KB limit
            // gives 83*2 = 166, which is capped to 100.
            if(percentage > 100l){
                percentage = 100l;
            }
            // The name is resolved in the app's private files directory. getFileStreamPath and
            // openFileOutput both reject names that contain a path separator.
            File file = context.getFileStreamPath(fileWithPath);
            if(file.exists()){
                Bitmap bitmap = ImageUtils.decodeFile(file, context);
                try {
                    // Opening with MODE_PRIVATE truncates the same file, so the original is
                    // replaced by the recompressed image.
                    FileOutputStream fout = context.openFileOutput(fileWithPath, Context.MODE_PRIVATE);
                    bitmap.compress(Bitmap.CompressFormat.JPEG, Integer.parseInt(""+percentage), fout);
                    fout.close();
                } catch (FileNotFoundException e) {
                    e.printStackTrace();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
    }
    /**
     * DEVUELVE EL TOTAL DE BYTES DE UN ARCHIVO CONCRETO LOCAL
     */
    public static long getFileSize(String filePath, Context context){
        File file = context.getFileStreamPath(filePath);
        if(file.exists()){
            return file.length();
        }else{
            return 0;
        }
    }

    /**
     * Escapa las comillas simples de un valor para usarlo dentro de un literal de texto SQL
     */
    private static String sqlLiteral(String value){
        // Doubling single quotes keeps the value inside a SQL string literal, e.g. it's becomes
        // it''s. A null value becomes the text "null".
        return String.valueOf(value).replace("'", "''");
    }

}
