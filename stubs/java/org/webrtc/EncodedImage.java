/* Stand-in for the WebRTC media engine (org.webrtc, vendor-modified build): no served build runs on this JVM. */
package org.webrtc;

import java.nio.ByteBuffer;

public class EncodedImage {
    public enum FrameType { EmptyFrame, VideoFrameKey, VideoFrameDelta }
    public final ByteBuffer buffer;
    public final int encodedWidth, encodedHeight;
    public final long captureTimeMs, captureTimeNs;
    public final FrameType frameType;
    public final int rotation;
    public final Integer qp;
    private final Runnable releaseCallback;
    private EncodedImage(ByteBuffer buffer, Runnable releaseCallback, int encodedWidth, int encodedHeight, long captureTimeNs,
                         FrameType frameType, int rotation, Integer qp) {
        this.buffer = buffer; this.releaseCallback = releaseCallback; this.encodedWidth = encodedWidth; this.encodedHeight = encodedHeight;
        this.captureTimeNs = captureTimeNs; this.captureTimeMs = captureTimeNs / 1000000; this.frameType = frameType;
        this.rotation = rotation; this.qp = qp;
    }
    /**
     * Here retain counts nothing and release runs the callback on every call; in WebRTC both are
     * reference counted, and the callback runs only when the count drops to zero.
     */
    public void retain() { }
    public void release() { if (releaseCallback != null) releaseCallback.run(); }
    public static Builder builder() { return new Builder(); }
    public static class Builder {
        private ByteBuffer buffer; private Runnable releaseCallback; private int encodedWidth, encodedHeight, rotation;
        private long captureTimeNs; private FrameType frameType; private Integer qp;
        public Builder setBuffer(ByteBuffer buffer, Runnable releaseCallback) { this.buffer = buffer; this.releaseCallback = releaseCallback; return this; }
        public Builder setEncodedWidth(int w) { encodedWidth = w; return this; }
        public Builder setEncodedHeight(int h) { encodedHeight = h; return this; }
        public Builder setCaptureTimeNs(long ns) { captureTimeNs = ns; return this; }
        public Builder setFrameType(FrameType t) { frameType = t; return this; }
        public Builder setRotation(int r) { rotation = r; return this; }
        public Builder setQp(Integer qp) { this.qp = qp; return this; }
        public EncodedImage createEncodedImage() {
            return new EncodedImage(buffer, releaseCallback, encodedWidth, encodedHeight, captureTimeNs, frameType, rotation, qp);
        }
    }
}
