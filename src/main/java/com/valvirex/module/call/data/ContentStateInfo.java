/*
 * Wraps one content sharing state string in an immutable holder. toString prints it as
 * ContentStateInfo{state=...}, and a null state prints as "null".
 */
package com.valvirex.module.call.data;

/**
 * Content sharing state of a call: CONTENT_STATE_IDLE, CONTENT_STATE_RECEIVING, ...
 */
public class ContentStateInfo {

    private final String state;

    public ContentStateInfo(String state) {
        this.state = state;
    }

    public String getState() {
        return state;
    }

    @Override
    public String toString() {
        return "ContentStateInfo{state=" + state + "}";
    }
}
