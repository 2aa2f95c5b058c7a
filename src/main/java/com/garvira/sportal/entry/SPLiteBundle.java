/*
 * An insertion-ordered map with typed readers and chainable writers. getInt falls back on
 * SPStringUtil.parseInt, and toJSON copies entries through SPJSONUtil.put, so values that
 * JSONObject refuses are dropped rather than thrown.
 */
package com.garvira.sportal.entry;

import com.garvira.comm.utils.SPJSONUtil;
import com.garvira.comm.utils.SPStringUtil;

import java.util.LinkedHashMap;
import java.util.Properties;

import org.json.JSONObject;

/** A small ordered key/value bundle (request data, callback data, extras) that turns into JSON. */
public class SPLiteBundle extends LinkedHashMap<String, Object> {
    private static final long serialVersionUID = 1L;

    /** Adds every entry of another bundle; null adds nothing. */
    public SPLiteBundle put(SPLiteBundle other) {
        // Entries of other overwrite equal keys here, and returning this allows chaining.
        if (other != null) putAll(other);
        return this;
    }

    public SPLiteBundle putProperties(Properties props) {
        if (props != null) {
            // Only properties whose key and value are both strings are copied, each value as text.
            for (String key : props.stringPropertyNames()) put(key, props.getProperty(key));
        }
        return this;
    }

    /** The value as text, "" when missing. */
    public String getStr(String key) {
        Object value = get(key);
        return value != null ? value.toString() : "";
    }

    /** The value as a number, 0 when missing or not a number. */
    public int getInt(String key) {
        Object value = get(key);
        // 2.7 gives 2, "42" gives 42, and "x" or a missing key gives 0.
        return value instanceof Number ? ((Number) value).intValue() : SPStringUtil.parseInt(getStr(key));
    }

    /** Puts every entry into json (a new object when null) and returns it. */
    public JSONObject toJSON(JSONObject json) {
        if (json == null) json = new JSONObject();
        for (java.util.Map.Entry<String, Object> entry : entrySet()) {
            // Values go in unconverted and overwrite keys already in json.
            SPJSONUtil.put(json, entry.getKey(), entry.getValue());
        }
        return json;
    }
}
