/*
 * Holds the settings a peer connection is built from: whether video is on, hardware codec use,
 * capture size and frame rate, ICE servers, an RTCP feedback flag, a logger and switches for
 * built-in audio processing. Every field is public and mutable, so values can still be changed
 * after construction.
 */
package com.elleno.rtc.client;

import org.webrtc.Loggable;

public class PeerParameters {

    public boolean videoCallEnabled;
    public boolean videoCodecHwAcceleration;
    public boolean videoFlexfecEnabled;
    public int videoWidth, videoHeight, videoFps;
    /**
     * Each row is one ICE server: URL first, then user name and password, left blank when a server
     * needs none.
     */
    public String[][] iceServer;
    public boolean fixRtcpFb;

    public Loggable loggable;
    public boolean disableBuiltInAEC; //回声消除
    public boolean disableBuiltInNS; //噪音抑制
    public boolean disableWebRtcAGCAndHPF; //自动增益

    public PeerParameters(boolean videoCallEnabled, boolean videoCodecHwAcceleration, int videoWidth, int videoHeight, int videoFps, String[][] iceServer, boolean fixRtcpFb) {
        this.videoCallEnabled = videoCallEnabled; //显示视频
        this.videoCodecHwAcceleration = videoCodecHwAcceleration; //硬件加速
        this.videoWidth = videoWidth;
        this.videoHeight = videoHeight;
        this.videoFps = videoFps;
        this.iceServer = iceServer; //{{"stun:XXXX","",""},{"turn:XXXX","账号","密码"}},
        this.fixRtcpFb = fixRtcpFb;
    }
    public PeerParameters(boolean videoCallEnabled, boolean videoCodecHwAcceleration, String[][] iceServer) {
        // Width, height and frame rate are passed as 0 when the caller gives none, and fixRtcpFb
        // defaults to false.
        this(videoCallEnabled, videoCodecHwAcceleration, 0, 0, 0, iceServer, false);
    }
    public PeerParameters(String[][] iceServer) {
        // Turns video and hardware acceleration on by default.
        this(true, true, 0, 0, 0, iceServer, false);
    }
    /**
     * Every field keeps its Java default (false, 0 or null), iceServer included.
     */
    public PeerParameters() {}
}
