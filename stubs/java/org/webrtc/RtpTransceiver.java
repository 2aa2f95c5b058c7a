/* Stand-in for the WebRTC media engine (org.webrtc, vendor-modified build): no served build runs on this JVM. */
package org.webrtc;

import java.util.Collections;
import java.util.List;

public class RtpTransceiver {
    public enum RtpTransceiverDirection { SEND_RECV, SEND_ONLY, RECV_ONLY, INACTIVE, STOPPED }
    public static final class RtpTransceiverInit {
        public final RtpTransceiverDirection direction;
        public final List<String> streamIds;
        public final List<RtpParameters.Encoding> sendEncodings;
        public RtpTransceiverInit() { this(RtpTransceiverDirection.SEND_RECV); }
        public RtpTransceiverInit(RtpTransceiverDirection direction) { this(direction, Collections.<String>emptyList()); }
        public RtpTransceiverInit(RtpTransceiverDirection direction, List<String> streamIds) { this(direction, streamIds, Collections.<RtpParameters.Encoding>emptyList()); }
        public RtpTransceiverInit(RtpTransceiverDirection direction, List<String> streamIds, List<RtpParameters.Encoding> sendEncodings) {
            this.direction = direction; this.streamIds = streamIds; this.sendEncodings = sendEncodings;
        }
    }
    private final RtpSender sender;
    private final RtpReceiver receiver;
    private final RtpTransceiverDirection direction;
    public RtpTransceiver(MediaStreamTrack track, RtpTransceiverInit init) {
        // The receiver here has no track, so its track() is null and its id is empty; a WebRTC
        // transceiver's receiver always carries a track.
        sender = new RtpSender(track); receiver = new RtpReceiver(null); direction = init.direction;
    }
    public RtpSender getSender() { return sender; }
    public RtpReceiver getReceiver() { return receiver; }
    public RtpTransceiverDirection getDirection() { return direction; }
}
