package com.elleno.onetalk.calls;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import com.elleno.onetalk.data.CoreInfo;
import com.elleno.onetalk.pages.Started;
import com.elleno.onetalk.util.RtcUtil;
import com.elleno.start.EngineWebView;
import com.elleno.start.Launcher;
import com.elleno.stub.CallsEndpoints;
import com.elleno.stub.RtcPeerClient;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.LooperMode;
import org.robolectric.shadows.ShadowToast;
import org.webrtc.JavaI420Buffer;
import org.webrtc.MediaStream;
import org.webrtc.VideoFrame;
import org.webrtc.YuvImageRenderer;

import android.view.View;

import java.util.ArrayList;

/**
 * OneRTC from the start: the app is launched and logged in, chat.talk with module onertc
 * opens the OneRTC meeting page; its members publish to the SFU (rtc.push) and play each other's
 * streams (rtc.pull) as the SFU announces them (StreamEvent).
 */
@RunWith(RobolectricTestRunner.class)
@LooperMode(LooperMode.Mode.PAUSED)
@Config(shadows = EngineWebView.class)
public class OneRtcFromStartTest {
    private static final long T = 30000; // a step of a live room can take over 15 s on two busy cores

    @After
    public void releaseEngines() throws Exception {
        // the call or meeting ends even when the test failed: the app goes, its pages hang up
        Launcher.closeLast();
        RtcUtil.releaseThird(Launcher.app());
    }

    private Launcher boot(String mobile) throws Exception {
        return CallsFromStartTest.boot(mobile);
    }

    /** a second account with a private chat with the user, attached to the signalling server */
    private RtcPeerClient member(Launcher l, String uid, String name) throws Exception {
        l.server.store.users.put(uid, new JSONObject().put("uid", uid).put("nickname", name).put("regStatus", 1));
        CoreInfo info = (CoreInfo) ((com.elleno.app.CoreActivity) l.main).getSetting();
        com.elleno.stub.ChatEndpoints.chats().createChat(com.elleno.stub.ChatServer.TYPE_PRIVATE, info.getUid(),
                java.util.Collections.singletonList(uid));
        String token = l.server.store.issueToken(uid, new JSONObject()).getString("accessToken");
        return new RtcPeerClient(uid).attach(CallsEndpoints.signal(l.server).url(), token);
    }

    /** the next stream of eid the SFU announces to the member (StreamEvent) */
    private static JSONObject announced(RtcPeerClient member, String eid) throws Exception {
        while (true) {
            JSONObject data = member.await("data", T).data;
            if (!"StreamEvent".equals(data.optString("event"))) continue;
            JSONObject stream = data.getJSONObject("extras").getJSONArray("streams").getJSONObject(0);
            if (eid.equals(stream.getString("eid"))) return stream;
        }
    }

    /** the stream url of a pulled peer ("a:URL@SUBSID", "v:URL@SUBSID") */
    private static String streamUrlOf(String peer) {
        return peer != null ? peer.substring(2, peer.lastIndexOf('@')) : null;
    }

    /**
     * a frame of the pulled video comes in (as the SFU would forward it): whether a renderer that
     * the page shows draws it
     */
    private static boolean shows(Launcher l, String videoPeer) {
        MediaStream ms = RtcUtil.getRemoteMediaStream(videoPeer);
        if (ms == null || ms.videoTracks.isEmpty()) return false;
        ms.videoTracks.get(0).deliver(new VideoFrame(JavaI420Buffer.allocate(64, 48), 0, System.nanoTime()));
        for (View v : Launcher.find(l.main.getWindow().getDecorView(), YuvImageRenderer.class, new ArrayList<View>())) {
            if (v.isShown() && ((YuvImageRenderer) v).getFrameCount() > 0) return true;
        }
        return false;
    }

    private static boolean onTalkPage(Launcher l) {
        return l.main.getClass().getSimpleName().equals("TalkActivity") && !l.main.isFinishing();
    }

