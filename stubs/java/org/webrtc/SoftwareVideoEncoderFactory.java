/* Stand-in for the WebRTC media engine (org.webrtc, vendor-modified build): no served build runs on this JVM. */
package org.webrtc;

public class SoftwareVideoEncoderFactory implements VideoEncoderFactory {
    /**
     * Always null here, unlike WebRTC, which builds an encoder.
     */
    @Override public VideoEncoder createEncoder(VideoCodecInfo info) { return null; }
    @Override public VideoCodecInfo[] getSupportedCodecs() { return new VideoCodecInfo[]{ new VideoCodecInfo("VP8", null) }; }
}
