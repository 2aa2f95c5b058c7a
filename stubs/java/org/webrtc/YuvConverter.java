/* Stand-in for the WebRTC media engine (org.webrtc, vendor-modified build): no served build runs on this JVM. */
package org.webrtc;

public class YuvConverter {
    public VideoFrame.I420Buffer convert(VideoFrame.TextureBuffer buffer) {
        // Blank buffer; texture contents unread.
        return JavaI420Buffer.allocate(buffer.getWidth(), buffer.getHeight());
    }
}
