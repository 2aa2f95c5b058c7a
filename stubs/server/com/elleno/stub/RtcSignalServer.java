// Stand-in for the RTC signalling server: socket.io (Engine.IO 4, WebSocket transport) on
// 127.0.0.1. Clients attach with their access token ("a2:TOKEN"); calls are sessions between
// users; offers, answers, candidates, updates, data, cancels and releases are relayed to the
// session's other members. The app server's rtc.call / rtc.meeting create sessions here.
package com.elleno.stub;

import org.java_websocket.WebSocket;
import org.java_websocket.handshake.ClientHandshake;
import org.java_websocket.server.WebSocketServer;
import org.json.JSONArray;
import org.json.JSONObject;

import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

public class RtcSignalServer extends WebSocketServer {
    /** The accounts of the app server. */
    public interface Users {
        /** the uid owning an access token, null when unknown */
        String uidOfToken(String token);
        /** the name shown for a uid */
        String nameOf(String uid);
    }

    /** reason codes of "cancel" the app knows: 12 callee offline, 21 hung up, 22 refused, 23 busy */
    public static final int OFFLINE = 12;
    /** result of rtc.call when the callee is in another call */
    public static final int CODE_BUSY = 3;
    public static final int CODE_OFFLINE_CALLER = 1;

    static class Conn {
        final WebSocket ws;
        volatile boolean joined;
        volatile String uid;
        Conn(WebSocket ws) { this.ws = ws; }
    }

    static class Session {
        final String sid;
        final String caller;
        final boolean meeting;
        final JSONObject extras;
        /** the engine that carries the media: webrtc, or xylink (the conferencing cloud) */
        String module = "webrtc";
        /** members by uid, in the order they came */
        final Map<String, Conn> legs = new LinkedHashMap<>();
        /** subsid -> uid (group calls) */
        final Map<String, String> subs = new ConcurrentHashMap<>();
        /** when it began, when a callee first answered (0: nobody) and when it ended (0: on) */
        final long begin = System.currentTimeMillis();
        volatile long answered, ended;
        Session(String sid, String caller, boolean meeting, JSONObject extras) {
            this.sid = sid; this.caller = caller; this.meeting = meeting; this.extras = extras;
        }
    }

    private final Users users;
    private final Map<WebSocket, Conn> conns = new ConcurrentHashMap<>();
    private final Map<String, Session> sessions = new ConcurrentHashMap<>();
    private final Timer timer = new Timer("rtc-signal", true);
    /** the events received, as "uid event" (tests read it) */
    public final List<String> log = Collections.synchronizedList(new ArrayList<String>());
    /** milliseconds before an offline callee's invitation is cancelled (reason 12) */
    public long offlineDelay = 3000;
    /** the SFU of the OneRTC sessions (rtc.push, rtc.pull) */
    public final OneRtcSfu sfu = new OneRtcSfu(this);
    /** the presence channels of face-to-face groups, on the same port */
    public final PresenceServer presence;

    public RtcSignalServer(int port, Users users) {
        super(new InetSocketAddress("127.0.0.1", port));
        this.users = users;
        this.presence = new PresenceServer(users);
        setReuseAddr(true);
    }

    private final java.util.concurrent.CountDownLatch started = new java.util.concurrent.CountDownLatch(1);
    private volatile Exception failed;

    /** starts and waits until the port is bound; null when it could not be (the port is taken) */
    public RtcSignalServer begin() {
        start();
        try {
            started.await(5, java.util.concurrent.TimeUnit.SECONDS);
        } catch (InterruptedException e) {
            return null;
        }
        if (failed != null || started.getCount() > 0) {
            halt();
            return null;
        }
        return this;
    }

    /** http://127.0.0.1:PORT, the rtcUrl of the check JSON */
    public String url() {
        return "http://127.0.0.1:" + getPort();
    }

    // ------------------------------------------------------------ calls from the app server

    public boolean isOnline(String uid) {
        for (Conn c : conns.values()) if (uid.equals(c.uid) && c.joined) return true;
        return false;
    }

    /** whether uid is a member of an ongoing session */
    public boolean isBusy(String uid) {
        for (Session s : sessions.values()) if (s.legs.containsKey(uid)) return true;
        return false;
    }

    /**
     * the Huawei conference numbered code is over: the huaweivc sessions it carried end, so their
     * members are free; nobody is told (their pages have left it)
     */
    public synchronized void conferenceOver(String code) {
        for (Session s : sessions.values()) {
            if ("huaweivc".equals(s.module) && code.equals(s.extras.optString("accessCode")) && sessions.remove(s.sid) != null) s.ended = System.currentTimeMillis();
        }
    }

