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

public class AppUtils {

    /**
     * Unimos los datos de un registro a otro
     */
    public static void mergeRows(Entity origen, Entity destino) {
        for (String k : origen.getKeys()) {
            try {
                if (destino.getKeys().contains(k)) {
                    destino.put(k, origen.getRaw(k));
                }
            } catch (Exception ex) {
                Log.e("WorkSafetyApp", ex.getMessage());
            }
        }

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
            result = !count.getString("cuenta").equals("0");

        } catch (Exception exc) {
            logAndToastError(exc, context);
        }
        return result;
    }

    public static long currentUnixTime() {
        return Calendar.getInstance(new Locale("de", "DE")).getTimeInMillis() / 1000L;
    }

    // Moves the current date forward to the coming Sunday
    public static String getPreviousWorkDate() {
        SimpleDateFormat simpleDateFormat;
        simpleDateFormat = new SimpleDateFormat("yyyy-MM-dd");
        Calendar cal = Calendar.getInstance();  // creates calendar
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

    public static void setLastDeletesPull(Long lastpull, Context context) {
        if (context == null)
            return;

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

    public static Object formatDateField(String fieldName, Object theValue, Context c) {

        if (isNullOrEmpty(theValue)) {
            return theValue;
        }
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
            final Date date = sdf.parse(theValue.toString().replace("T", " "));
            theValue = formatter.format(date);
        } catch (final ParseException e) {
            logException(e, c);

        }
        return theValue;
    }

    public static boolean hasElectricalRisk(String idDocumento, Context context) {

        boolean result = false;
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

    public static String addSecondsToDate(String date, int seconds) {

        final SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        Date d = null;
        final Calendar cal = Calendar.getInstance();
        try {
            d = sdf.parse(date);
        } catch (final ParseException e) {
            e.printStackTrace();
        }
        if (d != null) {

            cal.setTime(d);
            cal.add(Calendar.SECOND, seconds);
        }
        return sdf.format(cal.getTime());


    }

    static public EntityList getChangedRecords(String tableName, Context context) {

        DbUtils.openDatabase(context, context.getString(R.string.BDName));
        String params = getPushSyncDate(tableName, context);

        EntityList result = null;

        try {

            if (UserSession.isAdmin(context)) {
                result = DbUtils.queryEntityList(context
                        , "Select * from " + tableName
                                + " Where strftime('%Y-%m-%d %H:%M:%S',FechaUpdate) >= '" + params + "'"
                );
            } else if (UserSession.isEncargado(context)) {
                result = DbUtils.queryEntityList(context
                        , "Select * from " + tableName
                                + " Where " +
                                "  strftime('%Y-%m-%d %H:%M:%S',FechaUpdate) >= '" + params + "' " +
                                " and IdDocumento in (Select IdDocumento from DocumentosPRPs Where IfNull(IdJefeTrabajo,'') = IfNull(IdEncargado,'') " +
                                "  and IdEncargado = '" + UserSession.getLogin(context) + "') ");
            } else if (UserSession.isJefeObra(context)) {
                result = DbUtils.queryEntityList(context
                        , "Select * from " + tableName
                                + " Where " +
                                "  strftime('%Y-%m-%d %H:%M:%S',FechaUpdate) >= '" + params + "' " +
                                " and IdDocumento in (Select IdDocumento from DocumentosPRPs Where IfNull(IdJefeTrabajo,'') = IfNull(IdJefeObra,'') " +
                                "  and IdJefeObra = '" + UserSession.getLogin(context) + "') ");
            }
        } catch (Exception e) {
            logException(e, context);
        }

        return result;
    }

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

    static public long getLastDeleteSyncTime(String tableName, Context context) {

        long result = Long.parseLong(String.valueOf(parseDate("01/01/1900").getTime() / 1000));

        Entity lastDate = null;
        try {

            String sql = "Select Fecha from " + context.getString(R.string.TABLA_PULL_DELETE_SINC) + " Where Tabla='" + tableName + "'";
            ArrayList<Entity> a = DbUtils.queryRows(DbUtils.openDatabase(context, context.getString(R.string.BDName)), sql);
            if (a != null) {
                lastDate = a.get(0);
            }
            if (lastDate != null) {
                result = (int) lastDate.getRaw("Fecha");
            }

        } catch (Exception e) {


            logException(e, context);

        }

        return result;

    }

    public static EntityList getPendingValidations(Context context) {

        EntityList result = null;

        String usuario = UserSession.getLogin(context);

        result = DbUtils.queryEntityList(context
                , "Select * from " + context.getString(R.string.TABLA_VBS_PENDIENTES)
                        + "  Where Login = '" + usuario + "' order by Fecha asc");


        return result;
    }

    public static void setLocale(Context context, String locale) {
        Configuration config = context.getResources().getConfiguration();
        config.locale = new Locale(config.locale.getLanguage(), locale);
        context.getResources().updateConfiguration(config, null);
    }

    public static boolean hasClientAudioPrp(String idDocumento, String idCliente, Context context) {

        boolean result = false;

        try {

            idCliente = padLeft(idCliente, '0', 8);
            Entity data = DbUtils.queryFirstRow(context, "Select distinct * from ClientesClientesAS400 cca  WHERE cca.IdClienteAS400 = '" + idCliente + "' ");
            if (data != null) {
                idCliente = data.getString("IdCliente");
                Entity audiorlocliente = null;
                audiorlocliente = DbUtils.queryFirstRow(context, "Select Count(*) as cuenta from " + context.getString(R.string.TABLA_CLIENTES_AUDIOS_PRPS) + " where IdCliente = '" + idCliente + "'");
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

                    result = !audiorlocliente.getString("cuenta").equals("0");

                }

            }

        } catch (Exception exc) {
            exc.printStackTrace();
        }

        return result;

    }

    public static boolean isNullOrEmpty(Object theValue) {
        boolean result = false;
        result = theValue == null;
        if (result) {
            return result;
        } else {

            return TextUtils.isEmpty(theValue.toString());
        }
    }


    static public long getLastSyncTime(String tableName, Context context) {

        long result = Long.parseLong(String.valueOf(parseDate("01/01/1900").getTime() / 1000));

        Entity lastDate = null;
        try {

            String sql = "SELECT Fecha "
                    + " FROM " + context.getString(R.string.TABLA_PULL_SINC)
                    + "  WHERE Tabla='" + tableName + "'"
                    + " AND CASE IfNull(CodPais,'') WHEN '' THEN 'ES' ELSE CodPais END = '" + getCodPaisPref(context) + "'";

            ArrayList<Entity> a = DbUtils.queryRows(DbUtils.openDatabase(context, context.getString(R.string.BDName)), sql);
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

    public static String getEstadoCode(Entity task, Context context) {
        String state = "";
        if (task != null) {
            state = task.getString("Estado").replace("PARALIZADO_P_", "").replace("PARALIZADO_E_", "").replace("PARALIZADO_O_", "").replace("BL_", "").replace("O_", "").replace("_O_", "").replace("_O", "").replace("E_", "");
        }
        state = !isNullOrEmpty(state) ? state.replace("Aprobado", "VB").replace("Rechazado", "RE").replace("EN", "ENC") : "";

        return state;
    }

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

    public static MapItem addLocationMarker(GoogleMap mMap, c.a.b.a.h.c_2 mClusterManager, Entity item, double lon, double lat, int index, Context context, boolean focusMarker) {

        if (focusMarker) {
            mMap.h(CameraUpdateFactory.newLatLngZoom(new LatLng(lat, lon), 20.0F));
        }

        MapItem mapItem = new MapItem(lat, lon);
        mapItem.setIndex(index);
        mapItem.setData(item);
        mClusterManager.f(mapItem);
        return mapItem;
    }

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

    static public String getPhotoSyncDate (String tableName, String fileName, Context context) {

        String result = "1900/01/01" ;

        try {
            ArrayList<Entity> a = DbUtils.queryRows(DbUtils.openDatabase(context, context.getString(R.string.BDName)), "Select Fecha from "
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

    public static String buildDocumentFilter(Entity searchParams) {

        StringBuilder filtro = new StringBuilder();
        if (searchParams != null) {

            filtro = new StringBuilder(" FechaInicio >= '" + escapeSqlLiteral(searchParams.getString("FechaDesde")) + " 00:00:00' ");
            filtro.append(" AND Fechainicio <= '").append(escapeSqlLiteral(searchParams.getRaw("FechaHasta").toString())).append(" 23:59:59' ");


            if (!isNullOrEmpty(searchParams.getRaw("CP"))) {
                filtro.append(isNullOrEmpty(filtro) ? "" : " AND ");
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
        if (filtro.length() == 0) {
            filtro = new StringBuilder(" 1 = 1 ");
        }

        return filtro.toString();
    }

    private static String escapeSqlLiteral(String value) {
        return value == null ? null : value.replace("'", "''");
    }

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

    public static Marker addMapMarker (GoogleMap mMap, double lon, double lat, int index, Context context, boolean focusMarker) {

        Marker marker = null;

        if (focusMarker) {
            if (mMap != null) {
                mMap.h(CameraUpdateFactory.newLatLngZoom(new LatLng(lat, lon), 20.0F));
                marker = mMap.addMarker(new MarkerOptions().position(new LatLng(lat, lon))
                        .icon(BitmapDescriptorFactory.fromResource(index)));
            }
        }

        return marker;
    }

    public static boolean isVisibleInHierarchy(View view) {
        boolean visible = true;
        try {
            if (view.getVisibility() != View.VISIBLE) {
                visible = false;
            } else {
                if (view.getParent() != null) {
                    visible = isVisibleInHierarchy((View) view.getParent());
                }
            }
        } catch (Exception excep) {
            excep.printStackTrace();
        }
        return visible;
    }

    public static String getPushSyncDate (String tableName, Context context) {

        String result = "1900/01/01" ;

        try {
            ArrayList<Entity> a = DbUtils.queryRows(DbUtils.openDatabase(context, context.getString(R.string.BDName)), "Select Fecha from "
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

}
