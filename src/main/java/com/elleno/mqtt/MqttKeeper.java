/*
 * Keeps one dynamically registered receiver for screen, power, connectivity and Bluetooth state
 * broadcasts, and treats each of them as a cue to check the MQTT connection. DYN_REC holds the
 * registered instance; register replaces any earlier one and unregister clears it.
 */
package com.elleno.mqtt;

import android.bluetooth.BluetoothAdapter;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;

import com.elleno.app.CoreActivity;

public class MqttKeeper extends BroadcastReceiver
{
    private static MqttKeeper DYN_REC = null;
    
    public static String[] getActions(){
        return new String[]{
                Intent.ACTION_SCREEN_ON,
                Intent.ACTION_SCREEN_OFF,
                Intent.ACTION_POWER_CONNECTED,
                Intent.ACTION_POWER_DISCONNECTED,
                ConnectivityManager.CONNECTIVITY_ACTION,
                BluetoothAdapter.ACTION_STATE_CHANGED,
        };
    }
    public static void register(Context context){
        unregister(context);
        IntentFilter intentFilter = new IntentFilter();
        for(String action : getActions()){
            intentFilter.addAction(action);
        }
        DYN_REC = new MqttKeeper();
        context.registerReceiver(DYN_REC,intentFilter);
    }
    
    public static void unregister(Context context){
        if(DYN_REC != null){
            context.unregisterReceiver(DYN_REC);
            DYN_REC = null;
        }
    }
    
    public static boolean isRegistered(){
        return DYN_REC != null;
    }
    
    public void onReceive(Context context, Intent intent) {
        // Acts only when the activity reports parked or runLoader accepts the intent, and only
        // when a client already exists. MqttUtil.check then forces a reconnect if that client is
        // disconnected.
        if(CoreActivity.isParked()
                || CoreActivity.runLoader(context,intent)){
            if(MqttUtil.isCreated()) {
                MqttUtil.check();
            }
        }
    }

}
