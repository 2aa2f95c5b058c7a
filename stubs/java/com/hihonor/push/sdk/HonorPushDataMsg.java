// Stand-in for the Honor push SDK (Honor maven repo, served by no registry): it hands a token and
// delivers messages to the app's HonorMessageService as the SDK does, with no vendor service.
package com.hihonor.push.sdk;

public class HonorPushDataMsg {
    private final String data;

    public HonorPushDataMsg(String data) {
        this.data = data;
    }

    public String getData() {
        return data;
    }
}
