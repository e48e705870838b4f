package com.ellaza.elecnorprp.utils;

import android.app.AlertDialog;
import android.app.NotificationManager;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.location.Location;
import android.net.Uri;
import android.os.Build;
import android.provider.Settings;
import android.service.notification.StatusBarNotification;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import com.ellaza.elecnorprp.R;
import com.ellaza.elecnorprp.database.DbUtils;
import com.ellaza.elecnorprp.framework.DrawerActivity;
import com.ellaza.elecnorprp.model.Entity;
import com.ellaza.elecnorprp.model.EntityList;
import com.ellaza.elecnorprp.model.TaskParams;
import java.io.File;
import java.util.Locale;

// Part 6 of AppUtils.
// Members used here but declared in other parts:
//   public static boolean isNullOrEmpty(Object o)
//   public static String getEstadoCode(Entity entity, Context context)
//   public static void logAndToast(String s1, Context context)
//   public static String getCurrentTimestamp()
//   public static Location getLastKnownLocation(Context context)
//   public static File getFileFromUri(Uri uri, Context context)
//   public static boolean hasMissingEpis(String s1, Context context)
//   public static String padLeft(String s1, char c1, int i1)
//   public static boolean hasCriticalAnswers(String s1, Context context)
//   public static String getCountryCode()
//   public static String getLocationString(Context context)
//   public static void markPullSyncReset(String s1, Context context)
public class AppUtils {

    public static void deleteCountryData(Context activity, String countryCode){

        // Table names are joined with commas and split again, so no table name may contain a
        // comma.
        String tables = activity.getString(R.string.TABLA_OBRAS) + ","
                + activity.getString(R.string.TABLA_EMPLEADOS) + ","
                + activity.getString(R.string.TABLA_TAREAS) + ","
                + activity.getString(R.string.TABLA_TAREAS_EPIS) + ","
                + activity.getString(R.string.TABLA_PRPS_TAREAS) + ","
                + activity.getString(R.string.TABLA_PRPS_PREGUNTAS) + ","
                + activity.getString(R.string.TABLA_PROCEDIMIENTOS) + ","
                + activity.getString(R.string.TABLA_PREGUNTAS) + ","
                + activity.getString(R.string.TABLA_EPIS) +  ","
                + activity.getString(R.string.TABLA_DIRECCIONES_DELEGACIONES_CENTROS) + ","

                + activity.getString(R.string.TABLA_PREGUNTAS_IDIOMAS) + ","
                + activity.getString(R.string.TABLA_TAREAS_IDIOMAS) + ","
                + activity.getString(R.string.TABLA_DOCUMENTACION_IDIOMAS) + ","
                + activity.getString(R.string.TABLA_RIESGOS_PRINCIPALES_IDIOMAS) + ","
                + activity.getString(R.string.TABLA_ANOMALIAS_IDIOMAS) + ","
                + activity.getString(R.string.TABLA_PRPS_IDIOMAS) + ","
                + activity.getString(R.string.TABLA_EPIS_IDIOMAS) +  ","
                + activity.getString(R.string.TABLA_PERFILES_CORRECTORES_IDIOMAS) + ","
                + activity.getString(R.string.TABLA_TIPOS_ACTIVIDAD_IDIOMAS) + ","


                + activity.getString(R.string.TABLA_PULL_SINC) + ","
                + activity.getString(R.string.TABLA_PULL_DELETE_SINC);
        String[] arrayTablas = tables.split(",");
        for (String tabla : arrayTablas) {
            // Every listed table must have a CodPais column. Each delete runs as its own script.
            String sql = "DELETE FROM " + tabla + " WHERE CodPais = " + sqlLiteral(countryCode) + ";";
            DbUtils.executeScript(activity, sql);
        }
    }

    public static boolean deleteUriFile(Uri uri, Context activity){
        // Returns true only when the file was actually deleted. A null context or any exception
        // gives false.
        try{
            File fichero;
            if(activity == null){
                return false;
            }else{
                fichero = getFileFromUri(uri, activity);
                return fichero.delete();
            }
        }catch (Exception e){
            return false;
        }


    }

