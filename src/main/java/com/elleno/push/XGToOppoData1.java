/*
 * Logs the content of each Heytap data message with the channel "oppo" through the compatible
 * data-message base service; the handling is the same as in XGToOppoData2.
 */
package com.elleno.push;

import android.content.Context;
import android.util.Log;

import com.heytap.msp.push.mode.DataMessage;
import com.heytap.msp.push.service.CompatibleDataMessageCallbackService;

public class XGToOppoData1 extends CompatibleDataMessageCallbackService {
    public void toMessageArrived(Context context, Object object, Object type) {
        Log.i(XGPush.TAG, "OnTextMessage : message is " + object + " pushChannel " + type);
    }
    @Override
    public void processMessage(Context context, DataMessage dataMessage) {
        toMessageArrived(context, dataMessage.getContent(), "oppo");
    }
}
