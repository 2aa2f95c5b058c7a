// Stand-in for the vivo push SDK (vendor aar, served by no registry): it hands a registration id and
// delivers messages to the app's OpenClientPushMessageReceiver as the SDK does, with no vendor service.
package com.vivo.push.model;

/**
 * Only title and content are carried, while the real message also has a message id and custom
 * params.
 */
public class UPSNotificationMessage {
    private final String title;
    private final String content;

    public UPSNotificationMessage(String title, String content) {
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
        return "UPSNotificationMessage{title=" + title + ", content=" + content + "}";
    }
}
