/*
 * ChatEndpoints passes each request's uid and parameters to one public method here, which works on
 * the in-memory maps and returns a Reply of status and body. The same object serves ChatBroker as
 * its Directory, and pushMembers sends group join and leave lines through Pushes. Every change
 * stamps modified (and membersModified for member changes) from now(), so list returns only the
 * chats changed since a client's lastModified. A user who leaves moves from members to left, so
 * the chat stays in their list with status 0 while members() no longer routes to them. CDN files
 * are keyed by the lowercase SHA-1 digest plus an extension taken from the MIME type, and download
 * serves them back by that name.
 */
package com.elleno.stub;

import org.json.JSONArray;
import org.json.JSONObject;

import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Stand-in for the chat side of the app server, in memory: chats and their members ("chat.list",
 * "chat.create", "chat.find", "chat.face"), the receipt member lists ("notice.receipts"), the
 * favourites ("favorite.*"), the CDN ("cdn" and its downloads) and the speech recognition
 * ("speech.predict", an engine: it answers a fixed text). What is created is listed, what is
 * posted is kept; nothing is persisted. A group's members who join or leave are told in it, by the
 * server's own line (pushMembers).
 */
public class ChatServer implements ChatBroker.Directory {
    public static final int TYPE_PRIVATE = 0;
    public static final int TYPE_GROUP = 1;
    /** Where the CDN's files are, relative to the cdnUrl (the app server's base). */
    public static final String FILES = "api/cdn.file/";

    /** A chat as the server keeps it. */
    public static class Chat {
        public final String id;
        public final int type;
        public final List<String> members = Collections.synchronizedList(new ArrayList<String>());
        /** users who left it: the list still names it to them, as gone (status 0) */
        public final List<String> left = Collections.synchronizedList(new ArrayList<String>());
        public String owner;
        public String title;
        public String notice;
        public String nonce;
        /** the members who stick it to the top of their list, and who mute it */
        public final List<String> top = Collections.synchronizedList(new ArrayList<String>());
        public final List<String> quiet = Collections.synchronizedList(new ArrayList<String>());
        public int status = 1;
        public long modified;
        public long membersModified;

        Chat(String id, int type) {
            this.id = id;
            this.type = type;
            this.modified = System.currentTimeMillis();
            this.membersModified = modified;
        }
    }

    /** A response: HTTP status and JSON (or raw bytes) body. */
    public static class Reply {
        public final int status;
        public final Object body;

        public Reply(int status, Object body) {
            this.status = status;
            this.body = body;
        }
    }

    /** Nickname of a user, for the member lists; the account side of the server gives it. */
    public interface Names {
        String nickname(String uid);
    }

    private final Map<String, Chat> chats = new ConcurrentHashMap<>();
    private final Map<String, String> faces = new ConcurrentHashMap<>(); // nonce => channel id
    private final Map<String, List<JSONObject>> favorites = new ConcurrentHashMap<>();
    private final Map<String, byte[]> files = new ConcurrentHashMap<>(); // cdn name => content
    private ChatBroker broker;
    private Names names;
    private long clock;

    public void setBroker(ChatBroker broker) {
        this.broker = broker;
    }

    public void setNames(Names names) {
        this.names = names;
    }

    private synchronized long now() {
        // strictly increasing, so "modified since" never misses a change made in the same ms
        clock = Math.max(clock + 1, System.currentTimeMillis());
        return clock;
    }

    @Override
    public List<String> members(String chatId) {
        Chat chat = chats.get(chatId);
        return chat != null && chat.status == 1 ? new ArrayList<>(chat.members) : null;
    }

    public Chat chat(String chatId) {
        return chats.get(chatId);
    }

    /** Creates a chat of the given members; a private chat of two users exists only once. */
    public Chat createChat(int type, String owner, List<String> members) {
        List<String> all = new ArrayList<>();
        all.add(owner);
        for (String uid : members) {
            if (!uid.isEmpty() && !all.contains(uid)) all.add(uid);
        }
        if (type == TYPE_PRIVATE) {
            if (all.size() != 2) return null;
            for (Chat chat : chats.values()) {
                if (chat.type == TYPE_PRIVATE && chat.status == 1 && chat.members.containsAll(all)) return chat;
            }
        }
        Chat chat = new Chat(UUID.randomUUID().toString(), type);
        chat.owner = owner;
        chat.members.addAll(all);
        chat.modified = chat.membersModified = now();
        chats.put(chat.id, chat);
        return chat;
    }

