/*
 * Detects the device maker from Build.BRAND and Build.MANUFACTURER, starts the matching vendor
 * push SDK once, and later polls that SDK for a registration token, which it stores with a vendor
 * prefix such as "xiaomi@". Callers need to call startXG before checkXG: until then checkXG
 * returns -1, and the static started flag blocks a second start. The brand code cached by
 * getBrandCode picks the branch in startXG, checkXG, parseIntent and isSupportArrived. The static
 * INSTANCE set by startXG receives the asynchronous Honor token result, while the instance hooks
 * only log.
 */
package com.elleno.push;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.util.Log;

import com.heytap.msp.push.HeytapPushManager;
import com.heytap.msp.push.callback.ICallBackResultService;
import com.hihonor.push.sdk.HonorPushCallback;
import com.hihonor.push.sdk.HonorPushClient;
import com.huawei.agconnect.config.AGConnectServicesConfig;
import com.huawei.hms.aaid.HmsInstanceId;
import com.huawei.hms.android.HwBuildEx;
import com.meizu.cloud.pushsdk.PushManager;
import com.vivo.push.IPushActionListener;
import com.vivo.push.PushClient;
import com.xiaomi.mipush.sdk.MiPushClient;
import com.xiaomi.mipush.sdk.MiPushMessage;

import java.io.Serializable;

public class XGPush {

    public static final String TAG = "XG";
    /**
     * The index into this array is the brand code: index 0 is the fallback name, and codes 2 to 7
     * are the values the switch statements route on. Entry 7 is overwritten at runtime on Honor
     * devices at API 33 or above, so getBrandName for code 7 depends on the device.
     */
    private static final String[] BRAND_NAME = {
            "unknown", "ZTE", "HUAWEI", "Xiaomi", "Meizu", "vivo", "OPPO", "RONOH"
    };
    /**
     * Cached brand code, where -1 means not yet computed; once set it keeps its value for the life
     * of the process.
     */
    private static int brandCode = -1;
    /**
     * Returns a code from 0 to 7. The first pass matches entries 1 to 7 case-insensitively against
     * brand or manufacturer and stops at the first hit. If nothing matches, aliases are tried:
     * honor gives 7 on API 33 and above and 2 (the HMS path) below it, hinova gives 2, realme
     * gives 6, and anything else gives 0. Example: brand "Redmi" with manufacturer "Xiaomi"
     * matches index 3 through the manufacturer.
     */
    public static int getBrandCode() {
        if(brandCode < 0) {
            // Starting at 1 keeps the fallback name at index 0 out of the matching.
            for (int i = 1; i < BRAND_NAME.length; i++) {
                if (Build.BRAND.equalsIgnoreCase(BRAND_NAME[i]) ||
                        Build.MANUFACTURER.equalsIgnoreCase(BRAND_NAME[i])) {
                    brandCode = i;
                    break;
                }
            }
            if(brandCode < 0) {
                if(Build.BRAND.equalsIgnoreCase("honor") ||
                        Build.MANUFACTURER.equalsIgnoreCase("honor")) {
                    if(Build.VERSION.SDK_INT >= 33) {
                        // Mutates the shared array so that getBrandName reports "HONOR" for code 7
                        // on this device.
                        BRAND_NAME[7] = "HONOR";
                        brandCode = 7;
                    } else
                        brandCode = 2;
                }
                else if(Build.BRAND.equalsIgnoreCase("hinova") ||
                        Build.MANUFACTURER.equalsIgnoreCase("hinova"))
                    brandCode = 2;
                else if(Build.BRAND.equalsIgnoreCase("realme") ||
                        Build.MANUFACTURER.equalsIgnoreCase("realme"))
                    brandCode = 6;
                else
                    brandCode = 0;
            }
        }
        return brandCode;
    }
    public static String getBrandName() {
        return BRAND_NAME[getBrandCode()];
    }

