/*
 * Reads the logged-in user's record from the Login table and the permission table for the
 * preferred country, and writes the login record back. Every getter goes through getLoginRecord,
 * which queries the database on each call and never returns null, so role checks and code lookups
 * reflect the stored row at that moment. Writers read the record, change one field and pass it to
 * saveLogin, which deletes the table's rows and inserts that entity.
 */
package com.ellaza.elecnorprp.utils;

import android.content.Context;
import android.util.Log;

import com.ellaza.elecnorprp.R;
import com.ellaza.elecnorprp.database.DbUtils;
import com.ellaza.elecnorprp.model.Entity;
import com.ellaza.elecnorprp.model.EntityList;

// Clase con métodos de acceso a los datos del usuario logado, y a su perfil.

public class UserSession {
    /**
     * ADMP also counts as admin, so a super admin passes both isAdmin and isSuperAdmin. The
     * profile is read twice, with a query each time.
     */
    public static boolean isAdmin(Context ctx){
        return getProfile(ctx).equals("ADM") || getProfile(ctx).equals("ADMP");
    }

    public static boolean isSuperAdmin(Context ctx) {
        return getProfile(ctx).equals("ADMP");
    }

    public static boolean isAuditor(Context ctx){ return (getProfile(ctx).equals("AUD")); }

    public static boolean isEncoder(Context ctx){ return (getProfile(ctx).equals("ENC")); }

    public static boolean isJcp(Context ctx){
        return (getProfile(ctx).equals("JCP"));
    }

    public static boolean isJo(Context ctx){ return (getProfile(ctx).equals("JO")); }

    public static boolean isJt(Context ctx){ return (getProfile(ctx).equals("JT")); }

    public static boolean isTsp(Context ctx){ return (getProfile(ctx).equals("TSP")); }

    /**
     * The CP field may hold a comma-separated list, and only the first entry is returned: "08,28"
     * gives "08". A value of "," gives "" because split drops trailing empty strings.
     */
    public static String getCountryCode(Context ctx){
        String cpStr = getLoginRecord(ctx).getString("CP");

        if (cpStr.contains(",")) {
            if (cpStr.split(",").length > 0) {
                cpStr = cpStr.split(",")[0];
            } else {
                cpStr = "";
            }
        }

        return cpStr;
    }

    /**
     * Turns the permission row's CP list into a quoted SQL list, so 08,28 becomes '08','28'. No
     * row for the preferred country gives an empty string.
     */
    public static String getCountryCodeList(Context ctx) {
        StringBuilder cpList = new StringBuilder();

        Entity item = DbUtils.queryFirstRow(ctx, "Select CP FROM "+ctx.getString(R.string.TABLA_PERMISOS_ESTRUCTURA)+" WHERE CodPais = '" + AppUtils.getCodPaisPref(ctx) + "'");

        if (item != null) {
            cpList.append("'");
            cpList.append(item.getString("CP").replace(",", "','"));
            cpList.append("'");
        }

        return cpList.toString();
    }

    /**
     * Same first-entry rule as getCountryCode, applied to the DEL field.
     */
    public static String getDelegationCode(Context ctx){
        String cpStr = getLoginRecord(ctx).getString("DEL");

        if (cpStr.contains(",")) {
            if (cpStr.split(",").length > 0) {
                cpStr = cpStr.split(",")[0];
            } else {
                cpStr = "";
            }
        }

        return cpStr;
    }

    /**
     * Same quoting as getCountryCodeList, applied to DEL.
     */
    public static String getDelegationCodeList(Context ctx) {
        StringBuilder delegacList = new StringBuilder();

        Entity item = DbUtils.queryFirstRow(ctx, "Select DEL FROM "+ctx.getString(R.string.TABLA_PERMISOS_ESTRUCTURA)+" WHERE CodPais = '" + AppUtils.getCodPaisPref(ctx) + "'");

        if (item != null) {
            delegacList.append("'");
            delegacList.append(item.getString("DEL").replace(",", "','"));
            delegacList.append("'");
        }

        return delegacList.toString();
    }