    private String nickname(String uid) {
        String name = names != null ? names.nickname(uid) : null;
        return name != null ? name : uid;
    }

    private JSONObject user(String uid) throws Exception {
        return new JSONObject().put("uid", uid).put("nickname", nickname(uid));
    }

    private JSONObject row(Chat chat, String uid) throws Exception {
        JSONObject row = new JSONObject()
                .put("id", chat.id).put("type", chat.type).put("status", chat.left.contains(uid) ? 0 : chat.status)
                .put("modified", chat.modified).put("membersModified", chat.membersModified)
                .put("top", chat.top.contains(uid)).put("quiet", chat.quiet.contains(uid)).put("admin", uid.equals(chat.owner))
                .put("avatarType", 0).put("openFlag", 0).put("extFlag", 0);
        if (chat.title != null) row.put("title", chat.title);
        if (chat.notice != null) row.put("notice", chat.notice);
        if (chat.type == TYPE_PRIVATE) {
            for (String member : chat.members) {
                if (!member.equals(uid)) {
                    row.put("peerUid", member);
                    row.put("manifest", user(member));
                }
            }
        } else {
            row.put("manifest", new JSONObject().put("owner", chat.owner));
        }
        return row;
    }

    private JSONObject detail(Chat chat, String uid) throws Exception {
        JSONObject data = row(chat, uid);
        JSONArray member = new JSONArray();
        for (String m : new ArrayList<>(chat.members)) {
            if (!m.equals(uid)) member.put(user(m));
        }
        data.put("member", member);
        return data;
    }

    /** "chat.list": the chats of uid changed after lastModified. */
    public Reply list(String uid, long lastModified) throws Exception {
        JSONArray list = new JSONArray();
        for (Chat chat : chats.values()) {
            if ((chat.members.contains(uid) || chat.left.contains(uid)) && chat.modified > lastModified) {
                list.put(row(chat, uid));
            }
        }
        return new Reply(200, new JSONObject().put("chat", list));
    }

    /** "chat.create": chatType and members (comma list); with chatId and nonce, joins a face group. */
    public Reply create(String uid, Map<String, String> params) throws Exception {
        int type = Integer.parseInt(orDefault(params.get("chatType"), "0"));
        String chatId = params.get("chatId");
        Chat chat;
        if (chatId != null && params.get("nonce") != null) {
            chat = chats.get(chatId);
            if (chat == null || !params.get("nonce").equals(chat.nonce)) return new Reply(404, null);
            if (!chat.members.contains(uid)) {
                chat.members.add(uid);
                chat.left.remove(uid);
                chat.modified = chat.membersModified = now();
                pushMembers(chat, 1, uid, Collections.singletonList(uid));
            }
        } else {
            List<String> members = new ArrayList<>();
            for (String m : orDefault(params.get("members"), "").split(",")) members.add(m.trim());
            chat = createChat(type, uid, members);
            if (chat == null) return new Reply(400, null);
            if (params.get("title") != null) chat.title = params.get("title");
            pushMembers(chat, 1, uid, new ArrayList<>(chat.members));
        }
        return new Reply(200, new JSONObject().put("chatId", chat.id));
    }

