/* Stand-in for the WebRTC media engine (org.webrtc, vendor-modified build): no served build runs on this JVM. */
package org.webrtc;

public class SimulcastVideoEncoderFactory implements VideoEncoderFactory {
    private final VideoEncoderFactory primary;
    /**
     * The fallback factory is dropped here, while WebRTC's class keeps both factories.
     */
    public SimulcastVideoEncoderFactory(VideoEncoderFactory primary, VideoEncoderFactory fallback) { this.primary = primary; }
    @Override public VideoEncoder createEncoder(VideoCodecInfo info) { return primary.createEncoder(info); }
    @Override public VideoCodecInfo[] getSupportedCodecs() { return primary.getSupportedCodecs(); }
}
