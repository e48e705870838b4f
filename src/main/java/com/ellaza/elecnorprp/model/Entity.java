/*
 * Wraps a database row as a map from column name to value and looks names up without regard to
 * case. upperKeys maps each upper-cased name to the key as it is stored, and resolveKey uses that
 * map to translate any spelling; a name it does not know is passed through unchanged. Reads,
 * writes, comparison, tag substitution and conversion to ContentValues for SQLite all go through
 * that resolution. setValues and the map constructor rebuild upperKeys, so they must be used
 * instead of changing values directly.
 */
package com.ellaza.elecnorprp.model;

import android.content.ContentValues;
import android.content.Context;

import com.ellaza.elecnorprp.R;
import com.ellaza.elecnorprp.database.DbUtils;
import com.ellaza.elecnorprp.utils.AppUtils;
import com.ellaza.elecnorprp.utils.JsonUtils;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;

/**
 * Wrapper de resultados en BBDD estilo diccionario.
 *
 */
@SuppressWarnings("ALL")
public class Entity implements Serializable {
    private String tagA;
    private String tagB;
    HashMap<String, Object> values;
    // save uppercase fieldname for faster access
    private HashMap<String, String> upperKeys;

    /**
     * The map is kept by reference, not copied. If values is null, upperKeys stays null until
     * resolveKey creates it. Keys that differ only by case share one upperKeys entry.
     */
    public Entity(HashMap<String, Object> values) {
        super();
        this.tagA = "";
        this.tagB = "";

        this.values = values;
        if (this.values != null) {
            if (this.upperKeys == null) {
                this.upperKeys = new HashMap<>();
            }
            this.upperKeys.clear();
            for (String key : values.keySet())
                upperKeys.put(key.toUpperCase(), key);
        }

    }

    /**
     *
     * @param key field name to be search for
     * @return key with correct case
     */
    private String resolveKey(String key) {
        // Created lazily so lookups on an entity built with null values do not fail. For example,
        // a stored key "NumAviso" is kept as "NUMAVISO" -> "NumAviso", so resolveKey("numaviso")
        // returns "NumAviso".
        if (upperKeys == null) {
            upperKeys = new HashMap<>();
        }
        return upperKeys.containsKey(key.toUpperCase()) ? upperKeys.get(key
                .toUpperCase()) : key;
    }

    @Override
    public Entity clone() {
        // HashMap.clone copies the map but not the values inside it, and the constructor rebuilds
        // upperKeys for the copy. values must be non-null.
        return new Entity((HashMap<String, Object>) this.values.clone());
    }

    /**
     * Returns false when values is null. Otherwise the name is resolved to its stored case before
     * it is checked against the keys.
     */
    public boolean hasField(String fieldName) {
        boolean result = false;

        if (values != null)
            result = getKeys().contains(resolveKey(fieldName));

        return result;
    }

    /**
     * The stored key and its upper-case entry are both removed, so later lookups do not resolve to
     * a missing key.
     */
    public void removeField(String fieldName) {
        // removeComodity value from values and map of upperKeys
        this.getValues().remove(resolveKey(fieldName.toUpperCase()));
        this.upperKeys.remove(fieldName.toUpperCase());
    }

    // Compara con otra entidad omitiendo el campo indicado
    public boolean matchesExcept(Entity obj, String fieldName) {
        // The check goes one way: only keys of this entity are compared, so extra keys in obj are
        // ignored. Two null values count as equal, and the skipped field must match the stored
        // case exactly. With this {A=1,B=2}, obj {A=1,B=3,C=9} and fieldName "B", the result is
        // true. Any exception gives false.
        boolean result;
        try {
            result = true;

            if (AppUtils.isNullOrEmpty(fieldName)) {
                for (String keyA : getKeys()) {
                    if ((!obj.hasField(keyA))
                            || (getRaw(keyA) == null ? obj.getRaw(keyA) != null
                                    : !getRaw(keyA).equals(obj.getRaw(keyA)))) {
                        result = false;
                        break;
                    }
                }
            } else {
                for (String keyA : getKeys()) {
                    if (keyA.equals(fieldName))
                        continue;

                    if ((!obj.hasField(keyA))
                            || (getRaw(keyA) == null ? obj.getRaw(keyA) != null
                                    : !getRaw(keyA).equals(obj.getRaw(keyA)))) {
                        result = false;
                        break;
                    }
                }
            }
        } catch (Exception e) {
            result = false;
        }

        return result;
    }

    /**
     * A missing or null field is false. Otherwise "1" or "true" in any case is true, so Integer 1
     * and Boolean true both pass.
     */
    public boolean isTrue(String fieldName) {
        boolean result = false;

        if (getRaw(fieldName) == null)
            return false;

        result = getString(fieldName).equals("1")
                || getString(fieldName).toUpperCase().equals("TRUE");

        return result;
    }

