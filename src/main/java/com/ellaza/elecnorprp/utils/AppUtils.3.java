package com.ellaza.elecnorprp.utils;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.database.DatabaseUtils;
import android.graphics.BitmapFactory;
import android.location.Location;
import android.os.AsyncTask;
import android.os.Build;
import android.service.notification.StatusBarNotification;
import android.text.Html;
import android.util.Log;

import androidx.core.app.NotificationCompat;
import androidx.core.app.NotificationManagerCompat;
import com.ellaza.elecnorprp.DetalleNotificacion;
import com.ellaza.elecnorprp.R;
import com.ellaza.elecnorprp.database.DbUtils;
import com.ellaza.elecnorprp.framework.DrawerActivity;
import com.ellaza.elecnorprp.model.Entity;
import com.ellaza.elecnorprp.model.EntityList;
import com.ellaza.elecnorprp.model.TaskParams;
import com.ellaza.elecnorprp.webservice.SyncWebService;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Locale;
import java.util.TimeZone;

/**
 * Static helpers shared across the app for files, SQL filters over the local database,
 * notifications, dates and document state checks. No instance state is kept.
 */
public class AppUtils {

    /**
     * Ejecuta una tarea asincrona por {@link TaskParams}
     * @param params parametros de la tarea asincrona
     * @return la tarea lanzada
     */
    public static AsyncTask runAsyncTask(TaskParams params) {
        // From HONEYCOMB onward, execute() runs tasks one after another, so the thread pool
        // executor is passed to let sync tasks run in parallel. Older versions already ran
        // execute() in parallel.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            return new SyncWebService.SyncTask()
                    .executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, params);
        } else {
            return new SyncWebService.SyncTask().execute(params);
        }
    }

    /**
     * Obtiene el desfase horario del dispositivo en horas
     * @return {@code int}
     */
    public static int getTimezoneOffsetHours() {
        int tzHours = 0;
        try {
            TimeZone tz = TimeZone.getDefault();
            // getRawOffset is in milliseconds and ignores daylight saving. Integer division drops
            // partial hours, so a +5:30 zone (19800000 ms) gives 5.
            tzHours = tz.getRawOffset()/1000/60/60;
        } catch (Exception e) {
            Log.e("ElecnorPRP", e.getMessage(), e);
        }
        return tzHours;
    }

    /**
     * Escribe un flujo de bytes en un fichero
     * @param is flujo
     * @param filename nombre del fichero
     * @param folder nombre de la carpeta
     * @param ctx app {@link Context}
     * @return {@code File}
     */
    public static File saveStreamToFile2(InputStream is, String filename, String folder, Context ctx) {
        // The file goes in the app-specific external directory for folder, and an existing file
        // with the same name is overwritten.
        File destination = new File(ctx.getExternalFilesDir(folder), filename);
        BufferedInputStream bis = new BufferedInputStream(is);
        try {
            OutputStream out = new FileOutputStream(destination);
            byte[] buffer = new byte[1024];
            int read;
            // read returns -1 at end of stream, and the last chunk may be shorter than the buffer,
            // so only read bytes are written.
            while((read = bis.read(buffer)) != -1) {
                out.write(buffer, 0, read);
            }

            out.flush();
            out.close();
            bis.close();
        } catch (Exception ex) {
            logException(ex, ctx);
        }

        // The File is returned whether or not the write succeeded, so callers must not assume it
        // exists or is complete.
        return destination;
    }

    /**
     * Comprueba si el estado del documento es {@link AppConstants#RE_ENC_CODE}
     * @param doc documento
     * @return {@code boolean}
     */
    public static boolean isStatusB(Entity doc){
        return getEstadoCode(doc, null).equals(AppConstants.RE_ENC_CODE);
    }

    /**
     * Añade el caracter especificado a la izquierda de la cadena
     * principal hasta alcanzar la longitud indicada
     * @param val string
     * @param repeat caracter de relleno
     * @param newLength {@code int}
     * @return {@code String}
     */
    public static String padLeft(String val, char repeat, int newLength) {
        // Longer values are never truncated. For example padLeft("7", '0', 3) gives "007", and
        // padLeft("1234", '0', 3) gives "1234".
        if(val.length() < newLength) {
            int spacesToAdd = newLength - val.length();
            val = repeat(repeat + "", spacesToAdd) + val;
        }
        return val;
    }

    /**
     * Comprueba si el fichero existe en el almacenamiento interno
     * @param filename nombre del fichero
     * @param ctx app {@link Context}
     * @return Si el fichero existe devuelve {@code true}, en caso contrario {@code false}
     */
    public static boolean fileExistsInternal(String filename, Context ctx) {
        boolean ret = false;
        // A null context counts as the file not existing.
        if(ctx == null) return false;
        String[] files = ctx.fileList();
        for (String file : files) {
            // Names are matched without regard to case.
            if (file.equalsIgnoreCase(filename)) {
                ret = true;
                break;
            }
        }
        return ret;
    }

    /**
     * Compara los datos de dos entidades
     * @param entity {@link Entity}
     * @param entity2 {@link Entity}
     * @return Si existe cambios devuelve {@code true}, en caso contrario {@code false}
     */
    public static boolean hasChanges(Entity entity, Entity entity2) {
        boolean hasChanges = false;
        try {
            // Only keys of the first entity are compared, so extra keys present only in entity2
            // are ignored.
            for (String key : entity.getKeys()) {
                Object oldData = entity.getRaw(key);
                Object newData = entity2.getRaw(key);
                // Null is treated as "", so null and an empty string count as equal. Values of
                // different types, such as 1 and "1", count as different.
                if (oldData == null) {
                    oldData = "";
                }
                if (newData == null) {
                    newData = "";
                }

                if (!oldData.equals(newData)) {
                    hasChanges = true;
                    break;
                }
            }
        } catch (Exception e) {
            Log.e("ElecnorPRP", e.getMessage());
        }

        return hasChanges;
    }

    /**
     * Guarda los bytes del fichero en el directorio especificado
     * @param content contenido del fichero
     * @param filename nombre del fichero
     * @param folder nombre de la carpeta
     * @param ctx app {@link Context}
     * @return {@code File}
     */
    public static File writeBytesToFile(byte[] content, String filename, String folder, Context ctx) {
        File f = new File(ctx.getExternalFilesDir(folder), filename);
        FileOutputStream fout;
        try {
            fout = new FileOutputStream(f);
            fout.write(content);
            fout.close();
        } catch (Exception e) {
            logException(e, ctx);
        }
        return f;
    }

    /**
     * Comprueba si el estado del documento es {@link AppConstants#JO_CODE}
     * @param doc documento
     * @return {@code boolean}
     */
    public static boolean isStatusA(Entity doc){
        return getEstadoCode(doc, null).equals(AppConstants.JO_CODE);
    }

    /**
     * Copia el fichero Interno @filename en el directorio local @destFolder
     * @param filename Nombre del fichero a copiar
     * @param destFileName Nombre del nuevo fichero
     * @param destFolder carpeta destino del fichero
     * @param ctx {@link Context}
     * @return copia local del fichero interno
     */
    public static File copyStoredFile(String filename, String destFileName, File destFolder, Context ctx) {
        File destFile = null;
        try {
            // Returns null if the canonical path can't be resolved or the source file doesn't
            // exist in internal storage.
            destFile = copyStoredFileTo(filename, destFileName, destFolder.getCanonicalPath(), ctx);
        } catch (IOException e) {
            e.printStackTrace();
        }
        return destFile;
    }

    /**
     * Comprueba si existe el fichero
     * @param folder nombre de la carpeta
     * @param filename nombre del fichero
     * @param ctx app {@link Context}
     * @return {@code true} si el fichero existe
     */
    public static boolean externalFileExists(String folder, String filename, Context ctx) {
        File file = new File(ctx.getExternalFilesDir(folder), filename);
        return file.exists();
    }

    /**
     * Obtiene la hora actual (HH:mm)
     * @return {@code String}
     */
    public static String getCurrentTimeHourMinute() {
        Calendar now = Calendar.getInstance();
        // Uses the default locale and the 24-hour clock.
        SimpleDateFormat sdf = new SimpleDateFormat("HH:mm");
        return sdf.format(now.getTime());
    }

    /**
     * Actualiza en segundo plano la ultima ubicacion del documento
     * @param docId id del documento
     * @param ctx app {@link Context}
     */
    public static void updateLocationAsync(final String docId, final Context ctx) {
        // Location lookup and reverse geocoding run on a separate thread so the caller is not
        // blocked.
        Runnable runner = new Runnable() {
            @Override
            public void run() {
                Location loc = getLastKnownLocation(ctx);
                if (loc != null) {
                    Entity address = reverseGeocode(loc.getLongitude(), loc.getLatitude(), ctx);
                    String strLoc = address.getString("Location");
                    String strDirPostal = address.getString("DireccionPostal");
                    // Escapar comillas simples para el literal SQL
                    if (strLoc != null) strLoc = strLoc.replace("'", "''");
                    if (strDirPostal != null) strDirPostal = strDirPostal.replace("'", "''");
                    DbUtils.executeSql(ctx, "UPDATE " + ctx.getString(R.string.TABLA_DOCUMENTOS) + "  SET DireccionUltimaUbicacion = '" + strDirPostal + "', UltimaUbicacion = '" + strLoc + "', FechaUpdate = '" + getCurrentTimestamp() + "'  WHERE IdDocumento = " + sqlLiteral(docId));
                }
            }
        };
        Thread ubicaciones = new Thread(runner);
        ubicaciones.start();
    }

    /**
     * Comprueba si el documento tiene respuestas criticas
     * @param docId id del documento
     * @param ctx app {@link Context}
     * @return {@code true} si tiene respuestas criticas
     */
    public static boolean hasCriticalAnswers(String docId, Context ctx) {
        Entity entidad;
        // Counts answers that hit the critical side of a question: SI when RespuestaCritica is 1,
        // or NO when it is 0. Unanswered flags become 0 through IfNull and never match.
        String query = "Select Count(*) as cuenta   " +
                "from " + ctx.getString(R.string.TABLA_DOCUMENTOS_PREGUNTAS) + " dp " +
                " INNER JOIN " + ctx.getString(R.string.TABLA_PREGUNTAS) + " pp " +
                "  ON pp.IdPregunta = dp.IdPregunta " +
                " Where dp.IdDocumento = " + sqlLiteral(docId) + " " +
                "  and ((IfNull(dp.SI,0) = 1 and pp.RespuestaCritica = 1) " +
                " OR (IfNull(dp.NO,0) = 1 and pp.RespuestaCritica = 0)) ";
        entidad = DbUtils.queryFirstRow(ctx, query);
        // The count comes back as text, so it is compared with "0" as a string. No row at all
        // means no critical answers.
        return entidad != null && !entidad.getString("cuenta").equals("0");
    }

    /**
     * Copia el fichero Interno @filename en el directorio local @destFolder
     * @param filename Nombre del fichero a copiar
     * @param destFileName Nombre del nuevo fichero
     * @param destFolder carpeta destino del fichero
     * @param ctx {@link Context}
     * @return copia local del fichero interno
     */
    public static File copyStoredFileTo(String filename, String destFileName, String destFolder, Context ctx) {
        // Leer el fichero almacenado en almacenamiento interno
        if (!fileExistsInternal(filename, ctx)) return null;
        byte[] fContent;
        fContent = readFileBytes(filename, ctx);
        // destFolder must not end in a separator, because "/" is added here.
        File f = new File(destFolder + "/" + destFileName);
        FileOutputStream fout;
        try {
            fout = new FileOutputStream(f);
            fout.write(fContent);
            fout.flush();
            fout.close();
        } catch (Exception e) {
            logAndToastError(e, ctx);
        }
        return f;
    }

    /**
     * Convierte una fecha en cadena a numero eliminando sus separadores
     * @param str cadena
     * @return {@code long}
     */
    public static long dateStringToLong(String str) {
        // Strips / : - space and . before parsing, so values are only comparable when they share
        // the same field order and width. Leading zeros are lost, and any other character makes
        // the parse fail and return 0.
        long lng = 0;
        if (!isNullOrEmpty(str)) {
            str = str.replace("/", "");
            str = str.replace(":", "");
            str = str.replace("-", "");
            str = str.replace(" ", "");
            str = str.replace(".", "");

            try {
                lng = Long.parseLong(str);
            } catch (NumberFormatException ignore) {
            }
        }
        return lng;
    }

    /**
     * Obtiene el primero documento por recuperar
     * @param ctx app {@link Context}
     * @return {@code String}
     */
    public static String getFirstPendingDocumentId(Context ctx) {
        AppUtils.buildDocumentFilter(ctx, "dd", false, false);
        // Picks the current user's documents that pass the permit-recovery filter, whose
        // VB_JefeTrabajo falls on today, and that have no main risk '1'. They are ordered by VB
        // time, earliest first.
        String query = "Select * from (" + AppConstants.DOCUMENTS_QUERY + ") dd" + " " +
                " Where IdJefeTrabajo = " + sqlLiteral(UserSession.getDni(ctx)) + " " +
                                              AppUtils.buildFilterClause(ctx, ctx.getString(R.string.TIPO_CONSULTA_RECUPERACION_PERMISOS)) +
                " and strftime('%Y-%m-%d',dd.VB_JefeTrabajo) = '" + AppUtils.formatCurrentDate("yyyy-MM-dd") + "' " +
                " And not exists (Select dr.IdDocumento from " + ctx.getString(R.string.TABLA_DOCUMENTOS_RIESGOS_PRINCIPALES) + " dr" +
                " Where dr.IdDocumento = dd.IdDocumento" +
                " and dr.IdRiesgoPrincipal = '1')" +
                " ORDER BY strftime('%Y-%m-%d %H:%M',dd.VB_JefeTrabajo) ";

        Entity result;
        result = DbUtils.queryFirstRow(ctx, query);
        // An empty string means there is no pending document.
        return result != null ? result.getString("IdDocumento") : "";
    }

    /**
     * Comprueba si el documento tiene EPIs criticas
     * @param docId id del documento
     * @param ctx app {@link Context}
     * @return {@code true} si tiene EPIs criticas
     */
    public static boolean hasCriticalEpis(String docId, Context ctx) {
        try {
            // If no row is found, the null result fails inside the try and the method returns
            // false.
            Entity doc = DbUtils.queryFirstRow(ctx, "Select IfNull(TieneEpisCriticas,0) TieneEpisCriticas from DocumentosPRPs where IdDocumento = " + sqlLiteral(docId));
            return doc.isTrue("TieneEpisCriticas");
        } catch (Exception ex) {
            logException(ex, ctx);
            return false;
        }
    }

    /**
     * Comprueba si el estado del documento es "VB ENC"
     * @param doc documento
     * @return {@code boolean}
     */
    public static boolean isVbEncargado(Entity doc){
        return getEstadoCode(doc, null).equals("VB ENC");
    }

    /**
     * Genera una notificacion
     * @param ctx app {@link Context}
     * @param filename nombre del fichero
     * @param titulo titulo
     * @param fechaUpdate fecha actualizacion
     * @param idAviso {@code id} aviso
     * @param msgGroup grupo de la notificacion
     * @param groupMode {@code true} = Si es grupo, {@code false} = No es grupo
     * @param numAvisosPendientes numero de avisos pendientes
     * @param idsAvisosGrupo {@code id} del grupo de aviso
     */
    public static void showNotification(Context ctx, String filename,
                                        String titulo, String fechaUpdate, String idAviso, String msgGroup,
                                        boolean groupMode, int numAvisosPendientes, String idsAvisosGrupo) {
        // idAviso must be a decimal integer. A NumberFormatException is not caught here.
        int id = Integer.parseInt(idAviso);
        NotificationManagerCompat nm = NotificationManagerCompat.from(ctx);
        // From N onward, a notification already showing with this id is left in place and nothing
        // new is posted.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            NotificationManager notificationManager = (NotificationManager) ctx.getSystemService(Context.NOTIFICATION_SERVICE);
            StatusBarNotification[] notifications = notificationManager.getActiveNotifications();
            for (StatusBarNotification notif : notifications) {
                if (notif.getId() == id) {
                    return;
                }
            }
        }
        // Clears any earlier notification with this id before a new one is built.
        nm.cancel(id);
        CharSequence emptyText = "";
        // The message file is only read for single notices. Group summaries carry no body.
        String description = !groupMode ? readFile(ctx, filename) : "";
        Intent intent = new Intent(ctx.getApplicationContext(), DetalleNotificacion.class);
        intent.putExtra("FicheroMensaje", filename);
        intent.putExtra("IdAviso", idAviso);
        intent.putExtra("IdsAvisosGrupo", idsAvisosGrupo);
        intent.putExtra("Asunto", titulo);
        intent.putExtra("FechaUpdate", fechaUpdate);
        // Using the notice id as request code gives each notice its own PendingIntent.
        // FLAG_UPDATE_CURRENT refreshes the extras of one that already exists.
        PendingIntent pendingIntent = PendingIntent.getActivity(ctx.getApplicationContext(), id, intent, PendingIntent.FLAG_UPDATE_CURRENT);
        Notification noti = null;

        // Group summaries are only built on N and later. Below that noti stays null and nothing is
        // posted.
        if (groupMode) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                noti = new NotificationCompat.Builder(ctx.getApplicationContext(), "ElecnorPRPAvisos")
                        .setSmallIcon(R.drawable.ic_info)
                        .setLargeIcon(BitmapFactory.decodeResource(ctx.getResources(), R.drawable.ic_logo))
                        .k(ctx.getString(R.string.avisos_pendientes))
                        .j(String.format(ctx.getString(R.string.tiene_avisos_pendientes), "" + numAvisosPendientes)).m(msgGroup).n(true).build();
            }
        } else {
            noti = new NotificationCompat.Builder(ctx.getApplicationContext(), "ElecnorPRPAvisos")
                    .setSmallIcon(R.drawable.ic_info)
                    .setLargeIcon(BitmapFactory.decodeResource(ctx.getResources(), R.drawable.ic_logo))
                    .k(titulo).j(Build.VERSION.SDK_INT > Build.VERSION_CODES.N_MR1 ? Html.fromHtml(description) : emptyText)
                    .i(pendingIntent).m(msgGroup).q(false).build();
        }
        if (noti != null) {
            // From O onward a notification is only shown on an existing channel, so the channel is
            // created before notify. Its id must match the one passed to the builders. Creating a
            // channel that already exists does not add a new one.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                NotificationChannel notificationChannel = new NotificationChannel("ElecnorPRPAvisos", "ElecnorPRPAvisos", NotificationManager.IMPORTANCE_HIGH);
                NotificationManager notificationManager = (NotificationManager) ctx.getSystemService(Context.NOTIFICATION_SERVICE);
                notificationManager.createNotificationChannel(notificationChannel);
            }
            nm.notify(id, noti);
        }
    }

    /**
     * Genera la cláusula del filtro
     * @param ctx contexto
     * @param queryType tipo de consulta
     * @return La cádena del filtro
     */
    public static String buildFilterClause(Context ctx, String queryType) {
        String filtroEnCurso = "";
        String filtroPendientes = "";
        String filtroRecuperacionPermisos = "";
        String filtroHistorico = "";

        // With no query type, ctx must be a DrawerActivity, or the cast throws ClassCastException.
        if(isNullOrEmpty(queryType)) {
            queryType = ((DrawerActivity) ctx).getQueryType();
        }

        if (queryType.equals(ctx.getString(R.string.TIPO_CONSULTA_EN_CURSO))) {
            // The pattern CASE IfNull(x,'') WHEN '' THEN 0 ELSE x END treats both NULL and empty
            // text as 0. In progress means no approval set by any role and not blocked.
            filtroEnCurso = " AND IfNull(VB_JefeTrabajo,'') = ''  AND IfNull(VB_Encargado,'') = '' " +
                    " AND IfNull(VB_JefeObra,'') = '' AND (CASE IfNull(FinalizadoBloqueado,'') WHEN '' THEN 0 ELSE FinalizadoBloqueado END) = 0 ";
        }
        if (queryType.equals(ctx.getString(R.string.TIPO_CONSULTA_PENDIENTES))) {
            // Pending means at least one approval is set, JefeObra has not approved, and the
            // document is neither blocked nor finalized.
            filtroPendientes = " AND (IfNull(VB_JefeTrabajo,'') <> ''  OR IfNull(VB_Encargado,'') <> '' " +
                    " OR IfNull(VB_JefeObra,'') <> '')  AND CASE IfNull(VB_JefeObra_Estado,0) WHEN '' THEN 0 ELSE IfNull(VB_JefeObra_Estado,0) " +
                    " END = 0 " +
                    " AND (CASE IfNull(FinalizadoBloqueado,'') WHEN '' THEN 0 ELSE FinalizadoBloqueado END) " +
                    " = 0 " +
                    " AND (Case IfNull(Finalizado,'') WHEN '' THEN 0 ELSE Finalizado END = 0) ";
        }
        if (queryType.equals(ctx.getString(R.string.TIPO_CONSULTA_RECUPERACION_PERMISOS))) {
            // Permit recovery means at least one approval is set and the document is not blocked,
            // whatever its finalized state.
            filtroRecuperacionPermisos = " AND (IfNull(VB_JefeTrabajo,'') <> ''  OR IfNull(VB_Encargado,'') <> '' " +
                    " OR IfNull(VB_JefeObra,'') <> '')  AND (CASE IfNull(FinalizadoBloqueado,'') WHEN '' THEN 0 ELSE FinalizadoBloqueado END) " +
                    " = 0 ";
        }
        if (queryType.equals(ctx.getString(R.string.TIPO_CONSULTA_HISTORICO))) {
            // History means fully approved by JefeTrabajo and JefeObra with SinEncargado, or by
            // all three roles, or blocked, or finalized.
            filtroHistorico = " AND (   (CASE IfNull(VB_JefeTrabajo_Estado,0) WHEN '' THEN 0 ELSE IfNull(VB_JefeTrabajo_Estado,0) END = 1 " +
                    " AND IfNull(SinEncargado,0) = 1  " +
                    " AND CASE IfNull(VB_JefeObra_Estado,0) WHEN '' THEN 0 ELSE IfNull(VB_JefeObra_Estado,0)  END = 1)  OR " +
                    " (CASE IfNull(VB_JefeTrabajo_Estado,0) WHEN '' THEN 0 ELSE IfNull(VB_JefeTrabajo_Estado,0) END = 1  AND CASE IfNull(VB_Encargado_Estado,0)  WHEN '' THEN 0 ELSE IfNull(VB_Encargado_Estado,0) END = 1 " +
                    " AND CASE IfNull(VB_JefeObra_Estado,0) WHEN '' THEN 0 ELSE IfNull(VB_JefeObra_Estado,0)  END = 1)  OR " +
                    "(CASE IfNull(FinalizadoBloqueado,'') WHEN '' THEN 0 ELSE FinalizadoBloqueado END) = 1  OR " +
                    "(Case IfNull(Finalizado,'') WHEN '' THEN 0 ELSE Finalizado END = 1)  ) ";
        }
        // Si coinciden varios tipos prevalece el ultimo comprobado
        return !filtroHistorico.isEmpty() ? filtroHistorico
                : !filtroRecuperacionPermisos.isEmpty() ? filtroRecuperacionPermisos
                : !filtroPendientes.isEmpty() ? filtroPendientes
                : filtroEnCurso;
    }

    /**
     * Comprueba si el documento tiene preguntas criticas
     * @param docId id del documento
     * @param ctx app {@link Context}
     * @return {@code true} si tiene preguntas criticas
     */
    public static boolean hasCriticalQuestions(String docId, Context ctx) {
        try {
            Entity doc = DbUtils.queryFirstRow(ctx, "Select IfNull(TienePreguntasCriticas,0) TienePreguntasCriticas from DocumentosPRPs where IdDocumento = " + sqlLiteral(docId));
            return doc.isTrue("TienePreguntasCriticas");
        } catch (Exception ex) {
            logException(ex, ctx);
            return false;
        }
    }

    /**
     * Construye la llave de usuario
     * @param ctx app {@link Context}
     * @return {@code String}
     */
    public static String buildUserKey(Context ctx) {
        // The user key is the Android id with the current timestamp appended, so it changes on
        // every call.
        return AppUtils.getAndroidId(ctx) + AppUtils.getTimestamp();
    }

    /**
     * Comprueba si el estado del documento es "VB JO"
     * @param doc documento
     * @return {@code boolean}
     */
    public static boolean isVbJefeObra(Entity doc) {
        return getEstadoCode(doc, null).equals("VB JO");
    }

    /**
     * Calcula los dias entre dos fechas
     * @param stringDate1 primera fecha
     * @param stringDate2 segunda fecha
     * @param dateFormat formato de la fecha
     * @return {@code long}
     */
    public static long daysBetween(String stringDate1, String stringDate2, String dateFormat) {
        // Uses the default locale. A negative result means the second date is earlier, and a parse
        // failure returns 0.
        SimpleDateFormat sdf = new SimpleDateFormat(dateFormat);
        long daysBetween = 0;
        try {
            daysBetween = sdf.parse(stringDate2).getTime() - sdf.parse(stringDate1).getTime();
            // Millisecond difference is truncated toward zero, so 47 hours gives 1 day, and a
            // 23-hour day across a DST change gives 0.
            daysBetween = daysBetween / 1000 / 60 / 60 / 24;
        } catch (ParseException pe) {
            Log.e("ElecnorPRP", pe.getMessage(), pe);
        }
        return daysBetween;
    }

    /**
     * Construye el filtro de documentos sin tipo de consulta
     * @param ctx app {@link Context}
     * @return {@code String}
     */
    public static String getDefaultText(Context ctx) {
        // An empty query type makes buildFilterClause fall back to the activity's own query type.
        return getText(ctx, "");
    }

    /**
     * Obtiene el codigo de pais del dispositivo en minusculas
     * @return {@code String}
     */
    public static String getCountryCode() {
        Locale currentLocale = Locale.getDefault();
        // Returns an empty string when the default locale has no country.
        return currentLocale.getCountry().toLowerCase();
    }

    /**
     * Resetea la base de datos añadiendo o eliminando
     * las tablas necesarias
     * @param ctx app {@link Context}
     */
    public static void resetDatabase(Context ctx) {
        // Order matters: data is cleared and obsolete tables dropped first, then the script
        // recreates the schema. The version is stored last so the reset check does not fire again.
        if (needsDatabaseReset(ctx)) {
            clearLocalTables(ctx);
        }

        if(!isNullOrEmpty(ctx.getString(R.string.drop_tables))) {
            dropObsoleteTables(ctx, ctx.getString(R.string.drop_tables));
        }

        // The schema script is read from the raw resource bdscript and run against the database
        // named by BDName.
        DbUtils.executeScript(DbUtils.getDatabase(ctx, ctx.getResources().getString(R.string.BDName)), AppUtils.readRawResource(ctx, R.raw.bdscript));
        storeAppVersion(ctx);
    }

    /**
     * Comprueba si el estado del documento es "VB JT"
     * @param doc documento
     * @return {@code boolean}
     */
    public static boolean isVbJefeTrabajo(Entity doc) {
        return getEstadoCode(doc, null).equals("VB JT");
    }

    /**
     * Elimina recursivamente un contenido
     * @param dir contenido
     * @return Devuelve {@code true} si se elimina, en caso contrario {@code false}
     */
    public static boolean deleteRecursively(File dir) {
        if (dir != null && dir.isDirectory()) {
            String[] children = dir.list();
            // Children are removed first because a directory can only be deleted once it is empty.
            // The first failure stops the walk and leaves the rest in place.
            for (int i = 0; i < children.length; i++) {
                boolean success = deleteRecursively(new File(dir, children[i]));
                if (!success) {
                    return false;
                }
            }
        }
        return dir.delete();
    }

    /**
     * Construye el filtro de documentos para el tipo de consulta
     * @param ctx app {@link Context}
     * @param queryType tipo de consulta
     * @return {@code String}
     */
    public static String getText(Context ctx, String queryType) {
        return buildDocumentFilter(ctx, queryType, false, false);
    }

    /**
     * Devuelve todos los datos distintos de una columna como array JSON
     * @param ctx app {@link Context}
     * @param table nombre de la tabla
     * @param columnName nombre de la columna
     * @param filterClause clausula del filtro
     * @return {@code String} con los datos
     */
    public static String getDistinctValuesJson(Context ctx, String table, String columnName, String filterClause) {
        // Always returns a bracketed array: "[]" when there are no rows, and the values collected
        // so far if the query fails. Values are written as quoted strings.
        StringBuilder json = new StringBuilder("[");
        String query = "Select DISTINCT " + columnName + " FROM " + table
                + (isNullOrEmpty(filterClause) ? "" : " WHERE " + filterClause);
        try {
            ArrayList<Entity> rows = DbUtils.queryRows(DbUtils.getDatabase(ctx, ctx.getString(R.string.BDName)), query);
            boolean first = true;
            if (rows != null) {
                for (Entity row : rows) {
                    json.append(first ? "" : ",");
                    if (first) first = false;
                    json.append("\"");
                    json.append(row.getRaw(columnName).toString());
                    json.append("\"");
                }
            }
        } catch (Exception e) {
            AppUtils.logAndToastError(e, ctx);
        } finally {
            json.append("]");
        }
        return json.toString();
    }

    /**
     * Recorre las tablas del PULL, o las indicadas, y registra
     * la fecha del ultimo borrado
     * @param ctx app {@link Context}
     * @param tables Nombre de las tablas separadas por comas
     */
    public static void pullTables(Context ctx, String tables) {
        // Table names are split on commas without trimming, so the list must not contain spaces.
        String[] tablesToSync = (isNullOrEmpty(tables) ? ctx.getString(R.string.TABLAS_PULL) : tables).split(",");
        for (String sTableToSync : tablesToSync) {
            markPullDeleteSync(sTableToSync, ctx);
        }
        // The last delete-pull time is recorded only after every table has been marked.
        setLastDeletesPull(AppUtils.currentUnixTime(), ctx);
    }

    /**
     * Cambia el formato de la fecha
     * @param fecha fecha original (yyyyMMddHHmmssSSS)
     * @param formatoDestino formato deseado
     * @return {@code String}
     */
    public static String reformatDate(String fecha, String formatoDestino) {
        // fecha must match yyyyMMddHHmmssSSS exactly. The result uses formatoDestino, and an empty
        // string is returned if parsing fails.
        SimpleDateFormat sdfOrigen = new SimpleDateFormat(formatoDestino);
        String fReturn;
        SimpleDateFormat sdfDestino = new SimpleDateFormat("yyyyMMddHHmmssSSS");
        try {
            fReturn = sdfOrigen.format(sdfDestino.parse(fecha));
        } catch (ParseException e) {
            e.printStackTrace();
            fReturn = "";
        }
        return fReturn;
    }

    /**
     * Elimina los datos del {@link Entity} especificado
     * @param doc {@link Entity}
     * @param ctx app {@link Context}
     */
    public static void deleteDocumentRows(Entity doc, Context ctx) {
        String[] tables = ctx.getString(R.string.TABLAS_DOCUMENTO).split(",");
        for (String table : tables) {
            // Tables without an IdDocumento column are skipped.
            if (DbUtils.getTableColumns(ctx, table).contains("IdDocumento")) {
                EntityList listRowsToDelete = null;
                try {
                    // Rows are read before deletion because they can no longer be queried once
                    // deleted. They are needed to send the delete to the server.
                    listRowsToDelete = DbUtils.queryRowList(ctx, "Select * from " + table + " Where IdDocumento = " + sqlLiteral(doc.getRaw("IdDocumento").toString()));
                } catch (Exception e) {
                    logAndToastError(e, ctx);
                }
                try {
                    // Deletions are only synced for the main documents table, and only if rows
                    // were actually removed. They are sent under the name "<table>_Delete".
                    if (DbUtils.deleteRows(
                            table,
                            "IdDocumento=" + sqlLiteral(doc.getRaw("IdDocumento").toString()),
                            DbUtils.database) > 0 && listRowsToDelete != null && table.equals(ctx.getString(R.string.TABLA_DOCUMENTOS))) {
                        syncTable(ctx, listRowsToDelete, table + "_Delete", false);
                    }
                } catch (Exception e) {
                    logAndToastError(e, ctx);
                }
            }
        }
    }

    /**
     * Convierte un valor en un literal de cadena SQL entrecomillado
     * @param value valor
     * @return {@code String}
     */
    private static String sqlLiteral(String value) {
        // sqlEscapeString wraps the value in single quotes and doubles any inside it, so "a'b"
        // becomes 'a''b'. A null value becomes the literal 'null'.
        return DatabaseUtils.sqlEscapeString(String.valueOf(value));
    }

}
