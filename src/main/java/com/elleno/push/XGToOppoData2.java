/*
 * Logs the content of each Heytap data message with the channel "oppo", the same handling as
 * XGToOppoData1 but on the other SDK base service.
 */
package com.elleno.push;

import android.content.Context;
import android.util.Log;

import com.heytap.msp.push.mode.DataMessage;
import com.heytap.msp.push.service.DataMessageCallbackService;

public class XGToOppoData2 extends DataMessageCallbackService {
    public void toMessageArrived(Context context, Object object, Object type) {
        Log.i(XGPush.TAG, "OnTextMessage : message is " + object + " pushChannel " + type);
    }

    @Override
    public void processMessage(Context context, DataMessage dataMessage) {
        toMessageArrived(context, dataMessage.getContent(), "oppo");
    }
}
