/*
 * Parses JSON from a stream into Entity and EntityList objects, and writes a flat Entity back out
 * as a JSON object. parseJsonResponse looks at the shape of the top-level value and passes the
 * shared JsonReader down. readJsonValue handles objects and array elements: it recurses into
 * readJsonArray for nested arrays and into readJsonObject for nested objects, which are read only
 * one level deep. Values are stored as strings. Booleans become "1" or "0", and tokens that are
 * not strings, numbers or booleans become an empty string. Fields that AppUtils flags are
 * rewritten by AppUtils.formatDateField.
 */
package com.ellaza.elecnorprp.utils;

import android.content.Context;
import android.util.JsonReader;
import android.util.JsonToken;
import android.util.JsonWriter;
import android.util.Log;

import com.ellaza.elecnorprp.model.Entity;
import com.ellaza.elecnorprp.model.EntityList;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.StringWriter;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;

public class JsonUtils {

    /**
     * A top-level null returns null, an array gives one entity per element, an object gives a
     * one-entity list, and any other top-level value leaves the result null. IOException goes to
     * the caller; other errors are logged and whatever was built so far is returned. Closing the
     * reader also closes the stream.
     */
    public static EntityList parseJsonResponse(InputStream in, Context ctx) throws IOException {
        EntityList lstJson = null;
        JsonReader reader;
        // Both branches read UTF-8; StandardCharsets exists only from KitKat on.
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.KITKAT) {
            reader = new JsonReader(new InputStreamReader(in, StandardCharsets.UTF_8));
        } else {
            reader = new JsonReader(new InputStreamReader(in, Charset.forName("UTF-8")));
        }

        try {
            if (reader.peek() == JsonToken.NULL) {
                return null;
            }

            if (reader.peek().equals(JsonToken.BEGIN_ARRAY)) {
                lstJson = readJsonArray(reader, ctx);
            }

            if (reader.peek().equals(JsonToken.BEGIN_OBJECT)) {
                Entity entity;

                lstJson= new EntityList();

                entity = readJsonValue(reader, ctx);

                lstJson.add(entity);
            }
        } catch (IOException ex) {
            // Unreadable input: pass the error to the caller
            throw ex;
        } catch (Exception ex) {
            Log.e("FieldApp", "Error al recuperar JSon", ex);
        }finally {
            reader.close();
        }

