/*
 * A read-only holder of an action and a url. It has no constructor arguments or setters, so both
 * values stay null unless something outside the class fills them.
 */
package com.valvirex.sdk.model;

/**
 * Whiteboard share notice of a call: action "start" or "stop" and the whiteboard socket url.
 */
public class ResourceShareStartData {

    private String action;
    private String url;

    public String getAction() {
        return action;
    }

    public String getUrl() {
        return url;
    }
}
