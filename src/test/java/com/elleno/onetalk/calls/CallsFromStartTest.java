package com.elleno.onetalk.calls;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;


import com.elleno.onetalk.data.CoreInfo;
import com.elleno.onetalk.pages.Started;
import com.elleno.onetalk.util.RtcUtil;
import com.elleno.start.EngineWebView;
import com.elleno.start.Launcher;
import com.elleno.stub.CallsEndpoints;
import com.elleno.stub.RtcPeerClient;
import com.tencent.rtmp.ui.TXCloudVideoView;
import com.tencent.trtc.TRTCCloud;
import com.tencent.trtc.TRTCCloudDef;
import com.tencent.trtc.TRTCCloudListener;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.LooperMode;
import org.robolectric.shadows.ShadowToast;

/**
 * The calls, meetings and live rooms from the start: the app is launched, the user agrees, an
 * account is registered and logged in through the bridge, user.verify starts the RTC client on the
 * signalling server; then the page's bridge calls (chat.talk, ...) open the call pages in
 * TalkActivity, a second account (RtcPeerClient) answers, refuses or never comes.
 */
@RunWith(RobolectricTestRunner.class)
@LooperMode(LooperMode.Mode.PAUSED)
@Config(shadows = EngineWebView.class)
public class CallsFromStartTest {
    private static final long T = 15000;

    /** the run's process ends: its engines are released, as the app's logout (user.clear) does */
    @org.junit.After
    public void releaseEngines() throws Exception {
        // the call or meeting ends even when the test failed: the app goes, its pages hang up
        Launcher.closeLast();
        RtcUtil.releaseThird(Launcher.app());
    }

    static Launcher boot(String mobile) throws Exception {
        // a start is a new process: no call page of an earlier run is bound to the engines
        com.elleno.rtc.third.RtcThird.RTC_WORKER = null;
        final Launcher l = new Launcher();
        // a call page that ends is destroyed, and the main activity is on top again
        l.destroyFinished = true;
        // the user allowed the camera and the microphone when the system asked
        org.robolectric.Shadows.shadowOf(Launcher.app()).grantPermissions(android.Manifest.permission.CAMERA,
                android.Manifest.permission.RECORD_AUDIO);
        Started.loggedIn(Started.atServers(Started.started(l)), mobile);
        // the page verifies the user once logged in: user.verify starts the RTC client
        assertNotNull(l.ajwx("user.verify", "{}", T));
        assertTrue("RTC client connected", l.until(RtcUtil::isConnected, T));
        return l;
    }

    /** a second account attached to the signalling server, as the callee's app would be */
    static RtcPeerClient peer(Launcher l, String uid, String name) throws Exception {
        l.server.store.users.put(uid, new JSONObject().put("uid", uid).put("nickname", name).put("regStatus", 1));
        String token = l.server.store.issueToken(uid, new JSONObject()).getString("accessToken");
        return new RtcPeerClient(uid).attach(CallsEndpoints.signal(l.server).url(), token);
    }

    private static boolean onTalkPage(Launcher l) {
        return l.main.getClass().getSimpleName().equals("TalkActivity") && !l.main.isFinishing();
    }