    /**
     * chat.talk with module onertc: the session is held by OneRTC and its page opens; the member
     * takes the call, the app publishes its stream to the SFU; asking to scale before a window is
     * enlarged is refused; the member publishes its camera, the SFU announces it and
     * the app plays it (audio and video peers with the member's tracks) in its enlarged window;
     * hang-up ends the app's stream, which the SFU tells the member.
     */
    @Test
    public void meetingPlaysAMembersStream() throws Exception {
        final Launcher l = boot("13900000101");
        RtcPeerClient member = member(l, "u-or-1", "Orla");
        final String me = ((CoreInfo) ((com.elleno.app.CoreActivity) l.main).getSetting()).getUid();
        assertEquals("[1]", l.ajwx("chat.preload", "{}", T));

        assertEquals("[1]", l.ajwx("chat.talk", "{\"uid\":\"u-or-1\",\"name\":\"Orla\",\"module\":\"onertc\",\"isAudio\":false}", T));
        assertTrue(l.until(() -> member.got("init"), T));
        RtcPeerClient.Event init = member.await("init", T);
        assertEquals("onertc", init.data.getString("module"));
        final String sid = init.data.getString("sid"), subsid = init.data.getString("subsid");
        assertTrue(l.until(() -> onTalkPage(l) && RtcUtil.isBinding(sid), T));

        // the member takes the call: the app publishes its stream, which the SFU announces
        member.answerRoom(sid + "@" + subsid, true);
        assertTrue(l.until(() -> member.got("data"), T));
        JSONObject mine = announced(member, me);
        assertFalse(mine.getBoolean("closed"));
        // the talk view is up: its scale button (iv_scale) is added as the call turns to talking
        assertTrue(l.until(() -> RtcUtil.containsPeer("p:" + sid) && l.byId("iv_scale") != null, T));
        // nothing is enlarged yet: scaling is refused
        assertTrue(l.click("iv_scale"));
        assertEquals("请先选择放大的窗口", ShadowToast.getTextOfLatestToast());

        // the member publishes its camera: the app plays its audio and video, enlarged
        final String url = member.publish(l.server.baseUrl(), sid, true);
        assertTrue(l.until(() -> RtcUtil.getRemoteMediaStream("a:" + url + "@" + subsid) != null, T));
        // its window is enlarged: the video is pulled again at that size and shown
        final String videoPeer = "v:" + url + "@" + subsid;
        assertTrue(l.until(() -> shows(l, videoPeer), T));
        assertEquals("peerv0", RtcUtil.getRemoteMediaStream(videoPeer).videoTracks.get(0).id());
        assertTrue(l.tree().contains("#103 \"Orla\""));
        assertTrue(l.click("iv_scale"));
        assertEquals(Boolean.FALSE, l.byId("iv_scale").getTag());

        // hang-up: the member is told, and the SFU ends the app's stream
        assertTrue(l.click("iv_cancel"));
        assertTrue(l.until(() -> member.got("release"), T));
        assertTrue(l.until(() -> !RtcUtil.isTalking() && !onTalkPage(l), T));
        assertEquals("通话已挂断", ShadowToast.getTextOfLatestToast());
        JSONObject ended = announced(member, me);
        assertTrue(ended.getBoolean("closed"));
        member.close();
    }

    /**
     * One to one: a member calls the user over OneRTC; its invitation opens the one-to-one
     * OneRTC page, which rings; the user answers, the app publishes its stream, the caller
     * publishes its camera and the page plays and shows it; the caller hangs up.
     */
    @Test
    public void incomingCallPlaysTheCallersStream() throws Exception {
        final Launcher l = boot("13900000103");
        RtcPeerClient caller = member(l, "u-or-3", "Oscar");
        final String me = ((CoreInfo) ((com.elleno.app.CoreActivity) l.main).getSetting()).getUid();
        final String sid = caller.invite(me, true, "onertc");
        assertTrue(l.until(() -> onTalkPage(l) && RtcUtil.isBinding(sid), T));
        assertTrue(l.click("iv_answer"));
        assertTrue(l.until(() -> caller.got("data"), T));
        assertFalse(announced(caller, me).getBoolean("closed"));

        final String url = caller.publish(l.server.baseUrl(), sid, true);
        assertTrue(l.until(() -> shows(l, "v:" + url), T));
        // the talk view follows the remote stream (a posted message)
        assertTrue(l.until(() -> l.tree().contains("#tv_time"), T));

        caller.release(sid);
        assertTrue(l.until(() -> !RtcUtil.isTalking() && !onTalkPage(l), T));
        caller.close();
    }

