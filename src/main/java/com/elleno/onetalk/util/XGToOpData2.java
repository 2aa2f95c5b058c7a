/*
 * Sends XGToOppoData2 message arrivals into XGEvent.handleMessageArrived, the shared routing path.
 */
package com.elleno.onetalk.util;

import android.content.Context;

import com.elleno.push.XGToOppoData2;

public class XGToOpData2 extends XGToOppoData2 {

    @Override
    public void toMessageArrived(Context context, Object message, Object channel) {
        XGEvent.handleMessageArrived(context, message, channel);
    }

}
