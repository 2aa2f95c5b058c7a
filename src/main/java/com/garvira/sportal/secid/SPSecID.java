/*
 * Runs the client side of a secure-identity account: login, token refresh, logout, TOTP
 * generation, QR-code app authorization, backup upload and download, password reset, auth codes,
 * push replies and device unbinding. Network operations build a GatewayReq whose msgid names the
 * operation and whose data carries tokens and the device id, then send it through GatewayBroker to
 * the host and port stored in the session. Sessions are looked up in SPSecIDSessionBox by
 * SPSecIDUID; login and refresh replace a session's userinfo, mark it active and persist the box.
 * TOTP and encryption work is handed to the native SPLibBridge.exeCmd, which writes a JSON reply
 * into a byte buffer. The authenticated request methods from secidGetAppInfo onward retry once
 * after a synchronous refreshToken when the low 16 bits of the error code equal 1028.
 */
package com.garvira.sportal.secid;

import android.content.Context;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;

import com.garvira.PLog;
import com.garvira.comm.SPLog;
import com.garvira.comm.app.SPApplication;
import com.garvira.comm.utils.SPDeviceUtil;
import com.garvira.comm.utils.SPIntentUtil;
import com.garvira.comm.utils.SPJSONUtil;
import com.garvira.comm.utils.SPStringUtil;
import com.garvira.comm.utils.SPSystemUtil;
import com.garvira.sportal.entry.SPMsgRsp;
import com.garvira.sportal.entry.SPMsgRspEmpty;
import com.garvira.sportal.gateway.GatewayBroker;
import com.garvira.sportal.gateway.msg.GatewayReq;
import com.garvira.sportal.gateway.msg.GatewayRsp;
import com.garvira.sportal.jni.SPLibBridge;
import com.garvira.sportal.secid.uniq.SPUniqueIDUtil;

import java.util.List;
import java.util.Map;
import java.util.Properties;

import org.json.JSONObject;

public class SPSecID {

    public static SPLog mLog = SPLog.getLogp("[ID]");

    private static final String TAG = "SPSecID";

    /**
     * Process-wide cache of the device id, filled by devid on its first non-empty result;
     * getUserdata reads it directly when parsing, so devid must have run before that.
     */
    private static String mDevID;

    /**
     * Handle returned by the asynchronous refreshToken so a caller can cancel it; the private
     * constructor means only this class creates one.
     */
    public static class SecIDRequest {
        /**
         * Reassigned as each chained gateway request starts, so abort always targets the stage
         * that is currently in flight; stays null when refreshToken returns early, which makes
         * abort a no-op.
         */
        private GatewayBroker broker = null;

        private SecIDRequest() {
        }

        public void abort() {
            if (null != broker) {
                broker.abort();
            }
        }
    }

    /**
     * Receives the result of the asynchronous refreshToken; on every path that finishes, the
     * response data is a user info object and errcode tells success (0) from failure.
     */
    public interface SecIDUserinfoCallback {
        public void onMsgRspSecIDUserinfo(SPMsgRsp<SPSecIDUserInfo> userinfo);
    }

    // secid errorcode
    public static final int SECID_INVALID_USER = 33555460;
    /**
     * Of these codes, this class itself assigns only SECID_INVALID_USER (no usable session) and
     * SECID_UNRECOGOIZE_QRCODE (QR text not recognized).
     */
    public static final int SECID_AUTH_FAILED = 252772360;
    public static final int SECID_UNRECOGOIZE_QRCODE = 285213718;
    public static final int SECID_INVALID_QRCODE = 285213696;
    public static final int SECID_LOGIN_CODE_SMS = 252772355;
    public static final int SECID_LOGIN_CODE_MAIL = 252772356;
    public static final int SECID_LOGIN_PASS_RESET = 252772357;

    /**
     * Bundle key under which startApp passes the auth code to the launched package.
     */
    public static final String SECID_KEY_AUTH_CODE = "secid_auth_code";

    /**
     * Looks the id up again on each call while the cache is empty; once it is non-empty the
     * context argument is never used, which is what lets getUserdata call devid(null) after an
     * earlier call has filled the cache.
     */
    public static String devid(Context context) {
        if (TextUtils.isEmpty(mDevID)) {
            mDevID = SPDeviceUtil.getDeviceInfo(context).get("devid");
        }
        return mDevID;
    }

