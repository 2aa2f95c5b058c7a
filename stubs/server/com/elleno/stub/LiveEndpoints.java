// Part of the app server stand-in: the rooms of live events beside "live" (CallsEndpoints): a
// room's record follows its calendar event, the viewers of a room (the accounts that read it),
// their blocks (mute chat, ban, mute mic), their links (连线: applications and invitations), the
// room's live actions pushed to its members (MQTT system messages, ctype 120), and the users'
// reports ("cust.advice").
package com.elleno.stub;

import org.json.JSONArray;
import org.json.JSONObject;

import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

public class LiveEndpoints {
    /** store list of the rooms' viewers: {eid, uid, name, muteChat, ban, muteMic} */
    public static final String VIEWERS = "live-viewers";
    /** store list of the reports and advices sent with cust.advice */
    public static final String ADVICES = "advices";
    /**
     * store list of the rooms' links, one per viewer: {eid, uid, name, type (0 application, 1
     * invitation), mode (1 audio), status (0 pending, 1 accepted, 2 refused, 3 cancelled, 5
     * ended), initiator, initiatorName, disposer, disposerName, createTime, modifyTime}
     */
    public static final String LINKS = "live-links";
    /** an event's actor roles by number, as the live page names them */
    private static final String[] ROLES = {"actor", "admin", "attender"};

    public static void install(final AppServer server) {
        // POST cust.advice?subjectType=&subject=&category=&title=&description=&attachs=..: a
        // user's report (category complaint) of a subject (6: a live room); a title is needed
        server.on("cust.advice", call -> {
            String uid = call.uid();
            if (uid == null) return;
            if (call.param("title") == null || call.param("title").trim().isEmpty()) {
                call.reply(1, new JSONObject());
                return;
            }
            JSONObject advice = new JSONObject().put("id", server.store.nextId("adv-")).put("uid", uid);
            for (String k : call.query.keySet()) advice.put(k, call.query.get(k));
            JSONArray attachs = new JSONArray();
            for (String cid : values(call.exchange.getRequestURI().getRawQuery(), "attachs")) {
                if (!cid.isEmpty() && !"null".equals(cid)) attachs.put(cid);
            }
            advice.put("attachs", attachs);
            server.store.list(ADVICES).add(advice);
            call.reply(new JSONObject().put("id", advice.getString("id")));
        });

        // the event's changes reach its room: PUT of liveConfig or liveFlag (update-live), DELETE
        // (delete-live), an actor's role set or taken (update-role)
        final AppServer.Handler findEvent = server.route("notice.findEvent");
        server.on("notice.findEvent", call -> {
            JSONObject event = PagesEndpoints.event(server.store, call.args.isEmpty() ? "" : call.args.get(0));
            // the room's members before the change (a deleted event has none after it)
            Set<String> everyone = event != null && event.has("liveFlag") ? everyone(server, event, event.getString("id")) : null;
            findEvent.handle(call);
            if (everyone == null || !"0".equals(call.exchange.getResponseHeaders().getFirst("x-result-code"))) return;
            JSONObject data = new JSONObject();
            if (call.args.size() > 2 && "actor".equals(call.args.get(1))) {
                data.put("audienceId", call.args.get(2));
                if ("PUT".equals(call.method)) data.put("role", role(parseInt(call.param("role"), 0)));
                send(event.getString("id"), "update-role", data, everyone);
            } else if (call.args.size() == 1 && "DELETE".equals(call.method)) {
                if (PagesEndpoints.event(server.store, event.getString("id")) == null) send(event.getString("id"), "delete-live", data, everyone);
            } else if (call.args.size() == 1 && "PUT".equals(call.method)) {
                JSONObject upd = call.json(), config = upd.optJSONObject("liveConfig");
                if (config != null) {
                    for (Iterator<String> it = config.keys(); it.hasNext(); ) {
                        String k = it.next();
                        data.put(k, config.get(k));
                    }
                }
                if (upd.has("liveFlag")) data.put("liveFlag", upd.get("liveFlag"));
                if (data.length() > 0) send(event.getString("id"), "update-live", data, everyone);
            }
        });
    }

    /** the live action to the users: {"ctype":120,"extras":{eid, action, data}} on the system channel */
    static void send(String eid, String action, JSONObject data, Iterable<String> uids) throws Exception {
        Pushes.send(Pushes.SYSTEM, null, new JSONObject().put("ctype", 120).put("extras",
                new JSONObject().put("eid", eid).put("action", action).put("data", data)), uids);
    }

