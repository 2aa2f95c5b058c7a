// Stand-in for the OneRTC SFU (the selective forwarding server behind rtc.push / rtc.pull): the
// members of a session publish their camera ("0") or screen ("1") stream and play the others';
// each publication, and the end of one when its member leaves, is announced to the session's
// members as a StreamEvent over the signalling server. No media flows: the SFU's descriptions
// name the tracks it forwards and carry its one (ice-lite) candidate.
package com.elleno.stub;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class OneRtcSfu {
    static class Stream {
        String sid, uid, url, sdp;
        int layerCount;
        boolean closed;
    }

    private final RtcSignalServer signal;
    /** the published streams by url */
    private final Map<String, Stream> streams = new ConcurrentHashMap<>();

    OneRtcSfu(RtcSignalServer signal) {
        this.signal = signal;
    }

    /**
     * uid publishes its stream streamId ("0" camera, "1" screen) in session sid with its offer:
     * {sdp (the SFU's answer, receiving), streamUrl}; the members are told.
     */
    public synchronized JSONObject push(String sid, String uid, String streamId, String offer) throws Exception {
        Stream s = new Stream();
        s.sid = sid;
        s.uid = uid;
        // a url ending in "1" is a screen
        s.url = sid + "-" + uid + "-" + ("1".equals(streamId) ? "1" : "0");
        s.sdp = offer != null ? offer : "";
        // one layer when the offer sends video (the stand-in engine makes no simulcast layers)
        boolean video = false;
        for (String line : s.sdp.split("\r\n")) {
            if (line.startsWith("m=")) video = line.startsWith("m=video");
            else if (video && line.startsWith("a=ssrc:")) s.layerCount = 1;
        }
        streams.put(s.url, s);
        JSONObject out = new JSONObject();
        out.put("sdp", describe(null));
        out.put("streamUrl", s.url);
        announce(sid, java.util.Collections.singletonList(s), false);
        return out;
    }

    /** the SFU's offer-answer for playing url: its tracks, sending; "" when nobody publishes it */
    public String pull(String url) {
        Stream s = url != null ? streams.get(url) : null;
        return s != null ? describe(s.sdp) : "";
    }

    /** uid left session sid: its streams end and the members are told */
    public synchronized void leave(String sid, String uid) throws Exception {
        List<Stream> gone = new ArrayList<>();
        for (Stream s : streams.values()) {
            if (s.sid.equals(sid) && s.uid.equals(uid)) {
                s.closed = true;
                streams.remove(s.url);
                gone.add(s);
            }
        }
        if (!gone.isEmpty()) announce(sid, gone, false);
    }

    /** all the streams of session sid, to a member that joins; false when there are none */
    synchronized boolean announceAll(String sid) throws Exception {
        List<Stream> all = new ArrayList<>();
        for (Stream s : streams.values()) if (s.sid.equals(sid)) all.add(s);
        if (all.isEmpty()) return false;
        announce(sid, all, true);
        return true;
    }

    private void announce(String sid, List<Stream> list, boolean full) throws Exception {
        JSONArray arr = new JSONArray();
        for (Stream s : list) {
            JSONObject o = new JSONObject();
            o.put("layerCount", s.layerCount);
            o.put("closed", s.closed);
            o.put("eid", s.uid);
            o.put("name", signal.nameOf(s.uid));
            o.put("streamUrl", s.url);
            arr.put(o);
        }
        JSONObject extras = new JSONObject();
        // the client reads the session of a StreamEvent inside its extras
        extras.put("sid", sid);
        extras.put("full", full);
        extras.put("streams", arr);
        JSONObject m = new JSONObject();
        m.put("sid", sid);
        m.put("event", "StreamEvent");
        m.put("extras", extras);
        signal.toMembers(sid, "data", m);
    }

    /** the SFU's side: receiving only, or sending the tracks the publisher's offer names */
    private static String describe(String published) {
        StringBuilder sb = new StringBuilder("v=0\r\no=- 7 2 IN IP4 127.0.0.1\r\ns=-\r\nt=0 0\r\na=ice-lite\r\n");
        if (published == null) {
            sb.append("m=audio 9 UDP/TLS/RTP/SAVPF 111\r\na=mid:0\r\na=recvonly\r\n");
            sb.append("m=video 9 UDP/TLS/RTP/SAVPF 96\r\na=mid:1\r\na=recvonly\r\n");
        } else {
            for (String line : published.split("\r\n")) {
                if (line.startsWith("m=")) sb.append(line).append("\r\na=sendonly\r\n");
                else if (line.startsWith("a=mid:") || line.startsWith("a=ssrc:")) sb.append(line).append("\r\n");
            }
        }
        sb.append("a=candidate:1 1 udp 2130706431 127.0.0.1 3478 typ host\r\n");
        return sb.toString();
    }
}
