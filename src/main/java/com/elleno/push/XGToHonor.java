/*
 * Handles Honor pushes the same way as the Huawei service: data messages are logged with the
 * channel "honor". onNewToken reports code 1 with the "honor@" prefix for a non-empty token, or
 * code 0 with "empty" and a warning otherwise. Unlike checkHonor in XGPush, this path neither
 * calls INSTANCE nor sets pushToken.
 */
package com.elleno.push;

import android.content.Context;
import android.util.Log;

import com.hihonor.push.sdk.HonorMessageService;
import com.hihonor.push.sdk.HonorPushDataMsg;

public class XGToHonor extends HonorMessageService {
    public void toRegisterResult(Context context, int code, Object content) {
        Log.i(XGPush.TAG, "OnRegisterResult : code is " + code + ", token is " + content);
    }
    public void toMessageArrived(Context context, Object object, Object type) {
        Log.i(XGPush.TAG, "OnTextMessage : message is " + object + " pushChannel " + type);
    }
    @Override
    public void onMessageReceived(HonorPushDataMsg remoteMessage) {
        toMessageArrived(this, remoteMessage.getData(), "honor");
    }

    @Override
    public void onNewToken(String token) {
        if(token != null && token.length() > 0) {
            toRegisterResult(this, 1, "honor@" + token);
        } else {
            toRegisterResult(this, 0, "empty");
            Log.w(XGPush.TAG, "onNewToken : token is empty");
        }
    }
}
