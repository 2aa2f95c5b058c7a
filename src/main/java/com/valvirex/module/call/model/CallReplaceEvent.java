/*
 * Records that a call moved from oldCallIndex to callIndex, together with its remote address, as
 * three public final values.
 */
package com.valvirex.module.call.model;

/**
 * A call moved to a new call index (for example a transfer).
 */
public class CallReplaceEvent {

    public final int oldCallIndex;
    public final int callIndex;
    public final String remoteUri;

    public CallReplaceEvent(int oldCallIndex, int callIndex, String remoteUri) {
        this.oldCallIndex = oldCallIndex;
        this.callIndex = callIndex;
        this.remoteUri = remoteUri;
    }
}
