/* Stand-in for the WebRTC media engine (org.webrtc, vendor-modified build): no served build runs on this JVM. */
package org.webrtc;

public class DefaultVideoEncoderFactory implements VideoEncoderFactory {
    public DefaultVideoEncoderFactory(EglBase.Context eglContext, boolean enableIntelVp8Encoder, boolean enableH264HighProfile) { }
    /**
     * This always returns null; WebRTC returns a hardware or software encoder.
     */
    @Override public VideoEncoder createEncoder(VideoCodecInfo info) { return null; }
    @Override public VideoCodecInfo[] getSupportedCodecs() {
        return new VideoCodecInfo[]{ new VideoCodecInfo("VP8", null), new VideoCodecInfo("H264", null) };
    }
}