    public Session session(String sid) {
        return sessions.get(sid);
    }

    /**
     * A call of caller: invite {invitee | invitations, extras} as RtcSession sends it to rtc.call.
     * out gets the session: sid, extras, module. Returns 0, CODE_BUSY or CODE_OFFLINE_CALLER.
     */
    public synchronized int call(String caller, String sid, JSONObject invite, JSONObject out) throws Exception {
        return call(caller, sid, invite, out, null);
    }

    /** the engines a call may prefer (preferModule); the media of the others is not carried here */
    static final List<String> MODULES = java.util.Arrays.asList("webrtc", "onertc", "trtc", "xylink", "huaweivc");

    /**
     * the same, carried by the engine the caller prefers when it is one of MODULES; a TRTC call
     * gets its room (trtcAppId, trtcRoomId, trtcUserSig) in the extras
     */
    public synchronized int call(String caller, String sid, JSONObject invite, JSONObject out, String module) throws Exception {
        if (!isOnline(caller)) return CODE_OFFLINE_CALLER;
        List<String[]> invitees = invitees(invite);
        boolean group = invite.has("invitations");
        if (!group) {
            for (String[] i : invitees) if (isBusy(i[0])) return CODE_BUSY;
        }
        if (sid == null) sid = UUID.randomUUID().toString();
        JSONObject extras = invite.optJSONObject("extras");
        if (extras == null) extras = new JSONObject();
        if ("trtc".equals(module)) {
            extras.put("trtcAppId", "1400000001");
            extras.put("trtcRoomId", String.valueOf(Math.abs(sid.hashCode() % 1000000)));
            extras.put("trtcUserSig", "sig-" + caller);
        }
        Session s = new Session(sid, caller, false, extras);
        if (MODULES.contains(module)) s.module = module;
        s.legs.put(caller, null);
        sessions.put(sid, s);
        for (String[] i : invitees) invite(s, caller, i[0], i[1], invite.optString("title", null));
        out.put("sid", sid);
        out.put("extras", extrasOf(s, caller));
        out.put("module", s.module);
        return 0;
    }

    /** a meeting (conference) session for appsid: created or joined */
    public synchronized JSONObject meeting(String uid, String appsid, JSONObject body) throws Exception {
        return meeting(uid, appsid, body, null);
    }

    /**
     * the same, held by the module the client prefers when it is xylink: a meeting of the
     * conferencing cloud, whose meeting number (meetingNum, otAccessCode) is the appsid the user
     * asked for, with a password (otPinCode): its last four digits. Another meeting has the same
     * access code and password unless its extras bring its own (a calendar meeting's).
     */
    public synchronized JSONObject meeting(String uid, String appsid, JSONObject body, String module) throws Exception {
        Session s = sessions.get(appsid);
        if (s == null) {
            JSONObject extras = body.has("extras") ? body.getJSONObject("extras") : new JSONObject();
            extras.put("app", body.optString("app", "conf"));
            extras.put("appsid", appsid);
            extras.put("mode", body.optInt("mode"));
            s = new Session(appsid, uid, true, extras);
            if ("xylink".equals(module)) {
                s.module = module;
                extras.put("meetingNum", appsid).put("otAccessCode", appsid).put("otPinCode", appsid.substring(Math.max(0, appsid.length() - 4)));
            } else if (MODULES.contains(module)) {
                s.module = module;
            }
            if (!extras.has("otAccessCode")) extras.put("otAccessCode", appsid).put("otPinCode", appsid.substring(Math.max(0, appsid.length() - 4)));
            sessions.put(appsid, s);
        }
        JSONObject out = new JSONObject();
        out.put("sid", s.sid);
        out.put("extras", extrasOf(s, uid));
        out.put("module", s.module);
        out.put("meeting", 1);
        return out;
    }

    /** the session's extras as uid gets them: a Huawei conference's (smc) with uid's own account there */
    private static JSONObject extrasOf(Session s, String uid) throws Exception {
        JSONObject extras = new JSONObject(s.extras.toString());
        return extras.has("smc") ? SmcConferences.account(extras, uid) : extras;
    }

    private List<String[]> invitees(JSONObject invite) {
        List<String[]> list = new ArrayList<>();
        if (invite.has("invitee")) list.add(new String[]{ qnUid(invite.optString("invitee")), null });
        JSONArray arr = invite.optJSONArray("invitations");
        if (arr != null) {
            for (int i = 0; i < arr.length(); i++) {
                JSONObject o = arr.optJSONObject(i);
                if (o != null) list.add(new String[]{ qnUid(o.optString("qn")), o.optString("subsid", null) });
            }
        }
        return list;
    }

