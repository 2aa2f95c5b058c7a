/*
 * Receives Huawei HMS data messages and token events and passes them to local logging helpers
 * tagged "huawei", forwarding only each message's data payload. A non-empty new token reports code
 * 1 with the "huawei@" prefix. A null or empty token, or a token error, reports code 0 with
 * "empty" or the exception text, plus a warning. XGPush.pushToken is left unchanged.
 */
package com.elleno.push;

import android.content.Context;
import android.util.Log;

import com.huawei.hms.push.HmsMessageService;
import com.huawei.hms.push.RemoteMessage;

public class XGToHW extends HmsMessageService {
    public void toRegisterResult(Context context, int code, Object content) {
        Log.i(XGPush.TAG, "OnRegisterResult : code is " + code + ", token is " + content);
    }
    public void toMessageArrived(Context context, Object object, Object type) {
        Log.i(XGPush.TAG, "OnTextMessage : message is " + object + " pushChannel " + type);
    }
    @Override
    public void onMessageReceived(RemoteMessage remoteMessage) {
        toMessageArrived(this, remoteMessage.getData(), "huawei");
    }

    @Override
    public void onNewToken(String token) {
        if(token != null && token.length() > 0) {
            toRegisterResult(this, 1, "huawei@" + token);
        } else {
            toRegisterResult(this, 0, "empty");
            Log.w(XGPush.TAG, "onNewToken : token is empty");
        }
    }

    @Override
    public void onTokenError(Exception error) {
        toRegisterResult(this, 0, String.valueOf(error));
        Log.w(XGPush.TAG, "onTokenError : token is error");
    }
}
