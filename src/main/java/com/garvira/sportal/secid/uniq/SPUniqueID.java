/*
 * Keeps one process-wide SPUniqueIDTerm that registers this device with a gateway and supplies the
 * key for buffer encryption. authDevice initialises the native library and loads the cached term
 * on first use. It then either reports the cached token at once or sends a secid_uniq_regist
 * request carrying the stored token, device guid, a device fingerprint and the caller's params. A
 * successful reply is merged into the term, stamped with the host and port, and written back to
 * the cache. Results always reach the Callback through fireResponse; on success errcode is 0 and
 * errmsg carries the access token.
 */
package com.garvira.sportal.secid.uniq;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.text.TextUtils;

import com.garvira.PLog;
import com.garvira.comm.app.SPApplication;
import com.garvira.comm.utils.SPIntentUtil;
import com.garvira.comm.utils.SPStringUtil;
import com.garvira.sportal.gateway.GatewayBroker;
import com.garvira.sportal.gateway.msg.GatewayReq;
import com.garvira.sportal.gateway.msg.GatewayRsp;
import com.garvira.sportal.jni.SPLibBridge;

import java.util.Properties;

public class SPUniqueID {

    public interface Callback {
        void onSecIDUniqueAuthError(int errcode, String errmsg, String hintText);
    }

    public static void requestPermissions(Activity activity, int reqCode) {
        SPIntentUtil.requestPermission(activity, new String[]{
                Manifest.permission.CAMERA,
                Manifest.permission.BLUETOOTH,
                Manifest.permission.ACCESS_NETWORK_STATE,
                Manifest.permission.ACCESS_WIFI_STATE,
                Manifest.permission.READ_PHONE_STATE,
                Manifest.permission.WRITE_EXTERNAL_STORAGE,
        }, reqCode);
    }

    /**
     * Null until the first authDevice call. Every other method treats null as not authenticated,
     * and the buffer methods then return an empty array.
     */
    private static SPUniqueIDTerm mUniqIDTerm;

    public static boolean isValidated() {
        return mUniqIDTerm != null && mUniqIDTerm.isValidated();
    }

    public static void dumpSession() {
        if (mUniqIDTerm != null) {
            // secrets are only reported as set or unset
            PLog.v("[UNIQ_ID] server=%s:%d,\nguid=%s,\naccess_token=%s,key=%s",
                    mUniqIDTerm.svr_host, mUniqIDTerm.svr_port,
                    mUniqIDTerm.dev_guid,
                    TextUtils.isEmpty(mUniqIDTerm.access_token) ? "" : "***",
                    TextUtils.isEmpty(mUniqIDTerm.key) ? "" : "***"
            );
        }
    }

    public static void resetSession(Context context) {
        // Only a validated term is reset. The cache is stored right after, so the next loadCache
        // sees the reset state.
        if (isValidated()) {
            mUniqIDTerm.cleanup(false);
            mUniqIDTerm.storeCache(context);
        }
    }

    public static void authDevice(Context context, String host, int port, Properties params, final Callback callback) {
        SPLibBridge.initLibrary(context);
        SPApplication.setAppContext(context);
        // The cache is loaded only when the term is first created, and that first call always
        // sends a request. Later calls reuse the in-memory term, and a validated one skips the
        // network and reports its access token with an empty hint.
        if (mUniqIDTerm == null) {
            mUniqIDTerm = new SPUniqueIDTerm();
            mUniqIDTerm.loadCache(context);
        } else {
            if (mUniqIDTerm.isValidated()) {
                //already auth-ed and cached
                fireResponse(callback, 0, mUniqIDTerm.access_token, "");
                return;
            }
        }

        AuthRequest request = new AuthRequest();
        request.context = context;
        request.host = host;
        request.port = port;
        request.params = params;
        request.callback = callback;
        performAuthRequest(request);
    }

    private static class AuthRequest {
        public Context context;
        public String host;
        public int port;
        public Properties params;
        public Callback callback;
    }

    /**
     * Relies on authDevice having already created mUniqIDTerm. The caller's params are merged into
     * the request data after the token, guid and fingerprint.
     */
    private static void performAuthRequest(final AuthRequest authReq) {
        GatewayReq req = new GatewayReq(0);
        req.msgid = "secid_uniq_regist";
        req.data.put("access_token", SPStringUtil.opt(mUniqIDTerm.access_token));
        req.data.put("dev_guid", SPStringUtil.opt(mUniqIDTerm.dev_guid));
        req.data.put("dev_feature", SPUniqueIDUtil.getDeviceFP(authReq.context));
        req.data.putProperties(authReq.params);
        GatewayBroker.request(req, authReq.host, authReq.port, authReq.host, new GatewayBroker.BrokerCallback() {
            @Override
            public void onGatewayBrokerRsp(GatewayRsp rsp) {
                // On success the response is applied before host and port are set, so the cached
                // term records the server that answered. On failure the term is left as it was and
                // errmsg carries the gateway's message.
                if (rsp.errcode == 0) {
                    mUniqIDTerm.fromBrokerJSON(rsp.json);
                    mUniqIDTerm.svr_host = authReq.host;
                    mUniqIDTerm.svr_port = authReq.port;

                    mUniqIDTerm.storeCache(authReq.context);
                    fireResponse(authReq.callback, 0, mUniqIDTerm.access_token, mUniqIDTerm.hint_text);
                } else {
                    fireResponse(authReq.callback, rsp.errcode, rsp.errmsg, "");
                }
            }
        });
    }

    public static byte[] bufferEncrypt(byte[] src) {
        return bufferEncryptOrDecrypt(true, src);
    }

    public static byte[] bufferDecrypt(byte[] src) {
        return bufferEncryptOrDecrypt(false, src);
    }

    /**
     * Both directions use SM4 in ECB mode through SPUniqueIDUtil with the term's key. With no term
     * or an empty key, the input is not processed and an empty array comes back.
     */
    private static byte[] bufferEncryptOrDecrypt(boolean isEncrypt, byte[] src) {
        if (mUniqIDTerm == null || TextUtils.isEmpty(mUniqIDTerm.key)) {
            return new byte[0];
        }

        return SPUniqueIDUtil.sm4ecbEncrypt(isEncrypt, src, mUniqIDTerm.key);
    }

    /**
     * A null callback is ignored; otherwise the call is handed to SPIntentUtil.runOnMainThread, so
     * the callback runs on the main thread whichever thread the gateway reply arrives on.
     */
    private static void fireResponse(final Callback callback, final int errcode, final String errmsg, final String hintText) {
        if (callback != null) {
            SPIntentUtil.runOnMainThread(new Runnable() {
                @Override
                public void run() {
                    callback.onSecIDUniqueAuthError(errcode, errmsg, hintText);
                }
            }, 10L);
        }
    }
}
