/*
 * Base for self-serializing objects: toString renders the map from LangUtil.toMap as JSON text,
 * and toParams delegates to LangUtil.toParams.
 */
package com.elleno.util;

import org.json.JSONObject;

import java.util.Map;

/***
 * Json对象类
 */
public abstract class JsonClass {

    @Override
    public String toString() {
        Map<String, Object> map = LangUtil.toMap(this, true);
        JSONObject json = new JSONObject(map);
        return json.toString();
    }

    public String[] toParams() {
        return LangUtil.toParams(this);
    }

}
