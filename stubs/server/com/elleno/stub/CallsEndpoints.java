// Part of the app server stand-in: the endpoints of part calls (see /work/notes/appserver.md):
// calls and meetings (rtc.call, rtc.meeting, rtc.code) on the RTC signalling stand-in, the
// OneRTC stream exchange (rtc.push, rtc.pull), live rooms (live) and short links (link).
package com.elleno.stub;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.List;

public class CallsEndpoints {
    /** the port of the rtcUrl the bundled check JSON names */
    public static final int RTC_PORT = 18090;

    private static RtcSignalServer signal;

    /**
     * The signalling server of the app server's accounts, on 127.0.0.1:RTC_PORT (or
     * -Dstub.rtc.port); when that port is taken (another run, or another test sandbox in this
     * JVM), on a free port: then the app's rtcUrl has to be pointed at signal(..).url()
     * (setting.changeServer).
     */
    public static synchronized RtcSignalServer signal(final AppServer server) {
        if (signal == null) {
            RtcSignalServer.Users users = new RtcSignalServer.Users() {
                @Override public String uidOfToken(String token) {
                    AppServer.Store.Token t = server.store.tokens.get(token);
                    return t != null && t.expires > System.currentTimeMillis() ? t.uid : null;
                }
                @Override public String nameOf(String uid) {
                    JSONObject u = server.store.users.get(uid);
                    if (u == null) return uid;
                    return u.optString("nickname", u.optString("name", uid));
                }
            };
            signal = new RtcSignalServer(Integer.getInteger("stub.rtc.port", RTC_PORT), users).begin();
            if (signal == null) signal = new RtcSignalServer(0, users).begin();
            if (signal == null) throw new IllegalStateException("rtc signal server");
        }
        return signal;
    }

    public static void install(final AppServer server) {
        final RtcSignalServer rtc = signal(server);

        // PUT rtc.call?sid=..&preferModule=..: the invitation of RtcSession; the result code 3
        // tells a busy callee, 1 an unattached caller
        server.on("rtc.call", call -> {
            String uid = call.uid();
            if (uid == null) return;
            JSONObject out = new JSONObject();
            int code = rtc.call(uid, call.param("sid"), call.json(), out, call.param("preferModule"));
            call.reply(code, out);
        });

        // rtc.meeting/APPSID[?preferModule=..]: PUT creates or joins the meeting session; GET
        // tells whether it runs
        server.on("rtc.meeting", call -> {
            String uid = call.uid();
            if (uid == null) return;
            String appsid = call.args.isEmpty() ? null : call.args.get(0);
            if (appsid == null) { call.reply(2, new JSONObject()); return; }
            if ("PUT".equals(call.method)) {
                call.reply(rtc.meeting(uid, appsid, call.json(), call.param("preferModule")));
            } else {
                RtcSignalServer.Session s = rtc.session(appsid);
                JSONObject out = new JSONObject();
                out.put("status", s != null ? 1 : 0);
                out.put("count", s != null ? s.legs.size() : 0);
                call.reply(out);
            }
        });

        // rtc.code/CODE: the meeting (event) an access code opens, with its password check
        server.on("rtc.code", call -> {
            String uid = call.uid();
            if (uid == null) return;
            String code = call.args.isEmpty() ? null : call.args.get(0);
            JSONObject event = null;
            for (JSONObject e : server.store.list("events")) {
                if (code != null && code.equals(e.optString("accessCode"))) event = e;
            }
            if (event == null) { call.reply(2, new JSONObject()); return; }
            String pin = event.optString("pinCode", null);
            if (pin != null && !pin.isEmpty() && !pin.equals(call.json().optString("pinCode"))) {
                call.reply(5, new JSONObject());
                return;
            }
            // a calendar event (notice.createEvent) is known by its id
            String eid = event.optString("eid", event.optString("id"));
            JSONObject out = rtc.meeting(uid, eid, call.json());
            out.put("eid", eid);
            call.reply(out);
        });

        // POST rtc.push/SID: a member publishes; POST rtc.pull/SID?streamUrl=..: a member
        // plays a published stream. The reply is the SFU's description for the member's.
        server.on("rtc.push", call -> {
            String uid = call.uid();
            if (uid == null) return;
            JSONObject body = call.json();
            call.reply(rtc.sfu.push(call.args.get(0), uid, body.optString("streamId", "0"), body.optString("sdp")));
        });
        server.on("rtc.pull", call -> {
            if (call.uid() == null) return;
            JSONObject out = new JSONObject();
            out.put("sdp", rtc.sfu.pull(call.param("streamUrl")));
            call.reply(out);
        });

        // live/EID: GET the room; PUT live/EID/control?action=start|stop; PUT live?.. records a
        // room (as the new-live page saves it)
        server.on("live", call -> {
            String uid = call.uid();
            if (uid == null) return;
            String eid = call.args.isEmpty() ? null : call.args.get(0);
            JSONObject live = eid != null ? find(server.store.list("lives"), eid) : null;
            if (eid != null && live == null) {
                JSONObject event = find(server.store.list("events"), eid);
                if (event == null) { call.reply(2, new JSONObject()); return; }
                live = new JSONObject(event.toString());
                live.put("eid", eid);
                if (!live.has("initiator")) live.put("initiator", event.optString("creator"));
                if (!live.has("status")) live.put("status", 0);
                server.store.list("lives").add(live);
            }
            if (live == null) {
                live = call.json();
                live.put("eid", server.store.nextId("ev"));
                live.put("initiator", uid);
                server.store.list("lives").add(live);
                call.reply(live);
                return;
            }
            if (call.args.size() > 1 && "control".equals(call.args.get(1))) {
                String action = call.param("action");
                if (!uid.equals(live.optString("initiator"))) { call.reply(1, new JSONObject()); return; }
                live.put("status", "start".equals(action) ? 1 : 2);
                call.reply(new JSONObject());
                return;
            }
            JSONObject out = new JSONObject(live.toString());
            if (uid.equals(live.optString("initiator"))) out.put("role", "moderator");
            else if (!out.has("role")) out.put("role", "audience");
            call.reply(out);
        });

        // POST link/URL: a short link for a long one
        server.on("link", call -> {
            if (call.uid() == null) return;
            String url = call.args.isEmpty() ? call.param("url") : call.args.get(0);
            String id = server.store.nextId("l");
            JSONObject link = new JSONObject();
            link.put("id", id);
            link.put("url", url);
            server.store.list("links").add(link);
            JSONObject out = new JSONObject();
            out.put("url", server.baseUrl() + "/l/" + id);
            out.put("link", url);
            call.reply(out);
        });
    }

    private static JSONObject find(List<JSONObject> list, String eid) {
        synchronized (list) {
            // a calendar event (notice.createEvent) is known by its id
            for (JSONObject o : list) if (eid.equals(o.optString("eid", o.optString("id")))) return o;
        }
        return null;
    }
}