    /**
     * Asynchronous two-stage refresh: first exchanges the stored access and refresh tokens for new
     * ones, then fetches user data with the new access token, and only when both succeed replaces
     * the session's userinfo and persists the box. The callback, if given, is called once per
     * path: early offline return, first-stage failure, or second-stage completion.
     */
    public static SecIDRequest refreshToken(final Context context, final SPSecIDUID uid, final SecIDUserinfoCallback callback) {
        // The first non-empty username seen becomes the box's single username; later calls never
        // overwrite it.
        if (null != uid && !TextUtils.isEmpty(uid.username) && TextUtils.isEmpty(SPSecIDSessionBox.mSingleUsername)) {
            SPSecIDSessionBox.mSingleUsername = uid.username;
        }
        // Loads persisted sessions, using the device id, before the lookup below so a session
        // stored in an earlier run can be found.
        SPSecIDSessionBox.instance().load(context, devid(context));

        final SecIDRequest ret = new SecIDRequest();

        final SPMsgRsp<SPSecIDUserInfo> rsp = new SPMsgRsp<SPSecIDUserInfo>();
        final SPSecIDSession session = SPSecIDSessionBox.instance().get(uid, true);
        // No session or an offline one: nothing is sent, the callback gets a placeholder user info
        // built from uid with SECID_INVALID_USER, and the handle returned has a null broker.
        if (null == session || !session.isOnline()) {
            if (null != callback) {
                SPSecIDUserInfo info = new SPSecIDUserInfo();
                info.host = uid.svr_host;
                info.port = uid.svr_port;
                info.username = uid.username;
                // The auth name is copied only together with a non-empty auth id.
                if (!TextUtils.isEmpty(uid.authId)) {
                    info.secAuthId = uid.authId;
                    info.secAuthName = uid.authName;
                }
                rsp.errcode = SECID_INVALID_USER;
                rsp.setData(info);
                callback.onMsgRspSecIDUserinfo(rsp);
            }
            return ret;
        }
        GatewayReq req = new GatewayReq(0);
        req.msgid = "secid_refresh_token";
        req.data.put("access_token", session.userinfo.access_token);
        req.data.put("refresh_token", session.userinfo.refresh_token);
        req.data.put("dev_id", devid(context));
        // The first-stage broker is stored so abort can cancel the token exchange.
        ret.broker = GatewayBroker.request(req, session.userinfo.host, session.userinfo.port, session.userinfo.host,
                new GatewayBroker.BrokerCallback() {
                    @Override
                    public void onGatewayBrokerRsp(GatewayRsp gatewayRsp) {
                        rsp.errcode = gatewayRsp.errcode;
                        if (gatewayRsp.errcode == 0) {
                            // Kept as finals because the second-stage callback runs later and must
                            // write these tokens into the new user info.
                            final String refresh_token = gatewayRsp.json.optString("refresh_token");
                            final String access_token = gatewayRsp.json.optString("access_token");
                            GatewayReq req = new GatewayReq(0);
                            req.msgid = "secid_get_userdata";
                            req.data.put("access_token", access_token);
                            req.data.put("dev_id", devid(context));
                            // 采集设备特征,加上设备指纹
                            if (session.userinfo.gather_dev_feature) {
                                req.data.put("dev_feature", SPUniqueIDUtil.getDeviceFP(context));
                            }
                            // Overwrites the first-stage broker, so abort from here on cancels the
                            // user-data fetch.
                            ret.broker = GatewayBroker.request(req, session.userinfo.host, session.userinfo.port,
                                    session.userinfo.host, new GatewayBroker.BrokerCallback() {
                                        @Override
                                        public void onGatewayBrokerRsp(GatewayRsp gatewayRsp) {
                                            rsp.errcode = gatewayRsp.errcode;
                                            if (gatewayRsp.errcode == 0) {
                                                // Parsed user info is then overwritten with the
                                                // session's host, port and username, so the server
                                                // reply cannot change where or as whom the session
                                                // connects.
                                                SPSecIDUserInfo userinfo = SPSecIDUserInfo.parse(gatewayRsp.json, devid(context));
                                                // 更新回session
                                                userinfo.host = session.userinfo.host;
                                                userinfo.port = session.userinfo.port;
                                                userinfo.username = session.userinfo.username;
                                                // The auth pair is carried over only when both id
                                                // and name are non-empty; otherwise the parsed
                                                // values stay.
                                                if (!TextUtils.isEmpty(session.userinfo.secAuthId) && !TextUtils.isEmpty(session.userinfo.secAuthName)) {
                                                    userinfo.secAuthId = session.userinfo.secAuthId;
                                                    userinfo.secAuthName = session.userinfo.secAuthName;
                                                }
                                                // Tokens come from the first-stage reply, not from
                                                // the user-data reply.
                                                userinfo.refresh_token = refresh_token;
                                                userinfo.access_token = access_token;

                                                // Commit order: replace userinfo, mark this uid
                                                // active, then persist, so the store call writes
                                                // both changes.
                                                session.userinfo = userinfo;
                                                SPSecIDSessionBox.instance().setActive(uid);
                                                SPSecIDSessionBox.instance().store(context, devid(context));
                                                rsp.setData(userinfo);
                                            }
                                            if (null != callback) {
                                                // Data is always the session's current userinfo: the
                                                // new object after success, the previous one after a
                                                // failed fetch, with errcode telling which.
                                                rsp.setData(session.userinfo);
                                                callback.onMsgRspSecIDUserinfo(rsp);
                                            }
                                        }
                                    });
                        } else {
                            // Token exchange failed: no second request is sent and the callback
                            // gets the old userinfo with the exchange's error code.
                            if (null != callback) {
                                rsp.setData(session.userinfo);
                                callback.onMsgRspSecIDUserinfo(rsp);
                            }
                        }

                    }
                });
        return ret;
    }

