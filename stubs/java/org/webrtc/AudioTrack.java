/* Stand-in for the WebRTC media engine (org.webrtc, vendor-modified build): no served build runs on this JVM. */
package org.webrtc;

public class AudioTrack extends MediaStreamTrack {
    private double volume = 1.0;
    public AudioTrack(String id) { super(id, AUDIO_TRACK_KIND); }
    public void setVolume(double volume) { this.volume = volume; }
    public double getVolume() { return volume; }
}
