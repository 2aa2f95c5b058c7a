// Stand-in for the conferencing vendor's SDK API (NemoSDK, com.valvirex.sdk.otf): incoming calls.
package com.valvirex.sdk.otf;

public interface NemoReceivedCallListener {
    void onReceivedCall(String number, String uuid, int callIndex);
}
