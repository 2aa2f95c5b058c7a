/* Stand-in for the WebRTC media engine (org.webrtc, vendor-modified build): no served build runs on this JVM. */
package org.webrtc;

/** The hardware decoders: this host has no codec hardware, so none is made. */
public class MediaCodecVideoDecoderFactory implements VideoDecoderFactory {
    /** the H.264 hardware decoder to use by name, null for the device default (vendor API) */
    public static String H264_HW_NAME;
    /**
     * Both arguments are ignored; the library uses the shared context for texture output.
     */
    public MediaCodecVideoDecoderFactory(EglBase.Context sharedContext, String codecAllowedName) { }
    public VideoDecoder createDecoder(VideoCodecInfo info) { return null; }
    @Override public VideoCodecInfo[] getSupportedCodecs() { return new VideoCodecInfo[0]; }
}
