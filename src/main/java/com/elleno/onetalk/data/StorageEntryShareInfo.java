/*
 * Exposes only getters, so its values come from however JsonClass fills the fields.
 */
package com.elleno.onetalk.data;

import com.elleno.util.JsonClass;

/**
 * JSON-mapped record of one shared cloud entry: the token that extracts it, the optional auth
 * code, who shared it and when, and when it expires (-1 for never).
 */
public class StorageEntryShareInfo extends JsonClass {
    private String token;
    private String title;
    private String authCode;
    private String sharerName;
    /**
     * Both times are longs; check expired against -1 before treating it as a point in time.
     */
    private long created;
    private long expired;

    public String getToken() {
        return token;
    }

    public String getTitle() {
        return title;
    }

    /** Null when the share needs no auth code. */
    public String getAuthCode() {
        return authCode;
    }

    public String getSharerName() {
        return sharerName;
    }

    public long getCreated() {
        return created;
    }

    public long getExpired() {
        return expired;
    }
}
