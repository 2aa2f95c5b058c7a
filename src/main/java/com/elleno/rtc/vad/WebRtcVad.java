/*
 * Wraps a native voice-activity detector whose handle sits in nativeVadPointer: open and close act
 * only on a zero or nonzero handle respectively, so repeated calls do nothing, and process passes
 * 16-bit samples with their rate to native code.
 */
package com.elleno.rtc.vad;

import android.util.Log;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.ShortBuffer;

public class WebRtcVad {
    static {
        System.loadLibrary("webrtc_vad");
    }

    private long nativeVadPointer;

    public void open(int sensitivity){
        if (this.nativeVadPointer == 0){
            this.nativeOpen(sensitivity);
            Log.i("webrtc_vad", "vad open at " + this.nativeVadPointer);
        }
    }

    public void close(){
        if (this.nativeVadPointer != 0){
            Log.i("webrtc_vad", "vad close at " + this.nativeVadPointer);
            this.nativeClose();
        }
    }

    public int process(int sampleRate, short[] buffer){
        return this.nativeProcess(sampleRate, buffer);
    }

    public int process(int sampleRate, byte[] buffer){
        short[] audioShorts = new short[buffer.length / 2];
        // Bytes are read as little-endian 16-bit pairs and an odd trailing byte is dropped, e.g.
        // 321 bytes give 160 samples.
        ShortBuffer audioBuffer = ByteBuffer.wrap(buffer).order(ByteOrder.LITTLE_ENDIAN).asShortBuffer();
        audioBuffer.get(audioShorts);
        return this.nativeProcess(sampleRate, audioShorts);
    }

    private native void nativeOpen(int sensitivity);
    private native void nativeClose();
    private native int nativeProcess(int sampleRate, short[] buffer);
}
