/*
 * Reads and writes the configuration row kept in the app's SQLite database. getConfig returns the
 * first row of Config or null, and saveConfig updates the row when DbUtils.recordExists finds it
 * and inserts it otherwise.
 */
package com.ellaza.elecnorprp.utils;

import android.content.Context;
import android.util.Log;

import com.ellaza.elecnorprp.R;
import com.ellaza.elecnorprp.database.DbUtils;
import com.ellaza.elecnorprp.model.Entity;
import com.ellaza.elecnorprp.model.EntityList;

import java.util.ArrayList;

public class ConfigHelper {

    public static Entity getConfig(Context context) {
        ArrayList entities = new EntityList();
        Entity config = null;
        try {
            String query = "Select * from Config";
            // A failing query is only logged and leaves the empty list, so callers get null both
            // for an empty table and for an error.
            entities = DbUtils.queryRowList(DbUtils.getDatabase(context, context.getString(R.string.BDName)), query);

        } catch (Exception ex) {
            Log.e("ElecnorPRP", ex.getMessage(), ex);
        }

        if (entities != null && entities.size() >= 1)
            config = (Entity) entities.get(0);

        return config;
    }

    public static boolean saveConfig(Entity value, Context context) {
        boolean ok=false;
        String table = context.getString(R.string.TABLA_CONFIG);


        boolean recordExists=DbUtils.recordExists(context.getString(R.string.TABLA_CONFIG), value,context);

        if (recordExists) {
            int updates = AppUtils.updateTableRow(value, table, context, false);
            // Success means exactly one row changed, so zero or several affected rows both count
            // as failure.
            ok=updates==1;
        } else {
            long inserts =DbUtils.insertRow(table,value, DbUtils.getDatabase(context, context.getString(R.string.BDName)),context);
            ok=inserts==1;

        }
        return ok;
    }
}
