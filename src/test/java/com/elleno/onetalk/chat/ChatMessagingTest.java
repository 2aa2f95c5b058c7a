package com.elleno.onetalk.chat;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.Context;

import com.elleno.app.CoreActivity;
import com.elleno.mqtt.MqttUtil;
import com.elleno.onetalk.util.SQLite;
import com.elleno.social.UUIDUtil;
import com.elleno.social.StatelessUtil;
import com.elleno.social.chat.ChatAdapter;
import com.elleno.onetalk.util.ChatHandler;
import com.elleno.social.NoticeUtil;
import com.elleno.social.chat.ChatUtil;
import com.elleno.social.http.Net2A2Mapper;
import com.elleno.social.net.NetA2Token;
import com.elleno.stub.AppServer;
import com.elleno.stub.ChatEndpoints;
import com.elleno.stub.ChatServer;
import com.elleno.stub.StubServers;
import com.elleno.util.JsonModal;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.util.Collections;

/**
 * Jobs D2/D3 on the message path: a chat message made by the chat room's ChatAdapter is stored
 * (ChatUtil, the message table) and published by MqttUtil in the code's protocol; the chat server
 * routes it through the broker to the peer, played by a plain MQTT client, and back to the sender.
 * What the peer sends reaches the app's ChatHandler, which stores it, raises the badge and the
 * notification; a recall replaces it; a receipt counts on the sent message.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class ChatMessagingTest {
    private static final String ME = "u-chat-me", PEER = "u-chat-peer";
    private AppServer server;
    private PeerClient peer;
    private ChatServer.Chat chat;

    @Before
    public void setUp() throws Exception {
        org.robolectric.shadows.ShadowLog.stream = System.out;
        server = StubServers.startAll();
        String mqtt = StubServers.mqttUrl();
        Context context = RuntimeEnvironment.getApplication();
        server.store.users.put(ME, new JSONObject().put("uid", ME).put("nickname", "Me"));
        server.store.users.put(PEER, new JSONObject().put("uid", PEER).put("nickname", "Peer"));
        chat = ChatEndpoints.chats().createChat(ChatServer.TYPE_PRIVATE, ME, Collections.singletonList(PEER));

        // what user.verify / AppLoader set up before MQTT starts: the database, the cid source,
        // the token of the logged-in user and its refresh address (the headless state)
        CoreActivity.MAIN_PREF_NAME = context.getString(com.elleno.onetalk.app.ydyj.R.string.file_main_prefs);
        SQLite.check(context);
        if (!UUIDUtil.isInit()) UUIDUtil.init("02:00:00:00:00:01");
        // a fresh process without an activity (earlier tests in this sandbox may leave theirs)
        if (CoreActivity.CORE_LIST != null) CoreActivity.CORE_LIST.clear();
        com.elleno.util.TaskDispatcher.createUiHandler();
        CoreActivity.MAIN_HTTP_AUXI = new Net2A2Mapper();
        CoreActivity.USER_PREF_OBJ = context.getSharedPreferences("user", Context.MODE_PRIVATE);
        StatelessUtil.URL_TOKEN_REFRESH = server.baseUrl() + "/api/token?";
        NetA2Token token = StatelessUtil.saveToken(
                new JsonModal(server.store.issueToken(ME, new JSONObject()).toString()), new NetA2Token(), true);

        // the client user.verify creates
        MqttUtil.MQTT_EVENT = new ChatHandler(context, mqtt, "did-chat-me", token, ME);
        MqttUtil.start();
        assertTrue("the app's MQTT client connects with its token", MqttUtil.isConnected());

        String peerToken = server.store.issueToken(PEER, new JSONObject()).getString("accessToken");
        peer = new PeerClient(mqtt, PEER, peerToken);
    }

    @After
    public void tearDown() throws Exception {
        MqttUtil.release();
        if (peer != null) peer.close();
    }

    private JsonModal chatJson() {
        JsonModal json = new JsonModal(false);
        json.put("chat_id", chat.id);
        json.put("type", 0);
        json.push("member", false);
        json.put("uid", PEER);
        json.pop();
        return json;
    }

    @Test
    public void aTextFromTheRoomIsStoredPublishedAndReachesThePeer() throws Exception {
        ChatAdapter adapter = new ChatAdapter(ME, chatJson(), null, 20);
        JsonModal message = new JsonModal(false);
        message.put("ctype", 0);
        message.put("content", "hello peer");
        adapter.send(message);

        // stored locally as pending, under its cid
        String cid = message.getString("cid");
        JsonModal stored = ChatUtil.find(ME, cid);
        assertNotNull(stored);
        assertEquals("hello peer", stored.getString("content"));

        byte[] payload = peer.next(10);
        assertNotNull("the peer gets the message", payload);
        assertEquals(1, payload[0]);
        assertEquals(cid, PeerClient.hex(payload, 1, 16));
        assertEquals(chat.id, new String(payload, 25, 36, "UTF-8").trim());
        JSONObject json = PeerClient.json(payload);
        assertEquals(ME, json.getString("from"));
        assertEquals("hello peer", json.getString("content"));
        assertEquals("a private chat asks for a read receipt", 1, json.getInt("ack"));
    }

    private static void idle(long ms) throws InterruptedException {
        long end = System.currentTimeMillis() + ms;
        while (System.currentTimeMillis() < end) {
            Thread.sleep(50);
            org.robolectric.Shadows.shadowOf(android.os.Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(600));
        }
    }

    private static JsonModal waitFor(String cid, long ms) throws InterruptedException {
        long end = System.currentTimeMillis() + ms;
        JsonModal found;
        while ((found = ChatUtil.find(ME, cid)) == null && System.currentTimeMillis() < end) Thread.sleep(50);
        return found;
    }

    @Test
    public void aPeerMessageIsStoredNotifiedRecalledAndOurReceiptCounts() throws Exception {
        int badge = NoticeUtil.getBadge();
        String cid = peer.send(chat.id, new JSONObject().put("ctype", 0).put("content", "hi back").put("ack", 1));
        JsonModal stored = waitFor(cid, 10000);
        assertNotNull("the peer's message is stored", stored);
        assertEquals("hi back", stored.getString("content"));
        assertEquals(PEER, stored.getString("from_uid"));
        assertEquals("unread", 1, stored.getInt("status"));
        assertEquals("owes a receipt", 1, stored.getInt("ack_send"));
        idle(1500);
        assertEquals(badge + 1, NoticeUtil.getBadge());
        android.app.NotificationManager nm = (android.app.NotificationManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.NOTIFICATION_SERVICE);
        assertTrue("a notification is raised", org.robolectric.Shadows.shadowOf(nm).getAllNotifications().size() > 0);

        // the peer recalls it: same cid, ctype 13, "recall-msg"
        byte[] recall = PeerClient.payload(1, PeerClient.parse(cid), System.currentTimeMillis(), chat.id,
                new JSONObject().put("from", PEER).put("ctype", 13).put("content", "对方撤回了一条消息")
                        .put("extras", new JSONObject().put("type", "recall-msg").put("ctype", 0).put("content", "hi back")));
        ChatEndpoints.router().route("group", recall);
        long end = System.currentTimeMillis() + 10000;
        while (ChatUtil.find(ME, cid).getInt("ctype") != 13 && System.currentTimeMillis() < end) Thread.sleep(50);
        assertEquals("对方撤回了一条消息", ChatUtil.find(ME, cid).getString("content"));

        // our own message, then the peer's receipt on it (ctype 130 on "user/peer,me")
        ChatAdapter adapter = new ChatAdapter(ME, chatJson(), null, 20);
        JsonModal message = new JsonModal(false);
        message.put("ctype", 0);
        message.put("content", "read me");
        adapter.send(message);
        String mine = message.getString("cid");
        peer.next(10);
        peer.system("user/" + PEER + "," + ME, new JSONObject().put("from", PEER).put("ctype", 130)
                .put("origin_cid", mine).put("topic", chat.id).put("ack_type", 1).put("ack_time", System.currentTimeMillis()));
        end = System.currentTimeMillis() + 10000;
        while (ChatUtil.find(ME, mine).optInt("ack_num") != 1 && System.currentTimeMillis() < end) Thread.sleep(50);
        assertEquals("the receipt counts", 1, ChatUtil.find(ME, mine).optInt("ack_num"));
    }

    @Test
    public void aPeerMessageParsesAsTheClientReadsIt() throws Exception {
        JSONObject reply = new JSONObject().put("ctype", 0).put("content", "hi back").put("ack", 1);
        byte[] cid = PeerClient.newCid();
        byte[] payload = PeerClient.payload(1, cid, 1700000000123L, chat.id, reply.put("from", PEER));

        JsonModal msg = ChatUtil.parsePayload(payload);
        assertEquals(PeerClient.hex(cid, 0, 16), msg.getString("cid"));
        assertEquals(1700000000123L, msg.getLong("modified"));
        assertEquals(chat.id, msg.getString("chat_id"));
        assertEquals(PEER, msg.getString("from"));
        assertEquals("hi back", msg.getString("content"));

        // merged as the receiver stores it: unread, from the peer, owing a receipt once marked
        msg.put("ack_send", 1);
        assertTrue(ChatUtil.merge(ME, msg, false));
        assertEquals(1, ChatUtil.getUnread(ME, chat.id));
        JsonModal owing = ChatUtil.wantReceipt(ME, chat.id);
        assertNotNull(owing);
        byte[] receipt = ChatUtil.newReceipt(owing);
        JsonModal parsed = ChatUtil.parsePayload(receipt);
        assertEquals(130, parsed.getInt("ctype"));
        assertEquals(PeerClient.hex(cid, 0, 16), parsed.getString("origin_cid"));
    }
}