    /**
     * Blocking version of the same refresh, used by the retry paths below; returns the session's
     * userinfo (updated or unchanged) with the last error code, or an empty user info with
     * SECID_INVALID_USER when no online session exists.
     */
    public static SPMsgRsp<SPSecIDUserInfo> refreshToken(final Context context, SPSecIDUID uid) {
        if (null != uid && !TextUtils.isEmpty(uid.username) && TextUtils.isEmpty(SPSecIDSessionBox.mSingleUsername)) {
            SPSecIDSessionBox.mSingleUsername = uid.username;
        }
        SPSecIDSessionBox.instance().load(context, devid(context));

        SPMsgRsp<SPSecIDUserInfo> rsp = new SPMsgRsp<SPSecIDUserInfo>();
        SPSecIDSession session = SPSecIDSessionBox.instance().get(uid, true);
        if (null == session || !session.isOnline()) {
            PLog.e(TAG, "refreshToken session is null or not Online");
            rsp.errcode = SECID_INVALID_USER;
            rsp.setData(new SPSecIDUserInfo());
            return rsp;
        }
        GatewayReq req = new GatewayReq(0);
        req.msgid = "secid_refresh_token";
        req.data.put("access_token", session.userinfo.access_token);
        req.data.put("refresh_token", session.userinfo.refresh_token);
        req.data.put("dev_id", devid(context));
        PLog.v(TAG, "refreshToken " + session.userinfo.username + "@"
                + session.userinfo.host + ":" + session.userinfo.port + " dev_id " + devid(context));
        // Blocks until the gateway answers.
        GatewayRsp gatewayRsp = GatewayBroker.request(req, session.userinfo.host, session.userinfo.port);
        rsp.errcode = gatewayRsp.errcode;
        if (gatewayRsp.errcode == 0) {
            String access_token = gatewayRsp.json.optString("access_token");
            String refresh_token = gatewayRsp.json.optString("refresh_token");
            // The user-data fetch's error code replaces the exchange's 0, so rsp reports success
            // only when both stages succeed.
            SPMsgRsp<SPSecIDUserInfo> ret = getUserdata(context, session.userinfo.host, session.userinfo.port,
                    access_token, session.userinfo.gather_dev_feature);
            rsp.errcode = ret.errcode;
            if (ret.errcode == 0) {
                // 以session中的原值为准
                ret.data().host = session.userinfo.host;
                ret.data().port = session.userinfo.port;
                ret.data().username = session.userinfo.username;
                if (!TextUtils.isEmpty(session.userinfo.secAuthName) &&
                        !TextUtils.isEmpty(session.userinfo.secAuthId)) {
                    ret.data().secAuthName = session.userinfo.secAuthName;
                    ret.data().secAuthId = session.userinfo.secAuthId;
                }
                // Tokens from the exchange replace whatever getUserdata parsed.
                ret.data().access_token = access_token;
                ret.data().refresh_token = refresh_token;
                // Because retrying callers reread session.userinfo after this returns, they see
                // the new tokens only if the box lookup here returned their own session object.
                session.userinfo = ret.data();
                SPSecIDSessionBox.instance().setActive(uid);
                SPSecIDSessionBox.instance().store(context, devid(context));
            }
        }
        rsp.setData(session.userinfo);
        return rsp;
    }

    /**
     * Fetches and parses the account's user data with a given access token; host and port are
     * stamped onto the result because the reply does not set them here.
     */
    private static SPMsgRsp<SPSecIDUserInfo> getUserdata(Context context, String host, int port, String access_token,
                                                         boolean gather_dev_feature) {
        SPMsgRsp<SPSecIDUserInfo> rsp = new SPMsgRsp<SPSecIDUserInfo>();
        GatewayReq req = new GatewayReq(0);
        req.msgid = "secid_get_userdata";
        req.data.put("access_token", access_token);
        // Relies on the device-id cache already being filled, since no context is passed.
        req.data.put("dev_id", devid(null));
        // 采集设备特征,加上设备指纹
        if (gather_dev_feature) {
            req.data.put("dev_feature", SPUniqueIDUtil.getDeviceFP(context));
        }
        GatewayRsp gatewayRsp = GatewayBroker.request(req, host, port);
        rsp.errcode = gatewayRsp.errcode;
        if (gatewayRsp.errcode == 0) {
            // Parses with the cached device id directly rather than through devid.
            SPSecIDUserInfo userinfo = SPSecIDUserInfo.parse(gatewayRsp.json, mDevID);
            userinfo.host = host;
            userinfo.port = port;
            rsp.setData(userinfo);
        }
        return rsp;
    }