    private static String qnUid(String qn) {
        int i = qn.indexOf(':');
        return i < 0 ? qn : qn.substring(i + 1);
    }

    private void invite(final Session s, String from, final String to, final String subsid, String title) {
        if (subsid != null) s.subs.put(subsid, to);
        s.legs.put(to, null);
        JSONObject m = new JSONObject();
        try {
            // an invitation names its type, as a pushed one does (XGEvent reads it)
            m.put("type", "init");
            m.put("sid", s.sid);
            if (subsid != null) m.put("subsid", subsid);
            m.put("inviter", from);
            m.put("inviterName", title != null ? title : users.nameOf(from));
            m.put("inviteTime", System.currentTimeMillis());
            m.put("extras", extrasOf(s, to));
            m.put("module", s.module);
        } catch (Exception ignored) {
        }
        if (isOnline(to)) {
            sendTo(to, null, "init", m);
        } else {
            // nobody to ring: the caller hears "offline" once its call page listens
            timer.schedule(new TimerTask() {
                @Override public void run() {
                    if (sessions.get(s.sid) != s || isOnline(to)) return;
                    JSONObject c = new JSONObject();
                    try {
                        c.put("sid", s.sid);
                        if (subsid != null) c.put("subsid", subsid); // the leg that is offline
                        c.put("reason", OFFLINE);
                    } catch (Exception ignored) { }
                    sendTo(s.caller, s.legs.get(s.caller), "cancel", c);
                    s.legs.remove(to);
                    if (s.legs.size() <= 1 && sessions.remove(s.sid) != null) s.ended = System.currentTimeMillis();
                }
            }, offlineDelay);
        }
    }

    // ------------------------------------------------------------ socket.io

    @Override
    public void onOpen(WebSocket ws, ClientHandshake handshake) {
        if (presence.open(ws, handshake.getResourceDescriptor())) return;
        conns.put(ws, new Conn(ws));
        // The same handshake as the presence connections. This stub never pings either, so a
        // socket.io client that expects a "2" within pingInterval plus pingTimeout closes after
        // about 45 seconds.
        ws.send("0{\"sid\":\"" + UUID.randomUUID() + "\",\"upgrades\":[],\"pingInterval\":25000,\"pingTimeout\":20000,\"maxPayload\":1000000}");
    }

    @Override
    public void onClose(WebSocket ws, int code, String reason, boolean remote) {
        if (presence.close(ws)) return;
        conns.remove(ws);
    }

