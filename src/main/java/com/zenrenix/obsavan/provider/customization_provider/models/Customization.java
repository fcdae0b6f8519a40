/*
 * Wraps the settings object and reads it by key through the private get, which turns a null data
 * object, a missing key or a JSON null into null. Each typed getter then checks the element's kind
 * and falls back to its default: null for text, false, 0, an empty object or an empty list. The
 * array getters keep only the elements of the wanted kind and drop the rest.
 */
package com.zenrenix.obsavan.provider.customization_provider.models;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.zenrenix.obsavan.provider.cached_parameters_repository.model.CacheableData;

import java.util.ArrayList;

/**
 * The taxi service's settings for the app, as the server sends them: one JSON object of named
 * values. A missing or mistyped value reads as the getter's default.
 */
public class Customization extends CacheableData {

    public enum WorkStatus {
        /** The server sent its settings. */
        Ok,
        /** The server sent no settings. */
        NoData
    }

    /**
     * May be null. getWorkStatus reports that as NoData, and every getter still works, returning
     * its default.
     */
    private final JsonObject data;

    public Customization(long timestamp, JsonObject data) {
        super(timestamp);
        this.data = data;
    }

    public JsonObject getJsonDataNode() {
        return data;
    }

    public WorkStatus getWorkStatus() {
        return data != null ? WorkStatus.Ok : WorkStatus.NoData;
    }

    private JsonElement get(String key) {
        JsonElement value = data != null ? data.get(key) : null;
        return value == null || value.isJsonNull() ? null : value;
    }

    public String getStringCustomization(String key) {
        JsonElement value = get(key);
        return value != null && value.isJsonPrimitive() ? value.getAsString() : null;
    }

    public boolean getBooleanCustomization(String key) {
        JsonElement value = get(key);
        // Gson reads a non-boolean primitive with Boolean.parseBoolean on its text, so only "true"
        // in any letter case gives true. The number 1 gives false.
        return value != null && value.isJsonPrimitive() && value.getAsBoolean();
    }

    public double getDoubleCustomization(String key) {
        JsonElement value = get(key);
        try {
            // A non-numeric string such as "abc" makes getAsDouble throw NumberFormatException,
            // which is caught below and read as 0.
            return value != null && value.isJsonPrimitive() ? value.getAsDouble() : 0;
        } catch (NumberFormatException e) {
            return 0;
        }
    }

    public int getIntegerCustomization(String key) {
        // Narrows the long, so values outside int range wrap instead of failing: 4294967297 (2^32
        // + 1) becomes 1.
        return (int) getLongCustomization(key);
    }

    public long getLongCustomization(String key) {
        JsonElement value = get(key);
        try {
            // A string that is not a number, such as "abc", throws here and reads as 0L.
            return value != null && value.isJsonPrimitive() ? value.getAsLong() : 0L;
        } catch (NumberFormatException e) {
            return 0L;
        }
    }

    public JsonObject getObjectCustomization(String key) {
        JsonElement value = get(key);
        // When the key is present, this returns the object stored inside data itself, so changing
        // it changes these settings. When the key is absent, it returns a fresh empty object that
        // nothing keeps.
        return value != null && value.isJsonObject() ? value.getAsJsonObject() : new JsonObject();
    }

    public ArrayList<JsonObject> getObjectArrayCustomization(String key) {
        ArrayList<JsonObject> list = new ArrayList<>();
        for (JsonElement element : array(key)) {
            if (element.isJsonObject()) {
                list.add(element.getAsJsonObject());
            }
        }
        return list;
    }

    public ArrayList<String> getStringArrayCustomization(String key) {
        ArrayList<String> list = new ArrayList<>();
        for (JsonElement element : array(key)) {
            if (element.isJsonPrimitive()) {
                // A primitive of any kind is kept as its text, so 5 becomes "5" and true becomes
                // "true". Nested objects, arrays and JSON nulls in the array are skipped.
                list.add(element.getAsString());
            }
        }
        return list;
    }

    private JsonArray array(String key) {
        JsonElement value = get(key);
        // Shared by both array getters. A missing key or a non-array value gives a fresh empty
        // array, so their loops simply run zero times.
        return value != null && value.isJsonArray() ? value.getAsJsonArray() : new JsonArray();
    }
}
