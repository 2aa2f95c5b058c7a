/*
 * Reads this device's Bluetooth adapter name through BluetoothManager, giving "" when the service
 * or the adapter is missing.
 */
package com.zentafen.common.utils;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothManager;
import android.content.Context;

/**
 * The device's Bluetooth name, the name the user gave the phone.
 */
public class BluetoothUtil {
    private final Context context;

    public BluetoothUtil(Context context) {
        this.context = context;
    }

    public String getName() {
        try {
            BluetoothManager manager = (BluetoothManager) context.getSystemService(Context.BLUETOOTH_SERVICE);
            BluetoothAdapter adapter = manager == null ? null : manager.getAdapter();
            return adapter == null ? "" : adapter.getName();
        } catch (SecurityException e) {
            return "";
        }
    }
}
