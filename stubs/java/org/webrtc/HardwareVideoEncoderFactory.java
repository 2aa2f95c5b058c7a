/* Stand-in for the WebRTC media engine (org.webrtc, vendor-modified build): no served build runs on this JVM. */
package org.webrtc;

/** The hardware encoders: this host has no codec hardware, so none is made. */
public class HardwareVideoEncoderFactory implements VideoEncoderFactory {
    /** the H.264 hardware encoder to use by name, null for the device default (vendor API) */
    public static String H264_HW_NAME;
    /**
     * Arguments are ignored; the library uses them for texture input, Intel VP8 and H.264 High.
     */
    public HardwareVideoEncoderFactory(EglBase.Context sharedContext, boolean enableIntelVp8Encoder, boolean enableH264HighProfile) { }
    public HardwareVideoEncoderFactory(boolean enableIntelVp8Encoder, boolean enableH264HighProfile) { }
    @Override public VideoEncoder createEncoder(VideoCodecInfo info) { return null; }
    @Override public VideoCodecInfo[] getSupportedCodecs() { return new VideoCodecInfo[0]; }
}
