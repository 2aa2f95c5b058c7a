// Stand-in for the Meizu (Flyme) push SDK (served by no registry): it hands a push id and delivers
// messages to the app's MzPushMessageReceiver as the SDK does, with no vendor service.
package com.meizu.cloud.pushsdk.platform.message;

public class UnRegisterStatus {
    @Override
    public String toString() {
        return "UnRegisterStatus";
    }
}
