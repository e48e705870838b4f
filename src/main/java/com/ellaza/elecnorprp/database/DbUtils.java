/*
 * Wraps one shared SQLite connection with static helpers for reading rows, running scripts,
 * inserting, updating, deleting and inspecting table schemas. Every Context overload first calls
 * getDatabase with the database name from the string resources, then delegates to the overload
 * that takes a SQLiteDatabase. Reads go through queryRowList, which turns cursor rows into Entity
 * objects; queryFirstRow, getValue, countRows and hasRecords build on it. Inserts and updates
 * stamp FechaUpdate and LocationUpdate, drop fields the table lacks, and then write. The
 * connection, the helper and both retry counters are static state shared by every caller.
 */
package com.ellaza.elecnorprp.database;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteDatabaseLockedException;
import android.database.sqlite.SQLiteReadOnlyDatabaseException;
import android.util.Log;

import com.ellaza.elecnorprp.R;
import com.ellaza.elecnorprp.model.Entity;
import com.ellaza.elecnorprp.model.EntityList;
import com.ellaza.elecnorprp.utils.AppUtils;

import java.util.ArrayList;

public final class DbUtils {

    /**
     * Set by the first successful getDatabase call and reused from then on; nothing in this class
     * closes or clears it.
     */
    public static SQLiteDatabase database;
    /**
     * Created once with the first name passed to getDatabase, so a later call with a different
     * name still gets this helper's database.
     */
    public static DatabaseHelper helper;
    /**
     * Counts consecutive failed update attempts across the recursive updateRows calls and is reset
     * once a result is returned.
     */
    static int writeRetries = 0;
    /**
     * Counts consecutive lock failures while opening the database inside the recursive getDatabase
     * calls.
     */
    static int openRetries = 0;

    public static ArrayList<String> getTableColumns(Context context, String tableName) {
        SQLiteDatabase db = getDatabase(context, context.getString(R.string.BDName));
        Cursor cursor = db.rawQuery("pragma table_info(" + tableName + ")", null);
        ArrayList<String> lista = new ArrayList<String>();
        if (cursor.moveToFirst()) {
            do {
                String columna = cursor.getString(cursor.getColumnIndex("name"));
                lista.add(columna);
            } while (cursor.moveToNext());
        }
        cursor.close();
        return lista;
    }
    /**
     * Same as the Context overload, but runs on the given connection.
     */
    public static ArrayList<String> getTableColumns(SQLiteDatabase db, String tableName) {
        Cursor cursor = db.rawQuery("pragma table_info(" + tableName + ")", null);
        ArrayList<String> lista = new ArrayList<String>();
        if (cursor.moveToFirst()) {
            do {
                String columna = cursor.getString(cursor.getColumnIndex("name"));
                lista.add(columna);
            } while (cursor.moveToNext());
        }
        cursor.close();
        return lista;
    }
    /**
     * Declared as Object but returns a String: the value's text, or "" when getValue yields null.
     */
    public static Object getStringValue(Context context, String sql, String fieldName) {
        Object res = getValue(context, sql, fieldName);
        return res != null ? res.toString() : "";
    }

    /**
     * Yields null when the query matches no rows or fails, because queryFirstRow returns null in
     * both cases.
     */
    public static Object getValue(Context context, String sql, String fieldName) {
        Entity entity = queryFirstRow(context, sql);
        return entity!=null ? entity.getRaw(fieldName):null;
    }

    /**
     * Exceptions are logged and swallowed, so null means either a failed query or no rows.
     */
    public static EntityList queryRowList(Context context, String sql) {
        SQLiteDatabase db = DbUtils.getDatabase(context, context.getString(R.string.BDName));
        EntityList resultados = null;
        try {
            resultados = DbUtils.queryRowList(db, sql);
        } catch (Exception ex) {
            AppUtils.logException(ex, context);
        }
        return resultados;
    }

