/*
 * Sends one JSON request to the gateway and turns the reply into a GatewayRsp, either blocking on
 * the caller's thread or on a worker thread with the result delivered through BrokerCallback. The
 * static request overloads build a broker. execute fills in defaults for request id, host, port
 * and SNI, serializes the request, hands it to GatewayBrokerConn.pingPongMsg, then maps errcode,
 * errmsg and data into the response. In the callback path, schedule runs execute on a new thread,
 * stores the result in the rsp field and posts the broker itself to the main thread, where run
 * hands rsp to the callback. mAborted is checked at both steps, so abort suppresses the callback.
 */
package com.garvira.sportal.gateway;

import android.os.Process;
import android.text.TextUtils;

import com.garvira.PLog;
import com.garvira.comm.utils.SPIntentUtil;
import com.garvira.comm.utils.SPJSONUtil;
import com.garvira.comm.utils.SPNetUtil;
import com.garvira.sportal.gateway.msg.GatewayReq;
import com.garvira.sportal.gateway.msg.GatewayRsp;
import com.garvira.sportal.sdk.SPVPNTool;
import com.garvira.sportal.service.PortalSession;

import java.util.Locale;
import java.util.concurrent.atomic.AtomicLong;

import org.json.JSONObject;

public final class GatewayBroker implements Runnable {
    public static final int SP_ERR_MASK = Integer.MAX_VALUE;
    public static final int SP_ERR_VPN_INTERNAL = Integer.MAX_VALUE;
    /**
     * 0xFFFFFFF is 268435455. execute uses it when the single attempt gave no usable errcode, and
     * pingPongMsg puts it in its error JSON when the connection cannot be opened.
     */
    public static final int SP_ERR_NETWORK = 0xFFFFFFF;
    public static final int SP_ERR_GATEWWAY = 0xF000010;
    public static final int SP_ERR_CARRIER = 0xF000011;

    /**
     * Each message id is stored in GatewayReq.msgid and sent as the text before the comma in every
     * GatewayBrokerConn frame.
     */
    public static final String SP_MSGID_SAC_QRCODE_GET = "sac_qrcode_get";
    public static final String SP_MSGID_SAC_QRCODE_CHECK = "sac_qrcode_check";
    public static final String SP_MSGID_SAC_AUTH = "sac_auth";
    public static final String SP_MSGID_SAC_AUTH_SUB = "sac_auth_sub";
    public static final String SP_MSGID_SAC_LOGOUT = "sac_logout";
    public static final String SP_MSGID_SAC_CODE_SEND = "sac_code_send";
    public static final String SP_MSGID_SAC_CODE_VERIFY = "sac_code_verify";
    public static final String SP_MSGID_SAC_PASSWORD_SET = "sac_password_set";
    public static final String SP_MSGID_SAC_HEARTBEAT = "sac_heartbeat";
    public static final String SP_MSGID_SAC_GET_USERDATA = "sac_get_userdata";
    public static final String SP_MSGID_SAC_GET_PORTAL = "sac_get_portal";
    public static final String SP_MSGID_SAC_APP_LIST = "sac_app_list";
    public static final String SP_MSGID_SAC_APP_COMMENT = "sac_app_comment";
    public static final String SP_MSGID_SAC_CERT_APPLY = "sac_cert_apply";
    public static final String SP_MSGID_SAC_CERT_DOWNLOAD = "sac_cert_download";
    public static final String SP_MSGID_SAC_CERT_STATE = "sac_cert_state";
    public static final String SP_MSGID_SAC_WEBSSO_URL = "sac_websso_url";
    public static final String SP_MSGID_SAC_BIND_HOST = "sac_bind_host";

    public static final String SP_MSGID_PRD_PROXY_AUTH = "prd_auth_proxy";
    public static final String SP_MSGID_PRD_NC_AUTH = "prd_auth_nc";
    public static final String SP_MSGID_PRD_DATA = "prd_tunnel_data";

