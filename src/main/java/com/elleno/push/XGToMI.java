/*
 * Receives Xiaomi push callbacks and maps them to local logging helpers tagged "xiaomi".
 * Pass-through messages and arrived or clicked notifications pass on only their content string. A
 * registration is reported only when it succeeds.
 */
package com.elleno.push;

import android.content.Context;
import android.util.Log;

import com.xiaomi.mipush.sdk.MiPushCommandMessage;
import com.xiaomi.mipush.sdk.MiPushMessage;
import com.xiaomi.mipush.sdk.PushMessageReceiver;

import java.util.List;

public class XGToMI extends PushMessageReceiver {

    public void toRegisterResult(Context context, int code, Object content) {
        Log.i(XGPush.TAG, "OnRegisterResult : code is " + code + ", token is " + content);
    }
    public void toMessageArrived(Context context, Object object, Object type) {
        Log.i(XGPush.TAG, "OnTextMessage : message is " + object + " pushChannel " + type);
    }
    public void toNotificationArrived(Context context, Object object, Object type) {
        Log.i(XGPush.TAG, "onNotificationArrived : notification is " + object + " pushChannel " + type);
    }
    public void toNotificationClicked(Context context, Object object, Object type) {
        Log.i(XGPush.TAG, "onNotificationClicked : notification is " + object + " pushChannel " + type);
    }


    /**
     * The result code is logged for every command. Only a "register" command with result 0 reports
     * code 1, using "xiaomi@" plus the first command argument. Failures and other commands produce
     * no toRegisterResult call. A null or empty argument list leaves cmdArg null, so the content
     * reads "xiaomi@null".
     */
    @Override
    public void onReceiveRegisterResult(Context context, MiPushCommandMessage message) {
        long result = message.getResultCode();
        Log.i(XGPush.TAG, "MiPush register end: " + result);
        String command = message.getCommand();
        List<String> args = message.getCommandArguments();
        String cmdArg = ((args != null && args.size() > 0) ? args.get(0) : null);
        if ("register".equals(command) && result == 0) {
            toRegisterResult(context, 1, "xiaomi@" + cmdArg);
        }
    }
    @Override
    public void onReceivePassThroughMessage(Context context, MiPushMessage message) {
        toMessageArrived(context, message.getContent(), "xiaomi");
    }
    @Override
    public void onNotificationMessageArrived(Context context, MiPushMessage message) {
        toNotificationArrived(context, message.getContent(), "xiaomi");
    }
    @Override
    public void onNotificationMessageClicked(Context context, MiPushMessage message) {
        toNotificationClicked(context, message.getContent(), "xiaomi");
    }

}
