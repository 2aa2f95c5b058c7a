/* Stand-in for the WebRTC media engine (org.webrtc, vendor-modified build): no served build runs on this JVM. */
package org.webrtc.audio;

public interface AudioDeviceModule {
    long getNativeAudioDeviceModulePointer();
    void release();
    void setSpeakerMute(boolean mute);
    void setMicrophoneMute(boolean mute);
}
