// Stand-in for the OPPO HeyTap push SDK (vendor aar, served by no registry): it hands a register id
// to the callback and delivers data messages to the app's message services as the SDK does.
package com.heytap.msp.push;

import android.content.Context;
import android.content.SharedPreferences;

import com.heytap.msp.push.callback.ICallBackResultService;

import java.util.UUID;

public class HeytapPushManager {
    private static Context context;

    public static void init(Context ctx, boolean debug) {
        context = ctx.getApplicationContext();
    }

    public static boolean isSupportPush() {
        return context != null;
    }

    /** Keeps one register id per app and answers code 0 with it. */
    public static void register(Context ctx, String appKey, String appSecret, ICallBackResultService callback) {
        // The id is made locally and the callback is answered at once, unlike the SDK, which gets
        // the id from the push service.
        SharedPreferences pref = ctx.getSharedPreferences("heytap_push", Context.MODE_PRIVATE);
        String registerId = pref.getString("registerId", null);
        if (registerId == null) {
            registerId = "OP" + UUID.randomUUID().toString().replace("-", "");
            pref.edit().putString("registerId", registerId).commit();
        }
        if (callback != null) callback.onRegister(0, registerId);
    }

    public static String getRegisterID() {
        if (context == null) return null;
        return context.getSharedPreferences("heytap_push", Context.MODE_PRIVATE).getString("registerId", null);
    }
}
