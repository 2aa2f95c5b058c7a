// Stand-in for the Xiaomi MiPush SDK (vendor jar, served by no registry): it hands a registration id
// and delivers messages to the app's PushMessageReceiver as the SDK does, with no vendor service.
package com.xiaomi.mipush.sdk;

import java.io.Serializable;

/**
 * Only content and pass-through are kept, while the real message also has a title, description,
 * message id and extras.
 */
public class MiPushMessage implements Serializable {
    private String content;
    private int passThrough;

    public MiPushMessage(String content, int passThrough) {
        this.content = content;
        this.passThrough = passThrough;
    }

    public String getContent() {
        return content;
    }

    /** 1 for a pass-through message, 0 for a notification. */
    public int getPassThrough() {
        return passThrough;
    }

    @Override
    public String toString() {
        return "MiPushMessage{content=" + content + ", passThrough=" + passThrough + "}";
    }
}
