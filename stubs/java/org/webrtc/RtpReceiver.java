/* Stand-in for the WebRTC media engine (org.webrtc, vendor-modified build): no served build runs on this JVM. */
package org.webrtc;

public class RtpReceiver {
    private final MediaStreamTrack track;
    public RtpReceiver(MediaStreamTrack track) { this.track = track; }
    public MediaStreamTrack track() { return track; }
    /**
     * Gives the track's id, or empty with no track; WebRTC gives the receiver's own id.
     */
    public String id() { return track == null ? "" : track.id(); }
}
