// Stand-in for the conferencing vendor's SDK API (NemoSDK, com.valvirex.sdk.otf): result of a login.
package com.valvirex.sdk.otf;

public interface ConnectNemoCallback {
    void onFailed(String errorCode);
    void onSuccess(LoginResponseData data, boolean isDetectingNetworkTopology);
    void onNetworkTopologyDetectionFinished(LoginResponseData data);
}
