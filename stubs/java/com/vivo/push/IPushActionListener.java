// Stand-in for the vivo push SDK (vendor aar, served by no registry): it hands a registration id and
// delivers messages to the app's OpenClientPushMessageReceiver as the SDK does, with no vendor service.
package com.vivo.push;

public interface IPushActionListener {
    void onStateChanged(int state);
}
