/*
 * Receives Meizu push callbacks and turns them into log lines through local helpers, labelling
 * messages and notifications with the channel "flyme". Registration status is reduced to code 1
 * when the SDK code string equals "200" and to 0 otherwise, with the push id prefixed "flyme@".
 * Alias, tag, switch and unregister statuses are only logged. It also sets the status bar icon for
 * notifications the SDK builds. None of these helpers touch XGPush's pushToken or INSTANCE.
 */
package com.elleno.push;

import android.content.Context;
import android.util.Log;

import com.meizu.cloud.pushsdk.MzPushMessageReceiver;
import com.meizu.cloud.pushsdk.handler.MzPushMessage;
import com.meizu.cloud.pushsdk.notification.PushNotificationBuilder;
import com.meizu.cloud.pushsdk.platform.message.PushSwitchStatus;
import com.meizu.cloud.pushsdk.platform.message.RegisterStatus;
import com.meizu.cloud.pushsdk.platform.message.SubAliasStatus;
import com.meizu.cloud.pushsdk.platform.message.SubTagsStatus;
import com.meizu.cloud.pushsdk.platform.message.UnRegisterStatus;

public class XGToFlyme extends MzPushMessageReceiver {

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

    @Override
    public void onPushStatus(Context context, PushSwitchStatus pushSwitchStatus) {
        Log.i(XGPush.TAG, "onPushStatus : " + pushSwitchStatus);
    }
    /**
     * Comparing with "200".equals treats a null code as failure. The "flyme@" prefix is added on
     * failure too, so a failed result still shows as "flyme@" followed by whatever getPushId
     * returns.
     */
    @Override
    public void onRegisterStatus(Context context, RegisterStatus registerStatus) {
        toRegisterResult(context, "200".equals(registerStatus.getCode()) ? 1 : 0,
                "flyme@" + registerStatus.getPushId());
    }
    @Override
    public void onSubAliasStatus(Context context, SubAliasStatus subAliasStatus) {
        Log.i(XGPush.TAG, "onSubAliasStatus : " + subAliasStatus);
    }
    @Override
    public void onSubTagsStatus(Context context, SubTagsStatus subTagsStatus) {
        Log.i(XGPush.TAG, "onSubTagsStatus : " + subTagsStatus);
    }
    @Override
    public void onUnRegisterStatus(Context context, UnRegisterStatus unRegisterStatus) {
        Log.i(XGPush.TAG, "onUnRegisterStatus : " + unRegisterStatus);
    }

    /**
     * The pass-through string is forwarded as it is.
     */
    @Override
    public void onMessage(Context context, String s) {
        toMessageArrived(context, s, "flyme");
    }
    /**
     * The whole MzPushMessage object is passed on, so the log shows its toString.
     */
    @Override
    public void onNotificationArrived(Context context, MzPushMessage message) {
        toNotificationArrived(context, message, "flyme");
    }
    @Override
    public void onNotificationClicked(Context context, MzPushMessage message) {
        toNotificationClicked(context, message, "flyme");
    }

    /**
     * The SDK calls this while building a notification, and it sets a drawable from this module's
     * resources as the small icon.
     */
    @Override
    public void onUpdateNotificationBuilder(PushNotificationBuilder pushNotificationBuilder) {
        pushNotificationBuilder.setStatusBarIcon(R.drawable.stat_sys_third_app_notify);
    }
}
