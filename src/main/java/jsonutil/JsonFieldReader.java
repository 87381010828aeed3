/*
 * Static helpers that read an int, double or string field from a Gson JsonObject, giving the
 * caller's default when the key is missing or holds JSON null.
 */
package jsonutil;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

/**
 * Static readers for JsonObject fields; a missing or JSON null field gives the default.
 */
public final class JsonFieldReader {

    private JsonFieldReader() {
    }

    /**
     * Folds a missing key and an explicit JSON null into one null result.
     */
    private static JsonElement field(JsonObject object, String key) {
        JsonElement value = object.get(key);
        return value == null || value.isJsonNull() ? null : value;
    }

    public static int getInt(JsonObject object, String key, int defaultValue) {
        JsonElement value = field(object, key);
        // Only absence and JSON null give the default; any other value goes to Gson's conversion.
        return value == null ? defaultValue : value.getAsInt();
    }

    public static double getDouble(JsonObject object, String key, double defaultValue) {
        JsonElement value = field(object, key);
        return value == null ? defaultValue : value.getAsDouble();
    }

    public static String getString(JsonObject object, String key, String defaultValue) {
        JsonElement value = field(object, key);
        return value == null ? defaultValue : value.getAsString();
    }
}
