/* Stand-in for the WebRTC media engine (org.webrtc, vendor-modified build): no served build runs on this JVM. */
package org.webrtc;

public interface VideoDecoder {
    class Settings {
        public final int numberOfCores, width, height;
        public Settings(int numberOfCores, int width, int height) { this.numberOfCores = numberOfCores; this.width = width; this.height = height; }
    }
    class DecodeInfo {
        public final boolean isMissingFrames;
        public final long renderTimeMs;
        public DecodeInfo(boolean isMissingFrames, long renderTimeMs) { this.isMissingFrames = isMissingFrames; this.renderTimeMs = renderTimeMs; }
    }
    interface Callback { void onDecodedFrame(VideoFrame frame, Integer decodeTimeMs, Integer qp); }
    VideoCodecStatus initDecode(Settings settings, Callback decodeCallback);
    VideoCodecStatus release();
    VideoCodecStatus decode(EncodedImage frame, DecodeInfo info);
    String getImplementationName();
}