    /**
     * A video call from chat.talk (RtcSession -> rtc.call -> the talk page in
     * TalkActivity) rings the peer, who answers; offer, answer and candidates flow, the peer's
     * stream comes in and the call is connected; hang-up releases it. A second call is refused by
     * the peer; a call to an account that is not attached ends as offline.
     */
    @Test
    public void callAnsweredRefusedAndOffline() throws Exception {
        final Launcher l = boot("13900000001");
        RtcPeerClient callee = peer(l, "u-callee-1", "Callee");
        CoreInfo info = (CoreInfo) ((com.elleno.app.CoreActivity) l.main).getSetting();
        com.elleno.stub.ChatEndpoints.chats().createChat(com.elleno.stub.ChatServer.TYPE_PRIVATE, info.getUid(),
                java.util.Collections.singletonList("u-callee-1"));
        assertEquals("[1]", l.ajwx("chat.preload", "{}", T));

        // the call rings at the peer and its page binds the call
        assertEquals("[1]", l.ajwx("chat.talk", "{\"uid\":\"u-callee-1\",\"name\":\"Callee\",\"isAudio\":false}", T));
        assertTrue(l.until(() -> onTalkPage(l), T));
        assertTrue(l.until(() -> callee.got("init"), T));
        RtcPeerClient.Event init = callee.await("init", T);
        final String sid = init.data.getString("sid");
        assertEquals(info.getUid(), init.data.getString("inviter"));
        assertTrue(l.until(() -> RtcUtil.isBinding(sid), T));

        // the peer answers with its media; the app answers back and the peer's stream comes in
        final String leg = sid + "@" + init.data.getString("subsid");
        callee.answer(leg, true);
        callee.candidate(leg);
        assertTrue(l.until(() -> RtcUtil.getPeerCount() == 1 && RtcUtil.getRemoteMediaStream(leg) != null, T));
        RtcPeerClient.Event answer = callee.await("offer", T);
        assertEquals("answer", answer.data.getJSONObject("extras").getJSONObject("sdp").getString("type"));
        assertNotNull(callee.await("candidate", T));

        // hang-up: the peer is told, the page closes and the client is free again
        assertTrue(l.click("iv_cancel"));
        assertNotNull(callee.await("release", T));
        assertTrue(l.until(() -> !RtcUtil.isTalking(), T));
        assertEquals("通话已挂断", ShadowToast.getTextOfLatestToast());
        assertEquals(0, RtcUtil.getPeerCount());
        assertTrue(l.main.getClass().getSimpleName().equals("MainActivity"));

        // the peer refuses the next call: the page tells it and closes
        assertEquals("[1]", l.ajwx("chat.talk", "{\"uid\":\"u-callee-1\",\"name\":\"Callee\",\"isAudio\":true}", T));
        assertTrue(l.until(() -> callee.got("init"), T));
        JSONObject init2 = callee.await("init", T).data;
        final String sid2 = init2.getString("sid");
        assertTrue(l.until(() -> RtcUtil.isBinding(sid2), T));
        callee.cancel(sid2 + "@" + init2.getString("subsid"), 22);
        assertTrue(l.until(() -> !RtcUtil.isTalking(), T));
        assertEquals("Callee已拒绝", ShadowToast.getTextOfLatestToast());
        callee.close();

        // nobody answers an account that is not attached: the server cancels it as offline
        l.server.store.users.put("u-away", new JSONObject().put("uid", "u-away").put("nickname", "Away").put("regStatus", 1));
        com.elleno.stub.ChatEndpoints.chats().createChat(com.elleno.stub.ChatServer.TYPE_PRIVATE, info.getUid(),
                java.util.Collections.singletonList("u-away"));
        assertEquals("[1]", l.ajwx("chat.talk", "{\"uid\":\"u-away\",\"name\":\"Away\",\"isAudio\":true}", T));
        assertTrue(l.until(() -> onTalkPage(l), T));
        assertTrue(l.until(() -> !RtcUtil.isTalking(), T));
        assertEquals("Away不在线", ShadowToast.getTextOfLatestToast());
    }

    /**
     * A peer calls the user: its invitation reaches the app's RTC client as init, the call
     * page rings in TalkActivity, the user answers; the app makes the offer, the peer answers, the
     * call connects; the peer hangs up and the page closes.
     */
    @Test
    public void incomingCallAnsweredAndEndedByPeer() throws Exception {
        final Launcher l = boot("13900000002");
        RtcPeerClient caller = peer(l, "u-caller-2", "Caller");
        CoreInfo info = (CoreInfo) ((com.elleno.app.CoreActivity) l.main).getSetting();
        final String sid = caller.invite(info.getUid(), false);

        // the page rings: the answer button is there, the call is bound to the page
        assertTrue(l.until(() -> onTalkPage(l) && RtcUtil.isBinding(sid), T));
        assertTrue(l.click("iv_answer"));

        RtcPeerClient.Event offer = caller.await("offer", T);
        assertEquals("offer", offer.data.getJSONObject("extras").getJSONObject("sdp").getString("type"));
        caller.accept(sid, false);
        caller.candidate(sid);
        assertTrue(l.until(() -> RtcUtil.getRemoteMediaStream(sid) != null, T));

        caller.release(sid);
        assertTrue(l.until(() -> !RtcUtil.isTalking(), T));
        assertEquals("MainActivity", l.main.getClass().getSimpleName());
        caller.close();
    }

    /** a private chat with uid, listed on the page as it loads the chats */
    private void chatWith(Launcher l, String uid, String name) throws Exception {
        l.server.store.users.put(uid, new JSONObject().put("uid", uid).put("nickname", name).put("regStatus", 1));
        CoreInfo info = (CoreInfo) ((com.elleno.app.CoreActivity) l.main).getSetting();
        com.elleno.stub.ChatEndpoints.chats().createChat(com.elleno.stub.ChatServer.TYPE_PRIVATE, info.getUid(),
                java.util.Collections.singletonList(uid));
    }

