/* Stand-in for the WebRTC media engine (org.webrtc, vendor-modified build): no served build runs on this JVM. */
package org.webrtc;

public class RtpSender {
    private final MediaStreamTrack track;
    private RtpParameters parameters = new RtpParameters();
    public RtpSender(MediaStreamTrack track) { this.track = track; }
    public MediaStreamTrack track() { return track; }
    public RtpParameters getParameters() { return parameters; }
    /**
     * Always keeps the object and returns true; WebRTC's sender can reject parameters and return
     * false.
     */
    public boolean setParameters(RtpParameters parameters) { this.parameters = parameters; return true; }
}
