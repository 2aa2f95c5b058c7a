package com.elleno.onetalk.chat;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.widget.TextView;

import com.elleno.app.CoreActivity;
import com.elleno.mqtt.MqttUtil;
import com.elleno.onetalk.app.ydyj.ChatActivity;
import com.elleno.onetalk.data.CoreInfo;
import com.elleno.onetalk.pages.Started;
import com.elleno.onetalk.util.RtcUtil;
import com.elleno.social.NoticeUtil;
import com.elleno.social.chat.ChatUtil;
import com.elleno.start.EngineWebView;
import com.elleno.start.Launcher;
import com.elleno.stub.CallsEndpoints;
import com.elleno.stub.ChatEndpoints;
import com.elleno.stub.ChatServer;
import com.elleno.stub.StubServers;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.LooperMode;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;

/**
 * The chat jobs from the start: the app is launched, the user agrees to the privacy terms,
 * registers and logs in through the bridge, and user.verify starts the MQTT client; then the chat
 * handlers are called as the page script calls them, and the chat room is opened by name as the
 * page script opens it. The other users are accounts on the server whose side a plain MQTT client
 * plays, in the code's protocol.
 */
@RunWith(RobolectricTestRunner.class)
@LooperMode(LooperMode.Mode.PAUSED)
@Config(shadows = EngineWebView.class)
public class ChatFromStartTest {
    private static final long T = 15000;
    private Launcher l;
    private final List<PeerClient> peers = new ArrayList<>();
    private String me;

    @After
    public void tearDown() throws Exception {
        // as user.clear ends a session (the clients are process-wide)
        MqttUtil.release();
        RtcUtil.release();
        for (PeerClient peer : peers) peer.close();
    }

    /** launched, consent given, main view shown, mobile registered and logged in, user.verify run */
    private void start(String mobile) throws Exception {
        l = Started.loggedIn(Started.atServers(Started.started(new Launcher())), mobile);
        CoreInfo info = (CoreInfo) ((CoreActivity) l.main).getSetting();
        me = info.getUid();
        assertNotNull(l.ajwx("user.verify", "{}", T));
        assertTrue("user.verify starts the MQTT client", l.until(MqttUtil::isConnected, T));
    }

    /** an account on the server, logged in on its own device: a plain MQTT client */
    private PeerClient peer(String uid, String name) throws Exception {
        l.server.store.users.put(uid, new JSONObject().put("uid", uid).put("nickname", name).put("regStatus", 1));
        String token = l.server.store.issueToken(uid, new JSONObject()).getString("accessToken");
        PeerClient peer = new PeerClient(StubServers.mqttUrl(), uid, token);
        peers.add(peer);
        return peer;
    }

    /** the next payload the peer gets, while the app runs */
    private byte[] receive(PeerClient peer) throws Exception {
        final byte[][] got = {null};
        l.until(() -> (got[0] = peer.next(0)) != null, T);
        return got[0];
    }

    private static List<String> texts(View root) {
        List<String> out = new ArrayList<>();
        for (View v : Launcher.find(root, TextView.class, new ArrayList<View>())) {
            out.add(((TextView) v).getText().toString());
        }
        return out;
    }

    private List<String> roomTexts() {
        return texts(l.main.getWindow().getDecorView());
    }

    private static File file(Context context, String name, byte[] data) throws Exception {
        File file = new File(context.getCacheDir(), name);
        try (FileOutputStream out = new FileOutputStream(file)) {
            out.write(data);
        }
        return file;
    }