    public static void updateVbStatusView(final Entity entity, final View view, final Context context ){
        TextView tvVB = view.findViewById(R.id.tvVB);
        LinearLayout lyAnomalias = view.findViewById(R.id.lyAnomalias);
        ImageView ivAdvertencia = view.findViewById(R.id.ivAdvertencia);
        // Each view is optional, and a layout without it simply skips that part.
        if(tvVB != null){

            // Precedence: cancelled beats paralizado, which beats the estado code. The question
            // and EPI queries run only when the entity is not cancelled.
            if(entity.isTrue("FinalizadoBloqueado")){

                // ESTADO cancelado
                tvVB.setText(R.string.cancelado);
                tvVB.setBackgroundResource(R.drawable.fondo_vb_ko);
                tvVB.setVisibility(View.VISIBLE);
            }else if(hasCriticalAnswers(entity.getString("IdDocumento"), context)
                    || hasMissingEpis(entity.getString("IdDocumento"), context)
                    || entity.isTrue("Bloqueado")){

                // ESTADO PARALIZADO
                tvVB.setText(R.string.paralizado);
                tvVB.setBackgroundResource(R.drawable.fondo_vb_ko);
                tvVB.setVisibility(View.VISIBLE);
            }else{

                // OTROS ESTADOS NO BLOQUEANTES
                String estado = getEstadoCode(entity, context);
                if(!isNullOrEmpty(estado)){
                    tvVB.setText(estado);
                    // Only codes starting with "VB" get the OK background; any other non-empty
                    // code gets KO. An empty code hides the label.
                    if(estado.startsWith("VB")){
                        tvVB.setBackgroundResource(R.drawable.fondo_vb_ok);
                    }else{
                        tvVB.setBackgroundResource(R.drawable.fondo_vb_ko);
                    }
                    tvVB.setVisibility(View.VISIBLE);
                }else {
                    tvVB.setVisibility(View.GONE);
                }
            }
        }

        if(lyAnomalias != null){
            if(entity.isTrue("TieneAnomalias") == true){
                lyAnomalias.setVisibility(View.VISIBLE);
            }else {
                lyAnomalias.setVisibility(View.GONE);
            }

        }

        if(ivAdvertencia != null){
            if(entity.isTrue("TienePreguntasCriticas") || entity.isTrue("TieneEpisCriticas")){
                ivAdvertencia.setVisibility(View.VISIBLE);
            }else{
                ivAdvertencia.setVisibility(View.GONE);
            }
        }


    }

    public static String joinColumnValues(EntityList entities, String columnName){

        StringBuilder sb = new StringBuilder();
        boolean first = true;

        // An empty list gives "". Two rows holding 3 and 7 give "3,7". A null value is appended as
        // the text null.
        for(Entity entity : entities){
            sb.append((first) ? "" : ",");
            sb.append(entity.getString(columnName));

            first = false;
        }

        return sb.toString();
    }

