// Stand-in for the vivo push SDK (vendor aar, served by no registry): it hands a registration id and
// delivers messages to the app's OpenClientPushMessageReceiver as the SDK does, with no vendor service.
package com.vivo.push.model;

/**
 * Only the text is kept, while the real message also carries params.
 */
public class UnvarnishedMessage {
    private final String message;

    public UnvarnishedMessage(String message) {
        this.message = message;
    }

    public String getMessage() {
        return message;
    }
}
