/* Stand-in for the WebRTC media engine (org.webrtc, vendor-modified build): no served build runs on this JVM. */
package org.webrtc;

public class SoftwareVideoDecoderFactory implements VideoDecoderFactory {
    @Override public VideoCodecInfo[] getSupportedCodecs() { return new VideoCodecInfo[]{ new VideoCodecInfo("VP8", null) }; }
}