    public ContentValues toContentValues() {
        return toContentValuesFor(getKeys());
    }

    /**
     * Each value is put under the key exactly as passed, not the stored spelling. Boolean becomes
     * 1 or 0, and a null or missing value becomes "". Any other type must be a String, or the cast
     * throws ClassCastException.
     */
    public ContentValues toContentValuesFor(ArrayList<String> acceptedKeys) {
        ContentValues result = new ContentValues();

        // por defecto, todas las keys
        if (acceptedKeys == null)
            acceptedKeys = getKeys();

        for (String key : acceptedKeys) {
            Object tempValue = getRaw(this.resolveKey(key));

            if (tempValue instanceof Double)
                result.put(key, (Double) tempValue);
            else if (tempValue instanceof Integer)
                result.put(key, (Integer) tempValue);
            else if (tempValue instanceof Long)
                result.put(key, (Long) tempValue);
            else if (tempValue instanceof Boolean)
                result.put(key, ((Boolean) tempValue) ? 1 : 0);
            else if (tempValue instanceof byte[])
                result.put(key, (byte[]) tempValue);
            else if (tempValue == null)
                result.put(key, "");
            else
                result.put(key, (String) tempValue);
        }

        return result;
    }

    public HashMap<String, Object> getValues() {
        return this.values;
    }

    /**
     * Returns a new list, so callers may change it without touching the entity. Returns null when
     * there are no values.
     */
    public ArrayList<String> getKeys() {
        if (this.values == null)
            return null;

        return new ArrayList<>(this.values.keySet());
    }

    /**
     * The prefix is matched without regard to case, and FIRMANTE is always left out. For example,
     * prefix "firma" on {Firma1, FIRMANTE, Obra} gives [Firma1].
     */
    public ArrayList<String> getKeysWithPrefix(String prefix) {
        if (this.values == null)
            return null;

        ArrayList<String> result = new ArrayList<>();
        for (String key : this.values.keySet()) {
            if (!key.toUpperCase().startsWith(prefix.toUpperCase()))
                continue;

            if(key.toUpperCase().equals("FIRMANTE"))
                continue;

            result.add(key);
        }

        return result;
    }

    /**
     * Never returns null; a missing field and a null value both give "".
     */
    public String getString(String fieldName) {
        if (getRaw(fieldName) == null)
            return "";

        return getRaw(fieldName).toString();
    }

    public Object getRaw(String fieldName) {
        return this.values != null ? this.values.get(resolveKey(fieldName))
                : null;
    }

    /**
     *
     * @param source   String text to be parsed
     * @param baseTags list of tags to look for separated by commas, for Tag X the search will be "@X"
     * @return text with tags replaced
     */
    public String replaceTags(String source, String baseTags) {
        // Tags are replaced in list order and are not trimmed, so "A, B" looks for "@ B". With
        // "Obra,ObraId", "@ObraId" is first hit by "@Obra" and becomes that value followed by
        // "Id".
        if (source.length() == 0)
            return "";

        String[] tags = baseTags.split(",");
        for (String tag : tags) {
            source = source.replace("@" + tag, getString(tag));
        }

        return source;
    }

    // Se recupera estructura de datos base (vacia)
    public void loadFromDatabase(Context context, String tableName) {
        // Replaces the values with the empty row structure of tableName. On failure the error is
        // logged and shown, and the old values stay.
        try {
            setValues(DbUtils.createEmptyRow(DbUtils.getDatabase(context, context.getString(R.string.BDName)),
                    tableName).getValues());
        } catch (Exception e) {
            AppUtils.logAndToastError(e, context);
        }
    }

    /**
     * Keeps the map by reference and rebuilds upperKeys from it. A null map throws.
     */
    public void setValues(HashMap<String, Object> values) {
        this.values = values;

        if (this.upperKeys == null) {
            this.upperKeys = new HashMap<>();
        }
        this.upperKeys.clear();

        for (String key : values.keySet()) {
            this.upperKeys.put(key.toUpperCase(), key);
        }
    }

    /**
     * A name that is already known writes to the stored spelling, so put("CODOBRA", x) overwrites
     * "CodObra". If values is null, the value is dropped.
     */
    public void put(String key, Object value) {
        if (this.values != null) {
            this.values.put(this.resolveKey(key), value);
        }
        if (this.upperKeys != null && !this.upperKeys.containsKey(key.toUpperCase())) {
            this.upperKeys.put(key.toUpperCase(), key);
        }
    }

    public String serialize() {
        return JsonUtils.toJsonString(this);
    }

    @Override
    public String toString() {
        return "Entidad_V2{" + "datos=" + values + '}';
    }

    /**
     * Starts with empty maps so put and getRaw work right away.
     */
    public Entity() {
        this.tagA = "";
        this.tagB = "";
        this.values = new HashMap<>();
        this.upperKeys = new HashMap<>();
    }
}
