// Stand-in for the conferencing vendor's SDK API (NemoSDK, com.valvirex.sdk.otf): call events from the call processor.
package com.valvirex.sdk.otf;

import com.valvirex.event.MessageFactory;

public interface CallEventListener {
    void onCallEvent(MessageFactory event);
}
