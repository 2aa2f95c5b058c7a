/*
 * Receives vivo push callbacks and logs each one with the channel "vivo". A received registration
 * id reports code 1 with the "vivo@" prefix. A clicked notification is passed on as the whole
 * message object, and a transmission message as its text only.
 */
package com.elleno.push;

import android.content.Context;
import android.util.Log;

import com.vivo.push.model.UPSNotificationMessage;
import com.vivo.push.model.UnvarnishedMessage;
import com.vivo.push.sdk.OpenClientPushMessageReceiver;

public class XGToVivo extends OpenClientPushMessageReceiver {
    public void toRegisterResult(Context context, int code, Object content) {
        Log.i(XGPush.TAG, "OnRegisterResult : code is " + code + ", token is " + content);
    }
    public void toNotificationClicked(Context context, Object object, Object type) {
        Log.i(XGPush.TAG, "onNotificationClicked : notification is " + object + " pushChannel " + type);
    }
    public void toMessageArrived(Context context, Object object, Object type) {
        Log.i(XGPush.TAG, "OnTextMessage : message is " + object + " pushChannel " + type);
    }

    /**
     * Every call reports code 1 because no empty check is made, so a null or empty regId still
     * shows as success, as "vivo@null" or "vivo@".
     */
    @Override
    public void onReceiveRegId(Context context, String regId) {
        toRegisterResult(context, 1, "vivo@" + regId);
    }
    @Override
    public void onNotificationMessageClicked(Context context, UPSNotificationMessage upsNotificationMessage) {
        toNotificationClicked(context, upsNotificationMessage, "vivo");
    }
    @Override
    public void onTransmissionMessage(Context context, UnvarnishedMessage unvarnishedMessage) {
        toMessageArrived(context, unvarnishedMessage.getMessage(), "vivo");
    }
}
