/* Stand-in for the WebRTC media engine (org.webrtc, vendor-modified build): no served build runs on this JVM. */
package org.webrtc;

public class DefaultVideoDecoderFactory implements VideoDecoderFactory {
    public DefaultVideoDecoderFactory(EglBase.Context eglContext) { }
    @Override public VideoCodecInfo[] getSupportedCodecs() {
        // The list is fixed here; WebRTC queries the decoders that are available.
        return new VideoCodecInfo[]{ new VideoCodecInfo("VP8", null), new VideoCodecInfo("H264", null) };
    }
}
