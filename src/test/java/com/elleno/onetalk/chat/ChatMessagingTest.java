package com.elleno.onetalk.chat;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.Context;
import android.os.Bundle;

import com.elleno.app.CoreActivity;
import com.elleno.mqtt.MqttUtil;
import com.elleno.onetalk.util.SQLite;
import com.elleno.social.UUIDUtil;
import com.elleno.social.StatelessUtil;
import com.elleno.onetalk.util.ChatHandler;
import com.elleno.social.chat.ChatUtil;
import com.elleno.sqlite.SQLiteHelper;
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
 * The message payload rules of the messaging jobs (the jobs themselves run from the start in
 * ChatFromStartTest): a peer's payload in the code's protocol (channel byte, 16-byte cid, 8-byte
 * time, chat id, JSON) parses as the client reads it, is stored unread, and the receipt made for
 * it names its cid. Set up in the state user.verify leaves (database, token, MQTT client).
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

    @Test
    public void storedMessagesReadBackAsRowBundles() throws Exception {
        String[] args = {ME, null, null};
        for (int i = 1; i <= 2; i++) {
            JSONObject text = new JSONObject().put("ctype", 0).put("content", "at " + i).put("from", PEER);
            byte[] cid = PeerClient.newCid();
            args[i] = PeerClient.hex(cid, 0, 16);
            assertTrue(ChatUtil.merge(ME, ChatUtil.parsePayload(PeerClient.payload(1, cid, 1700000000000L + i, chat.id, text)), false));
        }
        Bundle[] rows = SQLiteHelper.queryExtras("message", null, "uid=? and cid in (?,?)", args, "modified", null);
        assertEquals(2, rows.length);
        assertEquals("at 1", rows[0].getString("content"));
        assertEquals(1700000000002L, rows[1].getLong("modified"));
        // the one-row form takes the first row in the order asked for
        Bundle last = SQLiteHelper.queryExtras("message", null, "uid=? and cid in (?,?)", args, "modified desc");
        assertEquals("at 2", last.getString("content"));
    }
}
