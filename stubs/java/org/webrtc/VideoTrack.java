/* Stand-in for the WebRTC media engine (org.webrtc, vendor-modified build): no served build runs on this JVM. */
package org.webrtc;

import java.util.IdentityHashMap;

public class VideoTrack extends MediaStreamTrack {
    /** the sinks that get this track's frames (PeerManager reads this field by name) */
    private final IdentityHashMap<VideoSink, Boolean> sinks = new IdentityHashMap<>();
    private final VideoSource source;
    public VideoTrack(String id, VideoSource source) { super(id, VIDEO_TRACK_KIND); this.source = source; }
    /**
     * A null sink is stored here; WebRTC throws on null.
     */
    public void addSink(VideoSink sink) { synchronized (sinks) { sinks.put(sink, Boolean.TRUE); } }
    public void removeSink(VideoSink sink) { synchronized (sinks) { sinks.remove(sink); } }
    public VideoSource getSource() { return source; }
    /** hands a frame to every sink */
    public void deliver(VideoFrame frame) {
        VideoSink[] list;
        synchronized (sinks) { list = sinks.keySet().toArray(new VideoSink[0]); }
        for (VideoSink s : list) s.onFrame(frame);
    }
}