    /**
     * Returns null, not an empty list, when the query matches no rows. INTEGER values are stored
     * as Integer, or as Long when they do not fit in 32 bits, REAL as Float, and SQL NULL as "".
     * A null value therefore cannot be told apart
     * from an empty string afterwards.
     */
    public static EntityList queryRowList(SQLiteDatabase db, String sql, String... args) {
        // Stays null until the first row arrives, which is why an empty result returns null.
        EntityList list = null;
        Cursor cursor = db.rawQuery(sql, args);
        if (cursor.moveToFirst()) {
            do {
                Entity row = new Entity();
                for (String columnName : cursor.getColumnNames()) {
                    int index = cursor.getColumnIndex(columnName);
                    if (cursor.getType(index) == Cursor.FIELD_TYPE_STRING) {
                        row.put(columnName, cursor.getString(index));
                    }
                    if (cursor.getType(index) == Cursor.FIELD_TYPE_INTEGER) {
                        long valor = cursor.getLong(index);
                        // A value survives the int cast only if it fits in 32 bits. For example,
                        // 42 stays an Integer, while 5000000000 casts to 705032704, fails the
                        // comparison and is stored as a Long.
                        if (valor == (int) valor) {
                            row.put(columnName, (int) valor);
                        } else {
                            row.put(columnName, valor);
                        }
                    }
                    if (cursor.getType(index) == Cursor.FIELD_TYPE_FLOAT) {
                        // getFloat narrows REAL to float, so digits beyond roughly seven
                        // significant places are lost.
                        row.put(columnName, cursor.getFloat(index));
                    }
                    if (cursor.getType(index) == Cursor.FIELD_TYPE_BLOB) {
                        row.put(columnName, cursor.getBlob(index));
                    }
                    if (cursor.getType(index) == Cursor.FIELD_TYPE_NULL) {
                        row.put(columnName, "");
                    }
                }
                if (list == null) {
                    list = new EntityList();
                }
                list.add(row);
            } while (cursor.moveToNext());
        }

        cursor.close();

        return list;
    }

    /**
     * Returns the first row, or null when there are no rows or the query threw. The exception is
     * only logged.
     */
    public static Entity queryFirstRow(Context context, String sql) {
        SQLiteDatabase db = DbUtils.getDatabase(context, context.getString(R.string.BDName));
        EntityList resultados = null;
        try {
            resultados = DbUtils.queryRowList(db, sql);
        } catch (Exception ex) {
            AppUtils.logException(ex, context);
        }
        return resultados != null ? resultados.get(0) : null;
    }

    // Retries the update up to five times while the database is locked or read-only
    public static int updateRows(String table, String where, ContentValues valores, SQLiteDatabase db) {
        // Each caught exception bumps the shared counter and retries at once, with no delay.
        // Example: a locked first attempt sets the counter to 1 and recurses; if that attempt
        // updates 3 rows, the counter returns to 0 and 3 is returned. If six attempts in a row
        // fail, the sixth resets the counter and returns 0, the same as "no rows matched". Other
        // exceptions propagate.
        try {
            return db.update(table, valores, where, null);
        } catch (SQLiteDatabaseLockedException e) {
            DbUtils.writeRetries++;
            if (DbUtils.writeRetries <= 5) {
                int res = DbUtils.updateRows(table, where, valores, db);
                // Both db.update and this method return zero or more, so every successful unwind
                // resets the counter.
                if (res >= 0) {
                    DbUtils.writeRetries = 0;
                }
                return res;
            } else {
                DbUtils.writeRetries = 0;
                return 0;
            }

        } catch (SQLiteReadOnlyDatabaseException e) {
            DbUtils.writeRetries++;
            if (DbUtils.writeRetries <= 5) {
                int res = DbUtils.updateRows(table, where, valores, db);
                if (res >= 0) {
                    DbUtils.writeRetries = 0;
                }
                return res;
            } else {
                DbUtils.writeRetries = 0;
                return 0;
            }
        }
    }