    /**
     * "chat.find": GET {id} gives the chat with its members, PUT {id} changes its settings, DELETE
     * {id} leaves it, POST/DELETE {id}/member adds/removes members, PUT/GET {id}/meeting mark a meeting.
     */
    public Reply find(String uid, String method, String path, Map<String, String> params, JSONObject body) throws Exception {
        String[] parts = path.split("/");
        Chat chat = chats.get(parts[0]);
        if (chat == null || !chat.members.contains(uid)) return new Reply(404, null);
        if (parts.length > 1 && "member".equals(parts[1])) {
            List<String> changed = new ArrayList<>();
            if ("POST".equals(method)) {
                for (String m : orDefault(params.get("members"), "").split(",")) {
                    if (!m.isEmpty() && !chat.members.contains(m) && chat.members.add(m)) changed.add(m);
                    chat.left.remove(m);
                }
                chat.modified = chat.membersModified = now();
                pushMembers(chat, 1, uid, changed);
            } else if ("DELETE".equals(method)) {
                for (String m : orDefault(params.get("members"), "").split(",")) {
                    if (chat.members.remove(m) && chat.left.add(m)) changed.add(m);
                }
                chat.modified = chat.membersModified = now();
                pushMembers(chat, 2, uid, changed);
            }
            return new Reply(200, new JSONObject());
        }
        if (parts.length > 1 && "meeting".equals(parts[1])) {
            return new Reply(200, new JSONObject().put("chatId", chat.id).put("status", 0));
        }
        switch (method) {
            case "PUT":
                if (body != null) {
                    if (body.has("title")) chat.title = body.optString("title");
                    if (body.has("notice")) chat.notice = body.optString("notice");
                    if (body.has("top")) keep(chat.top, uid, body.optBoolean("top"));
                    if (body.has("quiet")) keep(chat.quiet, uid, body.optBoolean("quiet"));
                }
                chat.modified = now();
                return new Reply(200, new JSONObject());
            case "DELETE":
                chat.members.remove(uid);
                chat.left.add(uid);
                if (chat.type == TYPE_PRIVATE || chat.members.isEmpty()) chat.status = 0;
                chat.modified = chat.membersModified = now();
                pushMembers(chat, 2, uid, Collections.singletonList(uid));
                return new Reply(200, new JSONObject());
            default:
                return new Reply(200, detail(chat, uid));
        }
    }

    /**
     * The server's line on a group's members (ctype 1000 in the chat, from the initiator): extras
     * {event 1, initiator, member: those who joined} as ChatHandler.getGroupInvite reads them, or
     * {event 2, member: those who left} (without an initiator, which the app would read as a join);
     * content says it in words too. It goes to the members and to those who left.
     */
    private void pushMembers(Chat chat, int event, String initiator, List<String> changed) throws Exception {
        if (chat.type != TYPE_GROUP || changed.isEmpty()) return;
        JSONArray member = new JSONArray();
        StringBuilder names = new StringBuilder();
        for (String m : changed) {
            member.put(user(m));
            if (event == 2 || !m.equals(initiator)) names.append(names.length() > 0 ? "、" : "").append(nickname(m));
        }
        JSONObject extras = new JSONObject().put("event", event).put("member", member);
        String content;
        if (event == 1) {
            extras.put("initiator", user(initiator));
            content = nickname(initiator) + (names.length() > 0 ? "邀请" + names : "") + " 加入聊天";
        } else {
            content = names + " 退出聊天";
        }
        List<String> to = new ArrayList<>(chat.members);
        if (event == 2) to.addAll(changed);
        Pushes.send(Pushes.CHAT, chat.id, new JSONObject().put("from", initiator).put("ctype", 1000)
                .put("content", content).put("extras", extras), to);
    }

    private static void keep(List<String> list, String uid, boolean on) {
        list.remove(uid);
        if (on) list.add(uid);
    }

    /** "chat.face": the group channel of a 4-digit code, made by the first one to ask for it. */
    public Reply face(String uid, Map<String, String> params) throws Exception {
        String nonce = params.get("nonce");
        if (nonce == null || !nonce.matches("\\d{4}")) return new Reply(400, null);
        String id = faces.get(nonce);
        Chat chat = id != null ? chats.get(id) : null;
        if (chat == null) {
            chat = new Chat(UUID.randomUUID().toString(), TYPE_GROUP);
            chat.owner = uid;
            chat.nonce = nonce;
            chat.status = 1;
            chat.modified = chat.membersModified = now();
            chats.put(chat.id, chat);
            faces.put(nonce, chat.id);
        }
        return new Reply(200, new JSONObject().put("id", chat.id).put("nonce", nonce));
    }

    /** "notice.receipts": who is to read a message, the chat's members but its sender. */
    public Reply receipts(String uid, String cid) throws Exception {
        String chatId = broker != null ? broker.chatOfMessage(cid) : null;
        List<String> members = chatId != null ? members(chatId) : null;
        if (members == null) return new Reply(404, null);
        JSONArray list = new JSONArray();
        for (String m : members) {
            if (!m.equals(uid)) list.put(m);
        }
        return new Reply(200, list);
    }

