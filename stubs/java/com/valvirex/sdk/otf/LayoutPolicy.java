// Stand-in for the conferencing vendor's SDK API (NemoSDK, com.valvirex.sdk.otf): the roster a layout builder picks videos from.
package com.valvirex.sdk.otf;

import java.util.List;

import vulture.module.call.sdk.CallSdkJniListener;

public class LayoutPolicy {
    public interface LayoutBuilder {
        List<LayoutElement> compute(LayoutPolicy layoutPolicy);
    }

    private final CallSdkJniListener.PostRosterInfo rosterInfo;

    public LayoutPolicy(CallSdkJniListener.PostRosterInfo rosterInfo) {
        this.rosterInfo = rosterInfo;
    }

    public CallSdkJniListener.PostRosterInfo getRosterInfo() {
        return rosterInfo;
    }
}