    /**
     * Same first-entry rule, applied to DN.
     */
    public static String getDnCode(Context ctx){
        String cpStr = getLoginRecord(ctx).getString("DN");

        if (cpStr.contains(",")) {
            if (cpStr.split(",").length > 0) {
                cpStr = cpStr.split(",")[0];
            } else {
                cpStr = "";
            }
        }

        return cpStr;
    }

    /**
     * Same quoting as getCountryCodeList, applied to DN.
     */
    public static String getDnCodeList(Context ctx) {
        StringBuilder nodoList = new StringBuilder();

        Entity item = DbUtils.queryFirstRow(ctx, "Select DN FROM "+ctx.getString(R.string.TABLA_PERMISOS_ESTRUCTURA)+" WHERE CodPais = '" + AppUtils.getCodPaisPref(ctx) + "'");

        if (item != null) {
            nodoList.append("'");
            nodoList.append(item.getString("DN").replace(",", "','"));
            nodoList.append("'");
        }

        return nodoList.toString();
    }

    public static String getDni(Context ctx){
        return getLoginRecord(ctx).getString("dni");
    }

    /**
     * Returns the first Login row. If the query fails or finds no row, a new entity is filled by
     * loadFromDatabase with a WHERE 1=2 query that matches nothing, so callers always get an
     * entity.
     */
    public static Entity getLoginRecord(Context ctx){
        Entity item = null;
        EntityList itmLst = new EntityList();

        try {
            itmLst = DbUtils.queryRowList(ctx, "Select * from Login");
        } catch (Exception ex) {
            Log.e("FieldApp", ex.getMessage(), ex);
        }

        if (itmLst != null && itmLst.size() > 0) {
            item = itmLst.get(0);
        }

        if (item == null) {
            item = new Entity();

            item.loadFromDatabase(ctx, "Select * from Login where 1=2");
        }

        return item;
    }

    public static String getProfile(Context ctx){
        return getLoginRecord(ctx).getString("Perfil");
    }
    public static boolean hasSignature(Context ctx) {
        return getLoginRecord(ctx).isTrue("tieneFirma");
    }

    /**
     * IfNull turns a null flag into 0, and no row for the country gives false.
     */
    public static boolean seesAllCountries(Context ctx) {
        boolean todoPais =  false;

        Entity item = DbUtils.queryFirstRow(ctx, "Select IfNull(VerTodoPais,0) as VerTodoPais FROM "+ctx.getString(R.string.TABLA_PERMISOS_ESTRUCTURA)+" WHERE CodPais = '" + AppUtils.getCodPaisPref(ctx) + "'");

        if (item != null) {
            todoPais = item.isTrue("VerTodoPais");
        }

        return todoPais;
    }

    /**
     * Blanks the stored password but keeps the rest of the record.
     */
    public static void clearPassword(Context ctx) {
        Entity loginItem;

        loginItem = getLoginRecord(ctx);

        loginItem.put("Pwd", "");

        saveLogin(ctx, loginItem);
    }

    /**
     * Deletes the login table's rows with an empty condition, then inserts the given entity.
     * Errors in either step are only logged, so callers cannot tell whether the write succeeded.
     */
    public static void saveLogin(Context ctx, Entity loginEntity){

        try {
            DbUtils.deleteRows(ctx.getString(R.string.TABLA_LOGIN), "", DbUtils.getDatabase(ctx, ctx.getString(R.string.BDName)));
            DbUtils.insertRow(ctx.getString(R.string.TABLA_LOGIN), loginEntity, DbUtils.getDatabase(ctx, ctx.getString(R.string.BDName)), ctx);
        } catch (Exception ex) {
            Log.e("FieldApp", ex.getMessage(), ex);
        }
    }

    public static void setSignature(Context ctx, boolean hasSignature) {
        Entity item;

        item = getLoginRecord(ctx);

        // Stored as 1 or 0, which hasSignature reads back through isTrue.
        item.put("tieneFirma", hasSignature ? 1 : 0);

        saveLogin(ctx, item);
    }
}