    /**
     * Blocking password or certificate login; the reply is always returned, but the session is
     * committed and persisted only when the reply's req_code is 0, otherwise the reply is kept
     * only as the session's cached user info.
     */
    public static SPMsgRsp<SPSecIDUserInfo> loginServer(Context context, String host, int port, Properties prop) {
        // Guard against calling this blocking network request on the main thread.
        if (SPSystemUtil.isRunInMainThread()) {
            throw new RuntimeException("Cann't be invoked in main thread");
        }

        SPMsgRsp<SPSecIDUserInfo> rsp = new SPMsgRsp<SPSecIDUserInfo>();
        GatewayReq req = new GatewayReq(0);
        req.msgid = "secid_login";
        String authid = prop.getProperty("authid", "");
        String authName = prop.getProperty("authName", "");

        SPSecIDUID uid;
        // An auth-bound uid is used, and authid is sent, only when both authid and authName are
        // non-empty; otherwise the plain username/host/port uid is used.
        if (!TextUtils.isEmpty(authid) && !TextUtils.isEmpty(authName)) {
            req.data.put("authid", authid);
            uid = new SPSecIDUID(prop.getProperty("username", ""), host, port, authid, authName);
        } else {
            uid = new SPSecIDUID(prop.getProperty("username", ""), host, port);
        }
        // Looks up without the flag used by most other lookups; a fresh session object is used
        // when none exists.
        SPSecIDSession session = SPSecIDSessionBox.instance().get(uid, false);
        if (null == session) {
            session = new SPSecIDSession();
        }

        req.data.put("username", prop.getProperty("username", ""));
        req.data.put("password", prop.getProperty("password", ""));
        // req_code defaults to "1" when the caller does not set it.
        req.data.put("req_code", prop.getProperty("req_code", "1"));
        req.data.put("dev_id", devid(context));
        String access_token = prop.getProperty("access_token", "");
        // A caller-supplied access token wins; an empty one falls back to the token cached on the
        // session by an earlier login reply.
        if (TextUtils.isEmpty(access_token) && !TextUtils.isEmpty(session.cachedAccessToken)) {
            access_token = session.cachedAccessToken;
        }
        req.data.put("access_token", access_token);
        req.data.put("check_code_sms", prop.getProperty("check_code_sms", ""));
        req.data.put("check_code_mail", prop.getProperty("check_code_mail", ""));
        req.data.put("auth_cert_type", prop.getProperty("auth_cert_type", ""));
        req.data.put("auth_cert_base64", prop.getProperty("auth_cert_base64", ""));
        req.data.put("auth_cert_pass", prop.getProperty("auth_cert_pass", ""));
        req.data.put("auth_cert_sign", prop.getProperty("auth_cert_sign", ""));
        Map<String, String> devinfo = SPDeviceUtil.getDeviceInfo(context);
        // Replaces the dev_id put above with the device-info map value.
        req.data.put("dev_id", devinfo.get("devid"));
        req.data.put("dev_os", devinfo.get("os"));
        req.data.put("dev_os_version", devinfo.get("os_version"));
        req.data.put("dev_model", devinfo.get("model"));
        req.data.put("virus", prop.getProperty("virus", "0"));
        req.data.put("rooted", SPDeviceUtil.isRooted() ? "1" : "0");
        // Unlike the refresh paths, the device fingerprint is always sent at login.
        req.data.put("dev_feature", SPUniqueIDUtil.getDeviceFP(context));

        // Every property whose key starts with "extra_" is forwarded as-is; other unknown keys are
        // dropped.
        for (Object key : prop.keySet()) {
            String extra_key = key.toString();
            if (extra_key.startsWith("extra_")) {
                req.data.put(extra_key, prop.getProperty(extra_key));
            }
        }

        // Written after the loop, so a caller's own extra_dev_type is always replaced: "1" when
        // the SDK device-id suffix is non-empty, else "0".
        if (!TextUtils.isEmpty(SPApplication.getSdkDevIDSuffix())) {
            req.data.put("extra_dev_type", "1");
        } else {
            req.data.put("extra_dev_type", "0");
        }

        GatewayRsp gatewayRsp = GatewayBroker.request(req, host, port);
        rsp.errcode = gatewayRsp.errcode;
        // A zero code with a null JSON body is returned with the code but no data.
        if (gatewayRsp.errcode == 0 && null != gatewayRsp.json) {
            SPSecIDUserInfo userinfo = SPSecIDUserInfo.parse(gatewayRsp.json, devid(context));
            userinfo.host = host;
            userinfo.port = port;
            // An empty token in the reply keeps the token that was sent; a non-empty one is cached
            // on the session for the next login attempt.
            if (TextUtils.isEmpty(userinfo.access_token)) {
                userinfo.access_token = access_token;
            } else {
                session.cachedAccessToken = userinfo.access_token;
            }
            rsp.setData(userinfo);

            // Username and password from the request are kept on the cached user info, which
            // secidResetPassword can later use when the session has no committed userinfo.
            session.cahcedUserInfo = userinfo;
            session.cahcedUserInfo.username = prop.getProperty("username", "");
            session.cahcedUserInfo.password = prop.getProperty("password", "");

            // For example a reply with req_code 1 leaves session.userinfo and the persisted box
            // untouched.
            if (rsp.data().req_code == 0) {
                session.setUserinfo(session.cahcedUserInfo);
                SPSecIDSessionBox.instance().setActive(uid);
                SPSecIDSessionBox.instance().store(context, devid(context));
            }
        }
        return rsp;
    }

    /**
     * Returns null when no session exists; otherwise the gateway reply to the logout request.
     */
    public static GatewayRsp logout(Context context, SPSecIDUID uid) {
        final SPSecIDSession session = SPSecIDSessionBox.instance().get(uid, true);
        if (null == session) {
            return null;
        }
        // The session is removed and persisted locally before the request is sent, so it is gone
        // even if the logout request fails; the local reference still supplies the tokens.
        SPSecIDSessionBox.instance().remove(context, devid(context), uid);
        GatewayReq req = new GatewayReq(0);
        req.msgid = "secid_logout";
        req.data.put("access_token", session.userinfo.access_token);
        req.data.put("refresh_token", session.userinfo.refresh_token);
        req.data.put("dev_id", devid(context));
        // Sent to the uid's host and port rather than the session's.
        return GatewayBroker.request(req, uid.svr_host, uid.svr_port);
    }

    /**
     * Generates the current TOTP code from the OTP parameters stored in the session's userinfo;
     * errcode is SECID_INVALID_USER without a session, otherwise the native command's result.
     */
    public static SPTOtpTokenInfo totpGenerateToken(SPSecIDUID uid) {
        SPSecIDSession session = SPSecIDSessionBox.instance().get(uid, true);
        SPTOtpTokenInfo ret = new SPTOtpTokenInfo();
        ret.errcode = -1;

        if (null == session) {
            PLog.v("totpGenerateToken can not find session for " + uid.username + "@" + uid.svr_host + ":" + uid.svr_port);
            ret.errcode = SECID_INVALID_USER;
        } else {
            // Numeric OTP settings are sent as strings here, while the offline variant sends them
            // as numbers.
            JSONObject json = new JSONObject();
            SPJSONUtil.put(json, "key", session.userinfo.otp_key);
            SPJSONUtil.put(json, "mask", session.userinfo.otp_mask);
            SPJSONUtil.put(json, "offset", String.valueOf(session.userinfo.otp_offset));
            SPJSONUtil.put(json, "step", String.valueOf(session.userinfo.otp_step));
            SPJSONUtil.put(json, "digits", String.valueOf(session.userinfo.otp_digits));
            SPJSONUtil.put(json, "algo", session.userinfo.otp_algo);

            PLog.v("totpGenerateToken can find session for " + uid.username);
            // The native command writes its JSON reply into this fixed 1024-byte buffer, and the
            // whole array is turned into a String before parsing.
            final byte[] buffer = new byte[1024];
            ret.errcode = SPLibBridge.exeCmd("token_generate_totp", json.toString(), buffer);
            if (ret.errcode == 0) {
                JSONObject rsp = SPJSONUtil.parseObject(new String(buffer));
                ret.token = rsp.optString("token_totp");
                // When the reply omits "left", the session's step length is used.
                ret.left = rsp.optInt("left", (int) session.userinfo.otp_step);
            }
        }

        return ret;
    }

