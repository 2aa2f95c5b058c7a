/*
 * Routes XGToHonor registration results and message arrivals into XGEvent's static handlers, so
 * they get the same token upload and message routing.
 */
package com.elleno.onetalk.util;

import android.content.Context;

import com.elleno.push.XGToHonor;

public class XGToHnPush extends XGToHonor {

    @Override
    public void toRegisterResult(Context context, int status, Object info) {
        XGEvent.handleRegisterResult(context, status, info);
    }

    @Override
    public void toMessageArrived(Context context, Object message, Object channel) {
        XGEvent.handleMessageArrived(context, message, channel);
    }

}