    /**
     * chat.talk with module trtc: the session is asked for with preferModule, the server
     * names the TRTC room (trtcAppId, trtcRoomId, trtcUserSig) and the TRTC page opens in
     * TalkActivity; the callee takes the call, the page enters the room, the callee's phone (another
     * TRTCCloud) enters it and publishes its camera: its video shows in its tile and the phone is
     * told of the user; it leaves, its video goes; the user hangs up.
     */
    @Test
    public void trtcCallMeetsTheCallee() throws Exception {
        final Launcher l = boot("13900000003");
        RtcPeerClient tx = peer(l, "u-tx", "Tx");
        chatWith(l, "u-tx", "Tx");
        assertEquals("[1]", l.ajwx("chat.preload", "{}", T));
        assertEquals("[1]", l.ajwx("chat.talk", "{\"uid\":\"u-tx\",\"name\":\"Tx\",\"module\":\"trtc\"}", T));
        assertTrue(l.until(() -> tx.got("init"), T));
        JSONObject init = tx.await("init", T).data, extras = init.getJSONObject("extras");
        assertTrue(l.until(() -> onTalkPage(l) && RtcUtil.isBinding(init.getString("sid")), T));
        tx.answerRoom(init.getString("sid") + "@" + init.getString("subsid"), true);

        final java.util.List<String> told = new java.util.concurrent.CopyOnWriteArrayList<>();
        TRTCCloud phone = new TRTCCloud();
        phone.setListener(new TRTCCloudListener() {
            @Override public void onUserEnter(String user) { told.add(user); }
        });
        TRTCCloudDef.TRTCParams room = new TRTCCloudDef.TRTCParams();
        room.sdkAppId = extras.getInt("trtcAppId");
        room.roomId = extras.getInt("trtcRoomId");
        room.userId = "u-tx";
        room.userSig = extras.getString("trtcUserSig");
        phone.enterRoom(room, 0);
        phone.startLocalPreview(true, null);
        final String me = init.getString("inviter");
        assertTrue(l.until(() -> told.contains(me) && videos(l, true) == 1 && l.byId("tv_time") != null, T));

        phone.exitRoom();
        assertTrue(l.until(() -> videos(l, false) == 1, T));
        assertTrue(l.click("iv_cancel"));
        assertTrue(l.until(() -> !RtcUtil.isTalking() && !RtcUtil.isTalkingAtThird() && !onTalkPage(l), T));
        tx.close();
    }

    /** the TRTC video views on the page (with a frame shown: of a published camera) */
    private static int videos(Launcher l, boolean framed) {
        int n = 0;
        for (android.view.View v : Launcher.find(l.main.getWindow().getDecorView(), TXCloudVideoView.class, new java.util.ArrayList<android.view.View>())) {
            if (!framed || v.getBackground() != null) n++;
        }
        return n;
    }

    /**
     * A live room from the start: the page opens "live:EID" (notice.open), LiveUtil reads the
     * room (live) and opens the room page in TalkActivity, its creator being the moderator; an
     * unknown room is refused.
     */
    @Test
    public void liveRoomOpensForItsHost() throws Exception {
        final Launcher l = boot("13900000005");
        final com.elleno.app.CoreActivity home = (com.elleno.app.CoreActivity) l.main;
        l.ajwx("notice.open", "{\"url\":\"live:ev-none\"}", 3000);
        assertTrue(l.until(() -> "无法进入，请稍后再试".equals(String.valueOf(ShadowToast.getTextOfLatestToast())), T));

        JSONObject event = new JSONObject(l.ajwx("notice.createEvent", "{\"title\":\"发布会\",\"begin\":\"20261215140000\"}", T));
        final String eid = event.getString("id");
        l.ajwx("notice.open", "{\"url\":\"live:" + eid + "\"}", 3000);
        assertTrue(l.until(() -> onTalkPage(l) && com.elleno.onetalk.util.LiveUtil.isSetUp(), T));
        assertEquals(eid, com.elleno.onetalk.util.LiveUtil.getEid());
        assertTrue(l.tree().contains("#tv_live_title \"发布会\""));
        assertTrue(l.tree().contains("#tv_live_status \"未开始\""));

        // the host starts the room: the page joins the room's session on the signalling server
        assertTrue(l.click("tv_start"));
        final String me = ((CoreInfo) home.getSetting()).getUid();
        assertTrue(l.until(() -> CallsEndpoints.signal(l.server).log.contains(me + " join"), T));
    }
}
