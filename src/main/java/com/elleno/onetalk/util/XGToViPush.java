/*
 * Routes XGToVivo registration, message arrival and notification click callbacks to XGEvent's
 * static handlers. There, clicks are only logged, while registration and messages follow the
 * shared token and routing path.
 */
package com.elleno.onetalk.util;

import android.content.Context;

import com.elleno.push.XGToVivo;

public class XGToViPush extends XGToVivo {

    @Override
    public void toRegisterResult(Context context, int status, Object info) {
        XGEvent.handleRegisterResult(context, status, info);
    }

    @Override
    public void toMessageArrived(Context context, Object message, Object channel) {
        XGEvent.handleMessageArrived(context, message, channel);
    }

    @Override
    public void toNotificationClicked(Context context, Object message, Object channel) {
        XGEvent.handleNotificationClicked(context, message, channel);
    }

}
