// Stand-in for the conferencing vendor's SDK API (NemoSDK, com.valvirex.sdk.otf): the SDK's own listener of call events.
package com.valvirex.sdk.otf;

public interface CallDataListener extends CallEventListener {
}
