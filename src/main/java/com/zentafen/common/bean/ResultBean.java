/*
 * Wraps the outcome of an SDK call and renders it as the {"code","error","result"} JSON object the
 * H5 side reads. The typed value and the raw server value sit side by side, and toJSONObject
 * prefers the raw one. toJsonValue turns either value into something JSONObject accepts: it parses
 * JSON text, and it sends other beans through Gson and parses the text back.
 */
package com.zentafen.common.bean;

import com.google.gson.Gson;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

/**
 * The result of an SDK call: code "0" is success, otherwise error holds the reason.
 * result keeps the raw value the server sent, resultObj the typed value handed to the caller.
 */
public class ResultBean<T> {
    private String code;
    private String error;
    private Object result;
    private T resultObj;

    public ResultBean() {
    }

    public ResultBean(String code, String error) {
        this.code = code;
        this.error = error;
    }

    /**
     * Only the exact string "0" counts as success, so a null code, "00" or " 0" all give false.
     */
    public boolean isSuccess() {
        return "0".equals(code);
    }

    public String getCode() {
        return code;
    }

    public void setCode(String code) {
        this.code = code;
    }

    public String getError() {
        return error;
    }

    public void setError(String error) {
        this.error = error;
    }

    public Object getResult() {
        return result;
    }

    public void setResult(Object result) {
        this.result = result;
    }

    public T getResultObj() {
        return resultObj;
    }

    public void setResultObj(T resultObj) {
        this.resultObj = resultObj;
    }

    /**
     * {"code", "error", "result"} for the H5 side: result is the raw server value when there is
     * one, else the typed value (JSON text is parsed, beans go through Gson).
     */
    public JSONObject toJSONObject() {
        return toJSONObject(result != null ? result : resultObj);
    }

    /**
     * As {@link #toJSONObject()}, with the given value as result.
     */
    public JSONObject toJSONObject(Object value) {
        JSONObject json = new JSONObject();
        try {
            // With org.json, putting a null value removes the key, so a null code or error leaves
            // that key out instead of writing null.
            json.put("code", code);
            json.put("error", error);
            json.put("result", toJsonValue(value));
        } catch (JSONException e) {
            // the keys are fixed and the values are JSON values, so this does not happen
        }
        return json;
    }

    /**
     * Null becomes JSONObject.NULL, so "result" is always present. Example: a bean with field a=1
     * becomes the text {"a":1}, and the recursive call parses that into a JSONObject. Text that
     * starts like JSON but fails to parse is kept as the plain string.
     */
    private static Object toJsonValue(Object value) {
        if (value == null) {
            return JSONObject.NULL;
        }
        if (value instanceof String) {
            String text = ((String) value).trim();
            if (text.startsWith("{") || text.startsWith("[")) {
                try {
                    return new JSONTokener(text).nextValue();
                } catch (JSONException e) {
                    return value;
                }
            }
            return value;
        }
        if (value instanceof JSONObject || value instanceof JSONArray || value instanceof Number
                || value instanceof Boolean) {
            return value;
        }
        return toJsonValue(new Gson().toJson(value));
    }

    @Override
    public String toString() {
        return "ResultBean{code='" + code + "', error='" + error + "', resultObj=" + resultObj + "}";
    }
}
