package com.elleno.onetalk.chat;

import static org.junit.Assert.assertEquals;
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
import com.elleno.stub.ChatEndpoints;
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

    /** D1, D6, D7: the chat, speech and favourite handlers of the page script, on two chats and two favourites */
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
        assertEquals(3, new JSONArray(l.ajwx("chat.members", "{\"chat_id\":\"" + groupId + "\",\"check\":true}", T)).length());
        assertEquals("[0]", l.ajwx("chat.config", "{\"chat_id\":\"" + groupId + "\",\"title\":\"夜班组\"}", T));
        assertEquals("夜班组", ChatEndpoints.chats().chat(groupId).title);

        // a face-to-face group by a 4-digit code; a code of another length is refused
        JSONObject face = new JSONObject(l.ajwx("chat.face", "{\"nonce\":\"2468\"}", T));
        assertEquals("2468", face.getString("nonce"));
        assertEquals("null", l.ajwx("chat.face", "{\"nonce\":\"24\"}", T));

        assertEquals("[0]", l.ajwx("chat.delete", "{\"chat_id\":\"" + groupId + "\"}", T));
        assertEquals(1, new JSONArray(l.ajwx("chat.list", "{\"check\":true}", T)).length());

        // D6: a voice message's words from the server's speech recognition; an empty file is refused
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
     * D2, D3: the room opened by name with a user makes the chat; text, a picture and a file go to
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

    /**
     * D5, D4: the cloud file picker opened by name lists the user's drive and hands back the file
     * the user ticks; a group room opened by name as FixUtil.openChatting opens it shows the
     * group's name, and its title bar opens the details with the group's name and members.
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

        // D5: the picker with its two tabs (my files, company files), the file ticked and confirmed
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

        // D4: the group room and its details
        String groupId = new JSONObject(l.ajwx("chat.create", "{\"chatType\":1,\"members\":\"u-chat-c,u-chat-d\",\"title\":\"值班组\"}", T)).getString("chat_id");
        assertEquals("[1]", l.ajwx("open", "{\"key\":\"AuxiChattingPage\",\"intent\":\"ChatActivity\",\"extra\":{\"head\":{\"key\":\"AuxiTitleBarT2\","
                + "\"entry\":\"onClickMembers\",\"button\":\"navi_friends\",\"text\":\"聊天\"},\"chat_id\":\"" + groupId + "\"}}", T));
        assertTrue(l.until(() -> l.main instanceof ChatActivity && l.byId("et_input") != null, T));
        final Activity room = l.main;
        assertTrue(l.until(() -> roomTexts().contains("值班组"), T));
        assertTrue(l.click("title_bar_t2_btn2"));
        assertTrue(l.until(() -> l.main != room && roomTexts().containsAll(java.util.Arrays.asList("Alice", "Bob")), T));
        assertEquals("值班组", ((TextView) l.byId("tv_group_name")).getText().toString());
    }
}
