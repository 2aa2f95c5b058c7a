/*
 * Produces a device identifier by first loading key/value pairs from a properties file in a
 * directory on external storage into the shared static env, then returning the value stored under
 * KEY. When that value is missing or empty it builds one from the IMEI or Android ID, with a fixed
 * fallback string if both are empty. The built value is returned but not written to env or the
 * file.
 */
package com.garvira.comm.utils;

import android.content.Context;
import android.os.Build;
import android.os.Environment;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.text.TextUtils;
import android.util.Log;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.Properties;

public class JDZYSKFUtils {
    public static final String baseDir = "jit";

    public static final String KEY = "dev";

    private static String TAG = com.garvira.comm.utils.JDZYSKFUtils.class.getSimpleName();

    /**
     * Shared static property set; each initFileDev call loads into it again, adding or replacing
     * keys but never removing old ones.
     */
    public static Properties env = new Properties();
    /**
     * Points at the properties file once initFileDev has run; null before.
     */
    public static File file = null;

    /**
     * 生成设备id
     */
    public static String genDev(Context context) {
        // Must run before getDevID, which only reads the in-memory env.
        initFileDev();
        String _deviceId = getDevID();
        if (TextUtils.isEmpty(_deviceId)) {
            _deviceId = genDeviceId(context);
        }
        return _deviceId;
    }

    public static void initFileDev() {
        BufferedInputStream stream = null;
        try {
            String filePath = getFilePath();
            filePath += File.separator + "dev.properties";
            file = new File(filePath);
            // An empty file is created when missing so the stream below can be opened; loading an
            // empty file leaves env unchanged.
            if (!file.exists()) {
                try {
                    file.createNewFile();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
            stream = new BufferedInputStream(new FileInputStream(filePath));
            env.load(stream);
            stream.close();
        } catch (Throwable e) {
            // Any failure, such as no storage access, is only logged; env keeps whatever it held
            // before.
            Log.e(TAG, "PropertiesUtil", e);
        }
    }

    public static final String genDeviceId(Context ctx) {
        String _deviceId;
        // From API 26 only the IMEI is tried and a SecurityException becomes an empty value; on
        // older versions the Android ID comes first and the IMEI is asked for only when it is
        // empty.
        if (Build.VERSION.SDK_INT >= 26) {
            try {
                _deviceId = getImei(ctx);
            } catch (SecurityException e) {
                Log.e(TAG, "genDeviceId", e);
                _deviceId = "";
            }
        } else {
            _deviceId = getAndroid(ctx);
            if (TextUtils.isEmpty(_deviceId)) {
                _deviceId = getImei(ctx);
            }
        }
        // Null and empty both end in the same fixed default, so this never returns an empty id.
        if (TextUtils.isEmpty(_deviceId)) {
            _deviceId = "androidpad";
        }
        return _deviceId;
    }

    public static String getProperty(String key) {
        return env.getProperty(key);
    }

    public static final String getDevID() {
        String deviceId;
        deviceId = getProperty(KEY);
        return deviceId;
    }


    /**
     * 获取文件路径
     */
    public static final String getFilePath() {
        // getSDCardPath already ends with a separator. mkdir creates only the last level and its
        // result is ignored; the absolute path is returned either way.
        String path = getSDCardPath() + baseDir;
        File f = new File(path);
        if (!f.exists()) {
            f.mkdir();
        }
        return f.getAbsolutePath();
    }

    /**
     * 获取SD卡路径
     */
    public static String getSDCardPath() {
        return Environment.getExternalStorageDirectory() + File.separator;
    }

    /**
     * android id
     */
    public static final String getAndroid(Context ctx) {
        // A null Android ID becomes an empty string.
        String android = Settings.Secure.getString(ctx.getContentResolver(), Settings.Secure.ANDROID_ID);
        if (TextUtils.isEmpty(android))
            return "";
        return android;
    }

    /**
     * 获取IMEI
     */
    public static final String getImei(Context ctx) {
        // May return null; callers test the result with TextUtils.isEmpty.
        TelephonyManager tm = (TelephonyManager) ctx.getSystemService(Context.TELEPHONY_SERVICE);
        return tm.getDeviceId();
    }

}
