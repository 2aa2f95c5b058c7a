/*
 * Joins id and type with @, so ("42", "TYPE") gives "42@TYPE" and a null part becomes "null".
 */
package com.valvirex.module.call.data;

/**
 * Remote addresses of the call engine, of the form "id@TYPE".
 */
public class RemoteUri {

    public static String generateUri(String id, String type) {
        return id + "@" + type;
    }
}