    public static final String SP_MSGID_SECID_UNIQ_REGIST = "secid_uniq_regist";
    public static final String SP_MSGID_SECID_GET_APPINFO = "secid_get_appinfo";
    public static final String SP_MSGID_SECID_LOGIN = "secid_login";
    public static final String SP_MSGID_SECID_LOGOUT = "secid_logout";
    public static final String SP_MSGID_SECID_GET_UDATA = "secid_get_userdata";
    public static final String SP_MSGID_SECID_AUTH_APP = "secid_auth_app";
    public static final String SP_MSGID_SECID_PUSH_RESPOND = "secid_push_respond";
    public static final String SP_MSGID_SECID_RESET_PASSW = "secid_reset_password";
    public static final String SP_MSGID_SECID_UNBIND_DEVICE = "secid_unbind_device";
    public static final String SP_MSGID_SECID_BAK_UPLOAD = "secid_backup_upload";
    public static final String SP_MSGID_SECID_BAK_DOWNLOAD = "secid_backup_download";
    public static final String SP_MSGID_SECID_REFRESH_TOKEN = "secid_refresh_token";
    public static final String SP_MSGID_SECID_REQ_AUTH_CODE = "secid_request_auth_code";
    public static final String SP_MSGID_TOKEN_LOGIN = "sectoken_login";

    /**
     * Shared by all brokers. incrementAndGet gives distinct ids across threads, and the first id
     * handed out is 2 because the seed starts at 1.
     */
    private static final AtomicLong REQ_SEED = new AtomicLong(1);

    private GatewayReq req;
    private String vpn_host;
    private int vpn_port;
    private String vpn_sni;

    private GatewayRsp rsp;
    private BrokerCallback mCallback;
    private GatewayBrokerConn mConnection;
    /**
     * Set only by abort. schedule and run each check it before delivering the response.
     */
    private boolean mAborted;

    public interface BrokerCallback {
        void onGatewayBrokerRsp(GatewayRsp _rsp);
    }

    /**
     * Blocking overload that uses the host as the SNI name.
     */
    public static GatewayRsp request(GatewayReq _req, String _vpn_host, int _vpn_port) {
        return request(_req, _vpn_host, _vpn_port, _vpn_host);
    }

    /**
     * Blocks the calling thread for the whole round trip, with a 60-second connect timeout. The
     * returned response is never null, because execute falls back to a network-error response.
     */
    public static GatewayRsp request(GatewayReq _req, String _vpn_host, int _vpn_port, String _vpn_sni) {
        PLog.i("GatewayBroker request pid:" + Process.myPid() + ";callback -> null:");
        return new GatewayBroker(_req, _vpn_host, _vpn_port, _vpn_sni, null).execute();
    }

    /**
     * Returns at once, and the broker is returned so the caller can abort it before the callback
     * runs. With a null callback the request still runs but nothing is delivered.
     */
    public static GatewayBroker request(GatewayReq _req, String _vpn_host, int _vpn_port, String _vpn_sni, BrokerCallback _callback) {
        PLog.i("GatewayBroker request pid:" + Process.myPid() + ";callback:" + _callback);
        GatewayBroker mBroker = new GatewayBroker(_req, _vpn_host, _vpn_port, _vpn_sni, _callback);
        mBroker.schedule();
        return mBroker;
    }

    private GatewayBroker(GatewayReq _req, String _vpn_host, int _vpn_port, String _vpn_sni, BrokerCallback _callback) {
        req = _req;
        vpn_host = _vpn_host;
        vpn_port = _vpn_port;
        vpn_sni = _vpn_sni;
        mCallback = _callback;
        PLog.v("GatewayBroker.schedule GatewayBroker mCallback:" + mCallback);
        mConnection = null;
        this.mAborted = false;
        rsp = null;
    }

    /**
     * After this, neither schedule nor run invokes the callback, but an execute already in
     * progress still runs to completion.
     */
    public void abort() {
        this.mAborted = true;
        if (mConnection != null) mConnection.close(true);
    }

    /**
     * Runs on the main thread after schedule posts it. mAborted is checked again because abort may
     * have been called between posting and running.
     */
    public void run() {
        PLog.v("GatewayBroker.schedule run rsp:" + rsp.json + "; mAborted:" + mAborted + "; mCallback:" + mCallback);
        SPVPNTool.setLogFlush();
        if (mCallback != null && !mAborted) {
            PLog.v("GatewayBroker.schedule mCallback rsp:" + rsp.json + "; mAborted:" + mAborted + "; mCallback:" + mCallback);
            SPVPNTool.setLogFlush();
            mCallback.onGatewayBrokerRsp(rsp);
        }
    }

