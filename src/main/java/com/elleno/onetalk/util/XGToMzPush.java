/*
 * Routes all four XGToFlyme callbacks (registration, message arrival, notification arrival and
 * click) to XGEvent's static handlers, so tokens and messages follow the shared path. There,
 * notification arrival and click are only logged.
 */
package com.elleno.onetalk.util;

import android.content.Context;

import com.elleno.push.XGToFlyme;

public class XGToMzPush extends XGToFlyme {

    @Override
    public void toRegisterResult(Context context, int status, Object info) {
        XGEvent.handleRegisterResult(context, status, info);
    }

    @Override
    public void toMessageArrived(Context context, Object message, Object pushChannel) {
        XGEvent.handleMessageArrived(context, message, pushChannel);
    }

    @Override
    public void toNotificationArrived(Context context, Object message, Object channel) {
        XGEvent.handleNotificationArrived(context, message, channel);
    }

    @Override
    public void toNotificationClicked(Context context, Object message, Object channel) {
        XGEvent.handleNotificationClicked(context, message, channel);
    }

}
