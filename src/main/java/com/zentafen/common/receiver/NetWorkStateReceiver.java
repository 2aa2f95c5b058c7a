/*
 * Listens for the connectivity-change broadcast. On each one it logs the current network and
 * publishes the code from NetUtils.getNetworkState on the LiveDataBus channel KEY_NET_CHANGE. A
 * single lazily created instance is shared, so registerReceiver and unRegisterReceiver act on the
 * same object. The NetworkInfo found in onReceive is used only for logging.
 */
package com.zentafen.common.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkInfo;
import android.os.Build;

import com.zentafen.common.utils.LiveDataBus;
import com.zentafen.common.utils.LogUtil;
import com.zentafen.common.utils.NetUtils;

public class NetWorkStateReceiver extends BroadcastReceiver {

    public final static String KEY_NET_CHANGE = "netChangeReceiver";

    /**
     * volatile is required for double-checked locking, so another thread never sees a partly
     * constructed instance.
     */
    private static volatile NetWorkStateReceiver singleton;

    private static final String TAG = "ConnectionChangeReceiver";

    /**
     * 单例模式
     * 
     * @return
     */
    public static NetWorkStateReceiver getInstance() {
        // The unsynchronized first check avoids locking once the instance exists; the second check
        // inside the lock stops two threads from each creating one.
        if (singleton == null) {
            synchronized (NetWorkStateReceiver.class) {
                if (singleton == null) {
                    singleton = new NetWorkStateReceiver();
                }
            }
        }
        return singleton;
    }

    /**
     * 注册广播
     * 
     * @param context
     */
    public static void registerReceiver(Context context) {
        IntentFilter intentFilter = new IntentFilter(
                ConnectivityManager.CONNECTIVITY_ACTION);
        context.registerReceiver(
                NetWorkStateReceiver.getInstance(), intentFilter);
    }

    /**
     * 注销广播
     * 
     * @param context
     */
    public static void unRegisterReceiver(Context context) {
        context.unregisterReceiver(
                NetWorkStateReceiver.getInstance());
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        LogUtil.d(TAG, "网络状态改变");
        ConnectivityManager connectivityManager = (ConnectivityManager) context
                .getApplicationContext().getSystemService(
                        Context.CONNECTIVITY_SERVICE);
        // 注意：网络未连接时可能会返回null
        NetworkInfo networkInfo;
        // From API 23 the active network is read directly; older releases scan all networks and
        // keep the last connected one, or null if none is connected.
        if (Build.VERSION.SDK_INT >= 23) {
            networkInfo = connectivityManager.getActiveNetworkInfo();
        } else {
            Network[] networks = connectivityManager.getAllNetworks();
            NetworkInfo net = null;
            for (Network network : networks) {
                NetworkInfo info = connectivityManager
                        .getNetworkInfo(network);
                if (info.isConnected()) {
                    net = info;
                }
            }
            networkInfo = net;
        }
        LogUtil.d(TAG, "networkInfo=" + networkInfo);
        int netWorkState = NetUtils.getNetworkState(context);
        // 通过LiveDataBus发送网络状态类型
        LiveDataBus.get().with(KEY_NET_CHANGE).setValue(netWorkState);

    }
}
