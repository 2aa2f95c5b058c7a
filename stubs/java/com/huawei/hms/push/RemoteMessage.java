// Stand-in for Huawei HMS Push / AGConnect (Huawei maven repo, served by no registry): it hands a
// token and delivers messages to the app's HmsMessageService as the SDK does, with no vendor service.
package com.huawei.hms.push;

public class RemoteMessage {
    private final String data;

    public RemoteMessage(String data) {
        this.data = data;
    }

    public String getData() {
        return data;
    }
}
