// Stand-in for the OPPO HeyTap push SDK (vendor aar, served by no registry): it hands a register id
// to the callback and delivers data messages to the app's message services as the SDK does.
package com.heytap.msp.push.mode;

/**
 * Carries only a title and content, unlike the SDK's richer message.
 */
public class DataMessage {
    private final String title;
    private final String content;

    public DataMessage(String title, String content) {
        this.title = title;
        this.content = content;
    }

    public String getTitle() {
        return title;
    }

    public String getContent() {
        return content;
    }
}
