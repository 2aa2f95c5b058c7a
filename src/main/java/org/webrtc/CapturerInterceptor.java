/*
 * Hook given a captured raw frame buffer with its size, rotation and timestamp.
 */
package org.webrtc;

public interface CapturerInterceptor {
    boolean onByteBufferFrameCaptured(byte[] data, int width, int height, int rotation,
                                      long timestamp);
}
