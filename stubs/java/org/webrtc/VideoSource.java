/* Stand-in for the WebRTC media engine (org.webrtc, vendor-modified build): no served build runs on this JVM. */
package org.webrtc;

public class VideoSource extends MediaSource {
    private final boolean isScreencast;
    private final CapturerObserver observer;
    private final java.util.List<VideoTrack> tracks = new java.util.ArrayList<>();
    public VideoSource(boolean isScreencast) {
        this.isScreencast = isScreencast;
        this.observer = new CapturerObserver() {
            @Override public void onCapturerStarted(boolean success) { }
            @Override public void onCapturerStopped() { }
            @Override public void onFrameCaptured(VideoFrame frame) {
                for (VideoTrack t : tracks) if (t.enabled()) t.deliver(frame);
            }
        };
    }
    public boolean isScreencast() { return isScreencast; }
    public CapturerObserver getCapturerObserver() { return observer; }
    /**
     * Does nothing here; WebRTC's source crops and scales later frames to this format.
     */
    public void adaptOutputFormat(int width, int height, int fps) { }
    void addTrack(VideoTrack track) { tracks.add(track); }
}
