/* Stand-in for the WebRTC media engine (org.webrtc, vendor-modified build): no served build runs on this JVM. */
package org.webrtc.audio;

import java.nio.ByteBuffer;

/** The vendor hook: while set, the recorded samples are copied into COPY_BUFFER as a ring. */
public class WebRtcAudioRecord {
    public static ByteBuffer COPY_BUFFER;
}
