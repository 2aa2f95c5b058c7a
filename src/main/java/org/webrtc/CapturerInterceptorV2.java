/*
 * Interceptor whose byte-buffer hook always returns false and whose frame hook passes frames
 * through unchanged.
 */
package org.webrtc;

public class CapturerInterceptorV2 implements CapturerInterceptor {
    @Deprecated
    @Override
    public boolean onByteBufferFrameCaptured(byte[] data, int width, int height, int rotation, long timestamp) {
        return false;
    }

    /**
     * Overrides may return a different frame, or null to have CapturerObserverWrapper drop it.
     */
    public VideoFrame onVideoFrameCaptured(VideoFrame frame) {
        return frame;
    }
}
