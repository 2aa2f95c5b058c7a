/* Stand-in for the WebRTC media engine (org.webrtc, vendor-modified build): no served build runs on this JVM. */
package org.webrtc.audio;

import android.media.AudioAttributes;

import java.nio.ByteBuffer;

/** The vendor hook: while set, the played samples are copied into COPY_BUFFER as a ring. */
public class WebRtcAudioTrack {
    public static ByteBuffer COPY_BUFFER;
    public static int DEFAULT_USAGE = AudioAttributes.USAGE_VOICE_COMMUNICATION;
    public static int DEFAULT_CONTENT_TYPE = AudioAttributes.CONTENT_TYPE_SPEECH;
}
