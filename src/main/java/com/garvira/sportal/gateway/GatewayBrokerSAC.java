/*
 * Wraps individual gateway messages as static helpers, each building a GatewayReq with a message
 * id and data fields and sending it through GatewayBroker. qrcodeGet and qrcodeCheck block and
 * return an SPMsgRsp. getWebSSOURL and changePassword send asynchronously and report through
 * SPMessageCallback with either a result or the errcode and errmsg. parseNCBrokerRsp decodes a
 * reply already held in a byte buffer and turns its data object into an SPNCIFConfigInfo
 * describing addresses, DNS servers and routes.
 */
package com.garvira.sportal.gateway;

import com.garvira.PLog;
import com.garvira.comm.app.SPOEM;
import com.garvira.comm.entry.SPMessageCallback;
import com.garvira.comm.utils.SPIPUtil;
import com.garvira.comm.utils.SPJSONUtil;
import com.garvira.comm.utils.SPStringUtil;
import com.garvira.sportal.entry.SPAuthQRCodeInfo;
import com.garvira.sportal.entry.SPMsgRsp;
import com.garvira.sportal.entry.SPNCIFConfigInfo;
import com.garvira.sportal.gateway.msg.GatewayReq;
import com.garvira.sportal.gateway.msg.GatewayRsp;

import org.json.JSONArray;
import org.json.JSONObject;

public class GatewayBrokerSAC {

    private static final String PARAM_USERNAME = "username";

    /**
     * errcode is always copied, but errmsg is not. The data is set only on success with a data
     * body, so on failure the result carries just the code.
     */
    public static SPMsgRsp<SPAuthQRCodeInfo> qrcodeGet(String _vpn_host, int _vpn_port, int _id_auth_sub, String _username) {
        SPMsgRsp<SPAuthQRCodeInfo> result = new SPMsgRsp<SPAuthQRCodeInfo>();
        GatewayReq req = new GatewayReq(0);
        req.msgid = GatewayBroker.SP_MSGID_SAC_QRCODE_GET;
        // The sub-auth id is sent as a string.
        req.data.put("auth_sub_id", String.valueOf(_id_auth_sub));
        req.data.put(PARAM_USERNAME, SPStringUtil.opt(_username));
        GatewayRsp rsp = GatewayBroker.request(req, _vpn_host, _vpn_port);
        result.errcode = rsp.errcode;
        if (0 == rsp.errcode && null != rsp.json) {
            SPAuthQRCodeInfo qrcodeInfo = new SPAuthQRCodeInfo();
            qrcodeInfo.parse(rsp.json);
            result.setData(qrcodeInfo);
        }
        return result;
    }

    public static SPMsgRsp<SPAuthQRCodeInfo> qrcodeCheck(String _vpn_host, int _vpn_port, int _id_auth_sub, SPAuthQRCodeInfo _req) {
        SPMsgRsp<SPAuthQRCodeInfo> result = new SPMsgRsp<SPAuthQRCodeInfo>();
        GatewayReq req = new GatewayReq(0);
        req.msgid = GatewayBroker.SP_MSGID_SAC_QRCODE_CHECK;
        req.data.put("auth_sub_id", String.valueOf(_id_auth_sub));
        // _req supplies the token that is sent.
        req.data.put("token", _req.token);

        GatewayRsp rsp = GatewayBroker.request(req, _vpn_host, _vpn_port);
        result.errcode = rsp.errcode;
        if (0 == rsp.errcode && null != rsp.json) {
            SPAuthQRCodeInfo qrcodeInfo = new SPAuthQRCodeInfo();
            qrcodeInfo.parse(rsp.json);
            // The QR fields from _req overwrite whatever parse set, so the returned info keeps the
            // same sid, code data, URL and token as the input.
            qrcodeInfo.sid = _req.sid;
            qrcodeInfo.qrcode_data = _req.qrcode_data;
            qrcodeInfo.qrcode_url = _req.qrcode_url;
            qrcodeInfo.token = _req.token;
            result.setData(qrcodeInfo);
        }
        return result;
    }

    /**
     * The callback runs on the main thread through GatewayBroker.run. The broker is not returned,
     * so this request cannot be aborted.
     */
    public static void getWebSSOURL(String _vpn_host, int _vpn_port, String _ticket, String _sid, String _token, final int _service_id, final SPMessageCallback _callback) {
        GatewayReq req = new GatewayReq(0);
        req.msgid = GatewayBroker.SP_MSGID_SAC_WEBSSO_URL;
        req.ticket_str = _ticket;
        req.data.put("service_id", _service_id);
        // _sid and _token travel as the username and password fields.
        req.data.put("username", _sid);
        req.data.put("password", _token);
        GatewayBroker.request(req, _vpn_host, _vpn_port, _vpn_host, new GatewayBroker.BrokerCallback() {
            @Override
            public void onGatewayBrokerRsp(GatewayRsp _rsp) {
                if (0 == _rsp.errcode) {
                    // optString gives an empty URL if the field is missing, still reported with
                    // code 0.
                    String weburl = _rsp.json.optString("web_sso_url");
                    _callback.onMessageCallback(0, weburl);
                } else {
                    _callback.onMessageCallback(_rsp.errcode, _rsp.errmsg);
                }
            }
        });
    }

