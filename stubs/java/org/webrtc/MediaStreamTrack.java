/* Stand-in for the WebRTC media engine (org.webrtc, vendor-modified build): no served build runs on this JVM. */
package org.webrtc;

public class MediaStreamTrack {
    public static final String AUDIO_TRACK_KIND = "audio";
    public static final String VIDEO_TRACK_KIND = "video";
    public enum State { LIVE, ENDED }
    public enum MediaType { MEDIA_TYPE_AUDIO, MEDIA_TYPE_VIDEO }
    private final String id;
    private final String kind;
    private boolean enabled = true;
    private State state = State.LIVE;
    protected MediaStreamTrack(String id, String kind) { this.id = id; this.kind = kind; }
    public String id() { return id; }
    public String kind() { return kind; }
    public boolean enabled() { return enabled; }
    public boolean setEnabled(boolean enable) { enabled = enable; return true; }
    public State state() { return state; }
    /**
     * Only marks the track ended; the library frees it and throws IllegalStateException on later
     * calls.
     */
    public void dispose() { state = State.ENDED; }
}
