/*
 * Serves as the default Heytap register callback, which XGPush.startOppo uses when no valid
 * delegate class is configured. onRegister maps SDK code 0 to 1 and any other code to 0, always
 * adding the "oppo@" prefix to the token. The notification, push-status, push-time and unregister
 * callbacks are only logged.
 */
package com.elleno.push;

import android.util.Log;

import com.heytap.msp.push.callback.ICallBackResultService;

public class XGToOppo implements ICallBackResultService {
    public void toRegisterResult(int code, Object content) {
        Log.i(XGPush.TAG, "OnRegisterResult : code is " + code + ", token is " + content);
    }

    @Override
    public void onGetNotificationStatus(int code, int status) {
        Log.i(XGPush.TAG, "onGetNotificationStatus : code is " + code + ", status is " + status);
    }

    @Override
    public void onGetPushStatus(int code, int status) {
        Log.i(XGPush.TAG, "onGetPushStatus : code is " + code + ", status is " + status);
    }

    @Override
    public void onRegister(int code, String token) {
        toRegisterResult(code == 0 ? 1 : 0, "oppo@" + token);
    }

    @Override
    public void onSetPushTime(int code, String result) {
        Log.i(XGPush.TAG, "onSetPushTime : code is " + code + ", result is " + result);
    }

    @Override
    public void onUnRegister(int code) {
        Log.i(XGPush.TAG, "onUnRegister : code is " + code);
    }
}
