package com.elleno.onetalk.calls;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.provider.MediaStore;

import com.elleno.app.CoreActivity;
import com.elleno.onetalk.data.CoreInfo;
import com.elleno.onetalk.pages.Started;
import com.elleno.onetalk.util.RtcUtil;
import com.elleno.start.EngineWebView;
import com.elleno.start.Launcher;
import com.elleno.stub.CallsEndpoints;
import com.elleno.stub.RtcPeerClient;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.LooperMode;
import org.robolectric.shadows.ShadowToast;

/**
 * From the start: the codec bridge calls (setting.dumpH264, fixH264, testH264), keepScreen and
 * checkCam; in a connected call the call page's share menu (CameraCombiner): screen share through
 * the MediaProjection consent and CaptureService, the drawing pad, a local recording (MP4Muxer).
 */
@RunWith(RobolectricTestRunner.class)
@LooperMode(LooperMode.Mode.PAUSED)
@Config(shadows = EngineWebView.class)
public class InCallToolsFromStartTest {
    private static final long T = 15000;

    @org.junit.After
    public void releaseEngines() throws Exception {
        // the call or meeting ends even when the test failed: the app goes, its pages hang up
        Launcher.closeLast();
        RtcUtil.releaseThird(Launcher.app());
        org.robolectric.shadows.ShadowMediaCodec.clearCodecs();
    }

    /**
     * a bridge call the page makes to run on the UI thread (CoreView.ajwx(method, json, true)), as
     * those that touch views do; returns what comes back through _webview_async_callback
     */
    private static String onUiThread(Launcher l, String method, String json) throws Exception {
        Object port = shadowOf(l.mainWebView()).getJavascriptInterface("CoreView");
        final String cb = "ui" + System.nanoTime();
        port.getClass().getMethod("ajwx", String.class, String.class, boolean.class).invoke(port, cb + "@" + method, json, true);
        final String[] result = {null};
        l.until(() -> {
            for (String c : l.callbacks) if (c.startsWith("'" + cb + "',")) result[0] = c.substring(cb.length() + 3);
            return result[0] != null;
        }, T);
        return result[0];
    }

    /**
     * setting.dumpH264 tells the codecs of the device (none here) and the stored codec settings;
     * fixH264 stores one setting a call and dumpH264 reads it back; testH264 runs the encode/decode
     * self-test, which finds no hardware encoder: both sides fail (2), the result is stored and the
     * engines are told to the server (dev.update) without h264. keepScreen keeps the page's screen
     * on; checkCam opens the camera when the camera and microphone are granted, and answers false
     * when they are not. The page opens the web whiteboard in the drawing pad view (open with
     * quickClass AuxiDrawpadView): its title bar's close ends it.
     */
    @Test
    public void codecSettingsScreenAndCameraFromTheBridge() throws Exception {
        final Launcher l = new Launcher();
        l.destroyFinished = true;
        Started.loggedIn(Started.started(l), "13900000401");
        CoreActivity main = (CoreActivity) l.main;

        JSONObject dump = new JSONObject(l.ajwx("setting.dumpH264", "{}", T));
        assertEquals(0, dump.getJSONArray("encoder").length());
        assertEquals(0, dump.getJSONArray("decoder").length());
        assertEquals(0, dump.getInt("h264EncoderTest"));
        assertTrue(dump.getBoolean("muxToOne") && dump.getBoolean("muxOfVideo"));

        assertEquals("[1]", l.ajwx("setting.fixH264", "{\"h264Encoder\":\"OMX.test.avc.encoder\"}", T));
        assertEquals("[1]", l.ajwx("setting.fixH264", "{\"muxOfVideo\":false}", T));
        assertEquals("[1]", l.ajwx("setting.fixH264", "{\"eglEncoder\":false}", T));
        dump = new JSONObject(l.ajwx("setting.dumpH264", "{}", T));
        assertEquals("OMX.test.avc.encoder", dump.getString("h264Encoder"));
        assertFalse(dump.getBoolean("muxOfVideo"));
        assertTrue(dump.getBoolean("muxToOne") && dump.getBoolean("muxOfRecord"));
        assertFalse(dump.getBoolean("eglEncoder"));
        assertEquals(-1 & ~2, main.getMainPref().getInt("mp4_mux", -1));

        String tested = l.ajwx("setting.testH264", "{\"seconds\":1}", T);
        JSONObject result = new JSONArray(tested).getJSONObject(0);
        assertEquals(2, result.getInt("h264EncoderTest"));
        assertEquals(2, result.getInt("h264DecoderTest"));
        assertTrue(l.until(() -> main.getMainPref().contains("h264_ability"), T));
        assertFalse(main.getMainPref().getBoolean("h264_ability", true));
        dump = new JSONObject(l.ajwx("setting.dumpH264", "{}", T));
        assertEquals(2, dump.getInt("h264EncoderTest"));
        // the server was told the engines without h264
        assertEquals("webrtc", l.server.store.devices.get(l.server.store.apps.get(((CoreInfo) main.getSetting()).getAid())).getString("rtcModules"));

        assertEquals("[1]", onUiThread(l, "setting.keepScreen", "{\"on\":true}"));
        assertTrue(l.mainWebView().getKeepScreenOn());
        assertEquals("[1]", onUiThread(l, "setting.keepScreen", "{\"on\":false}"));
        assertFalse(l.mainWebView().getKeepScreenOn());

        assertEquals("[false]", l.ajwx("setting.checkCam", "{}", T));
        shadowOf(Launcher.app()).grantPermissions(android.Manifest.permission.CAMERA,
                android.Manifest.permission.RECORD_AUDIO);
        assertEquals("[true]", l.ajwx("setting.checkCam", "{}", T));
        Intent camera = l.started.get(l.started.size() - 1);
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camera.getAction());
        assertNotNull(camera.getParcelableExtra(MediaStore.EXTRA_OUTPUT));

