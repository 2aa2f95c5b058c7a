/*
 * Holds three values the constructor fixes for good: the remote address, a numeric call mode and a
 * state string. Nothing here checks or converts them, so null or unknown values pass through as
 * given.
 */
package com.valvirex.module.call.data;

/**
 * What the call engine reports about an incoming or conference call.
 */
public class CallInfo {

    private final String remoteURI;
    private final int callMode;
    private final String callState;

    public CallInfo(String remoteURI, int callMode, String callState) {
        this.remoteURI = remoteURI;
        this.callMode = callMode;
        this.callState = callState;
    }

    public String getRemoteURI() {
        return remoteURI;
    }

    public int getCallMode() {
        return callMode;
    }

    public String getCallState() {
        return callState;
    }
}
