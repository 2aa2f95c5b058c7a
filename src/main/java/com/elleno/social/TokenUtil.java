/*
 * Builds, stores, checks and resets per-user access/refresh tokens held in the preferences that
 * CoreActivity gives for a uid. checkToken is the synchronized entry point: it inspects expiry,
 * then asks the "token" endpoint through main.getMainHttp() for a client token or a refresh. On
 * success it saves the result with saveToken, which relies on createToken. On failure it clears
 * the token and calls reset and Setting.logout. reset rewrites the main preferences so the app
 * returns to login, keeping the failing ids under err_* keys.
 */
package com.elleno.social;

import android.content.SharedPreferences;

import com.elleno.app.CoreActivity;
import com.elleno.net.NetReqParam;
import com.elleno.social.net.NetA2Token;
import com.elleno.util.JsonModal;
import com.elleno.util.Logger;

/**
 * 令牌工具类
 */
public class TokenUtil {

    /**
     * Expiries are absolute milliseconds: expiresIn is in seconds, so 3600 at time now gives now +
     * 3,600,000. A zero or absent value uses the token's default expiry from now. The passed token
     * is updated in place, or created when null.
     */
    public static NetA2Token createToken(JsonModal data, NetA2Token token, boolean whole) {
        if(token == null) token = new NetA2Token();
        long now = System.currentTimeMillis();
        token.setAccessToken(data.getString("accessToken"));
        long accessExp = data.optLong("expiresIn");
        if(accessExp > 0) {
            token.setAccessTokenExpires(now + (accessExp*1000));
        }else {
            token.setDefAccessTokenExpires(now);
        }
        // Refresh fields are touched only when whole is true; the refresh path in checkTokenUnsafe
        // saves with whole false, so it keeps the existing refresh token.
        if(whole) {
            token.setRefreshToken(data.getString("refreshToken"));
            long refreshExp = data.optLong("refreshTokenExpiresIn");
            if(refreshExp > 0) {
                token.setRefreshTokenExpires(now + (refreshExp*1000));
            }else {
                token.setDefRefreshTokenExpires(now);
            }
        }
        return token;
    }
    public static NetA2Token loadToken(CoreActivity main, String aid, String uid, int reg,
                                       NetA2Token token, boolean check) {
        if(token == null) token = new NetA2Token();
        SharedPreferences userPref = main.getUserPref(uid);
        token.setAccessToken(userPref.getString("access_token", null));
        token.setAccessTokenExpires(userPref.getLong("access_token_expires", 0));
        token.setRefreshToken(userPref.getString("refresh_token", null));
        token.setRefreshTokenExpires(userPref.getLong("refresh_token_expires", 0));
        // The result of checkToken is dropped here; the caller reads the updated token instead.
        if(check) checkToken(main, aid, uid, reg,
                token);
        return token;
    }

    public static NetA2Token saveToken(CoreActivity main, String uid, JsonModal data, NetA2Token token, boolean whole) {
        token = createToken(data, token, whole);
        SharedPreferences.Editor userEdit = main.getUserEdit(uid);
        userEdit.putString("access_token", token.getAccessToken());
        userEdit.putLong("access_token_expires", token.getAccessTokenExpires());
        if(whole) {
            userEdit.putString("refresh_token", token.getRefreshToken());
            userEdit.putLong("refresh_token_expires", token.getRefreshTokenExpires());
        }
        userEdit.commit();
        return token;
    }

    public static void clearToken(CoreActivity main, String uid, NetA2Token token) {
        if(token != null) token.clear();
        SharedPreferences.Editor userEdit = main.getUserEdit(uid);
        userEdit.remove("access_token");
        userEdit.remove("access_token_expires");
        userEdit.remove("refresh_token");
        userEdit.remove("refresh_token_expires");
        userEdit.commit();
    }

