// Part of the app server stand-in: the rooms of live events beside "live" (CallsEndpoints): a
// room's record follows its calendar event, the viewers of a room (the accounts that read it),
// their blocks (mute chat, ban, mute mic), and the users' reports ("cust.advice").
package com.elleno.stub;

import org.json.JSONArray;
import org.json.JSONObject;

import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class LiveEndpoints {
    /** store list of the rooms' viewers: {eid, uid, name, muteChat, ban, muteMic} */
    public static final String VIEWERS = "live-viewers";
    /** store list of the reports and advices sent with cust.advice */
    public static final String ADVICES = "advices";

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
     * live/EID/audiences?from=&count=: the viewers; live/EID/blocks?type=1|2|3&from=&count=: the
     * viewers with chat muted, banned or mic muted; PUT live/EID/block/UID?muteChat=|ban=|muteMic=:
     * the moderator (the initiator) sets a viewer's block. Returns false for other paths.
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
            synchronized (call.server.store.list(VIEWERS)) {
                for (JSONObject v : call.server.store.list(VIEWERS)) {
                    if (eid.equals(v.optString("eid")) && (flag == null || v.optBoolean(flag))) all.add(v);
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
            for (String k : new String[]{"muteChat", "ban", "muteMic"}) {
                if (call.param(k) != null) viewer.put(k, Boolean.parseBoolean(call.param(k)));
            }
            call.reply(new JSONObject());
            return true;
        }
        return false;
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
