/*
 * Builds the device_info JSON sent with a login. It holds fixed platform fields, a device id and
 * the package name, followed by the caller's extras.
 */
package com.garvira.sportal.gateway.msg;

import android.content.Context;
import android.os.Build;

import com.garvira.comm.app.SPApplication;
import com.garvira.comm.utils.SPDeviceUtil;
import com.garvira.comm.utils.SPJSONUtil;
import com.garvira.sportal.entry.SPLiteBundle;

import java.util.Map;

import org.json.JSONObject;

/** The login request's parts. */
public class LoginReq {

    /**
     * The device_info object of a login: system, model, device id and package, plus the login's
     * extras. A null context means the application's.
     */
    public static JSONObject devInfo(Context context, SPLiteBundle extras) {
        if (context == null) context = SPApplication.appContext();
        JSONObject json = new JSONObject();
        SPJSONUtil.put(json, "os", "Android");
        SPJSONUtil.put(json, "os_version", Build.VERSION.RELEASE);
        SPJSONUtil.put(json, "dev_model", Build.MODEL);
        // If the application context is null too, devid and pkgname are left out, and only the
        // platform fields and extras remain.
        if (context != null) {
            Map<String, String> devinfo = SPDeviceUtil.getDeviceInfo(context);
            SPJSONUtil.put(json, "devid", devinfo.get("devid"));
            SPJSONUtil.put(json, "pkgname", context.getPackageName());
        }
        // Extras are written last, into the same object that holds the fixed fields.
        if (extras != null) extras.toJSON(json);
        return json;
    }
}