    /**
     * Returns 1 when the caller must log in again, 0 when the token is usable, and -1 on a
     * negative request code. It also returns -1 when the code is 0 but the response has no
     * accessToken, because that case fails both the success test and R > 0.
     */
    private static int checkTokenUnsafe(CoreActivity main, String aid, String uid, int reg,
                                          NetA2Token token) {
        int r = 1; //-1-错误, 0-正常, 1-需新令牌
        long now = System.currentTimeMillis();
        if(token.getAccessToken()==null || token.isRefreshTokenExpires(now)) {
            // A registered user (reg > 0) gets no client token here: the token is cleared,
            // Setting.logout(0) is called and r stays 1.
            if(reg > 0) {
                if (token.getAccessToken() != null)
                    clearToken(main, uid, token);
                Setting setting = (Setting) main.getSetting();
                if (setting != null) setting.logout(0);
            }else{
                // An unregistered user requests a client token with aid and uid; on success both
                // tokens are stored.
                JsonModal data = new JsonModal(false);
                int R = main.getMainHttp().reqData("token", new String[]{
                                "grant_type", "client", "aid", aid, "user", uid
                        }, new NetReqParam("POST", null), data);
                if (R == 0 && data.exist("accessToken")) {
                    saveToken(main, uid, data, token, true);
                    r = 0;
                } else if (R > 0) {
                    if (token.getAccessToken() != null)
                        clearToken(main, uid, token);
                    // reset receives the server code R itself, then logout(-1) follows; r stays 1.
                    reset(main, R);//登录状态错误，进入用户登录
                    Setting setting = (Setting) main.getSetting();
                    if (setting != null) setting.logout(-1);
                } else {
                    r = -1;
                }
            }
        }else if(token.isAccessTokenExpires(now)) {
            JsonModal data = new JsonModal(false);
            int R = main.getMainHttp().reqData("token", new String[]{
                            "grant_type", "refresh_token", "user", token.getRefreshToken(),
                    }, new NetReqParam("POST", null), data);
            if(R == 0 && data.exist("accessToken")) {
                saveToken(main, uid, data, token, false);
                r = 0;
            }else if(R > 0){
                clearToken(main, uid, token);
                // Code 3 ends the session with reset code 3000. Any other positive code re-runs
                // the whole check on the cleared token, calling checkTokenUnsafe directly because
                // the class lock is already held.
                if(R == 3) {
                    reset(main, 3000);//登录状态错误，进入用户登录
                    Setting setting = (Setting)main.getSetting();
                    if(setting != null) setting.logout(-1);
                }else {//refresh错误时，可以再重新申请一次
                    r = checkTokenUnsafe(main, aid, uid, reg, token);
                }
            }else {
                r = -1;
            }
        }else{
            r = 0;
        }
        return r;
    }
    /**
     * Synchronized on TokenUtil.class, so only one check or refresh runs at a time across threads.
     */
    public static synchronized int checkToken(CoreActivity main, String aid, String uid, int reg,
                                              NetA2Token token) {
        return checkTokenUnsafe(main, aid, uid, reg, token);
    }

    /**
     * Reads aid and uid from the Setting, so main.getSetting() must be non-null here. Logs them
     * with the code and unreg_uid ("?" when absent), removes aid, uid and reg_status, stores the
     * err_* copies, and returns whether the commit succeeded.
     */
    public static boolean reset(CoreActivity main, int code) {
        Setting setting = (Setting)main.getSetting();
        String aid = setting.getAid(), uid = setting.getUid();
        main.log.d("err_aid: " + aid + ", err_uid: " + uid + ", code: " + code, Logger.LEVEL_ERROR);
        String unreg_uid = main.getMainPref().getString("unreg_uid", "?");
        main.log.d("err_unreg_uid: " + unreg_uid, Logger.LEVEL_ERROR);

        SharedPreferences.Editor mainEdit = main.getMainEdit();
        mainEdit.remove("aid");
        mainEdit.remove("uid");
        mainEdit.remove("reg_status");
        mainEdit.putString("err_unreg_uid", unreg_uid);
        mainEdit.putString("err_aid", aid).putString("err_uid", uid).putInt("err_code", code);
        return mainEdit.commit();
    }

    /**
     * 判定令牌是否无效
     */
    public static boolean isInvalidToken(NetA2Token token) {
        boolean r = true;
        // Invalid when there is no access token or the refresh token has expired; an expired
        // access token with a live refresh token still counts as valid.
        if(token.getAccessToken() != null) {
            long now = System.currentTimeMillis();
            if(!token.isRefreshTokenExpires(now)) {
                r = false;
            }
        }
        return r;
    }

}
