/*
 * A dynamically registered receiver for the MQTT keeper actions and for headset plugging, with at
 * most one instance registered through the static DYN_REC. Each broadcast first passes Bluetooth
 * or headset state to AudioHelper.WORKER when it exists. When the network is active it then checks
 * RTC, through RtcUtil if the client exists and through RtcService otherwise. Finally it runs
 * NetworkChecker and updates the top offline tip.
 */
package com.elleno.onetalk.util;

import android.bluetooth.BluetoothAdapter;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import com.elleno.mqtt.MqttKeeper;
import com.elleno.onetalk.view.MainRootRender;
import com.elleno.util.AppUtil;
import com.elleno.util.Logger;

//重武器监视器, 负责监视系统状态和动态注册有关功能
public class RtcKeeper extends BroadcastReceiver {

    private static RtcKeeper DYN_REC;
    public static void register(Context context) {
        // Unregistering first keeps repeated register calls from leaving two receivers active.
        unregister(context);
        IntentFilter filter = new IntentFilter();
        for (String action : MqttKeeper.getActions()) {
            filter.addAction(action);
        }

        //监听耳机连接状态
        filter.addAction(Intent.ACTION_HEADSET_PLUG);

        DYN_REC = new RtcKeeper();
        context.registerReceiver(DYN_REC, filter);
    }
    public static void unregister(Context context) {
        if (DYN_REC != null) {
            context.unregisterReceiver(DYN_REC);
            DYN_REC = null;
        }
    }
    public static boolean isRegistered() {return DYN_REC != null;}

    @Override
    public void onReceive(Context context, Intent intent) {
        boolean offline = false;
        if (BluetoothAdapter.ACTION_STATE_CHANGED.equals(intent.getAction())) {
            if (AudioHelper.WORKER != null) AudioHelper.WORKER.onStateChanged(
                    intent.getIntExtra(BluetoothAdapter.EXTRA_STATE, 0),
                    intent.getIntExtra(BluetoothAdapter.EXTRA_PREVIOUS_STATE, 0));
        } else if (Intent.ACTION_HEADSET_PLUG.equals(intent.getAction())) {
            if (AudioHelper.WORKER != null) AudioHelper.WORKER.onStateChanged(
                    intent.getIntExtra("state", 0),0);
        }
        try {
            offline = !AppUtil.hasActiveNetwork(context);
        } catch (Exception ex) {
            Logger.c("rtc keeper error", ex);
            return;
        }
        if (!offline) {
            if (RtcUtil.isCreated()) {
                RtcUtil.check();
            } else {
                RtcService.check();
            }
        }
        //即时检验一次网络状态
        NetworkChecker.check();
        //提示被断网
        MainRootRender.setTopTip(offline);
    }

}
