/*
 * Sets up the app's shared login, HTTP and messaging state from saved preferences, for code paths
 * that start without the normal UI flow. Both entry points first set the main preference file name
 * if it is unset. They then stop with a warning unless MainGrantTask.isSafe passes, open the file
 * log, and require the login status, uid and token refresh URL. useStateless stops after preparing
 * the HTTP helper, the user preferences and SQLite. main additionally requires an MQTT server and
 * a device id, validates the stored token, seeds the UUID, creates the MQTT connection with a
 * ChatHandler, and starts StateReport.
 */
package com.elleno.onetalk.util;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

import com.elleno.app.CoreActivity;
import com.elleno.http.Net2Client;
import com.elleno.mqtt.MqttUtil;
import com.elleno.onetalk.app.ydyj.R;
import com.elleno.onetalk.task.MainGrantTask;
import com.elleno.social.StatelessUtil;
import com.elleno.social.TokenUtil;
import com.elleno.social.UUIDUtil;
import com.elleno.social.net.NetA2Token;
import com.elleno.util.AppUtil;
import com.elleno.util.Logger;
import com.elleno.util.TaskDispatcher;

public class AppLoader {
    /**
     * Keys in the main preferences for the saved MQTT server address and the token refresh URL.
     */
    public static final String KEY_MQTT_SERVER = "_mqtt_server";
    public static final String KEY_TOKEN_REFRESH = "_token_refresh";

    /**
     * Returns true only when every check passes and setup finishes; any missing value logs a
     * warning and returns false.
     */
    public static boolean useStateless(Context context){
        if(CoreActivity.MAIN_PREF_NAME == null)
            CoreActivity.MAIN_PREF_NAME = context.getString(R.string.file_main_prefs);
        if(!MainGrantTask.isSafe(context)){
            Logger.t("AppLoader", "app not grant", Logger.LEVEL_WARN);
            return false;
        }
        if(Logger.FILE_LOG == null) AssistUtil.openFileLog(context);
        SharedPreferences pref = CoreActivity.getAppMainPref(context);
        // A value of 0, which is also the default when the key is absent, means no user is logged
        // in.
        int reg = pref.getInt("reg_status", 0);
        if(reg == 0){
            Logger.t("AppLoader", "user not login", Logger.LEVEL_WARN);
            return false;
        }
        String uid = pref.getString("uid", null);
        if(uid == null){
            Logger.t("AppLoader", "uid not found", Logger.LEVEL_WARN);
            return false;
        }
        String req = pref.getString(KEY_TOKEN_REFRESH, null);
        if(req == null){
            Logger.t("AppLoader", "token refresh url not found", Logger.LEVEL_WARN);
            return false;
        }
        StatelessUtil.URL_TOKEN_REFRESH = req;
        // The HTTP helper is created and the network settings reset only when none exists yet, so
        // repeated calls keep the existing client.
        if(CoreActivity.MAIN_HTTP_AUXI == null){
            CoreActivity.getAppMainHttp();
            Net2Client.resetNetwork(1,5000,10000);
        }
        // Runs after the refresh URL is stored and the HTTP helper exists.
        CoreActivity.getAppUserPref(context, uid);//激活Stateless
        SQLite.check(context);
        return true;
    }

    /**
     * Has no return value: every failed precondition only logs and returns, so callers cannot tell
     * whether startup happened.
     */
    public static void main(Context context, Intent intent){
        if(CoreActivity.MAIN_PREF_NAME == null)
            CoreActivity.MAIN_PREF_NAME = context.getString(R.string.file_main_prefs);
        if(!MainGrantTask.isSafe(context)){
            Logger.t("AppLoader", "app not grant", Logger.LEVEL_WARN);
            return;
        }
        if(Logger.FILE_LOG == null) AssistUtil.openFileLog(context);
        SharedPreferences pref = CoreActivity.getAppMainPref(context);
        String mqtt = pref.getString(KEY_MQTT_SERVER, null);
        if(mqtt == null){
            Logger.t("AppLoader", "mqtt server not found", Logger.LEVEL_WARN);
            return;
        }
        int reg = pref.getInt("reg_status", 0);
        if(reg == 0){
            Logger.t("AppLoader", "user not login", Logger.LEVEL_WARN);
            return;
        }
        String did = pref.getString("did", null);
        if(did == null){
            Logger.t("AppLoader", "did not found", Logger.LEVEL_WARN);
            return;
        }
        String uid = pref.getString("uid", null);
        if(uid == null){
            Logger.t("AppLoader", "uid not found", Logger.LEVEL_WARN);
            return;
        }
        String req = pref.getString(KEY_TOKEN_REFRESH, null);
        if(req == null){
            Logger.t("AppLoader", "token refresh url not found", Logger.LEVEL_WARN);
            return;
        }
        StatelessUtil.URL_TOKEN_REFRESH = req;
        if(CoreActivity.MAIN_HTTP_AUXI == null){
            CoreActivity.getAppMainHttp();
            Net2Client.resetNetwork(1,5000,10000);
        }
        CoreActivity.getAppUserPref(context, uid);//激活Stateless
        // An invalid stored token ends the session with a logout and release instead of
        // connecting.
        NetA2Token token = StatelessUtil.loadToken(null, false);
        if(TokenUtil.isInvalidToken(token)){
            Logger.t("AppLoader", "token is expires", Logger.LEVEL_WARN);
            StatelessUtil.logout(); CoreActivity.release();
            return;
        }
        AppUtil.NOTIFICATION_LARGE_ICOM = R.drawable.ic_launcher;
        AppUtil.NOTIFICATION_SMALL_ICOM = R.drawable.ic_launcher_s;

        // The UUID is seeded from the device MAC once; later calls skip this step.
        if(!UUIDUtil.isInit()){
            String mac = AppUtil.getMacAddress(context);
            if(AssistUtil.isWrongMac(mac)) mac = did; // 异常MAC时使用注册ID替代
            UUIDUtil.init(mac);
        }

        // A handler is created only if none exists, so an earlier handler keeps the server, token
        // and uid it was built with.
        if(MqttUtil.MQTT_EVENT == null)
            MqttUtil.MQTT_EVENT = new ChatHandler(context, mqtt, did, token, uid);
        // If MQTT is not yet created and creation fails, state is released and neither SQLite nor
        // StateReport is touched.
        if(!MqttUtil.isCreated() && !MqttUtil.create()) {
            CoreActivity.release(); return;
        }
        if(TaskDispatcher.getUiHandler() == null)
            TaskDispatcher.createUiHandler();
        if(MqttUtil.isCreated()) SQLite.check(context);

        //启动StateReport
        StateReport.start(context);
    }
}
