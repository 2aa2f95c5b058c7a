// A second account on the RTC signalling stand-in, played by the tests: it attaches with its
// access token, gets invitations and answers, refuses, is busy or hangs up as a callee does, joins
// a live room's session and publishes as its host does; its media description lists an audio and
// a video track.
package com.elleno.stub;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.WebSocket;
import okhttp3.WebSocketListener;

public class RtcPeerClient extends WebSocketListener {
    /** an event the peer got */
    public static class Event {
        public final String name;
        public final JSONObject data;
        Event(String name, JSONObject data) { this.name = name; this.data = data; }
        @Override public String toString() { return name + " " + data; }
    }

    private final OkHttpClient http = new OkHttpClient();
    private final BlockingQueue<Event> events = new LinkedBlockingQueue<>();
    private WebSocket ws;
    public final String uid;
    private String token;

    public RtcPeerClient(String uid) {
        this.uid = uid;
    }

    /** connects to the server at url (http://127.0.0.1:PORT) and attaches with the token */
    public RtcPeerClient attach(String url, String token) throws Exception {
        this.token = token;
        String ws = url.replaceFirst("^http", "ws") + "/socket.io/?EIO=4&transport=websocket";
        this.ws = http.newWebSocket(new Request.Builder().url(ws.replaceFirst("^ws", "http")).build(), this);
        await("connect", 5000);
        JSONObject m = new JSONObject();
        m.put("qn", "a2:" + token);
        m.put("ueid", uid);
        m.put("ver", 2);
        emit("attach", m);
        Event r = await("attachresp", 5000);
        if (r.data.optInt("result") != 0) throw new IllegalStateException("refused: " + r);
        return this;
    }

