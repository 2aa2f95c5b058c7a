// Stand-in for the conferencing vendor's SDK API (NemoSDK, com.valvirex.sdk.otf): whiteboard events of a call.
package com.valvirex.sdk.otf;

import java.util.ArrayList;

public interface WhiteboardChangeListener {
    void onWhiteboardStart();
    void onWhiteboardStop();
    void onWhiteboardMessage(String json);
    void onWhiteboardMessages(ArrayList<String> messages);
    void onAnnotationSending();
}
