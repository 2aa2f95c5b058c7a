/*
 * Implemented to supply initial data, receive call requests and third-party messages.
 */
package com.elleno.rtc.third;

import com.elleno.util.JsonModal;

public interface RtcCaller {

    JsonModal getInitData(String from);
    void onCallSyn(JsonModal info);
    void setThirdData(String msgType, String msgBody);
}
