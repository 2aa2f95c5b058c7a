/*
 * Wraps one shared Gson instance for converting beans to and from JSON text, Gson trees and
 * org.json arrays. The parsing helpers expect a given shape: toJsonObject and the key-based
 * methods need object text, while toJsonArr and the type-based parseBeanArr need array text. The
 * wrong shape throws from Gson.
 */
package com.zentafen.common.utils;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import org.json.JSONArray;
import org.json.JSONException;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.List;

/**
 * Gson helpers of the SDK: beans to and from JSON text and Gson trees.
 */
public class GsonUtils {
    /**
     * Gson is thread-safe once built, so one instance serves all callers.
     */
    private static final Gson GSON = new Gson();

    public static String toJson(Object object) {
        return GSON.toJson(object);
    }

    public static <T> T fromJson(String json, Class<T> clazz) {
        return GSON.fromJson(json, clazz);
    }

    public static <T> T fromJson(String json, Type type) {
        return GSON.fromJson(json, type);
    }

    public static JsonObject toJsonObject(String json) {
        return JsonParser.parseString(json).getAsJsonObject();
    }

    public static JsonObject toJsonObj(Object object) {
        return GSON.toJsonTree(object).getAsJsonObject();
    }

    public static JsonArray toJsonArr(List<?> list) {
        return GSON.toJsonTree(list).getAsJsonArray();
    }

    public static JsonArray toJsonArr(String json) {
        return JsonParser.parseString(json).getAsJsonArray();
    }

    public static JSONArray toJSONArray(JsonArray array) {
        try {
            return new JSONArray(array.toString());
        } catch (JSONException e) {
            return new JSONArray();
        }
    }

    /**
     * The string member "key" of a JSON object text, or null when absent.
     */
    public static String getString(String json, String key) {
        if (json == null) {
            return null;
        }
        JsonElement value = toJsonObject(json).get(key);
        // A JSON null counts as absent, and a number member comes back as its text, so 5 gives
        // "5".
        return value == null || value.isJsonNull() ? null : value.getAsString();
    }

    /**
     * Each element of a JSON array text as a bean of the element type.
     */
    public static <T> List<T> parseBeanArr(String json, Type elementType) {
        List<T> list = new ArrayList<>();
        for (JsonElement element : toJsonArr(json)) {
            // Elements are converted one by one, so one mismatched element throws and the whole
            // call fails.
            list.add(GSON.<T>fromJson(element, elementType));
        }
        return list;
    }

    /**
     * The array member "key" of a JSON object text as beans of the element class.
     */
    public static <T> List<T> parseBeanArr(String json, String key, Class<T> elementClass) {
        List<T> list = new ArrayList<>();
        JsonElement array = toJsonObject(json).get(key);
        // A missing key, or one holding something other than an array, gives an empty list rather
        // than an error.
        if (array != null && array.isJsonArray()) {
            for (JsonElement element : array.getAsJsonArray()) {
                list.add(GSON.fromJson(element, elementClass));
            }
        }
        return list;
    }
}
