/*
 * Static helpers for a field app that keeps safety-permit documents and their child rows (PRPs,
 * main risks, tasks, EPIs, questions, operators, documentation) in a local SQLite database. Most
 * methods build SQL text, run it through DbUtils and read results as Entity rows or EntityLists.
 * Sync bookkeeping tables keyed by table name, and for pulls by country, hold the last pull and
 * push times that later queries compare against. Shared state comes from three places: the
 * database behind DbUtils, the config entity from ConfigHelper (CodPais, Version,
 * HoraFinServicio), and UserSession's role and DNI, which choose per-role filters. Order matters
 * in several places: a document header is inserted before its children, rows are copied into a
 * "_DELETE" table before the live rows are deleted, and resetDatabase stores the version only
 * after clearing, dropping and running the schema script.
 */
package com.ellaza.elecnorprp.utils;
import android.app.ActivityManager;
import android.content.Context;
import android.content.res.Configuration;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.ellaza.elecnorprp.R;
import com.ellaza.elecnorprp.model.Entity;
import com.ellaza.elecnorprp.model.EntityList;
import com.ellaza.elecnorprp.database.DbUtils;
import com.ellaza.elecnorprp.framework.MapItem;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import com.ellaza.elecnorprp.framework.DrawerActivity;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.List;
import android.app.Activity;
import android.database.DatabaseUtils;
import android.location.LocationManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Environment;
import android.text.Html;
import androidx.core.content.ContextCompat;
import com.google.android.material.snackbar.Snackbar;
import com.ellaza.elecnorprp.actions.DataActions;
import com.ellaza.elecnorprp.model.TaskParams;
import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.util.Iterator;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.service.notification.StatusBarNotification;
import androidx.core.app.NotificationCompat;
import androidx.core.app.NotificationManagerCompat;
import com.ellaza.elecnorprp.DetalleNotificacion;
import com.ellaza.elecnorprp.webservice.SyncWebService;
import java.io.OutputStream;
import java.util.TimeZone;
import org.kamranzafar.jtar.TarEntry;
import org.kamranzafar.jtar.TarInputStream;
import java.io.BufferedOutputStream;
import java.io.FileInputStream;
import android.provider.Settings;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.widget.ImageView;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.util.Base64;
import androidx.core.content.FileProvider;
import com.shockwave.pdfium.PdfDocument;
import com.shockwave.pdfium.PdfiumCore;
import android.content.res.Resources;
import android.Manifest;
import android.widget.CheckBox;
import android.widget.RadioGroup;
import android.widget.Switch;
import androidx.appcompat.widget.AppCompatEditText;
import androidx.appcompat.widget.AppCompatRadioButton;
import com.ellaza.elecnorprp.framework.IpkImageButton;
import com.ellaza.elecnorprp.framework.IpkImageView;

/**
 * Holds no fields, so every method is static and gets all state through the Context it receives,
 * DbUtils, ConfigHelper or UserSession. Methods can be called from any screen, but several cast
 * the Context to DrawerActivity or Activity and fail for other contexts.
 */
public class AppUtils {

    /**
     * Unimos los datos de un registro a otro
     */
    public static void mergeRows(Entity origen, Entity destino) {
        // First pass: every key that exists in both entities takes the origen value, so destino
        // keeps its own key set but gets origen's data. For example, origen {A:1, B:2} and destino
        // {B:0, C:9} leave destino at {B:2, C:9} after this loop.
        for (String k : origen.getKeys()) {
            try {
                if (destino.getKeys().contains(k)) {
                    destino.put(k, origen.getRaw(k));
                }
            } catch (Exception ex) {
                // A failure on one key is logged and the loop goes on with the next key, so a
                // single bad value does not stop the merge.
                Log.e("WorkSafetyApp", ex.getMessage());
            }
        }

        // Second pass: keys that destino has and origen lacks are removed. Continuing the example,
        // C is dropped and destino ends as {B:2}, the intersection of the two key sets holding
        // origen's values. updateTableRow relies on this to trim a row to the table's real
        // columns.
        for (String k : destino.getKeys()) {
            try {
                if (!origen.getKeys().contains(k)) {
                    destino.removeField(k);
                }
            } catch (Exception ex) {
                Log.e("WorkSafetyApp", ex.getMessage());
            }
        }
    }

    /**
     * Counts the document's PRP links whose PRP description, upper-cased, is exactly PROXIMIDAD.
     * It returns true when the count text is anything other than "0". Any exception, including one
     * from reading the count, is logged and toasted, and the result stays false.
     */
    public static boolean hasProximidadPrp(String idDocumento, Context context) {

        boolean result = false;
        String proximidadQuery = "Select COUNT(*) as cuenta " +
                " from " + context.getString(R.string.TABLA_DOCUMENTOS_PRPS) + " dprp " +
                " inner join " + context.getString(R.string.TABLA_PRPS) + " prp " +
                " on dprp.IdPrp = prp.IdPrp " +
                " Where IdDocumento = '" + idDocumento + "' " +
                " and UPPER(prp.Descripcion) = 'PROXIMIDAD'";

        try {

            Entity count = DbUtils.queryFirstRow(context, proximidadQuery);
            // The count comes back as text through getString, so the test is a string comparison
            // against "0" and not a numeric one.
            result = !count.getString("cuenta").equals("0");

        } catch (Exception exc) {
            logAndToastError(exc, context);
        }
        return result;
    }

    /**
     * Returns whole seconds since the epoch. The locale only chooses the calendar system; the
     * epoch milliseconds do not depend on it. For example, 1700000000123 ms becomes 1700000000
     * through integer division, which truncates the milliseconds.
     */
    public static long currentUnixTime() {
        return Calendar.getInstance(new Locale("de", "DE")).getTimeInMillis() / 1000L;
    }

    // Moves the current date forward to the coming Sunday
    public static String getPreviousWorkDate() {
        SimpleDateFormat simpleDateFormat;
        simpleDateFormat = new SimpleDateFormat("yyyy-MM-dd");
        Calendar cal = Calendar.getInstance();  // creates calendar
        // Calendar numbers the days Sunday=1 through Saturday=7, so every day except Sunday gets 8
        // minus its number as the offset, and Sunday gets 0. A Wednesday (4) adds 4 days and lands
        // on Sunday. The result is formatted as yyyy-MM-dd.
        int i = cal.get(Calendar.DAY_OF_WEEK);
        if (i == 2) {
            i = 6;
        } else if (i == 3) {
            i = 5;
        } else if (i == 4) {
            i = 4;
        } else if (i == 5) {
            i = 3;
        } else if (i == 6) {
            i = 2;
        } else if (i == 7) {
            i = 1;
        } else if (i == 1) {
            i = 0;
        }
        cal.add(Calendar.DATE, i);
        return simpleDateFormat.format(cal.getTime());
    }

    /**
     * Writes the time of the last master-delete pull into the per-country row of the pull table.
     * It updates the row when one exists for the configured country and inserts one otherwise. A
     * null context makes the call a no-op. getLastDeletesPullTime reads the value back and parses
     * it as decimal seconds.
     */
    public static void setLastDeletesPull(Long lastpull, Context context) {
        if (context == null)
            return;

        // The country code is read from config for the existence check and again for each
        // statement. A change to CodPais between those reads would target different rows.
        if (DbUtils.hasRecords(context.getString(R.string.TABLA_TABLAS_PULL), "CodPais = '" + getCodPaisPref(context) + "'", context)) {

            String updateSql = "UPDATE " + context.getString(R.string.TABLA_TABLAS_PULL)
                    + " SET FechaUltimoPullDeletesMaestros = '" + lastpull + "' "
                    + " WHERE CodPais = '" + getCodPaisPref(context) + "'";

            DbUtils.executeScript(context, updateSql);

        } else {

            String updateSql = "INSERT INTO " + context.getString(R.string.TABLA_TABLAS_PULL)
                    + " (FechaUltimoPullDeletesMaestros, CodPais) VALUES ('" + lastpull + "','" + getCodPaisPref(context) + "')";

            DbUtils.executeScript(context, updateSql);

        }
    }

    /**
     * Reformats a stored date only for fields listed in the FORMATOS_ESPECIFICOS_CAMPOS resource.
     * A null or empty value, a missing map, or a field that is not listed all return the value
     * unchanged.
     */
    public static Object formatDateField(String fieldName, Object theValue, Context c) {

        if (isNullOrEmpty(theValue)) {
            return theValue;
        }
        // parseSpecificFormatFields turns "field=pattern" pairs into an Entity, so the field name
        // becomes a key whose value is the SimpleDateFormat pattern to output.
        Entity thatObject = parseSpecificFormatFields(c);

        if (thatObject == null) {
            return theValue;
        }
        if (!thatObject.hasField(fieldName)) {
            return theValue;
        }
        final String format = thatObject.getRaw(fieldName).toString();
        final SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        final SimpleDateFormat formatter = new SimpleDateFormat(format);
        try {
            // The input must follow yyyy-MM-dd HH:mm:ss. Replacing T also accepts ISO text, so
            // "2021-07-22T10:05:00" with a pattern of dd/MM/yyyy becomes "22/07/2021". On a parse
            // failure the error is logged and the original value is returned.
            final Date date = sdf.parse(theValue.toString().replace("T", " "));
            theValue = formatter.format(date);
        } catch (final ParseException e) {
            logException(e, c);

        }
        return theValue;
    }

    /**
     * Counts the document's main-risk links whose description matches RIESGO EL%CTRICO and returns
     * true when the count is not "0". Exceptions are logged and toasted, and the result is then
     * false.
     */
    public static boolean hasElectricalRisk(String idDocumento, Context context) {

        boolean result = false;
        // SQLite's UPPER folds ASCII letters only, and its LIKE is case-insensitive only for
        // ASCII. The % wildcard takes the place of the accented letter, so both the accented and
        // the unaccented spelling match.
        String riesgoQuery
                = "Select COUNT(*) as cuenta "
                + " from " + context.getString(R.string.TABLA_DOCUMENTOS_RIESGOS_PRINCIPALES) + " dd "
                + " inner join " + context.getString(R.string.TABLA_RIESGOS_PRINCIPALES) + " rp "
                + " on dd.IdRiesgoPrincipal = rp.IdRiesgo "
                + " Where IdDocumento = '" + idDocumento + "' "
                + " and UPPER(rp.Descripcion) like 'RIESGO EL%CTRICO'";

        try {

            Entity count = DbUtils.queryFirstRow(context, riesgoQuery);
            result = !count.getString("cuenta").equals("0");

        } catch (Exception exc) {
            logAndToastError(exc, context);
        }
        return result;
    }

    /**
     * Adds seconds, or subtracts them when the count is negative, to a yyyy-MM-dd HH:mm:ss string.
     * For example, "2021-01-01 23:59:50" plus 15 gives "2021-01-02 00:00:05", carrying into the
     * next day.
     */
    public static String addSecondsToDate(String date, int seconds) {

        final SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        Date d = null;
        final Calendar cal = Calendar.getInstance();
        try {
            d = sdf.parse(date);
        } catch (final ParseException e) {
            e.printStackTrace();
        }
        // When parsing fails, d stays null and the calendar still holds the current time, so the
        // method returns now formatted and not the input shifted.
        if (d != null) {

            cal.setTime(d);
            cal.add(Calendar.SECOND, seconds);
        }
        return sdf.format(cal.getTime());


    }

    /**
     * Returns the table's rows changed since the table's last push, as recorded by updateSyncLog.
     * The set of rows depends on the user's role. Roles other than JT, encargado and JO leave the
     * result null. Query errors are logged and also give null.
     */
    static public EntityList getChangedRecords(String tableName, Context context) {

        // The return value is ignored. The call only makes sure the named database is open before
        // the queries run.
        DbUtils.getDatabase(context, context.getString(R.string.BDName));
        String params = getPushSyncDate(tableName, context);

        EntityList result = null;

        try {

            // JT sees every changed row. An encargado or JO sees only rows of documents where they
            // are also the JT, because IdJefeTrabajo must equal their own column and that column
            // must be their DNI. strftime turns FechaUpdate into sortable text, and rows it cannot
            // parse yield NULL and are left out.
            if (UserSession.isJt(context)) {
                result = DbUtils.queryRowList(context
                        , "Select * from " + tableName
                                + " Where strftime('%Y-%m-%d %H:%M:%S',FechaUpdate) >= '" + params + "'"
                );
            } else if (UserSession.isEncoder(context)) {
                result = DbUtils.queryRowList(context
                        , "Select * from " + tableName
                                + " Where " +
                                "  strftime('%Y-%m-%d %H:%M:%S',FechaUpdate) >= '" + params + "' " +
                                " and IdDocumento in (Select IdDocumento from DocumentosPRPs Where IfNull(IdJefeTrabajo,'') = IfNull(IdEncargado,'') " +
                                "  and IdEncargado = '" + UserSession.getDni(context) + "') ");
            } else if (UserSession.isJo(context)) {
                result = DbUtils.queryRowList(context
                        , "Select * from " + tableName
                                + " Where " +
                                "  strftime('%Y-%m-%d %H:%M:%S',FechaUpdate) >= '" + params + "' " +
                                " and IdDocumento in (Select IdDocumento from DocumentosPRPs Where IfNull(IdJefeTrabajo,'') = IfNull(IdJefeObra,'') " +
                                "  and IdJefeObra = '" + UserSession.getDni(context) + "') ");
            }
        } catch (Exception e) {
            logException(e, context);
        }

        return result;
    }

    /**
     * Writes FechaUltimoPullMaestros for the configured country: an update when the row exists, an
     * insert otherwise. This is the counterpart of getLastMasterPullTime, which parses the stored
     * text as seconds. A null context does nothing.
     */
    public static void setLastMasterPull(Long lastpull, Context context) {
        if (context == null)
            return;

        if (DbUtils.hasRecords(context.getString(R.string.TABLA_TABLAS_PULL), "CodPais = '" + getCodPaisPref(context) + "'", context)) {

            String updateSql = "UPDATE " + context.getString(R.string.TABLA_TABLAS_PULL)
                    + " SET FechaUltimoPullMaestros = '" + lastpull + "' "
                    + " WHERE CodPais = '" + getCodPaisPref(context) + "'";

            DbUtils.executeScript(context, updateSql);

        } else {

            String updateSql = "INSERT INTO " + context.getString(R.string.TABLA_TABLAS_PULL)
                    + " (FechaUltimoPullMaestros, CodPais) VALUES ('" + lastpull + "','" + getCodPaisPref(context) + "')";

            DbUtils.executeScript(context, updateSql);

        }
    }