    /**
     * Generates a TOTP code from explicit parameters without any session; offset is sent as 0,
     * digits is fixed at 6 and the mask is empty.
     */
    public static SPTOtpTokenInfo totpGenerateTokenOffline(String key, long offset, long step, String algo) {
        SPTOtpTokenInfo ret = new SPTOtpTokenInfo();
        ret.errcode = -1;
        JSONObject json = new JSONObject();
        SPJSONUtil.put(json, "key", key);
        SPJSONUtil.put(json, "mask", "");
        SPJSONUtil.put(json, "offset", 0);
        SPJSONUtil.put(json, "step", Long.valueOf(step));
        SPJSONUtil.put(json, "digits", 6);
        SPJSONUtil.put(json, "algo", algo);

        final byte[] buffer = new byte[1024];
        ret.errcode = SPLibBridge.exeCmd("token_generate_totp", json.toString(), buffer);
        if (ret.errcode == 0) {
            JSONObject rsp = SPJSONUtil.parseObject(new String(buffer));
            ret.token = rsp.optString("token_totp");
            // When the reply omits "left", the given step is used.
            ret.left = rsp.optInt("left", (int) step);
        }

        return ret;
    }

    /**
     * Passes an OTP URI to the same native command instead of separate parameters, and keeps the
     * whole reply on the result through setResponseJSON.
     */
    public static SPTOtpTokenInfo otpAuth(String otpuri) {
        SPTOtpTokenInfo ret = new SPTOtpTokenInfo();
        ret.errcode = -1;
        JSONObject json = new JSONObject();
        SPJSONUtil.put(json, "otp_uri", otpuri);

        final byte[] buffer = new byte[1024];
        ret.errcode = SPLibBridge.exeCmd("token_generate_totp", json.toString(), buffer);
        if (ret.errcode == 0) {
            JSONObject rsp = SPJSONUtil.parseObject(new String(buffer));
            ret.otpuri = otpuri;
            ret.setResponseJSON(rsp);
            ret.token = rsp.optString("token_totp");
            // Defaults to 30 when the reply omits "left".
            ret.left = rsp.optInt("left", 30);
        }

        return ret;
    }

    /**
     * Fetches app information for an app code, refreshing the token and resending once when the
     * first reply's low 16 bits equal 1028.
     */
    private static SPMsgRsp<SPSecIDAppInfo> secidGetAppInfo(Context context, SPSecIDSession session, String appcode) {
        SPMsgRsp<SPSecIDAppInfo> rsp = new SPMsgRsp<SPSecIDAppInfo>();
        GatewayReq req = new GatewayReq(0);
        req.msgid = "secid_get_appinfo";
        req.data.put("access_token", session.userinfo.access_token);
        req.data.put("refresh_token", session.userinfo.refresh_token);
        req.data.put("app_code", appcode);
        req.data.put("dev_id", devid(context));
        GatewayRsp gatewayRsp = GatewayBroker.request(req, session.userinfo.host, session.userinfo.port);
        // Rebuilds the uid from the session's own userinfo for the refresh; the auth-bound form is
        // used when either auth field is non-empty, so one empty field still yields the
        // five-argument uid.
        SPSecIDUID refresh_uid;
        if (TextUtils.isEmpty(session.userinfo.secAuthId)
                && TextUtils.isEmpty(session.userinfo.secAuthName)) {
            refresh_uid = new SPSecIDUID(session.userinfo.username,
                    session.userinfo.host, session.userinfo.port);
        } else {
            refresh_uid = new SPSecIDUID(session.userinfo.username,
                    session.userinfo.host, session.userinfo.port,
                    session.userinfo.secAuthId, session.userinfo.secAuthName);
        }
        // 1028: token rejected, refresh it and retry once
        if ((gatewayRsp.errcode & 0xffff) == 1028
                && refreshToken(context, refresh_uid).errcode == 0) {
            // The request is resent unchanged apart from the tokens, which are reread from
            // session.userinfo after the refresh.
            req.data.put("access_token", session.userinfo.access_token);
            req.data.put("refresh_token", session.userinfo.refresh_token);
            gatewayRsp = GatewayBroker.request(req, session.userinfo.host, session.userinfo.port);
        }
        // A failed refresh leaves the first reply's error code as the result.
        rsp.errcode = gatewayRsp.errcode;
        if (rsp.errcode == 0) {
            rsp.setData(SPSecIDAppInfo.parse(gatewayRsp.json));
        }
        return rsp;
    }

    /**
     * Resolves a scanned QR code against the session's server and returns the app info for the
     * code it contains.
     */
    public static SPMsgRsp<SPSecIDAppInfo> secidAuthenQRCode(Context context, SPSecIDUID uid, String qrcode) {
        SPMsgRsp<SPSecIDAppInfo> rsp = new SPMsgRsp<SPSecIDAppInfo>();

        SPSecIDSession session = SPSecIDSessionBox.instance().get(uid, true);
        if (null == session) {
            Log.e("SPSecID", "session is null");
            rsp.errcode = SECID_INVALID_USER;
            return rsp;
        }

        // A null result means the text is not a recognized code for this server, and no request is
        // sent.
        SPSecIDQRCode sqr = SPSecIDQRCode.recognize(qrcode, session.userinfo.host, session.userinfo.port);
        if (null == sqr) {
            Log.e("SPSecID", "recognize qrcode error");
            rsp.errcode = SECID_UNRECOGOIZE_QRCODE;
            return rsp;
        }

        // Errors from the app-info request, including its refresh-and-retry, pass straight
        // through.
        SPMsgRsp<SPSecIDAppInfo> appInfo = secidGetAppInfo(context, session, sqr.code);
        rsp.errcode = appInfo.errcode;
        if (appInfo.errcode == 0) {
            rsp.setData(appInfo.data());
        }
        return rsp;
    }

