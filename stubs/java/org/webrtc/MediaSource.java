/* Stand-in for the WebRTC media engine (org.webrtc, vendor-modified build): no served build runs on this JVM. */
package org.webrtc;

public class MediaSource {
    public enum State { INITIALIZING, LIVE, ENDED, MUTED }
    /**
     * Always starts live; the library reads the state from the engine.
     */
    private State state = State.LIVE;
    public State state() { return state; }
    public void dispose() { state = State.ENDED; }
}
