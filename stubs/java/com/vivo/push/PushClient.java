// Stand-in for the vivo push SDK (vendor aar, served by no registry): it hands a registration id and
// delivers messages to the app's OpenClientPushMessageReceiver as the SDK does, with no vendor service.
package com.vivo.push;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

import com.vivo.push.sdk.OpenClientPushMessageReceiver;

import java.util.UUID;

public class PushClient {
    private final Context context;

    private PushClient(Context context) {
        this.context = context.getApplicationContext();
    }

    public static PushClient getInstance(Context context) {
        return new PushClient(context);
    }

    public void initialize() { }

    /** Keeps one registration id per app, answers state 0 and sends the id to the receiver. */
    public void turnOnPush(IPushActionListener listener) {
        SharedPreferences pref = context.getSharedPreferences("vivo_push", Context.MODE_PRIVATE);
        String regId = pref.getString("regId", null);
        if (regId == null) {
            // The id is made locally from a random UUID, while the real SDK gets it from the vivo
            // push service.
            regId = "VI" + UUID.randomUUID().toString().replace("-", "");
            pref.edit().putString("regId", regId).commit();
        }
        if (listener != null) listener.onStateChanged(0);
        context.sendBroadcast(new Intent(OpenClientPushMessageReceiver.ACTION)
                .setPackage(context.getPackageName()).putExtra("command", "regid").putExtra("regid", regId));
    }

    public String getRegId() {
        return context.getSharedPreferences("vivo_push", Context.MODE_PRIVATE).getString("regId", null);
    }
}