    /**
     * Approves or refuses an app login described by appinfo; extra may be null, in which case no
     * username or password is sent.
     */
    public static SPMsgRsp<SPSecIDAuthResult> secidAuthenApp(Context context, SPSecIDUID uid, SPSecIDAppInfo appinfo,
                                                             boolean refuse, Properties extra) {
        SPMsgRsp<SPSecIDAuthResult> rsp = new SPMsgRsp<SPSecIDAuthResult>();
        SPSecIDSession session = SPSecIDSessionBox.instance().get(uid, true);
        if (null == session) {
            rsp.errcode = SECID_INVALID_USER;
            return rsp;
        }

        GatewayReq req = new GatewayReq(0);
        req.msgid = "secid_auth_app";
        req.data.put("access_token", session.userinfo.access_token);
        req.data.put("refresh_token", session.userinfo.refresh_token);
        req.data.put("sid", appinfo.sid);
        req.data.put("app_id", appinfo.appid);
        req.data.put("dev_id", devid(context));
        // refuse is sent as "1" for a refusal and "0" for approval.
        req.data.put("refuse", refuse ? "1" : "0");
        if (null != extra) { // 可能为空
            req.data.put("username", extra.getProperty("username", ""));
            req.data.put("password", extra.getProperty("password", ""));
        }
        GatewayRsp gatewayRsp = GatewayBroker.request(req, session.userinfo.host, session.userinfo.port);
        // Same single refresh-and-retry as secidGetAppInfo, but the refresh uses the uid passed
        // in.
        if ((gatewayRsp.errcode & 0xffff) == 1028) {
            if (refreshToken(context, uid).errcode == 0) {
                req.data.put("access_token", session.userinfo.access_token);
                req.data.put("refresh_token", session.userinfo.refresh_token);
                gatewayRsp = GatewayBroker.request(req, session.userinfo.host, session.userinfo.port);
            }
        }

        rsp.errcode = gatewayRsp.errcode;
        if (rsp.errcode == 0) {
            SPSecIDAuthResult ret = new SPSecIDAuthResult();
            // The result object is filled from the reply only on success.
            ret.parse(gatewayRsp.json);
            rsp.setData(ret);
        }

        return rsp;
    }

    /**
     * Encrypts bind data natively with the session's sid_pubkey; returns an empty string both when
     * no session exists and when the native command fails, so callers cannot tell those apart from
     * an empty result.
     */
    public static String secidEncryptBindData(SPSecIDUID uid, String bindData) {
        SPSecIDSession session = SPSecIDSessionBox.instance().get(uid, true);
        if (null != session) {
            // 64 KiB reply buffer, larger than the TOTP one, since encrypted bind data is carried
            // in the reply.
            final byte[] buffer = new byte[65536];
            JSONObject json = new JSONObject();
            SPJSONUtil.put(json, "pubkey", session.userinfo.sid_pubkey);
            SPJSONUtil.put(json, "bind_data", bindData);
            int errcode = SPLibBridge.exeCmd("secid_encrypt_authinfo", json.toString(), buffer);
            if (errcode == 0) {
                JSONObject rsp = SPJSONUtil.parseObject(new String(buffer));
                return rsp.optString("bind_data");
            }
        }
        return "";
    }

    /**
     * Decrypts downloaded backup data with the user's password and parses the bind-info list.
     */
    private static SPMsgRsp<List<SPSecIDBindInfo>> secidDecryptBackup(String password, String backup) {
        SPMsgRsp<List<SPSecIDBindInfo>> rsp = new SPMsgRsp<List<SPSecIDBindInfo>>();
        JSONObject json = new JSONObject();
        SPJSONUtil.put(json, "password", password);
        SPJSONUtil.put(json, "backup_data", backup);
        final byte[] buffer = new byte[65536];
        // The native return value is ignored; success is read from the "_errcode" field of the
        // reply JSON instead.
        SPLibBridge.exeCmd("secid_decrypt_backup", json.toString(), buffer);
        JSONObject rsp_json = SPJSONUtil.parseObject(new String(buffer));
        // A missing "_errcode" defaults to Integer.MAX_VALUE, so an unreadable reply counts as
        // failure.
        rsp.errcode = rsp_json.optInt("_errcode", Integer.MAX_VALUE);
        if (rsp.errcode != 0) {
            rsp.errmsg = "解密数据失败";
        } else {
            rsp.setData(SPSecIDBindInfo.parseBackup(rsp_json.optString("backup_data")));
        }
        return rsp;
    }

