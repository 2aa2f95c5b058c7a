/*
 * Wraps org.json so that callers need no try blocks. put swallows JSONException, the parse methods
 * fall back to empty containers, and both parsers first cut the text at its first NUL through
 * trim.
 */
package com.garvira.comm.utils;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.Properties;

/** JSON helpers that never throw: failed parses give empty objects, failed puts are ignored. */
public final class SPJSONUtil {

    public static void put(JSONObject json, String key, Object value) {
        try {
            // JSONObject.put rejects a null key or a NaN or infinite number; such a put is dropped
            // without notice.
            json.put(key, value);
        } catch (Exception e) {
        }
    }

    /** Puts the value as a string, as the gateway and native side read numbers. */
    public static void putStr(JSONObject json, String key, Object value) {
        // String.valueOf turns null into the text "null", not into a JSON null.
        put(json, key, String.valueOf(value));
    }

    /** Text up to the first NUL (native buffers are zero-filled); an empty object when not JSON. */
    public static JSONObject parseObject(String text) {
        try {
            // The text {"a":1} followed by NULs parses as {"a":1}; null becomes "" and so gives an
            // empty object.
            return new JSONObject(trim(text));
        } catch (Exception e) {
            return new JSONObject();
        }
    }

    public static JSONArray parseArray(String text) {
        try {
            return new JSONArray(trim(text));
        } catch (Exception e) {
            return new JSONArray();
        }
    }

    public static String toString(Object json) {
        return json != null ? json.toString() : "";
    }

    /** The value of key as a number, or def when missing or outside min..max. */
    public static int optInt(JSONObject json, String key, int def, int min, int max) {
        int value = json != null ? json.optInt(key, def) : def;
        // A port of 70000 with min 1 and max 65535 gives def; a value that is not a number also
        // gives def through optInt.
        return value < min || value > max ? def : value;
    }

    public static JSONObject propertiesToObject(Properties props) {
        JSONObject json = new JSONObject();
        if (props != null) {
            for (String key : props.stringPropertyNames()) {
                // Values go in as strings, so "8" stays text.
                put(json, key, props.getProperty(key));
            }
        }
        return json;
    }

    private static String trim(String text) {
        if (text == null) return "";
        int end = text.indexOf('\0');
        return end >= 0 ? text.substring(0, end) : text;
    }
}
