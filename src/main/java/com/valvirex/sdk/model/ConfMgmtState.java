/*
 * Holds conference management flags, the chairman URI, the operation and the role for the call
 * index in public fields, with no behavior of its own.
 */
package com.valvirex.sdk.model;

public class ConfMgmtState {
    public String isMuteSpeaker;
    public boolean contentIsDisabled;
    public boolean feccIsDisabled;
    public boolean muteIsDisabled;
    public String chairmanUri;
    public String uriReason;
    public String operation;
    public int callIndex;
    public int confRole;
}