    public static void insertDocumentQuestions(String idPrp, String idDocumento, Context activity){
        String fecha = getCurrentTimestamp();
        String location = getLocationString(activity);

        String sql = "Select count(*) NumOperarios ";
        sql += " from " + activity.getString(R.string.TABLA_DOCUMENTOS_OPERARIOS);
        sql += " WHERE IdDocumento = " + sqlLiteral(idDocumento);
        Entity result = DbUtils.queryFirstRow(activity, sql);
        // With no result row, the count falls back to 0, which selects type-1 questions below.
        int numOperarios = (result != null) ? ((Integer) result.getValue("Numoperarios")).intValue() : 0;

        String insertPreguntas = "INSERT INTO " + activity.getString(R.string.TABLA_DOCUMENTOS_PREGUNTAS);
        insertPreguntas += " ";
        insertPreguntas += " (IdDocumento, IdPregunta, IdPrp, Posicion, FechaUpdate, LocationUpdate, IdIdioma, Pregunta, TextoSI, TextoNO, TextoNA) ";
        insertPreguntas += "SELECT " + sqlLiteral(idDocumento) + ", prp.IdPregunta, prp.IdPrp, prp.Posicion,";
        insertPreguntas += "'" + fecha + "', '" + location + "', '" + getCountryCode() + "',";
        // An empty or null translation falls back to the base question text. The same rule applies
        // to each answer text.
        insertPreguntas += " CASE IfNull(ppi.Pregunta,'') WHEN '' THEN pp.Pregunta ELSE ppi.Pregunta END as Pregunta,";
        insertPreguntas += " CASE IfNull(ppi.TextoSI,'') WHEN '' THEN pp.TextoSI ELSE ppi.TextoSI END as TextoSI,";
        insertPreguntas += " CASE IfNull(ppi.TextoNO,'') WHEN '' THEN pp.TextoNO ELSE ppi.TextoNO END as TextoNO,";
        insertPreguntas += " CASE IfNull(ppi.TextoNA,'') WHEN '' THEN pp.TextoNA ELSE ppi.TextoNA END as TextoNA";
        insertPreguntas += " FROM " + activity.getString(R.string.TABLA_PRPS_PREGUNTAS) + " prp";
        insertPreguntas += " INNER JOIN " + activity.getString(R.string.TABLA_PREGUNTAS) + " pp";
        insertPreguntas += " ON prp.IdPregunta = pp.IdPregunta";
        insertPreguntas += " LEFT JOIN " + activity.getString(R.string.TABLA_PREGUNTAS_IDIOMAS) + " ppi";
        insertPreguntas += " ON ppi.IdPregunta = pp.IdPregunta and ppi.IdIdioma = '" + getCountryCode() + "'";
        insertPreguntas += " WHERE prp.IdPrp = " + sqlLiteral(idPrp);
        // A null IdTipo counts as 0, so those questions are always included. Type 2 is added when
        // the document has more than one operario, and type 1 otherwise. For example, 3 operarios
        // gives "in (0,2)", and 0 or 1 gives "in (0,1)".
        insertPreguntas += " and IfNull(pp.IdTipo,0) in (0,"	+ ((numOperarios > 1) ? "2)": "1)");
        insertPreguntas += " AND NOT EXISTS (SELECT q.IdPregunta ";
        insertPreguntas += " from " + activity.getString(R.string.TABLA_DOCUMENTOS_PREGUNTAS) + " q ";
        insertPreguntas += " WHERE q.IdPregunta = pp.IdPregunta ";
        // Questions already on the document are skipped, so calling this again for the same PRP
        // adds no duplicates.
        insertPreguntas += " and q.IdDocumento = " + sqlLiteral(idDocumento) + ")";

        String insertPrps = "INSERT INTO " + activity.getString(R.string.TABLA_DOCUMENTOS_PRPS);
        insertPrps += " (IdDocumento, IdPrp, FechaUpdate, LocationUpdate) ";
        insertPrps += " SELECT " + sqlLiteral(idDocumento) + ", prps.IdPrp, '" + fecha + "', '" + location + "' ";
        insertPrps += " FROM " + activity.getString(R.string.TABLA_PRPS) + " prps ";
        insertPrps += " WHERE prps.IdPrp = " + sqlLiteral(idPrp);
        insertPrps += " AND NOT EXISTS (SELECT dp.IdPrp FROM " + activity.getString(R.string.TABLA_DOCUMENTOS_PRPS);
        insertPrps += " dp WHERE dp.IdPrp = " + sqlLiteral(idPrp) + " and dp.IdDocumento = " + sqlLiteral(idDocumento) + ")";

        // The PRP row is skipped if the document already has it, so a repeated call inserts
        // nothing new.
        DbUtils.executeScript(activity, insertPrps);
        DbUtils.executeScript(activity, insertPreguntas);

        TaskParams taskParams = new TaskParams();
        taskParams.setAction("ACTUALIZAR_PREGUNTAS");
        ((DrawerActivity) activity).onResult(taskParams);
    }