    /**
     * Opens the shared connection and delegates.
     */
    public static int updateRecord(String table, String where, Entity entidad, Context context, boolean updateTimestamps) {
        SQLiteDatabase db = DbUtils.getDatabase(context, context.getString(R.string.BDName));
        return DbUtils.updateRecordWith(table, where, entidad, db, context, updateTimestamps);
    }

    public static int updateRecordWith(String table, String where, Entity entidad, SQLiteDatabase db, Context context, boolean updateTimestamps) {
        // Stamping happens when the flag is false; true means the caller supplies its own values.
        // Only fields already present in the entity are overwritten, whereas insertRecord checks
        // the table's columns instead.
        if (!updateTimestamps) {
            ArrayList<String> camposActualizar = entidad.getKeys();
            if (camposActualizar.contains("FechaUpdate")) {
                entidad.put("FechaUpdate", AppUtils.getCurrentTimestamp());
            }
            if (camposActualizar.contains("LocationUpdate")) {
                entidad.put("LocationUpdate", AppUtils.getLocationString(context));
            }
        }

        // Must run before toContentValues so that no field naming a missing column reaches the
        // UPDATE, where SQLite would reject it. It changes the caller's entity in place.
        removeUnknownColumns(table, entidad, context);
        // The where clause gets no bound arguments, so it must carry its values inline.
        return DbUtils.updateRows(table, where, entidad.toContentValues(), db);
    }

    /**
     * Uses ";" as the statement separator.
     */
    public static void executeScript(Context context, String script) {
        executeScript(DbUtils.getDatabase(context, context.getString(R.string.BDName)), script);
    }

    public static void executeScriptWith(Context context, String script, String delimitador) {
        SQLiteDatabase db = DbUtils.getDatabase(context, context.getString(R.string.BDName));
        executeStatements(db, script, delimitador);
    }

    public static void executeScript(SQLiteDatabase db, String script) {
        executeStatements(db, script, ";");
    }

    /**
     * String.split treats the delimiter as a regular expression, so characters such as "|" or "."
     * must arrive escaped. For example, "A;B;" splits into "A" and "B", because split drops
     * trailing empty pieces. Each piece then gets ";" appended again. There is no surrounding
     * transaction, and a failing statement is logged and skipped, so later statements still run.
     */
    public static void executeStatements(SQLiteDatabase db, String script, String delimitador) {
        String token = delimitador;
        String[] sentencias = script.split(token);
        for (String sentencia : sentencias) {
            try {
                // Comment lines ("--") before the statement are dropped, so the statement still runs
                String limpia = sentencia.replaceFirst("^(\\s*--[^\\n]*(\\n|$))+", "");
                // Skips pieces that are blank or contained only comments.
                if (!limpia.trim().isEmpty())
                {
                    db.execSQL(limpia + ";");
                }
            } catch (Exception ex) {
                Log.d("FieldApp", ex.getMessage(), ex);
            }
        }
    }

    public static int deleteRows(String table, String clausulaWhere, Context context) {
        SQLiteDatabase db = DbUtils.getDatabase(context, context.getString(R.string.BDName));
        return deleteRows(table, clausulaWhere, db);
    }

    /**
     * A null where clause makes SQLiteDatabase.delete remove every row. On failure the error is
     * logged and 0 is returned, which looks the same as "nothing deleted".
     */
    public static int deleteRows(String table, String clausulaWhere, SQLiteDatabase db) {
        int valor = 0;
        try {
            valor = db.delete(table, clausulaWhere, null);
        } catch (Exception ex) {
            Log.e("FieldApp", ex.getMessage(), ex);
        }

        return valor;

    }

