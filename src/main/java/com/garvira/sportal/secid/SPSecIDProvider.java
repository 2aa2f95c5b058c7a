/*
 * Exposes SecID operations to other apps through ContentProvider.call; the query, insert, update
 * and delete stubs do nothing. onCreate sets the app context and, except in the "standard" OEM
 * build, initializes the native bridge and loads the stored sessions for this device. call()
 * supports generate_token and get_authcode: it runs executeCallReq on a new thread and blocks the
 * calling thread for up to 60 s. The result Bundle is built from the active session, or else the
 * first one stored, and is null if the worker has not finished in time or threw.
 */
package com.garvira.sportal.secid;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;

import com.garvira.PLog;
import com.garvira.comm.SPLog;
import com.garvira.comm.app.SPApplication;
import com.garvira.comm.utils.SPDeviceUtil;
import com.garvira.comm.utils.SPStringUtil;
import com.garvira.sportal.entry.SPMsgRsp;
import com.garvira.sportal.jni.SPLibBridge;
import com.garvira.sportal.sdk.LibSecIDSDKLite;

import java.util.Map;

public class SPSecIDProvider extends ContentProvider {
    
    private static SPLog mLog = SPLog.getLogp("[secid]");
    
    @Override
    public boolean onCreate() {
        // In the "standard" build the session box is not loaded here.
        if (SPApplication.oemName().equals("standard")) {
            SPApplication.setAppContext(getContext());
        } else {
            
            // The native library is initialized before load(), because load passes the stored data
            // through SPLibBridge.
            SPLibBridge.initLibrary(getContext());
            SPApplication.setAppContext(getContext());
    
            Map<String, String> objDeviceInfo = SPDeviceUtil.getDeviceInfo(getContext());
            // The device id from getDeviceInfo is passed on to SPSecIDUserInfo.parse for every
            // stored user.
            SPSecIDSessionBox.instance().load(getContext(), objDeviceInfo.get("devid"));
    
            SPSecIDUID activeUid = SPSecIDSessionBox.instance().getActive();
            mLog.v("SPSecIDProvider.onCreate() active_uid=%s", activeUid != null ? activeUid.key() : "(null)");
        }
        return true;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        return null;
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        return 0;
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        return 0;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection,
            String[] selectionArgs, String sortOrder) {
        return null;
    }

    @Override
    public String getType(Uri uri) {
        return null;
    }
    
    @Override
    public Bundle call(final String method, final String arg, final Bundle extras) {
        mLog.v("SPSecIDProvider.call() method=%s", method);
        if ("generate_token".equals(method) || "get_authcode".equals(method)) {
            final CallRequest req = new CallRequest();
            req.method = method;
            req.arg = arg;
            req.extras = extras;
            req.lock = new Object();
            
            // The worker sets done even after an exception, so the caller wakes early; in that
            // case req.result stays null.
            new Thread() {
                public void run() {
                    try {
                        executeCallReq(req);
                    } catch (Exception e) {
                        PLog.v(e);
                    }
                    
                    try {
                        // done is set under the lock, so a caller that checks it before waiting
                        // cannot miss the notify.
                        synchronized (req.lock) {
                            req.done = true;
                            req.lock.notifyAll();
                        }
                    } catch (Exception e) {
                    }
                }
            }.start();
            
            try {
                synchronized (req.lock) {
                    // Checking done first avoids a full 60 s wait when the worker has already
                    // finished.
                    if (!req.done) {
                        req.lock.wait(60 * 1000);
                    }
                }
            } catch (Exception e) {
            }
            return req.result;
        }
        // Any other method name falls through to the default ContentProvider behaviour.
        return super.call(method, arg, extras);
    }
    
    private void executeCallReq(CallRequest req) {
        SPSecIDSession session = SPSecIDSessionBox.instance().getOneEx();
        Bundle rspbundle = new Bundle();
        // Error -5 means the box holds no session at all; the session's online state is not
        // checked.
        if (session == null) {
            rspbundle.putInt("secid_errcode", -5);
            rspbundle.putString("secid_errmsg", "当前没有在线帐号");
            req.result = rspbundle;
            return;
        }
        
        SPSecIDUID authUserID;
        // With no auth id and no auth name, the uid has no auth suffix, so its key is
        // username@host:port.
        if (TextUtils.isEmpty(session.userinfo.secAuthId) && TextUtils.isEmpty(session.userinfo.secAuthName)) {
            authUserID = new SPSecIDUID(session.userinfo.username, session.userinfo.host, session.userinfo.port);
        } else {
            authUserID = new SPSecIDUID(session.userinfo.username, session.userinfo.host, session.userinfo.port, session.userinfo.secAuthId, session.userinfo.secAuthName);
        }
        
        // These three fields are included in every reply that gets past the session check, success
        // or error.
        rspbundle.putString("secid_svr_host", SPStringUtil.opt(authUserID.svr_host));
        rspbundle.putInt("secid_svr_port", authUserID.svr_port);
        rspbundle.putString("secid_username", SPStringUtil.opt(authUserID.username));
        
        if ("generate_token".equals(req.method)) {
            SPTOtpTokenInfo tokenInfo = SPSecID.totpGenerateToken(authUserID);
            // An empty token is reported as ERR_SECID_UNKOWN.
            if (! TextUtils.isEmpty(tokenInfo.token)) {
                rspbundle.putString("totp_token", tokenInfo.token);
                rspbundle.putInt("secid_errcode", 0);
            } else {
                rspbundle.putInt("secid_errcode", LibSecIDSDKLite.ERR_SECID_UNKOWN);
                rspbundle.putString("secid_errmsg", "获取动态口令失败");
            }
            req.result = rspbundle;
        } else if ("get_authcode".equals(req.method)) {
            String appPkgname = req.extras.getString("secid_app_pkgname");
            String appID = null;
            // The first app in the session's list whose pkgname equals the requested one supplies
            // the appid.
            for (SPSecIDExtAppInfo appInfo : session.userinfo.apps) {
                if (appInfo.pkgname.equals(appPkgname)) {
                    appID = appInfo.appid;
                    break;
                }
            }
            
            if (! TextUtils.isEmpty(appID)) {
                SPMsgRsp msgRsp = SPSecID.secidRequestAuthCode(getContext(), authUserID, appID, null);
                rspbundle.putInt("secid_errcode", msgRsp.errcode);
                rspbundle.putString("secid_errmsg", msgRsp.errmsg);
                if (msgRsp.errcode == 0) {
                    // On errcode 0 the code is returned with a fixed secid_authcode_ttl of 600.
                    rspbundle.putString("secid_authcode", (String) msgRsp.data());
                    rspbundle.putInt("secid_authcode_ttl", 600);
                }
            } else {
                // Error -4 covers both no matching package and a matching entry with an empty
                // appid.
                rspbundle.putInt("secid_errcode", -4);
                rspbundle.putString("secid_errmsg", "找不到应用[" + appPkgname + "]");
            }
            req.result = rspbundle;
        }
    }
    
    /**
     * Shared between the binder thread and the worker; done is read and written under lock.
     */
    private class CallRequest {
        String arg;
        String method;
        Bundle extras;
        Bundle result;
        Object lock;
        boolean done;
    }
    
}