        String board = "https://app.example/zwwlisa/websdk/draw/latest/app/?roomId=r-401";
        l.ajwx("open", new JSONObject().put("key", "X5WebView").put("intent", "TaskActivity")
                .put("extra", new JSONObject().put("quickClass", "AuxiDrawpadView").put("x5", board)).toString(), 500);
        assertTrue(l.until(() -> l.tree().contains("AuxiDrawpadView") && l.tree().contains("\"白板\""), T));
        com.elleno.view.WebScaledView pad = (com.elleno.view.WebScaledView) Launcher.find(l.content(), com.elleno.onetalk.view.AuxiDrawpadView.class, new java.util.ArrayList<>()).get(0);
        assertEquals(board, pad.getHomeUrl());
        Launcher.find(l.content(), com.elleno.view.PressTextView.class, new java.util.ArrayList<>()).get(0).performClick();
        assertTrue(l.until(() -> l.main.getClass().getSimpleName().equals("MainActivity"), T));

    }

    private static boolean onTalkPage(Launcher l) {
        return l.main.getClass().getSimpleName().equals("TalkActivity") && !l.main.isFinishing();
    }

    /** the item named text of the list dialog on top, chosen */
    public static void choose(Launcher l, String text) throws Exception {
        android.app.Dialog d = Launcher.dialog();
        android.widget.ListView list = (android.widget.ListView) d.getClass().getMethod("getListView").invoke(d);
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            if (text.equals(String.valueOf(list.getAdapter().getItem(i)))) {
                list.performItemClick(null, i, i);
                l.step(20);
                return;
            }
        }
        throw new AssertionError("no item " + text);
    }

    public static String items() throws Exception {
        android.app.Dialog d = Launcher.dialog();
        if (d == null) return "none";
        android.widget.ListView list = (android.widget.ListView) d.getClass().getMethod("getListView").invoke(d);
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < list.getAdapter().getCount(); i++) sb.append(list.getAdapter().getItem(i)).append('|');
        return sb.toString();
    }

    /**
     * the system's consent to a screen capture, as its dialog answers when the user allows: the
     * result carries the projection's token
     */
    public static Intent projectionConsent() {
        final android.os.Binder token = new android.os.Binder();
        android.media.projection.IMediaProjection projection = (android.media.projection.IMediaProjection)
                java.lang.reflect.Proxy.newProxyInstance(InCallToolsFromStartTest.class.getClassLoader(),
                        new Class<?>[]{android.media.projection.IMediaProjection.class}, (proxy, method, args) -> {
                            Class<?> r = method.getReturnType();
                            if (r == android.os.IBinder.class) return token;
                            if (r == boolean.class) return true;
                            if (r == int.class) return 0;
                            return null;
                        });
        token.attachInterface(projection, "android.media.projection.IMediaProjection");
        android.os.Bundle extras = new android.os.Bundle();
        extras.putBinder("android.media.projection.extra.EXTRA_MEDIA_PROJECTION", token);
        return new Intent().putExtras(extras);
    }

    /** the service the app started in the foreground, run as the system does */
    public static Intent runCaptureService() {
        Intent service;
        while ((service = shadowOf(Launcher.app()).getNextStartedService()) != null) {
            if (service.getComponent().getClassName().equals(com.elleno.onetalk.util.CaptureService.class.getName())) {
                org.robolectric.Robolectric.buildService(com.elleno.onetalk.util.CaptureService.class, service).create().startCommand(0, 1);
                return service;
            }
        }
        return null;
    }

    /** the system shows the virtual displays made: each one's owner is told it resumed */
    public static void resumeVirtualDisplays() throws Exception {
        Object global = org.robolectric.shadow.api.Shadow.extract(android.hardware.display.DisplayManagerGlobal.getInstance());
        java.lang.reflect.Field dm = global.getClass().getDeclaredField("mDm");
        dm.setAccessible(true);
        Object delegate = dm.get(global);
        java.lang.reflect.Field ids = delegate.getClass().getDeclaredField("virtualDisplayIds");
        ids.setAccessible(true);
        for (Object callback : ((java.util.Map<?, ?>) ids.get(delegate)).keySet()) {
            ((android.hardware.display.IVirtualDisplayCallback) callback).onResumed();
        }
    }

    /** launched, logged in, the RTC client attached; the device has a front camera */
    private static Launcher boot(String mobile) throws Exception {
        android.hardware.Camera.CameraInfo front = new android.hardware.Camera.CameraInfo();
        front.facing = android.hardware.Camera.CameraInfo.CAMERA_FACING_FRONT;
        org.robolectric.shadows.ShadowCamera.addCameraInfo(0, front);
        return CallsFromStartTest.boot(mobile);
    }

    private static RtcPeerClient peer(Launcher l, String uid, String name) throws Exception {
        return CallsFromStartTest.peer(l, uid, name);
    }

    /**
     * Screen share and drawing pad in a connected video call (chat.talk, answered by the peer):
     * the talk view's share button opens the CameraCombiner menu. Screen share asks the system's
     * consent (MediaProjection): refused, nothing happens; allowed, CaptureService runs in the
     * foreground and hands the consent back, the screen is mirrored on a virtual display whose
     * frames replace the camera's in the call; stopped, all of it goes. The drawing pad opens the
     * call's web whiteboard over the call and tells the peer (init-app, app:drawpad).
     */
    @Test
    public void screenSharedAndDrawpadOpenedInACall() throws Exception {
        final Launcher l = boot("13900000402");
        RtcPeerClient peer = peer(l, "u-peer-9", "Peer");
        CoreInfo info = (CoreInfo) ((CoreActivity) l.main).getSetting();
        com.elleno.stub.ChatEndpoints.chats().createChat(com.elleno.stub.ChatServer.TYPE_PRIVATE, info.getUid(),
                java.util.Collections.singletonList("u-peer-9"));
        assertEquals("[1]", l.ajwx("chat.preload", "{}", T));
        assertEquals("[1]", l.ajwx("chat.talk", "{\"uid\":\"u-peer-9\",\"name\":\"Peer\",\"isAudio\":false}", T));
        assertTrue(l.until(() -> onTalkPage(l), T));
        assertTrue(l.until(() -> peer.got("init"), T));
        RtcPeerClient.Event init = peer.await("init", T);
        final String sid = init.data.getString("sid");
        assertTrue(l.until(() -> RtcUtil.isBinding(sid), T));
        final String leg = sid + "@" + init.data.getString("subsid");
        peer.answer(leg, true);
        peer.candidate(leg);
        assertTrue(l.until(() -> RtcUtil.getRemoteMediaStream(leg) != null, T));
        // the call connected: the talk view's share button (CameraCombiner) is there
        assertTrue(l.until(() -> l.byId("iv_share") != null, T));

        // the user shares the screen but refuses the system's consent: nothing is shared
        assertTrue(l.click("iv_share"));
        assertEquals("打开白板|共享屏幕|共享图片|", items());
        choose(l, "共享屏幕");
        Intent consent = l.started.get(l.started.size() - 1);
        assertEquals("com.android.systemui", consent.getComponent().getPackageName());
        shadowOf(l.main).receiveResult(consent, android.app.Activity.RESULT_CANCELED, null);
        l.step(50);
        assertNull(runCaptureService());
        assertTrue(l.click("iv_share"));
        assertEquals("打开白板|共享屏幕|共享图片|", items());

        // allowed: the capture service goes to the foreground, the screen is mirrored on a
        // virtual display; once it shows, its frames take the camera's place in the call
        choose(l, "共享屏幕");
        shadowOf(l.main).receiveResult(l.started.get(l.started.size() - 1), android.app.Activity.RESULT_OK, projectionConsent());
        l.step(50);
        assertNotNull(runCaptureService());
        android.app.NotificationManager notifications = (android.app.NotificationManager) Launcher.app().getSystemService(android.content.Context.NOTIFICATION_SERVICE);
        assertEquals(android.app.Notification.FLAG_FOREGROUND_SERVICE,
                shadowOf(notifications).getNotification(4).flags & android.app.Notification.FLAG_FOREGROUND_SERVICE);
        android.hardware.display.DisplayManager displays = (android.hardware.display.DisplayManager) Launcher.app().getSystemService(android.content.Context.DISPLAY_SERVICE);
        assertEquals(2, displays.getDisplays().length);
        assertEquals("MainScreen", displays.getDisplays()[1].getName());
        resumeVirtualDisplays();
        l.step(50);
        assertEquals("录屏已开始", ShadowToast.getTextOfLatestToast());
        assertTrue(RtcUtil.getInterceptor() instanceof com.elleno.onetalk.util.CameraCombiner);

        // stopped: the display and the service go, the camera is back
        assertTrue(l.click("iv_share"));
        assertEquals("结束共享|", items());
        choose(l, "结束共享");
        assertEquals(1, displays.getDisplays().length);
        assertEquals(com.elleno.onetalk.util.CaptureService.class.getName(),
                shadowOf(Launcher.app()).getNextStoppedService().getComponent().getClassName());
        assertNull(RtcUtil.getInterceptor());

        // the drawing pad: the web whiteboard of the call opens over it, the peer is told
        assertTrue(l.click("iv_share"));
        choose(l, "打开白板");
        assertTrue(l.until(() -> l.main.getClass().getSimpleName().equals("TaskActivity"), T));
        final String[] url = {null};
        assertTrue(l.until(() -> {
            for (android.view.View v : Launcher.find(l.main.getWindow().getDecorView(), android.webkit.WebView.class, new java.util.ArrayList<>())) {
                if (v instanceof com.elleno.view.WebScaledView) url[0] = ((com.elleno.view.WebScaledView) v).getHomeUrl();
            }
            return url[0] != null;
        }, T));
        assertEquals("https://app.example/zwwlisa/websdk/draw/latest/app/?roomId=" + sid + "&fromLiveApp=1", url[0]);
        RtcPeerClient.Event told = peer.await("data", T);
        assertEquals("init-app", told.data.getJSONObject("data").getString("event"));
        assertEquals("app:drawpad", told.data.getJSONObject("data").getString("uri"));
        peer.close();
    }

    /**
     * Recording: the user is invited to a meeting, a broadcast with video and no microphone
     * (interMode 2; its access code and password come with the invitation) and answers; the call
     * page's menu then offers the meeting's information and its recording. The stored mux setting
     * (fixH264: no screen video, no played track) records the microphone alone, so no screen consent
     * is asked: the engine's recorded samples are mixed with the 12 dB gain, encoded (the device's
     * AAC encoder) and written by MediaMuxer to an MP4 file under the app's VID folder, named by the
     * time. The page shows no mute button but the camera button, which turns the camera off and on.
     */
    @Test
    public void meetingRecordedToAnMp4File() throws Exception {
        final Launcher l = boot("13900000403");
        assertEquals("[1]", l.ajwx("setting.fixH264", "{\"muxOfVideo\":false}", T));
        assertEquals("[1]", l.ajwx("setting.fixH264", "{\"muxOfTrack\":false}", T));
        // the device's AAC encoder (its frames here are its input as it is)
        org.robolectric.shadows.ShadowMediaCodec.addEncoder(android.media.MediaFormat.MIMETYPE_AUDIO_AAC,
                new org.robolectric.shadows.ShadowMediaCodec.CodecConfig(8192, 8192, (in, out) -> out.put(in)));

        RtcPeerClient host = peer(l, "u-host-9", "Host");
        CoreInfo info = (CoreInfo) ((CoreActivity) l.main).getSetting();
        String sid = java.util.UUID.randomUUID().toString();
        host.emit("invite", new JSONObject().put("sid", sid).put("title", "周会")
                .put("invitations", new JSONArray().put(new JSONObject().put("qn", "uid:" + info.getUid()).put("subsid", "sub-1")))
                .put("extras", new JSONObject().put("mode", 0).put("app", "bc").put("appsid", "9001").put("pushCtrl", 1)
                        .put("interMode", 2).put("otAccessCode", "9001").put("otPinCode", "1234")));
        assertTrue(l.until(() -> onTalkPage(l) && l.byId("iv_answer") != null, T));
        assertTrue(l.click("iv_answer"));
        assertNotNull(host.await("offer", T));
        host.accept(sid + "@sub-1", true);
        host.candidate(sid + "@sub-1");
        assertTrue(l.until(() -> l.byId("iv_share") != null, T));

        assertTrue(l.click("iv_share"));
        assertEquals("打开白板|共享屏幕|共享图片|会议信息|录制会议|", items());
        choose(l, "录制会议");
        assertTrue(l.until(() -> org.webrtc.audio.WebRtcAudioRecord.COPY_BUFFER != null, T));
        // the engine's microphone hook gets 4 frames of 10 ms (48 kHz mono, 16 bit little-endian)
        java.nio.ByteBuffer ring = org.webrtc.audio.WebRtcAudioRecord.COPY_BUFFER;
        synchronized (ring) {
            for (int i = 0; i < 4 * 480; i++) {
                short v = (short) (i % 2 == 0 ? 1000 : -1000);
                ring.put((byte) v).put((byte) (v >> 8));
            }
        }
        final java.io.File dir = new java.io.File(com.elleno.onetalk.util.AssistUtil.getWorkPath((CoreActivity) l.main, "VID"));
        assertTrue(l.until(() -> dir.listFiles() != null && dir.listFiles().length == 1 && dir.listFiles()[0].length() == 4 * 960, T));
        assertTrue(l.click("iv_share"));
        assertEquals("打开白板|共享屏幕|共享图片|会议信息|结束录制|", items());
        choose(l, "结束录制");
        assertTrue(l.click("iv_share"));
        assertEquals("打开白板|共享屏幕|共享图片|会议信息|录制会议|", items());

        java.io.File mp4 = dir.listFiles()[0];
        assertTrue(mp4.getName().matches("\\d{8}_\\d{6}\\.mp4"));
        byte[] b = java.nio.file.Files.readAllBytes(mp4.toPath());
        assertEquals(4 * 960, b.length);
        // 1000 and -1000 raised by 12 dB
        assertEquals(3981, (short) ((b[0] & 0xff) | (b[1] << 8)));
        assertEquals(-3981, (short) ((b[2] & 0xff) | (b[3] << 8)));

        // the host's interaction mode "no microphone, video" (interMode 2): no mute button; the
        // camera button shows, turns the camera off and on again, and the host is told each time
        assertFalse(l.byId("iv_mute").isShown());
        assertTrue(l.byId("iv_enable_camera").isShown());
        assertTrue(l.click("iv_enable_camera"));
        assertTrue(!RtcUtil.enableVideoTrack() && !l.byId("iv_switch_camera").isShown());
        assertEquals(1, host.await("update", T).data.getJSONObject("extras").getInt("mode"));
        assertTrue(l.click("iv_enable_camera"));
        assertTrue(RtcUtil.enableVideoTrack() && l.byId("iv_switch_camera").isShown());
        assertEquals(0, host.await("update", T).data.getJSONObject("extras").getInt("mode"));
        host.close();
    }

    /**
     * Screen share as a stream of its own, in a meeting room (an event with liveFlag 0, opened
     * with notice.open "live:EID"; the page joins its OneRTC session and publishes the camera): the
     * more menu's "共享屏幕" asks the consent, CaptureService hands it back, the screen becomes a new
     * local stream (ScreencastHelper) published as the user's screen ("1"), which the SFU announces
     * to the guest in the room; "结束共享" ends the capture (the service stops) and the menu offers
     * the share again.
     */
    @Test
    public void screenSharedAsAStreamInAMeetingRoom() throws Exception {
        final Launcher l = boot("13900000404");
        RtcPeerClient guest = peer(l, "u-guest-9", "Gina");
        final String me = ((CoreInfo) ((CoreActivity) l.main).getSetting()).getUid();
        JSONObject event = new JSONObject(l.ajwx("notice.createEvent", "{\"title\":\"周会\",\"begin\":\"20261215140000\",\"params\":{\"liveFlag\":0}}", T));
        final String eid = event.getString("id");
        l.ajwx("notice.open", "{\"url\":\"live:" + eid + "\"}", 3000);
        assertTrue(l.until(() -> onTalkPage(l) && com.elleno.onetalk.util.LiveUtil.isSetUp(), T));
        assertTrue(l.until(() -> CallsEndpoints.signal(l.server).log.contains(me + " join"), T));
        guest.emit("join", new JSONObject().put("sid", eid));

        assertTrue(l.click("fl_more"));
        moreItem(l, "共享屏幕");
        shadowOf(l.main).receiveResult(l.started.get(l.started.size() - 1), android.app.Activity.RESULT_OK, projectionConsent());
        l.step(50);
        assertNotNull(runCaptureService());
        final JSONObject[] screen = {null};
        assertTrue(l.until(() -> {
            JSONObject stream = announced(guest, me);
            if (stream != null && stream.getString("streamUrl").endsWith("-1")) screen[0] = stream;
            return screen[0] != null;
        }, 20000));
        assertFalse(screen[0].getBoolean("closed"));
        assertEquals(1, screen[0].getInt("layerCount"));

        assertTrue(l.click("fl_more"));
        moreItem(l, "结束共享");
        assertTrue(l.until(() -> {
            Intent stopped = shadowOf(Launcher.app()).getNextStoppedService();
            return stopped != null && stopped.getComponent().getClassName().equals(com.elleno.onetalk.util.CaptureService.class.getName());
        }, T));
        assertTrue(l.click("fl_more"));
        assertTrue(l.tree().contains("#tv_text \"共享屏幕\""));
        assertFalse(l.tree().contains("#tv_text \"结束共享\""));
        guest.close();
    }

    /** the stream of uid in the next StreamEvent the member got, or null */
    private static JSONObject announced(RtcPeerClient member, String uid) throws Exception {
        RtcPeerClient.Event e;
        try {
            e = member.await("data", 20);
        } catch (IllegalStateException none) {
            return null;
        }
        if (!"StreamEvent".equals(e.data.optString("event"))) return null;
        JSONArray streams = e.data.getJSONObject("extras").getJSONArray("streams");
        for (int i = 0; i < streams.length(); i++) {
            if (uid.equals(streams.getJSONObject(i).getString("eid"))) return streams.getJSONObject(i);
        }
        return null;
    }

    /** the item named text of the live page's more menu, pressed */
    private static void moreItem(Launcher l, String text) {
        for (android.view.View v : Launcher.find(l.main.getWindow().getDecorView(), android.widget.TextView.class, new java.util.ArrayList<>())) {
            if (text.equals(((android.widget.TextView) v).getText().toString()) && v.getParent() instanceof android.view.ViewGroup) {
                android.view.View item = ((android.view.ViewGroup) v.getParent()).findViewById(com.elleno.onetalk.app.ydyj.R.id.ll_live_more);
                if (item != null && item.performClick()) {
                    l.step(20);
                    return;
                }
            }
        }
        throw new AssertionError("no item " + text);
    }
}