    @Override public void onMessage(WebSocket webSocket, String text) {
        try {
            if (text.startsWith("0")) webSocket.send("40");
            else if (text.equals("2")) webSocket.send("3");
            else if (text.startsWith("40")) events.add(new Event("connect", new JSONObject()));
            else if (text.startsWith("42")) {
                JSONArray a = new JSONArray(text.substring(2));
                JSONObject data = a.length() > 1 && a.opt(1) instanceof JSONObject ? a.getJSONObject(1) : new JSONObject();
                events.add(new Event(a.getString(0), data));
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override public void onFailure(WebSocket webSocket, Throwable t, Response response) {
        // A failure only queues connect_error; the peer never connects again. The socket.io
        // client, by default, keeps reconnecting with a growing delay.
        events.add(new Event("connect_error", new JSONObject()));
    }

    public void emit(String event, JSONObject data) {
        JSONArray a = new JSONArray();
        a.put(event);
        a.put(data);
        ws.send("42" + a);
    }

    /** whether an event of that name has come and waits to be taken (await) */
    public boolean got(String name) {
        for (Event e : events) if (e.name.equals(name)) return true;
        return false;
    }

    /** the next event of that name (others before it are dropped) */
    public Event await(String name, long millis) throws InterruptedException {
        long end = System.currentTimeMillis() + millis;
        while (true) {
            long left = end - System.currentTimeMillis();
            Event e = left > 0 ? events.poll(left, TimeUnit.MILLISECONDS) : null;
            if (e == null) throw new IllegalStateException("no " + name + " for " + uid);
            if (e.name.equals(name)) return e;
        }
    }

    /** the session of a message: "sid" or, in a group call, "sid@subsid" as the app writes it */
    private static JSONObject session(String sid) throws Exception {
        JSONObject m = new JSONObject();
        int i = sid.indexOf('@');
        m.put("sid", i < 0 ? sid : sid.substring(0, i));
        if (i >= 0) m.put("subsid", sid.substring(i + 1));
        return m;
    }

    /** answers the call sid: as the answering side it makes the offer of its media */
    public void answer(String sid, boolean video) throws Exception {
        JSONObject sdp = new JSONObject();
        sdp.put("type", "offer");
        sdp.put("sdp", description(video));
        JSONObject extras = new JSONObject();
        extras.put("mode", video ? 0 : 1);
        extras.put("sdp", sdp);
        JSONObject m = session(sid);
        m.put("extras", extras);
        emit("offer", m);
    }

    /** takes the call sid of a OneRTC session: its media goes through the SFU, so no SDP here */
    public void answerRoom(String sid, boolean video) throws Exception {
        JSONObject m = session(sid);
        m.put("extras", new JSONObject().put("mode", video ? 0 : 1).put("sdp", new JSONObject().put("type", "offer")));
        emit("offer", m);
    }

    /**
     * publishes its camera in the OneRTC session sid as the app does (POST rtc.push/SID on the app
     * server at baseUrl); returns the stream's url
     */
    public String publish(String baseUrl, String sid, boolean video) throws Exception {
        JSONObject body = new JSONObject().put("sdp", description(video)).put("streamId", "0");
        Request request = new Request.Builder().url(baseUrl + "/api/rtc.push/" + sid)
                .header("x-access-token", token)
                .post(okhttp3.RequestBody.create(okhttp3.MediaType.get("application/json"), body.toString())).build();
        try (Response response = http.newCall(request).execute()) {
            return new JSONObject(response.body().string()).getString("streamUrl");
        }
    }

    /**
     * joins the OneRTC session of live room eid as the host's app does when it starts the live
     * (PUT rtc.meeting/EID?preferModule=onertc on the app server at baseUrl, then join)
     */
    public void joinRoom(String baseUrl, String eid) throws Exception {
        JSONObject body = new JSONObject().put("app", "conf").put("appsid", eid);
        Request request = new Request.Builder().url(baseUrl + "/api/rtc.meeting/" + eid + "?preferModule=onertc")
                .header("x-access-token", token)
                .put(okhttp3.RequestBody.create(okhttp3.MediaType.get("application/json"), body.toString())).build();
        try (Response response = http.newCall(request).execute()) {
            if (!"0".equals(response.header("x-result-code"))) throw new IllegalStateException("rtc.meeting " + eid + ": " + response);
        }
        emit("join", new JSONObject().put("sid", eid));
    }

    /** calls uid (uid:...): an invitation of a new session, whose sid it returns */
    public String invite(String uid, boolean video) throws Exception {
        return invite(uid, video, null);
    }

    /** the same, carried by the engine module (onertc, ...) when it is not null */
    public String invite(String uid, boolean video, String module) throws Exception {
        String sid = java.util.UUID.randomUUID().toString();
        JSONObject m = session(sid);
        if (module != null) m.put("preferModule", module);
        m.put("invitee", "uid:" + uid);
        m.put("extras", new JSONObject().put("mode", video ? 0 : 1));
        emit("invite", m);
        return sid;
    }

    /** as the calling side, answers the offer of the one who took the call */
    public void accept(String sid, boolean video) throws Exception {
        JSONObject sdp = new JSONObject();
        sdp.put("type", "answer");
        sdp.put("sdp", description(video));
        JSONObject m = session(sid);
        m.put("extras", new JSONObject().put("mode", video ? 0 : 1).put("sdp", sdp));
        emit("offer", m);
    }

    /** its network address for the call */
    public void candidate(String sid) throws Exception {
        JSONObject c = new JSONObject();
        c.put("label", 0);
        c.put("id", "0");
        c.put("candidate", "candidate:9 1 udp 2122260223 127.0.0.1 49999 typ host");
        JSONObject extras = new JSONObject();
        extras.put("candidate", c);
        extras.put("type", "candidate");
        JSONObject m = session(sid);
        m.put("extras", extras);
        emit("candidate", m);
    }

    /** refuses (22) or is busy (23) */
    public void cancel(String sid, int reason) throws Exception {
        JSONObject m = session(sid);
        m.put("reason", reason);
        emit("cancel", m);
    }

    public void release(String sid) throws Exception {
        JSONObject m = session(sid);
        emit("release", m);
    }

    public void close() {
        if (ws != null) ws.close(1000, "bye");
        http.dispatcher().executorService().shutdown();
    }

    static String description(boolean video) {
        StringBuilder sb = new StringBuilder("v=0\r\no=- 9 2 IN IP4 127.0.0.1\r\ns=-\r\nt=0 0\r\n");
        sb.append("m=audio 9 UDP/TLS/RTP/SAVPF 111\r\na=mid:0\r\na=ssrc:901 msid:peer peera0\r\n");
        if (video) sb.append("m=video 9 UDP/TLS/RTP/SAVPF 96\r\na=mid:1\r\na=ssrc:902 msid:peer peerv0\r\n");
        return sb.toString();
    }
}
