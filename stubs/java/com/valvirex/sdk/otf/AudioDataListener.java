// Stand-in for the conferencing vendor's SDK API (NemoSDK, com.valvirex.sdk.otf): receives the microphone data of a call.
package com.valvirex.sdk.otf;

public interface AudioDataListener {
    void onMicDataReady(byte[] data, int size, int offset, int sampleRate, int channels, int bitsPerSample);
}
