/*
 * Holds a reply's error code, message and JSON. All three are non-null by default, and errcode
 * starts at 0.
 */
package com.garvira.sportal.entry;

import org.json.JSONObject;

/** A reply without payload object: the error code, its text and the reply JSON. */
public class SPMsgRspEmpty {
    public int errcode = 0;
    public String errmsg = "";
    public JSONObject json = new JSONObject();

    @Override
    public String toString() {
        // Example: code 5 with text "x" and an untouched json prints SPMsgRsp[5/x, {}].
        return "SPMsgRsp[" + errcode + "/" + errmsg + ", " + json + "]";
    }
}
