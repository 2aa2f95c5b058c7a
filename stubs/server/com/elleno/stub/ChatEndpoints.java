// Part of the app server stand-in: the endpoints of part chat (see README.md), over
// ChatServer (memory) and ChatBroker (the message routing on the MQTT broker).
package com.elleno.stub;

import org.json.JSONObject;

import java.io.OutputStream;
import java.util.LinkedHashMap;
import java.util.Map;

public class ChatEndpoints {
    private static ChatServer chats;
    private static ChatBroker router;

    /** the chats, receipts, favourites and files of the running app server */
    public static ChatServer chats() {
        return chats;
    }

    /** the routing of chat messages on the broker */
    public static ChatBroker router() {
        return router;
    }

    private static void answer(AppServer.Call call, ChatServer.Reply reply) throws Exception {
        if (reply.status != 200) {
            call.status(reply.status, "");
        } else if (reply.body instanceof byte[]) {
            byte[] data = (byte[]) reply.body;
            call.replied = true;
            call.exchange.sendResponseHeaders(200, data.length);
            OutputStream os = call.exchange.getResponseBody();
            os.write(data);
            os.close();
        } else {
            call.reply(reply.body != null ? reply.body : new JSONObject());
        }
    }

    private static Map<String, String> params(AppServer.Call call) {
        Map<String, String> map = new LinkedHashMap<>(call.query);
        JSONObject json = call.json();
        for (java.util.Iterator<String> keys = json.keys(); keys.hasNext(); ) {
            String key = keys.next();
            map.put(key, String.valueOf(json.opt(key)));
        }
        if (call.body != null && !call.body.trim().startsWith("{")) {
            map.putAll(AppServer.Call.parseForm(call.body));
        }
        return map;
    }

    public static void install(final AppServer server) {
        chats = new ChatServer();
        chats.setNames(uid -> {
            JSONObject user = server.store.users.get(uid);
            return user != null ? user.optString("nickname", null) : null;
        });
        router = new ChatBroker(StubServers.broker(), chats);
        StubServers.broker().addInterceptHandler(router);
        chats.setBroker(router);

        server.on("chat.list", call -> {
            String uid = call.uid();
            if (uid == null) return;
            String since = call.param("lastModified");
            answer(call, chats.list(uid, since != null ? Long.parseLong(since) : 0));
        });
        server.on("chat.create", call -> {
            String uid = call.uid();
            if (uid == null) return;
            answer(call, chats.create(uid, params(call)));
        });
        server.on("chat.find", call -> {
            String uid = call.uid();
            if (uid == null) return;
            if (call.args.isEmpty()) {
                call.status(404, "");
                return;
            }
            answer(call, chats.find(uid, call.method, String.join("/", call.args), params(call), call.json()));
        });
        server.on("chat.face", call -> {
            String uid = call.uid();
            if (uid == null) return;
            answer(call, chats.face(uid, params(call)));
        });
        server.on("notice.receipts", call -> {
            String uid = call.uid();
            if (uid == null) return;
            answer(call, chats.receipts(uid, call.args.isEmpty() ? "" : call.args.get(0)));
        });
        server.on("speech.predict", call -> {
            if (call.uid() == null) return;
            answer(call, chats.predict(call.raw));
        });
        server.on("favorite.list", call -> {
            String uid = call.uid();
            if (uid == null) return;
            answer(call, chats.favorites(uid));
        });
        server.on("favorite.create", call -> {
            String uid = call.uid();
            if (uid == null) return;
            answer(call, chats.addFavorite(uid, call.json()));
        });
        server.on("favorite.delete", call -> {
            String uid = call.uid();
            if (uid == null) return;
            if (call.args.size() < 2) {
                call.status(404, "");
                return;
            }
            answer(call, chats.removeFavorite(uid, call.args.get(0), call.args.get(1)));
        });
        server.on("favorite.check", call -> {
            String uid = call.uid();
            if (uid == null) return;
            if (call.args.size() < 2) {
                call.status(404, "");
                return;
            }
            answer(call, chats.checkFavorite(uid, call.args.get(0), call.args.get(1)));
        });
        server.on("cdn", call -> {
            if (call.uid() == null) return;
            answer(call, chats.cdn(call.method, call.param("digest"), call.raw, call.header("Content-Type")));
        });
        server.on("cdn.file", call -> answer(call, chats.download(call.args.isEmpty() ? "" : call.args.get(0))));
    }
}