    /**
     * No network I/O happens here. The bytes are decoded with the platform default charset.
     */
    public static GatewayRsp parseNCBrokerRsp(byte[] _buf, int _offset, int _length) {
        GatewayRsp rsp = new GatewayRsp(GatewayBroker.SP_MSGID_PRD_NC_AUTH, 0L);
        PLog.v("parseNCBrokerRsp " + new String(_buf, _offset, _length));
        JSONObject jsonOBJ = SPJSONUtil.parseObject(new String(_buf, _offset, _length));
        // A missing errcode defaults to Integer.MAX_VALUE, the same value as SP_ERR_VPN_INTERNAL,
        // so it never reads as success.
        rsp.errcode = jsonOBJ.optInt("errcode", Integer.MAX_VALUE);
        rsp.errmsg = jsonOBJ.optString("errmsg");
        // Fields are read only on success, and rsp.json then holds the data object.
        if (0 == rsp.errcode) {
            rsp.json = jsonOBJ.optJSONObject("data");
            SPNCIFConfigInfo ncif = new SPNCIFConfigInfo();
            ncif.vpnHost = rsp.json.optString("vpn_host");
            // The port defaults to 443, and blocking is on only for the exact value 1.
            ncif.vpnPort = rsp.json.optInt("vpn_port", 443);
            ncif.inetBlocking = 1 == rsp.json.optInt("inet_blocking", 0);
            JSONArray wins = rsp.json.optJSONArray("wins");
            ncif.wins = new String[wins.length()];
            for (int i = 0; i < wins.length(); ++i) {
                ncif.wins[i] = wins.optString(i);
            }
            JSONArray dns = rsp.json.optJSONArray("dns");
            for (int i = 0; i < dns.length(); ++i) {
                String dns_ = dns.optString(i);
                if (0 <= dns_.indexOf(':')) {
                    ncif.dns6.add(dns_);
                } else {
                    ncif.dns4.add(dns_);
                }
            }
            ncif.dnsSuffix = rsp.json.optString("dns_suffix");
            ncif.routeOpt = rsp.json.optInt("route_opt");
            // route_auto defaults to 1, and only an explicit 0 makes the assigned route lists get
            // read.
            ncif.routeAuto = 0 != rsp.json.optInt("route_auto", 1);
            if (!ncif.routeAuto) {
                ncif.routeAssign4 = SPNCIFConfigInfo.routesForJSONArray(rsp.json.optJSONArray("route_assign4"));
                ncif.routeAssign6 = SPNCIFConfigInfo.routesForJSONArray(rsp.json.optJSONArray("route_assign6"));
            }
            ncif.ipv4 = rsp.json.optString("ipv4", "").trim();
            // The address must validate as IPv4. Otherwise it is blanked and the IPv4 DNS list is
            // emptied, so no IPv4 settings remain without an address.
            if (4 == SPIPUtil.validateIP(ncif.ipv4)) {
                JSONArray array = rsp.json.optJSONArray("route_includes4");
                if (SPOEM.oemName().equals("zssz")) {
                    if (null == array) {
                        array = new JSONArray();
                    }
                    array.put("1.1.1.1/32");
                }
                ncif.routeInclude4 = SPNCIFConfigInfo.routesForJSONArray(array);
            } else {
                ncif.ipv4 = "";
                ncif.dns4.clear();
            }
            ncif.ipv6 = rsp.json.optString("ipv6", "").trim();
            // IPv6 follows the same rule, clearing dns6 when the address does not validate.
            if (6 == SPIPUtil.validateIP(ncif.ipv6)) {
                ncif.routeInclude6 = SPNCIFConfigInfo.routesForJSONArray(rsp.json.optJSONArray("route_includes6"));
            } else {
                ncif.ipv6 = "";
                ncif.dns6.clear();
            }
            rsp.setData(ncif);
        }
        return rsp;
    }

    /**
     * The callback gets the errcode and errmsg in every case, with 0 on success.
     */
    public static void changePassword(String _vpn_host, int _vpn_port, String _ticket, String _sid,
                                      String _old_token, String _new_token, int _id_auth, String _captcha,
                                      final SPMessageCallback _callback) {
        GatewayReq req = new GatewayReq(33554955);
        req.ticket_str = _ticket;
        req.msgid = GatewayBroker.SP_MSGID_SAC_PASSWORD_SET;
        req.data.put("auth_id", _id_auth);
        req.data.put(PARAM_USERNAME, _sid);
        req.data.put("password_old", _old_token);
        req.data.put("password_new", _new_token);
        req.data.put("verify_code", SPStringUtil.opt(_captcha));

        GatewayBroker.request(req, _vpn_host, _vpn_port, _vpn_host, new GatewayBroker.BrokerCallback() {
            @Override
            public void onGatewayBrokerRsp(GatewayRsp _rsp) {
                _callback.onMessageCallback(_rsp.errcode, _rsp.errmsg);
            }
        });
    }
}