    /**
     * Encrypts the bind-info list locally with the password, then uploads the ciphertext with one
     * refresh-and-retry on the 1028 code.
     */
    public static SPMsgRspEmpty secidPutBackup(Context context, SPSecIDUID uid, String password,
                                               List<SPSecIDBindInfo> data) {
        SPMsgRspEmpty rsp = new SPMsgRspEmpty();
        SPSecIDSession session = SPSecIDSessionBox.instance().get(uid, true);
        if (null == session) {
            rsp.errcode = SECID_INVALID_USER;
            return rsp;
        }

        JSONObject json = new JSONObject();
        SPJSONUtil.put(json, "password", password);
        // The list is serialized with SPSecIDBindInfo.buildBackup before encryption, matching
        // parseBackup on the download side.
        SPJSONUtil.put(json, "backup_data", SPSecIDBindInfo.buildBackup(data));
        final byte[] buffer = new byte[65536];
        SPLibBridge.exeCmd("secid_encrypt_backup", json.toString(), buffer);
        JSONObject rsp_json = SPJSONUtil.parseObject(new String(buffer));

        int error_code = rsp_json.optInt("_errcode", Integer.MAX_VALUE);

        // When local encryption fails nothing is uploaded and rsp.errcode is left as constructed.
        if (error_code == 0) {
            GatewayReq req = new GatewayReq(0);
            req.msgid = "secid_backup_upload";
            req.data.put("access_token", session.userinfo.access_token);
            req.data.put("refresh_token", session.userinfo.refresh_token);
            req.data.put("backup_data", rsp_json.optString("backup_data"));
            req.data.put("dev_id", devid(context));
            GatewayRsp gatewayRsp = GatewayBroker.request(req, session.userinfo.host, session.userinfo.port);
            if ((gatewayRsp.errcode & 0xffff) == 1028
                    && refreshToken(context, uid).errcode == 0) {
                req.data.put("access_token", session.userinfo.access_token);
                req.data.put("refresh_token", session.userinfo.refresh_token);
                gatewayRsp = GatewayBroker.request(req, session.userinfo.host, session.userinfo.port);
            }
            rsp.errcode = gatewayRsp.errcode;
        }

        return rsp;
    }

    /**
     * Downloads the encrypted backup and decrypts it with the password; a download error sets an
     * error message and returns the gateway code.
     */
    public static SPMsgRsp<List<SPSecIDBindInfo>> secidGetBackup(Context context, SPSecIDUID uid, String password) {
        SPMsgRsp<List<SPSecIDBindInfo>> rsp = new SPMsgRsp<List<SPSecIDBindInfo>>();

        SPSecIDSession session = SPSecIDSessionBox.instance().get(uid, true);
        if (null == session) {
            rsp.errcode = SECID_INVALID_USER;
            return rsp;
        }

        GatewayReq req = new GatewayReq(0);
        req.msgid = "secid_backup_download";
        req.data.put("access_token", session.userinfo.access_token);
        req.data.put("refresh_token", session.userinfo.refresh_token);
        req.data.put("dev_id", devid(context));
        GatewayRsp gatewayRsp = GatewayBroker.request(req, session.userinfo.host, session.userinfo.port);
        if ((gatewayRsp.errcode & 0xffff) == 1028
                && refreshToken(context, uid).errcode == 0) {
            req.data.put("access_token", session.userinfo.access_token);
            req.data.put("refresh_token", session.userinfo.refresh_token);
            gatewayRsp = GatewayBroker.request(req, session.userinfo.host, session.userinfo.port);
        }
        rsp.errcode = gatewayRsp.errcode;
        if (gatewayRsp.errcode == 0) {
            // On success the whole response is replaced by the decryption result, so errcode then
            // reflects decryption, not the download.
            rsp = secidDecryptBackup(password, gatewayRsp.json.optString("backup_data"));
        } else {
            rsp.errmsg = "获取备份数据失败";
        }

        return rsp;

    }

    /**
     * Resets the password using whichever stored user info carries the usable token; null
     * passwords and an empty verify code are sent as empty strings.
     */
    public static SPMsgRspEmpty secidResetPassword(Context context, SPSecIDUID uid, String password_new,
                                                   String password_old, String verify_code) {
        SPMsgRspEmpty rsp = new SPMsgRspEmpty();
        // Looks up without the flag used elsewhere, and accepts a session that has only a cached
        // login reply.
        SPSecIDSession session = SPSecIDSessionBox.instance().get(uid, false);
        if (null == session) {
            rsp.errcode = SECID_INVALID_USER;
            return rsp;
        }
        if (null == session.cahcedUserInfo) {
            PLog.v("session cahcedUserInfo is null");
        }
        if (null == session.userinfo) {
            PLog.v("session userinfo is null");
        }
        if (null == session.cahcedUserInfo && null == session.userinfo) {
            rsp.errcode = SECID_INVALID_USER;
            return rsp;
        }
        GatewayReq req = new GatewayReq(0);
        req.msgid = "secid_reset_password";
        // Token choice, e.g. userinfo token "A" and cached token "B" sends "B"; userinfo token "A"
        // and cached "A" keeps userinfo; empty userinfo token with a cached reply uses the cached
        // one.
        SPSecIDUserInfo userinfo = (null != session.userinfo ? session.userinfo : session.cahcedUserInfo);
        String access_token = userinfo.access_token;
        if (TextUtils.isEmpty(access_token) && null != session.cahcedUserInfo) {
            userinfo = session.cahcedUserInfo;
            access_token = userinfo.access_token;
        } else if (!TextUtils.isEmpty(access_token) && null != session.cahcedUserInfo
                && !access_token.equals(session.cahcedUserInfo.access_token)) {
            userinfo = session.cahcedUserInfo;
            access_token = userinfo.access_token;
        }
        req.data.put("access_token", access_token);
        req.data.put("refresh_token", userinfo.refresh_token);
        req.data.put("req_code", String.valueOf(userinfo.req_code));
        req.data.put("password_new", null == password_new ? "" : password_new);
        req.data.put("password_old", null == password_old ? "" : password_old);
        req.data.put("verify_code", TextUtils.isEmpty(verify_code) ? "" : verify_code);
        req.data.put("dev_id", devid(context));
        GatewayRsp gatewayRsp = GatewayBroker.request(req, userinfo.host, userinfo.port);
        if ((gatewayRsp.errcode & 0xffff) == 1028) {
            // Refresh-and-retry happens only when the chosen user info has req_code 0; the retry
            // uses session.userinfo's tokens and server, not the chosen object's.
            if (userinfo.req_code == 0 && refreshToken(context, uid).errcode == 0) {
                req.data.put("access_token", session.userinfo.access_token);
                req.data.put("refresh_token", session.userinfo.refresh_token);
                gatewayRsp = GatewayBroker.request(req, session.userinfo.host, session.userinfo.port);
            }
        }
        rsp.errcode = gatewayRsp.errcode;
        return rsp;
    }

