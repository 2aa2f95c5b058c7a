// Stand-in for the Meizu (Flyme) push SDK (served by no registry): it hands a push id and delivers
// messages to the app's MzPushMessageReceiver as the SDK does, with no vendor service.
package com.meizu.cloud.pushsdk.platform.message;

public class RegisterStatus {
    private final String code;
    private final String pushId;

    public RegisterStatus(String code, String pushId) {
        this.code = code;
        this.pushId = pushId;
    }

    public String getCode() {
        return code;
    }

    public String getPushId() {
        return pushId;
    }
}
