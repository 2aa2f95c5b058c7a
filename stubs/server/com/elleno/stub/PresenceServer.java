// Stand-in for the presence server of face-to-face groups, which ChatCreator reaches at the rtc
// URL with "rtc" replaced by "pres": socket.io on the signalling stand-in's port, for the
// connections that name a channel (?channel=ID&token=TOKEN&actor=true&observer=true). An actor is
// listed in its channel: it gets "join" {actors: [{eid, title}, ...]} with everyone there, the
// channel's observers "join" {actor: {eid, title}}, and "leave" {actor: {eid, title}} when it goes.
// A "broadcast" {channel, message} goes on to the channel's other observers; "ping" gets "pong".
package com.elleno.stub;

import org.java_websocket.WebSocket;
import org.json.JSONArray;
import org.json.JSONObject;

import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

public class PresenceServer {
    static class Member {
        final WebSocket ws;
        final String channel, uid;
        final boolean actor, observer;
        boolean joined;
        Member(WebSocket ws, String channel, String uid, boolean actor, boolean observer) {
            this.ws = ws; this.channel = channel; this.uid = uid; this.actor = actor; this.observer = observer;
        }
    }

    private final RtcSignalServer.Users users;
    private final Map<WebSocket, Member> members = new ConcurrentHashMap<>();

    PresenceServer(RtcSignalServer.Users users) {
        this.users = users;
    }

    /** takes a connection whose request names a channel; false when it names none */
    synchronized boolean open(WebSocket ws, String resource) {
        Map<String, String> q = new HashMap<>();
        int i = resource.indexOf('?');
        for (String pair : i < 0 ? new String[0] : resource.substring(i + 1).split("&")) {
            int e = pair.indexOf('=');
            if (e > 0) q.put(pair.substring(0, e), URLDecoder.decode(pair.substring(e + 1), StandardCharsets.UTF_8));
        }
        if (q.get("channel") == null) return false;
        String uid = q.get("token") != null ? users.uidOfToken(q.get("token")) : null;
        if (uid == null) {
            ws.close();
            return true;
        }
        members.put(ws, new Member(ws, q.get("channel"), uid, "true".equals(q.get("actor")), "true".equals(q.get("observer"))));
        // The handshake offers a pingInterval of 25000 and a pingTimeout of 20000, but this stub
        // never sends a "2" ping. An Engine.IO 4 server sends one every pingInterval, and a
        // socket.io client that gets none within pingInterval plus pingTimeout closes the
        // connection. A client of this stub therefore drops after about 45 seconds of silence.
        ws.send("0{\"sid\":\"" + UUID.randomUUID() + "\",\"upgrades\":[],\"pingInterval\":25000,\"pingTimeout\":20000,\"maxPayload\":1000000}");
        return true;
    }

    /** a packet of a presence connection; false when ws is not one */
    synchronized boolean message(WebSocket ws, String message) {
        Member m = members.get(ws);
        if (m == null) return false;
        // The stub answers a "2" from the client with "3". Under Engine.IO 4 the server sends the
        // pings and the client answers them, so a real server does not handle the exchange this
        // way round.
        if (message.equals("2")) {
            ws.send("3");
        } else if (message.startsWith("40")) {
            ws.send("40{\"sid\":\"" + UUID.randomUUID() + "\"}");
            m.joined = true;
            if (m.actor) {
                JSONArray actors = new JSONArray();
                for (Member o : channel(m.channel)) if (o.actor) actors.put(actor(o));
                emit(m, "join", one("actors", actors));
                for (Member o : channel(m.channel)) if (o != m && o.observer) emit(o, "join", one("actor", actor(m)));
            }
        } else if (message.startsWith("41")) {
            close(ws);
        } else if (message.startsWith("42")) {
            JSONArray a;
            try {
                a = new JSONArray(message.substring(2));
            } catch (Exception e) {
                return true;
            }
            JSONObject data = a.optJSONObject(1);
            if ("ping".equals(a.optString(0))) emit(m, "pong", new JSONObject());
            if ("broadcast".equals(a.optString(0)) && data != null) {
                for (Member o : channel(m.channel)) if (o != m && o.observer) emit(o, "broadcast", data);
            }
        }
        return true;
    }

    /** the presence connection ws is gone (false when it was none): its channel hears "leave" */
    synchronized boolean close(WebSocket ws) {
        Member m = members.remove(ws);
        if (m == null) return false;
        if (m.joined && m.actor) {
            for (Member o : channel(m.channel)) if (o.observer) emit(o, "leave", one("actor", actor(m)));
        }
        return true;
    }

    private List<Member> channel(String channel) {
        List<Member> list = new ArrayList<>();
        for (Member o : members.values()) if (o.joined && o.channel.equals(channel)) list.add(o);
        return list;
    }

    private JSONObject actor(Member m) {
        Map<String, String> actor = new HashMap<>();
        actor.put("eid", m.uid);
        actor.put("title", users.nameOf(m.uid));
        return new JSONObject(actor);
    }

    private static JSONObject one(String key, Object value) {
        return new JSONObject(Collections.singletonMap(key, value));
    }

    private static void emit(Member m, String event, JSONObject data) {
        if (m.ws.isOpen()) m.ws.send("42" + new JSONArray().put(event).put(data));
    }
}
