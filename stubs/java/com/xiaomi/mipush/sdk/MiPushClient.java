// Stand-in for the Xiaomi MiPush SDK (vendor jar, served by no registry): it hands a registration id
// and delivers messages to the app's PushMessageReceiver as the SDK does, with no vendor service.
package com.xiaomi.mipush.sdk;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

import java.util.Collections;
import java.util.UUID;

public class MiPushClient {
    public static final String COMMAND_REGISTER = "register";

    /** Keeps one registration id per app and tells the receiver the register command's result. */
    public static void registerPush(Context context, String appId, String appKey) {
        SharedPreferences pref = context.getSharedPreferences("mipush", Context.MODE_PRIVATE);
        String regId = pref.getString("regId", null);
        if (regId == null) {
            // The id is made locally from a random UUID and the result code is always 0, while the
            // real SDK gets the id from Xiaomi's service.
            regId = UUID.randomUUID().toString().replace("-", "");
            pref.edit().putString("regId", regId).commit();
        }
        MiPushCommandMessage command = new MiPushCommandMessage(COMMAND_REGISTER, 0,
                Collections.singletonList(regId));
        context.sendBroadcast(new Intent(PushMessageReceiver.ACTION_RECEIVE_MESSAGE)
                .setPackage(context.getPackageName()).putExtra(PushMessageReceiver.KEY_COMMAND, command));
    }

    public static String getRegId(Context context) {
        return context.getSharedPreferences("mipush", Context.MODE_PRIVATE).getString("regId", null);
    }
}
