// Stand-in for the conferencing vendor's SDK API (NemoSDK, com.valvirex.sdk.otf): result of a call request.
package com.valvirex.sdk.otf;

public interface MakeCallResponse {
    void onCallSuccess();
    void onCallFail(String errorCode, String errorMessage);
}
