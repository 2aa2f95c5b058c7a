/* Stand-in for the WebRTC media engine (org.webrtc, vendor-modified build): no served build runs on this JVM. */
package org.webrtc;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * A connection without a network: it writes SDP that lists its local tracks, reads the remote
 * tracks from the peer's SDP (as remote streams), gives one host candidate once its local
 * description is set, and reports itself connected once both descriptions and a remote
 * candidate (trickled, or written in the peer's SDP) are there. Observers are called on the
 * signalling thread of the factory that made it (one for all its connections), as the engine does.
 */
public class PeerConnection {
    public enum IceConnectionState { NEW, CHECKING, CONNECTED, COMPLETED, FAILED, DISCONNECTED, CLOSED }
    public enum PeerConnectionState { NEW, CONNECTING, CONNECTED, DISCONNECTED, FAILED, CLOSED }
    public enum IceGatheringState { NEW, GATHERING, COMPLETE }
    public enum SignalingState { STABLE, HAVE_LOCAL_OFFER, HAVE_LOCAL_PRANSWER, HAVE_REMOTE_OFFER, HAVE_REMOTE_PRANSWER, CLOSED }
    public enum SdpSemantics { PLAN_B, UNIFIED_PLAN }

    public interface Observer {
        void onSignalingChange(SignalingState newState);
        void onIceConnectionChange(IceConnectionState newState);
        void onStandardizedIceConnectionChange(IceConnectionState newState);
        void onConnectionChange(PeerConnectionState newState);
        void onIceConnectionReceivingChange(boolean receiving);
        void onIceGatheringChange(IceGatheringState newState);
        void onIceCandidate(IceCandidate candidate);
        void onIceCandidateError(IceCandidateErrorEvent event);
        void onIceCandidatesRemoved(IceCandidate[] candidates);
        void onSelectedCandidatePairChanged(CandidatePairChangeEvent event);
        void onAddStream(MediaStream stream);
        void onRemoveStream(MediaStream stream);
        void onDataChannel(DataChannel dataChannel);
        void onRenegotiationNeeded();
        void onAddTrack(RtpReceiver receiver, MediaStream[] mediaStreams);
        void onRemoveTrack(RtpReceiver receiver);
        void onTrack(RtpTransceiver transceiver);
    }

    public static class IceServer {
        public final List<String> urls;
        public final String username;
        public final String password;
        private IceServer(List<String> urls, String username, String password) { this.urls = urls; this.username = username; this.password = password; }
        public static Builder builder(String uri) { return new Builder(Collections.singletonList(uri)); }
        public static Builder builder(List<String> urls) { return new Builder(urls); }
        @Override public String toString() { return urls + " [" + username + "]"; }
        public static class Builder {
            private final List<String> urls;
            private String username = "";
            private String password = "";
            private Builder(List<String> urls) { this.urls = urls; }
            public Builder setUsername(String username) { this.username = username; return this; }
            public Builder setPassword(String password) { this.password = password; return this; }
            public IceServer createIceServer() { return new IceServer(urls, username, password); }
        }
    }

    public static class RTCConfiguration {
        public List<IceServer> iceServers;
        public SdpSemantics sdpSemantics = SdpSemantics.UNIFIED_PLAN;
        public RTCConfiguration(List<IceServer> iceServers) { this.iceServers = iceServers; }
    }

    private static final AtomicInteger SEQUENCE = new AtomicInteger(1);
    private static final Pattern MSID = Pattern.compile("a=ssrc:\\d+ msid:(\\S+) (\\S+)");

    private final Observer observer;
    private final RTCConfiguration config;
    private static final long GATHER_MILLIS = 20;
    private final ScheduledExecutorService thread;
    private volatile boolean disposed;
    private final List<MediaStream> localStreams = new ArrayList<>();
    private final List<RtpTransceiver> transceivers = new ArrayList<>();
    private final Map<String, MediaStream> remoteStreams = new HashMap<>();
    private final List<IceCandidate> remoteCandidates = new ArrayList<>();
    private final int number = SEQUENCE.getAndIncrement();
    private SessionDescription localDescription;
    private SessionDescription remoteDescription;
    private IceConnectionState iceState = IceConnectionState.NEW;
    private long bytesSent, bytesReceived;

    PeerConnection(RTCConfiguration config, Observer observer, ScheduledExecutorService signaling) {
        this.config = config; this.observer = observer; this.thread = signaling;
    }

    public RTCConfiguration getConfiguration() { return config; }
    public SessionDescription getLocalDescription() { return localDescription; }
    public SessionDescription getRemoteDescription() { return remoteDescription; }
    public IceConnectionState iceConnectionState() { return iceState; }

    public boolean addStream(MediaStream stream) { localStreams.add(stream); return true; }
    public void removeStream(MediaStream stream) { localStreams.remove(stream); }
    public RtpTransceiver addTransceiver(MediaStreamTrack track, RtpTransceiver.RtpTransceiverInit init) {
        RtpTransceiver t = new RtpTransceiver(track, init);
        transceivers.add(t);
        return t;
    }
    public List<RtpTransceiver> getTransceivers() { return transceivers; }

    /**
     * Drops the task, with no callback, once the connection is disposed or the factory's
     * signalling thread is shut down.
     */
    private void run(Runnable task) {
        if (!disposed && !thread.isShutdown()) thread.execute(task);
    }

    /**
     * Writes a fixed minimal SDP, opus and VP8 only, with no ICE credentials or fingerprint,
     * unlike the engine. Each local track gets one ssrc line, numbered on from 100 times the
     * connection number, so connection 3 gives 301, 302 and so on. Transceiver tracks go under the
     * stream name stream3.
     */
    private String describe() {
        StringBuilder sb = new StringBuilder();
        sb.append("v=0\r\no=- ").append(number).append(" 2 IN IP4 127.0.0.1\r\ns=-\r\nt=0 0\r\n");
        int ssrc = number * 100;
        StringBuilder audio = new StringBuilder(), video = new StringBuilder();
        for (MediaStream ms : localStreams) {
            for (AudioTrack t : ms.audioTracks) audio.append("a=ssrc:").append(++ssrc).append(" msid:").append(ms.getId()).append(" ").append(t.id()).append("\r\n");
            for (VideoTrack t : ms.videoTracks) video.append("a=ssrc:").append(++ssrc).append(" msid:").append(ms.getId()).append(" ").append(t.id()).append("\r\n");
        }
        for (RtpTransceiver tr : transceivers) {
            MediaStreamTrack t = tr.getSender().track();
            if (t == null) continue;
            StringBuilder m = t instanceof VideoTrack ? video : audio;
            m.append("a=ssrc:").append(++ssrc).append(" msid:stream").append(number).append(" ").append(t.id()).append("\r\n");
        }
        sb.append("m=audio 9 UDP/TLS/RTP/SAVPF 111\r\nc=IN IP4 0.0.0.0\r\na=mid:0\r\na=rtpmap:111 opus/48000/2\r\n")
                .append("a=rtcp-fb:111 transport-cc\r\na=fmtp:111 minptime=10;useinbandfec=1\r\n").append(audio);
        sb.append("m=video 9 UDP/TLS/RTP/SAVPF 96\r\nc=IN IP4 0.0.0.0\r\na=mid:1\r\na=rtpmap:96 VP8/90000\r\n")
                .append("a=rtcp-fb:96 nack\r\n").append(video);
        return sb.toString();
    }

    public void createOffer(final SdpObserver sdpObserver, MediaConstraints constraints) {
        run(new Runnable() { public void run() {
            sdpObserver.onCreateSuccess(new SessionDescription(SessionDescription.Type.OFFER, describe()));
        } });
    }

    public void createAnswer(final SdpObserver sdpObserver, MediaConstraints constraints) {
        run(new Runnable() { public void run() {
            if (remoteDescription == null) { sdpObserver.onCreateFailure("no remote description"); return; }
            sdpObserver.onCreateSuccess(new SessionDescription(SessionDescription.Type.ANSWER, describe()));
        } });
    }

    /** The description applies at once; the host candidate is gathered a moment later. */
    public void setLocalDescription(final SdpObserver sdpObserver, final SessionDescription sdp) {
        // Stored before any check and never rejected. Any type but offer, pranswer included, leads
        // to STABLE, where the engine reports HAVE_LOCAL_PRANSWER for a pranswer.
        localDescription = sdp;
        run(new Runnable() { public void run() {
            sdpObserver.onSetSuccess();
            observer.onSignalingChange(sdp.type == SessionDescription.Type.OFFER ? SignalingState.HAVE_LOCAL_OFFER : SignalingState.STABLE);
            observer.onIceGatheringChange(IceGatheringState.GATHERING);
        } });
        thread.schedule(new Runnable() { public void run() {
            observer.onIceCandidate(new IceCandidate("0", 0,
                    "candidate:" + number + " 1 udp 2122260223 127.0.0.1 " + (40000 + number) + " typ host"));
            observer.onIceGatheringChange(IceGatheringState.COMPLETE);
            checkConnected();
        } }, GATHER_MILLIS, TimeUnit.MILLISECONDS);
    }

    public void setRemoteDescription(final SdpObserver sdpObserver, final SessionDescription sdp) {
        remoteDescription = sdp;
        run(new Runnable() { public void run() {
            sdpObserver.onSetSuccess();
            observer.onSignalingChange(sdp.type == SessionDescription.Type.OFFER ? SignalingState.HAVE_REMOTE_OFFER : SignalingState.STABLE);
            List<MediaStream> added = new ArrayList<>();
            boolean inVideo = false;
            // Only a=ssrc msid lines make remote tracks, audio or video by the last m= line. Only
            // streams new to this connection reach onAddStream, and onTrack and onAddTrack are
            // never called, though the engine calls them under Unified Plan.
            for (String line : sdp.description.split("\r\n")) {
                if (line.startsWith("m=")) inVideo = line.startsWith("m=video");
                // a candidate in the description (an ice-lite server's) counts as a remote one
                if (line.startsWith("a=candidate:")) remoteCandidates.add(new IceCandidate("0", 0, line.substring(2)));
                Matcher m = MSID.matcher(line);
                if (!m.matches()) continue;
                MediaStream ms = remoteStreams.get(m.group(1));
                if (ms == null) {
                    ms = new MediaStream(m.group(1));
                    remoteStreams.put(m.group(1), ms);
                    added.add(ms);
                }
                if (inVideo) ms.addTrack(new VideoTrack(m.group(2), null));
                else ms.addTrack(new AudioTrack(m.group(2)));
            }
            for (MediaStream ms : added) observer.onAddStream(ms);
            checkConnected();
        } });
    }

    public boolean addIceCandidate(final IceCandidate candidate) {
        run(new Runnable() { public void run() {
            remoteCandidates.add(candidate);
            checkConnected();
        } });
        return true;
    }

    private void checkConnected() {
        // Runs once per connection and moves from NEW through CHECKING to CONNECTED in one step,
        // with no connectivity check.
        if (iceState != IceConnectionState.NEW || localDescription == null || remoteDescription == null
                || remoteCandidates.isEmpty()) return;
        iceState = IceConnectionState.CHECKING;
        observer.onIceConnectionChange(IceConnectionState.CHECKING);
        observer.onConnectionChange(PeerConnectionState.CONNECTING);
        iceState = IceConnectionState.CONNECTED;
        observer.onIceConnectionChange(IceConnectionState.CONNECTED);
        observer.onStandardizedIceConnectionChange(IceConnectionState.CONNECTED);
        observer.onConnectionChange(PeerConnectionState.CONNECTED);
    }

    /** The remote streams from the peer's description (the engine keeps them alive). */
    public List<MediaStream> getRemoteStreams() { return new ArrayList<>(remoteStreams.values()); }

    /** legacy statistics: one ssrc report per track, send and receive side */
    public boolean getStats(final StatsObserver statsObserver, MediaStreamTrack track) {
        if (disposed || thread.isShutdown()) return false;
        run(new Runnable() { public void run() {
            long now = System.currentTimeMillis();
            // Both getStats forms share these counters, each call adding 4000, and every track
            // reports the same total: the first call shows 4000 bytes and 40 packets, the second
            // 8000 and 80.
            bytesSent += 4000; bytesReceived += 4000;
            List<StatsReport> reports = new ArrayList<>();
            for (MediaStream ms : localStreams) {
                for (AudioTrack t : ms.audioTracks) reports.add(ssrc(now, t, true));
                for (VideoTrack t : ms.videoTracks) reports.add(ssrc(now, t, true));
            }
            for (MediaStream ms : remoteStreams.values()) {
                for (AudioTrack t : ms.audioTracks) reports.add(ssrc(now, t, false));
                for (VideoTrack t : ms.videoTracks) reports.add(ssrc(now, t, false));
            }
            reports.add(new StatsReport("bweforvideo", "VideoBwe", now, new StatsReport.Value[]{
                    new StatsReport.Value("googAvailableSendBandwidth", "1000000"),
                    new StatsReport.Value("googAvailableReceiveBandwidth", "1000000") }));
            statsObserver.onComplete(reports.toArray(new StatsReport[0]));
        } });
        return true;
    }

    private StatsReport ssrc(long now, MediaStreamTrack t, boolean send) {
        String media = t instanceof VideoTrack ? "video" : "audio";
        long bytes = send ? bytesSent : bytesReceived;
        return new StatsReport("ssrc_" + t.id() + (send ? "_send" : "_recv"), "ssrc", now, new StatsReport.Value[]{
                new StatsReport.Value("googTrackId", t.id()),
                new StatsReport.Value("mediaType", media),
                new StatsReport.Value(send ? "bytesSent" : "bytesReceived", String.valueOf(bytes)),
                new StatsReport.Value(send ? "packetsSent" : "packetsReceived", String.valueOf(bytes / 100)),
                new StatsReport.Value("packetsLost", "0"),
                new StatsReport.Value("googRtt", "20"),
                new StatsReport.Value("googCodecName", "video".equals(media) ? "VP8" : "opus") });
    }

    public void getStats(final RTCStatsCollectorCallback callback) {
        run(new Runnable() { public void run() {
            long now = System.currentTimeMillis() * 1000;
            Map<String, RTCStats> map = new HashMap<>();
            bytesSent += 4000; bytesReceived += 4000;
            Map<String, Object> out = new HashMap<>();
            out.put("bytesSent", bytesSent); out.put("packetsSent", bytesSent / 100); out.put("kind", "video");
            map.put("OT01", new RTCStats(now, "outbound-rtp", "OT01", out));
            Map<String, Object> in = new HashMap<>();
            in.put("bytesReceived", bytesReceived); in.put("packetsReceived", bytesReceived / 100); in.put("packetsLost", 0); in.put("kind", "video");
            map.put("IT01", new RTCStats(now, "inbound-rtp", "IT01", in));
            Map<String, Object> pair = new HashMap<>();
            pair.put("currentRoundTripTime", 0.02); pair.put("state", "succeeded");
            map.put("CP01", new RTCStats(now, "candidate-pair", "CP01", pair));
            callback.onStatsDelivered(new RTCStatsReport(now, map));
        } });
    }

    public void close() {
        // Only sets the state, with no observer call, and queued tasks still run until dispose;
        // the engine reports CLOSED states.
        iceState = IceConnectionState.CLOSED;
    }

    public void dispose() {
        // Local streams are left alive, unlike the engine, which disposes them here.
        close();
        disposed = true;
        remoteStreams.clear();
    }
}