    /**
     * The host opens its live room (notice.open "live:EID") and starts it: the page joins the
     * room's OneRTC session and publishes the host's stream, which a guest who joins learns; the
     * guest publishes its camera, the SFU announces it and the host's page shows the guest and
     * plays its stream.
     */
    @Test
    public void liveRoomPlaysAGuestsStream() throws Exception {
        final Launcher l = boot("13900000102");
        RtcPeerClient guest = member(l, "u-guest-1", "Gina");
        final String me = ((CoreInfo) ((com.elleno.app.CoreActivity) l.main).getSetting()).getUid();
        JSONObject event = new JSONObject(l.ajwx("notice.createEvent", "{\"title\":\"发布会\",\"begin\":\"20261215140000\"}", T));
        final String eid = event.getString("id");
        l.ajwx("notice.open", "{\"url\":\"live:" + eid + "\"}", 3000);
        assertTrue(l.until(() -> onTalkPage(l) && com.elleno.onetalk.util.LiveUtil.isSetUp(), T));
        assertTrue(l.click("tv_start"));
        assertTrue(l.until(() -> CallsEndpoints.signal(l.server).log.contains(me + " join"), T));

        // a guest comes into the room's session and publishes its camera: the host's page shows
        // the guest and plays its stream
        guest.emit("join", new JSONObject().put("sid", eid));
        assertTrue(l.until(() -> guest.got("data"), T));
        assertFalse(announced(guest, me).getBoolean("closed"));
        final String url = guest.publish(l.server.baseUrl(), eid, true);
        assertTrue(l.until(() -> l.tree().contains("#103 \"Gina\"") && url.equals(
                streamUrlOf(RtcUtil.getPeerIdByTrackId("peera0"))), T));
        String audioPeer = RtcUtil.getPeerIdByTrackId("peera0");
        final String videoPeer = "v:" + url + audioPeer.substring(audioPeer.lastIndexOf('@'));
        assertTrue(l.until(() -> shows(l, videoPeer), T));

        // the host closes the room: the live ends, the page leaves the session and the SFU ends
        // the host's stream
        assertTrue(l.click("iv_close"));
        assertTrue(l.pressDialog(android.content.DialogInterface.BUTTON_POSITIVE));
        assertTrue(l.until(() -> !onTalkPage(l) && guest.got("release"), T));
        assertTrue(announced(guest, me).getBoolean("closed"));
        guest.close();
    }

    /**
     * In a one-to-one OneRTC call the scale button switches the caller's video between
     * filling the screen's width and fitting it; filled again after a fit, it takes the whole
     * width again.
     */
    @Test
    public void scaleButtonFillsTheCallersVideoAgainAfterAFit() throws Exception {
        final Launcher l = boot("13900000104");
        RtcPeerClient caller = member(l, "u-or-4", "Odin");
        try {
            final String me = ((CoreInfo) ((com.elleno.app.CoreActivity) l.main).getSetting()).getUid();
            final String sid = caller.invite(me, true, "onertc");
            assertTrue(l.until(() -> onTalkPage(l) && RtcUtil.isBinding(sid), T));
            assertTrue(l.click("iv_answer"));
            assertTrue(l.until(() -> caller.got("data"), T));
            final String url = caller.publish(l.server.baseUrl(), sid, true);
            assertTrue(l.until(() -> shows(l, "v:" + url), T));
            View video = null;
            for (View v : Launcher.find(l.main.getWindow().getDecorView(), YuvImageRenderer.class, new ArrayList<View>())) {
                if (((YuvImageRenderer) v).getFrameCount() > 0) video = v;
            }
            final View remote = video;
            assertTrue(l.until(() -> l.click("iv_scale"), T)); // fill, once the call page shows its tools
            assertTrue(l.until(() -> remote.getLayoutParams().width == android.view.ViewGroup.LayoutParams.MATCH_PARENT, T));
            assertTrue(l.click("iv_scale")); // fit
            assertTrue(l.until(() -> remote.getLayoutParams().width == android.view.ViewGroup.LayoutParams.WRAP_CONTENT, T));
            assertTrue(l.click("iv_scale")); // fill again
            assertTrue(l.until(() -> remote.getLayoutParams().width == android.view.ViewGroup.LayoutParams.MATCH_PARENT, T));

            caller.release(sid);
            assertTrue(l.until(() -> !RtcUtil.isTalking() && !onTalkPage(l), T));
        } finally {
            caller.close();
        }
    }
}
