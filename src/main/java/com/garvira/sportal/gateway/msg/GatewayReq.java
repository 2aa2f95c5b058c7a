/*
 * Builds a gateway request as one JSON text. makeJSONString writes the optional gateway address,
 * then the message id, request id, ticket and SSL flags. It then adds either a JSON body from
 * buildJSON, or a TLV body from buildTLV that is Base64-encoded and sent with its tag. Subclasses
 * override buildJSON or buildTLV to add their fields; the base JSON body is the data bundle.
 */
package com.garvira.sportal.gateway.msg;

import android.util.Base64;

import com.garvira.comm.utils.SPJSONUtil;
import com.garvira.sportal.entry.SPLiteBundle;

import org.json.JSONObject;

/**
 * A request to the gateway: its message id, request id, session ticket and data. It goes to the
 * gateway as one JSON text (makeJSONString) that names the gateway address, the message and its
 * data; a TLV request (isJson false) carries its fields Base64-encoded under "tlv".
 */
public class GatewayReq {
    public int tag;
    public boolean isJson;
    public String msgid = "";
    public long reqid = 0;
    public String ticket_str = "";
    public byte[] ticket_bin = null;
    public boolean ssl_twoway = false;
    public int ssl_smx = 0;

    public SPLiteBundle data = new SPLiteBundle();
    public SPLiteBundle callbackData = new SPLiteBundle();
    public Object callbackObj = null;

    /**
     * A request built from a tag alone is a JSON request.
     */
    public GatewayReq(int tag) {
        this(tag, true);
    }

    public GatewayReq(int tag, boolean isJson) {
        this.tag = tag;
        this.isJson = isJson;
    }

    /**
     * A request built from a message id is always JSON, with tag 0.
     */
    public GatewayReq(String msgid) {
        this(0, true);
        this.msgid = msgid;
    }

    /**
     * The request text. withAddress adds the gateway host, port and SNI name, which the engine
     * uses to reach the gateway.
     */
    public String makeJSONString(String vpn_host, int vpn_port, String vpn_sni, boolean withAddress) {
        JSONObject json = new JSONObject();
        if (withAddress) {
            SPJSONUtil.put(json, "vpn_host", vpn_host);
            SPJSONUtil.putStr(json, "vpn_port", vpn_port);
            SPJSONUtil.put(json, "vpn_sni", vpn_sni);
        }
        SPJSONUtil.put(json, "msgid", msgid);
        SPJSONUtil.putStr(json, "reqid", reqid);
        // A null ticket is sent as an empty string, so the key is always present.
        SPJSONUtil.put(json, "ticket", ticket_str != null ? ticket_str : "");
        SPJSONUtil.putStr(json, "ssl_twoway", ssl_twoway ? 1 : 0);
        SPJSONUtil.putStr(json, "ssl_smx", ssl_smx);
        // isJson picks the body form, so a request carries either data, or tag with tlv, never
        // both.
        if (isJson) {
            JSONObject body = new JSONObject();
            buildJSON(body);
            SPJSONUtil.put(json, "data", body);
        } else {
            // The base buildTLV writes nothing, so a plain TLV request carries an empty tlv string
            // unless a subclass writes fields.
            SacMsg m = new SacMsg();
            buildTLV(m);
            SPJSONUtil.putStr(json, "tag", tag);
            // NO_WRAP keeps the Base64 text on one line, with no line breaks inside the JSON
            // value.
            SPJSONUtil.put(json, "tlv", Base64.encodeToString(m.toBytes(), Base64.NO_WRAP));
        }
        return json.toString();
    }

    /** Fills the JSON body with the request data; subclasses add their own fields. */
    protected void buildJSON(JSONObject json) {
        // An override that skips this call leaves the data bundle out of the body.
        data.toJSON(json);
    }

    /** Writes the TLV fields; subclasses of TLV requests write theirs. */
    protected void buildTLV(SacMsg m) {
    }

    @Override
    public String toString() {
        return "GatewayReq[msgid=" + msgid + ", reqid=" + reqid + "]";
    }
}