    // Drops from the entity every field that is not a column of the table
    private static void removeUnknownColumns(String table, Entity entidad, Context context) {
        // The condition 1=0 guarantees the query returns no rows. Only the fields conOrigen gets
        // from it are used for the check below.
        Entity conOrigen = new Entity();

        conOrigen.loadFromDatabase(context, "Select * from " + table + " Where 1=0");
        for (String key : entidad.getKeys()) {
            if (!conOrigen.hasField(key)) {
                entidad.removeField(key);
            }
        }

    }

    public static boolean recordExists(String tabla, Entity buscado, Context context) {
        ArrayList<String> listaCamposClave = getPrimaryKeyColumns(context, tabla);

        return existsByKeys(tabla, buscado, listaCamposClave, context);
    }

    /**
     * For a table with no key columns, the list is empty and the SQL ends in "where ". The
     * resulting exception is logged and toasted, and false is returned.
     */
    public static boolean existsByKeys(String tabla, Entity buscado, ArrayList<String> listaCamposClave, Context context) {
        SQLiteDatabase db = DbUtils.getDatabase(context, context.getString(R.string.BDName));
        StringBuilder sb = new StringBuilder();
        ArrayList<String> valores = new ArrayList<>();
        boolean existe = false;
        try {
            for (String item : listaCamposClave) {
                // Builds an AND chain of bound comparisons. For example, keys Id and Linea produce
                // "Id=?  AND Linea=? ", with both values bound as strings.
                sb.append(sb.length() == 0 ? "" : " AND ");
                sb.append(item).append("=").append("?").append(" ");
                valores.add(String.valueOf(buscado.getString(item)));
            }

            String sql = "select 1 from " + tabla + " where " + sb.toString();
            Cursor numero = db.rawQuery(sql, valores.toArray(new String[0]));

            // Any returned row means a match exists.
            if (numero.getCount() > 0) {
                existe = true;
            }

            numero.close();
        } catch (Exception ex) {
            AppUtils.logAndToastError(ex, context);
        }

        return existe;
    }

    /**
     * The clause is inserted verbatim with no bound arguments. Failures are logged and toasted,
     * and false is returned.
     */
    public static boolean hasRowsWhere(String tabla, Entity entidad, String clausulaWhere, Context context) {
        SQLiteDatabase db = DbUtils.getDatabase(context, context.getString(R.string.BDName));
        boolean existe = false;
        try {

            String sql = "select 1 from " + tabla + " where " + clausulaWhere;
            Cursor numero = db.rawQuery(sql, null);

            if (numero.getCount() > 0) {
                existe = true;
            }

            numero.close();
        } catch (Exception ex) {
            AppUtils.logAndToastError(ex, context);
        }

        return existe;
    }

    public static boolean hasRecords(String tabla, String clausulaWhere, Context context) {
        boolean existe = false;
        DbUtils.getDatabase(context, context.getString(R.string.BDName));
        try {
            // An empty clause counts the whole table. If the query fails, queryFirstRow returns
            // null, so row.getString throws. That exception is caught below and the method returns
            // false.
            String sql = "Select count(*) as cuenta from " + tabla + (clausulaWhere.length() > 0 ? " WHERE " + clausulaWhere : "");
            Entity row = DbUtils.queryFirstRow(context, sql);
            existe = !row.getString("cuenta").equals("0");

        } catch (Exception ex) {
            AppUtils.logAndToastError(ex, context);
        }
        return existe;
    }

