// Stand-in for the Meizu (Flyme) push SDK (served by no registry): it hands a push id and delivers
// messages to the app's MzPushMessageReceiver as the SDK does, with no vendor service.
package com.meizu.cloud.pushsdk;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.meizu.cloud.pushsdk.handler.MzPushMessage;
import com.meizu.cloud.pushsdk.notification.PushNotificationBuilder;
import com.meizu.cloud.pushsdk.platform.message.PushSwitchStatus;
import com.meizu.cloud.pushsdk.platform.message.RegisterStatus;
import com.meizu.cloud.pushsdk.platform.message.SubAliasStatus;
import com.meizu.cloud.pushsdk.platform.message.SubTagsStatus;
import com.meizu.cloud.pushsdk.platform.message.UnRegisterStatus;

public abstract class MzPushMessageReceiver extends BroadcastReceiver {
    public static final String ACTION_MESSAGE = "com.meizu.flyme.push.intent.MESSAGE";
    public static final String ACTION_REGISTER_FEEDBACK = "com.meizu.flyme.push.intent.REGISTER.FEEDBACK";

    /**
     * Register feedback gives the push id; a message is pass-through (extra "message") or a
     * notification (extras "title", "content" and "method" arrived or clicked).
     */
    @Override
    public void onReceive(Context context, Intent intent) {
        if (ACTION_REGISTER_FEEDBACK.equals(intent.getAction())) {
            // Registration always reports code "200" here, with no failure case.
            onRegisterStatus(context, new RegisterStatus("200", intent.getStringExtra("push_id")));
        } else if (ACTION_MESSAGE.equals(intent.getAction())) {
            String method = intent.getStringExtra("method");
            if (method == null) {
                onMessage(context, intent.getStringExtra("message"));
                return;
            }
            MzPushMessage message = new MzPushMessage(intent.getStringExtra("title"), intent.getStringExtra("content"));
            PushNotificationBuilder builder = new PushNotificationBuilder();
            // The builder is filled and then dropped; this stub shows no notification.
            onUpdateNotificationBuilder(builder);
            if ("arrived".equals(method)) onNotificationArrived(context, message);
            else onNotificationClicked(context, message);
        }
    }

    public abstract void onRegisterStatus(Context context, RegisterStatus registerStatus);

    public abstract void onUnRegisterStatus(Context context, UnRegisterStatus unRegisterStatus);

    public abstract void onPushStatus(Context context, PushSwitchStatus pushSwitchStatus);

    public abstract void onSubTagsStatus(Context context, SubTagsStatus subTagsStatus);

    public abstract void onSubAliasStatus(Context context, SubAliasStatus subAliasStatus);

    public void onMessage(Context context, String message) { }

    public void onNotificationArrived(Context context, MzPushMessage message) { }

    public void onNotificationClicked(Context context, MzPushMessage message) { }

    public void onUpdateNotificationBuilder(PushNotificationBuilder builder) { }
}
