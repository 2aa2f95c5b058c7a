// Stand-in for the Xiaomi MiPush SDK (vendor jar, served by no registry): it hands a registration id
// and delivers messages to the app's PushMessageReceiver as the SDK does, with no vendor service.
package com.xiaomi.mipush.sdk;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public abstract class PushMessageReceiver extends BroadcastReceiver {
    public static final String ACTION_RECEIVE_MESSAGE = "com.xiaomi.mipush.RECEIVE_MESSAGE";
    public static final String ACTION_MESSAGE_ARRIVED = "com.xiaomi.mipush.MESSAGE_ARRIVED";
    public static final String KEY_MESSAGE = "key_message";
    public static final String KEY_COMMAND = "key_command";

    /** A command gives its result; a message is passed through, arrived or clicked by its kind. */
    @Override
    public void onReceive(Context context, Intent intent) {
        Object command = intent.getSerializableExtra(KEY_COMMAND);
        if (command instanceof MiPushCommandMessage) {
            // Every command, whatever its name, goes to onReceiveRegisterResult, while the real
            // receiver also has onCommandResult, which this stub never calls.
            onReceiveRegisterResult(context, (MiPushCommandMessage) command);
            return;
        }
        Object message = intent.getSerializableExtra(KEY_MESSAGE);
        if (!(message instanceof MiPushMessage)) return;
        MiPushMessage msg = (MiPushMessage) message;
        if (msg.getPassThrough() == 1) onReceivePassThroughMessage(context, msg);
        else if (ACTION_MESSAGE_ARRIVED.equals(intent.getAction())) onNotificationMessageArrived(context, msg);
        else onNotificationMessageClicked(context, msg);
    }

    public void onReceiveRegisterResult(Context context, MiPushCommandMessage message) { }

    public void onReceivePassThroughMessage(Context context, MiPushMessage message) { }

    public void onNotificationMessageArrived(Context context, MiPushMessage message) { }

    public void onNotificationMessageClicked(Context context, MiPushMessage message) { }
}
