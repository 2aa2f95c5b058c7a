// Stand-in for the Meizu (Flyme) push SDK (served by no registry): it hands a push id and delivers
// messages to the app's MzPushMessageReceiver as the SDK does, with no vendor service.
package com.meizu.cloud.pushsdk.handler;

public class MzPushMessage {
    private final String title;
    private final String content;

    public MzPushMessage(String title, String content) {
        this.title = title;
        this.content = content;
    }

    public String getTitle() {
        return title;
    }

    public String getContent() {
        return content;
    }

    @Override
    public String toString() {
        return "MzPushMessage{title=" + title + ", content=" + content + "}";
    }
}
