// Stand-in for the Meizu (Flyme) push SDK (served by no registry): it hands a push id and delivers
// messages to the app's MzPushMessageReceiver as the SDK does, with no vendor service.
package com.meizu.cloud.pushsdk;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

import java.util.UUID;

public class PushManager {
    /** Keeps one push id per app and sends the register feedback to the receiver. */
    public static void register(Context context, String appId, String appKey) {
        SharedPreferences pref = context.getSharedPreferences("flyme_push", Context.MODE_PRIVATE);
        String pushId = pref.getString("pushId", null);
        if (pushId == null) {
            // A local random id, not one from the Flyme push service; appId and appKey are
            // ignored.
            pushId = "MZ" + UUID.randomUUID().toString().replace("-", "");
            pref.edit().putString("pushId", pushId).commit();
        }
        context.sendBroadcast(new Intent(MzPushMessageReceiver.ACTION_REGISTER_FEEDBACK)
                .setPackage(context.getPackageName()).putExtra("push_id", pushId));
    }

    public static String getPushId(Context context) {
        return context.getSharedPreferences("flyme_push", Context.MODE_PRIVATE).getString("pushId", null);
    }
}