    // Parses the CREATE TABLE statement to find the AUTOINCREMENT columns
    public static ArrayList<String> getAutoIncrementColumns(String tabla, Context context) {
        // Assumes bracket-quoted names. Example: "CREATE TABLE [Obras] ([ID] INTEGER PRIMARY KEY
        // AUTOINCREMENT, [Nombre] TEXT)" loses its spaces, splits after "[Obras](", is cut at ");"
        // and then split on commas. The first piece contains AUTOINCREMENT, so "ID" is taken from
        // between the brackets.
        SQLiteDatabase db = DbUtils.getDatabase(context, context.getString(R.string.BDName));
        ArrayList<String> camposClave = null;
        // The table name is matched case-insensitively. The result is null, not an empty list,
        // when the table is missing or has no AUTOINCREMENT column.
        String sql = "SELECT type,name,sql,tbl_name,'0' AS temp FROM sqlite_master where type = 'table' and UPPER(tbl_name) = '" + tabla.toUpperCase() + "'";
        ArrayList<Entity> tabInfo = null;
        try {
            tabInfo = DbUtils.queryRowList(db, sql);
        } catch (Exception ex) {
            AppUtils.logAndToastError(ex, context);
        }

        if (tabInfo != null) {

            String sqlBD = tabInfo.get(0).getString("sql") + ";";
            String nombreBD = tabInfo.get(0).getString("name");
            String[] partes = sqlBD.replace(" ", "").split("\\[" + nombreBD + "]\\("); //Si no se pone el backslash falla la expresión regular
            // Without the bracketed table name, partes has a single element and this index throws;
            // nothing in this method catches it.
            String[] columnasCab = partes[1].split("\\);");
            String[] columnas = columnasCab[0].split(",");
            for (String columna : columnas) {
                if (columna.contains("AUTOINCREMENT")) {
                    String columnaName = columna.split("]")[0].split("\\[")[1];
                    if (camposClave == null) {
                        camposClave = new ArrayList<String>();
                    }
                    camposClave.add(columnaName);
                }

            }
        }
        return camposClave;
    }

    public static int countRows(String tabla, String clausulaWhere, Context context) {
        SQLiteDatabase db = DbUtils.getDatabase(context, context.getString(R.string.BDName));
        int numeroFilas = 0;
        try {
            // Always adds "Where", so an empty clause produces invalid SQL; the failure is logged
            // and 0 is returned.
            String select = "Select count(*) cuenta from " + tabla + " Where " + clausulaWhere;
            ArrayList<Entity> resultados = DbUtils.queryRowList(db, select);
            if (resultados != null) {
                // queryRowList stores the count as an Integer, which the cast unboxes. A Long
                // would throw ClassCastException, which is caught, and 0 is returned.
                numeroFilas = Integer.valueOf((int) resultados.get(0).getRaw("cuenta"));
            }

        } catch (Exception ex) {
            AppUtils.logException(ex, context);

        }
        return numeroFilas;
    }

    // Opens the shared database, retrying up to five times while it is locked
    public static SQLiteDatabase getDatabase(Context context, String BDName) {
        if (helper == null) {
            helper = new DatabaseHelper(context, BDName, null, 1);
        }
        // Each lock failure retries at once. After the sixth consecutive failure the counter
        // resets and null is returned, so callers that use the result directly would then throw.
        // Other exceptions from getWritableDatabase propagate.
        if (database == null) {
            try {
                database = helper.getWritableDatabase();
                DbUtils.openRetries = 0;
            } catch (SQLiteDatabaseLockedException e) {
                DbUtils.openRetries++;
                if (DbUtils.openRetries <= 5) {
                    return DbUtils.getDatabase(context, BDName);
                } else {
                    DbUtils.openRetries = 0;
                    return null;
                }

            }
        }
        return database;
    }


    public static EntityList getTables(Context context) {
        // Returns every table name as column "Tabla" except the configuration table. Internal
        // tables such as sqlite_sequence have type 'table' and are included when present.
        String SQLScript = "SELECT tbl_name  as Tabla FROM sqlite_master Where type = 'table' and tbl_name <> '" + context.getString(R.string.TABLA_CONFIG) + "'";
        return DbUtils.queryRowList(context, SQLScript);
    }

    /**
     * Builds an entity with every column of the query's result set set to null. No row is read, so
     * this works even for a query that matches nothing.
     */
    public static Entity createEmptyRow(SQLiteDatabase db, String sql) {
        Entity row = new Entity();
        Cursor cursor = db.rawQuery(sql, null);
        for (String columnName : cursor.getColumnNames()) {
            row.put(columnName, null);
        }

        cursor.close();
        return row;
    }