    /** the user picks a file in the extension panel's file chooser (the system picker answers) */
    private void pickFile(File file) throws Exception {
        assertTrue(l.click("btn_ext"));
        View item = null;
        for (View v : Launcher.find(l.main.getWindow().getDecorView(), TextView.class, new ArrayList<View>())) {
            if ("文件".equals(((TextView) v).getText().toString())) item = (View) v.getParent();
        }
        assertNotNull("the extension panel offers files", item);
        item.performClick();
        l.step(50);
        Intent chooser = l.started.remove(l.started.size() - 1);
        assertEquals(Intent.ACTION_GET_CONTENT, chooser.getAction());
        shadowOf(l.main).receiveResult(chooser, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(file)));
        l.step(50);
    }

    /** The chat, speech and favourite handlers of the page script, on two chats and two favourites */
    @Test
    public void chatAndFavoriteHandlers() throws Exception {
        start("13900000011");
        peer("u-chat-a", "Alice");
        peer("u-chat-b", "Bob");

        String privateId = new JSONArray(l.ajwx("chat.createIfNotExist", "{\"uid\":\"u-chat-a\"}", T)).getString(0);
        assertEquals("the private chat is made once", "[\"" + privateId + "\"]",
                l.ajwx("chat.createIfNotExist", "{\"uid\":\"u-chat-a\"}", T));
        JSONObject group = new JSONObject(l.ajwx("chat.create", "{\"chatType\":1,\"members\":\"u-chat-a,u-chat-b\",\"title\":\"值班组\"}", T));
        String groupId = group.getString("chat_id");

        JSONArray list = new JSONArray(l.ajwx("chat.list", "{\"check\":true}", T));
        assertEquals(2, list.length());
        assertEquals(groupId, new JSONObject(l.ajwx("chat.find", "{\"chat_id\":\"" + groupId + "\"}", T)).getString("chat_id"));
        assertEquals(privateId, new JSONObject(l.ajwx("chat.find", "{\"uid\":\"u-chat-a\"}", T)).getString("chat_id"));
        assertEquals("the others", 2, new JSONArray(l.ajwx("chat.members", "{\"chat_id\":\"" + groupId + "\",\"check\":true}", T)).length());
        assertEquals("[0]", l.ajwx("chat.config", "{\"chat_id\":\"" + groupId + "\",\"title\":\"夜班组\"}", T));
        assertEquals("夜班组", ChatEndpoints.chats().chat(groupId).title);

        // a face-to-face group by a 4-digit code; a code of another length is refused
        JSONObject face = new JSONObject(l.ajwx("chat.face", "{\"nonce\":\"2468\"}", T));
        assertEquals("2468", face.getString("nonce"));
        assertEquals("null", l.ajwx("chat.face", "{\"nonce\":\"24\"}", T));

        assertEquals("[0]", l.ajwx("chat.delete", "{\"chat_id\":\"" + groupId + "\"}", T));
        assertEquals(1, new JSONArray(l.ajwx("chat.list", "{\"check\":true}", T)).length());

        // a voice message's words from the server's speech recognition; an empty file is refused
        File voice = file(l.main, "voice.amr", "#!AMR\n voice".getBytes("UTF-8"));
        assertEquals("语音转换的文字", new JSONObject(l.ajwx("chat.predict", "{\"path\":\"" + voice.getAbsolutePath() + "\"}", T)).getString("text"));
        File silent = file(l.main, "silent.amr", new byte[0]);
        assertEquals("null", l.ajwx("chat.predict", "{\"path\":\"" + silent.getAbsolutePath() + "\"}", T));

        // favourites: two kept, one taken back
        assertEquals("[0]", l.ajwx("favorite.create", "{\"ctype\":0,\"cid\":\"c-1\",\"content\":\"集合地点\"}", T));
        assertEquals("[0]", l.ajwx("favorite.create", "{\"ctype\":4,\"cid\":\"c-2\",\"content\":\"预案.pdf\"}", T));
        assertEquals(2, new JSONArray(l.ajwx("favorite.list", "{}", T)).length());
        assertTrue(new JSONObject(l.ajwx("favorite.check", "{\"ctype\":0,\"cid\":\"c-1\"}", T)).getBoolean("exist"));
        assertEquals("[0]", l.ajwx("favorite.delete", "{\"ctype\":0,\"cid\":\"c-1\"}", T));
        JSONArray favorites = new JSONArray(l.ajwx("favorite.list", "{}", T));
        assertEquals(1, favorites.length());
        assertEquals("c-2", favorites.getJSONObject(0).getString("cid"));
    }

    /**
     * The room opened by name with a user makes the chat; text, a picture and a file go to
     * the peer through ChatHandler and MQTT (the attachments through the CDN); an empty text is not
     * sent; the peer's replies are stored, raise the badge and a notification and show in the room;
     * the peer's receipt counts on our message; the peer's recall replaces its message.
     */
    @Test
    public void chatRoomSendsAndReceives() throws Exception {
        start("13900000012");
        PeerClient peer = peer("u-chat-peer", "Peer");
        shadowOf(Launcher.app()).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE,
                Manifest.permission.WRITE_EXTERNAL_STORAGE);
        assertEquals("[1]", l.ajwx("open", "{\"key\":\"AuxiChattingPage\",\"intent\":\"ChatActivity\",\"extra\":{\"uid\":\"u-chat-peer\"}}", T));
        assertTrue(l.until(() -> "ChatActivity".equals(l.main.getClass().getSimpleName()) && l.byId("et_input") != null, T));
        String chatId = ((ChatActivity) l.main).getChatId();
        assertNotNull("the room made the chat", chatId);

        // an empty text is not sent
        assertTrue(l.type("et_input", ""));
        l.click("btn_send");
        l.step(500);
        assertNull(peer.next(0));

        assertTrue(l.type("et_input", "hello peer"));
        assertTrue(l.click("btn_send"));
        byte[] text = receive(peer);
        assertNotNull("the peer gets the text", text);
        assertEquals(chatId, new String(text, 25, 36, "UTF-8").trim());
        JSONObject json = PeerClient.json(text);
        assertEquals(me, json.getString("from"));
        assertEquals("hello peer", json.getString("content"));
        assertEquals("a private chat asks for a read receipt", 1, json.getInt("ack"));
        String mine = PeerClient.hex(text, 1, 16);
        assertTrue(l.until(() -> ChatUtil.find(me, mine) != null && ChatUtil.find(me, mine).getInt("status") > 0, T));
        assertTrue(roomTexts().contains("hello peer"));

        // a picture and a file, picked in the extension panel, go up to the CDN and out as messages
        java.io.ByteArrayOutputStream picture = new java.io.ByteArrayOutputStream();
        android.graphics.Bitmap.createBitmap(32, 24, android.graphics.Bitmap.Config.ARGB_8888)
                .compress(android.graphics.Bitmap.CompressFormat.PNG, 100, picture);
        File png = file(l.main, "photo.png", picture.toByteArray());
        pickFile(png);
        JSONObject image = PeerClient.json(receive(peer));
        assertEquals(1, image.getInt("ctype"));
        File pdf = file(l.main, "plan.pdf", "%PDF-1.4 plan".getBytes("UTF-8"));
        pickFile(pdf);
        JSONObject doc = PeerClient.json(receive(peer));
        assertEquals("plan.pdf", doc.getString("content"));
        String url = doc.getJSONObject("extras").getString("url");
        assertEquals("%PDF-1.4 plan", new String((byte[]) ChatEndpoints.chats().download(url.substring(url.lastIndexOf('/') + 1)).body, "UTF-8"));

        // the peer answers while the room shows: stored, shown in the room
        String reply = peer.send(chatId, new JSONObject().put("ctype", 0).put("content", "hi back").put("ack", 1));
        assertTrue(l.until(() -> roomTexts().contains("hi back"), T));
        assertEquals("u-chat-peer", ChatUtil.find(me, reply).getString("from_uid"));

        // the peer's receipt on our text counts on it
        peer.system("user/u-chat-peer," + me, new JSONObject().put("from", "u-chat-peer").put("ctype", 130)
                .put("origin_cid", mine).put("topic", chatId).put("ack_type", 1).put("ack_time", System.currentTimeMillis()));
        assertTrue("the receipt counts", l.until(() -> ChatUtil.find(me, mine).optInt("ack_num") == 1, T));

        // the peer recalls its answer: replaced in the store and in the room
        peer.recall(chatId, reply, new JSONObject().put("ctype", 0).put("content", "hi back"));
        assertTrue(l.until(() -> !roomTexts().contains("hi back"), T));
        assertEquals(13, ChatUtil.find(me, reply).getInt("ctype"));

        // the user leaves the app; the peer's next message is stored unread, raises the badge and
        // a notification, and shows in the room when the user comes back
        android.app.Instrumentation user = androidx.test.platform.app.InstrumentationRegistry.getInstrumentation();
        user.callActivityOnPause(l.main);
        user.callActivityOnStop(l.main);
        int badge = NoticeUtil.getBadge();
        String later = peer.send(chatId, new JSONObject().put("ctype", 0).put("content", "are you there").put("ack", 1));
        assertTrue(l.until(() -> ChatUtil.find(me, later) != null, T));
        assertEquals("unread", 1, ChatUtil.find(me, later).getInt("status"));
        NotificationManager nm = (NotificationManager) Launcher.app().getSystemService(Context.NOTIFICATION_SERVICE);
        assertTrue(l.until(() -> !shadowOf(nm).getAllNotifications().isEmpty(), T));
        assertEquals(badge + 1, NoticeUtil.getBadge());
        user.callActivityOnRestart(l.main);
        user.callActivityOnStart(l.main);
        user.callActivityOnResume(l.main);
        assertTrue(l.until(() -> roomTexts().contains("are you there"), T));
    }

    /** the activity on top now shows: the user came back to it */
    private void backTo(Activity activity) {
        l.main = activity;
        androidx.test.platform.app.InstrumentationRegistry.getInstrumentation().callActivityOnResume(activity);
        l.step(50);
    }

    /** a group of the members (comma list) opened by name as FixUtil.openChatting opens it; its title bar opens the details */
    private String group(String title, String members) throws Exception {
        String id = new JSONObject(l.ajwx("chat.create", "{\"chatType\":1,\"members\":\"" + members + "\",\"title\":\"" + title + "\"}", T)).getString("chat_id");
        assertEquals("[1]", l.ajwx("open", "{\"key\":\"AuxiChattingPage\",\"intent\":\"ChatActivity\",\"extra\":{\"head\":{\"key\":\"AuxiTitleBarT2\","
                + "\"entry\":\"onClickMembers\",\"button\":\"navi_friends\",\"text\":\"聊天\"},\"chat_id\":\"" + id + "\"}}", T));
        assertTrue(l.until(() -> l.main instanceof ChatActivity && l.byId("et_input") != null, T));
        return id;
    }

    /** the room's details, opened from its title bar */
    private void details() throws Exception {
        final Activity room = l.main;
        assertTrue(l.click("title_bar_t2_btn2"));
        assertTrue(l.until(() -> l.main != room && l.byId("iv_switch_stick") != null, T));
    }

    /** the text view showing text in the main window, or null */
    private TextView shown(String text) {
        for (View v : Launcher.find(l.main.getWindow().getDecorView(), TextView.class, new ArrayList<View>())) {
            if (text.equals(((TextView) v).getText().toString())) return (TextView) v;
        }
        return null;
    }

    /** the next message from the user that the peer gets (its own copies and the server's lines, ctype 1000, passed over) */
    private JSONObject fromMe(PeerClient peer) throws Exception {
        final JSONObject[] got = {null};
        assertTrue(l.until(() -> {
            byte[] p = peer.next(0);
            if (p != null && me.equals(PeerClient.json(p).optString("from")) && PeerClient.json(p).optInt("ctype") != 1000) got[0] = PeerClient.json(p);
            return got[0] != null;
        }, T));
        return got[0];
    }

    /** the user picks the item of the menu a long press on the view opens */
    private void longPressMenu(View view, String item) throws Exception {
        long t = android.os.SystemClock.uptimeMillis();
        view.dispatchTouchEvent(android.view.MotionEvent.obtain(t, t, android.view.MotionEvent.ACTION_DOWN, 5, 5, 0));
        assertTrue(l.until(() -> shown(item) != null, T));
        view.dispatchTouchEvent(android.view.MotionEvent.obtain(t, t + 900, android.view.MotionEvent.ACTION_UP, 5, 5, 0));
        shown(item).performClick();
        assertTrue("the menu closes", l.until(() -> shown(item) == null, T));
    }

    /** the view around v with the id (the part of a row that takes the taps), or null */
    private View around(View v, String idName) {
        int id = l.main.getResources().getIdentifier(idName, "id", l.main.getPackageName());
        while (v != null && v.getId() != id) v = v.getParent() instanceof View ? (View) v.getParent() : null;
        return v;
    }

    /** the user taps the view: it shows and is not 0 px */
    private void tap(View v) {
        assertNotNull(v);
        assertTrue("a user can tap it", l.tappable(v));
        v.performClick();
        l.step(20);
    }

    /** the peer puts a file on the CDN, as its device does before it sends it; its url */
    private static String upload(byte[] data, String mime) throws Exception {
        StringBuilder sha1 = new StringBuilder();
        for (byte b : java.security.MessageDigest.getInstance("SHA-1").digest(data)) sha1.append(String.format("%02x", b));
        return new JSONObject(ChatEndpoints.chats().cdn("POST", sha1.toString(), data, mime).body.toString()).getString("url");
    }

    /** a drive file's share, as the drive's 分享 puts it in a message's extras */
    private static JSONObject share(String title) throws Exception {
        return new JSONObject().put("token", "tk-" + title.hashCode()).put("title", title).put("authCode", "8x2k")
                .put("sharerName", "Ola").put("created", System.currentTimeMillis()).put("expired", -1);
    }

    /** A quoted reply: the user quotes the peer's message from its menu, the peer gets the quote and quotes back; both show */
    @Test
    public void quotedReplies() throws Exception {
        start("13900000014");
        PeerClient peer = peer("u-chat-q", "Quinn");
        String chatId = group("报修群", "u-chat-q");
        String asked = peer.send(chatId, new JSONObject().put("ctype", 0).put("content", "几点集合"));
        assertTrue(l.until(() -> shown("几点集合") != null, T));
        longPressMenu(shown("几点集合"), "回复");
        ((TextView) l.byId("et_input")).append("八点");
        assertTrue(l.click("btn_send"));
        JSONObject reply = fromMe(peer);
        assertEquals(asked, reply.getJSONObject("ref").getString("cid"));
        assertEquals("u-chat-q", reply.getJSONObject("ref").getString("from"));
        assertTrue("the quote shows in the room", l.until(() -> shown("Quinn:") != null && roomTexts().contains("几点集合"), T));

        peer.send(chatId, new JSONObject().put("ctype", 0).put("content", "收到")
                .put("ref", new JSONObject().put("from", me).put("cid", "00").put("ctype", 0).put("msg", "八点")));
        assertTrue(l.until(() -> shown("收到") != null && shown("八点") != null, T));
    }

    /** "@" typed in a group room opens the member picker with the others; the one picked is mentioned to the peer */
    @Test
    public void mentionPicker() throws Exception {
        start("13900000015");
        PeerClient peer = peer("u-chat-m", "Mia");
        peer("u-chat-n", "Ned");
        group("巡检组", "u-chat-m,u-chat-n");
        final Activity room = l.main;
        ((TextView) l.byId("et_input")).append("@");
        assertTrue(l.until(() -> l.main != room && shown("Mia") != null && shown("Ned") != null, T));
        l.destroyFinished = true;
        ((View) shown("Mia").getParent()).performClick();
        assertTrue(l.until(() -> l.main == room && "@Mia ".equals(((TextView) l.byId("et_input")).getText().toString()), T));
        assertTrue(l.click("btn_send"));
        JSONObject sent = fromMe(peer);
        assertEquals("u-chat-m", sent.getJSONObject("extras").getJSONArray("mention").getJSONObject(0).getString("uid"));
    }

    /** The details list the user once, before the others; the stick and mute switches are kept by the server */
    @Test
    public void detailsSwitches() throws Exception {
        start("13900000016");
        peer("u-chat-s", "Sam");
        String groupId = group("值守组", "u-chat-s");
        details();
        assertTrue(l.until(() -> shown("Sam") != null, T));
        String mine = ((TextView) Launcher.find(l.byId("rv_members"), TextView.class, new ArrayList<View>()).get(0)).getText().toString();
        assertEquals("the user shows once", 1, java.util.Collections.frequency(roomTexts(), mine));
        ChatServer.Chat chat = ChatEndpoints.chats().chat(groupId);
        assertTrue(l.click("iv_switch_stick"));
        assertTrue(l.until(() -> chat.top.contains(me), T));
        assertTrue(l.click("iv_switch_mute"));
        assertTrue(l.until(() -> chat.quiet.contains(me), T));
        assertTrue(l.click("iv_switch_mute"));
        assertTrue(l.until(() -> !chat.quiet.contains(me), T));
    }

    /** A member removed on the details page (picked, then 完成) leaves the group and no longer gets its messages */
    @Test
    public void memberRemovedFromDetails() throws Exception {
        start("13900000022");
        PeerClient kim = peer("u-chat-k", "Kim");
        PeerClient tom = peer("u-chat-t", "Tom");
        String chatId = group("交班组", "u-chat-k,u-chat-t");
        kim.send(chatId, new JSONObject().put("ctype", 0).put("content", "交班"));
        assertNotNull("a member gets the group's messages", receive(tom));
        details();
        assertTrue(l.until(() -> shown("Tom") != null, T));
        final Activity detail = l.main;
        l.destroyFinished = true;
        List<View> buttons = new ArrayList<>(); // the grid's add and remove buttons
        for (View v : Launcher.find(l.byId("rv_members"), android.widget.ImageView.class, new ArrayList<View>())) {
            if (v.getId() == com.elleno.onetalk.app.ydyj.R.id.iv_add) buttons.add(v);
        }
        buttons.get(buttons.size() - 1).performClick();
        assertTrue(l.until(() -> l.main != detail && shown("Tom") != null, T));
        ((View) shown("Tom").getParent()).performClick();
        assertTrue(l.click("title_bar_t5_btn2"));
        ChatServer.Chat chat = ChatEndpoints.chats().chat(chatId);
        assertTrue(l.until(() -> !chat.members.contains("u-chat-t") && chat.left.contains("u-chat-t"), T));
        String later = kim.send(chatId, new JSONObject().put("ctype", 0).put("content", "散会"));
        assertTrue(l.until(() -> ChatUtil.find(me, later) != null, T));
        for (byte[] p; (p = tom.next(1)) != null; ) assertNotEquals(later, PeerClient.hex(p, 1, 16));
    }

    // ---- the server's own line in a group when its members change

    /** the user's row of the chat as the chat list page shows it (chat.filter with args; db_c: its last line), or null */
    private JSONObject listed(String chatId, String args) throws Exception {
        JSONArray list = new JSONArray(l.ajwx("chat.filter", args, T));
        for (int i = 0; i < list.length(); i++) {
            if (chatId.equals(list.getJSONObject(i).optString("chat_id"))) return list.getJSONObject(i);
        }
        return null;
    }

    /**
     * Added to a group by a member, the user sees the group in the chat list with its 加入聊天
     * line; removed, its 退出聊天 line (until the next sync drops the group, as the app does)
     */
    @Test
    public void memberAddedAndRemovedIsTold() throws Exception {
        start("13900000027");
        peer("u-chat-g", "Gus");
        peer("u-chat-h", "Hal");
        java.util.Map<String, String> made = new java.util.HashMap<>();
        made.put("chatType", "1");
        made.put("members", "u-chat-h");
        // Gus's device makes the group with Hal, then adds the user (chat.create, chat.find POST {id}/member)
        String id = new JSONObject(ChatEndpoints.chats().create("u-chat-g", made).body.toString()).getString("chatId");
        ChatEndpoints.chats().find("u-chat-g", "POST", id + "/member", java.util.Collections.singletonMap("members", me), null);
        assertTrue("the chat list page is told", l.until(() -> ChatUtil.getTop(me, id) != null
                && l.scripts.stream().anyMatch(js -> js.contains("onUpdateChats()")), T));
        assertEquals("Gus邀请您 加入聊天", listed(id, "{\"check\":true}").getString("db_c"));

        ChatEndpoints.chats().find("u-chat-g", "DELETE", id + "/member", java.util.Collections.singletonMap("members", me), null);
        assertTrue(l.until(() -> String.valueOf(ChatUtil.getTop(me, id)).contains("退出聊天"), T));
        assertEquals("13900000027 退出聊天", listed(id, "{}").getString("db_c"));
    }

    /** A link message (ctype 7) opens its menu on a long press and its page on a tap */
    @Test
    public void linkMessage() throws Exception {
        start("13900000023");
        PeerClient peer = peer("u-chat-l", "Lin");
        String chatId = group("通知群", "u-chat-l");
        peer.send(chatId, new JSONObject().put("ctype", 7).put("title", "防汛通知").put("content", "今晚有暴雨")
                .put("extras", new JSONObject().put("url", "http://127.0.0.1/news.html")));
        assertTrue(l.until(() -> shown("防汛通知") != null && shown("今晚有暴雨") != null, T));
        View panel = (View) shown("防汛通知").getParent();
        long t = android.os.SystemClock.uptimeMillis();
        panel.dispatchTouchEvent(android.view.MotionEvent.obtain(t, t, android.view.MotionEvent.ACTION_DOWN, 5, 5, 0));
        assertTrue("a long press opens the menu", l.until(() -> shown("回复") != null, T));
        panel.dispatchTouchEvent(android.view.MotionEvent.obtain(t, t + 900, android.view.MotionEvent.ACTION_CANCEL, 5, 5, 0));
        shown("回复").performClick();
        assertTrue(l.until(() -> shown("回复") == null, T));
        final Activity room = l.main;
        panel.performClick();
        assertTrue("a tap opens the link", l.until(() -> l.main != room && shown("防汛通知") != null, T));
    }

    // ---- the room's call rows, voice rows and hold to talk ----

    /** a one-to-one room with the peer, opened by name */
    private String room(String peerUid) throws Exception {
        assertEquals("[1]", l.ajwx("open", "{\"key\":\"AuxiChattingPage\",\"intent\":\"ChatActivity\",\"extra\":{\"uid\":\"" + peerUid + "\"}}", T));
        assertTrue(l.until(() -> l.main instanceof ChatActivity && l.byId("et_input") != null, T));
        return ((ChatActivity) l.main).getChatId();
    }

    /** A call row's chooser: 取消 closes it and starts nothing; 语音通话 closes it and rings the peer for an audio call */
    @Test
    public void callRowCallsThePeer() throws Exception {
        start("13900000431");
        assertTrue("user.verify starts the RTC client", l.until(RtcUtil::isConnected, T));
        PeerClient peer = peer("u-chat-ca", "Cai");
        com.elleno.stub.RtcPeerClient callee = new com.elleno.stub.RtcPeerClient("u-chat-ca")
                .attach(CallsEndpoints.signal(l.server).url(), peer.token);
        try {
            String chatId = room("u-chat-ca");
            peer.send(chatId, new JSONObject().put("ctype", 9).put("content", "通话时长 02:05")
                    .put("extras", new JSONObject().put("isAudio", true).put("status", 0)));
            assertTrue(l.until(() -> shown("通话时长 02:05") != null, T));
            final Activity room = l.main;

            tap(around(shown("通话时长 02:05"), "ll_cv_panel"));
            assertTrue(l.until(() -> l.byId("tv_cancel") != null, T));
            assertTrue(l.click("tv_cancel"));
            assertTrue("取消 closes the chooser", l.until(() -> l.byId("tv_cancel") == null, T));
            assertTrue(l.main == room && !RtcUtil.isTalking() && !callee.got("init"));

            tap(around(shown("通话时长 02:05"), "ll_cv_panel"));
            assertTrue(l.until(() -> l.byId("ll_audio") != null, T));
            assertTrue(l.click("ll_audio"));
            assertTrue("the peer's side rings", l.until(() -> callee.got("init"), T));
            JSONObject init = callee.await("init", T).data;
            assertEquals(me, init.getString("inviter"));
            assertEquals("an audio call", 1, init.getJSONObject("extras").getInt("mode"));
            assertTrue(l.until(() -> "TalkActivity".equals(l.main.getClass().getSimpleName()), T));
            assertNull("the chooser is closed", ((CoreActivity) room).baseLayout.getTopView(-1, false));
        } finally {
            Launcher.closeLast();
            callee.close();
        }
    }

    /** the status icon of the voice row showing the text, as shown now */
    private float voiceMark(String text) {
        TextView shown = shown(text);
        return shown == null ? -1 : around(shown, "ll_audio_panel").findViewById(com.elleno.onetalk.app.ydyj.R.id.iv_status).getAlpha();
    }

    /** A tapped voice message of the peer plays; its row is marked while it plays, and the mark goes when it stops */
    @Test
    public void voiceRowMarkedWhilePlaying() throws Exception {
        start("13900000432");
        PeerClient peer = peer("u-chat-vo", "Vera");
        String chatId = room("u-chat-vo");
        String url = upload("#!AMR\n vera".getBytes("UTF-8"), "audio/amr");
        // the phone's player reads the voice's length (2 s) from the file once downloaded
        org.robolectric.shadows.ShadowMediaPlayer.addMediaInfo(org.robolectric.shadows.util.DataSource.toDataSource(
                com.elleno.onetalk.util.CdnUploadTask.getCachePath(l.main, url)), new org.robolectric.shadows.ShadowMediaPlayer.MediaInfo(2000, 0));
        peer.send(chatId, new JSONObject().put("ctype", 5).put("content", "2\"").put("extras", new JSONObject().put("url", url).put("duration", 2000)));
        assertTrue(l.until(() -> voiceMark("2\"") == 1f, T));
        tap(around(shown("2\""), "ll_audio_panel"));
        assertTrue("marked while it plays", l.until(() -> voiceMark("2\"") < 1f, T));
        assertTrue("the mark goes when it stops", l.until(() -> voiceMark("2\"") == 1f, T));
    }

    /** In a room that sends its receipts from the store (no queue), a receipt offered to its adapter is let go */
    @Test
    public void receiptOfferedToTheRoomIsLetGo() throws Exception {
        start("13900000434");
        peer("u-chat-rp", "Rui");
        room("u-chat-rp");
        com.elleno.social.chat.ChatAdapter adapter = (com.elleno.social.chat.ChatAdapter) ((CoreActivity) l.main).baseLayout.getFrontPort().getTag();
        assertTrue(adapter.isNeedReceipt());
        assertNotNull("the room's receipt task runs", org.robolectric.util.ReflectionHelpers.getField(adapter, "receiptTask"));
        adapter.offerReceipt(new com.elleno.util.JsonModal(false));
    }

    /** Holding to talk and sliding up shows the overlay's cancel state; released there, nothing goes to the peer */
    @Test
    @Config(shadows = com.elleno.onetalk.view.RecorderDevice.class)
    public void holdToTalkSlideUpCancels() throws Exception {
        start("13900000433");
        PeerClient peer = peer("u-chat-ho", "Hob");
        shadowOf(Launcher.app()).grantPermissions(Manifest.permission.RECORD_AUDIO);
        room("u-chat-ho");
        assertTrue(l.click("btn_audio"));
        View hold = l.byId("btn_audio_hold");
        long t = android.os.SystemClock.uptimeMillis();
        hold.dispatchTouchEvent(android.view.MotionEvent.obtain(t, t, android.view.MotionEvent.ACTION_DOWN, 5, 5, 0));
        assertTrue("the overlay shows", l.until(() -> l.byId("ll_status") != null && l.byId("ll_status").isShown(), T));
        hold.dispatchTouchEvent(android.view.MotionEvent.obtain(t, android.os.SystemClock.uptimeMillis(), android.view.MotionEvent.ACTION_MOVE, 5, -hold.getRootView().getHeight(), 0));
        l.step(20);
        assertEquals(l.main.getString(com.elleno.onetalk.app.ydyj.R.string.chat_audio_cancel), ((TextView) hold).getText().toString());
        assertTrue("the overlay's cancel state", l.byId("fl_back").isShown() && !l.byId("ll_status").isShown());
        hold.dispatchTouchEvent(android.view.MotionEvent.obtain(t, android.os.SystemClock.uptimeMillis(), android.view.MotionEvent.ACTION_UP, 5, -hold.getRootView().getHeight(), 0));
        assertTrue("the overlay closes", l.until(() -> l.byId("fl_back") == null, T));
        assertTrue("the take is thrown away", !new File(com.elleno.util.AppUtil.getFilePath(l.main, l.main.getString(com.elleno.onetalk.app.ydyj.R.string.file_record))).exists());
        assertTrue("nothing goes to the peer", !l.until(() -> peer.next(0) != null, 2000));
    }

    // ---- a call's record in the room, a group's panel, the server's lines ----

    /** the extension panel opened: the text view of its item, or null */
    private TextView panelItem(String name) throws Exception {
        if (shown("文件") == null) assertTrue(l.click("btn_ext"));
        assertTrue(l.until(() -> shown("文件") != null, T));
        return shown(name);
    }

    /** An audio call from the room's panel, answered, 2 s, hung up: a sent call row with its duration, and the peer gets the record */
    @Test
    public void callFromTheRoomLeavesItsRecord() throws Exception {
        start("13900000491");
        shadowOf(Launcher.app()).grantPermissions(Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO);
        assertTrue(l.until(RtcUtil::isConnected, T));
        PeerClient peer = peer("u-chat-rc", "Rita");
        com.elleno.stub.RtcPeerClient callee = new com.elleno.stub.RtcPeerClient("u-chat-rc")
                .attach(CallsEndpoints.signal(l.server).url(), peer.token);
        try {
            l.destroyFinished = true;
            room("u-chat-rc");
            final Activity room = l.main;
            tap((View) panelItem("视频通话").getParent());
            assertTrue(l.until(() -> l.byId("ll_audio") != null, T));
            assertTrue(l.click("ll_audio"));
            assertTrue(l.until(() -> callee.got("init"), T));
            JSONObject init = callee.await("init", T).data;
            String leg = init.getString("sid") + "@" + init.getString("subsid");
            callee.answer(leg, false);
            callee.candidate(leg);
            assertTrue("answered", l.until(() -> RtcUtil.getPeerCount() == 1 && l.byId("tv_time") != null, T));
            assertTrue(l.until(() -> "00:02".equals(((TextView) l.byId("tv_time")).getText().toString()), T));
            assertTrue(l.click("iv_cancel"));
            assertNotNull(callee.await("release", T));

            assertTrue(l.until(() -> l.main == room && shown("聊天时长 00:02") != null, T));
            View panel = around(shown("聊天时长 00:02"), "ll_cv_panel");
            assertNotNull("a sent call row", ((View) around(panel, "container").getParent()).findViewById(com.elleno.onetalk.app.ydyj.R.id.pb_status));
            assertEquals("the audio icon", com.elleno.onetalk.app.ydyj.R.drawable.chat_content_talk_audio_receive, shadowOf(
                    ((android.widget.ImageView) panel.findViewById(com.elleno.onetalk.app.ydyj.R.id.iv_icon)).getDrawable()).getCreatedFromResId());
            JSONObject record = fromMe(peer);
            assertEquals(9, record.getInt("ctype"));
            assertEquals("聊天时长 00:02", record.getString("content"));
            assertTrue("an audio call", record.getJSONObject("extras").getBoolean("isAudio"));
        } finally {
            Launcher.closeLast();
            callee.close();
        }
    }

    /** A group room's panel has no 视频通话; a member added shows as a hint row in the chat list's words */
    @Test
    public void groupRoomPanelAndJoinLine() throws Exception {
        start("13900000492");
        peer("u-chat-gi", "Gina");
        peer("u-chat-ho2", "Hugo");
        String id = group("巡检组", "u-chat-gi");
        assertNotNull(panelItem("位置"));
        assertNull("no call in a group's panel", panelItem("视频通话"));

        ChatEndpoints.chats().find("u-chat-gi", "POST", id + "/member", java.util.Collections.singletonMap("members", "u-chat-ho2"), null);
        assertTrue(l.until(() -> shown("Gina邀请Hugo 加入聊天") != null, T));
        assertEquals("a hint row", com.elleno.onetalk.app.ydyj.R.id.tv_text, shown("Gina邀请Hugo 加入聊天").getId());
        assertNull(shown("暂不支持此消息"));
    }

    /** A group larger than the details grid: "show more" opens all the members */
    @Test
    public void allMembersPage() throws Exception {
        start("13900000017");
        StringBuilder members = new StringBuilder();
        for (int i = 10; i < 50; i++) {
            l.server.store.users.put("u-all-" + i, new JSONObject().put("uid", "u-all-" + i).put("nickname", "成员" + i).put("regStatus", 1));
            members.append(i > 10 ? "," : "").append("u-all-").append(i);
        }
        group("全员群", members.toString());
        details();
        assertTrue(l.until(() -> shown("成员10") != null, T));
        assertNull("the grid shows a part", shown("成员49"));
        final Activity detail = l.main;
        shown(l.main.getString(com.elleno.onetalk.app.ydyj.R.string.chat_detail_show_more)).performClick();
        assertTrue(l.until(() -> l.main != detail && shown("成员10") != null, T));
        assertEquals("all of them", 40, ((android.support.v7.widget.RecyclerView) l.byId("rv_members")).getAdapter().getItemCount());
    }

    /** The details' message search finds the room's messages by a word */
    @Test
    public void messageSearch() throws Exception {
        start("13900000019");
        PeerClient peer = peer("u-chat-w", "Wes");
        String chatId = group("搜索组", "u-chat-w");
        peer.send(chatId, new JSONObject().put("ctype", 0).put("content", "东门集合"));
        peer.send(chatId, new JSONObject().put("ctype", 0).put("content", "西门散场"));
        assertTrue(l.until(() -> shown("西门散场") != null, T));
        details();
        assertTrue(l.click("fl_search_history"));
        assertTrue(l.until(() -> l.byId("search_edit") != null, T));
        assertTrue(l.type("search_edit", "东门"));
        assertTrue(l.until(() -> shown("Wes：东门集合") != null, T));
        assertNull(shown("Wes：西门散场"));
    }

    /** A merged chat record the peer sends shows as a card; tapping it opens the record page with its messages */
    @Test
    public void recordPage() throws Exception {
        start("13900000020");
        PeerClient peer = peer("u-chat-r", "Rae");
        String chatId = group("记录组", "u-chat-r");
        long now = System.currentTimeMillis();
        JSONArray list = new JSONArray()
                .put(new JSONObject().put("ctype", 0).put("content", "设备已检修").put("chat_id", "Rae").put("from_uid", "u-chat-r").put("modified", now - 2000))
                .put(new JSONObject().put("ctype", 0).put("content", "已复查").put("chat_id", "Rae").put("from_uid", "u-chat-r").put("modified", now - 1000))
                .put(new JSONObject().put("ctype", 12).put("title", "夜班的聊天记录").put("content", "Bo:交接完毕").put("chat_id", "Bo").put("from_uid", "u-chat-b")
                        .put("modified", now - 900).put("extras", new JSONObject().put("list", new JSONArray().put(new JSONObject().put("ctype", 0)
                                .put("content", "交接完毕").put("chat_id", "Bo").put("from_uid", "u-chat-b").put("modified", now - 5000)))))
                .put(new JSONObject().put("ctype", 11).put("content", "[云盘分享]").put("chat_id", "Rae").put("from_uid", "u-chat-r")
                        .put("modified", now - 800).put("extras", share("检修手册.pdf")));
        peer.send(chatId, new JSONObject().put("ctype", 12).put("title", "群聊的聊天记录").put("content", "Rae:设备已检修\nRae:已复查")
                .put("extras", new JSONObject().put("range", "今天").put("chat_id", chatId).put("list", list)));
        assertTrue(l.until(() -> shown("群聊的聊天记录") != null, T));
        final Activity room = l.main;
        tap(around(shown("群聊的聊天记录"), "ll_panel"));
        assertTrue(l.until(() -> l.main != room && shown("设备已检修") != null && shown("已复查") != null, T));

        // the record's items open with a tap: a record in it shows its messages, a drive share its 提取 page
        final Activity record = l.main;
        l.destroyFinished = true;
        tap(around(shown("夜班的聊天记录"), "content"));
        assertTrue(l.until(() -> l.main != record && shown("交接完毕") != null, T));
        l.back();
        assertTrue(l.until(() -> l.main == record, T));
        tap(around(shown("[云盘分享]"), "content"));
        assertTrue(l.until(() -> l.main != record && shown("检修手册.pdf") != null && l.byId("btn_extract") != null, T));
    }

    /** A peer's file opens with a tap on its bubble (fetched from the CDN, handed to a viewer); its drive share opens 提取 */
    @Test
    public void fileAndShareBubblesOpen() throws Exception {
        start("13900000024");
        PeerClient peer = peer("u-chat-o", "Ola");
        String chatId = group("资料群", "u-chat-o");
        String url = upload("%PDF-1.4 duty".getBytes("UTF-8"), "application/pdf");
        peer.send(chatId, new JSONObject().put("ctype", 2).put("content", "值班表.pdf").put("extras", new JSONObject().put("url", url)));
        peer.send(chatId, new JSONObject().put("ctype", 11).put("content", "[云盘分享]").put("extras", share("预案汇编.pdf")));
        assertTrue(l.until(() -> shown("值班表.pdf") != null && shown("预案汇编.pdf") != null, T));

        tap(around(shown("值班表.pdf"), "ll_file_panel"));
        assertTrue("a viewer gets the file", l.until(() -> !l.started.isEmpty()
                && Intent.ACTION_VIEW.equals(l.started.get(l.started.size() - 1).getAction()), T));
        Intent view = l.started.get(l.started.size() - 1);
        assertEquals("application/pdf", view.getType());
        try (java.io.InputStream in = l.main.getContentResolver().openInputStream(view.getData())) {
            assertEquals("%PDF-1.4 duty", new java.util.Scanner(in, "UTF-8").useDelimiter("\\A").next());
        }

        final Activity room = l.main;
        tap(around(shown("预案汇编.pdf"), "ll_panel"));
        assertTrue(l.until(() -> l.main != room && l.byId("btn_extract") != null && shown("预案汇编.pdf") != null, T));
    }

    /** In 多选 the messages keep their width; two ticked go one by one (逐条转发) to the friend picked */
    @Test
    public void multiSelectForwardsTwo() throws Exception {
        start("13900000025");
        PeerClient peer = peer("u-chat-v", "Vic");
        String chatId = group("转发组", "u-chat-v");
        peer.send(chatId, new JSONObject().put("ctype", 0).put("content", "七点点名"));
        peer.send(chatId, new JSONObject().put("ctype", 0).put("content", "八点出车"));
        assertTrue(l.until(() -> shown("七点点名") != null && shown("八点出车") != null, T));
        longPressMenu(shown("七点点名"), "多选");
        for (String text : new String[]{"七点点名", "八点出车"}) {
            View message = around(shown(text), "container");
            assertTrue("the message keeps its width", l.tappable(shown(text)) && message.getWidth() > message.getRootView().getWidth() / 2);
            tap(((View) message.getParent()).findViewById(com.elleno.onetalk.app.ydyj.R.id.iv_check_box));
        }
        final Activity room = l.main;
        l.destroyFinished = true;
        assertTrue(l.click("tv_direct_forward"));
        assertTrue(l.until(() -> l.main != room && l.tree().contains("select-user-d.html"), T));
        // the friend picker (a web page) opens the chat with the friend picked and answers with the friend as it closes
        l.ajwx("chat.createIfNotExist", "{\"uid\":\"u-chat-v\"}", T);
        ((CoreActivity) room).setPost("u-chat-v\tVic", "forward_select");
        l.back();
        assertTrue(l.until(() -> l.main == room, T));
        List<String> got = new ArrayList<>();
        got.add(fromMe(peer).getString("content"));
        got.add(fromMe(peer).getString("content"));
        java.util.Collections.sort(got);
        assertEquals(java.util.Arrays.asList("七点点名", "八点出车"), got);
    }

    /** 添加 in the details' member grid opens the picker of members to add, with the group's members */
    @Test
    public void detailsAddOpensPicker() throws Exception {
        start("13900000026");
        peer("u-chat-y", "Yan");
        group("增员组", "u-chat-y");
        details();
        assertTrue(l.until(() -> shown("Yan") != null, T));
        final Activity detail = l.main;
        View add = null;
        for (View v : Launcher.find(l.byId("rv_members"), android.widget.ImageView.class, new ArrayList<View>())) {
            if (add == null && v.getId() == com.elleno.onetalk.app.ydyj.R.id.iv_add) add = v;
        }
        tap(add);
        assertTrue(l.until(() -> l.main != detail && l.tree().contains("new-group-a.html"), T));
        String picker = String.valueOf(((CoreActivity) detail).getShared("group_detail", false));
        assertTrue(picker, picker.contains("group_invite") && picker.contains("u-chat-y"));
    }

    /** A face-to-face group: the user and a peer enter the same code, each sees the other on the presence channel, the group is made */
    @Test
    public void faceToFaceGroup() throws Exception {
        start("13900000021");
        PeerClient peer = peer("u-chat-f", "Fay");
        shadowOf(Launcher.app()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
        android.location.LocationManager lm = (android.location.LocationManager) Launcher.app().getSystemService(Context.LOCATION_SERVICE);
        shadowOf(lm).setLocationEnabled(true);
        shadowOf(lm).setProviderEnabled(android.location.LocationManager.NETWORK_PROVIDER, true);
        final Activity home = l.main;
        l.ajwx("open", "{\"key\":\"AuxiChatGroupPreparePage\",\"intent\":\"AuxiActivity\"}", T);
        assertTrue(l.until(() -> l.main != home && l.byId("key_2") != null, T));
        for (String key : new String[]{"key_2", "key_4", "key_6", "key_8"}) assertTrue(l.click(key));
        assertTrue(l.until(() -> l.byId("btn_create") != null && shown("2468") != null, T));
        android.location.Location fix = new android.location.Location(android.location.LocationManager.NETWORK_PROVIDER);
        fix.setLatitude(39.9);
        fix.setLongitude(116.4);
        fix.setTime(System.currentTimeMillis());
        // the peer enters the same code on its device: the same channel, where it meets the user
        java.util.Map<String, String> code = new java.util.HashMap<>();
        code.put("nonce", "2468");
        String channel = new JSONObject(ChatEndpoints.chats().face("u-chat-f", code).body.toString()).getString("id");
        PeerClient.Presence presence = new PeerClient.Presence(CallsEndpoints.signal(l.server).url(), channel, peer.token);
        try {
            assertTrue("each sees the other", l.until(() -> {
                shadowOf(lm).simulateLocation(fix);
                return shown("Fay") != null && presence.events.toString().contains(me);
            }, T));
            code.put("chatType", "1");
            code.put("chatId", channel);
            assertEquals(200, ChatEndpoints.chats().create("u-chat-f", code).status);
            presence.emit("broadcast", new JSONObject().put("channel", channel).put("message", new JSONObject().put("eid", "u-chat-f")));
            assertTrue("the peer shows as joined", l.until(() -> ((View) shown("Fay").getParent())
                    .findViewById(com.elleno.onetalk.app.ydyj.R.id.iv_check).getVisibility() == View.VISIBLE, T));
            final Activity page = l.main;
            assertTrue(l.click("btn_create"));
            assertTrue("the group's room opens", l.until(() -> l.main != page && l.main instanceof ChatActivity, T));
            assertTrue(ChatEndpoints.chats().chat(channel).members.containsAll(java.util.Arrays.asList(me, "u-chat-f")));
            assertTrue("the peer hears the user joined", l.until(() -> presence.events.toString().contains("\"broadcast\",{\"channel\""), T));
        } finally {
            presence.close();
        }
    }

    /**
     * The cloud file picker opened by name lists the user's drive and hands back the file
     * the user ticks; a group room opened by name as FixUtil.openChatting opens it shows the
     * group's name, and its title bar opens the details with the group's name and members, its
     * name's row (the page that renames it) and 删除并退出, which leaves the group.
     */
    @Test
    public void cloudPickerAndGroupDetails() throws Exception {
        start("13900000013");
        peer("u-chat-c", "Alice");
        peer("u-chat-d", "Bob");
        final Activity home = l.main;
        File plan = file(l.main, "预案.pdf", "%PDF-1.4 plan".getBytes("UTF-8"));
        assertEquals("doc", new JSONObject(l.ajwx("storage.create", "{\"driverType\":0,\"parentId\":\"\",\"etype\":1,\"title\":\"预案.pdf\",\"path\":\""
                + plan.getAbsolutePath() + "\"}", T)).getString("ctype"));
        new JSONObject(l.ajwx("storage.create", "{\"driverType\":0,\"parentId\":\"\",\"etype\":0,\"title\":\"报告\"}", T));

        // the picker with its two tabs (my files, company files), the file ticked and confirmed
        l.ajwx("open", "{\"key\":\"AuxiChatSelectCloudPage\",\"intent\":\"AuxiActivity\",\"extra\":{\"entry\":\"select_cloud\","
                + "\"head\":{\"key\":\"AuxiTitleBarT4\",\"entry\":\"tabs_changed\",\"tabs\":[\"我的文件\",\"部门文件\"]}}}", T);
        assertTrue(l.until(() -> l.main != home && roomTexts().containsAll(java.util.Arrays.asList("预案.pdf", "报告")), T));
        View row = null;
        for (View v : Launcher.find(l.main.getWindow().getDecorView(), TextView.class, new ArrayList<View>())) {
            if ("预案.pdf".equals(((TextView) v).getText().toString())) row = v;
        }
        while (row.getId() != com.elleno.onetalk.app.ydyj.R.id.content) row = (View) row.getParent();
        row.performClick();
        assertTrue(l.until(() -> roomTexts().contains("确定(1)"), T));
        final Activity picker = l.main;
        assertTrue(l.click("tv_ok"));
        assertTrue(picker.isFinishing());
        java.util.Collection<?> picked = (java.util.Collection<?>) ((CoreActivity) home).getShared("select_cloud", false);
        assertEquals(1, picked.size());
        assertEquals("预案.pdf", ((com.elleno.onetalk.data.StorageInfo) picked.iterator().next()).getTitle());
        backTo(home);

        // the group room and its details; the name's row opens the page that renames it; 删除并退出 leaves the group
        l.destroyFinished = true;
        String groupId = group("值班组", "u-chat-c,u-chat-d");
        assertTrue(l.until(() -> roomTexts().contains("值班组"), T));
        final Activity room = l.main;
        details();
        assertTrue(l.until(() -> roomTexts().containsAll(java.util.Arrays.asList("Alice", "Bob")), T));
        assertEquals("值班组", ((TextView) l.byId("tv_group_name")).getText().toString());
        final Activity detail = l.main;
        ((View) shown("群聊名称").getParent()).performClick();
        assertTrue(l.until(() -> l.main != detail && shown("修改群聊标题") != null, T));
        l.back();
        assertTrue(l.until(() -> l.main == detail, T));
        ((View) shown("删除并退出").getParent()).performClick();
        ChatServer.Chat chat = ChatEndpoints.chats().chat(groupId);
        assertTrue(l.until(() -> chat.left.contains(me) && !chat.members.contains(me), T));
        assertTrue("the room closes", room.isFinishing());
    }

    /** the row of the text's item in the list shown, as the user taps it */
    private View cloudRow(String text) {
        View row = shown(text);
        while (row.getId() != com.elleno.onetalk.app.ydyj.R.id.content) row = (View) row.getParent();
        return row;
    }

    /** A file ticked in the cloud picker, the list loaded again (into a folder and back), is unticked by the user's next tap */
    @Test
    public void cloudPickerUntickAfterReload() throws Exception {
        start("13900005701");
        final Activity home = l.main;
        File plan = file(l.main, "预案.pdf", "%PDF-1.4 plan".getBytes("UTF-8"));
        l.ajwx("storage.create", "{\"driverType\":0,\"parentId\":\"\",\"etype\":1,\"title\":\"预案.pdf\",\"path\":\""
                + plan.getAbsolutePath() + "\"}", T);
        l.ajwx("storage.create", "{\"driverType\":0,\"parentId\":\"\",\"etype\":0,\"title\":\"报告\"}", T);
        l.ajwx("open", "{\"key\":\"AuxiChatSelectCloudPage\",\"intent\":\"AuxiActivity\",\"extra\":{\"entry\":\"select_cloud\","
                + "\"head\":{\"key\":\"AuxiTitleBarT4\",\"entry\":\"tabs_changed\",\"tabs\":[\"我的文件\",\"部门文件\"]}}}", T);
        assertTrue(l.until(() -> l.main != home && roomTexts().containsAll(java.util.Arrays.asList("预案.pdf", "报告")), T));
        cloudRow("预案.pdf").performClick();
        assertTrue(l.until(() -> roomTexts().contains("确定(1)"), T));
        cloudRow("报告").performClick();
        assertTrue(l.until(() -> !roomTexts().contains("预案.pdf"), T));
        l.back();
        assertTrue(l.until(() -> roomTexts().contains("预案.pdf"), T));
        View box = ((View) cloudRow("预案.pdf").getParent()).findViewById(com.elleno.onetalk.app.ydyj.R.id.iv_check_box);
        assertEquals("shown ticked", com.elleno.onetalk.app.ydyj.R.drawable.check_on,
                shadowOf(((android.widget.ImageView) box).getDrawable()).getCreatedFromResId());
        cloudRow("预案.pdf").performClick();
        assertTrue(l.until(() -> roomTexts().contains("确定(0)"), T));
        l.step(50);
        box = ((View) cloudRow("预案.pdf").getParent()).findViewById(com.elleno.onetalk.app.ydyj.R.id.iv_check_box);
        assertEquals("unticked", com.elleno.onetalk.app.ydyj.R.drawable.check_off,
                shadowOf(((android.widget.ImageView) box).getDrawable()).getCreatedFromResId());
    }

    /** A peer's voice message not yet downloaded: 转换为文字 downloads it, then its words show on its row */
    @Test
    public void voiceConvertedAfterDownload() throws Exception {
        start("13900000461");
        PeerClient peer = peer("u-chat-vt", "Vic");
        String chatId = room("u-chat-vt");
        String url = upload("#!AMR\n vic".getBytes("UTF-8"), "audio/amr");
        peer.send(chatId, new JSONObject().put("ctype", 5).put("content", "3\"").put("extras", new JSONObject().put("url", url).put("duration", 3000)));
        assertTrue(l.until(() -> shown("3\"") != null, T));
        longPressMenu(around(shown("3\""), "ll_audio_panel"), "转换为文字");
        assertTrue("the words show on the row", l.until(() -> shown("语音转换的文字") != null, T));
    }

    /** Text selected backwards (dragged from its end to its start) goes with the emoji panel's delete key */
    @Test
    public void emojiDeleteTakesBackwardSelection() throws Exception {
        start("13900000462");
        peer("u-chat-ed", "Eda");
        room("u-chat-ed");
        assertTrue(l.type("et_input", "hello peer"));
        android.widget.EditText input = (android.widget.EditText) l.byId("et_input");
        input.setSelection(10, 5);
        assertTrue(l.click("btn_emoji"));
        l.step(50);
        android.support.v7.widget.RecyclerView emoji = (android.support.v7.widget.RecyclerView) l.byId("rv_emoji");
        emoji.scrollToPosition(34); // the user scrolls the panel down to its delete key
        l.step(20);
        tap(emoji.findViewHolderForAdapterPosition(34).itemView);
        assertEquals("hello", input.getText().toString());
    }

    /** The details' live message search that fills its five rows offers 加载更多 */
    @Test
    public void messageSearchOffersMore() throws Exception {
        start("13900000463");
        PeerClient peer = peer("u-chat-lm", "Lim");
        String chatId = group("集合组", "u-chat-lm");
        for (int i = 1; i <= 6; i++) peer.send(chatId, new JSONObject().put("ctype", 0).put("content", "第" + i + "次集合"));
        assertTrue(l.until(() -> shown("第6次集合") != null, T));
        details();
        assertTrue(l.click("fl_search_history"));
        assertTrue(l.until(() -> l.byId("search_edit") != null, T));
        assertTrue(l.type("search_edit", "集合"));
        assertTrue(l.until(() -> shown("Lim：第6次集合") != null, T));
        assertTrue("a full search is offered", l.until(() -> shown("加载更多") != null, T));
    }
}