    /**
     * Scans the running process list for a process named exactly as the app's package. A null
     * ActivityManager, or no match, returns false.
     */
    public static boolean isAppRunning(final Context context) {
        final ActivityManager activityManager = (ActivityManager)context.getSystemService(Context.ACTIVITY_SERVICE);
        if (activityManager != null)
        {
            for (final ActivityManager.RunningAppProcessInfo processInfo : activityManager.getRunningAppProcesses()) {
                if ("com.ellaza.elecnorprp".equals(processInfo.processName)) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Looks for a task link with IdTarea '550' on the document. True only when a row comes back
     * and its IdTarea reads "550". A document with no such task gives false.
     */
    public static boolean hasTask550 (Entity document, Context context) {

        // buscamos la tarea 550 que tenga el documento
        Entity task = DbUtils.queryFirstRow (context,
                "SELECT IdTarea FROM DocumentosPRPsTareas dt "
                        + " WHERE dt.IdDocumento = '" + document.getString("IdDocumento") + "' "
                        + " AND dt.Idtarea = '550'");

        boolean estaCuche = false;
        if (task != null) {
            estaCuche = task.getString("IdTarea").equals("550");
        }

        return estaCuche;
    }

    /**
     * Returns the last delete-pull time for a table in seconds. If there is no row or the query
     * fails, the fallback is 01/01/1900 at local midnight, which is about -2208988800 in UTC and
     * shifts with the device time zone.
     */
    static public long getLastDeleteSyncTime(String tableName, Context context) {

        // parseDate reads dd/MM/yyyy. Turning the result into a String and back with parseLong
        // leaves the number as it was, so this is just getTime()/1000.
        long result = Long.parseLong(String.valueOf(parseDate("01/01/1900").getTime() / 1000));

        Entity lastDate = null;
        try {

            String sql = "Select Fecha from " + context.getString(R.string.TABLA_PULL_DELETE_SINC) + " Where Tabla='" + tableName + "'";
            ArrayList<Entity> a = DbUtils.queryRowList(DbUtils.getDatabase(context, context.getString(R.string.BDName)), sql);
            if (a != null) {
                lastDate = a.get(0);
            }
            if (lastDate != null) {
                // The first row of the pull-delete table for this table name wins.
                // markPullDeleteSync stores Fecha as epoch seconds, so no unit conversion is
                // needed here.
                result = (int) lastDate.getRaw("Fecha");
            }

        } catch (Exception e) {


            logException(e, context);

        }

        return result;

    }

    /**
     * Returns every pending-approval row whose Login is the current user's DNI, oldest Fecha
     * first. The result can be null when the query yields nothing.
     */
    public static EntityList getPendingValidations(Context context) {

        EntityList result = null;

        String usuario = UserSession.getDni(context);

        result = DbUtils.queryRowList(context
                , "Select * from " + context.getString(R.string.TABLA_VBS_PENDIENTES)
                        + "  Where Login = '" + usuario + "' order by Fecha asc");


        return result;
    }

    /**
     * Keeps the current language and replaces only the country, so a call with "PT" while the
     * language is es gives es_PT. The parameter name notwithstanding, it holds a country code.
     */
    public static void setLocale(Context context, String locale) {
        Configuration config = context.getResources().getConfiguration();
        config.locale = new Locale(config.locale.getLanguage(), locale);
        context.getResources().updateConfiguration(config, null);
    }

    /**
     * Decides whether audio is required for a document's client. The AS400 client number is mapped
     * to the internal IdCliente. If the client has no audio-PRP rows, its default Audios flag
     * decides. Otherwise the result is true only when one of those PRPs is on the document. Errors
     * print a stack trace and give false.
     */
    public static boolean hasClientAudioPrp(String idDocumento, String idCliente, Context context) {

        boolean result = false;

        try {

            // AS400 ids are stored as 8 characters padded with zeros, so "1234" becomes "00001234"
            // before the lookup.
            idCliente = padLeft(idCliente, '0', 8);
            Entity data = DbUtils.queryFirstRow(context, "Select distinct * from ClientesClientesAS400 cca  WHERE cca.IdClienteAS400 = '" + idCliente + "' ");
            if (data != null) {
                idCliente = data.getString("IdCliente");
                Entity audiorlocliente = null;
                audiorlocliente = DbUtils.queryFirstRow(context, "Select Count(*) as cuenta from " + context.getString(R.string.TABLA_CLIENTES_AUDIOS_PRPS) + " where IdCliente = '" + idCliente + "'");
                // A count of "0" means no client-specific audio PRPs exist. The Clientes.Audios
                // flag, with null read as 0, then decides.
                if (audiorlocliente.getString("cuenta").equals("0")) {

                    // No hay prp de audio definido para el cliente veamos si tiene audio por defecto
                    audiorlocliente = DbUtils.queryFirstRow(context, "Select IfNull(Audios,0) as Audios From " + context.getString(R.string.TABLA_CLIENTES) + " Where IdCliente = '" + idCliente + "'");
                    if (audiorlocliente.isTrue("Audios")) {

                        result = true;

                    }

                } else {

                    // Miremos a ver si está el prp de audio en el documento
                    audiorlocliente = DbUtils.queryFirstRow(context, "Select Count(*) as cuenta from " + context.getString(R.string.TABLA_CLIENTES_AUDIOS_PRPS) + " ca " +
                            " inner join " + context.getString(R.string.TABLA_DOCUMENTOS_PRPS) + " dp " +
                            "   on dp.IdPRp = ca.IdPrp " +
                            " Where ca.IdCliente = '" + idCliente + "' " +
                            "   and dp.IdDocumento = '" + idDocumento + "'");

                    // The inner join keeps only the client's audio PRPs that are linked to this
                    // document, so any match makes audio required.
                    result = !audiorlocliente.getString("cuenta").equals("0");

                }

            }

        } catch (Exception exc) {
            exc.printStackTrace();
        }

        return result;

    }

    /**
     * True for null or for an object whose toString() is empty. Whitespace and "0" count as
     * non-empty. StringBuilders are tested by their current content, which is how the filter
     * builders use it.
     */
    public static boolean isNullOrEmpty(Object theValue) {
        boolean result = false;
        result = theValue == null;
        if (result) {
            return result;
        } else {

            return TextUtils.isEmpty(theValue.toString());
        }
    }


    /**
     * Returns the last pull time in seconds for a table in the configured country. A blank CodPais
     * in the sync table counts as 'ES'. The fallback is 01/01/1900, as in getLastDeleteSyncTime.
     * Here errors are toasted as well as logged.
     */
    static public long getLastSyncTime(String tableName, Context context) {

        long result = Long.parseLong(String.valueOf(parseDate("01/01/1900").getTime() / 1000));

        Entity lastDate = null;
        try {

            // The CASE maps a blank or null country to 'ES', so old rows saved without CodPais
            // still match when the configured country is ES.
            String sql = "SELECT Fecha "
                    + " FROM " + context.getString(R.string.TABLA_PULL_SINC)
                    + "  WHERE Tabla='" + tableName + "'"
                    + " AND CASE IfNull(CodPais,'') WHEN '' THEN 'ES' ELSE CodPais END = '" + getCodPaisPref(context) + "'";

            ArrayList<Entity> a = DbUtils.queryRowList(DbUtils.getDatabase(context, context.getString(R.string.BDName)), sql);
            if (a != null) {
                lastDate = a.get(0);
            }
            if (lastDate != null) {
                result = (int) lastDate.getRaw("Fecha");
            }

        } catch (Exception e) {

            logAndToastError(e, context);

        }

        return result;
    }

    /**
     * Reduces the raw Estado to a short label. Blocked, stopped and observation markers are
     * stripped, then the words are mapped. The context is never read, so the isStatus helpers pass
     * null.
     */
    public static String getEstadoCode(Entity task, Context context) {
        String state = "";
        if (task != null) {
            // The replacements run in the order written. For example, "BL_Aprobado JT_O" loses
            // "BL_" and then "_O", leaving "Aprobado JT". A null task leaves state empty.
            state = task.getString("Estado").replace("PARALIZADO_P_", "").replace("PARALIZADO_E_", "").replace("PARALIZADO_O_", "").replace("BL_", "").replace("O_", "").replace("_O_", "").replace("_O", "").replace("E_", "");
        }
        // "Aprobado" becomes "VB" and "Rechazado" becomes "RE". Then every "EN" becomes "ENC", so
        // "Aprobado EN" ends as "VB ENC" and "Aprobado JT" as "VB JT". An empty state returns "".
        state = !isNullOrEmpty(state) ? state.replace("Aprobado", "VB").replace("Rechazado", "RE").replace("EN", "ENC") : "";

        return state;
    }

    /**
     * Stores the comma list of master tables that have deletes to pull, in the per-country pull
     * row, updating it or inserting it. getPullDeletesMasterTables reads it back. A null context
     * does nothing.
     */
    public static void setTablasPullDeletes(String tablas, Context context) {
        if (context == null)
            return;

        if (DbUtils.hasRecords(context.getString(R.string.TABLA_TABLAS_PULL), "CodPais = '" + getCodPaisPref(context) + "'", context)) {

            String updateSql = "UPDATE " + context.getString(R.string.TABLA_TABLAS_PULL)
                    + " SET TablasPullDeletesMaestros = '" + tablas + "' "
                    + " WHERE CodPais = '" + getCodPaisPref(context) + "'";

            DbUtils.executeScript(context, updateSql);

        } else {

            String updateSql = "INSERT INTO " + context.getString(R.string.TABLA_TABLAS_PULL)
                    + " (TablasPullDeletesMaestros, CodPais) VALUES ('" + tablas + "','" + getCodPaisPref(context) + "')";

            DbUtils.executeScript(context, updateSql);

        }
    }

    /**
     * When focusMarker is set, the camera jumps to zoom 20 on the point. Note that lon comes
     * before lat in the parameters. The entity is wrapped in a MapItem with its index and handed
     * to the cluster manager, which draws it. The context is not used.
     */
    public static MapItem addLocationMarker(GoogleMap mMap, com.google.maps.android.clustering.ClusterManager mClusterManager, Entity item, double lon, double lat, int index, Context context, boolean focusMarker) {

        if (focusMarker) {
            mMap.moveCamera(CameraUpdateFactory.newLatLngZoom(new LatLng(lat, lon), 20.0F));
        }

        MapItem mapItem = new MapItem(lat, lon);
        mapItem.setIndex(index);
        mapItem.setData(item);
        mClusterManager.addItem(mapItem);
        return mapItem;
    }

    /**
     * Counts the document's PRP links whose description is exactly VERIFICACIONES Y PRUEBAS,
     * upper-cased, and returns true when the count is not "0". Errors are logged and toasted, and
     * the result is false.
     */
    public static boolean hasVerificationPrp(String idDocumento, Context context) {

        boolean result = false;
        String verificacionQuery = "Select COUNT(*) as cuenta " +
                " from " + context.getString(R.string.TABLA_DOCUMENTOS_PRPS) + " dprp " +
                " inner join " + context.getString(R.string.TABLA_PRPS) + " prp " +
                " on dprp.IdPrp = prp.IdPrp " +
                " Where IdDocumento = '" + idDocumento + "' " +
                " and UPPER(prp.Descripcion) = 'VERIFICACIONES Y PRUEBAS'";

        try {

            Entity count = DbUtils.queryFirstRow(context, verificacionQuery);
            result = !count.getString("cuenta").equals("0");

        } catch (Exception exc) {
            logAndToastError(exc, context);
        }
        return result;
    }

    /**
     * Returns the Fecha at which a given photo file of a table was last pushed, or "1900/01/01".
     * The callers compare it through dateStringToLong, where the default gives 19000101 (8
     * digits). That is smaller than any stored 14-digit timestamp such as 20210722103000, so a
     * file never pushed is never dropped.
     */
    static public String getPhotoSyncDate (String tableName, String fileName, Context context) {

        String result = "1900/01/01" ;

        try {
            ArrayList<Entity> a = DbUtils.queryRowList(DbUtils.getDatabase(context, context.getString(R.string.BDName)), "Select Fecha from "
                    + context.getString(R.string.TABLA_PUSH_SINC_ARCHIVO_FOTO)
                    +  " Where Tabla='"+ tableName + "' and Archivo = '" + fileName + "'");
            if (a != null) {
                result = a.get(0).getRaw("Fecha").toString();
            }

        }catch (Exception e) {
            logAndToastError (e,context);
        }
        return result;

    }

    /**
     * Builds a WHERE fragment from search fields. A null entity gives " 1 = 1 ", which matches
     * every row.
     */
    public static String buildDocumentFilter(Entity searchParams) {

        StringBuilder filtro = new StringBuilder();
        if (searchParams != null) {

            // The date range is always emitted first, from the start of FechaDesde to the last
            // second of FechaHasta. Quotes in the values are doubled so they stay inside the
            // literals.
            filtro = new StringBuilder(" FechaInicio >= '" + escapeSqlLiteral(searchParams.getString("FechaDesde")) + " 00:00:00' ");
            filtro.append(" AND Fechainicio <= '").append(escapeSqlLiteral(searchParams.getRaw("FechaHasta").toString())).append(" 23:59:59' ");


            if (!isNullOrEmpty(searchParams.getRaw("CP"))) {
                // Because the date range already fills the builder, every optional condition below
                // is joined with AND.
                filtro.append(isNullOrEmpty(filtro) ? "" : " AND ");
                // Both sides are reduced to three digits. The input is padded with zeros and the
                // column is prefixed with '000' and cut to its last three characters. CP "7"
                // becomes "007" and a column holding 12 becomes '00012', then '012'.
                filtro.append(" substr('000'||dd.idCP, -3, 3) = '").append(escapeSqlLiteral(padLeft(searchParams.getRaw("CP").toString(), '0', 3))).append("' ");
            }
            if (!isNullOrEmpty(searchParams.getRaw("DN"))) {
                filtro.append(isNullOrEmpty(filtro) ? "" : " AND ");
                filtro.append(" substr('000'||dd.idDN, -3, 3) = '").append(escapeSqlLiteral(padLeft(searchParams.getRaw("DN").toString(), '0', 3))).append("' ");
            }
            if (!isNullOrEmpty(searchParams.getRaw("DE"))) {
                filtro.append(isNullOrEmpty(filtro) ? "" : " AND ");
                filtro.append(" substr('000'||dd.idDEL, -3, 3) = '").append(escapeSqlLiteral(padLeft(searchParams.getRaw("DE").toString(), '0', 3))).append("' ");
            }
            if (!isNullOrEmpty(searchParams.getRaw("Cliente"))) {
                filtro.append(isNullOrEmpty(filtro) ? "" : " AND ");
                filtro.append(" dd.IdCliente = '").append(escapeSqlLiteral(searchParams.getRaw("Cliente").toString())).append("' ");
            }
            if (!isNullOrEmpty(searchParams.getRaw("Obra"))) {
                filtro.append(isNullOrEmpty(filtro) ? "" : " AND ");
                filtro.append(" dd.NumObra = '").append(escapeSqlLiteral(searchParams.getRaw("Obra").toString())).append("' ");
            }
            if (!isNullOrEmpty(searchParams.getRaw("JT"))) {
                filtro.append(isNullOrEmpty(filtro) ? "" : " AND ");
                filtro.append(" dd.IdJefeTrabajo = '").append(escapeSqlLiteral(searchParams.getRaw("JT").toString())).append("' ");
            }
            if (!isNullOrEmpty(searchParams.getRaw("ENC"))) {
                filtro.append(isNullOrEmpty(filtro) ? "" : " AND ");
                filtro.append(" dd.IdEncargado = '").append(escapeSqlLiteral(searchParams.getRaw("ENC").toString())).append("' ");
            }
            if (!isNullOrEmpty(searchParams.getRaw("JO"))) {
                filtro.append(isNullOrEmpty(filtro) ? "" : " AND ");
                filtro.append(" dd.IdJefeObra = '").append(escapeSqlLiteral(searchParams.getRaw("JO").toString())).append("' ");
            }


        }
        // Only reachable with a null searchParams, since the date range fills the builder
        // otherwise.
        if (filtro.length() == 0) {
            filtro = new StringBuilder(" 1 = 1 ");
        }

        return filtro.toString();
    }

    /**
     * Doubles single quotes so the value can sit inside '...' in SQL: O'Neil becomes O''Neil. Null
     * stays null.
     */
    private static String escapeSqlLiteral(String value) {
        return value == null ? null : value.replace("'", "''");
    }

    /**
     * Stores the comma list of master tables to pull, in the per-country pull row, updating or
     * inserting it. getPullMasterTables reads it. A null context does nothing.
     */
    public static void setTablasPullMasters(String tablas, Context context) {
        if (context == null)
            return;

        if (DbUtils.hasRecords(context.getString(R.string.TABLA_TABLAS_PULL), "CodPais = '" + getCodPaisPref(context) + "'", context)) {

            String updateSql = "UPDATE " + context.getString(R.string.TABLA_TABLAS_PULL)
                    + " SET TablasPullMaestros = '" + tablas + "' "
                    + " WHERE CodPais = '" + getCodPaisPref(context) + "'";

            DbUtils.executeScript(context, updateSql);

        } else {

            String updateSql = "INSERT INTO " + context.getString(R.string.TABLA_TABLAS_PULL)
                    + " (TablasPullMaestros, CodPais) VALUES ('" + tablas + "','" + getCodPaisPref(context) + "')";

            DbUtils.executeScript(context, updateSql);

        }
    }

    /**
     * Adds a single marker, without clustering, and returns it. Nothing happens and null is
     * returned unless focusMarker is true and the map exists.
     */
    public static Marker addMapMarker (GoogleMap mMap, double lon, double lat, int index, Context context, boolean focusMarker) {

        Marker marker = null;

        if (focusMarker) {
            if (mMap != null) {
                mMap.moveCamera(CameraUpdateFactory.newLatLngZoom(new LatLng(lat, lon), 20.0F));
                // The index argument is used as a drawable resource id for the icon, so it must
                // name a bitmap resource.
                marker = mMap.addMarker(new MarkerOptions().position(new LatLng(lat, lon))
                        .icon(BitmapDescriptorFactory.fromResource(index)));
            }
        }

        return marker;
    }

    /**
     * A view counts as visible only if it and every ancestor up the chain are VISIBLE. INVISIBLE
     * and GONE both count as hidden. validateRequiredFields uses this to skip mandatory fields in
     * hidden sections.
     */
    public static boolean isVisibleInHierarchy(View view) {
        boolean visible = true;
        try {
            if (view.getVisibility() != View.VISIBLE) {
                visible = false;
            } else {
                if (view.getParent() != null) {
                    // Recurses to the parent. The top view's parent may not be a View, and the
                    // cast then throws. The catch leaves visible true, so reaching the top counts
                    // as visible.
                    visible = isVisibleInHierarchy((View) view.getParent());
                }
            }
        } catch (Exception excep) {
            excep.printStackTrace();
        }
        return visible;
    }

    /**
     * Returns the last push time recorded by updateSyncLog for the table, as yyyy-MM-dd HH:mm:ss
     * text, or "1900/01/01". The default is compared as text against strftime output. '1900/...'
     * sorts before any year 2000 or later, so all rows count as changed.
     */
    public static String getPushSyncDate (String tableName, Context context) {

        String result = "1900/01/01" ;

        try {
            ArrayList<Entity> a = DbUtils.queryRowList(DbUtils.getDatabase(context, context.getString(R.string.BDName)), "Select Fecha from "
                    + context.getString(R.string.TABLA_PUSH_SINC)
                    +  " Where Tabla='"+ tableName + "'");
            if (a != null) {
                result = a.get(0).getRaw("Fecha").toString();
            }

        }catch (Exception e) {
            logAndToastError (e,context);
        }
        return result;

    }

    /**
     * geocodifica las coordenas para buscar una direccion y devuelve un objeto entity con los datos
     * almacenados en un map {Location,DireccionPostal,Provincia,Localidad,CodPais,Pais}
     */
    public static Entity reverseGeocode(double longitud, double latitud, Context ctx){
        // The Location field holds "lon#lat" and is set before any geocoding, so the result always
        // has it even when no Geocoder is present or lookup fails.
        Entity entity = new Entity();
        entity.put("Location", longitud+"#"+latitud);
        if (Geocoder.isPresent()) {
            Geocoder geocoder = new Geocoder(ctx);
            List<Address> addresses = null;
            try {
                // Geocoder takes latitude first, the reverse of this method's parameter order.
                // Only one result is asked for. An empty list makes get(0) throw, which the outer
                // catch handles.
                addresses = geocoder.getFromLocation(latitud, longitud, 1);
                // se encontró la direccion correcta
                Address address = addresses.get(0);
                // Each address field sits in its own try, so one failing getter does not lose the
                // others. Provincia and Localidad fall back to "N/A" when empty.
                try{entity.put("DireccionPostal", address.getAddressLine(0));}catch (Exception e){Log.e("FieldApp", e.getMessage(), e);}

                try{entity.put("Provincia", address.getSubAdminArea());}catch (Exception e){Log.e("FieldApp", e.getMessage(), e);}
                if(isNullOrEmpty(entity.getString("Provincia"))){
                    entity.put("Provincia", "N/A");
                }

                try{entity.put("Localidad", address.getLocality());}catch (Exception e){Log.e("FieldApp", e.getMessage(), e);}
                if(isNullOrEmpty(entity.getString("Localidad"))){
                    entity.put("Localidad", "N/A");
                }

                try{entity.put("CodPais",  address.getCountryCode() );
                    entity.put("Pais",  address.getCountryName() );}catch (Exception e){Log.e("FieldApp", e.getMessage(), e);}
            }catch (Exception e){
                // The user message is shown on the activity's toolbar, so this path expects ctx to
                // be a DrawerActivity.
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
        // Combines getLastKnownLocation and reverseGeocode. It never returns null: without a known
        // location the result is an empty Entity.
        Location location = getLastKnownLocation(context);
        Entity entity = null;
        if(location != null){
            entity = reverseGeocode(location.getLongitude(), location.getLatitude(), context);
        }
        return entity == null ? new Entity() : entity;
    }

    /**
     * Registra la fecha de sincronización de borrados pull de la tabla indicada
     */
    public static void markPullDeleteSync(String tableName, Context context){
        // Records now, in epoch seconds, as the last delete-sync time of a table.
        // getLastDeleteSyncTime reads this. It updates the row when one exists and inserts one
        // otherwise. A null context does nothing.
        if(context == null){
            return;
        }
        SQLiteDatabase db = DbUtils.getDatabase(context,context.getString(R.string.BDName));
        String syncTableName = context.getString(R.string.TABLA_PULL_DELETE_SINC);
        Entity entity = new Entity();
        entity.put("Tabla",tableName);
        // Seconds, not milliseconds and not a date string. The pull-delete readers treat Fecha as
        // seconds.
        entity.put("Fecha",Calendar.getInstance(Locale.GERMANY).getTimeInMillis()/1000l);
        // The update matches on Tabla alone, so whatever row holds this table name is rewritten.
        if(DbUtils.recordExists(syncTableName, entity, context)) {
            DbUtils.updateRecordWith(syncTableName, "Tabla = '"+escapeSqlLiteral(tableName)+"'", entity, db, context, false);
        }else{
            DbUtils.insertRow(syncTableName, entity, db, context);
        }
    }
    /**
     * Registra la fecha de sincronización pull de la tabla indicada
     */
    public static void markPullSync(String tableName, Context context){
        // Records now, in epoch seconds, as a table's last pull time, with the configured CodPais.
        // getLastSyncTime reads it, and syncTable calls this after every table load.
        if(context == null){
            return;
        }
        SQLiteDatabase db = DbUtils.getDatabase(context,context.getString(R.string.BDName));
        String syncTableName = context.getString(R.string.TABLA_PULL_SINC);
        Entity entity = new Entity();
        entity.put("Tabla",tableName);
        entity.put("Fecha",Calendar.getInstance(Locale.GERMANY).getTimeInMillis()/1000l);
        // CodPais is written together with Fecha, while the update still matches on Tabla only.
        entity.put("CodPais",AppUtils.getCodPaisPref(context));
        if(DbUtils.recordExists(syncTableName, entity, context)) {
            DbUtils.updateRecordWith(syncTableName, "Tabla = '"+escapeSqlLiteral(tableName)+"'", entity, db, context, false);
        }else{
            DbUtils.insertRow(syncTableName, entity, db, context);
        }
    }
    /**
     * Reinicia a 0 la fecha de sincronización pull de la tabla indicada
     */
    public static void markPullSyncReset(String tableName, Context context){
        // Sets a table's pull time to 0, so getLastSyncTime returns 0 (1970) and the next pull
        // starts from the beginning. dropObsoleteTables calls this for tables it recreates.
        if(context == null){
            return;
        }
        SQLiteDatabase db = DbUtils.getDatabase(context,context.getString(R.string.BDName));
        String syncTableName = context.getString(R.string.TABLA_PULL_SINC);
        Entity entity = new Entity();
        entity.put("Tabla",tableName);
        // A Long zero keeps the same numeric type that markPullSync writes.
        entity.put("Fecha",0L);
        entity.put("CodPais",AppUtils.getCodPaisPref(context));
        if(DbUtils.recordExists(syncTableName, entity, context)) {
            DbUtils.updateRecordWith(syncTableName, "Tabla = '"+escapeSqlLiteral(tableName)+"'", entity, db, context, false);
        }else{
            DbUtils.insertRow(syncTableName, entity, db, context);
        }
    }
    /**
     * Registra la fecha de sincronización push de documentos de la tabla indicada
     */
    public static void markPushSyncDocuments(String tableName, Context context){
        // Records a push time for a document table. Unlike the pull tables, Fecha here is a
        // yyyy-MM-dd HH:mm:ss string from getCurrentTimestamp.
        if(context == null){
            return;
        }
        SQLiteDatabase db = DbUtils.getDatabase(context,context.getString(R.string.BDName));
        String syncTableName = context.getString(R.string.TABLA_PUSH_SINC_DOCUMENTOS);
        Entity entity = new Entity();
        entity.put("Tabla",tableName);
        // The text format sorts like the time it holds, which the >= string comparisons in the
        // push queries rely on.
        entity.put("Fecha",getCurrentTimestamp());
        if(DbUtils.recordExists(syncTableName, entity, context)) {
            DbUtils.updateRecordWith(syncTableName, "Tabla = '"+escapeSqlLiteral(tableName)+"'", entity, db, context, false);
        }else{
            DbUtils.insertRow(syncTableName, entity, db, context);
        }
    }

    /**
     * Registra la sincronización push de un archivo de documento de la tabla indicada
     */
    public static void pushSyncDocumentFile(String tableName, String fileName, Context context){
        // Records when a document file of a table was pushed. saveRowByKeys updates the row
        // matching the table's primary key columns or inserts a new one. A null context does
        // nothing.
        if(context == null){
            return;
        }
        String syncTableName = context.getString(R.string.TABLA_PUSH_SINC_ARCHIVO_DOCUMENTO);
        Entity entity = new Entity();
        entity.put("Tabla",tableName);
        entity.put("Archivo",fileName);
        entity.put("Fecha",getCurrentTimestamp());
        // The final false is passed through to saveRowByKeys unchanged.
        saveRowByKeys(context, entity,syncTableName,false);
    }
    /**
     * Registra la sincronización push de un archivo de foto de la tabla indicada
     */
    public static void pushSyncPhotoFile(String tableName, String fileName, Context context){
        // Same as pushSyncDocumentFile but for photo files. The photo table is what
        // getPhotoSyncDate, queryChangedRecords and hasPendingPhotos read.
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
        // True when the table has rows, visible to the user's role, whose Pdf column changed at or
        // after that file's recorded push. A table without any Pdf-prefixed column returns false
        // at once.
        ArrayList<String> fileColumns = getPdfFileNamesOfTable(tableName, context);
        if(fileColumns == null){
            return false;
        }
        String syncTableName = context.getString(R.string.TABLA_PUSH_SINC_ARCHIVO_DOCUMENTO);
        StringBuilder joins = new StringBuilder();
        StringBuilder conditions = new StringBuilder();
        boolean first = true;
        // Each Pdf column adds a LEFT JOIN to the document-file push table, matching both the file
        // name and this table's name. A file never pushed therefore joins as NULL.
        for(String column : fileColumns){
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
            joins.append(escapeSqlLiteral(tableName));
            joins.append("' ");
            //sin fecha de sincronización se compara con una fecha mínima
            conditions.append(first ? " " : " OR ");
            // The condition compares the column's own FechaUpdate<column> timestamp with the
            // file's push date, using '1900-01-01' when none exists. For example, FechaUpdatePdfX
            // '2021-07-22 10:00:00' against a push at '2021-07-22 09:00:00' counts as pending.
            // Columns are OR-ed.
            conditions.append(tableName);
            conditions.append(".FechaUpdate");
            conditions.append(column);
            conditions.append(" >=  CASE LENGTH(IfNull(");
            conditions.append(syncTableName);
            conditions.append(".Fecha,'')) WHEN 0 THEN '1900-01-01' ELSE ");
            conditions.append(syncTableName);
            conditions.append(".Fecha END ");
            first = false;
        }
        Entity result = null;
        try{
            // Same role rules as getChangedRecords. JT counts everything, while encargado and JO
            // count only documents they also lead as JT. Other roles leave result null.
            if(UserSession.isJt(context)){
                result = DbUtils.queryFirstRow(context, "Select Count(*) as Cuenta from "+tableName+joins.toString()+" WHERE "+conditions.toString());
            }else if(UserSession.isEncoder(context)){
                result = DbUtils.queryFirstRow(context, "Select Count(*) as Cuenta from "+tableName+joins.toString()+" WHERE "+conditions.toString()
                        +" and IdDocumento in (Select IdDocumento from DocumentosPRPs Where IfNull(IdJefeTrabajo,'') = IfNull(IdEncargado,'')   and IdEncargado = '"
                        +escapeSqlLiteral(UserSession.getDni(context))+"') ");
            }else if(UserSession.isJo(context)){
                result = DbUtils.queryFirstRow(context, "Select Count(*) as Cuenta from "+tableName+joins.toString()+" WHERE "+conditions.toString()
                        +" and IdDocumento in (Select IdDocumento from DocumentosPRPs Where IfNull(IdJefeTrabajo,'') = IfNull(IdJefeObra,'')   and IdJefeObra = '"
                        +escapeSqlLiteral(UserSession.getDni(context))+"') ");
            }
        }catch (Exception e){
            logException(e, context);
        }
        // A null result, from an unmatched role or a failed query, gives false.
        return result != null && Integer.parseInt(result.getString("Cuenta")) > 0;
    }

    /**
     * Comprueba si el servicio de subida de datos está en ejecución
     */
    public static boolean isUploadServiceRunning(Context context){
        // Asks ActivityManager for all running services and compares each class name with the
        // upload service's fully qualified name.
        for(ActivityManager.RunningServiceInfo serviceInfo : ((ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE)).getRunningServices(Integer.MAX_VALUE)){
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
        // oldIdDocumento is the source document. idDocumento is reused: it is the input id first
        // and the new id later.
        String oldIdDocumento = null;
        StringBuilder sqlQuery = new StringBuilder();
        sqlQuery.append("Select * from "+context.getString(R.string.TABLA_DOCUMENTOS));
        // Without an id the source is the current user's most recent document, as JT, started
        // today. It is ordered by FechaInicio to the minute, newest first.
        if(idDocumento == null) {
            sqlQuery.append(" Where IdJefeTrabajo = '");
            sqlQuery.append(escapeSqlLiteral(UserSession.getDni(context)));
            sqlQuery.append("' ");
            sqlQuery.append(" and strftime('%Y-%m-%d',FechaInicio) = '");
            sqlQuery.append(formatCurrentDate("yyyy-MM-dd"));
            sqlQuery.append("' ");
            sqlQuery.append(" ORDER BY strftime('%Y-%m-%d %H:%M',FechaInicio) DESC ");
        }else{
            sqlQuery.append(" Where IdDocumento = '");
            sqlQuery.append(escapeSqlLiteral(idDocumento));
            sqlQuery.append("'");
        }
        Entity documento = DbUtils.queryFirstRow(context, sqlQuery.toString());
        // No source document leaves everything untouched, and the input id, possibly null, is
        // returned as it was.
        if(documento != null){
            oldIdDocumento = documento.getString("IdDocumento");
            // The new id is the Android id followed by a millisecond timestamp, so two copies made
            // in the same millisecond on one device would collide.
            idDocumento = AppUtils.buildUserKey(context);
            String locationString = AppUtils.getLocationString(context);
            String fechaUpdate = getCurrentTimestamp();
            String horaInicio = getCurrentTimeHourMinute();
            StringBuilder queryFields = new StringBuilder();
            StringBuilder queryValues = new StringBuilder();
            SQLiteDatabase db = DbUtils.getDatabase(context, context.getString(R.string.BDName));
            // Every table named in TABLAS_RECUPERAR_DOCUMENTO is copied with INSERT ... SELECT,
            // filtered on IdDocumento. Each listed table therefore needs that column.
            for(String tabla : context.getString(R.string.TABLAS_RECUPERAR_DOCUMENTO).split(",")) {
                List<String> columnList = DbUtils.getTableColumns(db, tabla);
                for (String currentColumn : columnList) {
                    // These approval, signature, photo, state, end-time, flag and last-location
                    // columns are left out of both lists. The copy receives their table defaults,
                    // so it starts unapproved, unsigned and not finished.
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
                        // The document id, location, update, start and creation dates,
                        // first-answer date and start hour get fresh literals. Every other column
                        // is copied from the source row by naming itself in the SELECT list.
                        queryValues.append(queryValues.length() == 0 ? "" : ", ");
                        queryValues.append("'");
                        queryValues.append(escapeSqlLiteral(idDocumento));
                        queryValues.append("'");
                    }
                    else if(currentColumn.toUpperCase().equals("LOCATIONUPDATE") || currentColumn.toUpperCase().equals("LOCATION")){
                        queryValues.append(queryValues.length() == 0 ? "" : ", ");
                        queryValues.append("'");
                        queryValues.append(escapeSqlLiteral(locationString));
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
                        // GMT is written as a bare number from getTimezoneOffsetHours, so it needs
                        // no quotes.
                        queryValues.append(queryValues.length() == 0 ? "" : ", ");
                        queryValues.append(""+getTimezoneOffsetHours());
                    }else{
                        // Copying a column by name keeps the source value. For columns IdDocumento
                        // and Obra the pair becomes "IdDocumento, Obra" and "'<newId>', Obra".
                        queryValues.append(queryValues.length() == 0 ? "" : ", ");
                        queryValues.append(currentColumn);
                    }
                }
                try{
                    // One INSERT per table copies every source row of that table. A failure is
                    // toasted and the loop continues with the next table, so a partial copy is
                    // possible.
                    DbUtils.executeScript(context, "INSERT INTO "+tabla+" ("+queryFields.toString()+")"+
                            "SELECT "+queryValues.toString()+" FROM "+tabla+" WHERE IdDocumento = '"+escapeSqlLiteral(oldIdDocumento)+"' " );
                }catch (Exception e){
                    AppUtils.logAndToast("Error recuperando tabla '"+tabla+"'\n"+e.getMessage(), context);
                }
                // The builders are cleared for the next table, because column lists differ between
                // tables.
                queryFields = new StringBuilder();
                queryValues = new StringBuilder();
            }
            //marcar a true la columna Recuperado del documento
            try{
                // Marks the new header, not the source, as recovered.
                DbUtils.executeScript(context, "UPDATE "+context.getString(R.string.TABLA_DOCUMENTOS)+" SET Recuperado = 1 WHERE IdDocumento = '"+escapeSqlLiteral(idDocumento)+"'");
            }catch (Exception e){
                AppUtils.logAndToast("Error marcando documento como Recuperado: \n"+e.getMessage(), context);
            }
        }
        // The new id when a source was found.
        return idDocumento;
    }

    /**
     * Obtiene la lista de tablas maestras a actualizar en pull de base de datos local
     */
    public static String getPullMasterTables(Context context){
        // Returns the stored comma list written by setTablasPullMasters for the configured
        // country. A null context, a missing row, or an empty value gives "".
        if(context == null){
            return "";
        }
        String query = "SELECT TablasPullMaestros FROM "+context.getString(R.string.TABLA_TABLAS_PULL)+" WHERE CodPais = '"+escapeSqlLiteral(getCodPaisPref(context))+"'";
        Entity registro = DbUtils.queryFirstRow(context,query);
        return (registro != null ? registro.getString("TablasPullMaestros") : "");
    }
    /**
     * Obtiene la lista de tablas maestras con borrados a actualizar en pull de base de datos local
     */
    public static String getPullDeletesMasterTables(Context context){
        // Returns the list written by setTablasPullDeletes for the configured country, or "".
        if(context == null){
            return "";
        }
        String query = "SELECT TablasPullDeletesMaestros FROM "+context.getString(R.string.TABLA_TABLAS_PULL)+" WHERE CodPais = '"+escapeSqlLiteral(getCodPaisPref(context))+"'";
        Entity registro = DbUtils.queryFirstRow(context,query);
        return (registro != null ? registro.getString("TablasPullDeletesMaestros") : "");
    }

    /**
     * Comprueba si el usuario logado es el jefe de obra asignado al parte
     */
    public static boolean isCurrentUserJefeObra(Entity row, Context context){
        // True only when the row has a non-empty IdJefeObra, the user has a non-empty DNI, and the
        // two are equal. A null row gives false.
        boolean response = false;
        String userDni = UserSession.getDni(context);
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
        // Same rule as isCurrentUserJefeObra, applied to IdEncargado.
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
        // Returns the Empleados row for the logged-in DNI. Any failure, including a missing login
        // record or no matching row, is caught and toasted, and the result is null. createDocument
        // stops when this is null.
        SQLiteDatabase db = DbUtils.getDatabase(context, context.getString(R.string.BDName));
        Entity row = null;
        try {
            // Only the first matching employee row is used.
            row = DbUtils.queryRowList(db,
                    "Select * from Empleados where "+
                                "dni = '"+escapeSqlLiteral(UserSession.getLoginRecord(context).getRaw("dni").toString())+"'").get(0);
        } catch (Exception e) {
            AppUtils.logAndToastError(e, context);
        }
        return row;
    }

    /**
     * Indica si el documento tiene un riesgo principal marcado como parte diario
     */
    public static boolean isParteDiario(Entity documento, Context context){
        // True when the first of the document's main risks has EsParteDiario equal to 1, with null
        // read as 0. No risks, or a failed query, gives false. isDailyReport instead needs exactly
        // one risk.
        boolean result = false;
        String query = "Select IfNull(EsParteDiario,0) esParteDiario from RiesgosPrincipales rr  Inner join DocumentosPRPsRiesgosPrincipales dr  on rr.IdRiesgo = dr.IdRiesgoPrincipal  WHERE dr.IdDocumento = '"+escapeSqlLiteral(documento.getRaw("IdDocumento").toString())+"'";
        ArrayList<Entity> riesgos;
        try{
            riesgos = DbUtils.queryRowList(context, query);
        }catch (Exception e){
            AppUtils.logAndToastError(e, context);
            riesgos = null;
        }
        // Only riesgos.get(0) is checked, so the result depends on the order of rows from the
        // join.
        if(riesgos != null && !riesgos.isEmpty()){
            result = riesgos.get(0).getRaw("esParteDiario").toString().equals("1");
        }
        return result;
    }

    /**
     * Comprueba si todos los apartados del registro están guardados en local
     */
    public static boolean hasLocalData(Entity row){
        // A row counts as fully local either when all seven section flags are set or when the
        // single Local flag is. createDocument sets Local, so new documents qualify at once.
        return (row.isTrue("Local_DATOS_GENERALES") && row.isTrue("Local_TAREAS_EPIS") && row.isTrue("Local_PREGUNTAS") && row.isTrue("Local_OPERARIOS") && row.isTrue("Local_ANOMALIAS") && row.isTrue("Local_COORDINACION") && row.isTrue("Local_DOCUMENTACION")) || row.isTrue("Local");
    }
    /**
     * Cuenta los registros seleccionados de la lista
     */
    public static int countRows(EntityList list, Context context) {
        // Counts rows whose SELEC equals the Integer 1. filterByField uses equals, so a SELEC
        // stored as Long 1 or "1" is not counted. A null list, or no match, gives 0.
        int count = 0;
        if (list != null) {
            try {
                // filterByField returns null, not an empty list, when nothing matches, hence the
                // null check.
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
        // Lists, comma-separated, the tables from TABLAS_DOCUMENTO that hasChangesSince reports as
        // changed since their last push. For tables A,B,C with only B changed the result is "B".
        // No changes gives "".
        StringBuilder result = new StringBuilder();
        //el separador solo se omite para la primera tabla incluida en la lista
        boolean first = true;
        for(String table : context.getString(R.string.TABLAS_DOCUMENTO).split(",")){
            if(hasChangesSince(table, context)){
                result.append(first ? "" : ",");
                result.append(table);
                first = false;
            }
        }
        return result.toString();
    }

    /**
     * Repite un texto la cantidad de veces especificada
     */
    public static String repeat(String character, int times){
        // Concatenates the text times times. A count of zero or less gives "". padLeft builds its
        // padding with it.
        StringBuilder result = new StringBuilder();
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
        // File size is measured in whole KB, truncated, from the app's internal files directory.
        // Nothing happens when the file is at or under the limit or does not exist.
        if(fileSize > maxSizeKb){
            //CALCULO LA CALIDAD A QUITARLE
            long percentage = ((maxSizeKb * 100l)/fileSize)*2l;
            // The JPEG quality is twice the ratio of limit to size, capped at 100. With a limit of
            // 500 KB and a 2000 KB file, 500*100/2000 = 25, doubled to 50. Integer division
            // truncates, so 100 over 1000 KB gives 10, then 20.
            if(percentage > 100l){
                percentage = 100l;
            }
            // The name is resolved inside getFilesDir. The file is then overwritten in place
            // through openFileOutput with the recompressed bitmap.
            File file = context.getFileStreamPath(fileWithPath);
            if(file.exists()){
                Bitmap bitmap = ImageUtils.decodeFile(file, context);
                try {
                    FileOutputStream fout = context.openFileOutput(fileWithPath, Context.MODE_PRIVATE);
                    try {
                        // The quality is turned into a String and parsed back to fit compress's
                        // int parameter. The stream is closed in the finally even when compression
                        // throws.
                        bitmap.compress(Bitmap.CompressFormat.JPEG, Integer.parseInt(""+percentage), fout);
                    } finally {
                        fout.close();
                    }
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
        // Size in bytes of a file in the app's internal files directory, or 0 when it is missing.
        File file = context.getFileStreamPath(filePath);
        if(file.exists()){
            return file.length();
        }else{
            return 0;
        }
    }

	/**
	 * Builds an OR list of Estado LIKE tests, one for each approval or rejection checkbox that is
	 * set. Each flag must be non-empty and true. No checked flag, or null filters, gives " 1 = 1
	 * ".
	 */
	public static String buildStateFilter(Entity filters) {
		StringBuilder estadoFiltro = new StringBuilder();
		if (filters != null) {
			if (!isNullOrEmpty(filters.getRaw("VB_JT")) && (filters.isTrue("VB_JT"))) {
				estadoFiltro.append(
						(isNullOrEmpty(estadoFiltro) ? "" : " OR ")
								+ " dd.Estado like '%Aprobado JT%' ");
			}
			if (!isNullOrEmpty(filters.getRaw("RE_JT")) && (filters.isTrue("RE_JT"))) {
				estadoFiltro.append(
						(isNullOrEmpty(estadoFiltro) ? "" : " OR ")
								+ " dd.Estado like '%Rechazado JT%' ");
			}
			if (!isNullOrEmpty(filters.getRaw("VB_ENC")) && (filters.isTrue("VB_ENC"))) {
				estadoFiltro.append(
						(isNullOrEmpty(estadoFiltro) ? "" : " OR ")
								+ " dd.Estado like '%Aprobado EN%' ");
			}
			if (!isNullOrEmpty(filters.getRaw("RE_ENC")) && (filters.isTrue("RE_ENC"))) {
				estadoFiltro.append(
						(isNullOrEmpty(estadoFiltro) ? "" : " OR ")
								+ " dd.Estado like '%Rechazado EN%' ");
			}
			if (!isNullOrEmpty(filters.getRaw("VB_JO")) && (filters.isTrue("VB_JO"))) {
				estadoFiltro.append(
						(isNullOrEmpty(estadoFiltro) ? "" : " OR ")
								+ " dd.Estado like '%Aprobado JO%' ");
			}
			if (!isNullOrEmpty(filters.getRaw("RE_JO")) && (filters.isTrue("RE_JO"))) {
				estadoFiltro.append(
						(isNullOrEmpty(estadoFiltro) ? "" : " OR ")
								+ " dd.Estado like '%Rechazado JO%' ");
			}
			// When any state was chosen, documents with a blank or null Estado are OR-ed in too.
			// With VB_JT and RE_JO set the result is the two LIKE tests plus IfNull(dd.Estado,'')
			// = ''.
			if (estadoFiltro.length() > 0)
				estadoFiltro.append(
						(isNullOrEmpty(estadoFiltro) ? "" : " OR ")
								+ " IfNull(dd.Estado,'') = '' ");
		}

		// Reached when no flag was set, so every row matches.
		if(estadoFiltro.length() == 0)
			estadoFiltro = new StringBuilder(" 1 = 1 ");
		return estadoFiltro.toString();
	}

	/**
	 * Show dialog with title and message
	 * @param context Context to show dialog
	 * @param title Bold title.
	 * @param message Rest of dialog message.
	 * @param drawable Icon
	 */
	public static void showMessageDialog(Context context, String title, String message, int drawable){
		// The title and message are wrapped in HTML with fixed colours and headings and passed
		// through Html.fromHtml, so any markup in them is interpreted. The only button is an
		// accept button with no listener, which just closes the dialog.
		androidx.appcompat.app.AlertDialog.Builder builder1 = new androidx.appcompat.app.AlertDialog.Builder(context);
		builder1.setTitle(Html.fromHtml(
				"<h2><span style=\"color:#003f87\"><u>" + title + "</u></span></h3>", null, null));

		// Plain newlines would be collapsed by the HTML parser, so they are turned into <br/>
		// first.
		builder1.setMessage(Html.fromHtml("<h3><span style=\"color:#195293\">"
				+ (message.replace("\n", "<br/>"))
				+ "</span></h3>", null, null));

		builder1.setPositiveButton(R.string.aceptar, null);
		builder1.setIcon(drawable);

		builder1.show();
	}

	/**
	 * A reset is needed only when config exists, its Version is non-empty and differs from the
	 * build's version literal (the same one storeAppVersion writes), and the borrar_bd resource is
	 * "1". A fresh install with no Version never resets.
	 */
	public static boolean needsDatabaseReset(Context context){
		Entity versionConfig = ConfigHelper.getConfig(context);

		if(versionConfig == null)
			return false;

		String version_config = context.getString(R.string.borrar_bd);
		String version = versionConfig.getString("Version");

		boolean needsReset = false;

		// An empty Version means no earlier run stored one, so there is nothing to reset.
		if (!isNullOrEmpty(version)) {
			if(!version.equals("202100722")){
				if(version_config.equals("1"))
					needsReset = true;
			}
		}

		return needsReset;
	}

	/**
	 * Logs the message when the enable_log resource is "1" and always tries a short toast. A null
	 * context does nothing.
	 */
	public static void logAndToast(String message, Context context) {
		if (context == null)
			return;
		if (context.getString(R.string.enable_log).equals("1"))
			Log.e(context.getString(R.string.app_name), message);
		// Any exception from showing the toast, such as a call from a thread without a looper, is
		// swallowed so logging never breaks the caller.
		try {
			android.widget.Toast.makeText(context, message, android.widget.Toast.LENGTH_SHORT).show();
		} catch(Exception e){}
	}

	/**
	 * Returns the last master-delete pull time in seconds. Sources are tried in order: 01/01/1900,
	 * then config's FechaUltimoPullDeletesMaestros, then the per-country pull row.
	 */
	public static long getLastDeletesPullTime(Context context) {
		long time = Long.parseLong(String.valueOf(parseDate("01/01/1900").getTime()/1000));
		if (context == null)
			return time;
		Entity config = ConfigHelper.getConfig(context);
		// A missing config leaves the config value empty.
		String fechaUltimoPull = config == null ? "" : config.getString("FechaUltimoPullDeletesMaestros");
		Entity currentCountry =
				DbUtils.queryFirstRow(context, "SELECT FechaUltimoPullDeletesMaestros FROM "
						+ context.getString(R.string.TABLA_TABLAS_PULL)
						+ " WHERE CodPais = "
						+ DatabaseUtils.sqlEscapeString(String.valueOf(getCodPaisPref(context))));
		// When the country row exists, its value replaces the config value even if it is empty.
		// The result then falls back to 1900 and not to the config time.
		if(currentCountry != null){
			fechaUltimoPull = currentCountry.getString("FechaUltimoPullDeletesMaestros");
		}
		// The stored text must be decimal seconds, as setLastDeletesPull writes it.
		if (!isNullOrEmpty(fechaUltimoPull))
			time = Long.parseLong(fechaUltimoPull);
		return time;
	}

	/**
	 * Builds the date-range clause from the activity's current filter entity, so the context must
	 * be a DrawerActivity.
	 */
	public static String getDateRangeFilter(Context context) {
		return buildDateRangeClause(((DrawerActivity) context).getCurrentFilter());
	}

	/**
	 * The duration 0 is Snackbar.LENGTH_LONG. The action text and listener are passed straight
	 * through.
	 */
	public static void showSnackbar(View view , String mensaje, String accion, View.OnClickListener listener) {
		Snackbar snack = Snackbar.make(view, mensaje, 0);
		snack.setAction(accion, listener);
		snack.show();
	}

	/**
	 * Returns the entities whose field value equals the given value, using equals, so types must
	 * match: Integer 1 does not equal Long 1 or "1". It returns null, not an empty list, when
	 * nothing matches. The list itself must not be null.
	 */
	public static EntityList filterByField(EntityList entityList, String field, Object varlue) {
		EntityList returnedList = null;
		for (Entity entity : entityList) {
			if ((entity.getRaw(field) != null)
					&& (entity.getRaw(field).equals(varlue))) {
				if (returnedList == null)
					returnedList = new EntityList();
				returnedList.add(entity);
			}
		}
		return returnedList;
	}

	/**
	 * Logs the throwable with its stack when enable_log is "1" and toasts its message. A null
	 * context does nothing, and toast failures are swallowed.
	 */
	public static void logAndToastError(Throwable e, Context context) {
		if (context == null)
			return;
		if (context.getString(R.string.enable_log).equals("1"))
			Log.e(context.getString(R.string.app_name), e.getMessage(), e);
		try {
			android.widget.Toast.makeText(context, e.getMessage(), android.widget.Toast.LENGTH_SHORT).show();
		} catch(Exception ex){}
	}

	/**
	 * Returns the last master pull time in seconds, with the same precedence as
	 * getLastDeletesPullTime: 1900, then config, then the per-country row.
	 */
	public static long getLastMasterPullTime(Context context) {
		long time = Long.parseLong(String.valueOf(parseDate("01/01/1900").getTime()/1000));
		if (context == null)
			return time;
		Entity config = ConfigHelper.getConfig(context);
		String fechaUltimoPull = config == null ? "" : config.getString("FechaUltimoPullMaestros");
		Entity currentCountry =
				DbUtils.queryFirstRow(context, "SELECT FechaUltimoPullMaestros FROM "
							+ context.getString(R.string.TABLA_TABLAS_PULL)
							+ " WHERE CodPais = "
							+ DatabaseUtils.sqlEscapeString(String.valueOf(getCodPaisPref(context))));

		if(currentCountry != null){
			fechaUltimoPull = currentCountry.getString("FechaUltimoPullMaestros");
		}

		if (!isNullOrEmpty(fechaUltimoPull))
			time = Long.parseLong(fechaUltimoPull);
		return time;
	}

	/**
	 * Builds FechaInicio bounds that span whole days, each literal quoted by sqlEscapeString.
	 * "2021-07-01" to "2021-07-31" gives >= '2021-07-01 00:00:00' AND <= '2021-07-31 23:59:59'.
	 * SQLite column names ignore case, so Fechainicio is the same column. Null filters gives " 1 =
	 * 1 ".
	 */
	public static String buildDateRangeClause(Entity filtros) {
		StringBuilder filtro = new StringBuilder();
		if (filtros != null) {
			filtro.append(" FechaInicio >= ")
					.append(DatabaseUtils.sqlEscapeString(filtros.getRaw("FechaDesde").toString() + " 00:00:00"))
					.append(" ");
			filtro.append(" AND Fechainicio <= ")
					.append(DatabaseUtils.sqlEscapeString(filtros.getRaw("FechaHasta").toString() + " 23:59:59"))
					.append(" ");
		}
		else
			filtro = new StringBuilder(" 1 = 1 ");
		return filtro.toString();
	}

	/**
	 * Writes the text to a private internal file, replacing any earlier content. IO errors are
	 * logged only.
	 */
	public static void writeFile(String content, String fileName, Context context) {
		try {
			OutputStreamWriter outputStreamWriter = new OutputStreamWriter(context.openFileOutput(fileName, Context.MODE_PRIVATE));
			outputStreamWriter.write(content);
			outputStreamWriter.close();
		}
		catch (IOException e) {
			AppUtils.logException(e, context);
		}
	}

	/**
	 * Forward-geocodes an address into up to 100 candidates, each with postal address,
	 * coordinates, province and locality. It returns null when there are none or on an IO error.
	 */
	public static EntityList geocodeAddress(String direccion, Context context) {
		Geocoder gc = new Geocoder(context);
		EntityList ret = null;
		try {
			List address = gc.getFromLocationName(direccion, 100);
			for (Iterator iterator = address.iterator(); iterator.hasNext();){
				android.location.Address boom = (android.location.Address) iterator.next();
				if (ret == null)
					ret = new EntityList();
				Entity entity = new Entity();
				entity.put("DireccionPostal", boom.getAddressLine(0));
				entity.put("Longitud", boom.getLongitude());
				entity.put("Latitud", boom.getLatitude());
				entity.put("Provincia", boom.getSubAdminArea());
				entity.put("Localidad", boom.getLocality());
				ret.add(entity);
			}
		}
		catch (IOException e) {
			AppUtils.logAndToastError(e, context);
		}
		return ret;
	}

	/**
	 * Logs at error level under the app name. A null context does nothing.
	 */
	public static void logError(String sMessage, Context context) {
		if (context == null)
			return;
		Log.e(context.getString(R.string.app_name), sMessage);
	}

	/**
	 * Local time as yyyy-MM-dd HH:mm:ss. Its text order equals time order, which the >=
	 * comparisons against FechaUpdate columns and sync dates rely on.
	 */
	public static String getCurrentTimestamp() {
		return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(Calendar.getInstance().getTime());
	}

	/**
	 * Returns the passive provider's last known fix, or null. It never asks for a new fix.
	 */
	public static Location getLastKnownLocation(Context context) {
		LocationManager mLocationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
		Location l = null;

		// Permissions are requested only when both fine and coarse location are not granted, and
		// only when the runtime class is exactly DrawerActivity or Activity. The request is
		// asynchronous, so this call still returns whatever is available now.
		if ((ContextCompat.checkSelfPermission(context, "android.permission.ACCESS_FINE_LOCATION") != 0)
				&& (ContextCompat.checkSelfPermission(context, "android.permission.ACCESS_COARSE_LOCATION") != 0))
			if (context.getClass().getCanonicalName().equals(DrawerActivity.class.getCanonicalName()))
				requestAppPermissions((DrawerActivity) context, RequestCodes.LOCATION);
			else if (context.getClass().getCanonicalName().equals(Activity.class.getCanonicalName()))
				checkAndRequestPermissions((Activity) context, RequestCodes.LOCATION);
		try {
			// Without permission or a provider the call throws. That is logged and null is
			// returned.
			l = mLocationManager.getLastKnownLocation("passive");
		}
		catch (Exception e) {
			Log.e("ElecnorPRP", e.getMessage(), e);
		}
		return l;
	}

	/**
	 * Reads a private file line by line and joins the lines with no separator, so "a\nb" comes
	 * back as "ab". A missing file gives "".
	 */
	public static String readFile(Context context, String fileName) {
		String ret = "";
		try {
			InputStream inputStream = context.openFileInput(fileName);
			if (inputStream != null) {
				InputStreamReader inputStreamReader = new InputStreamReader(inputStream);
				BufferedReader bufferedReader = new BufferedReader(inputStreamReader);

				StringBuilder sb = new StringBuilder();
				String line;
				// readLine drops the line terminators, which is why line breaks do not survive.
				while ((line = bufferedReader.readLine()) != null)
					sb.append(line);

				inputStream.close();
				ret = sb.toString();
			}
		} catch (FileNotFoundException e) {
			AppUtils.logException(e, context);
			return ret;
		} catch (IOException e) {
			AppUtils.logException(e, context);
		}
		return ret;
	}

	/**
	 * Returns the first entity whose field equals the value, using type-sensitive equals. A null
	 * list, or no match, gives null.
	 */
	public static Entity findFirstByField(EntityList entityList, String field, Object value) {
		if (entityList != null)
			for (Entity entity : entityList)
				if ((entity.getRaw(field) != null)
						&& (entity.getRaw(field).equals(value)))
					return entity;
		return null;
	}

	/**
	 * With soloDesarrollo false the message is always logged as an error. With true it is logged
	 * at debug level only when enable_log is "1".
	 */
	public static void logMessage(String message, Context context, boolean soloDesarrollo) {
		if (context == null)
			return;
		if (!soloDesarrollo)
			Log.e(context.getString(R.string.app_name), message);
		else if (context.getString(R.string.enable_log).equals("1"))
			Log.d(context.getString(R.string.app_name), message);
	}

	/**
	 * Like filterByField but compares upper-cased text, so "abc" matches "ABC". The value must not
	 * be null, and null is returned when nothing matches.
	 */
	public static EntityList filterByFieldIgnoreCase(EntityList entityList, String field, String value) {
		EntityList returnedList = null;
		for (Entity entity : entityList) {
			if ((entity.getRaw(field) != null)
					&& (entity.getString(field).toUpperCase().equals(value.toUpperCase()))) {
				if (returnedList == null)
					returnedList = new EntityList();
				returnedList.add(entity);
			}
		}
		return returnedList;
	}

	/**
	 * Copies the bytes behind a content URI into a private file. An empty name becomes the current
	 * milliseconds plus ".jpeg", such as "1626950000000.jpeg".
	 */
	public static String saveImageFile(Uri uri, String filename, Context context) {
		if (context == null)
			return "";
		// The name is returned even when writing failed, so callers cannot tell success from
		// failure by the return value. A null context returns "".
		if (filename.length() == 0)
			filename = Calendar.getInstance().getTimeInMillis() + ".jpeg";
		try {
			FileOutputStream outStream = context.openFileOutput(filename, 0);
			try {
				byte[] byteArray = ImageUtils.loadBytesFromUri(uri, context);
				outStream.write(byteArray);
			} finally {
				outStream.close();
			}
		} catch (FileNotFoundException e) {
			AppUtils.logAndToastError(e, context);
		} catch (IOException e) {
			AppUtils.logAndToastError(e, context);
		} catch (NullPointerException e) {
			AppUtils.logAndToastError(e, context);
		}
		return filename;
	}

	/**
	 * True when the document has any anomaly rows or anomaly photo rows.
	 */
	public static boolean hasAnomalies(String idDocumento, Context context) {
		boolean tieneAnomalias = true;
		String cuentaAnomalias = "0";
		String cuentaFotos = "0";
		try {
			String idDocumentoLiteral = DatabaseUtils.sqlEscapeString(String.valueOf(idDocumento));
			Entity documento = DbUtils.queryFirstRow(context, "Select count(*) as cuenta from " + context.getString(R.string.TABLA_DOCUMENTOS_ANOMALIAS) + " WHERE IdDocumento = " + idDocumentoLiteral);
			cuentaAnomalias = documento.getString("cuenta");
			documento = DbUtils.queryFirstRow(context, "Select count(*) as cuenta from " + context.getString(R.string.TABLA_DOCUMENTOS_ANOMALIAS_FOTOS) + " WHERE IdDocumento = " + idDocumentoLiteral);
			cuentaFotos = documento.getString("cuenta");
		} catch (Exception e) {
			AppUtils.logException(e, context);
		}
		// Both counts start at "0", so a failed query leaves them there and the method returns
		// false despite the initial true.
		if (cuentaAnomalias.equals("0")
				&& cuentaFotos.equals("0"))
			tieneAnomalias = false;
		return tieneAnomalias;
	}

	// True when the current user has any of the JCP, admin, TSP or auditor roles
	public static boolean isSupervisoryProfile(Context context) {
		return (UserSession.isJcp(context))
				|| (UserSession.isAdmin(context))
				|| (UserSession.isTsp(context))
				|| (UserSession.isAuditor(context));
	}

	/**
	 * Logs the throwable and its stack at error level under the app name. A null context does
	 * nothing.
	 */
	public static void logException(Throwable exception, Context context) {
		if (context == null)
			return;
		Log.e(context.getString(R.string.app_name), exception.getMessage(), exception);
	}

	/**
	 * Resolves a URI's path against the root of external storage. A path of /Pictures/a.jpg
	 * becomes <external root>/Pictures/a.jpg. The scheme and authority are ignored.
	 */
	public static File getFileFromUri(Uri to, Context context) {
		File foto = null;
		try {
			foto = new File(Environment.getExternalStorageDirectory() + to.getPath());
		} catch (Exception e) {
			AppUtils.logException(e, context);
		}
		return foto;
	}

	/**
	 * Saves the stream to the root of the internal files directory, with no subfolder.
	 */
	public static String saveStream(InputStream is, String fileName, Context context) {
		return saveStreamToFile(is, fileName, null, context);
	}

	// Counts mandatory EPIs/EPCs of the document that are not marked as present
	public static boolean hasMissingEpis(String idDocumento, Context context) {
		// The document id is quoted with sqlEscapeString, so quotes inside it are doubled.
		String idDocumentoLiteral = DatabaseUtils.sqlEscapeString(String.valueOf(idDocumento));
		// The inner UNION gathers the document's active EPIs from two sources. The first part
		// takes PRP-derived entries without a client, with priority from the PRP's type (type 4
		// when none). The second takes client entries, with priority from the client type. Each
		// row gets the Codigo of the type whose priority matches, with null read as 1, and manual
		// rows get a blank code. The outer count keeps rows that are not present (SELEC 0) with
		// Codigo 'O'.
		String sQuery = " SELECT count(*) as cuenta FROM ( " +
				" SELECT IdDocumento, IdEpiEpc, Presente, Descripcion, " +
				" CASE Manual WHEN 0 THEN Codigo WHEN '' THEN Codigo " +
				" ELSE '' END as Codigo, " +
				" Tipo, IfNull(Presente,0) as SELEC, Manual, Error,IdCliente," +
				"CASE IfNull(IdCliente,'') WHEN '' THEN '' ELSE 'C' END as EpiCliente" +
				" FROM " +
				" ( " +
				" SELECT de.IdDocumento, de.IdEpiEpc, ee.Descripcion, de.Presente, min(Prioridad) Prioridad, IfNull(de.Manual,0) Manual, Error, de.IdCliente " +
				" FROM DocumentosPRPsEPIsEPCs de " +
				" INNER JOIN DocumentosPRPsPRPs dt on dt.IdDocumento = de.IdDocumento " +
				" INNER JOIN EPIsEPCs ee ON ee.IdEpiEpc = de.IdEpiEpc " +
				" LEFT JOIN PRPsEPIsEPCs AS te ON te.IdEPIsEPCs = Ifnull(de.IdEpiEpc,te.IdEPIsEPCs) AND te.IdPRP = IfNull(dt.IdPRP, te.IdPRP) " +
				" LEFT JOIN TiposEPIsEPCs tt ON tt.IdTipo = IfNull(te.IdTipo,4) " +
				" WHERE " +
				" IfNull(ee.Activo,0) = 1 " +
				"       and IfNull(de.IdCliente,'')='' " +
				"       and de.IdDocumento = " + idDocumentoLiteral + " " +
				" GROUP BY de.IdDocumento, de.IdEpiEpc, ee.Descripcion, de.Presente, de.Manual, Error, de.IdCliente " +
				" UNION " +
				" SELECT  de.IdDocumento, de.IdEpiEpc, ee.Descripcion, de.Presente, min(Prioridad) Prioridad, IfNull(de.Manual,0) Manual, Error, de.IdCliente " +
				"                 FROM DocumentosPRPsEPIsEPCs de " +
				"                     INNER JOIN EPIsEPCs ee ON ee.IdEpiEpc = de.IdEpiEpc " +
				"                    INNER JOIN ClientesEPIsEPCs  cee on cee.IdCliente = de.IdCliente " +
				"                    LEFT JOIN TiposEPIsEPCs tt ON tt.IdTipo = IfNull(cee.IdTipo,4) " +
				"                      WHERE " +
				" IfNull(ee.Activo,0) = 1 " +
				"                                 and de.IdDocumento = " + idDocumentoLiteral + " " +
				"                       GROUP BY de.IdDocumento, de.IdEpiEpc, ee.Descripcion, de.Presente, de.Manual, Error, de.IdCliente " +
				" ) ee " +
				" INNER JOIN TiposEPIsEPCs tt ON IfNull(tt.Prioridad,1) = IfNull(ee.Prioridad,1) " +
				" ) q   " +
				"WHERE SELEC = 0 and Codigo = 'O'";
		// A null row counts as no missing EPIs.
		Entity documento = DbUtils.queryFirstRow(context,  sQuery);
		if(documento != null)
			return (!documento.getString("cuenta").equals("0"));
		return false;

	}

	/**
	 * True only when every listed master and translation table has at least one row, which shows
	 * that the initial load completed.
	 */
	public static boolean checkInitialLoad(Context context) {
		boolean carga_inicial = true;

		String[] vTables = (context.getString(R.string.TABLA_OBRAS)
				+ "," + context.getString(R.string.TABLA_EMPLEADOS)
				+ "," + context.getString(R.string.TABLA_TAREAS)
				+ "," + context.getString(R.string.TABLA_PRPS_TAREAS)
				+ "," + context.getString(R.string.TABLA_PRPS_PREGUNTAS)
				+ "," + context.getString(R.string.TABLA_PREGUNTAS)
				+ "," + context.getString(R.string.TABLA_EPIS)
				+ "," + context.getString(R.string.TABLA_DIRECCIONES_DELEGACIONES_CENTROS)
				+ "," + context.getString(R.string.TABLA_PREGUNTAS_IDIOMAS)
				+ "," + context.getString(R.string.TABLA_TAREAS_IDIOMAS)
				+ "," + context.getString(R.string.TABLA_RIESGOS_PRINCIPALES_IDIOMAS)
				+ "," + context.getString(R.string.TABLA_ANOMALIAS_IDIOMAS)
				+ "," + context.getString(R.string.TABLA_PRPS_IDIOMAS)
				+ "," + context.getString(R.string.TABLA_EPIS_IDIOMAS)
				+ "," + context.getString(R.string.TABLA_PERFILES_CORRECTORES_IDIOMAS)
				+ "," + context.getString(R.string.TABLA_TIPOS_ACTIVIDAD_IDIOMAS)
		).split(",");
		// The loop stops at the first empty table and logs its name, so only the first gap is
		// reported.
		for (String table : vTables)
			if (carga_inicial) {
				carga_inicial = DbUtils.hasRecords(table, "", context);
				if (!carga_inicial) {
					Log.e("ElecnorPRP", table + " 0 registros encontrados tras carga inicial");
					break;
				}
			}
		return carga_inicial;
	}

	/**
	 * From API 11, execute runs tasks one after another. The thread-pool executor lets this action
	 * task run alongside other AsyncTasks. Older versions use plain execute.
	 */
	public static void runInBackground(TaskParams taskParams) {
		if (Build.VERSION.SDK_INT >= 11)
			new DataActions.ActionTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, taskParams);
		else
			new DataActions.ActionTask().execute(taskParams);
	}

	/**
	 * Returns the DrawerActivity's current filter entity, so the context must be that activity.
	 */
	public static Entity getCurrentRecord(Context context) {
		return ((DrawerActivity) context).getCurrentFilter();
	}

	/**
	 * Copies a stream to a private file. A null folder means the files root. Otherwise the
	 * subfolder is created under getFilesDir as needed. The name is returned in every case except
	 * a null context, which returns "".
	 */
	public static String saveStreamToFile(InputStream is, String fileName, String folder, Context context) {
		if (context == null)
			return "";

		BufferedInputStream bis = new BufferedInputStream(is);
		FileOutputStream os = null;
		try {
			// openFileOutput accepts only a bare name, so subfolders need the explicit File path
			// built in the else branch.
			if (folder == null) {
				os = context.openFileOutput(fileName, 0);
			} else {
				File subPath = new File(context.getFilesDir(), folder);
				if (!subPath.exists())
					subPath.mkdirs();
				File f = new File(subPath, fileName);
				os = new FileOutputStream(f);
			}
			int read = 0;
			byte[] bytes = new byte[1024];

			// Copies in 1 KB chunks until read returns -1 at end of stream.
			while ((read = bis.read(bytes)) != -1) {
				os.write(bytes, 0, read);
			}
			os.flush();
			os.close();

			bis.close();
			os.close();
		} catch (FileNotFoundException e) {
			AppUtils.logAndToastError(e, context);
			return fileName;
		} catch (IOException e) {
			AppUtils.logAndToastError(e, context);
			return fileName;
		} finally {
			// The finally closes both streams again. Closing an already-closed stream does
			// nothing, and any error there is only logged.
			try {
				bis.close();
			} catch (IOException e) {
				AppUtils.logException(e, context);
			}
			try {
				if (os != null)
					os.close();
			} catch (IOException e) {
				AppUtils.logException(e, context);
			}
		}

		return fileName;
	}

	/**
	 * True when the document has a non-empty VB_JefeTrabajo value.
	 */
	public static boolean hasForemanApproval(Entity documento) {
		return !isNullOrEmpty(documento.getRaw("VB_JefeTrabajo"));
	}

	/**
	 * The app's data directory is taken as the parent of the cache directory. Everything in it
	 * except "lib" is deleted recursively, including databases and preferences.
	 */
	public static void clearAppData(Context context) {
		File cacheDirectory = context.getCacheDir();
		File applicationDirectory = new File(cacheDirectory.getParent());
		if (applicationDirectory.exists()) {
			String[] fileNames = applicationDirectory.list();
			for (String fileName : fileNames) {
				// "lib" is kept, and every other entry is removed, with a log line naming it.
				if (!fileName.equals("lib")) {
					deleteRecursively(new File(applicationDirectory, fileName));
					Log.i("TAG", "File /data/data/APP_PACKAGE/" + fileName + " DELETED ");
				}
			}
		}
	}

	/**
	 * Runs a DriveDownloadTask on the thread pool from API 11, or with execute on older versions,
	 * like runInBackground.
	 */
	public static void runTask(TaskParams taskParams) {
		if (Build.VERSION.SDK_INT >= 11)
			new DriveDownloadTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, taskParams);
		else
			new DriveDownloadTask().execute(taskParams);
	}

	/**
	 * Parses the FORMATOS_ESPECIFICOS_CAMPOS resource. "FechaA=dd/MM/yyyy,FechaB=HH:mm" gives
	 * {FechaA:"dd/MM/yyyy", FechaB:"HH:mm"}.
	 */
	public static Entity parseSpecificFormatFields(Context context) {
		String formatFields = context.getString(R.string.FORMATOS_ESPECIFICOS_CAMPOS);
		Entity campos = null;
		String[] vTables = formatFields.split(",");
		for (String format : vTables) {
			if (campos == null)
				campos = new Entity();
			// Every entry needs an "=" with text after it, otherwise index 1 does not exist and
			// the call throws. This means patterns can contain neither "=" nor ",".
			campos.put(format.split("=")[0], format.split("=")[1]);
		}
		return campos;
	}

	/**
	 * Writes the bytes to a private internal file, replacing it, and returns the name even when
	 * writing failed.
	 */
	public static String writeBytesToFile(byte[] bytes, String s, Context context) {
		try {
			FileOutputStream outStream = context.openFileOutput(s, 0);
			outStream.write(bytes);
			outStream.close();
		} catch (FileNotFoundException e) {
			AppUtils.logAndToastError(e, context);
		} catch (IOException e) {
			AppUtils.logAndToastError(e, context);
		}
		return s;
	}

	/**
	 * A plain substring test on the whole resource text. "Fecha" matches "FechaInicio=..." and any
	 * pattern text containing it, which is looser than parseSpecificFormatFields' exact keys.
	 */
	public static boolean isSpecificFormatField(String key, Context context) {
		String formatFields = context.getString(R.string.FORMATOS_ESPECIFICOS_CAMPOS);
		return formatFields.contains(key);
	}

	/**
	 * Builds a new list of Entity.clone() copies, so changes to the result's entities do not touch
	 * the originals. A null list throws.
	 */
	public static EntityList cloneList(EntityList lista) {
		EntityList returnedList = new EntityList();
		for (Entity entity : lista)
			returnedList.add(entity.clone());
		return returnedList;
	}

    /**
     * Ejecuta una tarea asincrona por {@link TaskParams}
     * @param params parametros de la tarea asincrona
     * @return la tarea lanzada
     */
    public static AsyncTask runAsyncTask(TaskParams params) {
        // Starts a web-service sync task on the thread pool from API 11, or serially before that,
        // and returns the task so the caller can track or cancel it.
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
        // Returns whole hours of the default zone's standard offset.
        int tzHours = 0;
        try {
            TimeZone tz = TimeZone.getDefault();
            // getRawOffset leaves out daylight saving, and integer division truncates toward zero:
            // +5:30 gives 5 and -3:30 gives -3.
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
        // Writes the stream to a file in the app-specific external folder given by folder. It
        // returns the destination File even when the copy failed.
        File destination = new File(ctx.getExternalFilesDir(folder), filename);
        BufferedInputStream bis = new BufferedInputStream(is);
        try {
            OutputStream out = new FileOutputStream(destination);
            byte[] buffer = new byte[1024];
            int read;
            while((read = bis.read(buffer)) != -1) {
                out.write(buffer, 0, read);
            }

            out.flush();
            out.close();
            bis.close();
        } catch (Exception ex) {
            logException(ex, ctx);
        }

        return destination;
    }

    /**
     * Comprueba si el estado del documento es {@link AppConstants#RE_ENC_CODE}
     * @param doc documento
     * @return {@code boolean}
     */
    public static boolean isStatusB(Entity doc){
        // Compares the short state label from getEstadoCode with AppConstants.RE_ENC_CODE.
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
        // Pads on the left up to newLength. Longer or equal values are returned as they are.
        // padLeft("42",'0',5) gives "00042". val must not be null.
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
        // Case-insensitive search of the names in the internal files directory. A null context
        // gives false.
        boolean ret = false;
        if(ctx == null) return false;
        String[] files = ctx.fileList();
        for (String file : files) {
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
        // Compares only the keys of the first entity. Keys that exist only in entity2 are ignored.
        // Null and missing values count as "".
        boolean hasChanges = false;
        try {
            for (String key : entity.getKeys()) {
                Object oldData = entity.getRaw(key);
                Object newData = entity2.getRaw(key);
                // equals is type-sensitive, so Integer 1 against "1" counts as a change, while
                // null against "" does not.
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
        // Writes the bytes to folder/filename in app-specific external storage, replacing any
        // file, and returns the File even on failure.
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
        // Compares the short state label from getEstadoCode with AppConstants.JO_CODE.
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
        // Turns the folder into its canonical path and delegates to copyStoredFileTo. An
        // IOException prints a stack trace and gives null.
        File destFile = null;
        try {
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
        // True when filename exists inside the app-specific external folder.
        File file = new File(ctx.getExternalFilesDir(folder), filename);
        return file.exists();
    }

    /**
     * Obtiene la hora actual (HH:mm)
     * @return {@code String}
     */
    public static String getCurrentTimeHourMinute() {
        // Current local time as zero-padded 24-hour HH:mm, so text comparison orders times
        // correctly, as isPushDisabled does.
        Calendar now = Calendar.getInstance();
        SimpleDateFormat sdf = new SimpleDateFormat("HH:mm");
        return sdf.format(now.getTime());
    }

    /**
     * Actualiza en segundo plano la ultima ubicacion del documento
     * @param docId id del documento
     * @param ctx app {@link Context}
     */
    public static void updateLocationAsync(final String docId, final Context ctx) {
        // Geocodes and saves the document's last location on a new background thread, so the
        // caller is not blocked by the location and geocoding work. Nothing is written when no
        // last location is known.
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
                    // FechaUpdate is stamped too, so the push queries treat the header as changed.
                    DbUtils.executeScript(ctx, "UPDATE " + ctx.getString(R.string.TABLA_DOCUMENTOS) + "  SET DireccionUltimaUbicacion = '" + strDirPostal + "', UltimaUbicacion = '" + strLoc + "', FechaUpdate = '" + getCurrentTimestamp() + "'  WHERE IdDocumento = " + sqlLiteral(docId));
                }
            }
        };
        // The thread is not kept or joined, and the method returns at once.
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
        // Counts the document's answers that hit a question's critical value. A YES counts when
        // RespuestaCritica is 1, and a NO counts when it is 0. NA and unanswered questions never
        // count.
        Entity entidad;
        // For example, a question with RespuestaCritica 0 answered NO is counted, while the same
        // question answered YES is not.
        String query = "Select Count(*) as cuenta   " +
                "from " + ctx.getString(R.string.TABLA_DOCUMENTOS_PREGUNTAS) + " dp " +
                " INNER JOIN " + ctx.getString(R.string.TABLA_PREGUNTAS) + " pp " +
                "  ON pp.IdPregunta = dp.IdPregunta " +
                " Where dp.IdDocumento = " + sqlLiteral(docId) + " " +
                "  and ((IfNull(dp.SI,0) = 1 and pp.RespuestaCritica = 1) " +
                " OR (IfNull(dp.NO,0) = 1 and pp.RespuestaCritica = 0)) ";
        entidad = DbUtils.queryFirstRow(ctx, query);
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
        // Returns null when the source is not in internal storage. Otherwise the whole file is
        // read into memory and written to destFolder/destFileName. The File is returned even if
        // the write failed.
        byte[] fContent;
        fContent = readFileBytes(filename, ctx);
        // The path is built with "/" and destFolder must be an absolute path, as copyStoredFile's
        // canonical path provides.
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
        // Strips /, :, -, space and . so a date becomes a plain number. "2021-07-22 10:05:00"
        // becomes 20210722100500 and "1900/01/01" becomes 19000101. Empty or non-numeric text
        // gives 0.
        long lng = 0;
        if (!isNullOrEmpty(str)) {
            str = str.replace("/", "");
            str = str.replace(":", "");
            str = str.replace("-", "");
            str = str.replace(" ", "");
            str = str.replace(".", "");

            try {
                // Only strings in the same layout compare meaningfully, since an 8-digit date is
                // always smaller than a 14-digit timestamp.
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
        // The returned filter string is not used; only the query below decides the result.
        AppUtils.buildDocumentFilter(ctx, "dd", false, false);
        // Picks the user's documents, as JT, that pass the recovery filter, have their JT approval
        // dated today, and lack main risk '1'. The earliest approval comes first. "" means there
        // is none.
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
        return result != null ? result.getString("IdDocumento") : "";
    }

    /**
     * Comprueba si el documento tiene EPIs criticas
     * @param docId id del documento
     * @param ctx app {@link Context}
     * @return {@code true} si tiene EPIs criticas
     */
    public static boolean hasCriticalEpis(String docId, Context ctx) {
        // Reads the stored TieneEpisCriticas flag, with null read as 0. A missing document throws
        // inside the try and gives false.
        try {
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
        // True when the short state label is exactly "VB ENC".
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
        // idAviso must be an integer string. It is both the notification id and the PendingIntent
        // request code, so each notice keeps its own intent extras.
        int id = Integer.parseInt(idAviso);
        NotificationManagerCompat nm = NotificationManagerCompat.from(ctx);
        // On Android 7.0 and later, a notification already shown with this id is left as it is and
        // the method returns, so repeated calls do not replace it.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            NotificationManager notificationManager = (NotificationManager) ctx.getSystemService(Context.NOTIFICATION_SERVICE);
            StatusBarNotification[] notifications = notificationManager.getActiveNotifications();
            for (StatusBarNotification notif : notifications) {
                if (notif.getId() == id) {
                    return;
                }
            }
        }
        // Cancels any older notification with this id before posting.
        nm.cancel(id);
        CharSequence emptyText = "";
        // A single notice shows the text of its message file. A group summary has no body.
        String description = !groupMode ? readFile(ctx, filename) : "";
        Intent intent = new Intent(ctx.getApplicationContext(), DetalleNotificacion.class);
        intent.putExtra("FicheroMensaje", filename);
        intent.putExtra("IdAviso", idAviso);
        intent.putExtra("IdsAvisosGrupo", idsAvisosGrupo);
        intent.putExtra("Asunto", titulo);
        intent.putExtra("FechaUpdate", fechaUpdate);
        // FLAG_UPDATE_CURRENT refreshes the extras of an existing PendingIntent with the same
        // request code instead of keeping old ones.
        PendingIntent pendingIntent = PendingIntent.getActivity(ctx.getApplicationContext(), id, intent, PendingIntent.FLAG_UPDATE_CURRENT);
        Notification noti = null;

        // A group summary is built only on Android 7.0 and later. On older versions noti stays
        // null and nothing is posted in group mode.
        if (groupMode) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                noti = new NotificationCompat.Builder(ctx.getApplicationContext(), "ElecnorPRPAvisos")
                        .setSmallIcon(R.drawable.ic_info)
                        .setLargeIcon(BitmapFactory.decodeResource(ctx.getResources(), R.drawable.ic_logo))
                        .setContentTitle(ctx.getString(R.string.avisos_pendientes))
                        .setContentText(String.format(ctx.getString(R.string.tiene_avisos_pendientes), "" + numAvisosPendientes)).setGroup(msgGroup).setGroupSummary(true).build();
            }
        } else {
            // The HTML body is shown only on Android 8.0 and later. Earlier versions get empty
            // text while the file contents are still passed in the intent.
            noti = new NotificationCompat.Builder(ctx.getApplicationContext(), "ElecnorPRPAvisos")
                    .setSmallIcon(R.drawable.ic_info)
                    .setLargeIcon(BitmapFactory.decodeResource(ctx.getResources(), R.drawable.ic_logo))
                    .setContentTitle(titulo).setContentText(Build.VERSION.SDK_INT > Build.VERSION_CODES.N_MR1 ? Html.fromHtml(description) : emptyText)
                    .setContentIntent(pendingIntent).setGroup(msgGroup).setOngoing(false).build();
        }
        if (noti != null) {
            // From Android 8.0 a notification needs its channel. Creating a channel that already
            // exists does nothing.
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
        // Returns the AND-prefixed clause for one list type. An unknown type gives "".
        String filtroEnCurso = "";
        String filtroPendientes = "";
        String filtroRecuperacionPermisos = "";
        String filtroHistorico = "";

        // Without an explicit type, the DrawerActivity's current query type is used, so ctx must
        // then be that activity.
        if(isNullOrEmpty(queryType)) {
            queryType = ((DrawerActivity) ctx).getQueryType();
        }

        // In progress means no approvals at all and not finished-blocked. The CASE reads blank
        // FinalizadoBloqueado as 0.
        if (queryType.equals(ctx.getString(R.string.TIPO_CONSULTA_EN_CURSO))) {
            filtroEnCurso = " AND IfNull(VB_JefeTrabajo,'') = ''  AND IfNull(VB_Encargado,'') = '' " +
                    " AND IfNull(VB_JefeObra,'') = '' AND (CASE IfNull(FinalizadoBloqueado,'') WHEN '' THEN 0 ELSE FinalizadoBloqueado END) = 0 ";
        }
        // Pending means at least one approval, a JO approval state of 0 or blank, and neither
        // blocked nor finished.
        if (queryType.equals(ctx.getString(R.string.TIPO_CONSULTA_PENDIENTES))) {
            filtroPendientes = " AND (IfNull(VB_JefeTrabajo,'') <> ''  OR IfNull(VB_Encargado,'') <> '' " +
                    " OR IfNull(VB_JefeObra,'') <> '')  AND CASE IfNull(VB_JefeObra_Estado,0) WHEN '' THEN 0 ELSE IfNull(VB_JefeObra_Estado,0) " +
                    " END = 0 " +
                    " AND (CASE IfNull(FinalizadoBloqueado,'') WHEN '' THEN 0 ELSE FinalizadoBloqueado END) " +
                    " = 0 " +
                    " AND (Case IfNull(Finalizado,'') WHEN '' THEN 0 ELSE Finalizado END = 0) ";
        }
        // Permission recovery means at least one approval and not finished-blocked, with no other
        // condition.
        if (queryType.equals(ctx.getString(R.string.TIPO_CONSULTA_RECUPERACION_PERMISOS))) {
            filtroRecuperacionPermisos = " AND (IfNull(VB_JefeTrabajo,'') <> ''  OR IfNull(VB_Encargado,'') <> '' " +
                    " OR IfNull(VB_JefeObra,'') <> '')  AND (CASE IfNull(FinalizadoBloqueado,'') WHEN '' THEN 0 ELSE FinalizadoBloqueado END) " +
                    " = 0 ";
        }
        // History means fully approved, either JT plus JO with SinEncargado set or JT plus
        // encargado plus JO, or else blocked or finished.
        if (queryType.equals(ctx.getString(R.string.TIPO_CONSULTA_HISTORICO))) {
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
        // Reads the stored TienePreguntasCriticas flag, with null read as 0. A missing document
        // gives false through the catch.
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
        // Concatenates the Android id and the 17-digit millisecond timestamp. An id "abc123" at
        // 2021-07-22 10:30:05.123 gives "abc12320210722103005123".
        return AppUtils.getAndroidId(ctx) + AppUtils.getTimestamp();
    }

    /**
     * Comprueba si el estado del documento es "VB JO"
     * @param doc documento
     * @return {@code boolean}
     */
    public static boolean isVbJefeObra(Entity doc) {
        // True when the short state label is exactly "VB JO".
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
        // Whole days between two dates parsed with the given pattern, truncated. The result is
        // negative when the second date is earlier. A parse failure gives 0.
        SimpleDateFormat sdf = new SimpleDateFormat(dateFormat);
        long daysBetween = 0;
        try {
            daysBetween = sdf.parse(stringDate2).getTime() - sdf.parse(stringDate1).getTime();
            // Works on milliseconds, so a span that crosses a daylight-saving change can be short
            // by an hour. A 47-hour two-day span counts as 1.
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
        // Builds the role filter with no column alias.
        return getText(ctx, "");
    }

    /**
     * Obtiene el codigo de pais del dispositivo en minusculas
     * @return {@code String}
     */
    public static String getCountryCode() {
        // Lower-cased country of the default locale: es_ES gives "es". Question, task and risk
        // translations are matched on this as IdIdioma.
        Locale currentLocale = Locale.getDefault();
        return currentLocale.getCountry().toLowerCase();
    }

    /**
     * Resetea la base de datos añadiendo o eliminando
     * las tablas necesarias
     * @param ctx app {@link Context}
     */
    public static void resetDatabase(Context ctx) {
        // The old data is cleared only when needsDatabaseReset says so, and this check must run
        // before the version is stored.
        if (needsDatabaseReset(ctx)) {
            clearLocalTables(ctx);
        }

        if(!isNullOrEmpty(ctx.getString(R.string.drop_tables))) {
            dropObsoleteTables(ctx, ctx.getString(R.string.drop_tables));
        }

        // The schema script from the raw resource runs every time.
        DbUtils.executeScript(DbUtils.getDatabase(ctx, ctx.getResources().getString(R.string.BDName)), AppUtils.readRawResource(ctx, R.raw.bdscript));
        // Runs last, so the next start sees the new version and skips the clear and drop steps.
        storeAppVersion(ctx);
    }

    /**
     * Comprueba si el estado del documento es "VB JT"
     * @param doc documento
     * @return {@code boolean}
     */
    public static boolean isVbJefeTrabajo(Entity doc) {
        // True when the short state label is exactly "VB JT".
        return getEstadoCode(doc, null).equals("VB JT");
    }

    /**
     * Elimina recursivamente un contenido
     * @param dir contenido
     * @return Devuelve {@code true} si se elimina, en caso contrario {@code false}
     */
    public static boolean deleteRecursively(File dir) {
        // Deletes children depth-first and stops at the first failure, returning false with
        // whatever is left still in place. dir must not be null.
        if (dir != null && dir.isDirectory()) {
            String[] children = dir.list();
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
        // The second argument becomes the column alias in buildDocumentFilter. "dd" gives
        // "dd."-prefixed columns and "" gives bare names.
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
        // Returns the column's distinct values as a JSON-style array of quoted strings, such as
        // ["A","B"]. Values are inserted as they are, between double quotes.
        StringBuilder json = new StringBuilder("[");
        String query = "Select DISTINCT " + columnName + " FROM " + table
                + (isNullOrEmpty(filterClause) ? "" : " WHERE " + filterClause);
        try {
            ArrayList<Entity> rows = DbUtils.queryRowList(DbUtils.getDatabase(ctx, ctx.getString(R.string.BDName)), query);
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
            // The closing bracket is added in the finally, so an error partway through still
            // returns a closed array holding the values read so far.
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
        // Uses the given comma list, or TABLAS_PULL when it is empty, and stamps each table's
        // delete-sync time with now.
        String[] tablesToSync = (isNullOrEmpty(tables) ? ctx.getString(R.string.TABLAS_PULL) : tables).split(",");
        for (String sTableToSync : tablesToSync) {
            markPullDeleteSync(sTableToSync, ctx);
        }
        // The country-level last-deletes time is also moved to now, in seconds.
        setLastDeletesPull(AppUtils.currentUnixTime(), ctx);
    }

    /**
     * Cambia el formato de la fecha
     * @param fecha fecha original (yyyyMMddHHmmssSSS)
     * @param formatoDestino formato deseado
     * @return {@code String}
     */
    public static String reformatDate(String fecha, String formatoDestino) {
        // Despite the variable names, the input is parsed as yyyyMMddHHmmssSSS and formatted with
        // formatoDestino. "20210722103005123" with dd/MM/yyyy gives "22/07/2021". A parse failure
        // gives "".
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
        // Deletes one document's rows from every table in TABLAS_DOCUMENTO that has an IdDocumento
        // column. Tables without that column are skipped.
        String[] tables = ctx.getString(R.string.TABLAS_DOCUMENTO).split(",");
        for (String table : tables) {
            if (DbUtils.getTableColumns(ctx, table).contains("IdDocumento")) {
                EntityList listRowsToDelete = null;
                try {
                    // The rows are read before deletion so they can still be recorded once the
                    // live rows are gone.
                    listRowsToDelete = DbUtils.queryRowList(ctx, "Select * from " + table + " Where IdDocumento = " + sqlLiteral(doc.getRaw("IdDocumento").toString()));
                } catch (Exception e) {
                    logAndToastError(e, ctx);
                }
                try {
                    // Only for the header table, and only when something was deleted, the old rows
                    // go into "<table>_Delete" through syncTable. syncTable also stamps that
                    // name's pull sync.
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

    /** LIKE pattern and ESCAPE clause for the audios named after this document id and "_". */
    public static String likeAudiosOf(String idDocumento) {
        // Escapes \, % and _ in the id and adds an escaped "_" plus %. Id "A_1" gives 'A\_1\_%'
        // ESCAPE '\', which matches "A_1_rec" but not "A1x_rec".
        return sqlLiteral(idDocumento.replace("\\", "\\\\").replace("%", "\\%").replace("_", "\\_") + "\\_%") + " ESCAPE '\\'";
    }

    /**
     * Convierte un valor en un literal de cadena SQL entrecomillado
     * @param value valor
     * @return {@code String}
     */
    private static String sqlLiteral(Object value) {
        // Quotes a value as an SQL string literal with quotes doubled: O'Neil gives 'O''Neil'. A
        // null value becomes the text 'null'.
        return DatabaseUtils.sqlEscapeString(String.valueOf(value));
    }

    /**
     * Builds the role-based visibility filter for document lists, wrapped in parentheses.
     * pConVArias tightens the JO and ENC tests from OR to AND and drops their scope lists, and
     * pSoloPendiente keeps only documents awaiting the user's approval. The scope lists are placed
     * raw inside IN(...), so they must already be SQL lists such as '01','02'.
     */
    public static String buildDocumentFilter(Context ctx, String p_Alias, boolean pConVArias, boolean pSoloPendiente)
    {
        String pAlias = p_Alias == null ? "" : p_Alias;
        String preAlias = pAlias.length() == 0 ? "" : pAlias + ".";
        StringBuilder sbFiltro = new StringBuilder();
        String u_Perfil = UserSession.getProfile(ctx);
        String u_Id = UserSession.getDni(ctx);
        boolean verTodo = UserSession.seesAllCountries(ctx);
        String listaDelegaciones = UserSession.getDelegationCodeList(ctx);
        String listaCountries = UserSession.getCountryCodeList(ctx);
        String listaDns = UserSession.getDnCodeList(ctx);

        // A work chief sees only documents where they are the JT.
        if (u_Perfil.equals("JT"))
        {
            sbFiltro.append(" ").append(preAlias).append("IdJefeTrabajo = '").append(u_Id).append("'");
        } else if (u_Perfil.equals("JO")) {
            // A JO sees documents where they are JO or JT (both are needed with pConVArias).
            // Without pConVArias, documents in their delegation, DN or country lists are OR-ed in
            // when any list exists.
            sbFiltro.append(" (");
            sbFiltro.append(preAlias).append("IdJefeObra = '").append(u_Id).append("'")
                    .append(pConVArias ? " AND " : " OR ")
                    .append(preAlias).append("IdJefeTrabajo = '").append(u_Id).append("') ");

            // With alias dd, JO "X" and a DEL list '01', this gives ( (dd.IdJefeObra = 'X' OR
            // dd.IdJefeTrabajo = 'X')  OR (dd.IdDEL IN ('01'))). The lists are joined by OR inside
            // the inner parentheses.
            if (!pConVArias && !isNullOrEmpty(listaDelegaciones + listaDns + listaCountries)) {
                sbFiltro.append(" OR (");
                sbFiltro.append((listaDelegaciones.length() == 0 ? "" : preAlias + "IdDEL IN (" + listaDelegaciones + ")"));
                sbFiltro.append((listaDns.length() == 0 ? "" : (listaDelegaciones.length() == 0 ? "" : " OR ")  + preAlias + "IdDN IN (" + listaDns + ")"));
                sbFiltro.append((listaCountries.length() == 0 ? "" : ((listaDelegaciones + listaDns).length() == 0 ? "" : " OR ")  + preAlias + "IdCP IN (" + listaCountries + ")"));
                sbFiltro.append(")");
            }

            // The pending part needs the state to be APROBADO EN, or APROBADO JT without an
            // encargado, and no anomalies or anomaly photos. SQL gives AND precedence over OR, so
            // it binds to the scope term it follows.
            if (pSoloPendiente) {
                sbFiltro.append(" AND (Upper(").append(preAlias).append("Estado) = 'APROBADO EN' ");
                sbFiltro.append(" OR (Upper(").append(preAlias).append("Estado) = 'APROBADO JT' ");
                sbFiltro.append(" AND IfNull(").append(preAlias).append("SinEncargado,0) = 1)) ");
                sbFiltro.append(" AND NOT EXISTS (SELECT aa.IdDocumento FROM ").append(ctx.getString(R.string.TABLA_DOCUMENTOS_ANOMALIAS)).append(" aa WHERE aa.IdDocumento = ").append(preAlias).append("IdDocumento ) ");
                sbFiltro.append(" AND NOT EXISTS (SELECT af.IdDocumento FROM ").append(ctx.getString(R.string.TABLA_DOCUMENTOS_ANOMALIAS_FOTOS)).append(" af WHERE af.IdDocumento = ").append(preAlias).append("IdDocumento )");
                sbFiltro.append(" ");
            }
        }else if (u_Perfil.equals("JCP")) {
            // A JCP sees documents where they are JO, or documents in their own production centre
            // or any of their delegation, DN or country lists. The pending variant adds the JO
            // test and the same state and anomaly conditions.
            sbFiltro.append(" (");
            sbFiltro.append(preAlias).append("IdJefeObra = '").append(u_Id).append("' OR (");
            sbFiltro.append(preAlias).append("IdCP = '").append(UserSession.getCountryCode(ctx)).append("' ");
            sbFiltro.append((listaDelegaciones.length() == 0 ? "" :  " OR " + preAlias + "IdDEL IN (" + listaDelegaciones + ")"));
            sbFiltro.append((listaDns.length() == 0 ? "" : " OR " + preAlias + "IdDN IN (" + listaDns + ")"));
            sbFiltro.append((listaCountries.length() == 0 ? "" : " OR " + preAlias + "IdCP IN (" + listaCountries + ")"));
            sbFiltro.append(" ))");
            if (pSoloPendiente) {
                sbFiltro.append(" AND ");
                sbFiltro.append(preAlias).append("IdJefeObra = '").append(u_Id).append("'  AND (Upper(").append(preAlias).append("Estado) = 'APROBADO EN' ");
                sbFiltro.append(" OR (Upper(").append(preAlias).append("Estado) = 'APROBADO JT' ");
                sbFiltro.append(" AND IfNull(").append(preAlias).append("SinEncargado,0) = 1)) ");
                sbFiltro.append(" AND NOT EXISTS (SELECT aa.IdDocumento FROM ").append(ctx.getString(R.string.TABLA_DOCUMENTOS_ANOMALIAS)).append(" aa WHERE aa.IdDocumento = ").append(preAlias).append("IdDocumento ) ");
                sbFiltro.append(" AND NOT EXISTS (SELECT af.IdDocumento FROM ").append(ctx.getString(R.string.TABLA_DOCUMENTOS_ANOMALIAS_FOTOS)).append(" af WHERE af.IdDocumento = ").append(preAlias).append("IdDocumento )");
                sbFiltro.append(" ");
            }
        } else if (u_Perfil.equals("ENC")) {
            // With both flags, an ENC sees documents they manage that are in APROBADO JT state and
            // have no anomalies. Otherwise the rule matches the JO branch, using IdEncargado.
            if (pSoloPendiente && pConVArias) {
                sbFiltro.append("(");
                sbFiltro.append(preAlias).append("IdEncargado = '").append(u_Id).append("' ");
                sbFiltro.append(" AND Upper(").append(preAlias).append("Estado) = 'APROBADO JT' ");
                sbFiltro.append(" AND NOT EXISTS (SELECT aa.IdDocumento FROM ").append(ctx.getString(R.string.TABLA_DOCUMENTOS_ANOMALIAS)).append(" aa WHERE aa.IdDocumento = ").append(preAlias).append("IdDocumento ) ");
                sbFiltro.append(" AND NOT EXISTS (SELECT af.IdDocumento FROM ").append(ctx.getString(R.string.TABLA_DOCUMENTOS_ANOMALIAS_FOTOS)).append(" af WHERE af.IdDocumento = ").append(preAlias).append("IdDocumento )");
                sbFiltro.append(") ");

            } else {
                sbFiltro.append(" (");
                sbFiltro.append(preAlias).append("IdEncargado = '").append(u_Id).append("' ");
                sbFiltro.append(pConVArias ? " AND " : " OR ");
                // si ENC - si soy JT de alguno, lo sumo tambien
                sbFiltro.append(preAlias).append("IdJefeTrabajo = '").append(u_Id).append("') ");
                if (!pConVArias && !isNullOrEmpty(listaDelegaciones + listaDns + listaCountries)) {
                    sbFiltro.append(" OR (");
                    sbFiltro.append((listaDelegaciones.length() == 0 ? "" : preAlias + "IdDEL IN (" + listaDelegaciones + ")"));
                    sbFiltro.append((listaDns.length() == 0 ? "" : (listaDelegaciones.length() == 0 ? "" : " OR ") + preAlias + "IdDN IN (" + listaDns + ")"));
                    sbFiltro.append((listaCountries.length() == 0 ? "" : ((listaDelegaciones + listaDns).length() == 0 ? "" : " OR ") + preAlias + "IdCP IN (" + listaCountries + ")"));
                    sbFiltro.append(")");
                }
            }

        } else if (u_Perfil.equals("ADM") || u_Perfil.equals("ADMP")) {
            // Admins see every document of the configured country. Any earlier text is discarded.
            sbFiltro = new StringBuilder(preAlias + "CodPais = '" + AppUtils.getCodPaisPref(ctx) + "' ");

        } else if (u_Perfil.equals("TSP") || u_Perfil.equals("AUD")) {

            // Without see-all rights, TSP and AUD users see their own delegation plus any listed
            // delegations, DNs or countries. With see-all rights everything matches.
            if (!verTodo) {

                sbFiltro.append(" ").append(preAlias).append("IdDEL = '").append(UserSession.getDelegationCode(ctx)).append("' ");

                sbFiltro.append((listaDelegaciones.length() == 0 ? "" : " OR " + preAlias + "IdDEL IN (" + listaDelegaciones + ")"));
                sbFiltro.append((listaDns.length() == 0 ? "" : " OR " + preAlias + "IdDN IN (" + listaDns + ")"));
                sbFiltro.append((listaCountries.length()  == 0 ? "" : " OR " + preAlias + "IdCP IN (" + listaCountries + ")"));


            } else {

                sbFiltro.append(" 1=1 ");

            }

        } else{
            // An unknown profile matches nothing.
            sbFiltro = new StringBuilder(" 1=0 ");
        }
        // The outer parentheses keep the OR lists grouped when the caller adds AND conditions.
        return " (" + sbFiltro.toString() + ") ";
    }

    /**
     * Obtiene un EntityList con los registros de la tabla cuyas columnas de foto se han modificado despues
     * de la ultima fecha de sincronizacion registrada para cada archivo.
     *
     * @param pNombreTabla nombre de la tabla de documentos
     * @param c            contexto
     * @return los registros modificados, o null si no hay columnas de foto o falla la consulta
     */
    public static EntityList queryChangedRecords(String pNombreTabla, Context c) {
        // Returns the rows whose photo or signature files changed since each file's last push,
        // filtered by role. It returns null when the table has no such columns, when the role is
        // none of JT, encargado or JO, or when the query fails.
        SQLiteDatabase db = DbUtils.getDatabase(c, c.getString(R.string.BDName));
        EntityList pushes = null;
        ArrayList<String> columnasFotoFechaUpdate = getImageFileNamesOfTable(pNombreTabla, c);// en DocumentosPRPs existen columnas de tipo foto e interesan modificadas tb
        if (columnasFotoFechaUpdate == null) {
            return null;
        }
        StringBuilder sbQrySincPhotos = new StringBuilder();
        StringBuilder sbWhere = new StringBuilder();
        boolean first = true;
        int ord = 1;
        // Each column gets its own alias (q1, q2, ...) on the photo push table, so several joins
        // to one table stay distinct. The conditions are OR-ed.
        for (String columna : columnasFotoFechaUpdate) {
            sbQrySincPhotos.append(" LEFT JOIN " + c.getString(R.string.TABLA_PUSH_SINC_ARCHIVO_FOTO) + " AS q" + ord + " ON "
                    + " q" + ord + ".Archivo = " + pNombreTabla + "." + columna + " AND "
                    + " q" + ord + ".Tabla = '" + pNombreTabla + "' ");
            sbWhere.append(first ? " " : " OR ").append(pNombreTabla).append(".FechaUpdate").append(columna).append(" >=  CASE LENGTH(IfNull(").append(" q" + ord + ".Fecha,'')) WHEN 0 THEN '1900-01-01' ELSE ").append(" q" + ord + ".Fecha END ");
            first = false;
            ord++;
        }
        try {
            // The role rules match getChangedRecords: JT takes all, and encargado or JO take only
            // documents they also lead as JT.
            if (UserSession.isJt(c)) {
                pushes = DbUtils.queryRowList(db, "Select * from " + pNombreTabla + sbQrySincPhotos.toString() + " WHERE " + sbWhere.toString());
            } else if (UserSession.isEncoder(c)) {
                pushes = DbUtils.queryRowList(db, "Select * from " + pNombreTabla + sbQrySincPhotos.toString() + " WHERE " + sbWhere.toString() + " and IdDocumento in (Select IdDocumento from DocumentosPRPs Where IfNull(IdJefeTrabajo,'') = IfNull(IdEncargado,'')   and IdEncargado = '" + UserSession.getDni(c) + "') ");
            } else if (UserSession.isJo(c)) {
                pushes = DbUtils.queryRowList(db, "Select * from " + pNombreTabla + sbQrySincPhotos.toString() + " WHERE " + sbWhere.toString() + " and IdDocumento in (Select IdDocumento from DocumentosPRPs Where IfNull(IdJefeTrabajo,'') = IfNull(IdJefeObra,'')   and IdJefeObra = '" + UserSession.getDni(c) + "') ");
            }
        } catch (Exception ex) {
            AppUtils.logException(ex, c);
        }
        return pushes;
    }

    /**
     * Llama a updateSyncLog para cada tabla de TABLAS_DOCUMENTO
     */
    public static void processDocumentTables(Context c) {
        // Stamps now as the last push of every document table, so later hasChangesSince calls
        // count only rows changed after this moment.
        String tablasDocumentos = c.getString(R.string.TABLAS_DOCUMENTO);
        for (String tabla : tablasDocumentos.split(",")) {
            updateSyncLog(tabla, c);
        }
    }

    /**
     * Extrae un archivo comprimido en la carpeta destino indicada
     *
     * @param c                   contexto
     * @param nombreArchivoOrigen nombre del archivo dentro de la carpeta destino
     * @param rutaDestino         carpeta relativa a getFilesDir()
     */
    public static void extractArchive(Context c, String nombreArchivoOrigen, String rutaDestino) {
        // The tar file sits inside rutaDestino under getFilesDir, and its entries are written into
        // that same folder, replacing files with the same names.
        TarInputStream ai = null;
        try {
            File outputDir = new File(c.getFilesDir(), rutaDestino);
            File file = new File(outputDir, nombreArchivoOrigen);
            ai = new TarInputStream(new BufferedInputStream(new FileInputStream(file)));
            TarEntry archiveEntry;
            while ((archiveEntry = ai.getNextEntry()) != null) {
                int l;
                byte[] buf = new byte[2048];
                File unzipFile = new File(outputDir, archiveEntry.getName());
                // Entries whose resolved path leaves the output folder, such as "../x", are
                // skipped.
                if (!isInsideFolder(outputDir, unzipFile)) {
                    continue;
                }
                FileOutputStream outputStream = new FileOutputStream(unzipFile);
                BufferedOutputStream badOut = new BufferedOutputStream(outputStream);
                try {
                    while ((l = ai.read(buf)) != -1) {
                        badOut.write(buf, 0, l);
                    }
                    badOut.flush();
                } finally {
                    badOut.close();
                }
            }
        } catch (Exception ex3) {
            AppUtils.logException(ex3, c);
        } finally {
            try {

                if (ai != null) {
                    ai.close();
                }
            } catch (IOException e) {
                AppUtils.logException(e, c);
            }
        }
    }

    /**
     * Compares canonical paths, with "..", links and "." resolved, against the base plus a
     * separator. "/data/out2/x" is therefore not inside "/data/out", even though it shares the
     * prefix text.
     */
    private static boolean isInsideFolder(File base, File file) throws IOException {
        String basePath = base.getCanonicalPath();
        String prefix = basePath.endsWith(File.separator) ? basePath : basePath + File.separator;
        return file.getCanonicalPath().startsWith(prefix);
    }

    /**
     * Llama a deleteDocumentRows para cada entidad recibida
     *
     * @param entidadesRecibidas entidades a procesar
     * @param context            contexto
     */
    public static void processDocuments(EntityList entidadesRecibidas, Context context) {

        // Runs deleteDocumentRows for each entity in order, so each one's header and child rows
        // are removed.
        for (Entity o : entidadesRecibidas) {
            deleteDocumentRows(o, context);
        }
    }

    /**
     * Crea un nuevo documento a partir de las PRPs y Tareas seleccionadas.
     *
     * @param Riesgos identificadores de los riesgos principales seleccionados
     * @param PRPs    identificadores de las PRPs seleccionadas
     * @param tareas  identificadores de las tareas seleccionadas
     * @return identificador del documento creado, o null si no se ha podido crear
     */
    public static String createDocument(String Riesgos, String PRPs, String tareas, Context c) {

        // Comprobaciones de parámetros entrantes

        if (Riesgos.length() == 0) {
            // Main risks and PRPs are required. An empty string for either toasts a message, and
            // the call returns null before anything is written.
            logAndToast(c.getString(R.string.riesgo_no_selecionado), c);
            return null;
        }

        if (PRPs.length() == 0) {
            logAndToast(c.getString(R.string.prp_no_seleccionado), c);
            return null;
        }

        // The document is built in stages: the header first, then PRP and risk links, tasks, EPIs,
        // questions, previous documentation, the JT as operator, the coordination signer, PRP
        // options and the documentation refresh. A failure after the header returns null, but rows
        // already written stay.
        String Pais = getCodPaisPref(c);

        // The user's most recent document supplies the encargado, JO and contact phone. With no
        // earlier document an empty Entity stands in, so those values come out empty.
        Entity ultimoDocumento = DbUtils.queryFirstRow(c, "Select * from " + c.getString(R.string.TABLA_DOCUMENTOS) + " Where IdJefeTrabajo = " + sqlLiteral(UserSession.getDni(c)) + " ORDER BY strftime('%Y-%m-%d %H:%M',FechaInicio) DESC ");
        if (ultimoDocumento == null) {
            ultimoDocumento = new Entity();
        }

        SQLiteDatabase db = DbUtils.getDatabase(c, c.getString(R.string.BDName));

        Entity Documento = new Entity();

        // Determina los datos del jefe de trabajo
        Entity JefeTrabajo = getCurrentEmployee(c);
        // Without an employee row there is no JT data, so creation stops before any insert.
        if (JefeTrabajo == null) {
            logAndToast("No se han recuperado datos del empleado", c);
            return null;
        }

        // The new id is Android id plus millisecond timestamp, as in recoverDocument. The location
        // and timestamp are read once and reused for most child rows.
        String lIdDocumento = AppUtils.buildUserKey(c);
        String lLocationStr = getLocationString(c);
        String lDateTimeStr = getCurrentTimestamp();
        // The test on an empty literal is always false, so the phone always comes from the
        // previous document.
        String lTelefonoContacto = !isNullOrEmpty("") ? "" : ultimoDocumento.getString("TelefonoContacto");

        // Every section is flagged as local, and the overall Local flag makes hasLocalData true
        // for the new document.
        Documento.put("Local", 1);
        Documento.put("Local_DATOS_GENERALES", 1);
        Documento.put("Local_TAREAS_EPIS", 1);
        Documento.put("Local_PREGUNTAS", 1);
        Documento.put("Local_OPERARIOS", 1);
        Documento.put("Local_ANOMALIAS", 1);
        Documento.put("Local_PROCEDIMIENTOS", 1);
        Documento.put("Local_COORDINACION", 1);

        // Jefes del documento
        Documento.put("IdEncargado", ultimoDocumento.getString("IdEncargado"));
        Documento.put("Encargado", isNullOrEmpty(ultimoDocumento.getString("IdEncargado")) ? "" : ultimoDocumento.getString("Encargado"));
        Documento.put("IdJefeObra", ultimoDocumento.getString("IdJefeObra"));
        Documento.put("JefeObra", isNullOrEmpty(ultimoDocumento.getString("IdJefeObra")) ? "" : ultimoDocumento.getString("JefeObra"));

        // Identificación del documento
        Documento.put("IdDocumento", lIdDocumento);
        Documento.put("LocationUpdate", lLocationStr);
        Documento.put("FechaInicio", getCurrentTimestamp());
        Documento.put("FechaCreacion", getCurrentTimestamp());
        Documento.put("GMT", getTimezoneOffsetHours());

        // Informacion del JT

        Documento.put("JefeTrabajo", JefeTrabajo.getString("nombre"));
        Documento.put("IdRecursoPreventivo", JefeTrabajo.getString("dni"));
        Documento.put("RecursoPreventivo", JefeTrabajo.getString("nombre"));
        Documento.put("IdJefeTrabajo", JefeTrabajo.getString("dni"));
        Documento.put("TelefonoContacto", lTelefonoContacto);
        Documento.put("IdJefeTrabajoProximidad", JefeTrabajo.getString("dni"));
        Documento.put("JefeTrabajoProximidad", JefeTrabajo.getString("nombre"));
        Documento.put("IdJefeTETBT", JefeTrabajo.getString("dni"));
        Documento.put("JefeTETBT", JefeTrabajo.getString("nombre"));

        // When the creator is an encargado or JO they become the encargado. A JO also becomes the
        // JO, overriding the values copied from the previous document.
        if (UserSession.isEncoder(c) || UserSession.isJo(c)) {
            Documento.put("IdEncargado", JefeTrabajo.getString("dni"));
            Documento.put("Encargado", JefeTrabajo.getString("nombre"));
        }
        if (UserSession.isJo(c)) {
            Documento.put("IdJefeObra", JefeTrabajo.getString("dni"));
            Documento.put("JefeObra", JefeTrabajo.getString("nombre"));
        }

        // Datos de ubicación
        if (DbUtils.hasRecords(c.getString(R.string.TABLA_DIRECCIONES_DELEGACIONES_CENTROS), " CodPais = " + sqlLiteral(getCodPaisPref(c)) + " AND IdDN = " + sqlLiteral(JefeTrabajo.getString("dg")), c)) {
            // The DN, delegation and production centre are set only when the employee's codes (dg,
            // de, ct) exist in the directory table for the configured country. The display names
            // are read from the first matching row.
            Documento.put("IdDN", JefeTrabajo.getString("dg"));
            Documento.put("DN", DbUtils.getStringValue(c, "Select * from " + c.getString(R.string.TABLA_DIRECCIONES_DELEGACIONES_CENTROS) + " Where IdDN = " + sqlLiteral(JefeTrabajo.getString("dg")) + " LIMIT 1", "DireccionNegocio"));
        }

        if (DbUtils.hasRecords(c.getString(R.string.TABLA_DIRECCIONES_DELEGACIONES_CENTROS), " CodPais = " + sqlLiteral(getCodPaisPref(c)) + " AND IdDEL = " + sqlLiteral(JefeTrabajo.getString("de")), c)) {
            Documento.put("IdDEL", JefeTrabajo.getString("de"));
            Documento.put("DEL", DbUtils.getStringValue(c, "Select  * from " + c.getString(R.string.TABLA_DIRECCIONES_DELEGACIONES_CENTROS) + " Where IdDEL = " + sqlLiteral(JefeTrabajo.getString("de")) + " LIMIT 1", "Delegacion"));
        }

        if (DbUtils.hasRecords(c.getString(R.string.TABLA_DIRECCIONES_DELEGACIONES_CENTROS), " CodPais = " + sqlLiteral(getCodPaisPref(c)) + " AND IdCP = " + sqlLiteral(JefeTrabajo.getString("ct")), c)) {
            Documento.put("IdCP", JefeTrabajo.getString("ct"));
            Documento.put("CP", DbUtils.getStringValue(c, "Select  * from " + c.getString(R.string.TABLA_DIRECCIONES_DELEGACIONES_CENTROS) + " Where IdCP = " + sqlLiteral(JefeTrabajo.getString("ct")) + " LIMIT 1", "CentroProduccion"));
        }

        // Config's country is stored on the header and filters the country-specific inserts below,
        // with blank country rows read as 'ES'.
        Documento.put("CodPais", Pais);

        // Insertar documento
        DbUtils.insertRow(c.getString(R.string.TABLA_DOCUMENTOS), Documento, db, c);

        String q;
        // PRPs and risks are linked with INSERT ... SELECT over the caller's id list, such as
        // "3,7". Only ids that exist in the master tables are linked.
        try {
            // PRPs seleccionadas
            q = "Insert into " + c.getString(R.string.TABLA_DOCUMENTOS_PRPS) + //
                    " ( IdDocumento,  IdPrp,  FechaUpdate,  LocationUpdate)  " //
                    + "Select  " + sqlLiteral(lIdDocumento) + ", IdPrp, " + sqlLiteral(getCurrentTimestamp()) + ",  " + sqlLiteral(getLocationString(c)) + "   " //
                    + "from " + c.getString(R.string.TABLA_PRPS) + " Where IdPrp IN(" + PRPs + ");";
            // A failure here or in the risk insert toasts the error and returns null. The header
            // stays.
            DbUtils.executeScript(db, q);

            // Riesgos principales seleccionados
            q = "Insert into " + c.getString(R.string.TABLA_DOCUMENTOS_RIESGOS_PRINCIPALES) + //
                    " (IdDocumento, IdRiesgoPrincipal,FechaUpdate, LocationUpdate) " +
                    "Select " + sqlLiteral(lIdDocumento) + ", IdRiesgo," + sqlLiteral(getCurrentTimestamp()) + "," + sqlLiteral(getLocationString(c)) + " " +
                    "from " + c.getString(R.string.TABLA_RIESGOS_PRINCIPALES) + " Where IdRiesgo IN(" + Riesgos + ");";
            DbUtils.executeScript(db, q);
        } catch (Exception err) {
            logAndToastError(err, c);
            return null;
        }

        // Tareas vaciadas en TABLA_DOCUMENTOS_TAREAS
        q = "select tt.* " + //
                "from " + c.getString(R.string.TABLA_TAREAS) + " tt " + //
                " Where IdTarea IN(" + tareas + ")";

        try {
            // Each selected task is inserted as its own row with Def set to 1. An empty result
            // inserts nothing.
            ArrayList<Entity> documentoTareas = DbUtils.queryRowList(db, q);
            if (documentoTareas != null) {
                for (Entity tarea : documentoTareas) {
                    Entity t = new Entity();
                    t.put("IdDocumento", lIdDocumento);
                    t.put("IdTarea", tarea.getRaw("IdTarea"));
                    t.put("FechaUpdate", lDateTimeStr);
                    t.put("LocationUpdate", lLocationStr);
                    t.put("Def", 1);
                    DbUtils.insertRow(c.getString(R.string.TABLA_DOCUMENTOS_TAREAS), t, db, c);
                }
            }
        } catch (Exception err) {
            logAndToastError(err, c);
            return null;
        }

        // Procesar todos los EPI's de las PRP seleccionadas y volcarlos en la tabla
        // de EPIS del documento
        q = "Insert into " + c.getString(R.string.TABLA_DOCUMENTOS_EPIS) + //
                "  (IdDocumento, IdEpiEpc, Presente, Manual, FechaUpdate, LocationUpdate)  " + //
                "Select distinct dp.IdDocumento , pe.IdEpisEpcs, 1, 0, " + sqlLiteral(getCurrentTimestamp()) + "," + sqlLiteral(getLocationString(c)) + "  from " + //
                c.getString(R.string.TABLA_DOCUMENTOS_PRPS) + " dp  " + //
                "inner join " + c.getString(R.string.TABLA_PRPS_EPIS) + " pe on pe.IdPRP = dp.IdPRP " + //
                " where dp.IdDocumento = " + sqlLiteral(lIdDocumento) + ";";

        try {
            // Every EPI of the linked PRPs is added once thanks to DISTINCT, marked present (1)
            // and automatic (Manual 0).
            DbUtils.executeScript(db, q);
        } catch (Exception err) {
            logAndToastError(err, c);
            return null;
        }

        // Preguntas de las PRPs seleccionadas

        q = "select pp.IdPregunta, " + //
                "CASE WHEN COUNT(pr.IdPrp)>1 THEN -1 ELSE pr.IdPrp END AS IdPrp, " + //
                " MIN(pr.Posicion) Posicion, " + //
                " CASE IfNull(ppi.Pregunta,'') WHEN '' THEN pp.Pregunta ELSE ppi.Pregunta END AS Pregunta,  " + //
                " CASE IfNull(ppi.TextoSI,'') WHEN '' THEN pp.TextoSI ELSE ppi.TextoSI END AS TextoSI, " + //
                " CASE IfNull(ppi.TextoNO,'') WHEN '' THEN pp.TextoNO ELSE ppi.TextoNO END AS TextoNO, " + //
                " CASE IfNull(ppi.TextoNA,'') WHEN '' THEN pp.TextoNA ELSE ppi.TextoNA END AS TextoNA, " + //
                " CASE IfNull(ppi.TextoInput,'') WHEN '' THEN pp.TextoInput ELSE ppi.TextoInput END AS TextoInput, " + //
                " " + sqlLiteral(getCountryCode()) + " as IdIdioma, " + //
                " pr.Categoria " + //
                " from " + c.getString(R.string.TABLA_PREGUNTAS) + " pp  " + //
                "LEFT JOIN  " + c.getString(R.string.TABLA_PREGUNTAS_IDIOMAS) + " ppi ON ppi.IdPregunta = pp.IdPregunta and ppi.IdIdioma = " + sqlLiteral(getCountryCode()) + " " + //
                " inner join " + c.getString(R.string.TABLA_PRPS_PREGUNTAS) + " pr on pr.IdPregunta = pp.IdPregunta " + //
                " where IdPrp IN(" + PRPs + ") and pp.IdTipo in(0,1)" + //
                " AND CASE IfNull(pp.CodPais,'') WHEN '' THEN 'ES' ELSE pp.CodPais END = " + sqlLiteral(Pais) + " " + //
                " AND CASE IfNull(pr.CodPais,'') WHEN '' THEN 'ES' ELSE pr.CodPais END = " + sqlLiteral(Pais) + " " + //
                "GROUP BY pp.IdPregunta ";

        try {
            // Questions of types 0 and 1 for the chosen PRPs and country, one row per question
            // through GROUP BY. A question used by PRPs 3 and 7 gets IdPrp -1 and the lower of its
            // two positions. Translated texts replace the base texts when they are non-empty.
            ArrayList<Entity> documentoPreguntas = DbUtils.queryRowList(db, q);
            if (documentoPreguntas != null) {
                for (Entity pregunta : documentoPreguntas) {
                    Entity t = new Entity();
                    t.put("IdDocumento", lIdDocumento);
                    t.put("IdPregunta", pregunta.getRaw("IdPregunta"));
                    t.put("Posicion", pregunta.getRaw("Posicion"));
                    t.put("IdPrp", pregunta.getRaw("IdPrp"));
                    t.put("IdIdioma", pregunta.getRaw("IdIdioma"));
                    t.put("Pregunta", pregunta.getRaw("Pregunta"));
                    t.put("TextoSI", pregunta.getRaw("TextoSI"));
                    t.put("TextoNO", pregunta.getRaw("TextoNO"));
                    t.put("TextoNA", pregunta.getRaw("TextoNA"));
                    t.put("TextoInput", pregunta.getRaw("TextoInput"));
                    t.put("Categoria", pregunta.getRaw("Categoria"));
                    // The Input is taken from the same question in the previous document, so
                    // answers typed there carry over. Without one it is "".
                    t.put("Input", getQuestionInput(c, pregunta.getString("IdPregunta"), ultimoDocumento.getString("IdDocumento")));
                    t.put("FechaUpdate", lDateTimeStr);
                    t.put("LocationUpdate", lLocationStr);
                    DbUtils.insertRow(c.getString(R.string.TABLA_DOCUMENTOS_PREGUNTAS), t, db, c);
                }
            }
        } catch (Exception err) {
            logAndToastError(err, c);
            return null;
        }

        // Previous documentation is linked for all entries of the document's country.
        try {
            // Documentación previa

            q = "INSERT INTO " + c.getString(R.string.TABLA_DOCUMENTOS_DOCUMENTACION_PREVIA) + //
                    " (IdDocumento, IdDocumentoPrevio, FechaUpdate, LocationUpdate) " + //
                    " Select " + sqlLiteral(lIdDocumento) + ", IdDocumento," + sqlLiteral(getCurrentTimestamp()) + "," + sqlLiteral(getLocationString(c)) + " " + //
                    "from " + c.getString(R.string.TABLA_DOCUMENTACION_PREVIA) + //
                    " WHERE CASE IfNull(CodPais,'') WHEN '' THEN 'ES' ELSE CodPais END = " + sqlLiteral(Pais);

            DbUtils.executeScript(db, q);

            // Volcado del jefe de trabajo como operario en TABLAS_DOCUMENTOS_OPERARIOS
            q = "INSERT INTO " + c.getString(R.string.TABLA_DOCUMENTOS_OPERARIOS) + //
                    " (IdDocumento, CodEmpleado, Nombre, Dni, Subcontrata, SubcontrataAutorizada, RecursoPreventivo, DG, DE, CT ,FechaUpdate, LocationUpdate) " + //
                    " Select " + sqlLiteral(lIdDocumento) + " IdDocumento, codEmpleado, nombre, dni, 0, 0, 1, dg, de, ct, " + sqlLiteral(getCurrentTimestamp()) + "," + sqlLiteral(getLocationString(c)) + " " + //
                    "from " + c.getString(R.string.TABLA_EMPLEADOS) + //
                    " where dni = " + sqlLiteral(JefeTrabajo.getRaw("dni").toString()) + " " + //
                    "AND CASE IfNull(CodPais,'') WHEN '' THEN 'ES' ELSE CodPais END = " + sqlLiteral(Pais);

            // The JT is added as the first operator, marked as preventive resource (1) and not
            // subcontracted (0, 0).
            DbUtils.executeScript(db, q);

            // Firmante de la coordinación empresarial: signatario de documento
            q = "INSERT INTO " + c.getString(R.string.TABLA_DOCUMENTOS_COORDINACION_EMPRESARIAL) + //
                    " (IdDocumento,IdCoordinacion, Firmante, Empresa, DNI, Telefono, FechaUpdate, LocationUpdate) " + //
                    "  VALUES (" + sqlLiteral(lIdDocumento) + "," + AppUtils.getNextId(c.getString(R.string.TABLA_DOCUMENTOS_COORDINACION_EMPRESARIAL), "IdCoordinacion", c) + ",  " + sqlLiteral(JefeTrabajo.getString("Nombre")) + ",  'EMPRESA EJEMPLO, S.A.'," + sqlLiteral(JefeTrabajo.getString("DNI")) + ", " + sqlLiteral(lTelefonoContacto) + "," + sqlLiteral(getCurrentTimestamp()) + "," + sqlLiteral(getLocationString(c)) + " )";

            // The coordination signer is the JT, under a fixed company literal. Its id is the
            // table's current maximum plus one from getNextId.
            DbUtils.executeScript(c, q);

            // Opciones de las PRPs del documento

            q = "INSERT INTO " + c.getString(R.string.TABLA_DOCUMENTOS_PRPS_OPCIONES) + //
                    " (IdDocumento,IdOpcion,IdPRP,FechaUpdate,LocationUpdate,Seleccionado) " + //
                    " SELECT prp.IdDocumento, opc.IdOpcion, prp.IdPrp, " + sqlLiteral(lDateTimeStr) + "," + sqlLiteral(lLocationStr) + ",0 " + //
                    " FROM " + c.getString(R.string.TABLA_DOCUMENTOS_PRPS) + " prp " + //
                    " INNER JOIN " + c.getString(R.string.TABLA_PRPS_OPCIONES) + " opc " + //
                    " ON opc.IdPrp = prp.IdPrp " + //
                    " WHERE " + //
                    " IfNull(opc.Activo,0) = 1 AND " + //
                    " prp.IdDocumento = " + sqlLiteral(lIdDocumento) + " " + //
                    " AND CASE IfNull(opc.CodPais,'') WHEN '' THEN 'ES' ELSE opc.CodPais END = " + sqlLiteral(Pais);

            // Every active option of the linked PRPs is added unselected (0), filtered by country.
            DbUtils.executeScript(c, q);

            // Documentation is linked by the session's own centre, delegation, DN and country, not
            // by the values stored on the header.
            refreshDocumentacion(c, lIdDocumento, UserSession.getCountryCode(c), UserSession.getDelegationCode(c), UserSession.getDnCode(c), Pais);


        } catch (Exception e) {
            logAndToastError(e, c);
            return null;
        }

        // The new id, returned only when every step above succeeded.
        return lIdDocumento;
    }

    /**
     * Reads Settings.Secure.ANDROID_ID. A SecurityException is logged and "" is returned, so keys
     * built from it then start with the timestamp.
     */
    public static String getAndroidId(Context context) {
        String ret = "";
        try {
            ret = Settings.Secure.getString(context.getApplicationContext().getContentResolver(), Settings.Secure.ANDROID_ID);
        }
        catch(SecurityException sec)
        {
            logException(sec,context);
        }
        return ret;
    }


    /**
     * Fills each entity key from an EditText with id "txt" + key, with ñ turned into n because
     * resource ids use ASCII. Keys without a matching control keep their value. The context must
     * be an Activity.
     */
    public static void readFormFields(Context c, Entity e) {
        for (String key : e.getKeys()) {
            int id = c.getResources().getIdentifier("txt"
                            + key.replace("ñ", "n").replace("Ñ", "N"), //
                    "id", //
                    c.getApplicationContext().getPackageName());
            // getIdentifier returns 0 when no such id exists, which skips the key.
            if (id > 0) {
                EditText ctl = (EditText) ((Activity) c).findViewById(id);
                if (ctl != null) {
                    // Guarda los datos en su entidad
                    e.put(key, ctl.getText() == null ? "" : ctl.getText().toString());
                }
            }
        }

    }

    /**
     * Deletes all rows, but keeps the structure, of every table DbUtils.getTables lists. A failure
     * on one table is logged and the next table is tried.
     */
    public static void clearLocalTables(Context context) {
        ArrayList<Entity> locals = DbUtils.getTables(context);

        for (Entity local : locals) {
            if (!isNullOrEmpty(local.getString("Tabla"))) {
                try {
                    DbUtils.executeScript(context, "DELETE FROM " + local.getString("Tabla"));
                    if (context.getString(R.string.enable_log).equals("1"))
                        Log.d("PrpApp", local.getString("Tabla") + " eliminada");
                } catch (Exception err) {
                    Log.e("PrpApp", err.getMessage(), err);
                }
            }
        }

    }

    /**
     * For each local row that still exists in nTabla, deletes it by its primary key values. The
     * pull-delete time for the table is stamped afterwards even when nothing was deleted.
     */
    public static void deleteMatchingRows(Context c, EntityList localTable, String nTabla) {

        SQLiteDatabase db = DbUtils.getDatabase(c, c.getString(R.string.BDName));

        for (Entity e : localTable) {

            String where = "";
            // The WHERE is rebuilt per row from the primary key columns, such as IdDocumento='X'
            // AND IdPregunta='5'. A row without a key value throws, and that row is skipped after
            // logging.
            if (DbUtils.recordExists(nTabla, e, c)) {

                try {
                    // Armar una cadena where acorde con la clave principal
                    ArrayList<String> pk = DbUtils.getPrimaryKeyColumns(db, nTabla);
                    for (String key : pk) {
                        where += where.length() == 0 ? "" : " AND ";
                        where += key + "=" + sqlLiteral(e.getRaw(key).toString()) + " ";
                    }

                    // eliminar registros
                    DbUtils.deleteRows(nTabla, where, db);


                } catch (Exception err) {
                    AppUtils.logException(err, c);
                }
            }
        }
        // Runs once, after the loop, so the table's delete sync time marks the end of the whole
        // batch.
        markPullDeleteSync(nTabla, c);
    }




    /**
     * Daily reports get an alternate title background with dark text, and all others the default
     * background with white text. isParteDiario runs a query each time this is called.
     */
    public static void styleTitle(Entity entity, View view, Context context) {
        TextView titulo = view.findViewById(R.id.tvTitulo);
        LinearLayout linearLayout = view.findViewById(R.id.lyTitulo);
        // Para hoja diaria hay un fondo distinto
        boolean isHojaDiaria = AppUtils.isParteDiario(entity, context);
        if (titulo != null) {
            titulo.setBackgroundResource(isHojaDiaria ? R.drawable.fondo_titulo_hoja_diaria : R.drawable.fondo_titulo);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                // Estas api requieren 23 o superior
                titulo.setTextColor(isHojaDiaria ? context.getColor(R.color.colorPrimaryDark) : context.getColor(android.R.color.white));
            } else {
                titulo.setTextColor(isHojaDiaria ? context.getResources().getColor(R.color.colorPrimaryDark) : context.getResources().getColor(android.R.color.white));
            }
        }
        if (linearLayout != null) {
            linearLayout.setBackgroundResource(isHojaDiaria ? R.drawable.fondo_titulo_hoja_diaria : R.drawable.fondo_titulo);
        }
    }

    /**
     * Returns the EditTexts, found as "txt" + key, whose tag reads OBLIGATORIO, without looking at
     * their content. Encargado is skipped when SinEncargado is set. A null container gives an
     * empty list.
     */
    public static ArrayList<EditText> findRequiredFields(ViewGroup view, Entity entity, Context context) {
        ArrayList<EditText> result = new ArrayList<>();
        if (view == null) return result;
        for (String key : entity.getKeys()) {
            // Encargado solo se comprueba si el documento no está marcado como sin encargado
            if (!key.equals("Encargado") || !entity.isTrue("SinEncargado")) {
                int id = context.getResources().getIdentifier("txt" + key, "id", context.getPackageName());
                if (id > 0) {
                    EditText textbox = view.findViewById(id);
                    if (textbox != null && textbox.getTag() != null && textbox.getTag().toString().equals("OBLIGATORIO")) {
                        result.add(textbox);
                    }
                }
            }
        }
        return result;
    }

    /**
     * Añade en preguntas de documento, las preguntas correspondientes al bloque de
     * preguntas asociadas a la opción
     *
     * @param IdOpcion    identificador de la opción
     * @param IdDocumento identificador del documento
     */

    public static void insertQuestionsForOption(String IdOpcion, String IdDocumento, Context c) {

        // The timestamp and location are read once so every inserted question carries the same
        // pair.
        String lLastUpdate_txt = getCurrentTimestamp();
        String lLocationUpdate = getLocationString(c);

        // Adds to the document the questions whose IdTipo equals the option's question type, with
        // the option's PRP and the question's own position. Translated texts are used when
        // present. Questions the document already has are skipped by NOT EXISTS.
        String q = "INSERT INTO " + c.getString(R.string.TABLA_DOCUMENTOS_PREGUNTAS) + //
                "  (IdDocumento, IdPregunta, IdPrp, Posicion, FechaUpdate, LocationUpdate, IdIdioma, Pregunta, TextoSI, TextoNO, TextoNA) " + //
                "SELECT " + sqlLiteral(IdDocumento) + ", pp.IdPregunta, po.IdPrp, pp.Posicion," + //
                sqlLiteral(lLastUpdate_txt) + ", " + sqlLiteral(lLocationUpdate) + ", " + //
                " " + sqlLiteral(getCountryCode()) + ", " + //
                " CASE IfNull(ppi.Pregunta,'') WHEN '' THEN pp.Pregunta ELSE ppi.Pregunta END as Pregunta, " + //
                " CASE IfNull(ppi.TextoSI,'') WHEN '' THEN pp.TextoSI ELSE ppi.TextoSI END as TextoSI, " + //
                " CASE IfNull(ppi.TextoNO,'') WHEN '' THEN pp.TextoNO ELSE ppi.TextoNO END as TextoNO, " + //
                " CASE IfNull(ppi.TextoNA,'') WHEN '' THEN pp.TextoNA ELSE ppi.TextoNA END as TextoNA " + //
                " from " + c.getString(R.string.TABLA_DOCUMENTOS_PRPS_OPCIONES) + " dpo " + //
                " inner join " + c.getString(R.string.TABLA_PRPS_OPCIONES) + " po " + //
                " on po.IdOpcion = dpo.IdOpcion and po.IdPrp = dpo.IdPrp " + //
                " inner join " + c.getString(R.string.TABLA_PREGUNTAS) + " pp " + //
                " on pp.IdTipo = po.idTipoPregunta " + //
                " LEFT JOIN " + c.getString(R.string.TABLA_PREGUNTAS_IDIOMAS) + " ppi ON ppi.IdPregunta = pp.IdPregunta and ppi.IdIdioma = " + sqlLiteral(getCountryCode()) + " " + //
                " WHERE po.IdOpcion = " + sqlLiteral(IdOpcion) + " " + //
                "and dpo.IdDocumento = " + sqlLiteral(IdDocumento) + " " + //
                " AND NOT EXISTS (SELECT q.IdPregunta " + //
                " from " + c.getString(R.string.TABLA_DOCUMENTOS_PREGUNTAS) + " q " + //
                " WHERE q.IdPregunta = pp.IdPregunta " + //
                " and q.IdDocumento = " + sqlLiteral(IdDocumento) + ")";


        // The INSERT runs before the refresh below, so the question list reloads with the new
        // rows.
        DbUtils.executeScript(c, q);

        // The DrawerActivity is told to reload its questions, so c must be that activity.
        TaskParams parameters = new TaskParams();
        parameters.setAction("ACTUALIZAR_PREGUNTAS");

        ((DrawerActivity)c).onResult(parameters);
    }

    /**
     * Deletes one country's rows from the master, translation and pull-sync tables, so that
     * country can be reloaded from scratch.
     */
    public static void deleteCountryData(Context activity, String countryCode){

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
            // Equality on CodPais leaves blank-country rows, which other queries read as 'ES', in
            // place.
            String sql = "DELETE FROM " + tabla + " WHERE CodPais = " + sqlLiteral(countryCode) + ";";
            DbUtils.executeScript(activity, sql);
        }
    }

    /**
     * Deletes the file that getFileFromUri resolves. A null context or any exception gives false.
     */
    public static boolean deleteUriFile(Uri uri, Context activity){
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

    /**
     * Sets the state badge, the anomalies strip and the warning icon of a document list item.
     * Views missing from the layout are left untouched.
     */
    public static void updateVbStatusView(final Entity entity, final View view, final Context context ){
        TextView tvVB = view.findViewById(R.id.tvVB);
        LinearLayout lyAnomalias = view.findViewById(R.id.lyAnomalias);
        ImageView ivAdvertencia = view.findViewById(R.id.ivAdvertencia);
        if(tvVB != null){

            // Finished-blocked shows "cancelled" and takes priority over every other state.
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
                // Any other state shows its short label, green when it starts with VB and red
                // otherwise. An empty label hides the badge.
                if(!isNullOrEmpty(estado)){
                    tvVB.setText(estado);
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

        // The anomalies strip follows TieneAnomalias, and the warning icon follows either critical
        // flag.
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

    /**
     * Joins the column's values with commas and no quotes. Rows with ids 3 and 5 give "3,5", and
     * an empty list gives "".
     */
    public static String joinColumnValues(EntityList entities, String columnName){

        StringBuilder sb = new StringBuilder();
        boolean first = true;

        for(Entity entity : entities){
            sb.append((first) ? "" : ",");
            sb.append(entity.getString(columnName));

            first = false;
        }

        return sb.toString();
    }

    /**
     * Links a PRP to the document if it is missing, then adds that PRP's questions the document
     * lacks, and finally asks the DrawerActivity to reload questions.
     */
    public static void insertDocumentQuestions(String idPrp, String idDocumento, Context activity){
        String fecha = getCurrentTimestamp();
        String location = getLocationString(activity);

        String sql = "Select count(*) NumOperarios ";
        sql += " from " + activity.getString(R.string.TABLA_DOCUMENTOS_OPERARIOS);
        sql += " WHERE IdDocumento = " + sqlLiteral(idDocumento);
        Entity result = DbUtils.queryFirstRow(activity, sql);
        // The operator count chooses the question set. More than one operator adds type 2
        // questions and a single operator adds type 1, with type 0 always included. For example, 3
        // operators gives IdTipo IN (0,2).
        int numOperarios = (result != null) ? ((Integer) result.getRaw("Numoperarios")).intValue() : 0;

        String insertPreguntas = "INSERT INTO " + activity.getString(R.string.TABLA_DOCUMENTOS_PREGUNTAS);
        insertPreguntas += " ";
        insertPreguntas += " (IdDocumento, IdPregunta, IdPrp, Posicion, FechaUpdate, LocationUpdate, IdIdioma, Pregunta, TextoSI, TextoNO, TextoNA) ";
        insertPreguntas += "SELECT " + sqlLiteral(idDocumento) + ", prp.IdPregunta, prp.IdPrp, prp.Posicion,";
        insertPreguntas += "'" + fecha + "', '" + location + "', '" + getCountryCode() + "',";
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
        // The type list is completed here, with "2)" or "1)" closing the IN.
        insertPreguntas += " and IfNull(pp.IdTipo,0) in (0,"	+ ((numOperarios > 1) ? "2)": "1)");
        insertPreguntas += " AND NOT EXISTS (SELECT q.IdPregunta ";
        insertPreguntas += " from " + activity.getString(R.string.TABLA_DOCUMENTOS_PREGUNTAS) + " q ";
        insertPreguntas += " WHERE q.IdPregunta = pp.IdPregunta ";
        insertPreguntas += " and q.IdDocumento = " + sqlLiteral(idDocumento) + ")";

        String insertPrps = "INSERT INTO " + activity.getString(R.string.TABLA_DOCUMENTOS_PRPS);
        insertPrps += " (IdDocumento, IdPrp, FechaUpdate, LocationUpdate) ";
        insertPrps += " SELECT " + sqlLiteral(idDocumento) + ", prps.IdPrp, '" + fecha + "', '" + location + "' ";
        insertPrps += " FROM " + activity.getString(R.string.TABLA_PRPS) + " prps ";
        insertPrps += " WHERE prps.IdPrp = " + sqlLiteral(idPrp);
        insertPrps += " AND NOT EXISTS (SELECT dp.IdPrp FROM " + activity.getString(R.string.TABLA_DOCUMENTOS_PRPS);
        insertPrps += " dp WHERE dp.IdPrp = " + sqlLiteral(idPrp) + " and dp.IdDocumento = " + sqlLiteral(idDocumento) + ")";

        // The PRP link is inserted before the questions and each statement runs on its own. The
        // NOT EXISTS tests keep both idempotent when the PRP is already present.
        DbUtils.executeScript(activity, insertPrps);
        DbUtils.executeScript(activity, insertPreguntas);

        TaskParams taskParams = new TaskParams();
        taskParams.setAction("ACTUALIZAR_PREGUNTAS");
        ((DrawerActivity) activity).onResult(taskParams);
    }

    /**
     * Returns at once. True when a last location exists. Otherwise it shows a dialog and returns
     * false, and the context must be a DrawerActivity.
     */
    public static boolean checkLocationEnabled(Context activity){

        Location currentLocation = AppUtils.getLastKnownLocation(activity);

        final DrawerActivity drawerActivity = (DrawerActivity) activity;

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
                    // Locale.US keeps a dot as the decimal mark in the geo URI. Coordinates 0,0
                    // just open a map app.
                    String uri = String.format(Locale.US, "geo:%f,%f", 0f, 0f);
                    Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(uri));
                    try{
                        drawerActivity.startActivityForResult(intent, RequestCodes.MAPS_REQUEST);
                    }catch (ActivityNotFoundException e){
                        AppUtils.logAndToast("No se ha encontrado una aplicación de mapas en el dispositivo", drawerActivity);
                    }

                }
            });

            builder.setOnCancelListener(new DialogInterface.OnCancelListener() {
                @Override
                public void onCancel(DialogInterface dialog) {
                    // Cancelling the dialog ends the whole process, not just the screen.
                    System.exit(0);
                }
            });

            builder.show();
            // The dialog works asynchronously, so false only means no location is known yet.
            return false;
        }

        return true;
    }

    /**
     * Drops the listed tables, resets their pull times and asks the activity to pull them again.
     * All of this runs only when the stored version differs from the build's version literal.
     */
    public static void dropObsoleteTables(Context activity, String dropTableList) {
        Entity config = ConfigHelper.getConfig(activity);
        if (config == null){
            return;
        }
        // No config, or a matching version, means nothing to do. resetDatabase stores the version
        // after this runs.
        if (!"202100722".equals(config.getString("Version"))){

            String[] tablas = dropTableList.split(",");

            for (String t: tablas){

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

                for (String t: dropTableList.split(",")){

                    // Resetting each table's pull time to 0 makes pullMaestro fetch all its rows
                    // after the table is recreated. The list is then passed on as it was.
                    markPullSyncReset(t.trim(), activity);

                }

                ((DrawerActivity) activity).pullMaestro(dropTableList);

            }
        }
    }

    /**
     * Rebuilds client-specific questions when the document's client changes. Equal ids do nothing.
     */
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

        // Both ids are padded to 8 characters first, so an empty id becomes "00000000" and passes
        // the emptiness test. The AS400 lookup then finds no client.
        oldClientId  = padLeft(oldClientId, '0', 8);
        if(!AppUtils.isNullOrEmpty(oldClientId)){
            // Comprobamos si tiene preguntas
            String sql = "Select distinct * from " + "ClientesClientesAS400" + " cca ";
            sql += " WHERE cca.IdClienteAS400 = " + sqlLiteral(oldClientId) + " ";

            cliente = DbUtils.queryFirstRow(activity, sql);
            if(cliente != null){
                idCliente = cliente.getString("IdCliente");
                sql = "Select count(*) as Cuenta ";
                sql += " from  ( Select cp.IdCliente, cp.IdPregunta, cpp.IdPrp, cp.Posicion ";

                sql += " from   " + activity.getString(R.string.TABLA_CLIENTES_PREGUNTAS);
                sql += " cp   left join " + activity.getString(R.string.TABLA_CLIENTES_PREGUNTAS_PRPS);

                sql += "   cpp   on cpp.IdCliente = cp.IdCliente and cpp.IdPregunta = cp.IdPregunta) pp";
                sql += " Where (IdCliente = " +  sqlLiteral(idCliente) + " and IfNull(IdPrp,'') = '')";
                sql += "  OR (IdCliente = " +  sqlLiteral(idCliente) + " AND IdPrp In (Select IdPrp from " + activity.getString(R.string.TABLA_DOCUMENTOS_PRPS) + " ";
                sql += " Where IdDocumento = " + sqlLiteral(idDocumento) + " ))";
                Entity preguntasPrp = DbUtils.queryFirstRow(activity, sql);
                // A client has questions for this document when it has generic ones (no PRP) or
                // ones tied to PRPs already on the document.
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
            // Current questions are copied into the delete table first, skipping pairs already
            // there, and only then deleted. The delete table keeps what must be removed on the
            // server.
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

            // When the new client has questions, internal files whose names contain the document
            // id are deleted before the questions are.
            deleteFilesContaining(idDocumento, activity);

            //insertamos en el borrado antes de borrar en vivo
            DbUtils.executeScript(activity, sqlInsert);
            DbUtils.executeScript(activity, sqlDelete);
        }

        // When only the new client has questions, the document's questions are rebuilt from its
        // PRPs' standard questions (types 0 and 1), grouped as in createDocument.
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

    /**
     * Returns the critical-response log rows for the current user's DNI, oldest first.
     */
    public static EntityList getCriticalResponseLog(android.content.Context activity){
        String currentUser = UserSession.getDni(activity);
        String sql = "Select * from " + activity.getString(R.string.TABLA_LOG_RESPUESTAS_CRITICAS);
        sql += "  Where Login = " + sqlLiteral(currentUser) + " order by Fecha asc";

        return DbUtils.queryRowList(activity, sql);
    }

    /**
     * True when a notification with this id is showing. Before Android 6.0 the active list cannot
     * be read and the result is false.
     */
    public static boolean isNotificationActive(NotificationManager notificationManager, int notifyId ) {

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            StatusBarNotification[] notifications =  notificationManager.getActiveNotifications();
            for (StatusBarNotification notification : notifications) {
                if (notification.getId() == notifyId) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Deletes every internal file whose name contains the text anywhere. Id "12" also matches
     * "112_x.jpg".
     */
    public static void deleteFilesContaining(String text, Context activity){
        String[] files = activity.fileList();
        for(String file : files){
            if(file.contains(text)){
                activity.deleteFile(file);
            }
        }
    }

	/**
	 * Same quoting as sqlLiteral: wraps the value in single quotes and doubles any inside.
	 */
	private static String toSqlLiteral(Object value) {
		return DatabaseUtils.sqlEscapeString(String.valueOf(value));
	}



	
	/**
	 * Replaces the client-specific EPIs of a document when its client changes. Both client numbers
	 * are AS400 ids that are padded and mapped to internal ids.
	 */
	public static void syncDocumentEpis(String idDocumento, String idClienteNuevo, String idClienteAnterior, Context context) {
		
		String timestamp = getCurrentTimestamp();
		String locationString = getLocationString(context);
		
		
		// Borramos las que había antes
		if (!isNullOrEmpty(idClienteAnterior)) {

			// The old client's id is padded to 8 characters before the lookup, as AS400 ids are
			// stored.
			idClienteAnterior = padLeft(idClienteAnterior, '0', 8);
				
			Entity row = DbUtils.queryFirstRow(context,
					"Select distinct * from ClientesClientesAS400 cca "
							+ " WHERE cca.IdClienteAS400 = " + toSqlLiteral(idClienteAnterior)
							+ " ");

			String idClienteCli = "";
			if (row != null) {
				idClienteCli = row.getRaw("IdCliente").toString();
			}

			

			if (!isNullOrEmpty(idClienteCli)) {
					// The old client's EPIs are copied into the delete table before being removed
					// from the live table. The same WHERE limits both statements to this client
					// and document.
					String deleteSql = "Insert into " 
							+ context.getString(R.string.TABLA_DOCUMENTOS_EPIS_DELETE) 
							+ "  (IdDocumento, IdEpiEpc) "
							+ "  Select IdDocumento, IdEpiEPc"
							+ " From " + context.getString(R.string.TABLA_DOCUMENTOS_EPIS)
							+ "   Where IdCliente = " + toSqlLiteral(idClienteCli) + " "
							+ " AND IdDocumento = " + toSqlLiteral(idDocumento);
					String deleteSql2 = "Delete from " + context.getString(R.string.TABLA_DOCUMENTOS_EPIS)
							+ "   Where IdCliente = " + toSqlLiteral(idClienteCli) + " "
							+ " AND IdDocumento = " + toSqlLiteral(idDocumento);
					DbUtils.executeScript(context, deleteSql);
					DbUtils.executeScript(context, deleteSql2);
			
			}


		}
		
		
		// Cogemos los EPIs y sus PRPs que hay que añadir
		idClienteNuevo = padLeft(idClienteNuevo, '0', 8);				
		
		
		// A new client that cannot be mapped adds no EPIs, but the old ones are already gone at
		// this point.
		Entity row = DbUtils.queryFirstRow(context,
				"Select distinct * from ClientesClientesAS400 cca "
						+ " WHERE cca.IdClienteAS400 = " + toSqlLiteral(idClienteNuevo)
						+ " ");
		
		if (row != null && !isNullOrEmpty(row.getRaw("IdCliente"))) {
			
			String idClienteCliNuevo = row.getRaw("IdCliente").toString();
			// The first insert adds the client's EPIs that are not tied to any PRP, marked present
			// and automatic, skipping EPIs already on the document.
			String insertSql = "INSERT INTO "
					+ context.getString(R.string.TABLA_DOCUMENTOS_EPIS)
					+ "  (IdDocumento, IdEpiEPc, IdCliente, Presente, Manual, Error, LocationUpdate, FechaUpdate) "
					+ "  Select DISTINCT "
					+ toSqlLiteral(idDocumento)
					+ ",  cee.IdEPISEPCs,  "
					+ " cca.IdCliente, "
					+ " 1, 0, '', "
					+ " " + toSqlLiteral(locationString) + ", "
					+ " " + toSqlLiteral(timestamp)
					+ "  From ( Select cee.IdCliente, cee.IdEPIsEPCs, cee.IdTipo,ceep.IdPRP from "
					+ context.getString(R.string.TABLA_CLIENTES_EPIS)
					+ " cee"
					+ "  left join " + context.getString(R.string.TABLA_CLIENTES_EPIS_PRPS) + " ceep"
					+ "  on ceep.IdEPIsEPCs = cee.IdEPIsEPCs and ceep.IdCliente = cee.IdCliente ) cee"
					+ "   Inner Join ClientesClientesAS400 cca"
					+ "    on cca.IdCliente = cee.IdCliente"
					+ "  WHERE cca.IdCliente = " + toSqlLiteral(idClienteCliNuevo)
					+ "    AND IfNull(cee.IdPrp,'')=''"
					+ "    AND cee.IdEPIsEPCs not in (Select IdEpiEPc"
					+ "                                    from "
					+ context.getString(R.string.TABLA_DOCUMENTOS_EPIS)
					+ "                                WHERE IdDocumento = "
					+ toSqlLiteral(idDocumento) + "  )";

			// The second insert adds the client's EPIs tied to one of the document's PRPs.
			String insertSql2 = "INSERT INTO "
					+ context.getString(R.string.TABLA_DOCUMENTOS_EPIS)
					+ "  (IdDocumento, IdEpiEPc, IdCliente, Presente, Manual, Error, LocationUpdate, FechaUpdate) "
					+ "  Select DISTINCT "
					+ toSqlLiteral(idDocumento)
					+ ",  cee.IdEPISEPCs, "
					+ " cca.IdCliente, "
					+ " 1, 0, '', "
					+ " " + toSqlLiteral(locationString) + ", "
					+ " " + toSqlLiteral(timestamp)
					+ "  From ( Select cee.IdCliente, cee.IdEPIsEPCs, cee.IdTipo,ceep.IdPRP from "
					+ context.getString(R.string.TABLA_CLIENTES_EPIS)
					+ " cee"
					+ "  left join " + context.getString(R.string.TABLA_CLIENTES_EPIS_PRPS) + " ceep"
					+ "  on ceep.IdEPIsEPCs = cee.IdEPIsEPCs and ceep.IdCliente = cee.IdCliente ) cee"
					+ "   Inner Join ClientesClientesAS400 cca"
					+ "    on cca.IdCliente = cee.IdCliente"
					+ "   Inner Join DocumentosPRPsPRPs dpp"
					+ "    on dpp.IdPrp = cee.IdPrp"
					+ "  WHERE cca.IdCliente = " + toSqlLiteral(idClienteCliNuevo)
					+ " AND dpp.IdDocumento = " + toSqlLiteral(idDocumento)
					+ "  AND cee.IdEPIsEPCs not in (Select IdEpiEPc"
					+ " from "
					+ context.getString(R.string.TABLA_DOCUMENTOS_EPIS)
					+ "                               WHERE IdDocumento = "
					+ toSqlLiteral(idDocumento) + "  )";
			// The order matters: the second insert's NOT IN sees the rows from the first, so an
			// EPI that is both generic and PRP-linked is added only once.
			DbUtils.executeScript(context, insertSql);
			DbUtils.executeScript(context, insertSql2);
		
		}



	}
	
	
	/**
	 * "lon#lat" from the last known fix, such as "-3.7038#40.4168", or "" when none exists. It
	 * uses the same layout as reverseGeocode's Location.
	 */
	public static String getLocationString(Context context) {
		
		String value = "";
		
		Location loc = getLastKnownLocation(context);
		
		if (loc != null) {
			value = new StringBuilder(String.valueOf(loc.getLongitude())).append("#").append(String.valueOf(loc.getLatitude())).toString();
		}
		
		return value;
	}
	
	/**
	 * getPackageInfo throws NameNotFoundException for a package that is not installed, which
	 * becomes false.
	 */
	public static boolean isPackageInstalled(String packageName, PackageManager packageManager) {
		try {
			packageManager.getPackageInfo(packageName, 0);
			return true;
		} catch (PackageManager.NameNotFoundException e) {
			return false;
		}
	}
	
	/**
	 * Joins each entity's serialize() output with commas inside brackets. An empty list gives
	 * "[]".
	 */
	public static String toJsonArray(EntityList entityList) {
		StringBuilder jsonBuilder = new StringBuilder();
		boolean isFirst = true;
		for (Entity row : entityList) {
			String json = row.serialize();
			jsonBuilder.append(isFirst ? "" : ",");
			jsonBuilder.append(json);
			isFirst = false;
		}
		String jsonArray = "[" + jsonBuilder.toString() + "]";
		return jsonArray;
	}
	
	/**
	 * Removes every field whose name starts with "Pdf", such as before sending a row without its
	 * documents.
	 */
	public static void removePdfFields(Entity row, Context context) {
		ArrayList<String> pdfFileNames = getPdfFileNames(row, context);
		if (pdfFileNames != null) {
			for (String pdfFileName : pdfFileNames) {
				row.removeField(pdfFileName);
			}
		}
	}
	
	
	/**
	 * Reads the Maps API key from the manifest meta-data of the app's own package. It returns ""
	 * only when the package lookup fails.
	 */
	public static String getGoogleMapsApiKey(Context context) {
		String apiKey = "";
		ApplicationInfo app = null;
		try {
			app = context.getPackageManager().getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA);
			Bundle bundle = app.metaData;
			apiKey = bundle.getString("com.google.android.geo.API_KEY");
		} catch (PackageManager.NameNotFoundException e) {
			logException(e, context);
		} 
		return apiKey;
	}
	
	/**
	 * Ad-hoc tasks get negative ids counting down from -1. Existing ids -1 and -2 give -3.
	 */
	public static int getNextTaskId(Context context, String idDocumento) {
		int nextId = -1;
		SQLiteDatabase db = DbUtils.getDatabase(context, context.getString(R.string.BDName));
		String queryNextId = "Select MIN(IdTarea) IdTarea from "
				+ context.getString(R.string.TABLA_DOCUMENTOS_TAREAS)
				+ " Where IdTarea < 0 and IdDocumento = " + toSqlLiteral(idDocumento);
		try {
			EntityList table = DbUtils.queryRowList(db, queryNextId);
			
			if(table != null) {
				// With no negative id yet, MIN returns NULL. Unboxing it throws, and the catch
				// keeps the default of -1.
				int minId = (Integer)(table.get(0).getRaw("IdTarea"));
				nextId = minId - 1;
			}
			// Ids below -10 cause the limit message to be toasted.
			if (nextId < -10) {
				throw new Exception ("Se ha superado el número de altas de tareas en el Permiso actual.");
			}	
		} catch (Exception e) {
			logAndToastError(e, context);
		}
		
		return nextId;
	}
	
	/**
	 * Reads a whole internal file into memory. null means the file was missing or unreadable.
	 */
	public static byte[] readFileBytes(String fileName, Context context) {
		byte[] fileContent = null;
		try {
			FileInputStream fis = context.openFileInput(fileName);
			fileContent = org.apache.commons.io.IOUtils.toByteArray(fis);
			fis.close();
		} catch (FileNotFoundException e) { 
			logAndToastError(e, context);
		} catch (IOException e) { 
			logAndToastError(e, context);
		}
		return fileContent;
	}
	
	/**
	 * Upper-cases only the first character and leaves the rest as it is: "hELLO" gives "HELLO". An
	 * empty string gives "".
	 */
	public static String capitalize(String str) {
        StringBuilder out = new StringBuilder();
        int i = 0;
        for (char c : str.toCharArray()) {
        	if (i == 0) {
	            out.append(String.valueOf(c).toUpperCase());
        	} else {
        		out.append(c);
        	}
        	++i;
        }
        return out.toString();
	}
	
	/**
	 * Applies removePdfFields to every row of the list.
	 */
	public static void removePdfFieldsFromAll(EntityList entityList, Context context) {
		for (Entity row : entityList) {
			removePdfFields(row, context);
		}
	}
	
	// Crea una lista separa por comas de los valores de la columna que llega como campo que deben tener las entidades que llegan en la lista
	 
	public static String fieldValuesToJsonArray(EntityList entityList, String fieldName, Context context) {
		// Despite the comment above, the result is a JSON-style array: rows with values A, empty
		// and B give ["A","B"]. Rows lacking the field or holding an empty value are skipped. A
		// null list gives "[]".
		StringBuilder json = new StringBuilder("[");
		if (entityList == null) return json.append("]").toString();
		try {
			boolean isFirst = true;
			for (Entity row : entityList) {
				if (row.hasField(fieldName)) {
					if (isNullOrEmpty(row.getRaw(fieldName))) continue;
					json.append(isFirst ? "" : ",");
					json.append("\"");
					json.append(row.getString(fieldName));
					json.append("\"");
					isFirst = false;
				}
			}
			json.append("]");
		} catch (Exception e) {
			logAndToastError(e, context);
		}
		return json.toString();
	}
	
	
	
	/**
	 * Returns the column's current maximum plus one, with an empty table giving 1 through IfNull.
	 * A failure gives 0.
	 */
	public static int getNextId(String tableName, String fieldName, Context context) {

		int nextId = 0;
		try {
			EntityList tableToCheck = DbUtils.queryRowList(context,
					"Select IfNull(Max(" + fieldName + "),0) as " + fieldName
							+ " from " + tableName);
			if (tableToCheck != null) {
				Entity entityToCheck = tableToCheck.get(0);
				int maxId = (Integer) (entityToCheck.getRaw(fieldName));
				nextId = maxId + 1;
			}
		} catch (Exception e) {
			logAndToastError(e, context);
		}

		return nextId;
	}
	
	/**
	 * Base64 of an internal file's bytes. DEFAULT mode breaks the output into lines of 76
	 * characters.
	 */
	public static String encodeFileBase64(String fileName, Context context) {
		byte[] fileBytes = readFileBytes(fileName, context);
		return Base64.encodeToString(fileBytes, Base64.DEFAULT);
	}
	
	/**
	 * Formats the date with a new SimpleDateFormat for the given pattern, in the device time zone.
	 */
	public static String formatDate(Date date, String format) {
		SimpleDateFormat ft = new SimpleDateFormat (format);
		String dateAsString = ft.format(date);
		return dateAsString;
	}

	/**
	 * Removes every Foto* and Firma* field from the row.
	 */
	public static void removeImageFields(Entity row, Context context) {
		ArrayList<String> imageFileNames = getImageFileNames(row, context);
		if (imageFileNames != null) {
			for (String imageFileName : imageFileNames) {
				row.removeField(imageFileName);
			}
		}
	}
	
	/**
	 * Lists the entity's Pdf-prefixed keys, or returns null when there are none. Callers test for
	 * null before using the list.
	 */
	public static ArrayList<String> getPdfFileNames(Entity entity, Context context) {
		ArrayList<String> fileNames = null;
		for (String fileName : entity.getKeysWithPrefix("Pdf")) {
			if (fileNames == null) fileNames = new ArrayList<String>();
			fileNames.add(fileName);
		}
		return fileNames;		
	}
	
	/**
	 * Returns the Empleados name for the logged-in DNI, or "" when no row is found or the query
	 * fails.
	 */
	public static String getEmployeeName(Context context) {
		String employeeName = "";
		SQLiteDatabase db = DbUtils.getDatabase(context, context.getString(R.string.BDName));
		try {
			String query = "Select nombre from Empleados where dni = " + toSqlLiteral(UserSession.getLoginRecord(context).getRaw("dni").toString());
			EntityList table = DbUtils.queryRowList(db, query);
			if(table != null) {
				employeeName = table.get(0).getRaw("nombre").toString();
			}
		} catch (Exception e) {
			logAndToastError(e, context);
		}		
		return employeeName;
	}
	
	/**
	 * Reads a raw resource and joins its lines with no separator, so "a\nb" becomes "ab". The
	 * schema script is read this way before resetDatabase runs it.
	 */
	public static String readRawResource(Context context, int resourceId) {
        StringBuilder builder = new StringBuilder();
        InputStream inputStream = context.getResources().openRawResource(resourceId);
        BufferedReader bufferedReader = new BufferedReader(new InputStreamReader(inputStream));
        String line;
        try {
            line = bufferedReader.readLine();
            builder.append(line);
            while(line != null) {
                line = bufferedReader.readLine();
                if (line != null) {
                	builder.append(line);
                }
            }
        } 
        catch (IOException e) {
            Log.e("ElecnorPRPs", e.getMessage(), e);
        }
        return builder.toString();
	}
	
	/**
	 * Parses dd/MM/yyyy and returns null on failure. SimpleDateFormat is lenient by default, so
	 * "31/02/2021" rolls over to 3 March.
	 */
	public static Date parseDate(String value) {
		SimpleDateFormat dateFormat = new SimpleDateFormat("dd/MM/yyyy");
		Date dateValue = null;
		try {
			dateValue = dateFormat.parse(value);
		} catch (ParseException ex) {
		}
		return dateValue;
	}
		
	/**
	 * Applies removeImageFields to every row.
	 */
	public static void removeImageFieldsFromAll(EntityList entityList, Context context) {
		for (Entity row : entityList) {
			removeImageFields(row, context);
		}
	}

	/**
	 * Uses a query that matches no rows, so only the column names can supply the Pdf-prefixed
	 * keys.
	 */
	public static ArrayList<String> getPdfFileNamesOfTable(String tableName, Context context) {
		Entity row = new Entity();
		row.loadFromDatabase(context, "Select * from " + tableName + " where 1=2");
		return getPdfFileNames(row, context);
	}
	
	/**
	 * Reads the country's CargaInicial flag, with null read as 0. A missing country row or a query
	 * failure gives false.
	 */
	public static boolean isInitialLoadEnabled(String countryCode, Context context) {
		boolean initialLoad;
		try {
			initialLoad = DbUtils.queryFirstRow(context,
					"Select IfNUll(CargaInicial,0) as CargaInicial From " + context.getString(R.string.TABLA_PAISES)
							+ " WHERE CodPAis = " + toSqlLiteral(countryCode)).isTrue("CargaInicial");
		} catch (Exception e) {
			logException(e, context);
			initialLoad = false;
		}
		return initialLoad;
	}
	
	/**
	 * Deletes old files of documents that are already approved, and returns how many deletions
	 * happened.
	 */
	public static int purgeOldDocumentFiles(Context context) {
		String weeksSetting = AppParameters.get(context).getString("SemanasPermanenciaArchivos");
		// The retention setting is in weeks, with a default of 1. Two weeks on 2021-07-22 give a
		// limit of 2021-07-08.
		int days = Integer.parseInt(isNullOrEmpty(weeksSetting) ? "1" : weeksSetting) * 7;
		Calendar limitDate = Calendar.getInstance();
		limitDate.add(Calendar.DAY_OF_YEAR, days * -1);
		String limitDateString = new SimpleDateFormat("yyyy-MM-dd").format(limitDate.getTime());
		// Documentos anteriores a la fecha límite que ya tienen algún visto bueno
		EntityList documents = DbUtils.queryRowList(context,
				"SELECT IdDocumento FROM " + context.getString(R.string.TABLA_DOCUMENTOS)
						+ " WHERE  strftime('%Y-%m-%d',FechaInicio)<'" + limitDateString
						+ "'  AND (IfNull(VB_JefeTrabajo,'') <> ''        OR IfNull(VB_Encargado,'') <> ''        OR IfNull(VB_JefeObra,'') <> '')  AND IdDocumento NOT IN (                        SELECT IdDocumento FROM "
						+ context.getString(R.string.TABLA_VBS_PENDIENTES) + "                         )");
		// Documents started before the limit with at least one approval and no pending validation
		// are the ones eligible. None means 0 deletions.
		if (documents == null) return 0;
		String[] documentIds = joinColumnValues(documents, "IdDocumento").split(",");
		String[] fileNames = context.fileList();
		int deletedCount = 0;
		for (String fileName : fileNames) {
			for (String documentId : documentIds) {
				// A file is deleted when its name contains one of the ids and it was last modified
				// before the limit date.
				if (fileName.contains(documentId) && org.apache.commons.io.FileUtils.isFileOlder(new File(context.getFilesDir() + "/" + fileName), limitDate.getTime())) {
					context.deleteFile(fileName);
					deletedCount++;
				}
			}
		}
		return deletedCount;
	}
	
	/**
	 * Parses with any SimpleDateFormat pattern and returns null on failure.
	 */
	public static Date parseDateWithFormat(String value, String format) {
		SimpleDateFormat dateFormat = new SimpleDateFormat(format);
		Date dateValue = null;
		try {
			dateValue = dateFormat.parse(value);
		} catch (ParseException ex) {
		}
		return dateValue;
	}
		
	/**
	 * Despite the name, removes the approval fields that getApprovalFields lists (the VB columns,
	 * their states and Comentario).
	 */
	public static void removeAttachmentFields(Entity entity, Context context) {
		ArrayList<String> attachmentFields = AppUtils.getApprovalFields(entity, context);
		if (attachmentFields != null) {
			for (String attachmentField : attachmentFields) {
				entity.removeField(attachmentField);
			}
		}
	}
	
	/**
	 * Lists Foto-prefixed keys first, then Firma-prefixed ones. null means none.
	 */
	public static ArrayList<String> getImageFileNames(Entity entity, Context context) {
		ArrayList<String> fileNames = null;
		for (String fileName : entity.getKeysWithPrefix("Foto")) {
			if (fileNames == null) fileNames = new ArrayList<String>();
			fileNames.add(fileName);
		}
		for (String fileName : entity.getKeysWithPrefix("Firma")) {
			if (fileNames == null) fileNames = new ArrayList<String>();
			fileNames.add(fileName);
		}
		return fileNames;		
	}
	
	/**
	 * Renders page 0 of an internal PDF into a bitmap at its point size and saves a thumbnail. It
	 * returns the bitmap, or null on failure.
	 */
	public static Bitmap renderPdfThumbnail(Context context, String pdfFileName) {
		// Recopiamos el pdf a un sitio donde podamos leerlo
		String tmpPdfFileName = "tmp_" + pdfFileName;
		// "permiso.pdf" gives the temporary copy "tmp_permiso.pdf" and the thumbnail
		// "tmb_permiso.png".
		String thumbFileName = "tmb_" + pdfFileName.replace(".pdf", ".png").replace(".PDF", ".png");
		PdfiumCore pdfiumCore = new PdfiumCore(context);
		PdfDocument pdfDocument = null;
		Bitmap bitmap = null;
		try {
			String directoryPath = context.getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS).getCanonicalPath();
			File tmpPdfFile = copyStoredFileTo(pdfFileName, tmpPdfFileName, directoryPath, context);
			String authority = context.getApplicationContext().getPackageName() + ".provider";
			// The PDF is reached through the app's FileProvider, with authority
			// <package>.provider, so it must cover the external Downloads folder.
			Uri uri = FileProvider.getUriForFile(context, authority, tmpPdfFile);

			pdfDocument = pdfiumCore.newDocument(context.getContentResolver().openFileDescriptor(uri, "r"));
			// Width and height are page points, so one point maps to one bitmap pixel.
			pdfiumCore.openPage(pdfDocument, 0);
			int width = pdfiumCore.getPageWidthPoint(pdfDocument, 0);
			int height = pdfiumCore.getPageHeightPoint(pdfDocument, 0);
			bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
			pdfiumCore.renderPageBitmap(pdfDocument, bitmap, 0, 0, 0, width, height);
			writeBytesToFile(ImageUtils.toJpegBytes(bitmap), thumbFileName, context);
			tmpPdfFile.delete();
		} catch (Exception e) {
			logAndToastError(e, context);
		}
		return bitmap;
	}
	
	/**
	 * True when any row matches the given row with the id field ignored, through
	 * Entity.matchesExcept.
	 */
	public static boolean containsRecord(EntityList table, Entity row, String idFieldName) {
		for (Entity tableRow : table) {
			if (row.matchesExcept(tableRow, idFieldName)) return true;
		}
		return false;
	}
	
	/**
	 * Copies approval data, states and section flags from a server row into a local permit entity.
	 * A null entity on either side does nothing.
	 */
	public static void copyStatusFields(Entity salida, Entity tempPermiso) {
		if (salida == null) return;
		if (tempPermiso == null) return;		
		tempPermiso.put("VB_JefeTrabajo", salida.getRaw("VB_JefeTrabajo"));
		tempPermiso.put("VB_JefeObra", salida.getRaw("VB_JefeObra"));
		tempPermiso.put("VB_Encargado", salida.getRaw("VB_Encargado"));
		
		tempPermiso.put("VB_JefeTrabajo_Estado", salida.getRaw("VB_JefeTrabajo_Estado"));
		tempPermiso.put("VB_JefeObra_Estado", salida.getRaw("VB_JefeObra_Estado"));
		tempPermiso.put("VB_Encargado_Estado", salida.getRaw("VB_Encargado_Estado"));
		
		
		
		// Bloqueado is derived from the "BL_" marker in Estado, before Estado itself is copied.
		tempPermiso.put("Bloqueado", salida.getString("Estado").contains("BL_") ? 1 : 0);
		
		tempPermiso.put("Estado", salida.getRaw("Estado"));
		// TieneAnomalias is stored as a boolean from the "_O" marker, while the flags below are
		// stored as 1 or 0.
		tempPermiso.put("TieneAnomalias", salida.getString("Estado").contains("_O"));
		
		tempPermiso.put("TieneObservaciones", salida.isTrue("TieneObservaciones") ? 1 : 0);
		tempPermiso.put("TieneObservacionesFotos", salida.isTrue("TieneObservacionesFotos") ? 1 : 0);
		tempPermiso.put("TieneOperarios", salida.isTrue("TieneOperarios") ? 1 : 0);
		tempPermiso.put("TienePreguntas", salida.isTrue("TienePreguntas") ? 1 : 0);
		tempPermiso.put("TieneProcedimientos", salida.isTrue("TieneProcedimientos") ? 1 : 0);
		tempPermiso.put("TieneEPIs", salida.isTrue("TieneEPIs") ? 1 : 0);
		tempPermiso.put("TieneDocumentacion", salida.isTrue("TieneDocumentacion") ? 1 : 0);
		tempPermiso.put("TieneCoordEmpresa", salida.isTrue("TieneCoordEmpresa") ? 1 : 0);
		
		
		String IdDN = salida.getString("IdDN");
		// One leading zero is removed: "012" gives "12" and "007" gives "07".
		tempPermiso.put("IdDN",  IdDN.startsWith("0") ? IdDN.substring(1) : IdDN);
		tempPermiso.put("DN",  salida.getString("DN"));
		
		
		String IdCP = salida.getString("IdCP");
		tempPermiso.put("IdCP",  IdCP.startsWith("0") ? IdCP.substring(1) : IdCP);
		tempPermiso.put("CP",  salida.getString("CP"));
		
		String IdDEL = salida.getString("IdDEL");
		tempPermiso.put("IdDEL",  IdDEL.startsWith("0") ? IdDEL.substring(1) : IdDEL);
		tempPermiso.put("DEL",  salida.getString("DEL"));
		
		
	}

	

	
	/**
	 * Applies removeAttachmentFields to each entity.
	 */
	public static void removeAttachmentFieldsFromAll(EntityList entityList, Context context) {
		for (Entity entity : entityList) {
			removeAttachmentFields(entity, context);
		}
	}	

	/**
	 * Like getPdfFileNamesOfTable, but lists the Foto and Firma columns.
	 */
	public static ArrayList<String> getImageFileNamesOfTable(String tableName, Context context) {
		Entity row = new Entity();
		row.loadFromDatabase(context, "Select * from " + tableName + " where 1=2");
		return getImageFileNames(row, context);
	}

	
	/**
	 * Renders page 0 of a PDF found under the external storage root. The thumbnail is named from
	 * filename, so "a.pdf" gives "tmb_a.png" in internal storage.
	 */
	public static Bitmap renderExternalPdfThumbnail(Context context, String filename, String pdfFileName) {
		String thumbFileName = "tmb_" + filename.replace(".pdf", ".png").replace(".PDF", ".png");
		PdfiumCore pdfiumCore = new PdfiumCore(context);
		PdfDocument pdfDocument = null;
		Bitmap bitmap = null;
		try {
			File tmpPdfFile = new File(Environment.getExternalStorageDirectory(), pdfFileName);
			String authority = context.getApplicationContext().getPackageName() + ".provider";
			Uri uri = FileProvider.getUriForFile(context, authority, tmpPdfFile);
			pdfDocument = pdfiumCore.newDocument(context.getContentResolver().openFileDescriptor(uri, "r"));
			pdfiumCore.openPage(pdfDocument, 0);
			int width = pdfiumCore.getPageWidthPoint(pdfDocument, 0);
			int height = pdfiumCore.getPageHeightPoint(pdfDocument, 0);
			bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
			pdfiumCore.renderPageBitmap(pdfDocument, bitmap, 0, 0, 0, width, height);
			writeBytesToFile(ImageUtils.toJpegBytes(bitmap), thumbFileName, context);
		} catch (Exception e) {
			logAndToastError(e, context);
		}
		return bitmap;
	}

	/**
	 * Stamps the document's first-answer time when this answer is the first one. It must run
	 * before the answer is saved, otherwise the count includes it and the stamp never happens.
	 */
	public static void markFirstAnswerDate(Entity respuesta, Context context) {
		// Si se está marcando respuesta y el documento aún no tiene ninguna pregunta respondida, se marca con la fecha y hora actual
		if (respuesta.isTrue("SI") || respuesta.isTrue("NO") || respuesta.isTrue("NA")) {
			// Contamos las preguntas del documento que ya tienen respuesta
				Entity row = DbUtils.queryFirstRow(context,
						"Select count(*) as cuenta "
								+ " FROM  "
								+ context.getString(R.string.TABLA_DOCUMENTOS_PREGUNTAS)
								+ " pp "
								+ " WHERE IdDocumento = "
								+ toSqlLiteral(respuesta.getString("IdDocumento"))
								+ "  AND ((IfNull(SI,0) = 1) || (IfNull(NO,0) = 1) || (IfNull(NA,0) = 1)) ");	
			// In SQLite || joins the three 0/1 results as text, such as "010", which reads as the
			// number 10 and is true. "000" is false, so the test acts as OR.
			int numAntes = (Integer)row.getRaw("cuenta");
			if (numAntes == 0) {
				// Registramos fecha y hora
				DbUtils.executeScript(context, "UPDATE "
						+ context.getString(R.string.TABLA_DOCUMENTOS)
						+ "  SET FechaPrimeraRespuesta = "
						+ toSqlLiteral(getCurrentTimestamp()) + " "
						+ " WHERE IDDocumento = " + toSqlLiteral(respuesta.getString("IdDocumento")));
				respuesta.put("FechaPrimeraRespuesta", getCurrentTimestamp());
			}
		}
	}

    // Recalcula la documentación del documento: guarda la actual en la tabla de borrados y vuelve a
    // insertar la que corresponde a su codigo Postal, DEL, DN y codigo Pais
    public static void refreshDocumentacion(Context context,
                                            String idDocumento,
                                            String cp, String del,
                                            String dn,
                                            String idPaisDocumento) {

        // Copies the current links into the documentation delete table, skipping pairs already
        // there, before they are removed.
        String scriptAux = "INSERT INTO " + context.getString(R.string.TABLA_DOCUMENTOS_DOCUMENTACION_DELETE) +
                "  (IdDocumento, IdDocumentacion)                             " +
                " SELECT d.IdDocumento, d.IdDocumentacion                                                               " +
                " FROM " + context.getString(R.string.TABLA_DOCUMENTOS_DOCUMENTACION) + " d                             " +
                " WHERE d.IdDocumento = " + sqlLiteral(idDocumento) + " " +
                " AND NOT EXISTS (Select dd.IdDocumentacion                                                                                                                     " +
                "                       FROM " + context.getString(R.string.TABLA_DOCUMENTOS_DOCUMENTACION_DELETE) + " dd  " +
                "                       WHERE dd.IdDocumento = d.IdDocumento and dd.IdDocumentacion = d.IdDocumentacion)  ";

        DbUtils.executeScript(context, scriptAux);

        // All documentation links of the document are removed before the new set is inserted.
        scriptAux = "DELETE FROM " + context.getString(R.string.TABLA_DOCUMENTOS_DOCUMENTACION) + " " +
                " WHERE IdDocumento = " + sqlLiteral(idDocumento) + " ";

        DbUtils.executeScript(context, scriptAux);

        // Blank codes become "-" so they cannot match blank CP, DEL or DN columns through the
        // equality test or empty list items.
        if (cp.equals("")) {
            cp = "-";
        }
        if (dn.equals("")) {
            dn = "-";
        }
        if (del.equals("")) {
            del = "-";
        }

        // A code matches comma lists at the start, middle or end, or the whole value. CP "12"
        // matches "12", "12,15", "3,12,15" and "3,12" but not "112".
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
                " ((CP Like " + sqlLiteral(cp + ",%") + " or CP LIKE " + sqlLiteral("%," + cp + ",%") + " OR CP LIKE " + sqlLiteral("%," + cp) + " OR CP = " + sqlLiteral(cp) + ") " +
                " OR (DEL Like " + sqlLiteral(del + ",%") + " or DEL LIKE " + sqlLiteral("%," + del + ",%") + " OR DEL LIKE " + sqlLiteral("%," + del) + " OR DEL = " + sqlLiteral(del) + " ) " +
                " OR (DN Like " + sqlLiteral(dn + ",%") + " or DN LIKE " + sqlLiteral("%," + dn + ",%") + " OR " +
                "DN LIKE " + sqlLiteral("%," + dn) + " OR DN = " + sqlLiteral(dn) + " ))  " +
                "AND CASE IfNull(dd.CodPais,'')  WHEN '' THEN 'ES' ELSE dd.CodPais END = " + sqlLiteral(idPaisDocumento) + " ";

        DbUtils.executeScript(context, scriptAux);
    }

    // Borra de la tabla la fila cuya clave primaria coincide con la del registro
    public static boolean updateRecord(Entity item, String tableName, Context context) {

        // Deletes the row matching the item's primary key values. true means the key columns were
        // read and the delete ran. A delete failure gives false.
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
        // A failed key lookup leaves result false and skips the delete.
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
     * Counts mandatory empty fields and sets an error on each one. Only visible EditTexts named
     * "txt" + key and tagged OBLIGATORIO are checked. Encargado is skipped when SinEncargado is
     * set. A null item gives 0.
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

                        // Hidden sections are skipped, so their empty mandatory fields do not
                        // block saving.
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
     * Returns the Monday of the current week as yyyy-MM-dd. Monday gives 0 days back and Sunday
     * gives 6.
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

        // On Sunday 2021-07-25 the offset is -6, which gives 2021-07-19.
        dayOfWeek = dayOfWeek * -1;

        calendar.add(Calendar.DAY_OF_MONTH, dayOfWeek);
        Date weekStartDate = calendar.getTime();

        return dateFormat.format(weekStartDate);

    }

    /**
     * Formats milliseconds as mm:ss. Durations of an hour or more wrap: 3725000 ms gives "02:05".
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
         * Adds newly chosen PRPs, risks, tasks, EPIs, questions and options to an existing
         * document, skipping what is already linked. A failing step returns at once and keeps the
         * earlier steps.
         */
        public static void insertDocumentRelations(
        String idDocumento,
        String idsRiesgosPrincipales,
        String idsPrps,
        String idsTareas,
        Context context) {

        // One timestamp and location are shared by every row this call adds.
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

        // PRPs already on the document are excluded by NOT IN, so repeated calls add nothing
        // twice.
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

        // New tasks get Def = 1. Some inserts use DbUtils' shared database field, which the
        // getLocationString and earlier statements' context calls are expected to have opened.
        try {

        ArrayList<Entity> itemsTarea = DbUtils.queryRowList(context, scriptAux);
        if (itemsTarea != null) {

        for (Entity itemTarea : itemsTarea) {
        Entity dtItem = new Entity();

        dtItem.put("IdDocumento", idDocumento);
        dtItem.put("IdTarea", itemTarea.getRaw("IdTarea"));
        dtItem.put("FechaUpdate", fechaUpdate);
        dtItem.put("LocationUpdate", locationUpdate);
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

        // After the new EPIs, the update below sets IdPrp to -1 on existing questions that also
        // belong to any of the given PRPs, since they now come from more than one PRP.
        try {
        DbUtils.executeScript(DbUtils.database, scriptAux);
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

        // New questions are grouped as in createDocument: IdPrp is -1 when several PRPs share a
        // question, and the position is the lowest one. Questions already on the document are left
        // out.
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
        ArrayList<Entity> itemsAux = DbUtils.queryRowList(DbUtils.database, scriptAux);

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

        // Active options of the document's PRPs are added unselected, with existing option ids
        // left out.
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

        // Deletes, for each item, the row matching its primary key values. The WHERE builder is
        // cleared after each delete. true means the key columns were read and no delete failed.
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
     * Lists the approval fields present on the row, in a fixed order: VB states, VB values, then
     * Comentario. It returns null when none is present.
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
     * Returns the id pairs of the document's critical answers, with the same rule as
     * hasCriticalAnswers.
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

    /**
     * Shows the message, parsed as HTML, in a long snackbar. Errors while showing it are only
     * logged.
     */
    public static void showErrorSnackbar(View containerView,
                                         String message) {

        try {

            Snackbar.make(containerView, Html.fromHtml(message), Snackbar.LENGTH_LONG)
                    .setAction(containerView.getContext().getString(R.string.aceptar), null).show();

        }
        catch (Exception ex) {
            Log.e("ElecnorPRP", ex.getMessage(), ex);
        }
    }

    /**
     * Fills currentItems in place with newItems. A null currentItems only creates a local list, so
     * the caller sees no change. A null newItems just empties the list.
     */
    public static void replaceContents(EntityList currentItems, EntityList newItems) {

        if (currentItems == null) {
            currentItems = new EntityList();
        }

        currentItems.clear();

        if (newItems == null) {
            newItems = new EntityList();
        }

        currentItems.addAll(newItems);

    }

    /**
     * Deletes the internal file named in each item's Adjunto field.
     */
    public static void deleteAttachments(EntityList items, Context context) {

        for (Entity item : items) {

            context.deleteFile(item.getString("Adjunto"));

        }
    }

    /**
     * Reads the country's CargaInicial flag, with blank CodPais read as 'ES'. No row gives false.
     */
    public static boolean hasInitialLoad(String codPais, Context context) {

        Entity item = DbUtils.queryFirstRow(context,
                "SELECT " +
                        "CargaInicial " +
                        "FROM " + context.getString(R.string.TABLA_PAISES) +
                        " WHERE CASE IfNull(CodPais,'') WHEN '' THEN 'ES' ELSE CodPais END = " + sqlLiteral(codPais));

        return item != null ? item.isTrue("CargaInicial") : false;
    }

    /**
     * Quoted, comma-joined values of a field. Rows with SELEC count only when it is 1, and LOCK is
     * ignored.
     */
    public static String joinFieldValues(EntityList items, String name) {

        return buildQuotedValues(items, name, false);
    }

    /**
     * Shows an error snackbar with a red background and an underlined white action.
     */
    public static void showErrorSnackbarWithAction(View containerView,
                                                   String message,
                                                   String task,
                                                   View.OnClickListener action) {

        try {

            Snackbar snackbar = Snackbar.make(containerView, Html.fromHtml(message), Snackbar.LENGTH_LONG);
            snackbar.getView().setBackgroundResource(R.drawable.fondo_error_recto);

            snackbar.setAction(Html.fromHtml("<u>" + task + "</u>"), action);

            // Before Android 6.0 the colour is read without a theme, since the themed getColor
            // exists only from that version.
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
                snackbar.setActionTextColor(containerView.getResources().getColor(android.R.color.white));
            }
            else {
                snackbar.setActionTextColor(containerView.getContext().getResources().getColor(android.R.color.white, containerView.getContext().getTheme()));
            }

            snackbar.show();

        }
        catch (Exception ex) {
            Log.e("ElecnorPRP", ex.getMessage(), ex);
        }
    }

    /**
     * Keeps in listaPrincipal the rows that match listaAsignada and are selected, then adds copies
     * of assigned rows not yet there. Null arguments change only local variables.
     */
    public static void mergeSelected(EntityList listaPrincipal, EntityList listaAsignada) {

        if (listaPrincipal == null) {
            listaPrincipal = new EntityList();
        }

        if (listaAsignada == null) {
            listaAsignada = new EntityList();
        }

        EntityList itemsTmp = new EntityList();
        // Rows missing from listaAsignada, or present but not selected ("1"), are collected for
        // removal. Matching ignores SELEC.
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

        for (Entity selectedItem: itemsTmp) {
            listaPrincipal.remove(selectedItem);
        }
        itemsTmp.clear();

        // For example, principal {A selected, B} and assigned {A, C} leave principal as {A, copy
        // of C}.
        for (Entity selectedItem : listaAsignada) {
            if (!containsRecord(listaPrincipal, selectedItem,"SELEC") ) {
                Entity newSelectedItem = selectedItem.clone();
                listaPrincipal.add(newSelectedItem);
            }
        }

    }

    /**
     * Quotes a value as an SQL literal, the same as sqlLiteral.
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
        // Copies the document's questions whose type matches the option's question type into the
        // delete table, then deletes them, then asks the DrawerActivity to reload questions.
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
        tmp.append(" AND NOT EXISTS (SELECT * FROM ").append(context.getString(R.string.TABLA_DOCUMENTOS_PREGUNTAS_DELETE));
        tmp.append(" q ");
        tmp.append(" WHERE q.IdPregunta = dp.IdPregunta and q.IdDocumento = "+quote(docId)+")");

        String tmpDelete = " DELETE FROM "+context.getString(R.string.TABLA_DOCUMENTOS_PREGUNTAS)+" WHERE IdPregunta IN ( SELECT dp.IdPregunta";
        tmpDelete+=" FROM "+context.getString(R.string.TABLA_DOCUMENTOS_PREGUNTAS)+" dp INNER JOIN "+context.getString(R.string.TABLA_PREGUNTAS);
        tmpDelete+=" pp  ON pp.IdPregunta = dp.IdPregunta  INNER JOIN "+context.getString(R.string.TABLA_PRPS_OPCIONES);
        tmpDelete+=" po  on po.IdTipoPregunta = pp.IdTipo  WHERE po.IdOpcion = "+quote(option)+" AND IdDocumento = "+quote(docId)+")";

        String sql = tmpQ+tmp.toString();
        // The archive insert runs before the delete, so the archived rows exist before the live
        // rows go.
        DbUtils.executeScript(context,sql);
        DbUtils.executeScript(context,tmpDelete);
        TaskParams task = new TaskParams();
        task.setAction("ACTUALIZAR_PREGUNTAS");
        DrawerActivity act = (DrawerActivity) context;
        act.onResult(task);

    }

    /**
     * CodPais from config. A missing config throws inside the try and gives "".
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
     * Joins quoted key values with commas: rows {Id:3, SELEC:1} and {Id:5, SELEC:0} give "'3'".
     * With skipLocked, rows with LOCK 1 are skipped. Rows without SELEC are always included.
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
     * Requests every missing permission among phone state, coarse location, storage, audio and
     * fine location. It returns whether all were granted at call time. Before Android 6.0 it
     * returns true.
     */
    public static boolean checkAndRequestPermissions(Activity activity, final int PERMISSION_ALL) {
        boolean granted = true;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            int phoneState = activity.checkSelfPermission(Manifest.permission.READ_PHONE_STATE);
            granted = granted && (phoneState != -1);
            int coarseLocation = activity.checkSelfPermission(Manifest.permission.ACCESS_COARSE_LOCATION);
            granted = granted && (coarseLocation != -1);
            int writeStorage = activity.checkSelfPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE);
            granted = granted && (writeStorage != -1);
            int recordAudio = activity.checkSelfPermission(Manifest.permission.RECORD_AUDIO);
            granted = granted && (recordAudio != -1);
            int fineLocation = activity.checkSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION);
            granted = granted && (fineLocation != -1);
            // Denied permissions, with -1 being PERMISSION_DENIED, get consecutive indexes in a
            // fixed order. Denied coarse location and audio give
            // ["ACCESS_COARSE_LOCATION","RECORD_AUDIO"].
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
            // The request is asynchronous and answered in the activity's callback, so the returned
            // value does not reflect the user's choice.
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
        // false means at least one permission was missing when checked.
        return granted;
    }


    /**
     * Empties the permissions-structure table, then loads the given rows with syncTable, which
     * also stamps the table's pull sync.
     */
    public static void reloadPermissionStructure(EntityList rows,Context context){
        String tableName = context.getString(R.string.TABLA_PERMISOS_ESTRUCTURA);
        String sqlClean = "DELETE FROM "+tableName+";";
        DbUtils.executeScript(context,sqlClean);
        syncTable(context,rows,tableName,true);

    }


    /**
     * Unlinks a PRP from a document together with its questions, archiving both in their delete
     * tables first, and then reloads questions.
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

        // Questions whose IdPrp is -1 (shared by several PRPs) do not match this PRP's id and stay
        // on the document.
        DbUtils.executeScript(context,upsPrp.toString());
        DbUtils.executeScript(context,delPrp.toString());
        DbUtils.executeScript(context,upsPregDel.toString());
        DbUtils.executeScript(context,delPreg.toString());
        TaskParams task = new TaskParams();
        task.setAction("ACTUALIZAR_PREGUNTAS");
        DrawerActivity act = (DrawerActivity) context;
        act.onResult(task);

    }


    /**
     * The row's CodPais, or config's when the row's is empty. A null row gives "".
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


    /**
     * String.valueOf of the value, or "" for null.
     */
    public static String nullToEmpty(Object value) {
        if (value != null) return String.valueOf(value);
        return "";
    }


    /**
     * Delegates to checkAndRequestPermissions with the same request code.
     */
    public static boolean requestAppPermissions(DrawerActivity activity, int requestCode) {
        return checkAndRequestPermissions(activity, requestCode);
    }


    /**
     * Updates a table row with the row's values, limited to the table's real columns. It returns
     * the count of updated rows, or 0 on failure or with a null context.
     */
    public static int updateTableRow(Entity row, String tableName, Context context, boolean allowNullEmpty) {
        int rowsUpdated = 0;
        if (context == null) return rowsUpdated;
        StringBuilder condition = new StringBuilder();
        SQLiteDatabase db = DbUtils.getDatabase(context, context.getString(R.string.BDName));
        try {
            ArrayList<String> pkColumns = DbUtils.getPrimaryKeyColumns(db, tableName);
            Entity tableInfo = new Entity();
            tableInfo.loadFromDatabase(context, "Select * from " + tableName + " Where 1=2");
            // mergeRows leaves tableInfo with only the columns present in both, holding the row's
            // values, so extra row fields never reach the UPDATE.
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


    /**
     * Binds every field of the row to views with no fields ignored.
     */
    public static void fillViews(Activity activity, View view, Entity row, Context context) {
        ArrayList<String> ignoreFields = new ArrayList<>();
        bindRowToViews(activity, view, row, context, ignoreFields);
    }


    /**
     * Country of the stored document. A missing document, or one without a country, falls back to
     * config's.
     */
    public static String getDocumentCodPais(String docId, Context context) {
        String sql = "SELECT * FROM " + context.getString(R.string.TABLA_DOCUMENTOS) + " WHERE IdDocumento = " + quote(docId);
        Entity row = DbUtils.queryFirstRow(context, sql);
        return getCodPaisFromRow(row, context);
    }


    /**
     * Lists, comma-separated, the tables from TABLAS_DOCUMENTO_DELETE that hold rows.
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
     * Upserts a script's rows through a temporary copy of the table. It fills "<tabla>_tmp",
     * deletes the matching primary keys from the real table, runs the script on the real table,
     * then drops the copy.
     */
    public static void rebuildTable(Context context,String tabla,String sql){
        String ddlTable = DbUtils.getTableSql(tabla,context);
        String nombreNuevaTabla = tabla+"_tmp";
        String sqlTmp = sql.replace("INSERT INTO "+tabla,"INSERT INTO "+nombreNuevaTabla);
        sqlTmp = sqlTmp.replace("insert into "+tabla,"insert into "+nombreNuevaTabla);
        // The DDL rename expects the table name in square brackets, and the insert rename covers
        // only upper-case or lower-case INSERT INTO. Statements in sql are separated by "##".
        ddlTable = ddlTable.replace("["+tabla+"]","["+nombreNuevaTabla+"]");
        DbUtils.executeScript(context,"DROP TABLE "+nombreNuevaTabla);
        DbUtils.executeScript(context,ddlTable);
        DbUtils.executeScriptWith(context,sqlTmp,"##");

        // Rows whose keys appear in the temp copy are deleted first, so re-inserting them cannot
        // clash with existing keys.
        ArrayList<String> keys = DbUtils.getPrimaryKeyColumns(context,tabla);
        if(keys!=null){
            String where = "";
            for(String K:keys){
                where+=(where.length()>0?" AND ":"")+tabla+"."+K+" = "+nombreNuevaTabla+"."+K;
            }
            DbUtils.executeScript(context,"DELETE FROM "+tabla+" WHERE EXISTS    (Select * from "+nombreNuevaTabla+" WHERE "+where+" )");
        }

        // The original script now runs on the real table, and the copy is dropped.
        DbUtils.executeScriptWith(context,sql,"##");
        DbUtils.executeScript(context,"DROP TABLE "+nombreNuevaTabla);

    }


    /**
     * Updates the rows that match where, or inserts the row when none match. The boolean is passed
     * through to DbUtils.
     */
    public static void saveRow(Context context,Entity row,String tabla,String where,boolean secondaryAddress){
        SQLiteDatabase db = DbUtils.getDatabase(context,context.getString(R.string.BDName));

        boolean exists = DbUtils.hasRecords(tabla,where,context);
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
            // Columns in the ignore list are skipped.
            if(ignore.contains(column)){
                continue;
            }

            //EDIT TEXT
            try{
                int controlId = 0;
                if(activity!=null) {
                    // The id is "txt" + column with ñ turned into n. The activity is used when
                    // there is one, otherwise the view. A null value shows "".
                    controlId = activity.getResources().getIdentifier("txt" + column.replace("ñ", "n").replace("Ñ", "N"), "id", context.getPackageName());
                }else if(view!=null){
                    controlId = view.getResources().getIdentifier("txt" + column.replace("ñ", "n").replace("Ñ", "N"), "id", context.getPackageName());
                }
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
                // The same column is then bound to a TextView with id "tv" + column, so one field
                // can fill both kinds of control.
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


    /**
     * Country code, such as "ES", from geocoding the current position. "" when there is no fix or
     * no code.
     */
    public static String getCodPaisSession(Context context){
        String codPais = "";
        try{
            codPais = AppUtils.getCurrentAddress(context).getString("CodPais");
        }catch (Exception e){
            logException(e,context);
        }
        return codPais;
    }


    /**
     * Lists, comma-separated, the tables from TABLAS_CON_DOCUMENTOS that have pending file
     * uploads.
     */
    public static String getDocumentTables(Context context){
        StringBuilder sb = new StringBuilder();
        String[] tables = context.getString(R.string.TABLAS_CON_DOCUMENTOS).split(",");
        int index = 0;
        for(String tabla:tables){
            if(hasPendingFileUploads(tabla,context)){
                sb.append((index==0?"":","));
                sb.append(tabla);
                index++;
            }
        }
        return sb.toString();
    }


    /**
     * Appends a WHERE on dd.IdDocumento to AppConstants.DOCUMENTS_QUERY. That query must expose
     * alias dd and end where a WHERE can follow.
     */
    public static Entity getDocumentRow(String idDoc,Context context){
        StringBuilder sb = new StringBuilder();
        sb.append(AppConstants.DOCUMENTS_QUERY);
        sb.append(" Where dd.IdDocumento = ").append(quote(idDoc));
        return DbUtils.queryFirstRow(context,sb.toString());

    }


    /**
     * Updates by primary key values when the row exists, otherwise inserts it. Update failures are
     * logged only.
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
     * Maps the client's padded AS400 number to an internal id. The result is true only when that
     * id is "1".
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
     * The package's versionCode as text, or "" when the lookup fails.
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


    /**
     * Lists, comma-separated, the tables from TABLAS_CON_IMAGENES with photos pending push.
     */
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
        // The Input saved for a question in a given document, or "". createDocument uses it to
        // carry answers over from the previous document.
        Entity row = DbUtils.queryFirstRow(context,"Select Input from "+context.getString(R.string.TABLA_DOCUMENTOS_PREGUNTAS)+" Where IdPRegunta = "+quote(idPregunta)+" and IdDocumento = "+quote(idDocumento));
        return row!=null ? row.getString("Input") : "";
    }


    /**
     * Upserts each row by primary key, then stamps the table's pull sync. If the key lookup fails
     * the WHERE stays empty.
     */
    public static void syncTable(Context context,EntityList list,String tabla,boolean secondaryAddress){
        SQLiteDatabase db = DbUtils.getDatabase(context,context.getString(R.string.BDName));
        StringBuilder whereBuilder = new StringBuilder();
        StringBuilder keysBuilder = new StringBuilder();
        try{
            ArrayList<String> keys = DbUtils.getPrimaryKeyColumns(db,tabla);
            if(keys!=null){
                for(String columnName:keys){
                    // Builds a template such as IdDocumento='@IdDocumento'  AND
                    // IdPregunta='@IdPregunta', which replaceTags fills with each row's values.
                    whereBuilder.append(whereBuilder.length()==0?"":" AND ").append(columnName).append("='@").append(columnName).append("' ");
                    keysBuilder.append((keysBuilder.length()==0?"":",")).append(columnName);
                }
            }
        }catch (Exception e){
            logException(e,context);
        }

        // Each row is updated when a match exists and inserted otherwise. An update failure is
        // toasted, and the loop continues.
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


    /**
     * Counts the document's PRP links whose description matches DESCARGOS-REPOSICI%N, with %
     * covering the accented letter. Errors give false.
     */
    public static boolean hasDescargosReposicion(String idDocumento,Context context){
        boolean exists = false;
        String sql = "Select COUNT(*) as cuenta  from " +
                context.getString(R.string.TABLA_DOCUMENTOS_PRPS)+" dprp " +
                " inner join "+context.getString(R.string.TABLA_PRPS)+" prp " +
                " on dprp.IdPrp = prp.IdPrp " +
                " Where IdDocumento = "+quote(idDocumento)+" " +
                " and UPPER(prp.Descripcion) like 'DESCARGOS-REPOSICI%N'";
        try {
            Entity rowTmp = DbUtils.queryFirstRow(context,sql);
            exists = !rowTmp.getString("cuenta").equals("0");
        }catch (Exception e){
            logAndToastError(e,context);
        }
        return exists;
    }


    /**
     * Count of document rows for the id as DbUtils.countRows returns it, or 0 on failure.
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

    /**
     * True when the document's JT is non-empty and equals the current user's DNI.
     */
    public static boolean isCurrentWorkChief(Entity document, Context context) {

        String myDni = UserSession.getDni(context);
        if (document != null && !isNullOrEmpty(document.getRaw("IdJefeTrabajo")) && !isNullOrEmpty(myDni)) {
            return document.getRaw("IdJefeTrabajo").toString().equals(myDni);
        }

        return false;
    }

    /**
     * Like queryChangedRecords but for Pdf columns and the document-file push table. It returns
     * null without Pdf columns.
     */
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

            sqlCondition.append(
                    isFirst
                            ? " "
                            : " OR "
            );
            sqlCondition.append(table);
            sqlCondition.append(".FechaUpdate");
            sqlCondition.append(photoField);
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


    /**
     * True when any photo or signature file of the table, visible to the user's role, changed
     * since its last push. The alias-per-column joins match queryChangedRecords.
     */
    public static boolean hasPendingPhotos(String table, Context context) {

        ArrayList<String> photoCols = getImageFileNamesOfTable(table, context);
        if (photoCols == null) return false;

        int i = 1;

        StringBuilder sqlJoin = new StringBuilder();
        StringBuilder sqlCondition = new StringBuilder();
        boolean isFirst = true;
        // Each column joins its own alias, and the test falls back to '1900-01-01' for a file
        // never pushed.
        for (String photoField : photoCols) {
            sqlJoin.append(" LEFT JOIN ");
            sqlJoin.append(context.getString(R.string.TABLA_PUSH_SINC_ARCHIVO_FOTO));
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

        if (firstEntity == null) return false;

        if (Integer.parseInt(firstEntity.getString("Cuenta")) > 0)
            return true;
        else
            return false;
    }


    /**
     * Sets the header-updating flag on the listed documents. listDocuments must be an SQL list
     * such as '1','2', as buildQuotedValues produces.
     */
    public static void setHeaderUpdating(String listDocuments, boolean isUpdating, Context context) {

        try {

            String query = "UPDATE " + context.getString(R.string.TABLA_DOCUMENTOS) + " SET " +
                    "ActualizandoCabecera = " + (isUpdating ? "1" : "0") +
                    " WHERE IdDocumento in (" + listDocuments + ")";

            DbUtils.executeScript(context, query);

        } catch (Exception e) {
            logException(e, context);
        }
    }

    /**
     * Records now as the photo push time of a table, updating or inserting the row.
     */
    public static void updatePhotoSyncLog(String tableName, Context context) {

        if (context == null) return;
        SQLiteDatabase database = DbUtils.getDatabase(context, context.getString(R.string.BDName));
        String dbTableUpdate = context.getString(R.string.TABLA_PUSH_SINC_FOTOS);

        Entity recordVals = new Entity();
        recordVals.put("Tabla", tableName);
        recordVals.put("Fecha", getCurrentTimestamp());
        if (DbUtils.recordExists(dbTableUpdate, recordVals, context)) {
            DbUtils.updateRecordWith(dbTableUpdate, "Tabla = " + sqlLiteral(tableName), recordVals, database, context, false);
        } else {
            DbUtils.insertRow(dbTableUpdate, recordVals, database, context);
        }
    }

    /**
     * True when the JT id of jt equals the dni field on document, and the document id is set.
     */
    public static boolean isSameWorkChiefDni(Entity document, Entity jt, Context context) {

        if (!isNullOrEmpty(document.getRaw("IdDocumento")) && !isNullOrEmpty(jt.getRaw("IdJefeTrabajo")) && !isNullOrEmpty(document.getRaw("dni"))) {
            return jt.getRaw("IdJefeTrabajo").toString().equals(document.getRaw("dni").toString());
        }

        return false;
    }

    /**
     * The user's recoverable documents approved by the JT today, without main risk '1', with the
     * latest approval first. null on failure.
     */
    public static EntityList queryPermitsPendingApproval(Context context) {

        EntityList result = null;
        try {

            // The returned filter is not used; only the query below defines the list.
            buildDocumentFilter(context, "dd", false, false);
            result = DbUtils.queryRowList(context,
                    "Select * from (" + AppConstants.DOCUMENTS_QUERY + ") dd " +
                            " Where IdJefeTrabajo = " + sqlLiteral(UserSession.getDni(context)) + " " +
                            buildFilterClause(context, context.getString(R.string.TIPO_CONSULTA_RECUPERACION_PERMISOS)) +
                            " and strftime('%Y-%m-%d',dd.VB_JefeTrabajo) = '" + formatCurrentDate("yyyy-MM-dd") + "' " +
                            " And not exists " +
                            "(Select dr.IdDocumento from " + context.getString(R.string.TABLA_DOCUMENTOS_RIESGOS_PRINCIPALES) + " dr Where dr.IdDocumento = dd.IdDocumento and dr.IdRiesgoPrincipal = '1') " +
                            "ORDER BY strftime('%Y-%m-%d %H:%M',dd.VB_JefeTrabajo) DESC ");
        } catch (Exception ex) {

            result = null;
            logAndToastError(ex, context);
        }


        return result;
    }

    /**
     * True when the table has at least one row. A null count row gives false.
     */
    public static boolean hasRows(String tablaBD, Context context) {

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

    /**
     * Records now as a table's push time. getPushSyncDate, getChangedRecords and hasChangesSince
     * read it.
     */
    public static void updateSyncLog(String tableName, Context context) {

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

    /**
     * True when the document's JT is also its encargado and that person is the current user.
     */
    public static boolean isCurrentEncargado(Entity document, Context context) {

        if (document == null) return false;
        if (context == null) return false;
        return document.getString("IdJefeTrabajo").equals(document.getString("IdEncargado")) &&
                UserSession.getDni(context).equals(document.getString("IdEncargado"));
    }

    /**
     * JT users get their own documents that are not fully local. Encargados get other chiefs'
     * documents plus their own non-local ones. Every other role gets the input unchanged. null is
     * returned when nothing qualifies.
     */
    public static EntityList filterByRole(EntityList documents, Context context) {

        boolean isJt = UserSession.isJt(context);
        boolean isEncoder = UserSession.isEncoder(context);
        String myDni = UserSession.getDni(context);
        EntityList list = null;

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
            return documents;
        }

        return list;
    }

    /**
     * True when rows visible to the user's role changed since the table's last push.
     */
    public static boolean hasChangesSince(String tableName, Context context) {

        DbUtils.getDatabase(context, context.getString(R.string.BDName));

        String dateSinc = getPushSyncDate(tableName, context);
        Entity firstEntity = null;

        // Tables without a FechaUpdate column cannot be compared and always report no changes.
        boolean isJunctionTable = !DbUtils.getTableColumns(context, tableName).contains("FechaUpdate");

        try {
            if (!isJunctionTable) {

                if (UserSession.isJt(context)) {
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

    /**
     * Sets or clears CabeceraActualizada on the listed documents, given as an SQL list.
     */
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

    /**
     * Writes the build's version literal into config, creating the config when absent.
     * needsDatabaseReset and dropObsoleteTables compare against it later.
     */
    public static void storeAppVersion(Context mContext) {

        Entity config = ConfigHelper.getConfig(mContext);

        if (config == null)
            config = new Entity();

        config.put("Version", "202100722");
        ConfigHelper.saveConfig(config, mContext);
    }

    /**
     * True when the document's JT is also its JO and that person is the current user.
     */
    public static boolean isCurrentJefeObra(Entity document, Context context) {

        if (document == null) return false;
        if (context == null) return false;
        return document.getString("IdJefeTrabajo").equals(document.getString("IdJefeObra")) &&
                UserSession.getDni(context).equals(document.getString("IdJefeObra"));
    }

    /**
     * Resource names cannot contain hyphens, so "ic-warning" is looked up as "ic_warning". 0 means
     * not found.
     */
    public static int getDrawableId(Context mContext, String iconName) {

        int drawableId = 0;
        try {

            drawableId = mContext.getResources().getIdentifier(iconName.replace("-", "_"), "drawable", mContext.getPackageName());

        } catch (Exception ex) {
            logException(ex, mContext);
        }

        return drawableId;
    }

    /**
     * 17-digit local timestamp down to milliseconds, such as 20210722103005123.
     */
    public static String getTimestamp() {

        SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMddHHmmssSSS");
        return sdf.format(Calendar.getInstance().getTime());
    }

    /**
     * Sets the country's CargaInicial flag, with blank CodPais rows read as 'ES'.
     */
    public static void setCountryInitialLoad(String codPais, boolean isInitialLoad, Context context) {

        String query = "UPDATE " + context.getString(R.string.TABLA_PAISES) + " set " +
                "CargaInicial = " + (isInitialLoad ? "1" : "0") +
                " WHERE CASE IfNull(CodPais,'') WHEN '' THEN 'ES' ELSE CodPais END = " + sqlLiteral(codPais);

        DbUtils.executeScript(context, query);
    }

    /**
     * Prepares a row's Pdf fields for push. Files not changed since their last push are removed,
     * and the rest are replaced with their Base64 content.
     */
    public static void fillRecordFields(Entity e, Context context, String table) {

        ArrayList<String> photoFields = getPdfFileNames(e, context);
        if (photoFields == null) return;
        if (photoFields.size() == 0) return;

        // Quitar los documentos ya sincronizados despues de su ultima actualizacion
        for (String photoField : photoFields) {

            // A file is dropped when its FechaUpdate<field> is older than its push date:
            // 20210722090000 against 20210722100000 removes it.
            String fecha_update_field = "FechaUpdate" + photoField;
            if (e.getKeys().contains(fecha_update_field) && !isNullOrEmpty(e.getRaw(fecha_update_field)) && !isNullOrEmpty(e.getRaw(photoField))) {

                String fileName = e.getRaw(photoField).toString();
                String sincDate = getPhotoSyncDate(table, fileName, context);

                if (dateStringToLong(e.getRaw(fecha_update_field).toString()) < dateStringToLong(sincDate)) {

                    e.removeField(photoField);
                }
            }
        }


        // The list is rebuilt, because fields may have been removed. An empty file name stays "".
        photoFields = getPdfFileNames(e, context);
        if (photoFields == null) return;
        if (photoFields.size() == 0) return;

        // Rellenar campos con sus documentos correspondientes
        for (String photoField : photoFields) {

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

    /**
     * Counts the document's main risks matching MANIPULACI%N DE CARGAS, with % covering the
     * accented letter. Errors give false.
     */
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
            manualHandlingRisk = !firstResult.getString("cuenta").equals("0");


        } catch (Exception ex) {
            logAndToastError(ex, context);
            manualHandlingRisk = false;
        }

        return manualHandlingRisk;
    }

    /**
     * Returns, as rows, the missing mandatory EPIs that hasMissingEpis only counts. Quotes in the
     * id are doubled.
     */
    public static EntityList queryMissingEpis(String docId, Context context) {

        String query =
                " SELECT IdDocumento, IdEpiEPc, SELEC, Codigo FROM (  SELECT IdDocumento, IdEpiEpc, Presente, Descripcion,  CASE Manual WHEN 0 THEN Codigo WHEN '' THEN Codigo  ELSE '' END as Codigo,  Tipo, IfNull(Presente,0) as SELEC, Manual, Error,IdCliente,CASE IfNull(IdCliente,'') WHEN '' THEN '' ELSE 'C' END as EpiCliente FROM  (  SELECT de.IdDocumento, de.IdEpiEpc, ee.Descripcion, de.Presente, min(Prioridad) Prioridad, IfNull(de.Manual,0) Manual, Error, de.IdCliente  FROM DocumentosPRPsEPIsEPCs de  INNER JOIN DocumentosPRPsPRPs dt on dt.IdDocumento = de.IdDocumento  INNER JOIN EPIsEPCs ee ON ee.IdEpiEpc = de.IdEpiEpc  LEFT JOIN PRPsEPIsEPCs AS te ON te.IdEPIsEPCs = Ifnull(de.IdEpiEpc,te.IdEPIsEPCs) AND te.IdPRP = IfNull(dt.IdPRP, te.IdPRP)  LEFT JOIN TiposEPIsEPCs tt ON tt.IdTipo = IfNull(te.IdTipo,4)  WHERE  IfNull(ee.Activo,0) = 1        and IfNull(de.IdCliente,'')=''        and de.IdDocumento = '"
                        + docId.replace("'", "''")
                        + "'  GROUP BY de.IdDocumento, de.IdEpiEpc, ee.Descripcion, de.Presente, de.Manual, Error, de.IdCliente  UNION  SELECT  de.IdDocumento, de.IdEpiEpc, ee.Descripcion, de.Presente, min(Prioridad) Prioridad, IfNull(de.Manual,0) Manual, Error, de.IdCliente                  FROM DocumentosPRPsEPIsEPCs de                      INNER JOIN EPIsEPCs ee ON ee.IdEpiEpc = de.IdEpiEpc                     INNER JOIN ClientesEPIsEPCs  cee on cee.IdCliente = de.IdCliente                     LEFT JOIN TiposEPIsEPCs tt ON tt.IdTipo = IfNull(cee.IdTipo,4)                       WHERE  IfNull(ee.Activo,0) = 1                                  and de.IdDocumento = '"
                        + docId.replace("'", "''")
                        + "'                        GROUP BY de.IdDocumento, de.IdEpiEpc, ee.Descripcion, de.Presente, de.Manual, Error, de.IdCliente  ) ee  INNER JOIN TiposEPIsEPCs tt ON IfNull(tt.Prioridad,1) = IfNull(ee.Prioridad,1)  ) q   WHERE SELEC = 0 and Codigo = 'O'";

        EntityList result = DbUtils.queryRowList(context, query);

        return result;
    }

    // Devuelve una cadena con los riesgos principales de un informe
    public static String getRiskDescriptions(String IdDocumento, Context context) {
        // Builds a summary: each main risk upper-cased on its own line, then the PRPs joined by "
        // / ". For example, "RISK A\nRISK B\nP1 / P2". A null context gives "".
        if (context == null) {
            return "";
        }
        StringBuilder result = new StringBuilder();

        SQLiteDatabase db;
        String sql;

        db = DbUtils.getDatabase(context, context.getString(R.string.BDName));
        ArrayList<Entity> listaRP = null;
        ArrayList<Entity> listaPrp = null;

        sql = "select " +
                " CASE IFNULL(rri.Descripcion, '') " +
                " WHEN '' THEN rr.Descripcion " +
                " ELSE rri.Descripcion " +
                " END as " +
                " Descripcion " +
                " FROM " + context.getString(R.string.TABLA_RIESGOS_PRINCIPALES) + " rr " +
                " LEFT JOIN " + context.getString(R.string.TABLA_RIESGOS_PRINCIPALES_IDIOMAS) + " rri " +
                " ON rri.IdRiesgo = rr.IdRiesgo " +
                " and rri.IdIdioma = " + sqlLiteral(getCountryCode()) + " " +
                " INNER JOIN " + context.getString(R.string.TABLA_DOCUMENTOS_RIESGOS_PRINCIPALES) + " dr " +
                " ON rr.IdRiesgo = dr.IdRiesgoPrincipal " +
                " WHERE IdDocumento = " + sqlLiteral(IdDocumento);
        try {
            listaRP = DbUtils.queryRowList(db, sql);
        } catch (Exception ex) {
            AppUtils.logAndToastError(ex, context);
        }

        sql = "Select " +
                " CASE IFNULL(prpi.Descripcion,'') " +
                " WHEN '' THEN prp.Descripcion " +
                " ELSE prpi.Descripcion " +
                " END as Descripcion " +
                " FROM " + context.getString(R.string.TABLA_PRPS) + " prp " +
                " LEFT JOIN " + context.getString(R.string.TABLA_PRPS_IDIOMAS) + " prpi " +
                " ON prpi.IdPRp = prp.IdPrp " +
                " and prpi.IdIdioma = " + sqlLiteral(getCountryCode()) + " " +
                " INNER JOIN " + context.getString(R.string.TABLA_DOCUMENTOS_PRPS) + " doc " +
                " ON prp.IdPrp = doc.IdPrp " +
                " WHERE IdDocumento = " + sqlLiteral(IdDocumento);
        try {
            listaPrp = DbUtils.queryRowList(db, sql);
        } catch (Exception ex) {
            AppUtils.logAndToastError(ex, context);
        }

        // Translations for the device country replace the base descriptions when they are
        // non-empty.
        if (listaRP != null) {
            for (Entity entity : listaRP) {
                result.append(entity.getRaw("Descripcion").toString().toUpperCase());
                result.append("\n");
            }
        }
        if (listaPrp != null) {
            boolean isFirstPRP = true;
            for (Entity entity : listaPrp) {
                result.append(isFirstPRP ? "" : " / ");
                result.append(entity.getRaw("Descripcion").toString());
                isFirstPRP = false;
            }
        }
        return result.toString();
    }


    /**
     * Pone el código de país en config
     */
    public static void setCountryCode(String value, Context context) {
        // Stores CodPais in config. Without a config nothing is saved.
        Entity config = ConfigHelper.getConfig(context);
        if (config == null)
            return;
        config.put("CodPais", value);
        ConfigHelper.saveConfig(config, context);
    }

    /**
     * Quita de la entidad las fotos cuya fecha de modificación es anterior a la fecha
     * de la última sincronización y convierte las restantes a base64
     */
    public static void applyFechaUpdates(Entity entity, Context context, String AppFechaUpdate) {
        // AppFechaUpdate is the table name used to look up each photo's push date.
        ArrayList<String> listaFotos = getImageFileNames(entity, context);
        if (listaFotos == null)
            return;
        if (listaFotos.size() == 0)
            return;
        for (String foto : listaFotos) {
            String FechaUpdate = "FechaUpdate" + foto;
            if (entity.getKeys().contains(FechaUpdate)) {
                // para que no compare cadenas vacías
                if (isNullOrEmpty(entity.getRaw(FechaUpdate)))
                    continue;
                // para que no compare fotos vacías
                if (isNullOrEmpty(entity.getRaw(foto)))
                    continue;
                // A photo whose FechaUpdate is older than its last push is removed, so the UPDATE
                // leaves it untouched. The remaining photos are sent as Base64.
                String dateLastSincro = getPhotoSyncDate(AppFechaUpdate, entity.getRaw(foto).toString(), context);
                if (dateStringToLong(entity.getRaw(FechaUpdate).toString()) <
                        dateStringToLong(dateLastSincro)) {
                    // Se quita del entity para que en el UPDATE no se modifique
                    entity.removeField(foto);
                }
            }
        }

        // convertir cada una de las fotos a cadena base64, para poder guardarlas como campo
        ArrayList<String> listaFicherosIn = getImageFileNames(entity, context);
        if (listaFicherosIn == null)
            return;
        if (listaFicherosIn.size() == 0)
            return;

        for (String foto : listaFicherosIn) {
            String fotobase64 = "";
            try {
                if (!isNullOrEmpty(entity.getRaw(foto))) {
                    fotobase64 = encodeFileBase64(entity.getRaw(foto).toString(), context);
                }
            } catch (Exception ex) {
                logAndToastError(ex, context);
            }
            entity.put(foto, fotobase64);
        }
    }

    /**
     * Comprueba si el documento tiene enlaces con alguno de un conjunto fijo de prps
     */
    public static boolean hasPrpLinks(Entity entity, Context context) {
        // Counts the document's links to a fixed list of PRP ids, with identifier case ignored by
        // SQLite. Any link gives true.
        boolean result = false;
        Entity linksPrp = DbUtils.queryFirstRow(context,
                "SELECT Count(*) as cuenta " +
                        "FROM DocumentosPRPsPRps dp " +
                        "WHERE dp.IdDocumento = " + sqlLiteral(entity.getString("IdDocumento")) +
                        "  AND dp.IdPrp in (1,2,3,61,62,63,68,69,70,75,76,79,80,82,83,85,86,87,91,93,94,95,98,99,100,102,106)");
        if (linksPrp != null) {
            result = !linksPrp.getString("cuenta").equals("0");
        }
        return result;
    }

    /**
     * Reads the country's ErrorCargaInicial flag, with blank CodPais read as 'ES'. No row gives
     * false.
     */
    public static boolean hasInitialLoadError(String CodPais, Context mContext) {
        boolean result = false;
        Entity errorCargaInicial = DbUtils.queryFirstRow(mContext,
                "SELECT ErrorCargaInicial " +
                        "FROM " + mContext.getString(R.string.TABLA_PAISES) + " WHERE " +
                        "CASE IfNull(CodPais,'') " +
                        "WHEN '' THEN 'ES' " +
                        "ELSE CodPais END = " + sqlLiteral(CodPais)
        );
        if (errorCargaInicial != null)
            result = errorCargaInicial.isTrue("ErrorCargaInicial");
        return result;
    }

    /**
     * Sets the country's ErrorCargaInicial flag, with blank CodPais rows read as 'ES'.
     */
    public static void setInitialLoadError(String CodPais, boolean value, Context mContext) {
        String sql = "UPDATE " + mContext.getString(R.string.TABLA_PAISES) + " set ErrorCargaInicial = " + (value ? "1" : "0") +
                " WHERE CASE IfNull(CodPais,'') WHEN '' THEN 'ES' ELSE CodPais END = " + sqlLiteral(CodPais);
        DbUtils.executeScript(mContext, sql);
        return;
    }

    /**
     * The document's task names joined by "/", translated when a translation exists. A null
     * context gives "".
     */
    public static String getTaskNames(String IdDocumento, Context context) {
        StringBuilder result = new StringBuilder();
        if (context == null)
            return result.toString();
        ArrayList<Entity> taskList = DbUtils.queryRowList(context,
                "SELECT " +
                        "tt.IdTarea, " +
                        " CASE IFNULL(tti.Tarea,'') " +
                        " WHEN '' THEN tt.Tarea " +
                        " ELSE tti.Tarea " +
                        " END as Tarea " +
                        " FROM " + context.getString(R.string.TABLA_DOCUMENTOS_TAREAS) + " dt " +
                        " INNER JOIN " + context.getString(R.string.TABLA_TAREAS) + " tt " +
                        "   ON tt.IdTarea = dt.IdTarea " +
                        " LEFT JOIN " + context.getString(R.string.TABLA_TAREAS_IDIOMAS) + " tti" +
                        " ON tti.IdTarea = tt.Idtarea AND tti.IdIdioma = " + sqlLiteral(getCountryCode()) + " " +
                        " WHERE dt.IdDocumento = " + sqlLiteral(IdDocumento));
        if (taskList != null) {
            for (Entity rowTask : taskList) {
                result.append(result.length() == 0 ? "" : "/");
                result.append(rowTask.getRaw("Tarea"));
            }
        }
        return result.toString();
    }

    /**
     * Recursively enables or disables input controls. Only the exact listed classes are changed,
     * ids in the exclusion list are skipped, and excluded groups are still entered.
     */
    public static void setChildrenEnabled(boolean status, final View view, Context mContext, ArrayList<Integer> idsNoHabilitar) {
        final ViewGroup viewGroup = (ViewGroup) view;
        if (idsNoHabilitar == null)
            idsNoHabilitar = new ArrayList<>();
        for (int i = 0; i < viewGroup.getChildCount(); i++) {
            final View child = viewGroup.getChildAt(i);
            // Only groups that have children are entered. The ClassCastException catch covers a
            // cast that fails.
            try {
                if (child instanceof ViewGroup && ((ViewGroup) child).getChildCount() > 0) {
                    setChildrenEnabled(status, child, mContext, idsNoHabilitar);
                }
            } catch (ClassCastException e) {
                AppUtils.logException(e, mContext);
            }
            // se omiten las vistas cuyo id está en la lista de excluidas
            if (!idsNoHabilitar.contains(child.getId())) {
                // sólo se cambian los tipos de control de esta lista
                if (child.getClass().getName().equals(EditText.class.getName())
                        || child.getClass().getName().equals(AppCompatEditText.class.getName())
                        || child.getClass().getName().equals(IpkImageButton.class.getName())
                        || child.getClass().getName().equals(RadioGroup.class.getName())
                        || child.getClass().getName().equals(AppCompatRadioButton.class.getName())
                        || child.getClass().getName().equals(IpkImageView.class.getName())
                        || child.getClass().getName().equals(CheckBox.class.getName())
                        || child.getClass().getName().equals(androidx.appcompat.widget.AppCompatCheckBox.class.getName())
                        || child.getClass().getName().equals(Switch.class.getName())) {
                    {
                        child.setEnabled(status);
                    }

                }
            }
        }
    }

    /**
     * Convierte los adjuntos de uris a base64
     */
    public static void convertAttachments(EntityList adjuntos, Context context) {
        // Replaces each non-empty Adjunto file name with its Base64 content, read from internal
        // storage.
        for (Entity adjunto : adjuntos) {
            if (!isNullOrEmpty(adjunto.getRaw("Adjunto"))) {
                Uri uriAdjunto = Uri.fromFile(context.getFileStreamPath(adjunto.getString("Adjunto")));
                String cadenaAdjunto = ImageUtils.encodeFileToBase64(uriAdjunto);
                adjunto.put("Adjunto", cadenaAdjunto);
            }
        }
    }

    /**
     * Comprueba si el informe es un parte diario
     */
    public static boolean isDailyReport(String IdDocumento, Context context) {
        // True only when the document has exactly one main risk and it is a daily report.
        // isParteDiario checks only the first row.
        ArrayList<Entity> esParteDiario = DbUtils.queryRowList(context,
                "SELECT " +
                        " CASE IfNull(esParteDiario,'') " +
                        "   WHEN '' THEN '0' " +
                        " ELSE esParteDiario " +
                        " END as ParteDiario, * from " +
                        context.getString(R.string.TABLA_DOCUMENTOS_RIESGOS_PRINCIPALES) + " dr " +
                        " INNER JOIN " + context.getString(R.string.TABLA_RIESGOS_PRINCIPALES) +
                        " rr ON rr.IdRiesgo = dr.IdRiesgoPrincipal " +
                        " WHERE dr.IdDocumento = " + sqlLiteral(IdDocumento)
        );
        return ((esParteDiario != null)
                && esParteDiario.size() == 1 && esParteDiario.get(0).getString("ParteDiario").equals("1")
        );
    }

    /**
     * Devuelve la fecha actual con el formato que se le pase
     *
     * @param format formato de la fecha que se quiere obtener
     *               formato válido para TSQL es 'yyyy-MM-dd HH:mm:ss'
     */
    public static String formatCurrentDate(String format) {
        // Current local time formatted with the given pattern.
        SimpleDateFormat sdf = new SimpleDateFormat(format);
        Calendar calendar = Calendar.getInstance();
        String date = sdf.format(calendar.getTime());
        return date;
    }

    /**
     * Devuelve la última ubicación y su dirección de un documento
     */
    public static Entity getLastLocation(String IdDocumento, Context context) {
        // The document's stored last location and address, or null when the document is not found.
        Entity lastLocation = null;
        lastLocation = DbUtils.queryFirstRow(context,
                "Select UltimaUbicacion, " +
                        "DireccionUltimaUbicacion " +
                        "from " + context.getString(R.string.TABLA_DOCUMENTOS) +
                        " WHERE IdDocumento = " + sqlLiteral(IdDocumento) + " "
        );
        return lastLocation;
    }

    /**
     * Pushes stop from the service end hour set in Config (HoraFinServicio, "HH:mm") until
     * midnight. With no end hour stored, pushing is never disabled.
     */
    public static boolean isPushDisabled(Context context) {
        // Times compare as zero-padded HH:mm text. With end hour "20:00", 21:15 disables pushing
        // and 08:00 does not.
        Entity config = ConfigHelper.getConfig(context);
        String horaFin = config == null ? "" : config.getString("HoraFinServicio");
        return !isNullOrEmpty(horaFin) && getCurrentTimeHourMinute().compareTo(horaFin) >= 0;
    }

    /**
     * Inserts or updates the rows of a table's initial load, a JSON array like a table pull.
     */
    public static void importInitialLoad(Context context, String tabla, String json) throws IOException {
        // The JSON text is parsed as UTF-8 through JsonUtils. An unparsed list loads nothing.
        EntityList list = JsonUtils.parseJsonResponse(new java.io.ByteArrayInputStream(json.getBytes("UTF-8")), context);
        if (list != null)
            syncTable(context, list, tabla, true);
    }

    /**
     * Delete counterpart of saveRowByKeys: deletes the row whose primary key values match. True
     * when a row was deleted.
     */
    public static boolean deleteRowByKeys(Entity row, String tabla, Context context) {
        // Uses ? placeholders with the row's key values as arguments, so no quoting is needed. A
        // table without key columns deletes nothing.
        SQLiteDatabase db = DbUtils.getDatabase(context, context.getString(R.string.BDName));
        ArrayList<String> keys = DbUtils.getPrimaryKeyColumns(db, tabla);
        if (keys.isEmpty())
            return false;
        StringBuilder where = new StringBuilder();
        String[] args = new String[keys.size()];
        for (int i = 0; i < keys.size(); i++) {
            where.append(i == 0 ? "" : " AND ").append(keys.get(i)).append(" = ?");
            // Every key column must be present on the row for its value to be bound.
            args[i] = row.getString(keys.get(i));
        }
        try {
            return db.delete(tabla, where.toString(), args) > 0;
        } catch (Exception e) {
            logException(e, context);
            return false;
        }
    }

    /**
     * Stamps the document's FechaUpdate with the current time after one of its rows changed.
     */
    public static void markDocumentUpdated(String idDocumento, Context context) {
        // Uses bound arguments for the timestamp and id. Errors are only logged.
        try {
            DbUtils.getDatabase(context, context.getString(R.string.BDName)).execSQL("UPDATE " + context.getString(R.string.TABLA_DOCUMENTOS)
                    + " SET FechaUpdate = ? WHERE IdDocumento = ?", new Object[]{getCurrentTimestamp(), idDocumento});
        } catch (Exception e) {
            logException(e, context);
        }
    }
}
