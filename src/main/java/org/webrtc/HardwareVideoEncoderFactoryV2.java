/*
 * Wraps each encoder from the hardware factory so that frames wider than the encoder's current
 * size are scaled down to that size before encoding. The wrapper looks up the inner encoder's
 * "width" and "height" fields through reflection once, when it is built. It reads their values
 * again on each encode call and forwards every other call unchanged. initEncode must run before
 * encode, because the scaling test compares frames against the width it stores.
 */
package org.webrtc;

import java.lang.reflect.Field;

public class HardwareVideoEncoderFactoryV2 extends HardwareVideoEncoderFactory {
    public HardwareVideoEncoderFactoryV2(EglBase.Context sharedContext, boolean enableIntelVp8Encoder, boolean enableH264HighProfile) {
        super(sharedContext, enableIntelVp8Encoder, enableH264HighProfile);
    }

    @Override
    public VideoEncoder createEncoder(VideoCodecInfo input) {
        VideoEncoder videoEncoder = super.createEncoder(input);
        // A null from the parent factory means it could not build an encoder for this codec, so
        // null is passed on rather than wrapped.
        if (videoEncoder == null) return null;

        return new HardwareVideoEncoderV2(videoEncoder);
    }

    public static class HardwareVideoEncoderV2 implements VideoEncoder {
        private VideoEncoder videoEncoder;
        private int baseWidth;
        /**
         * Stays null when the inner class declares no field named "width". encode then fails
         * inside its try block and sends frames through unscaled.
         */
        private Field widthFi;
        private Field heightFi;

        public HardwareVideoEncoderV2(VideoEncoder videoEncoder) {
            this.videoEncoder = videoEncoder;
            try {
                Class<?> cls = videoEncoder.getClass();
                this.widthFi = cls.getDeclaredField("width");
                this.widthFi.setAccessible(true);
                this.heightFi = cls.getDeclaredField("height");
                this.heightFi.setAccessible(true);
            } catch (Exception ex) {}
        }

        @Override
        public VideoCodecStatus initEncode(Settings settings, Callback encodeCallback) {
            // Stores the configured width before delegating, because encode compares incoming
            // frames against it.
            this.baseWidth = settings.width;
            return videoEncoder.initEncode(settings, encodeCallback);
        }

        @Override
        public VideoCodecStatus encode(VideoFrame videoFrame, EncodeInfo encodeInfo) {
            int w = 0;
            int h = 0;
            try {
                w = this.widthFi.getInt(videoEncoder);
                h = this.heightFi.getInt(videoEncoder);
            } catch (Exception ex) {
                // If the size fields cannot be read, the frame is encoded as it arrived.
                return videoEncoder.encode(videoFrame, encodeInfo);
            }

            int frameW = videoFrame.getBuffer().getWidth();
            int frameH = videoFrame.getBuffer().getHeight();
            VideoCodecStatus status;
            // Scale frames larger than the encoder's current size down to that size
            if ((frameW != w) && (frameH != w) && (frameW > w) && (frameW > this.baseWidth)) {
                // Example: baseWidth 640, and the encoder reports 640x360 for a 1280x720 frame.
                // 1280 != 640, 720 != 640, 1280 > 640 and 1280 > 640, so the whole frame, from
                // offset 0,0 at full size, is scaled to 640x360. A frame no wider than w takes the
                // other branch.
                VideoFrame.Buffer frameBuffer = videoFrame.getBuffer().cropAndScale(0, 0, frameW, frameH, w, h);
                VideoFrame scaledFrame = new VideoFrame(frameBuffer, videoFrame.getRotation(), videoFrame.getTimestampNs());
                status = videoEncoder.encode(scaledFrame, encodeInfo);
                // cropAndScale returns a new buffer owned here, so it is released once encode
                // returns. The caller's original frame is left for the caller to release.
                frameBuffer.release();
            } else {
                status = videoEncoder.encode(videoFrame, encodeInfo);
            }

            return status;
        }


        @Override
        public VideoCodecStatus release() {
            return this.videoEncoder.release();
        }

        @Override
        public long createNativeVideoEncoder() {
            return this.videoEncoder.createNativeVideoEncoder();
        }

        @Override
        public EncoderInfo getEncoderInfo() {
            return this.videoEncoder.getEncoderInfo();
        }

        @Override
        public String getImplementationName() {
            return this.videoEncoder.getImplementationName();
        }

        @Override
        public ResolutionBitrateLimits[] getResolutionBitrateLimits() {
            return this.videoEncoder.getResolutionBitrateLimits();
        }

        @Override
        public ScalingSettings getScalingSettings() {
            return this.videoEncoder.getScalingSettings();
        }

        @Override
        public boolean isHardwareEncoder() {
            return this.videoEncoder.isHardwareEncoder();
        }

        @Override
        public VideoCodecStatus setRateAllocation(BitrateAllocation allocation, int framerate) {
            return this.videoEncoder.setRateAllocation(allocation, framerate);
        }

        @Override
        public VideoCodecStatus setRates(RateControlParameters parameters) {
            return this.videoEncoder.setRates(parameters);
        }
    }
}
