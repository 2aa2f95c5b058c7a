/* Stand-in for the WebRTC media engine (org.webrtc, vendor-modified build): no served build runs on this JVM. */
package org.webrtc;

public class VideoFrame {
    public interface Buffer {
        int getWidth();
        int getHeight();
        I420Buffer toI420();
        Buffer cropAndScale(int cropX, int cropY, int cropWidth, int cropHeight, int scaleWidth, int scaleHeight);
        void retain();
        void release();
    }
    public interface I420Buffer extends Buffer {
        java.nio.ByteBuffer getDataY();
        java.nio.ByteBuffer getDataU();
        java.nio.ByteBuffer getDataV();
        int getStrideY();
        int getStrideU();
        int getStrideV();
    }
    public interface TextureBuffer extends Buffer {
        /**
         * Carries no GL target here, unlike WebRTC's Type.
         */
        enum Type { OES, RGB }
        Type getType();
        int getTextureId();
        android.graphics.Matrix getTransformMatrix();
    }
    private final Buffer buffer;
    private final int rotation;
    private final long timestampNs;
    public VideoFrame(Buffer buffer, int rotation, long timestampNs) { this.buffer = buffer; this.rotation = rotation; this.timestampNs = timestampNs; }
    public Buffer getBuffer() { return buffer; }
    public int getRotation() { return rotation; }
    public long getTimestampNs() { return timestampNs; }
    public int getRotatedWidth() { return rotation % 180 == 0 ? buffer.getWidth() : buffer.getHeight(); }
    public int getRotatedHeight() { return rotation % 180 == 0 ? buffer.getHeight() : buffer.getWidth(); }
    public void retain() { buffer.retain(); }
    public void release() { buffer.release(); }
}