    /** everyone in the room: its initiator and its viewers */
    static Set<String> everyone(AppServer server, JSONObject live, String eid) {
        Set<String> out = new LinkedHashSet<>();
        out.add(live.optString("initiator"));
        synchronized (server.store.list(VIEWERS)) {
            for (JSONObject v : server.store.list(VIEWERS)) if (eid.equals(v.optString("eid"))) out.add(v.optString("uid"));
        }
        return out;
    }

    /** the room's moderator (its initiator, or an actor of role 9) and admins (role 1) */
    static Set<String> mods(JSONObject live) {
        Set<String> out = new LinkedHashSet<>();
        out.add(live.optString("initiator"));
        JSONArray actor = live.optJSONArray("actor");
        for (int i = 0; actor != null && i < actor.length(); i++) {
            JSONObject a = actor.optJSONObject(i);
            if (a != null && (a.optInt("role") == 1 || a.optInt("role") == 9)) out.add(a.optString("actorId"));
        }
        return out;
    }

    /** the room's admins (actors of role 1) */
    static JSONArray admins(JSONObject live) {
        JSONArray out = new JSONArray(), actor = live.optJSONArray("actor");
        for (int i = 0; actor != null && i < actor.length(); i++) {
            JSONObject a = actor.optJSONObject(i);
            if (a != null && a.optInt("role") == 1) out.put(a.optString("actorId"));
        }
        return out;
    }

    private static String role(int role) {
        return role == 9 ? "moderator" : role >= 0 && role < ROLES.length ? ROLES[role] : null;
    }

    /** GET live/EID as uid reads it: its own blocks and the room's admins */
    static void own(AppServer server, JSONObject out, String uid) throws Exception {
        JSONObject viewer = viewer(server, out.getString("eid"), uid);
        for (String k : new String[]{"muteChat", "ban", "muteMic"}) out.put(k, viewer != null && viewer.optBoolean(k));
        out.put("admins", admins(out));
    }

    /** the room record takes its event's title, time, flags and settings (liveConfig) */
    static void fromEvent(JSONObject live, JSONObject event) throws Exception {
        for (Iterator<String> it = event.keys(); it.hasNext(); ) {
            String k = it.next();
            if (!"id".equals(k) && !"liveConfig".equals(k)) live.put(k, event.get(k));
        }
        JSONObject config = event.optJSONObject("liveConfig");
        if (config != null) {
            for (Iterator<String> it = config.keys(); it.hasNext(); ) {
                String k = it.next();
                live.put(k, config.get(k));
            }
        }
    }

    /** A viewer reads the room (GET live/EID): it is listed among the room's viewers. */
    static void enter(AppServer server, String uid, JSONObject live) throws Exception {
        if (uid.equals(live.optString("initiator")) || viewer(server, live.getString("eid"), uid) != null) return;
        JSONObject user = server.store.users.get(uid);
        server.store.list(VIEWERS).add(new JSONObject().put("eid", live.getString("eid")).put("uid", uid)
                .put("name", user != null ? user.optString("nickname", uid) : uid)
                .put("muteChat", false).put("ban", false).put("muteMic", false));
    }

