// Stand-in for Huawei HMS Push / AGConnect (Huawei maven repo, served by no registry): it hands a
// token and delivers messages to the app's HmsMessageService as the SDK does, with no vendor service.
package com.huawei.hms.aaid;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.UUID;

public class HmsInstanceId {
    private final Context context;

    private HmsInstanceId(Context context) {
        this.context = context.getApplicationContext();
    }

    public static HmsInstanceId getInstance(Context context) {
        return new HmsInstanceId(context);
    }

    /** One token per app; an app without an app id gets none. */
    public String getToken(String appId, String scope) throws Exception {
        if (appId == null || appId.length() == 0) throw new Exception("client/app_id is missing");
        SharedPreferences pref = context.getSharedPreferences("hms_push", Context.MODE_PRIVATE);
        String token = pref.getString("token", null);
        if (token == null) {
            // A local random token, not one from the HMS Core service; the scope argument is
            // ignored here.
            token = "HW" + UUID.randomUUID().toString().replace("-", "");
            pref.edit().putString("token", token).commit();
        }
        return token;
    }
}
