/*
 * Keeps a single access/refresh token pair in CoreActivity.USER_PREF_OBJ under four keys and
 * refreshes it through URL_TOKEN_REFRESH. loadToken reads the keys and can run checkToken, which
 * may call saveToken or clearToken. saveToken builds the token with TokenUtil.createToken before
 * writing it.
 */
package com.elleno.social;

import android.content.SharedPreferences;

import com.elleno.app.CoreActivity;
import com.elleno.net.NetReqParam;
import com.elleno.social.net.NetA2Mapper;
import com.elleno.social.net.NetA2Token;
import com.elleno.util.JsonModal;

/**
 * 无状态Token工具类
 */
public class StatelessUtil {

    /**
     * Refresh endpoint; while it is null, isStateless returns false.
     */
    public static String URL_TOKEN_REFRESH;

    public static boolean isStateless() {
        return (CoreActivity.USER_PREF_OBJ != null && URL_TOKEN_REFRESH != null);
    }

    /**
     * Falls back to the static USER_PREF_OBJ when activity 0 is not available.
     */
    public static SharedPreferences getUserPref(String userId) {
        CoreActivity main = CoreActivity.getActivity(0);
        return (main==null) ? CoreActivity.USER_PREF_OBJ : main.getUserPref(userId);
    }

    /**
     * Both branches clear the stored token and reg_status. When unreg_uid is stored, uid is set
     * back to it and the commit result is returned; otherwise the method always returns false.
     */
    public static boolean logout() {
        String unregUid = CoreActivity.MAIN_PREF_OBJ.getString("unreg_uid", null);
        if(unregUid != null) {
            clearToken(null);
            SharedPreferences.Editor prefEdit = CoreActivity.MAIN_PREF_OBJ.edit();
            prefEdit.remove("reg_status");
            prefEdit.putString("uid", unregUid);
            return prefEdit.commit();
        }else{
            clearToken(null);
            SharedPreferences.Editor prefEdit = CoreActivity.MAIN_PREF_OBJ.edit();
            prefEdit.remove("reg_status");
            prefEdit.commit();
            return false;
        }
    }

    public static NetA2Token loadToken(NetA2Token token, boolean check) {
        if(token == null) token = new NetA2Token();
        SharedPreferences userPref = CoreActivity.USER_PREF_OBJ;
        // Missing keys default to null for the tokens and 0 for the expiries.
        token.setAccessToken(userPref.getString("access_token", null));
        token.setAccessTokenExpires(userPref.getLong("access_token_expires", 0));
        token.setRefreshToken(userPref.getString("refresh_token", null));
        token.setRefreshTokenExpires(userPref.getLong("refresh_token_expires", 0));
        if(check) checkToken(token);
        return token;
    }

    public static NetA2Token saveToken(JsonModal data, NetA2Token token, boolean whole) {
        token = TokenUtil.createToken(data, token, whole);
        SharedPreferences.Editor userEdit = CoreActivity.USER_PREF_OBJ.edit();
        userEdit.putString("access_token", token.getAccessToken());
        userEdit.putLong("access_token_expires", token.getAccessTokenExpires());
        // A partial save (whole false) keeps the stored refresh token and its expiry.
        if(whole) {
            userEdit.putString("refresh_token", token.getRefreshToken());
            userEdit.putLong("refresh_token_expires", token.getRefreshTokenExpires());
        }
        userEdit.commit();
        return token;
    }

    public static void clearToken(NetA2Token token) {
        if(token != null) token.clear();
        SharedPreferences.Editor userEdit = CoreActivity.USER_PREF_OBJ.edit();
        userEdit.remove("access_token");
        userEdit.remove("access_token_expires");
        userEdit.remove("refresh_token");
        userEdit.remove("refresh_token_expires");
        userEdit.commit();
    }

    /**
     * Returns 1 when a new login is needed, 0 when the token is usable, and -1 when the refresh
     * request returns a negative code.
     */
    public static int checkToken(NetA2Token token) {
        int r = 1; //-1-错误, 0-正常, 1-需新令牌
        long now = System.currentTimeMillis();
        // A missing access token or an expired refresh token means a new login is needed; the
        // stored keys are cleared only if an access token was present.
        if(token.getAccessToken()==null || token.isRefreshTokenExpires(now)) {
            if(token.getAccessToken() != null)
                clearToken(token);
        }else if(token.isAccessTokenExpires(now)) {
            JsonModal data = new JsonModal(false);
            // Posts grant_type=refresh_token and user=<refresh token>, formatted into
            // URL_TOKEN_REFRESH. A positive code clears the token and leaves r at 1.
            int R = CoreActivity.MAIN_HTTP_AUXI.reqData(NetA2Mapper.formatUrl(URL_TOKEN_REFRESH,
                    new String[]{ "grant_type", "refresh_token", "user", token.getRefreshToken(),
                    }), null, new NetReqParam("POST", null), data);
            if(R == 0) {
                saveToken(data, token, false);
                r = 0;
            }else if(R > 0) {
                clearToken(token);
            }else{
                r = -1;
            }
        }else {
            r = 0;
        }
        return r;
    }

}