    public static ArrayList<String> getPrimaryKeyColumns(Context context, String tabla) {

        return getPrimaryKeyColumns(getDatabase(context, context.getString(R.string.BDName)), tabla);
    }

    public static ArrayList<String> getPrimaryKeyColumns(SQLiteDatabase db, String tabla) {
        ArrayList<String> listaCamposClave = new ArrayList<>();
        try {
            EntityList columnas = DbUtils.queryRowList(db, "pragma table_info(" + tabla + ")");
            for (Entity columna : columnas) {
                if (!columna.getRaw("pk").toString().equals("0")) {
                    String columnName = columna.getRaw("name").toString();
                    listaCamposClave.add(columnName);
                }
            }
        } catch (Exception ex) {
            Log.e("FieldApp", ex.getMessage(), ex);
        }
        return listaCamposClave;
    }

    /**
     * Returns the table's CREATE statement, or "" when the table is missing, because the null row
     * throws inside the try block.
     */
    public static String getTableSql(String tabla, Context context) {
        String sql = "SELECT name,sql,tbl_name FROM sqlite_master  where type = 'table' and UPPER(tbl_name) = '" + tabla.toUpperCase() + "'";
        Entity descripcion = null;
        String sqlString = "";
        try {
            descripcion = queryFirstRow(context, sql);
            sqlString = descripcion.getString("sql");
        } catch (Exception ex) {
            AppUtils.logAndToastError(ex, context);
        }


        return sqlString;
    }

    /**
     * SQLiteDatabase.insert returns the new rowid, or -1 when the insert fails.
     */
    public static long insertValues(String table, ContentValues contentValues, SQLiteDatabase db) {
        return db.insert(table, null, contentValues);
    }

    /**
     * Passing false means the timestamp columns get stamped.
     */
    public static long insertRow(String table, Entity entidad, Context context) {
        return insertRecord(table, entidad, getDatabase(context, context.getString(R.string.BDName)), context, false);
    }

    public static long insertRow(String table, Entity entidad, SQLiteDatabase db, Context context) {
        return insertRecord(table, entidad, db, context, false);
    }

    /**
     * Reads the target columns, stamps FechaUpdate and LocationUpdate if the table has them, keeps
     * only the entity's fields that match those columns, and drops AUTOINCREMENT columns so SQLite
     * assigns them. Unlike the other helpers, it rethrows exceptions after logging.
     */
    public static long insertRecord(String table, Entity entidad, SQLiteDatabase db, Context context, boolean useOwnTimeStamps) {
        try {
            Entity conOrigen = new Entity();
            conOrigen.loadFromDatabase(context, "Select * From " + table + " Where 1=2");

            if (!useOwnTimeStamps) {
                ArrayList<String> camposDestino = conOrigen.getKeys();
                if (camposDestino.contains("FechaUpdate")) {
                    entidad.put("FechaUpdate", AppUtils.getCurrentTimestamp());
                }
                if (camposDestino.contains("LocationUpdate")) {
                    entidad.put("LocationUpdate", AppUtils.getLocationString(context));
                }
            }
            ContentValues datos = entidad.toContentValuesFor(conOrigen.getKeys());
            ArrayList<String> camposIDs = getAutoIncrementColumns(table, context);
            if (camposIDs != null) {
                for (String campoID : camposIDs) {
                    datos.remove(campoID);
                }
            }
            // A field named "ID" is removed whether or not the table marks it AUTOINCREMENT, so a
            // caller-supplied ID is never inserted.
            datos.remove("ID");


            return insertValues(table, datos, db);
        } catch (Exception ex) {
            AppUtils.logAndToastError(ex, context);
            // Callers must handle the rethrown exception, since it is only logged and toasted
            // here.
            throw ex;
        }
    }
}
