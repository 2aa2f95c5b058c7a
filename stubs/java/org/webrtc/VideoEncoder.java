/* Stand-in for the WebRTC media engine (org.webrtc, vendor-modified build): no served build runs on this JVM. */
package org.webrtc;

public interface VideoEncoder {
    class Settings {
        public final int numberOfCores, width, height, startBitrate, maxFramerate, numberOfSimulcastLayers;
        public final boolean automaticResizeOn;
        public Settings(int numberOfCores, int width, int height, int startBitrate, int maxFramerate,
                        int numberOfSimulcastLayers, boolean automaticResizeOn) {
            this.numberOfCores = numberOfCores; this.width = width; this.height = height; this.startBitrate = startBitrate;
            this.maxFramerate = maxFramerate; this.numberOfSimulcastLayers = numberOfSimulcastLayers; this.automaticResizeOn = automaticResizeOn;
        }
    }
    class EncodeInfo {
        public final EncodedImage.FrameType[] frameTypes;
        public EncodeInfo(EncodedImage.FrameType[] frameTypes) { this.frameTypes = frameTypes; }
    }
    class CodecSpecificInfo { }
    class EncoderInfo {
        public final int requestedResolutionAlignment;
        public final boolean applyAlignmentToAllSimulcastLayers;
        public EncoderInfo(int requestedResolutionAlignment, boolean applyAlignmentToAllSimulcastLayers) {
            this.requestedResolutionAlignment = requestedResolutionAlignment; this.applyAlignmentToAllSimulcastLayers = applyAlignmentToAllSimulcastLayers;
        }
    }
    /**
     * Empty here; WebRTC's class holds frame-size and bitrate limits.
     */
    class ResolutionBitrateLimits { }
    class ScalingSettings {
        /**
         * Carries no on flag or thresholds here, unlike WebRTC's ScalingSettings.
         */
        public static final ScalingSettings OFF = new ScalingSettings();
    }
    class BitrateAllocation {
        public final int[][] bitratesBbs;
        public BitrateAllocation(int[][] bitratesBbs) { this.bitratesBbs = bitratesBbs; }
    }
    class RateControlParameters {
        public final BitrateAllocation bitrate;
        public final double framerateFps;
        public RateControlParameters(BitrateAllocation bitrate, double framerateFps) { this.bitrate = bitrate; this.framerateFps = framerateFps; }
    }
    interface Callback {
        void onEncodedFrame(EncodedImage frame, CodecSpecificInfo info);
    }
    long createNativeVideoEncoder();
    boolean isHardwareEncoder();
    VideoCodecStatus initEncode(Settings settings, Callback encodeCallback);
    VideoCodecStatus release();
    VideoCodecStatus encode(VideoFrame frame, EncodeInfo info);
    VideoCodecStatus setRateAllocation(BitrateAllocation allocation, int framerate);
    VideoCodecStatus setRates(RateControlParameters parameters);
    ScalingSettings getScalingSettings();
    ResolutionBitrateLimits[] getResolutionBitrateLimits();
    String getImplementationName();
    EncoderInfo getEncoderInfo();
}
