/*
 * Wraps one static Gson to write any object, or to read into a Class or a reflected Type. The Type
 * overload serves generic targets such as lists, whose element type a Class cannot carry. Gson
 * instances are thread-safe, so every caller can share this one.
 */
package com.valvirex.util;

import com.google.gson.Gson;

import java.lang.reflect.Type;

/**
 * JSON through one shared Gson. An empty or null text reads as null.
 */
public class JsonUtil {

    private static final Gson GSON = new Gson();

    public static String toJson(Object object) {
        return GSON.toJson(object);
    }

    public static <T> T toObject(String json, Class<T> clazz) {
        return GSON.fromJson(json, clazz);
    }

    public static <T> T toObject(String json, Type type) {
        return GSON.fromJson(json, type);
    }
}
