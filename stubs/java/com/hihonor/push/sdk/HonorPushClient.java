// Stand-in for the Honor push SDK (Honor maven repo, served by no registry): it hands a token and
// delivers messages to the app's HonorMessageService as the SDK does, with no vendor service.
package com.hihonor.push.sdk;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Looper;

import java.util.UUID;

public class HonorPushClient {
    private static final HonorPushClient INSTANCE = new HonorPushClient();
    private Context context;

    public static HonorPushClient getInstance() {
        return INSTANCE;
    }

    public boolean checkSupportHonorPush(Context context) {
        // Always true here; the Honor SDK checks device support.
        return true;
    }

    public void init(Context context, boolean autoInitToken) {
        this.context = context.getApplicationContext();
    }

    /** Answers on the main thread; before init there is no token. */
    public void getPushToken(final HonorPushCallback<String> callback) {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                if (context == null) {
                    callback.onFailure(8001002, "push not initialized");
                    return;
                }
                SharedPreferences pref = context.getSharedPreferences("honor_push", Context.MODE_PRIVATE);
                String token = pref.getString("token", null);
                if (token == null) {
                    // A local random token kept in preferences, not one from the Honor push
                    // service.
                    token = "HN" + UUID.randomUUID().toString().replace("-", "");
                    pref.edit().putString("token", token).commit();
                }
                callback.onSuccess(token);
            }
        });
    }
}