    /**
     * Last token found by a check method, stored as "<vendor>@<token>"; it stays null until a
     * check succeeds, and only code in this class writes it.
     */
    private static String pushToken;
    private static void startHMS(Context context) {
    }
    /**
     * Reads the app id and key from the manifest meta-data and keeps each value after its first
     * '='. Example: "ID=123" becomes "123", while a value without '=' is kept whole, because
     * indexOf returns -1 and substring(0) copies all. If either value is missing, nothing is
     * registered. Any exception, such as a failed package lookup, is only logged.
     */
    private static void startMiPush(Context context) {
        try {
            ApplicationInfo info = context.getPackageManager()
                    .getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA);
            if (info.metaData != null) {
                String appId = info.metaData.getString("com.xiaomi.mipush.appid");
                String appKey = info.metaData.getString("com.xiaomi.mipush.appkey");
                if (appId != null && appKey != null) {
                    appId = appId.substring(appId.indexOf('=') + 1);
                    appKey = appKey.substring(appKey.indexOf('=') + 1);
                    // An Activity context is swapped for the application context before it is
                    // handed to the SDK.
                    if (context instanceof Activity) {
                        context = context.getApplicationContext();
                    }
                    MiPushClient.registerPush(context, appId, appKey);
                }
            }
        } catch (Exception e) {
            Log.i(TAG, "start MiPush error", e);
        }
    }
    /**
     * Follows the same meta-data pattern as startMiPush, with the Meizu keys, and ends in a
     * PushManager.register call.
     */
    private static void startFlyme(Context context) {
        try {
            ApplicationInfo info = context.getPackageManager()
                    .getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA);
            if (info.metaData != null) {
                String appId = info.metaData.getString("com.meizu.pushsdk.appid");
                String appKey = info.metaData.getString("com.meizu.pushsdk.appkey");
                if (appId != null && appKey != null) {
                    appId = appId.substring(appId.indexOf('=') + 1);
                    appKey = appKey.substring(appKey.indexOf('=') + 1);
                    if (context instanceof Activity) {
                        context = context.getApplicationContext();
                    }
                    PushManager.register(context, appId, appKey);
                }
            }
        } catch (Exception e) {
            Log.i(TAG, "start Flyme error", e);
        }
    }
    /**
     * Initializes the vivo client and turns push on; the state integer passed to the listener is
     * only logged, and the token is read later by checkVivo.
     */
    private static void startVivo(Context context) {
        try {
            PushClient.getInstance(context).initialize();
            PushClient.getInstance(context).turnOnPush(new IPushActionListener() {
                @Override
                public void onStateChanged(int i) {
                    Log.i(TAG, "start Vivo state: " + i);
                }
            });
        } catch (Exception e) {
            Log.i(TAG, "start Vivo error", e);
        }
    }
    /**
     * Needs both the secret and the key in meta-data, trimmed after '=' as for the other vendors,
     * and registers only if the SDK reports support after init. An optional delegate entry names a
     * class to build by reflection. It becomes the callback only if it implements
     * ICallBackResultService; otherwise XGToOppo is used, including when loading or construction
     * fails.
     */
    private static void startOppo(Context context) {
        try {
            ApplicationInfo info = context.getPackageManager()
                    .getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA);
            if (info.metaData != null) {
                String appSecret = info.metaData.getString("com.oppo.pushsdk.appsecret");
                String appKey = info.metaData.getString("com.oppo.pushsdk.appkey");
                String delegate = info.metaData.getString("com.oppo.pushsdk.delegate");
                if (appSecret != null && appKey != null) {
                    appSecret = appSecret.substring(appSecret.indexOf('=') + 1);
                    appKey = appKey.substring(appKey.indexOf('=') + 1);
                    HeytapPushManager.init(context, false);
                    boolean isSupportPush = HeytapPushManager.isSupportPush();
                    if(isSupportPush) {
                        Object obj = null;
                        if(delegate != null) {
                            try{
                                obj = Class.forName(delegate).newInstance();
                            }catch (Exception e){
                                Log.i(TAG, "Oppo delegate error", e);
                            }
                        }
                        HeytapPushManager.register(context, appKey, appSecret, obj instanceof
                                ICallBackResultService ? (ICallBackResultService) obj : new XGToOppo());
                    }
                }
            }
        } catch (Exception e) {
            Log.i(TAG, "start Oppo error", e);
        }
    }

    /**
     * Initializes the Honor client only when the device reports support. There is no try/catch
     * here, so an SDK exception reaches the caller of startXG, and by then started is already
     * true.
     */
    private static void startHonor(Context context) {
        boolean isSupportPush = HonorPushClient.getInstance().checkSupportHonorPush(context);
        Log.i(TAG, "start Honor push: " + isSupportPush);
        if (isSupportPush) {
            HonorPushClient.getInstance().init(context, false);
        }
    }

    /**
     * Set before the vendor starter runs, so a starter that throws or logs an error still counts
     * as started and is not retried.
     */
    private static boolean started;
    /**
     * INSTANCE is replaced on every call, even a repeat one, but the vendor SDK is started only on
     * the first call. Code 0 starts nothing.
     */
    public static void startXG(Context context, XGPush receiver) {
        INSTANCE = receiver;
        if(!started) {
            started = true;
            switch (getBrandCode()) {
                case 2:
                    startHMS(context);
                    break;
                case 3:
                    startMiPush(context);
                    break;
                case 4:
                    startFlyme(context);
                    break;
                case 5:
                    startVivo(context);
                    break;
                case 6:
                    startOppo(context);
                    break;
                case 7:
                    startHonor(context);
                    break;
                default:
                    break;
            }
        }
    }

    /**
     * Receives the asynchronous result from checkHonor; it is null if startXG was never called or
     * was given null, in which case that result is dropped.
     */
    private static XGPush INSTANCE;
    /**
     * Reads the app id from the AGConnect config and requests an HCM token directly. A non-empty
     * token is stored and gives 2, while an empty token or any exception gives 1, which means
     * pending.
     */
    private static int checkHMS(final Activity context) {
        try {
            AGConnectServicesConfig config = AGConnectServicesConfig.fromContext(context);
            String appId = config.getString("client/app_id");
            String token = HmsInstanceId.getInstance(context)
                    .getToken(appId, "HCM");
            if (token != null && token.length() > 0) {
                pushToken = "huawei@" + token;
                Log.i(TAG, "HMS has started: " + pushToken);
                return 2;
            }
        } catch (Exception e) {
            Log.i(TAG, "check HMS error", e);
        }
        return 1;
    }
    /**
     * Reads the registration id the SDK already holds: a non-empty id is stored with the "xiaomi@"
     * prefix and gives 2, and anything else gives 1.
     */
    private static int checkMiPush(final Activity context) {
        String token = MiPushClient.getRegId(context.getApplicationContext());
        if (token != null && token.length() > 0) {
            pushToken = "xiaomi@" + token;
            Log.i(TAG, "MiPush has started: " + pushToken);
            return 2;
        }
        return 1;
    }
    /**
     * Same pattern as checkMiPush, using the Meizu push id and the "flyme@" prefix.
     */
    private static int checkFlyme(final Activity context) {
        String token = PushManager.getPushId(context);
        if (token != null && token.length() > 0) {
            pushToken = "flyme@" + token;
            Log.i(TAG, "Flyme has started: " + pushToken);
            return 2;
        }
        return 1;
    }
    /**
     * Same pattern as checkMiPush, using the vivo registration id and the "vivo@" prefix.
     */
    private static int checkVivo(final Activity context) {
        String token = PushClient.getInstance(context).getRegId();
        if (token != null && token.length() > 0) {
            pushToken = "vivo@" + token;
            Log.i(TAG, "Vivo has started: " + pushToken);
            return 2;
        }
        return 1;
    }
    /**
     * Same pattern as checkMiPush, using the Heytap register id and the "oppo@" prefix.
     */
    private static int checkOppo(final Activity context) {
        String token = HeytapPushManager.getRegisterID();
        if (token != null && token.length() > 0) {
            pushToken = "oppo@" + token;
            Log.i(TAG, "Oppo has started: " + pushToken);
            return 2;
        }
        return 1;
    }
    /**
     * Always returns 1, because the token arrives later through the callback. On success with a
     * non-empty token, pushToken is set and INSTANCE gets code 1 with the prefixed token. On
     * failure, INSTANCE gets code 0 with the error text. An empty token on success triggers no
     * callback at all.
     */
    private static int checkHonor(final Activity context) {
        HonorPushClient.getInstance().getPushToken(new HonorPushCallback<String>() {
            @Override
            public void onSuccess(String token) {
                if (token != null && token.length() > 0) {
                    pushToken = "honor@" + token;
                    Log.i(TAG, "honor has started: " + pushToken);
                    if (INSTANCE != null) {
                        INSTANCE.toRegisterResult(null, 1, pushToken);
                    }
                }
            }

            @Override
            public void onFailure(int errorCode, String errorString) {
                Log.i(TAG, "check Honor failure: " + errorCode + ", " + errorString);
                if (INSTANCE != null) {
                    INSTANCE.toRegisterResult(null, 0, errorString);
                }
            }
        });
        return 1;
    }
    // -1: not started, 0: unsupported brand, 1: token pending, 2: token available
    public static int checkXG(final Activity context) {
        if(!started) {
            return -1;
        }
        switch (getBrandCode()) {
            case 2:
                return checkHMS(context);
            case 3:
                return checkMiPush(context);
            case 4:
                return checkFlyme(context);
            case 5:
                return checkVivo(context);
            case 6:
                return checkOppo(context);
            case 7:
                return checkHonor(context);
            default:
                return 0;
        }
    }

    public static void closeXG(Context context) {
        if(!started) {
            return;
        }
    }


    /**
     * Works only on brand code 3: it returns the content of a MiPushMessage stored under
     * "key_message", or null for other brands or a missing or differently typed extra. With rpt
     * true, the first call marks the intent with "xg_once" and returns the content, and a second
     * call on the same intent returns null. With rpt false, the flag is neither read nor written.
     */
    public static Object parseIntent(Intent intent, boolean rpt) {
        if(getBrandCode() == 3) {
            Serializable obj = intent.getSerializableExtra("key_message");
            if(obj instanceof MiPushMessage) {
                if(rpt) {
                    if(intent.getBooleanExtra("xg_once", false)) {
                        return null;
                    }
                    intent.putExtra("xg_once", true);
                }
                return ((MiPushMessage) obj).getContent();
            }
        }
        return null;
    }


    public static boolean isStarted() {
        return started;
    }
    public static String getPushToken() {
        return pushToken;
    }
    /**
     * Returns true for codes 4 to 7, true for code 2 only when the EMUI SDK level is at least 21,
     * and false for codes 0, 1 and 3.
     */
    public static boolean isSupportArrived() {
        switch (getBrandCode()) {
            case 4:
            case 5:
            case 6:
            case 7:
                return true;
            case 2:
                return HwBuildEx.VERSION.EMUI_SDK_INT >= 21;
            default:
                return false;
        }
    }

    /**
     * These hooks only log the payload and the channel name. Within this class, only
     * toRegisterResult is ever called, from checkHonor through INSTANCE.
     */
    public void toMessageArrived(Context context, Object object, Object type) {
        Log.i(XGPush.TAG, "OnTextMessage : message is " + object + " pushChannel " + type);
    }
    public void toNotificationArrived(Context context, Object object, Object type) {
        Log.i(XGPush.TAG, "onNotificationArrived : notification is " + object + " pushChannel " + type);
    }
    public void toNotificationClicked(Context context, Object object, Object type) {
        Log.i(XGPush.TAG, "onNotificationClicked : notification is " + object + " pushChannel " + type);
    }
    public void toNotificationDeleted(Context context, Object object, Object type) {
        Log.i(XGPush.TAG, "onNotificationDeleted : notification is " + object + " pushChannel " + type);
    }

    /**
     * Code 1 carries the prefixed token as content, and code 0 carries an error string, following
     * the way checkHonor calls it.
     */
    public void toRegisterResult(Context context, int code, Object content) {
        Log.i(XGPush.TAG, "OnRegisterResult : code is " + code + ", token is " + content);
    }
    public void toUnregisterResult(Context context, int code) {
        Log.i(XGPush.TAG, "onUnregisterResult : code is " + code);
    }
    public void toBindTagResult(Context context, int code, String msg) {
        Log.i(XGPush.TAG, "onBindTagResult : code is " + code + " tag " + msg);
    }
    public void toUnbindTagResult(Context context, int code, String msg) {
        Log.i(XGPush.TAG, "onUnbindTagResult : code is " + code + " tag " + msg);
    }
}
