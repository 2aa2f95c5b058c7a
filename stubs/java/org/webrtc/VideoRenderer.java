/* Stand-in for the WebRTC media engine (org.webrtc, vendor-modified build): no served build runs on this JVM. */
package org.webrtc;

/** The vendor renderer API: a sink that hands each frame to its callbacks as an I420Frame. */
public class VideoRenderer implements VideoSink {
    public static class I420Frame {
        public final int width;
        public final int height;
        public final int rotationDegree;
        public final VideoFrame frame;
        public I420Frame(VideoFrame frame) {
            this.frame = frame; this.width = frame.getBuffer().getWidth(); this.height = frame.getBuffer().getHeight();
            this.rotationDegree = frame.getRotation();
        }
        public int rotatedWidth() { return rotationDegree % 180 == 0 ? width : height; }
        public int rotatedHeight() { return rotationDegree % 180 == 0 ? height : width; }
    }
    public interface Callbacks {
        void renderFrame(I420Frame frame);
        void release();
    }
    /**
     * Does nothing here; in WebRTC it hands the frame's buffer back.
     */
    public static void renderFrameDone(I420Frame frame) { }
    private final Callbacks callbacks;
    public VideoRenderer(Callbacks callbacks) { this.callbacks = callbacks; }
    @Override public void onFrame(VideoFrame frame) { callbacks.renderFrame(new I420Frame(frame)); }
    public void dispose() { }
}