    /**
     * live/EID/audiences?from=&count=[&withLinkFlag=true]: the viewers (each with its link);
     * live/EID/blocks?type=1|2|3&from=&count=: the viewers with chat muted, banned or mic muted;
     * PUT live/EID/block/UID?muteChat=|ban=|muteMic=: the moderator (the initiator) sets a viewer's
     * block, which the room hears (update-block); live/EID/link..., live/EID/links: the links
     * (link). Returns false for other paths.
     */
    static boolean room(AppServer.Call call, JSONObject live, String uid) throws Exception {
        String eid = live.getString("eid");
        String what = call.args.get(1);
        boolean moderator = uid.equals(live.optString("initiator"));
        if ("audiences".equals(what) || "blocks".equals(what)) {
            String flag = "audiences".equals(what) ? null
                    : new String[]{null, "muteChat", "ban", "muteMic"}[Math.max(0, Math.min(3, parseInt(call.param("type"), 0)))];
            if ("blocks".equals(what) && (flag == null || !moderator)) {
                call.reply(1, new JSONObject());
                return true;
            }
            List<JSONObject> all = new ArrayList<>();
            boolean links = "true".equals(call.param("withLinkFlag"));
            synchronized (call.server.store.list(VIEWERS)) {
                for (JSONObject v : call.server.store.list(VIEWERS)) {
                    if (!eid.equals(v.optString("eid")) || (flag != null && !v.optBoolean(flag))) continue;
                    JSONObject link = links ? link(call.server, eid, v.optString("uid")) : null;
                    all.add(link == null ? v : new JSONObject(v.toString()).put("link", link));
                }
            }
            int from = parseInt(call.param("from"), 0), count = parseInt(call.param("count"), 15);
            JSONArray elements = new JSONArray();
            for (int i = from; i < all.size() && i < from + count; i++) elements.put(all.get(i));
            call.reply(new JSONObject().put("from", from).put("total", all.size()).put("elements", elements));
            return true;
        }
        if ("block".equals(what) && call.args.size() > 2) {
            if (!moderator) {
                call.reply(1, new JSONObject());
                return true;
            }
            JSONObject viewer = viewer(call.server, eid, call.args.get(2));
            if (viewer == null) {
                call.reply(2, new JSONObject());
                return true;
            }
            JSONObject data = new JSONObject().put("audienceId", viewer.getString("uid"));
            for (String k : new String[]{"muteChat", "ban", "muteMic"}) {
                if (call.param(k) == null) continue;
                data.put(k, Boolean.parseBoolean(call.param(k)));
                viewer.put(k, data.getBoolean(k));
            }
            call.reply(new JSONObject());
            send(eid, "update-block", data, everyone(call.server, live, eid));
            return true;
        }
        if ("link".equals(what)) {
            link(call, live, uid, mods(live).contains(uid));
            return true;
        }
        if ("links".equals(what)) {
            if (!mods(live).contains(uid)) {
                call.reply(1, new JSONObject());
                return true;
            }
            List<JSONObject> all = new ArrayList<>();
            String type = call.param("type"), status = call.param("status");
            synchronized (call.server.store.list(LINKS)) {
                for (JSONObject k : call.server.store.list(LINKS)) {
                    if (eid.equals(k.optString("eid")) && (type == null || type.equals(k.optString("type")))
                            && (status == null || status.equals(k.optString("status")))) all.add(k);
                }
            }
            int from = parseInt(call.param("from"), 0), count = parseInt(call.param("count"), 15);
            JSONArray elements = new JSONArray();
            for (int i = from; i < all.size() && i < from + count; i++) elements.put(link(call.server, eid, all.get(i).getString("uid")));
            call.reply(new JSONObject().put("from", from).put("total", all.size()).put("elements", elements));
            return true;
        }
        return false;
    }

