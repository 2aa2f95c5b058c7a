/*
 * Keeps the MQTT and RTC clients connected while the app is in front. check starts one background
 * thread when a created client is disconnected. run then retries every 5000 ms until the clients
 * connect, the app leaves the front, or close interrupts it. The static thread field is the only
 * guard against a second loop, and run clears it when it ends.
 */
package com.elleno.onetalk.util;

import com.elleno.app.CoreActivity;
import com.elleno.mqtt.MqttUtil;
import com.elleno.onetalk.view.MainRootRender;
import com.elleno.social.AppState;
import com.elleno.util.AppUtil;
import com.elleno.util.Logger;
import com.elleno.util.TaskDispatcher;

public class NetworkChecker implements Runnable {

    private static final String TAG = "network";

    private static Thread thread;

    /**
     * A client that was never created counts as available, so this returns false only for a client
     * that was created but is disconnected.
     */
    public static boolean isClientAvailable() {
        if (MqttUtil.isCreated() && !MqttUtil.isConnected()) { //mqtt已创建
            return false;
        }
        if (RtcUtil.isCreated() && !RtcUtil.isConnected()) { //rtc已创建
           return false;
        }
        return true;
    }
    
    /**
     * 检测MQTT和RTC的连接状态，如果有已创建但未连接的客户端，则启动重试线程
     */
    public static void check() {
        CoreActivity main = CoreActivity.getActivity(0);
        if (main == null || thread != null || !AppState.isFront() || isClientAvailable()) {
            return;
        }
        thread = TaskDispatcher.start(new NetworkChecker(), "Net-Retry");
    }

    public static void close() {
        if (thread != null) {
            thread.interrupt();
        }
    }

    public NetworkChecker() {
    }

    @Override
    public void run() {
        Logger.t(TAG, "checker start", Logger.LEVEL_WARN);
        try {
            while (!Thread.interrupted()) {
                Thread.sleep(5000);
                if(MqttUtil.isConnected()
                        || RtcUtil.isConnected()) {
                    // One connected client is enough to hide the top tip, even while the other is
                    // still down.
                    MainRootRender.setTopTip(false);
                }
                CoreActivity main = CoreActivity.getActivity(0);
                if (main == null || !AppState.isFront() || isClientAvailable()) {
                    break;
                }
                if (!AppUtil.hasActiveNetwork(main)) {
                    // With no network, the loop waits for the next round instead of retrying.
                    continue;
                }

                // cli records which clients were retried: 1 for MQTT, 2 for RTC, 3 for both.
                int cli = 0;
                if (!MqttUtil.isConnected()) {
                    MqttUtil.check(); cli++;
                } //mqtt重新连接
                if (!RtcUtil.isConnected()) {
                    RtcUtil.check(); cli +=2;
                } //rtc重新连接
                if(cli != 0) { //打印重建连接日志
                    Logger.t(TAG, "client(" + cli + ") retry again", Logger.LEVEL_WARN);
                }
            }
            Logger.t(TAG, "checker close", Logger.LEVEL_WARN);
        } catch (Exception e) {
            // The interrupt from close usually lands during the sleep and ends the loop here.
            if (e instanceof InterruptedException) {
                Logger.t(TAG, "checker close", Logger.LEVEL_WARN);
            } else {
                Logger.t(TAG, "checker close", e);
            }
        }
        thread = null;
    }

}
