// Stand-in for Huawei HMS Push / AGConnect (Huawei maven repo, served by no registry): it hands a
// token and delivers messages to the app's HmsMessageService as the SDK does, with no vendor service.
package com.huawei.agconnect.config;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;

public class AGConnectServicesConfig {
    private final Context context;

    private AGConnectServicesConfig(Context context) {
        this.context = context;
    }

    public static AGConnectServicesConfig fromContext(Context context) {
        return new AGConnectServicesConfig(context);
    }

    /** "client/app_id" comes from meta-data com.huawei.hms.client.appid ("appid=..."). */
    public String getString(String path) {
        // Only client/app_id is answered, from manifest meta-data; AGConnect reads its config file
        // and answers other paths too.
        if (!"client/app_id".equals(path)) return null;
        try {
            ApplicationInfo info = context.getPackageManager()
                    .getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA);
            String value = info.metaData != null ? info.metaData.getString("com.huawei.hms.client.appid") : null;
            return value == null ? null : value.substring(value.indexOf('=') + 1);
        } catch (PackageManager.NameNotFoundException e) {
            return null;
        }
    }
}