    @Override
    public void onMessage(WebSocket ws, String message) {
        if (presence.message(ws, message)) return;
        Conn c = conns.get(ws);
        if (c == null || message.isEmpty()) return;
        if (message.equals("2")) { ws.send("3"); return; }
        // Any packet starting with "40" counts as the connect of the default namespace, and the
        // reply names no namespace. A socket.io server keeps the namespaces apart instead, so a
        // client that connects to "/ns" gets the same answer as one on the default namespace.
        if (message.startsWith("40")) {
            c.joined = true;
            ws.send("40{\"sid\":\"" + UUID.randomUUID() + "\"}");
            return;
        }
        if (message.startsWith("41")) { c.joined = false; return; }
        if (!message.startsWith("42")) return;
        try {
            // This reads the event array straight after "42", so a packet that carries an
            // acknowledgement id before the array fails to parse and is dropped after the stack
            // trace. A socket.io server accepts such a packet and sends the acknowledgement back,
            // so a client that waits for one never gets it here.
            JSONArray a = new JSONArray(message.substring(2));
            String event = a.getString(0);
            JSONObject data = a.length() > 1 ? a.optJSONObject(1) : null;
            if (data == null) data = new JSONObject();
            log.add(c.uid + " " + event);
            onEvent(c, event, data);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void onEvent(Conn c, String event, JSONObject m) throws Exception {
        switch (event) {
            case "attach": {
                String qn = m.optString("qn");
                String uid = qn.startsWith("a2:") ? users.uidOfToken(qn.substring(3)) : null;
                JSONObject r = new JSONObject();
                if (uid == null) {
                    r.put("result", 11);
                } else {
                    c.uid = uid;
                    r.put("result", 0);
                }
                emit(c, "attachresp", r);
                break;
            }
            case "ping":
                emit(c, "pong", new JSONObject());
                break;
            case "invite":
                if (c.uid != null) call(c.uid, m.optString("sid", null), m, new JSONObject(), m.optString("preferModule", null));
                break;
            case "join": {
                Session s = sessions.get(m.optString("sid"));
                if (s != null && c.uid != null) {
                    s.legs.put(c.uid, c);
                    // a OneRTC member learns the streams published so far
                    if (!"onertc".equals(s.module)) streamEvent(s);
                    else sfu.announceAll(s.sid);
                    // the media of another engine's meeting is not negotiated here: the member is
                    // taken at once, by an offer without SDP
                    if (!"webrtc".equals(s.module)) {
                        JSONObject offer = new JSONObject();
                        offer.put("sid", s.sid);
                        offer.put("extras", new JSONObject().put("mode", s.extras.optInt("mode"))
                                .put("sdp", new JSONObject().put("type", "offer")));
                        emit(c, "offer", offer);
                    }
                }
                break;
            }
            case "offer":
            case "candidate":
            case "update":
                relay(c, event, m, false);
                break;
            case "data":
                relay(c, event, m, false);
                break;
            case "cancel":
            case "release":
                relay(c, event, m, true);
                break;
            default:
                break;
        }
    }

    /** the members of a meeting as a StreamEvent (data) to each of them */
    private void streamEvent(Session s) throws Exception {
        JSONArray streams = new JSONArray();
        for (String uid : s.legs.keySet()) {
            JSONObject o = new JSONObject();
            o.put("deviceId", uid);
            o.put("actorNum", streams.length() + 1);
            o.put("name", users.nameOf(uid));
            o.put("uid", uid);
            o.put("streamId", uid);
            streams.put(o);
        }
        JSONObject m = new JSONObject();
        m.put("sid", s.sid);
        m.put("event", "StreamEvent");
        JSONObject extras = new JSONObject();
        // the client reads the session of a StreamEvent inside its extras
        extras.put("sid", s.sid);
        extras.put("full", true);
        extras.put("streams", streams);
        m.put("extras", extras);
        for (String uid : s.legs.keySet()) sendTo(uid, s.legs.get(uid), "data", m);
    }

    /**
     * Sends the event on to the session's other members (in a group call the one its subsid
     * names), with who it is from; end closes the session for the sender (and the whole call
     * when two were in it).
     */
    private synchronized void relay(Conn from, String event, JSONObject m, boolean end) throws Exception {
        if (from.uid == null) return;
        Session s = sessions.get(m.optString("sid"));
        if (s == null) return;
        s.legs.put(from.uid, from);
        JSONObject who = new JSONObject();
        who.put("id", from.uid);
        who.put("name", users.nameOf(from.uid));
        JSONObject extras = m.optJSONObject("extras");
        if (extras != null && "offer".equals(event)) extras.put("from", who);
        if ("offer".equals(event) && !from.uid.equals(s.caller) && s.answered == 0) s.answered = System.currentTimeMillis();
        JSONObject data = m.optJSONObject("data");
        if (data != null) data.put("from", who);
        String subsid = m.optString("subsid", null);
        String target = subsid != null ? s.subs.get(subsid) : null;
        List<String> to = new ArrayList<>();
        if (target != null && !target.equals(from.uid)) to.add(target);
        else for (String uid : s.legs.keySet()) if (!uid.equals(from.uid)) to.add(uid);
        for (String uid : to) sendTo(uid, s.legs.get(uid), event, m);
        if (end) {
            s.legs.remove(from.uid);
            if ("onertc".equals(s.module)) sfu.leave(s.sid, from.uid);
            if (!s.meeting && s.legs.size() <= 1 && sessions.remove(s.sid) != null) s.ended = System.currentTimeMillis();
        }
    }

    String nameOf(String uid) {
        return users.nameOf(uid);
    }

    /** an event to every member of session sid */
    void toMembers(String sid, String event, JSONObject m) {
        Session s = sessions.get(sid);
        if (s == null) return;
        for (String uid : new ArrayList<>(s.legs.keySet())) sendTo(uid, s.legs.get(uid), event, m);
    }

    /** to the member's call connection, or every connection of the user before it answered */
    private void sendTo(String uid, Conn leg, String event, JSONObject m) {
        if (leg != null && leg.ws.isOpen()) {
            emit(leg, event, m);
            return;
        }
        for (Conn c : conns.values()) if (uid.equals(c.uid) && c.joined) emit(c, event, m);
    }

    private void emit(Conn c, String event, JSONObject m) {
        JSONArray a = new JSONArray();
        a.put(event);
        a.put(m);
        if (c.ws.isOpen()) c.ws.send("42" + a);
    }

    @Override
    public void onError(WebSocket ws, Exception ex) {
        if (ws == null) {
            // the server itself failed (its port is taken): begin() tells
            failed = ex;
            started.countDown();
            return;
        }
    }

    @Override
    public void onStart() {
        started.countDown();
    }

    public void halt() {
        try { stop(1000); } catch (Exception ignored) { }
        timer.cancel();
    }
}
