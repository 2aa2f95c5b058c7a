// Stand-in for the vivo push SDK (vendor aar, served by no registry): it hands a registration id and
// delivers messages to the app's OpenClientPushMessageReceiver as the SDK does, with no vendor service.
package com.vivo.push.sdk;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.vivo.push.model.UPSNotificationMessage;
import com.vivo.push.model.UnvarnishedMessage;

public abstract class OpenClientPushMessageReceiver extends BroadcastReceiver {
    public static final String ACTION = "com.vivo.pushclient.action.RECEIVE";

    /** Extra command "regid" (with regid), "message" (with message) or "clicked" (title, content). */
    @Override
    public void onReceive(Context context, Intent intent) {
        String command = intent.getStringExtra("command");
        if ("regid".equals(command)) onReceiveRegId(context, intent.getStringExtra("regid"));
        else if ("message".equals(command)) onTransmissionMessage(context, new UnvarnishedMessage(intent.getStringExtra("message")));
        else if ("clicked".equals(command)) onNotificationMessageClicked(context,
                new UPSNotificationMessage(intent.getStringExtra("title"), intent.getStringExtra("content")));
    }

    public void onReceiveRegId(Context context, String regId) { }

    public void onTransmissionMessage(Context context, UnvarnishedMessage message) { }

    public void onNotificationMessageClicked(Context context, UPSNotificationMessage message) { }
}
