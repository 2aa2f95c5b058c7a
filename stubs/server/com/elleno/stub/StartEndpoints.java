// Part of the app server stand-in: the endpoints of the start (device registration, version
// report, tokens, start ads, app revision, usage entries), and the feedback mail and board service
// (see README.md, part start).
package com.elleno.stub;

import org.json.JSONArray;
import org.json.JSONObject;

public class StartEndpoints {
    /** the newest app version the server offers: {code, name, url, msg}; null = none newer */
    public static volatile JSONObject release;

    public static void install(AppServer server) {
        AppServer.Store store = server.store;

        // POST /api/device?app=APP_ID {did, brand, model, ...}: one aid/uid per did
        server.on("device", call -> {
            JSONObject dev = call.json();
            String did = dev.optString("did", null);
            if (did == null || call.param("app") == null) {
                call.reply(1, new JSONObject().put("error", "did and app are required"));
                return;
            }
            JSONObject old = store.devices.get(did);
            if (old == null) {
                dev.put("aid", store.nextId("aid-"));
                dev.put("uid", store.nextId("uid-"));
                dev.put("app", call.param("app"));
                store.devices.put(did, dev);
                store.apps.put(dev.getString("aid"), did);
                store.users.put(dev.getString("uid"), new JSONObject().put("uid", dev.getString("uid")).put("device", did)
                        .put("modified", System.currentTimeMillis()));
                old = dev;
            }
            JSONObject out = new JSONObject().put("aid", old.getString("aid")).put("uid", old.getString("uid"));
            call.reply(store.issueToken(old.getString("uid"), old.getString("aid"), out));
        });

        // PUT /api/dev.update/AID {version, rtcModules, ...}
        server.on("dev.update", call -> {
            if (call.uid() == null) return;
            String did = call.args.isEmpty() ? null : store.apps.get(call.args.get(0));
            if (did == null) {
                call.reply(2, new JSONObject().put("error", "unknown aid"));
                return;
            }
            JSONObject dev = store.devices.get(did);
            JSONObject upd = call.json();
            for (java.util.Iterator<String> it = upd.keys(); it.hasNext(); ) {
                String k = it.next();
                dev.put(k, upd.get(k));
            }
            call.reply(new JSONObject());
        });

        // POST /api/token?grant_type=...: "client" (aid + device user), "refresh_token"
        // (user = refresh token); other grant types come from server.grants
        server.grants.put("client", call -> {
            String did = store.apps.get(String.valueOf(call.param("aid")));
            JSONObject dev = did != null ? store.devices.get(did) : null;
            if (dev == null || !dev.getString("uid").equals(call.param("user"))) {
                call.reply(3, new JSONObject().put("error", "unknown device user"));
                return;
            }
            call.reply(store.issueToken(dev.getString("uid"), dev.getString("aid"), new JSONObject()));
        });
        server.grants.put("refresh_token", call -> {
            AppServer.Store.Token rt = store.refreshTokens.get(String.valueOf(call.param("user")));
            if (rt == null || rt.expires <= System.currentTimeMillis()) {
                call.reply(3, new JSONObject().put("error", "refresh token invalid"));
                return;
            }
            JSONObject t = store.issueToken(rt.uid, rt.aid, new JSONObject());
            t.remove("refreshToken");
            t.remove("refreshTokenExpiresIn");
            call.reply(t);
        });
        server.on("token", call -> {
            AppServer.Handler grant = server.grants.get(String.valueOf(call.param("grant_type")));
            if (grant == null) call.reply(1, new JSONObject().put("error", "grant_type"));
            else grant.handle(call);
        });

        // GET /api/ad.start?screen=WIDTH: the start page's ads (none unless a test adds some)
        server.on("ad.start", call -> {
            JSONArray ads = new JSONArray();
            for (JSONObject ad : store.list("ads")) ads.put(ad);
            call.reply(new JSONObject().put("ads", ads).put("waitFor", true));
        });

        // GET /api/app.reviseAS/APP_ID?code=VERSION_CODE...: the newer release, or {}
        server.on("app.reviseAS", call -> {
            JSONObject r = release;
            int code = Integer.parseInt(call.param("code") != null ? call.param("code") : "0");
            call.reply(r != null && r.optInt("code") > code ? r : new JSONObject());
        });

        // POST /api/notice.entries?doctype=data_1203 [{s_event, ...}]: usage entries kept in
        // the list "entries"
        server.on("notice.entries", call -> {
            if (call.uid() == null) return;
            JSONArray arr = call.jsonArray();
            for (int i = 0; i < arr.length(); i++) {
                JSONObject e = arr.optJSONObject(i);
                if (e != null) store.list("entries").add(e.put("doctype", call.param("doctype")));
            }
            call.reply(new JSONObject().put("count", arr.length()));
        });

        // the feedback mail service (AssistUtil.sendMail, at the main setting service_url):
        // POST /cgi-bin/mail/send.txt?SUBJECT, the file as body; kept in the list "mails"
        // {id, subject, text} and answered with its id
        server.on("/cgi-bin/mail/send.txt", call -> {
            if (call.body == null || call.query.isEmpty()) {
                call.status(400, "subject and file are required");
                return;
            }
            JSONObject mail = new JSONObject().put("id", store.nextId("mail-"))
                    .put("subject", call.query.keySet().iterator().next()).put("text", call.body);
            store.list("mails").add(mail);
            call.reply(mail.getString("id"));
        });
        // the board (AssistUtil.mapBoard / delBoard): GET /cgi-bin/user/cache/OP.txt?KEY, a value
        // per key in the list "board" {key, value}: map gives it (made on the first map), pop gives
        // it and drops it, del drops it ("done")
        for (String op : new String[]{"map", "pop", "del"}) {
            server.on("/cgi-bin/user/cache/" + op + ".txt", call -> {
                String key = call.query.isEmpty() ? null : call.query.keySet().iterator().next();
                JSONObject entry = null;
                for (JSONObject e : store.list("board")) if (e.getString("key").equals(key)) entry = e;
                if ("map".equals(op) && entry == null && key != null) {
                    entry = new JSONObject().put("key", key).put("value", store.nextId("board-"));
                    store.list("board").add(entry);
                }
                if (entry == null) {
                    call.status(404, "none");
                    return;
                }
                if (!"map".equals(op)) store.list("board").remove(entry);
                call.reply("del".equals(op) ? "done" : entry.getString("value"));
            });
        }
    }
}
