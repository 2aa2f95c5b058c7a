package com.elleno.onetalk.calls;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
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

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.LooperMode;

/**
 * H9 from the start: the codec bridge calls (setting.dumpH264, fixH264, testH264), keepScreen and
 * checkCam; in a connected call the call page's share menu (CameraCombiner): screen share through
 * the MediaProjection consent and CaptureService, the drawing pad, a local recording (MP4Muxer).
 */
@RunWith(RobolectricTestRunner.class)
@LooperMode(LooperMode.Mode.PAUSED)
@Config(shadows = EngineWebView.class)
public class InCallToolsFromStartTest {
    private static final long T = 15000;

    @org.junit.After
    public void releaseEngines() {
        RtcUtil.releaseThird(Launcher.app());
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
     * when they are not.
     */
    @Test
    public void codecSettingsScreenAndCameraFromTheBridge() throws Exception {
        final Launcher l = new Launcher();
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

    }

    private static boolean onTalkPage(Launcher l) {
        return l.main.getClass().getSimpleName().equals("TalkActivity") && !l.main.isFinishing();
    }

    /** the item named text of the list dialog on top, chosen */
    private static void choose(Launcher l, String text) throws Exception {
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

    private static String items() throws Exception {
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
    private static Intent projectionConsent() {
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
    private static Intent runCaptureService() {
        Intent service;
        while ((service = shadowOf(Launcher.app()).getNextStartedService()) != null) {
            if (service.getComponent().getClassName().equals(com.elleno.onetalk.util.CaptureService.class.getName())) {
                org.robolectric.Robolectric.buildService(com.elleno.onetalk.util.CaptureService.class, service).create().startCommand(0, 1);
                return service;
            }
        }
        return null;
    }

    @Test
    public void shareDrawpadAndRecordInACall() throws Exception {
        final Launcher l = new Launcher();
        l.destroyFinished = true;
        shadowOf(Launcher.app()).grantPermissions(android.Manifest.permission.CAMERA,
                android.Manifest.permission.RECORD_AUDIO);
        android.hardware.Camera.CameraInfo front = new android.hardware.Camera.CameraInfo();
        front.facing = android.hardware.Camera.CameraInfo.CAMERA_FACING_FRONT;
        org.robolectric.shadows.ShadowCamera.addCameraInfo(0, front);
        Started.loggedIn(Started.atServers(Started.started(l)), "13900000402");
        assertNotNull(l.ajwx("user.verify", "{}", T));
        assertTrue(l.until(RtcUtil::isConnected, T));

        l.server.store.users.put("u-peer-9", new JSONObject().put("uid", "u-peer-9").put("nickname", "Peer").put("regStatus", 1));
        String token = l.server.store.issueToken("u-peer-9", new JSONObject()).getString("accessToken");
        com.elleno.stub.RtcPeerClient peer = new com.elleno.stub.RtcPeerClient("u-peer-9").attach(com.elleno.stub.CallsEndpoints.signal(l.server).url(), token);
        CoreInfo info = (CoreInfo) ((CoreActivity) l.main).getSetting();
        com.elleno.stub.ChatEndpoints.chats().createChat(com.elleno.stub.ChatServer.TYPE_PRIVATE, info.getUid(),
                java.util.Collections.singletonList("u-peer-9"));
        assertEquals("[1]", l.ajwx("chat.preload", "{}", T));
        assertEquals("[1]", l.ajwx("chat.talk", "{\"uid\":\"u-peer-9\",\"name\":\"Peer\",\"isAudio\":false}", T));
        assertTrue(l.until(() -> onTalkPage(l), T));
        com.elleno.stub.RtcPeerClient.Event init = peer.await("init", T);
        final String sid = init.data.getString("sid");
        assertTrue(l.until(() -> RtcUtil.isBinding(sid), T));
        final String leg = sid + "@" + init.data.getString("subsid");
        peer.answer(leg, true);
        peer.candidate(leg);
        assertTrue(l.until(() -> RtcUtil.getPeerCount() == 1 && RtcUtil.getRemoteMediaStream(leg) != null, T));
        System.out.println("PAGE " + l.main.getClass() + " observer " + RtcUtil.getObserver());
        boolean shown = l.until(() -> l.byId("iv_share") != null, 5000);
        System.out.println("TREE " + shown + l.tree());

        assertTrue(l.click("iv_share"));
        System.out.println("ITEMS " + items());
        choose(l, "共享屏幕");
        l.step(50);
        System.out.println("STARTED " + l.started);
        Intent consent = l.started.get(l.started.size() - 1);
        shadowOf(l.main).receiveResult(consent, android.app.Activity.RESULT_OK, projectionConsent());
        l.step(50);
        Intent service = runCaptureService();
        System.out.println("SERVICE " + service);
        l.step(200);
        android.hardware.display.DisplayManager dm = (android.hardware.display.DisplayManager) Launcher.app().getSystemService(android.content.Context.DISPLAY_SERVICE);
        System.out.println("DISPLAYS " + java.util.Arrays.toString(dm.getDisplays()));
        System.out.println("TOAST " + org.robolectric.shadows.ShadowToast.getTextOfLatestToast() + " interceptor " + RtcUtil.getInterceptor());
        android.app.NotificationManager nm = (android.app.NotificationManager) Launcher.app().getSystemService(android.content.Context.NOTIFICATION_SERVICE);
        System.out.println("NOTES " + shadowOf(nm).getAllNotifications());
        assertTrue(l.click("iv_share"));
        System.out.println("ITEMS " + items());
        choose(l, "结束共享");
        l.step(200);
        System.out.println("DISPLAYS " + java.util.Arrays.toString(dm.getDisplays()));
        System.out.println("STOPPED " + shadowOf(Launcher.app()).getNextStoppedService() + " interceptor " + RtcUtil.getInterceptor());
        assertTrue(l.click("iv_share"));
        choose(l, "打开白板");
        l.step(500);
        System.out.println("MAIN " + l.main + " " + l.tree());
        System.out.println("PEER " + peer.await("data", T));
        System.out.println("PEER " + peer.await("update", 3000));
    }
}