    /**
     * A viewer's links: POST live/EID/link?mode= applies (2: the room not started, 3: applied
     * already, 4: its application was refused), DELETE live/EID/link cancels it (2: none open),
     * PUT live/EID/link?status=1|2 answers an invitation (2: none open), PUT
     * live/EID/link/control?action=stop hangs up (2: not linked). A mod's: PUT
     * live/EID/link/UID?status=1|2 accepts or refuses an application (2: none open), POST
     * live/EID/link/UID?mode= invites (2: the room not started, 3: not a viewer or linked
     * already), PUT live/EID/link/UID/control?action=stop cuts (2: not a viewer); others get 1.
     * Each change is pushed: init-link to the mods, the others to the viewer and the mods.
     */
    private static void link(AppServer.Call call, JSONObject live, String uid, boolean mod) throws Exception {
        AppServer server = call.server;
        String eid = live.getString("eid");
        List<String> args = call.args;
        boolean control = "control".equals(args.get(args.size() - 1));
        // live/EID/link[/control] is the caller's own link, live/EID/link/UID[/control] viewer UID's
        String target = args.size() > (control ? 3 : 2) ? args.get(2) : null;
        if (target != null && !mod) {
            call.reply(1, new JSONObject());
            return;
        }
        String who = target != null ? target : uid;
        JSONObject viewer = viewer(server, eid, who), link = find(server, eid, who), changed = link;
        int status = link != null ? link.optInt("status") : -1, code = 0;
        String action;
        if (control) {
            // a mod cuts any viewer (in a meeting that puts it out), a viewer hangs up its link
            action = "stop-link";
            boolean linked = status == 1 || status == 4;
            if (!"stop".equals(call.param("action")) || viewer == null || (target == null && !linked)) code = 2;
            if (!linked) changed = null;
            status = 5;
        } else if ("POST".equals(call.method)) {
            action = target == null ? "init-link" : "invite-link";
            if (live.optInt("status") != 1) code = 2;
            else if (viewer == null || status == 0 || status == 1 || status == 4) code = 3;
            else if (target == null && status == 2 && link.optInt("type") == 0) code = 4;
            else {
                status = 0;
                changed = new JSONObject().put("eid", eid).put("uid", who).put("name", viewer.optString("name", who))
                        .put("type", target == null ? 0 : 1).put("mode", parseInt(call.param("mode"), 0))
                        .put("initiator", uid).put("initiatorName", name(server, uid)).put("createTime", System.currentTimeMillis());
                synchronized (server.store.list(LINKS)) {
                    server.store.list(LINKS).remove(link);
                    server.store.list(LINKS).add(changed);
                }
            }
        } else {
            // DELETE: the viewer cancels its application; PUT ?status=1|2: the viewer answers an
            // invitation, a mod an application
            action = "update-link";
            boolean cancel = "DELETE".equals(call.method);
            int answer = cancel ? 3 : parseInt(call.param("status"), 0);
            if (link == null || link.optInt("type") != (cancel || target != null ? 0 : 1) || status != 0 || answer < 1 || answer > 3) code = 2;
            status = answer;
        }
        if (code != 0) {
            call.reply(code, new JSONObject());
            return;
        }
        JSONObject me = new JSONObject().put("id", uid).put("name", name(server, uid));
        JSONObject data = new JSONObject().put("type", changed != null ? changed.optInt("type") : 0).put("status", status)
                .put("mode", changed != null ? changed.optInt("mode") : 0)
                .put("audience", new JSONObject().put("id", who).put("name", viewer != null ? viewer.optString("name", who) : who));
        if (changed != null) changed.put("status", status).put("modifyTime", System.currentTimeMillis());
        if ("invite-link".equals(action)) {
            data.put("initiator", me);
        } else if (!"init-link".equals(action)) {
            data.put("disposer", me);
            if (changed != null) changed.put("disposer", uid).put("disposerName", me.getString("name"));
        }
        call.reply(new JSONObject());
        Set<String> to = mods(live);
        if (!"init-link".equals(action)) to.add(who);
        send(eid, action, data, to);
    }

    /** the stored link of viewer uid in the room, or null */
    private static JSONObject find(AppServer server, String eid, String uid) {
        synchronized (server.store.list(LINKS)) {
            for (JSONObject k : server.store.list(LINKS)) {
                if (eid.equals(k.optString("eid")) && uid.equals(k.optString("uid"))) return k;
            }
        }
        return null;
    }

    /** the link of viewer uid as the room's lists give it, or null */
    private static JSONObject link(AppServer server, String eid, String uid) throws Exception {
        JSONObject k = find(server, eid, uid);
        if (k == null) return null;
        JSONObject out = new JSONObject(k.toString());
        out.remove("eid");
        return out;
    }

    private static String name(AppServer server, String uid) {
        JSONObject u = server.store.users.get(uid);
        return u != null ? u.optString("nickname", uid) : uid;
    }

    private static JSONObject viewer(AppServer server, String eid, String uid) {
        synchronized (server.store.list(VIEWERS)) {
            for (JSONObject v : server.store.list(VIEWERS)) {
                if (eid.equals(v.optString("eid")) && uid.equals(v.optString("uid"))) return v;
            }
        }
        return null;
    }

    private static int parseInt(String s, int otherwise) {
        try {
            return Integer.parseInt(s);
        } catch (Exception e) {
            return otherwise;
        }
    }

    /** every value of a repeated query key (name=a&name=b) */
    private static List<String> values(String rawQuery, String name) throws Exception {
        List<String> out = new ArrayList<>();
        if (rawQuery == null) return out;
        for (String kv : rawQuery.split("&")) {
            int i = kv.indexOf('=');
            if (i > 0 && name.equals(URLDecoder.decode(kv.substring(0, i), "UTF-8"))) {
                out.add(URLDecoder.decode(kv.substring(i + 1), "UTF-8"));
            }
        }
        return out;
    }
}
