/*
 * Stand-in for the WeChat open SDK and the WeChat app behind it (vendor sign-in/share/pay
 * service, no served build). A request is "confirmed" at once by the WeChat user signed in on the
 * phone (system property stub.wechat.openid) and the answer comes back as WeChat sends it: an
 * intent to <package>.wxapi.WXEntryActivity (WXPayEntryActivity for a payment) carrying
 * _wxapi_command_type, _wxapi_baseresp_errcode (0) and _wxapi_baseresp_transaction, and for an
 * auth _wxapi_sendauth_resp_token (the auth code) and _wxapi_sendauth_resp_state, for a payment
 * _wxapi_payresp_prepayid. WeChat's server
 * side, the exchange of an auth code for the user's openid, is exchange().
 */
package com.tencent.mm.opensdk.openapi;

import android.content.Context;
import android.content.Intent;

import com.tencent.mm.opensdk.modelbase.BaseReq;
import com.tencent.mm.opensdk.modelmsg.SendAuth;
import com.tencent.mm.opensdk.modelpay.PayReq;

import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

public class WXAPIFactory {
    /** auth codes given out -> the openid of the WeChat user who confirmed */
    private static final Map<String, String> CODES = new ConcurrentHashMap<>();

    /**
     * checkSignature is ignored here; the SDK uses it to verify the WeChat app's signature.
     */
    public static IWXAPI createWXAPI(final Context context, final String appId, boolean checkSignature) {
        return new IWXAPI() {
            private String registered;

            @Override
            public boolean isWXAppInstalled() {
                // Always true here; the SDK reports whether the WeChat app is installed.
                return true;
            }

            @Override
            public boolean registerApp(String id) {
                registered = id != null && id.equals(appId) ? id : null;
                return registered != null;
            }

            @Override
            public boolean sendReq(BaseReq req) {
                // Request fields go unchecked here, unlike the SDK's sendReq, which returns false
                // when the request's checkArgs fails.
                if (registered == null) return false;
                String entry = req instanceof PayReq ? ".wxapi.WXPayEntryActivity" : ".wxapi.WXEntryActivity";
                Intent resp = new Intent().setClassName(context, context.getPackageName() + entry)
                        .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP)
                        .putExtra("_wxapi_command_type", req.getType())
                        .putExtra("_wxapi_baseresp_errcode", 0)
                        .putExtra("_wxapi_baseresp_transaction", req.transaction);
                if (req instanceof SendAuth.Req) {
                    String code = UUID.randomUUID().toString().replace("-", "");
                    CODES.put(code, System.getProperty("stub.wechat.openid", "o-wechat-user"));
                    resp.putExtra("_wxapi_sendauth_resp_token", code)
                            .putExtra("_wxapi_sendauth_resp_state", ((SendAuth.Req) req).state);
                }
                if (req instanceof PayReq) resp.putExtra("_wxapi_payresp_prepayid", ((PayReq) req).prepayId);
                context.startActivity(resp);
                return true;
            }
        };
    }

    /** WeChat's server: the openid behind an auth code, once (null for an unknown code) */
    public static String exchange(String code) {
        return code != null ? CODES.remove(code) : null;
    }
}
