/*
 * Keeps a gateway password policy as JSON text, so the serializable object carries only a String.
 * toJSON parses that text back when asked.
 */
package com.garvira.sportal.entry;

import java.io.Serializable;

import org.json.JSONObject;

/** The gateway's password rules, kept as the gateway sent them (password_policy). */
public class SPPasswordPolicy implements Serializable {
    private static final long serialVersionUID = 1L;

    /**
     * Starts as "{}", so toJSON on a fresh instance gives an empty object.
     */
    private String policy = "{}";

    /** A null object gives an empty policy. */
    public static SPPasswordPolicy fromBrokerRsp(JSONObject json) {
        SPPasswordPolicy inst = new SPPasswordPolicy();
        if (json != null) inst.policy = json.toString();
        return inst;
    }

    /**
     * Parses anew on every call, so edits to the returned object never reach the stored text. Text
     * that fails to parse gives an empty object.
     */
    public JSONObject toJSON() {
        try {
            return new JSONObject(policy);
        } catch (Exception e) {
            return new JSONObject();
        }
    }
}
