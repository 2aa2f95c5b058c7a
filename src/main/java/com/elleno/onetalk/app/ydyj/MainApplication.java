/*
 * Application class that sets up notifications, the HTTP client, push and storage providers at
 * process start, and turns activity counts from AppState into foreground and background hooks.
 * Multidex is installed in attachBaseContext, before onCreate runs.
 */
package com.elleno.onetalk.app.ydyj;

import android.app.Application;
import android.content.Context;
import android.os.Build;

import com.elleno.http.Net2Client;
import com.elleno.mqtt.MqttUtil;
import com.elleno.onetalk.util.AppNotification;
import com.elleno.onetalk.util.ExternalFileHelper;
import com.elleno.onetalk.util.ExternalFileProvider;
import com.elleno.onetalk.util.NetworkChecker;
import com.elleno.onetalk.util.OauthHelper;
import com.elleno.onetalk.util.RtcUtil;
import com.elleno.onetalk.util.StateReport;
import com.elleno.onetalk.util.XGEvent;
import com.elleno.social.AppState;
import com.elleno.util.AppUtil;
import com.elleno.util.Logger;

public class MainApplication extends Application implements AppState.Callback {

    @Override
    public void onCreate() {
        super.onCreate();

        AppNotification.setDefaultChannel(this);
        AppUtil.ignoreStrictVmPolicy(this);
        Net2Client.setTrustAny(false);
        XGEvent.startXG(this, new XGEvent());

        // AppState gets this object as its callback; the last argument is the inverse of
        // XGEvent.isSupportArrived.
        AppState.register(this, this,
                !XGEvent.isSupportArrived());
        // The storage provider switches apply only on API 29 and above.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            ExternalFileProvider.useDefaultProvider();
            ExternalFileHelper.usePublicProvider();
        }
    }

    @Override
    protected void attachBaseContext(Context base) {
        super.attachBaseContext(base);
        AppUtil.installMultiDex(this);
    }

    @Override
    public void onStateChanged(boolean paused, int activityCount) {
        if (paused) {
            if (activityCount == 0) {
                this.onBackground();
            }
        } else {
            if (activityCount == 1) {
                this.onForeground();
            }
        }
    }

    private void onBackground() {
        Logger.c("app on background", Logger.LEVEL_INFO);
        OauthHelper.next();
        StateReport.countBackground();
    }

    /**
     * On return to the foreground, MQTT, RTC and the network are checked again before the
     * foreground count is updated.
     */
    private void onForeground() {
        Logger.c("app on foreground", Logger.LEVEL_INFO);
        MqttUtil.check();
        RtcUtil.check();
        NetworkChecker.check();
        StateReport.countForeground();
    }
}