        return lstJson;
    }

    /**
     * Reads one object level into an entity. A failure on one entry is logged and the loop moves
     * on to the next.
     */
    public static Entity readJsonObject(JsonReader reader, Context ctx) throws IOException {
        Entity item = null;
        String name;
        String rawValue;


        item = new Entity();

        reader.beginObject();

        while (reader.hasNext()) {
            try {
                try {
                    name = reader.nextName();
                } catch (IllegalStateException ex) {
                    reader.skipValue();
                    name = "";
                }

                if (name == "") {
                    continue;
                }

                try {
                    rawValue = reader.nextString();
                } catch (IllegalStateException ex) {
                    // The boolean case is recognised only by this exact exception message,
                    // ignoring case; true is stored as "1" and false as "0".
                    if (ex.getMessage().equalsIgnoreCase("EXPECTED A STRING BUT WAS BOOLEAN")) {
                        rawValue = reader.nextBoolean() == true ? "1" : "0";
                    } else {
                        rawValue = "";
                    }
                }

                // Fields that AppUtils.isSpecificFormatField accepts are rewritten by
                // formatDateField before storing.
                if (AppUtils.isSpecificFormatField(name, ctx)){
                    rawValue = AppUtils.formatDateField(name, rawValue, ctx).toString();
                }

                item.put(name, rawValue);
            } catch (Exception ex) {
                Log.e("readMessage", ex.getMessage(), ex);
            }
        }

        reader.endObject();

        return item;
    }

    /**
     * An object token becomes an entity with one key per member, with nested objects going through
     * readJsonObject and nested arrays through readJsonArray. Any other token starts a loop that
     * reads every remaining scalar of the enclosing array into one entity under the empty key. So
     * ["a","b"] gives a single entity whose two puts both use the empty key.
     */
    public static Entity readJsonValue(JsonReader reader, Context ctx) throws IOException {
        Entity item = null;
        String name;
        String rawValue;

        if (!reader.peek().equals(JsonToken.BEGIN_OBJECT)) {
            item = new Entity();

            while (reader.hasNext()) {
                try {

                    try {
                        rawValue = reader.nextString();
                    } catch (IllegalStateException ex) {
                        if (ex.getMessage().equalsIgnoreCase("EXPECTED A STRING BUT WAS BOOLEAN")) {
                            rawValue = reader.nextBoolean() == true ? "1" : "0";
                        } else {
                            // Unreadable values are skipped so the reader moves past them.
                            reader.skipValue();
                            rawValue = "";
                        }
                    }

                    if (AppUtils.isSpecificFormatField("", ctx)){
                        rawValue = AppUtils.formatDateField("", rawValue, ctx).toString();
                    }

                    item.put("", rawValue);
                } catch (Exception ex) {
                    Log.e("FieldApp", ex.getMessage(), ex);
                }
            }
        } else {
            reader.beginObject();

            item = new Entity();

            while (reader.hasNext()) {
                try {
                    name = reader.nextName();
                } catch (IllegalStateException ex) {
                    reader.skipValue();
                    name = "";
                }

                // Entries whose name could not be read were given the empty name and are skipped.
                if (name == "") {
                    continue;
                }

                if (reader.peek().equals(JsonToken.BEGIN_OBJECT)) {
                    item.put(name, readJsonObject(reader, ctx));
                    continue;
                }


                if (reader.peek().equals(JsonToken.BEGIN_ARRAY)) {
                    item.put(name, readJsonArray(reader, ctx));
                    continue;
                }

                try {
                    rawValue = reader.nextString();
                } catch (IllegalStateException ex) {
                    if (ex.getMessage().equalsIgnoreCase("EXPECTED A STRING BUT WAS BOOLEAN")) {
                        rawValue = reader.nextBoolean() == true ? "1" : "0";
                    } else {
                        rawValue = "";
                    }
                }


                if (AppUtils.isSpecificFormatField(name, ctx)){
                    rawValue = AppUtils.formatDateField(name, rawValue, ctx).toString();
                }

                item.put(name, rawValue);
            }//end-while

            reader.endObject();
        }

        return item;
    }

    /**
     * Adds one entity per readJsonValue call; the caller stores a nested array's EntityList under
     * its member name.
     */
    public static EntityList readJsonArray(JsonReader reader, Context ctx) throws IOException {
        EntityList lsitmArticulos = new EntityList();

        reader.beginArray();
        while (reader.hasNext()) {
            lsitmArticulos.add(readJsonValue(reader, ctx));
        }
        reader.endArray();

        return lsitmArticulos;
    }

    /**
     * Convierte un objeto Entity a String en formato Json
     */
    public static String toJsonString(Entity item) {
        StringWriter writer = new StringWriter();

        JsonWriter jsonWriter = new JsonWriter(writer);
        try {
            jsonWriter.beginObject();
            for (String strField : item.getKeys()) {
                jsonWriter.name(strField);

                // Null becomes JSON null and Integer or Long becomes a JSON number. Anything else,
                // including doubles and booleans, is written as its toString text, so 2.5 becomes
                // "2.5".
                if(item.getRaw(strField) == null){
                    jsonWriter.nullValue();
                } else if(item.getRaw(strField) instanceof Integer || item.getRaw(strField) instanceof Long) {
                    jsonWriter.value((Number) item.getRaw(strField));
                } else {
                    jsonWriter.value(item.getRaw(strField).toString());
                }
            }
            jsonWriter.endObject();
        } catch (IOException ex) {
            // On a write error, the partial text built so far is returned.
            Log.e("JsonUtils", ex.getMessage(), ex);
        }

        return writer.toString();
    }
}