    public static boolean checkLocationEnabled(Context activity){

        Location currentLocation = AppUtils.getLastKnownLocation(activity);

        // The cast runs before the location check, so a non-DrawerActivity context fails even when
        // a location is available.
        final DrawerActivity drawerActivity = (DrawerActivity) activity;

        // A null last-known location is treated as location being disabled. The dialog is shown
        // without blocking, so the caller gets false straight away. Any choice the user makes
        // comes back later through the activity result codes.
        if(currentLocation == null){
            AlertDialog.Builder builder = new AlertDialog.Builder(activity);
            builder.setTitle(R.string.accion_usuario_necesaria);
            builder.setIcon(R.drawable.ic_info_accent);
            builder.setMessage(R.string.msg_habilitar_ubicacion);
            builder.setPositiveButton(R.string.ajustes_de_ubicacion, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    drawerActivity.startActivityForResult(new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS), RequestCodes.LOCATION_SETTINGS_REQUEST);
                }
            });

            builder.setNegativeButton(R.string.abrir_aplicacion_de_mapas, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    String uri = String.format(Locale.GERMAN, "geo:%f,%f", 0f, 0f);
                    Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(uri));
                    try{
                        drawerActivity.startActivityForResult(intent, RequestCodes.MAPS_REQUEST);
                    }catch (ActivityNotFoundException e){
                        AppUtils.logAndToast("No se ha encontrado una aplicación de mapas en el dispositivo", drawerActivity);
                    }

                }
            });

            // Cancelling the dialog, by back press or outside touch, ends the whole process.
            builder.setOnCancelListener(new DialogInterface.OnCancelListener() {
                @Override
                public void onCancel(DialogInterface dialog) {
                    System.exit(0);
                }
            });

            builder.show();
            return false;
        }

        return true;
    }

    public static void dropObsoleteTables(Context activity, String dropTableList) {
        Entity config = ConfigHelper.getConfig(activity);
        if (config == null){
            return;
        }
        // The whole method is skipped when there is no config or when the stored Version equals
        // this exact value.
        if (!"202100722".equals(config.getString("Version"))){

            String[] tablas = dropTableList.split(",");

            for (String t: tablas){

                // Blank entries, such as those from "a,,b" or a trailing comma, are not dropped.
                if (!isNullOrEmpty(t.trim())){

                    try {
                        DbUtils.executeScript(activity, "DROP TABLE " + t.trim());
                        if(activity.getString(R.string.enable_log).equals("1")){
                            Log.d("ElecnorPRP", t.trim() + " eliminada (DROPPED)");
                        }

                    } catch (Exception ex) {
                        Log.e("ElecnorPRP", ex.getMessage(), ex);
                    }

                }
            }

            if (!isNullOrEmpty(dropTableList.trim())){

                // Each name is marked for a pull reset before the master pull is requested for the
                // list.
                for (String t: dropTableList.split(",")){

                    markPullSyncReset(t.trim(), activity);

                }

                ((DrawerActivity) activity).pullMaestro(dropTableList);

            }
        }
    }

    public static void updateClientQuestions(String idDocumento, String oldClientId, String newClientId, Context activity){

        // No updates needed
        if(oldClientId.equals(newClientId)){
            return;
        }
        String location = getLocationString(activity);
        String fechaActualizacion = getCurrentTimestamp();

        boolean tienePreguntasCliente = false;
        boolean tienePreguntasNuevoCliente = false;

        // Modelo AS400
        Entity cliente = null;
        String idCliente = "";

        // Ids are padded with '0' to width 8 before lookup, because IdClienteAS400 is matched in
        // that form.
        oldClientId  = padLeft(oldClientId, '0', 8);
        if(!AppUtils.isNullOrEmpty(oldClientId)){
            // Comprobamos si tiene preguntas
            String sql = "Select distinct * from " + "ClientesClientesAS400" + " cca ";
            sql += " WHERE cca.IdClienteAS400 = " + sqlLiteral(oldClientId) + " ";

            cliente = DbUtils.queryFirstRow(activity, sql);
            if(cliente != null){
                idCliente = cliente.getString("IdCliente");
                // Counts client questions that are either general (no PRP) or tied to a PRP
                // already attached to this document. The count is read back as a string, so zero
                // is "0".
                sql = "Select count(*) as Cuenta ";
                sql += " from  ( Select cp.IdCliente, cp.IdPregunta, cpp.IdPrp, cp.Posicion ";

                sql += " from   " + activity.getString(R.string.TABLA_CLIENTES_PREGUNTAS);
                sql += " cp   left join " + activity.getString(R.string.TABLA_CLIENTES_PREGUNTAS_PRPS);

                sql += "   cpp   on cpp.IdCliente = cp.IdCliente and cpp.IdPregunta = cp.IdPregunta) pp";
                sql += " Where (IdCliente = " +  sqlLiteral(idCliente) + " and IfNull(IdPrp,'') = '')";
                sql += "  OR (IdCliente = " +  sqlLiteral(idCliente) + " AND IdPrp In (Select IdPrp from " + activity.getString(R.string.TABLA_DOCUMENTOS_PRPS) + " ";
                sql += " Where IdDocumento = " + sqlLiteral(idDocumento) + " ))";
                Entity preguntasPrp = DbUtils.queryFirstRow(activity, sql);
                tienePreguntasCliente = !preguntasPrp.getString("Cuenta").equals("0");
            }
        }

        Entity clienteNuevo = null;
        String idClienteNuevo = "";

        newClientId = AppUtils.padLeft(newClientId, '0', 8);
        if(!AppUtils.isNullOrEmpty(newClientId)){
            // Comprobamos si tiene preguntas
            String sql = "Select distinct * from " + "ClientesClientesAS400" + " cca ";
            sql += " WHERE cca.IdClienteAS400 = " + sqlLiteral(newClientId) + " ";

            clienteNuevo = DbUtils.queryFirstRow(activity, sql);
            if(clienteNuevo != null) {
                idClienteNuevo = clienteNuevo.getString("IdCliente");
                sql = "Select count(*) as Cuenta ";
                sql += " from  ( Select cp.IdCliente, cp.IdPregunta, cpp.IdPrp, cp.Posicion ";

                sql += " from   " + activity.getString(R.string.TABLA_CLIENTES_PREGUNTAS);
                sql += " cp   left join " + activity.getString(R.string.TABLA_CLIENTES_PREGUNTAS_PRPS);

                sql += "   cpp   on cpp.IdCliente = cp.IdCliente and cpp.IdPregunta = cp.IdPregunta) pp";
                sql += " Where (IdCliente = " + sqlLiteral(idClienteNuevo) + " and IfNull(IdPrp,'') = '')";
                sql += "  OR (IdCliente = " + sqlLiteral(idClienteNuevo) + " AND IdPrp In (Select IdPrp from " + activity.getString(R.string.TABLA_DOCUMENTOS_PRPS) + " ";
                sql += " Where IdDocumento = " + sqlLiteral(idDocumento) + " ))";
                Entity preguntasPrp = DbUtils.queryFirstRow(activity, sql);
                tienePreguntasNuevoCliente = (preguntasPrp != null && !preguntasPrp.getString("Cuenta").equals("0"));
            }
        }

        // Borramos las anteriores preguntas
        if(tienePreguntasCliente){
            String sqlInsert = "Insert into " + activity.getString(R.string.TABLA_DOCUMENTOS_PREGUNTAS_DELETE);
            sqlInsert += "  (IdDocumento, IdPregunta) ";
            sqlInsert += "  Select IdDocumento, IdPregunta From " + activity.getString(R.string.TABLA_DOCUMENTOS_PREGUNTAS) + " pp  Where ";
            sqlInsert += "  IdDocumento = " + sqlLiteral(idDocumento) + " ";
            sqlInsert += " and not exists (Select IdDocumento from " + activity.getString(R.string.TABLA_DOCUMENTOS_PREGUNTAS_DELETE) + "  ";
            sqlInsert += " Where IdDocumento = " + sqlLiteral(idDocumento) + " and IdPregunta = pp.IdPregunta ) ";

            String sqlDelete = "Delete from " + activity.getString(R.string.TABLA_DOCUMENTOS_PREGUNTAS);
            sqlDelete += "  Where IdDocumento = " + sqlLiteral(idDocumento);

            //insertamos en el borrado antes de borrar en vivo
            DbUtils.executeScript(activity, sqlInsert);
            DbUtils.executeScript(activity, sqlDelete);

            // Copiamos preguntas en el documento
            String sql = "INSERT INTO " + activity.getString(R.string.TABLA_DOCUMENTOS_PREGUNTAS);
            sql += " (IdDocumento, IdPregunta,IdPrp,Posicion, FechaUpdate, LocationUpdate, IdIdioma, Pregunta, TextoSI, TextoNO, TextoNA, Categoria )";
            // Rows with no PRP are stored with IdPrp -1.
            sql += " select " + sqlLiteral(idDocumento) +", pp.IdPregunta,  (CASE IfNull(IdPrp,'') WHEN '' THEN -1 ELSE IdPrp END) as IdPRp  , pp.Posicion, '" + fechaActualizacion + "', '" + location + "', ";
            sql +=  " '" + getCountryCode()+"', "; /*IdIdioma*/
            sql +=  " CASE IfNull(ppi.Pregunta,'') WHEN '' THEN pre.Pregunta ELSE ppi.Pregunta END as Pregunta, ";
            sql +=  " CASE IfNull(ppi.TextoSI,'') WHEN '' THEN pre.TextoSI ELSE ppi.TextoSI END as TextoSI, ";
            sql +=  " CASE IfNull(ppi.TextoNO,'') WHEN '' THEN pre.TextoNO ELSE ppi.TextoNO END as TextoNO, ";
            sql +=  " CASE IfNull(ppi.TextoNA,'') WHEN '' THEN pre.TextoNA ELSE ppi.TextoNA END as TextoNA, ";
            sql +=  " Categoria ";
            sql += " from  ( Select cp.IdCliente, cp.IdPregunta, cpp.IdPrp, cp.Posicion, cp.Categoria ";
            sql += " from   " + activity.getString(R.string.TABLA_CLIENTES_PREGUNTAS);
            sql += " cp   left join " + activity.getString(R.string.TABLA_CLIENTES_PREGUNTAS_PRPS);
            sql += "   cpp   on cpp.IdCliente = cp.IdCliente and cpp.IdPregunta = cp.IdPregunta) pp";
            sql += " INNER JOIN " + activity.getString(R.string.TABLA_PREGUNTAS) + " pre on pre.IdPregunta = pp.IdPregunta ";
            sql += " LEFT JOIN " + activity.getString(R.string.TABLA_PREGUNTAS_IDIOMAS) + " ppi ON ppi.IdPregunta = pre.IdPregunta and ppi.IdIdioma = '" + getCountryCode() + "' ";
            sql += " Where (IdCliente = " + sqlLiteral(idCliente) + " and IfNull(IdPrp,'') = '') ";
            sql += " OR (IdCliente = " +  sqlLiteral(idCliente) + " AND IdPrp In (Select IdPrp from " + activity.getString(R.string.TABLA_DOCUMENTOS_PRPS) + " ";
            sql += " Where IdDocumento = " + sqlLiteral(idDocumento) + " ))";

            DbUtils.executeScript(activity, sql);
        }

        //Borramos preguntas anteriores
        if(tienePreguntasNuevoCliente){
            String sqlInsert = "Insert into " + activity.getString(R.string.TABLA_DOCUMENTOS_PREGUNTAS_DELETE);
            sqlInsert += "  (IdDocumento, IdPregunta) ";
            sqlInsert += "  Select IdDocumento, IdPregunta From " + activity.getString(R.string.TABLA_DOCUMENTOS_PREGUNTAS) + " pp  Where ";
            sqlInsert += "  IdDocumento = " + sqlLiteral(idDocumento) + " ";
            sqlInsert += " and not exists (Select IdDocumento from " + activity.getString(R.string.TABLA_DOCUMENTOS_PREGUNTAS_DELETE) + "  ";
            sqlInsert += " Where IdDocumento = " + sqlLiteral(idDocumento) + " and IdPregunta = pp.IdPregunta ) ";

            String sqlDelete = "Delete from " + activity.getString(R.string.TABLA_DOCUMENTOS_PREGUNTAS);
            sqlDelete += "  Where IdDocumento = " + sqlLiteral(idDocumento);

            // Removes every app-private file whose name contains the document id, before its
            // questions are archived and deleted.
            deleteFilesContaining(idDocumento, activity);

            //insertamos en el borrado antes de borrar en vivo
            DbUtils.executeScript(activity, sqlInsert);
            DbUtils.executeScript(activity, sqlDelete);
        }

        // Runs only when the old client had no client questions and the new one has. Rebuilds the
        // document's questions from the PRPs attached to it. GROUP BY collapses a question shared
        // by several PRPs into one row with IdPrp -1 and the lowest Posicion. For example, a
        // question at positions 4 and 2 in two PRPs is stored once, with IdPrp -1 and Posicion 2.
        // Only IdTipo 0 or 1 is matched; a null IdTipo does not match.
        if(!tienePreguntasCliente && tienePreguntasNuevoCliente){
            String sql = "INSERT INTO " + activity.getString(R.string.TABLA_DOCUMENTOS_PREGUNTAS);
            sql += "  (IdDocumento, IdPregunta, IdPrp,Posicion, LocationUpdate, FechaUpdate, IdIdioma, Pregunta, TextoSI, TextoNO, TextoNA, Categoria ) ";
            sql += "select " + sqlLiteral(idDocumento) + ", pp.IdPregunta, ";
            sql += " CASE WHEN COUNT(pr.IdPrp)>1 THEN -1 ELSE pr.IdPrp END AS IdPrp, ";
            sql += " MIN(pr.Posicion) Posicion, '" + location + "', '" + fechaActualizacion + "', '" + getCountryCode()+"', ";
            sql += " CASE IfNull(ppi.Pregunta,'') WHEN '' THEN pp.Pregunta ELSE ppi.Pregunta END as Pregunta, ";
            sql += " CASE IfNull(ppi.TextoSI,'') WHEN '' THEN pp.TextoSI ELSE ppi.TextoSI END as TextoSI, ";
            sql += " CASE IfNull(ppi.TextoNO,'') WHEN '' THEN pp.TextoNO ELSE ppi.TextoNO END as TextoNO, ";
            sql += " CASE IfNull(ppi.TextoNA,'') WHEN '' THEN pp.TextoNA ELSE ppi.TextoNA END as TextoNA, ";
            sql += " pr.Categoria ";
            sql += " FROM  " + activity.getString(R.string.TABLA_PREGUNTAS) + " pp ";
            sql += " LEFT JOIN "+ activity.getString(R.string.TABLA_PREGUNTAS_IDIOMAS) + " ppi ON ppi.IdPregunta = pp.IdPregunta and ppi.IdIdioma = '" + getCountryCode() + "' ";
            sql += " inner join " + activity.getString(R.string.TABLA_PRPS_PREGUNTAS) + " pr on pr.IdPregunta = pp.IdPregunta ";
            sql += " where IdPrp IN(Select IdPrp from " + activity.getString(R.string.TABLA_DOCUMENTOS_PRPS) + "  Where IdDocumento = " + sqlLiteral(idDocumento) + ") and pp.IdTipo in(0,1) ";
            sql += " GROUP BY pp.IdPregunta ";
            DbUtils.executeScript(activity, sql);
        }
    }

    public static EntityList getCriticalResponseLog(android.content.Context activity){
        String currentUser = UserSession.getDni(activity);
        String sql = "Select * from " + activity.getString(R.string.TABLA_LOG_RESPUESTAS_CRITICAS);
        // Entries belong to the current user's DNI and come oldest first.
        sql += "  Where Login = " + sqlLiteral(currentUser) + " order by Fecha asc";

        return DbUtils.queryRowList(activity, sql);
    }

    public static boolean isNotificationActive(NotificationManager notificationManager, int notifyId ) {

        // getActiveNotifications needs API 23, so older devices always report false. Only the id
        // is compared; the tag is ignored.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            StatusBarNotification[] notifications =  notificationManager.getActiveNotifications();
            // Returns on the first matching id.
            for (StatusBarNotification notification : notifications) {
                if (notification.getId() == notifyId) {
                    return true;
                }
            }
        }
        return false;
    }

    public static void deleteFilesContaining(String text, Context activity){
        String[] files = activity.fileList();
        // Matching is by substring. An id "12" also matches files named with "123", and an empty
        // text matches every file.
        for(String file : files){
            if(file.contains(text)){
                activity.deleteFile(file);
            }
        }
    }

    /**
     * Wraps the value in single quotes and doubles any quote inside it. For example, a'b becomes
     * 'a''b'. A null value becomes the text 'null'.
     */
    private static String sqlLiteral(String value){
        return "'" + String.valueOf(value).replace("'", "''") + "'";
    }


}
