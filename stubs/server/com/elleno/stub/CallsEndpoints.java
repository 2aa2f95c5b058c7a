// Part of the app server stand-in: the endpoints of part calls (see README.md):
// calls and meetings (rtc.call, rtc.meeting, rtc.code) on the RTC signalling stand-in, the
// OneRTC stream exchange (rtc.push, rtc.pull), live rooms (live) and short links (link).
package com.elleno.stub;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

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
            JSONObject invite = call.json();
            // a Huawei conference call is carried by a conference of the SMC stand-in
            if ("huaweivc".equals(call.param("preferModule"))) SmcConferences.open(server, invite);
            int code = rtc.call(uid, call.param("sid"), invite, out, call.param("preferModule"));
            if (code == 0) record(server, out, uid, invite, null);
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
                JSONObject body = call.json(), event = find(server.store.list("events"), appsid);
                // a Huawei meeting is its calendar event's conference on the SMC stand-in, or one
                // opened for it when it starts
                boolean huawei = "huaweivc".equals(call.param("preferModule"));
                // a calendar meeting's session carries the event's access code and password
                if (event != null && event.has("accessCode")) {
                    if (!body.has("extras")) body.put("extras", new JSONObject());
                    body.getJSONObject("extras").put("otAccessCode", event.getString("accessCode")).put("otPinCode", event.optString("pinCode"));
                }
                if (huawei && event != null && event.has("accessCode"))
                    SmcConferences.open(server, body, event.getString("accessCode"), event.optString("pinCode"));
                else if (huawei && rtc.session(appsid) == null) SmcConferences.open(server, body);
                JSONObject out = rtc.meeting(uid, appsid, body, call.param("preferModule"));
                record(server, out, uid, null, event != null ? event.optString("title", null) : null);
                call.reply(out);
            } else {
                RtcSignalServer.Session s = rtc.session(appsid);
                JSONObject out = new JSONObject();
                out.put("status", s != null ? 1 : 0);
                out.put("count", s != null ? s.legs.size() : 0);
                // the calendar page's meeting bar: who started it, since when
                if (s != null) out.put("created", s.begin).put("inviterTitle", name(server, s.caller));
                // no meeting on: code 2 and no body, as the calendar page and the call record read it
                call.reply(s != null ? 0 : 2, s != null ? out : "");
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
            record(server, out, uid, null, event.optString("title", null));
            call.reply(out);
        });

        // notice.search?topics=myrtccdr|myrtccdr-missed&fq=&count=&rid=: the user's call records
        // (all, or the calls to the user not answered), newest first, as the search index keeps
        // them; other topics are the notices' search
        final AppServer.Handler search = server.route("notice.search");
        server.on("notice.search", call -> {
            String topics = call.param("topics");
            if (topics == null || !topics.startsWith("myrtccdr")) {
                if (search != null) search.handle(call);
                return;
            }
            String uid = call.uid();
            if (uid == null) return;
            String count = call.param("count");
            call.reply(records(server, uid, "myrtccdr-missed".equals(topics), call.param("fq"), call.param("rid"),
                    count != null ? Integer.parseInt(count) : 20));
        });

        // chat.find/CHATID/meeting: PUT (?mode=&preferModule=) starts or joins the group's meeting
        // session, GET tells whether one runs (code 2: none); the rest of chat.find is the chat's
        final AppServer.Handler chatFind = server.route("chat.find");
        server.on("chat.find", call -> {
            if (call.args.size() < 2 || !"meeting".equals(call.args.get(1))) {
                if (chatFind != null) chatFind.handle(call);
                return;
            }
            String uid = call.uid();
            if (uid == null) return;
            String chatId = call.args.get(0);
            List<String> members = ChatEndpoints.chats().members(chatId);
            if (members == null || !members.contains(uid)) { call.status(404, ""); return; }
            if ("PUT".equals(call.method)) {
                JSONObject body = new JSONObject().put("app", "chat").put("appsid", chatId);
                if (call.param("mode") != null) body.put("mode", Integer.parseInt(call.param("mode")));
                // a Huawei meeting gets its conference when it starts; the members join that one
                if ("huaweivc".equals(call.param("preferModule")) && rtc.session(chatId) == null) SmcConferences.open(server, body);
                JSONObject out = rtc.meeting(uid, chatId, body, call.param("preferModule"));
                record(server, out, uid, null, ChatEndpoints.chats().chat(chatId).title);
                call.reply(out);
            } else {
                RtcSignalServer.Session s = rtc.session(chatId);
                if (s == null) { call.reply(2, new JSONObject()); return; }
                call.reply(new JSONObject().put("chatId", chatId).put("status", 1).put("count", s.legs.size()));
            }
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

        // live/EID: GET the room; PUT live/EID/control?action=start|stop (start-live, stop-live to
        // the room); PUT live?.. records a room (as the new-live page saves it)
        server.on("live", call -> {
            String uid = call.uid();
            if (uid == null) return;
            String eid = call.args.isEmpty() ? null : call.args.get(0);
            JSONObject live = eid != null ? find(server.store.list("lives"), eid) : null;
            JSONObject event = eid != null ? find(server.store.list("events"), eid) : null;
            if (eid != null && live == null) {
                if (event == null) { call.reply(2, new JSONObject()); return; }
                live = new JSONObject(event.toString());
                live.put("eid", eid);
                if (!live.has("initiator")) live.put("initiator", event.optString("creator"));
                if (!live.has("status")) live.put("status", 0);
                server.store.list("lives").add(live);
            }
            // the room follows its event (title, time, liveConfig); its viewers and their blocks
            if (event != null) LiveEndpoints.fromEvent(live, event);
            if (live != null && call.args.size() > 1 && LiveEndpoints.room(call, live, uid)) return;
            if (live != null && call.args.size() == 1) LiveEndpoints.enter(server, uid, live);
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
                // everyone in the room hears it
                LiveEndpoints.send(eid, "start".equals(action) ? "start-live" : "stop-live", new JSONObject()
                        .put("status", live.getInt("status")), LiveEndpoints.everyone(server, live, eid));
                return;
            }
            JSONObject out = new JSONObject(live.toString());
            if (uid.equals(live.optString("initiator"))) out.put("role", "moderator");
            else if (!out.has("role")) out.put("role", "audience");
            // the caller's own blocks and the room's admins
            LiveEndpoints.own(server, out, uid);
            call.reply(out);
        });

        LiveEndpoints.install(server);
        SmcConferences.install(server);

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
            out.put("surl", server.baseUrl() + "/l/" + id);
            out.put("link", url);
            call.reply(out);
        });
    }

    /** record id -> the session it records */
    private static final Map<String, RtcSignalServer.Session> recorded = new ConcurrentHashMap<>();

    /**
     * the call record of the session out names: made once per session by its first member (with
     * the invitees of a call), then each member who joins is one of its actors
     */
    private static void record(AppServer server, JSONObject out, String uid, JSONObject invite, String title) throws Exception {
        RtcSignalServer.Session s = signal.session(out.optString("sid"));
        if (s == null) return;
        List<JSONObject> list = server.store.list("rtccdr");
        synchronized (list) {
            JSONObject rec = null;
            for (JSONObject r : list) if (recorded.get(r.getString("id")) == s) rec = r;
            if (rec == null) {
                JSONObject extras = out.optJSONObject("extras");
                JSONObject props = new JSONObject().put("s_sid", s.sid).put("s_from_id", uid)
                        .put("s_from_name", name(server, uid)).put("rtcmeeting", s.meeting ? 1 : 0).put("sub", 0)
                        .put("actors", new JSONArray());
                if (extras != null) props.put("s_rtcapp", extras.optString("app", null)).put("s_rtcappsid", extras.optString("appsid", null));
                // a call to one callee (invitee, or one invitation) is a one-to-one call
                JSONArray invitations = invite != null ? invite.optJSONArray("invitations") : null;
                String to = invite == null ? null : invite.has("invitee") ? invite.getString("invitee")
                        : invitations != null && invitations.length() == 1 ? invitations.getJSONObject(0).optString("qn") : null;
                props.put("type", to != null ? 0 : 1);
                if (to != null) {
                    to = to.substring(to.indexOf(':') + 1);
                    props.put("s_to_id", to).put("s_to_name", name(server, to));
                }
                rec = new JSONObject().put("id", server.store.nextId("cdr-")).put("created", solrTime(s.begin))
                        .put("begin", solrTime(s.begin)).put("props", props);
                if (title != null) rec.put("title", title);
                recorded.put(rec.getString("id"), s);
                list.add(0, rec);
            }
            List<String> actors = new java.util.ArrayList<>(s.legs.keySet());
            if (!actors.contains(uid)) actors.add(uid);
            JSONArray known = rec.getJSONObject("props").getJSONArray("actors");
            for (String a : actors) {
                if (!matches(known, "id", a)) known.put(new JSONObject().put("type", "uid").put("id", a).put("name", name(server, a)));
            }
        }
    }

    /** uid's records (missed: the calls to uid nobody answered) that match fq, count from rid on */
    private static JSONObject records(AppServer server, String uid, boolean missed, String fq, String rid, int count) throws Exception {
        JSONObject filter = fq != null && fq.startsWith("{") ? new JSONObject(fq) : new JSONObject();
        JSONArray items = new JSONArray();
        String next = null;
        boolean from = rid == null;
        List<JSONObject> list = server.store.list("rtccdr");
        synchronized (list) {
            for (JSONObject r : list) {
                JSONObject rec = withState(r);
                JSONObject props = rec.getJSONObject("props");
                if (!uid.equals(props.optString("s_from_id")) && !uid.equals(props.optString("s_to_id"))
                        && !matches(props.getJSONArray("actors"), "id", uid)) continue;
                if (missed && (props.getInt("state") != 3 || uid.equals(props.optString("s_from_id")))) continue;
                boolean match = true;
                for (java.util.Iterator<String> it = filter.keys(); it.hasNext(); ) {
                    String k = it.next();
                    Object v = filter.get(k);
                    String have = String.valueOf(props.opt(k));
                    match &= v instanceof JSONArray ? matches((JSONArray) v, null, have) : have.equals(String.valueOf(v));
                }
                if (!match) continue;
                if (!from) from = r.getString("id").equals(rid);
                if (!from) continue;
                if (items.length() == count) { next = r.getString("id"); break; }
                items.put(rec);
            }
        }
        JSONObject out = new JSONObject().put("item", items);
        if (next != null) out.put("nextRid", next);
        return out;
    }

    /** the record with its session's state: 1 on, 4 answered (with its duration), 3 not answered */
    private static JSONObject withState(JSONObject r) throws Exception {
        JSONObject rec = new JSONObject(r.toString());
        JSONObject props = rec.getJSONObject("props");
        RtcSignalServer.Session s = recorded.get(r.getString("id"));
        if (s.ended == 0) {
            props.put("state", 1);
        } else {
            rec.put("end", solrTime(s.ended));
            if (s.answered > 0) props.put("state", 4).put("duration", (s.ended - s.answered) / 1000);
            else props.put("state", 3);
        }
        return rec;
    }

    /** whether an element of a (its key, when key is given) is value */
    private static boolean matches(JSONArray a, String key, String value) {
        for (int i = 0; i < a.length(); i++) {
            Object o = key != null ? a.optJSONObject(i).opt(key) : a.opt(i);
            if (value.equals(String.valueOf(o))) return true;
        }
        return false;
    }

    private static String name(AppServer server, String uid) {
        JSONObject u = server.store.users.get(uid);
        return u != null ? u.optString("nickname", uid) : uid;
    }

    /** the index's time form, 2026-12-14T03:50:00.000Z */
    private static String solrTime(long millis) {
        java.text.SimpleDateFormat f = new java.text.SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", java.util.Locale.ROOT);
        f.setTimeZone(java.util.TimeZone.getTimeZone("UTC"));
        return f.format(new java.util.Date(millis));
    }

    private static JSONObject find(List<JSONObject> list, String eid) {
        synchronized (list) {
            // a calendar event (notice.createEvent) is known by its id
            for (JSONObject o : list) if (eid.equals(o.optString("eid", o.optString("id")))) return o;
        }
        return null;
    }
}
