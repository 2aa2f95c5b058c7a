/*
 * Runs a foreground service so that a screen-capture permission result can be used on Android 10
 * and later. require stores the result code, data and callback in static fields and starts the
 * service. onStartCommand then enters the foreground and only afterwards hands the stored result
 * to the callback. On older systems, or for a non-OK or null result, require calls the callback at
 * once without starting the service. remove stops the service while the stored code is still
 * RESULT_OK, and onDestroy cancels the notification.
 */
package com.elleno.onetalk.util;

import android.app.Activity;
import android.app.Notification;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.IBinder;

import com.elleno.onetalk.app.ydyj.R;
import com.elleno.util.AppUtil;
import com.elleno.util.Logger;

/**
 * 启用屏幕录制的前台服务。
 */
public class CaptureService extends Service {
    private static final String TAG = "CaptureService";
    /**
     * Used both by startForeground and by cancelNotification in onDestroy, so the two must stay
     * equal.
     */
    private static final int NOTIFICATION_CODE = 4;

    //-------------逻辑部件-------------//
    private static int CODE;
    /**
     * Static so the static require and the service instance can share them. CODE is deliberately
     * kept after the callback runs, because remove reads it to decide whether a service was
     * started.
     */
    private static Intent DATA;
    private static Callback CALLBACK;

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        Logger.t(TAG, "screencast service create", Logger.LEVEL_INFO);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        Logger.t(TAG, "screencast service start", Logger.LEVEL_INFO);
        // Enters the foreground before delivering the result, so the callback always runs while
        // the service is already a foreground service.
        notifyForeground();
        // CALLBACK is null when the service is started again after the result was delivered; then
        // only the notification is refreshed.
        if(CALLBACK != null){
            try {
                CALLBACK.onResult(CODE, DATA);
            }catch (Exception e){
                Logger.t(TAG, "screencast service error", e);
            }
            // Clearing data and callback stops a repeated start from delivering the same result
            // twice. CODE stays RESULT_OK so that remove can still stop the service.
            DATA = null;
            CALLBACK = null;
        }
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    public void onDestroy() {
        Logger.t(TAG, "screencast service destroy", Logger.LEVEL_INFO);
        AppUtil.cancelNotification(this, NOTIFICATION_CODE);
        super.onDestroy();
    }

    //-------------通知部件-------------//

    private void notifyForeground() {
        String appName = getString(R.string.app_name);
        String notifyInfo = "正在录制屏幕";
        Intent intent = AssistUtil.createIntent(this);

        Notification notification = AppUtil.createNotification(this,
                NOTIFICATION_CODE, 0, 0, intent,
                appName, new String[]{appName, notifyInfo});
        startForeground(NOTIFICATION_CODE, notification);
    }

    //-------------提供给外部的接口-------------//

    /** 以前台服务的方式创建 */
    public static void require(Context cx, int code, Intent data, Callback callback){
        int ver = Build.VERSION.SDK_INT;
        // The service path is taken only when all three hold: API level 29 or higher, RESULT_OK,
        // and non-null data.
        if(ver >= Build.VERSION_CODES.Q && code == Activity.RESULT_OK && data != null) {
            CODE = code;
            DATA = data;
            CALLBACK = callback;
            try {
                Intent intent = new Intent(cx, CaptureService.class);
                cx.startForegroundService(intent);
            } catch (Exception e) {
                Logger.t(TAG, "screencast service error", e);
                // When the service cannot be started, the shared state is reset and the caller
                // receives code 0 with null data instead of the granted result.
                CODE = 0;
                DATA = null;
                CALLBACK = null;
                callback.onResult(CODE, DATA);
            }
        }else{
            // On the direct path the result is passed through unchanged, so the callback sees
            // exactly what the activity returned.
            callback.onResult(code, data);
        }
    }

    /** 清除CaptureService */
    public static void remove(Context cx){
        // Resetting CODE to 0 before stopping means a second remove does nothing until require
        // stores a new OK result.
        if(CODE == Activity.RESULT_OK) {
            CODE = 0;
            try {
                Intent intent = new Intent(cx, CaptureService.class);
                cx.stopService(intent);
            } catch (Exception e) {
                Logger.t(TAG, "screencast service error", e);
            }
        }
    }

    interface Callback{
        void onResult(int resultCode, Intent resultData);
    }

    //将TaskPort的返回结果转交给require处理的包裹类
    abstract static class TaskCallback implements TaskPort, Callback {
        private Context context;
        public TaskCallback(Context context){
            this.context = context;
        }

        @Override
        public void response(int requestCode, int resultCode, Intent resultData){
            require(context, resultCode, resultData, TaskCallback.this);
        }

        @Override
        public void cancel(){

        }
    }
}