    /**
     * The worker stores its result in the rsp field before posting, and that field is what run
     * later reads.
     */
    private void schedule() {
        new Thread() {
            @Override
            public void run() {
                rsp = execute();
                PLog.v("GatewayBroker.schedule rsp:" + rsp.json + "; mAborted:" + mAborted + "; mCallback:" + mCallback);
                SPVPNTool.setLogFlush();
                if (mCallback != null && !mAborted) SPIntentUtil.runOnMainThread(GatewayBroker.this, (long) 10);
            }
        }.start();
    }

    /**
     * Defaults are written back into the request and the broker fields, so they persist on this
     * instance.
     */
    private GatewayRsp execute() {
        SPNetUtil.networkOnMainThreadException();
        // A reqid of 0 means none was set. For example, the first unset request in the process
        // gets 2.
        if (0 == req.reqid) {
            this.req.reqid = REQ_SEED.incrementAndGet();
        }
        // If either the host is empty or the port is below 1, both are replaced together by the
        // session values. So a valid port paired with an empty host is discarded.
        if (TextUtils.isEmpty(vpn_host) || vpn_port < 1) {
            this.vpn_host = PortalSession.vpnHost();
            this.vpn_port = PortalSession.vpnPort();
        }
        // Runs after the host fallback, so an empty SNI takes the session host whenever that
        // fallback applied.
        if (TextUtils.isEmpty(vpn_sni)) {
            this.vpn_sni = this.vpn_host;
        }
        PLog.v(String.format(Locale.ENGLISH, "GatewayBroker.request, dst=%s:%d, msgid=%s", vpn_host, vpn_port, req.msgid));
        GatewayRsp rsp = null;
        String reqbody = req.makeJSONString(vpn_host, vpn_port, vpn_sni, true);
        // The loop body runs once. An errcode of -1, which sendAndRecv returns on any failure
        // after connecting, skips building a response and leaves rsp null for the fallback below.
        for (int i = 0; i < 1; i++) {
            String pingpong = GatewayBrokerConn.pingPongMsg(req.msgid, reqbody);
            PLog.v("GatewayBroker.request response[%d][%s] %s", i + 1, req.msgid, pingpong);
            JSONObject rspJson = SPJSONUtil.parseObject(pingpong);
            // optInt also accepts the quoted numbers in the connection's error JSON, so a failed
            // connect arrives here as SP_ERR_NETWORK. A missing errcode gives -1.
            int errcode = rspJson.optInt("errcode", -1);
            if (-1 == errcode) continue;
            PLog.v("GatewayBroker.request response err[%d][%s] %s %d", i + 1, req.msgid, rspJson, errcode);
            rsp = new GatewayRsp(req.msgid, req.reqid);
            rsp.reqid = req.reqid;
            rsp.errcode = errcode;
            rsp.errmsg = rspJson.optString("errmsg", "");
            // Server text wins. GatewayErrorText is only consulted when errmsg is absent or empty.
            if (TextUtils.isEmpty(rsp.errmsg)) {
                rsp.errmsg = GatewayErrorText.getErrMsg(rsp.errcode);
            }
            rsp.json = rspJson.optJSONObject("data");
            // A missing data object becomes an empty one, so callers such as getWebSSOURL can read
            // rsp.json on success without a null check.
            if (rsp.json == null) {
                rsp.json = new JSONObject();
            }
            break;
        }
        // Reached when the single attempt produced errcode -1.
        if (rsp == null) {
            rsp = new GatewayRsp(req.msgid, req.reqid);
            rsp.errcode = SP_ERR_NETWORK;
            rsp.errmsg = "网络故障，请重新连接或联系管理员";
        }
        // Carries the request's callbackData and callbackObj onto the response, so an asynchronous
        // callback can match the response to its request.
        rsp.callbackData.put(req.callbackData);
        rsp.callbackObj = req.callbackObj;

        PLog.v("GatewayBroker.request response end [%d][%s] %s %s", rsp.errcode, req.msgid, rsp.errcode, rsp.callbackObj);
        PLog.v("GatewayBroker.request mCallback:" + mCallback);
        SPVPNTool.setLogFlush();
        return rsp;
    }
}