    /**
     * Requests an auth code for another app; returns it as data on success.
     */
    public static SPMsgRsp<String> secidRequestAuthCode(Context context, SPSecIDUID uid, String appid, Properties extra) {
        SPMsgRsp<String> rsp = new SPMsgRsp<>();
        SPSecIDSession session = SPSecIDSessionBox.instance().get(uid, true);
        if (null == session) {
            Log.e(TAG, "secidRequestAuthCode session is null");
            rsp.errcode = SECID_INVALID_USER;
            return rsp;
        }

        GatewayReq req = new GatewayReq(0);
        req.msgid = "secid_request_auth_code";
        req.data.put("access_token", session.userinfo.access_token);
        req.data.put("refresh_token", session.userinfo.refresh_token);
        req.data.put("app_id", appid);
        req.data.put("dev_id", devid(context));
        if (null != extra) { // 可能为空
            // Only "extra_"-prefixed properties are forwarded, as in loginServer.
            for (Object key : extra.keySet()) {
                String extra_key = key.toString();
                if (extra_key.startsWith("extra_")) {
                    req.data.put(extra_key, extra.getProperty(extra_key));
                }
            }
        }

        GatewayRsp gatewayRsp = GatewayBroker.request(req, session.userinfo.host, session.userinfo.port);
        Log.v(TAG, "secidRequestAuthCode response" + " errCode " + gatewayRsp.errcode
                + ", errMsg " + gatewayRsp.errmsg);
        // Same single refresh-and-retry on the 1028 code.
        if ((gatewayRsp.errcode & 0xffff) == 1028) {
            if (refreshToken(context, uid).errcode == 0) {
                req.data.put("access_token", session.userinfo.access_token);
                req.data.put("refresh_token", session.userinfo.refresh_token);
                gatewayRsp = GatewayBroker.request(req, session.userinfo.host, session.userinfo.port);
            }
        }

        rsp.errcode = gatewayRsp.errcode;
        if (rsp.errcode == 0) {
            String authCode = gatewayRsp.json.optString("auth_code");
            rsp.setData(authCode);
        }
        return rsp;
    }

    /**
     * Answers a push request identified by push_code, sent as push_id, with allows as "1" or "0",
     * with one refresh-and-retry.
     */
    public static SPMsgRspEmpty secidPushAllows(Context context, SPSecIDUID uid, String push_code, boolean allows) {
        SPMsgRspEmpty rsp = new SPMsgRspEmpty();
        SPSecIDSession session = SPSecIDSessionBox.instance().get(uid, true);
        if (null == session) {
            rsp.errcode = SECID_INVALID_USER;
            return rsp;
        }

        GatewayReq req = new GatewayReq(0);
        req.msgid = "secid_push_respond";
        req.data.put("access_token", session.userinfo.access_token);
        req.data.put("refresh_token", session.userinfo.refresh_token);
        req.data.put("dev_id", devid(context));
        req.data.put("push_id", push_code);
        req.data.put("allows", allows ? "1" : "0");
        GatewayRsp gatewayRsp = GatewayBroker.request(req, session.userinfo.host, session.userinfo.port);
        if ((gatewayRsp.errcode & 0xffff) == 1028) {
            if (refreshToken(context, uid).errcode == 0) {
                req.data.put("access_token", session.userinfo.access_token);
                req.data.put("refresh_token", session.userinfo.refresh_token);
                gatewayRsp = GatewayBroker.request(req, session.userinfo.host, session.userinfo.port);
            }
        }

        rsp.errcode = gatewayRsp.errcode;
        return rsp;
    }

    /**
     * Asks the server to unbind target_devid from the account, sending this device's id alongside,
     * with one refresh-and-retry.
     */
    public static SPMsgRspEmpty secidUnbindDevID(Context context, SPSecIDUID uid, String target_devid) {
        SPMsgRspEmpty rsp = new SPMsgRspEmpty();
        SPSecIDSession session = SPSecIDSessionBox.instance().get(uid, true);
        // Normalized before the session check.
        target_devid = SPStringUtil.opt(target_devid);
        if (null == session) {
            rsp.errcode = SECID_INVALID_USER;
            return rsp;
        }

        GatewayReq req = new GatewayReq(0);
        req.msgid = "secid_unbind_device";
        req.data.put("access_token", session.userinfo.access_token);
        req.data.put("refresh_token", session.userinfo.refresh_token);
        req.data.put("dev_id", devid(context));
        req.data.put("dev_id_target", target_devid);
        GatewayRsp gatewayRsp = GatewayBroker.request(req, session.userinfo.host, session.userinfo.port);
        if ((gatewayRsp.errcode & 0xffff) == 1028) {
            if (refreshToken(context, uid).errcode == 0) {
                req.data.put("access_token", session.userinfo.access_token);
                req.data.put("refresh_token", session.userinfo.refresh_token);
                gatewayRsp = GatewayBroker.request(req, session.userinfo.host, session.userinfo.port);
            }
        }

        rsp.errcode = gatewayRsp.errcode;
        return rsp;
    }

    /**
     * Launches another package with the auth code in the bundle under SECID_KEY_AUTH_CODE.
     */
    public static void startApp(Context context, String pkg, String authCode) {
        Bundle bundle = new Bundle();
        bundle.putString(SECID_KEY_AUTH_CODE, authCode);

        SPIntentUtil.loadApp(context, pkg, null, bundle);
    }
}