    /** "speech.predict": the recognition engine is not here; a voice file gets a fixed text. */
    public Reply predict(byte[] audio) throws Exception {
        if (audio == null || audio.length == 0) return new Reply(400, null);
        return new Reply(200, new JSONObject().put("text", "语音转换的文字"));
    }

    /** "favorite.list": the favourites of uid, newest first. */
    public Reply favorites(String uid) throws Exception {
        JSONArray list = new JSONArray();
        List<JSONObject> items = favorites.get(uid);
        if (items != null) {
            synchronized (items) {
                for (int i = items.size() - 1; i >= 0; i--) list.put(items.get(i));
            }
        }
        return new Reply(200, list);
    }

    private JSONObject findFavorite(String uid, String ctype, String cid) {
        List<JSONObject> items = favorites.get(uid);
        if (items == null) return null;
        synchronized (items) {
            for (JSONObject item : items) {
                if (ctype.equals(item.optString("ctype")) && cid.equals(item.optString("cid"))) return item;
            }
        }
        return null;
    }

    /** "favorite.create": keeps the item (ctype, cid and what else it carries) once. */
    public Reply addFavorite(String uid, JSONObject item) throws Exception {
        if (item == null || !item.has("ctype") || !item.has("cid")) return new Reply(400, null);
        if (findFavorite(uid, item.optString("ctype"), item.optString("cid")) != null) return new Reply(409, null);
        item.put("created", now());
        favorites.computeIfAbsent(uid, k -> Collections.synchronizedList(new ArrayList<JSONObject>())).add(item);
        return new Reply(200, new JSONObject());
    }

    /** "favorite.delete": {ctype}/{cid}. */
    public Reply removeFavorite(String uid, String ctype, String cid) {
        JSONObject item = findFavorite(uid, ctype, cid);
        if (item == null) return new Reply(404, null);
        favorites.get(uid).remove(item);
        return new Reply(200, null);
    }

    /** "favorite.check": {ctype}/{cid}. */
    public Reply checkFavorite(String uid, String ctype, String cid) throws Exception {
        return new Reply(200, new JSONObject().put("exist", findFavorite(uid, ctype, cid) != null));
    }

    /**
     * "cdn": GET with the digest tells whether the file is there, POST with the digest stores the
     * body. The url is relative to the cdnUrl; the small picture ("-s" before the extension) is
     * the same file.
     */
    public Reply cdn(String method, String digest, byte[] body, String mime) throws Exception {
        if (digest == null) return new Reply(400, null);
        String name = digest.toLowerCase() + extension(mime);
        if ("POST".equals(method)) {
            if (body == null || !digest.equalsIgnoreCase(sha1(body))) return new Reply(400, null);
            files.put(name, body);
        } else {
            name = null;
            for (String known : files.keySet()) {
                if (known.startsWith(digest.toLowerCase())) name = known;
            }
            if (name == null) return new Reply(404, null);
        }
        return new Reply(200, new JSONObject().put("url", FILES + name).put("cid", digest.toLowerCase())
                .put("size", files.get(name).length));
    }

    /** A download from the CDN: the file's name, or its small form. */
    public Reply download(String name) {
        byte[] data = files.get(name);
        if (data == null) data = files.get(name.replace("-s.", "."));
        return data != null ? new Reply(200, data) : new Reply(404, null);
    }

    private static String extension(String mime) {
        if (mime == null) return "";
        Map<String, String> known = new LinkedHashMap<>();
        known.put("image/jpeg", ".jpg");
        known.put("image/png", ".png");
        known.put("image/gif", ".gif");
        known.put("video/mp4", ".mp4");
        known.put("audio/amr", ".amr");
        known.put("audio/mp4", ".m4a");
        known.put("application/pdf", ".pdf");
        known.put("text/plain", ".txt");
        String ext = known.get(mime.split(";")[0].trim());
        return ext != null ? ext : "";
    }

    static String sha1(byte[] data) throws Exception {
        byte[] digest = MessageDigest.getInstance("SHA-1").digest(data);
        StringBuilder hex = new StringBuilder();
        for (byte b : digest) hex.append(String.format("%02x", b & 0xff));
        return hex.toString();
    }

    private static String orDefault(String value, String fallback) {
        return value != null ? value : fallback;
    }
}
