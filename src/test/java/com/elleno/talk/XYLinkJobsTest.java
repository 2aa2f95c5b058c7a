/*
 * Drives the whole app under Robolectric with a paused main looper, so nothing runs until the
 * launcher steps or waits. boot fakes two cameras, the device audio and the granted permissions,
 * then starts the app, logs in, runs user.verify and waits for the RTC socket; each test then asks
 * for xylink meetings through the bridge and checks pages, toasts, the RTC worker and the call
 * state. tearDown closes the launched app and checks that the audio was released. The ScreenImage
 * shadow gives captured screen images a readable plane, and contentSent reads the counter that the
 * share checks compare against a baseline.
 */
package com.elleno.talk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static com.elleno.onetalk.calls.InCallToolsFromStartTest.choose;
import static com.elleno.onetalk.calls.InCallToolsFromStartTest.items;
import static com.elleno.onetalk.calls.InCallToolsFromStartTest.projectionConsent;
import static com.elleno.onetalk.calls.InCallToolsFromStartTest.resumeVirtualDisplays;
import static com.elleno.onetalk.calls.InCallToolsFromStartTest.runCaptureService;
import static org.robolectric.Shadows.shadowOf;
import static org.robolectric.util.ReflectionHelpers.ClassParameter.from;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.hardware.display.DisplayManager;
import android.hardware.Camera;
import android.media.ImageReader;
import android.media.projection.MediaProjection;
import android.net.Uri;
import android.view.Surface;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.elleno.start.EngineWebView;
import com.elleno.start.Launcher;
import com.elleno.onetalk.app.ydyj.R;
import com.elleno.onetalk.pages.Started;
import com.elleno.onetalk.util.RtcUtil;
import com.elleno.rtc.third.RtcThird;


import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.LooperMode;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowAudioTrack;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowImageReader;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import com.zhihu.matisse.ui.MatisseActivity;
import standin.audio.DeviceAudio;
import vulture.module.call.nativemedia.NativeDataSourceManager;

import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Array;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Map;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

/**
 * From the start: the app is launched, the user agrees, registers, logs in and starts the
 * session (user.verify), then the page asks for an xylink meeting through the bridge
 * (chat.talk with module xylink): the server's session names the module, TalkActivity opens the
 * XYLink meeting page, XYLink logs in and joins through the conferencing engine (stand-in).
 * One launched app for the whole job (a start takes seconds).
 */
@RunWith(RobolectricTestRunner.class)
@LooperMode(LooperMode.Mode.PAUSED)
@Config(shadows = {EngineWebView.class, XYLinkJobsTest.ScreenImage.class})
public class XYLinkJobsTest {
    // Timeout in milliseconds, passed both to ajwx and to until; the waits that follow opening a
    // call page allow 2 * T.
    private static final long T = 15000;

    // Cameras, audio and permissions are set up before the Launcher is built, so the app finds
    // them from its first start; it returns only once xylink is reported supported and the RTC
    // client's socket is connected, which every chat.talk below needs.
    private Launcher boot(String mobile) throws Exception {
        Camera.CameraInfo back = new Camera.CameraInfo();
        back.facing = Camera.CameraInfo.CAMERA_FACING_BACK;
        // Camera id 0 is the back camera and id 1 the front one, so the app sees a device with
        // both.
        ShadowCamera.addCameraInfo(0, back);
        Camera.CameraInfo front = new Camera.CameraInfo();
        front.facing = Camera.CameraInfo.CAMERA_FACING_FRONT;
        ShadowCamera.addCameraInfo(1, front);

        // the phone's microphone and speaker
        DeviceAudio.on((byte) 0x11);
        // the user has let the app use the camera and the microphone
        shadowOf(Launcher.app()).grantPermissions(Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO);
        final Launcher l = new Launcher();
        // a call page the app finishes is destroyed, as the system does, and the main view is back
        l.destroyFinished = true;
        // Each step of the chain takes the result of the one before it; the mobile number is the
        // account logged in, and each test passes its own.
        Started.loggedIn(Started.atServers(Started.started(l)), mobile);
        // the session starts: user.verify checks the call engines, xylink among them
        l.ajwx("user.verify", "{}", T);
        assertTrue(RtcThird.isSupported("xylink"));
        // a meeting is asked for over the RTC client's socket: it is connected first
        assertTrue(l.until(com.elleno.onetalk.util.RtcUtil::isConnected, T));
        return l;
    }

    /** the meeting ends even when the test failed: the app goes (its meeting page hangs up), and the call module's audio threads with it */
    @After
    public void tearDown() throws Exception {
        Launcher.closeLast();
        assertTrue("the microphone and speaker are let go", DeviceAudio.off());
    }

    /** the views of the page of the main window that show a text */
    private static String texts(Launcher l) {
        // Joins the text of every shown TextView with a trailing '|', for example "Attendee
        // 2|Attendee 3|"; hidden views are skipped, so a contains check sees only what is on
        // screen.
        StringBuilder sb = new StringBuilder();
        for (View v : Launcher.find(l.main.getWindow().getDecorView(), TextView.class, new ArrayList<View>())) {
            if (v.isShown()) sb.append(((TextView) v).getText()).append('|');
        }
        return sb.toString();
    }

    /**
     * A call page opened before XYLink has account data closes ("模块初始失败"). chat.talk
     * asks for meeting 10001 on the xylink module; the meeting page joins it, shows
     * the two attendees and the call time, plays their audio (the call module's capture and
     * play), mutes, and hangs up. The web page opens the single call page on meeting number 10002:
     * joined, hung up. A number the cloud does not know, dialled on the meeting page the same way,
     * ends the call at once.
     */
    @Test
    public void xylinkMeetingsFromTheBridgeAndAWrongNumber() throws Exception {
        final Launcher l = boot("13800000071");
        final Activity home = l.main;
        // what the speaker plays: the attendees echo the microphone
        final BlockingQueue<Byte> played = new LinkedBlockingQueue<>();
        // Only the first byte of a non-empty write is queued, and only when it is not zero, so
        // silent buffers never reach the queue; the poll below expects the same byte that boot
        // gave to DeviceAudio.on.
        ShadowAudioTrack.OnAudioDataWrittenListener speaker =
                (track, data, format) -> { if (data.length > 0 && data[0] != 0) played.offer(data[0]); };
        ShadowAudioTrack.addAudioDataListener(speaker);
        // a call page opened before any xylink call gave XYLink its account data: the module
        // cannot log in, the page says so and closes
        l.ajwx("open", "{\"key\":\"AuxiTalkXYPage\",\"intent\":\"TalkActivity\",\"extra\":{\"number\":\"10002\",\"uid\":\"Room_10002\"}}", 2000);
        // Both conditions must hold together: the failure toast alone would not prove that the
        // page has already closed and the home activity is back.
        assertTrue(l.until(() -> "模块初始失败".equals(ShadowToast.getTextOfLatestToast()) && l.main == home, 2 * T));

        // ajwx returns the bridge's JSON reply as a string; "[1]" is the success reply, and the
        // server log must then show the meeting request.
        assertEquals("[1]", l.ajwx("chat.talk", "{\"module\":\"xylink\",\"payload\":\"3\",\"uid\":\"10001\","
                + "\"displayName\":\"Li (A)\",\"externalId\":\"13800000071\"}", T));
        assertTrue(l.server.log.contains("PUT rtc.meeting"));
        // the session names the module: TalkActivity shows the xylink meeting page
        assertTrue(l.until(() -> l.main.getClass().getSimpleName().equals("TalkActivity"), T));
        // The worker's class name tells the two pages apart: AuxiTalksXYPage is the meeting page,
        // while AuxiTalkXYPage, checked later, is the single call page.
        assertEquals("AuxiTalksXYPage", RtcThird.RTC_WORKER.getClass().getSimpleName());
        // XYLink logged in with the caller's data and joined: the attendees' videos and the time
        assertTrue(l.until(() -> texts(l).contains("Attendee 3") && l.byId("tv_time") != null
                && l.byId("tv_time").isShown(), T));
        assertTrue(texts(l), texts(l).contains("Attendee 2"));
        // find collects every VideoCell under the decor view by class, so this counts cells
        // whether or not they are currently shown.
        assertEquals(3, Launcher.find(l.main.getWindow().getDecorView(), VideoCell.class, new ArrayList<View>()).size());
        assertTrue(RtcUtil.isTalkingAtThird());
        // in the meeting: the call module captures the microphone and plays the attendees' audio
        assertEquals(Byte.valueOf((byte) 0x11), played.poll(5, TimeUnit.SECONDS));
        // The listener is registered statically on ShadowAudioTrack, so it is removed as soon as
        // the one echoed byte has been seen.
        ShadowAudioTrack.removeAudioDataListener(speaker);

        // mute: the icon shows the muted microphone
        assertTrue(l.click("iv_mute"));
        // getCreatedFromResId names the resource the icon's drawable was made from, which is how
        // the muted state is read.
        assertEquals(R.drawable.talk_mute_active,
                shadowOf(((ImageView) l.byId("iv_mute")).getDrawable()).getCreatedFromResId());

        // hang-up ends the meeting and the page
        Activity talk = l.main;
        assertTrue(l.click("iv_cancel"));
        assertTrue(talk.isFinishing());
        assertEquals("通话已挂断", ShadowToast.getTextOfLatestToast());
        // The home activity is back at once, with no waiting, because boot set destroyFinished and
        // the finished page is destroyed straight away.
        assertTrue(l.main == home);
        assertTrue(l.until(() -> !RtcUtil.isTalkingAtThird(), T));

        // the single call page dials a meeting number as the web page opens it: joined, the time runs
        l.ajwx("open", "{\"key\":\"AuxiTalkXYPage\",\"intent\":\"TalkActivity\",\"extra\":{\"number\":\"10002\",\"uid\":\"Room_10002\"}}", 2000);
        assertTrue(l.until(() -> l.main != home && l.main.getClass().getSimpleName().equals("TalkActivity"), 2 * T));
        assertTrue(l.until(() -> l.byId("tv_time") != null && l.byId("tv_time").isShown(), 2 * T));
        assertEquals("AuxiTalkXYPage", RtcThird.RTC_WORKER.getClass().getSimpleName());
        assertEquals(3, Launcher.find(l.main.getWindow().getDecorView(), VideoCell.class, new ArrayList<View>()).size());
        final Activity single = l.main;
        assertTrue(l.click("iv_cancel"));
        assertTrue(single.isFinishing());
        assertTrue(l.until(() -> !RtcUtil.isTalkingAtThird(), T));

        // a number the cloud does not know: the engine refuses it, the page ends the call
        ShadowToast.reset();
        l.ajwx("open", "{\"key\":\"AuxiTalksXYPage\",\"intent\":\"TalkActivity\",\"extra\":{\"number\":\"99999\"}}", 2000);
        assertTrue(l.until(() -> "通话已挂断".equals(ShadowToast.getTextOfLatestToast()) && l.main == home, 2 * T));
        assertFalse(RtcUtil.isTalkingAtThird());
    }

    /** the captured screen as a device's reader gives it: one RGBA plane of the reader's size */
    @Implements(className = "android.media.ImageReader$SurfaceImage")
    public static class ScreenImage extends ShadowImageReader.ShadowSurfaceImage {
        /**
         * The real SurfaceImage, which each plane's constructor needs as its owner.
         */
        @RealObject Object image;

        @Implementation
        protected Object nativeCreatePlanes(int count, int format, long usage) throws Exception {
            Class<?> type = Class.forName("android.media.ImageReader$SurfaceImage$SurfacePlane");
            Object planes = Array.newInstance(type, 1);
            Array.set(planes, 0, ReflectionHelpers.callConstructor(type, from(image.getClass(), image),
                    from(int.class, getWidth() * 4), from(int.class, 4), from(ByteBuffer.class, ByteBuffer.allocate(getWidth() * getHeight() * 4))));
            return planes;
        }
    }

    // The native data source's running count of content frames sent; the tests take a baseline and
    // check differences, +1 for the picture and +2 after a screen frame.
    private static long contentSent() {
        return ((Number) NativeDataSourceManager.getStatistics().get("contentFramesSent")).longValue();
    }

    /**
     * Sharing in a meeting (the page's menu, iv_scale): the meeting info shows the meeting's
     * number and password; a picture picked in the gallery goes out once the engine's dual stream
     * receives it; the menu ends the share. The screen, with the system's consent: CaptureService
     * hands it back, the screen's frames go out; the system stopping the capture ends the share.
     */
    @Test
    public void aPictureAndTheScreenSharedInAMeeting() throws Exception {
        final Launcher l = boot("13800000072");
        assertEquals("[1]", l.ajwx("chat.talk", "{\"module\":\"xylink\",\"payload\":\"3\",\"uid\":\"10002\","
                + "\"displayName\":\"Wang\",\"externalId\":\"13800000072\"}", T));
        // joined: the attendees show, and the page's share menu button (iv_scale) is added
        assertTrue(l.until(() -> texts(l).contains("Attendee 3") && l.byId("iv_scale") != null, T));
        final Activity talk = l.main;
        assertTrue(l.click("iv_scale"));
        // items() joins the texts of the open menu with '|'; this is the menu shown when nothing
        // is being shared.
        assertEquals("打开白板|共享屏幕|共享图片|会议信息|", items());
        choose(l, "会议信息");
        assertEquals("10002", ((TextView) Launcher.dialog().findViewById(R.id.tv_talk_meeting_num)).getText().toString());
        // For meeting 10002, the info dialog shows 0002 as the password.
        assertEquals("0002", ((TextView) Launcher.dialog().findViewById(R.id.tv_talk_meeting_password)).getText().toString());
        Launcher.dialog().dismiss();

        final long sent = contentSent();
        assertTrue(l.click("iv_scale"));
        choose(l, "共享图片");
        assertTrue(l.until(() -> l.main instanceof MatisseActivity, T));
        // The picker's result must point at a real image file, so a 40 x 30 PNG is written into
        // the app's cache first.
        File pic = new File(Launcher.app().getCacheDir(), "shared.png");
        try (FileOutputStream out = new FileOutputStream(pic)) {
            Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        // Builds the picker's result as the gallery does, with both the URI list and the path list
        // plus the original flag; finishing the picker then hands the result to the talk page.
        l.main.setResult(Activity.RESULT_OK, new Intent()
                .putParcelableArrayListExtra(MatisseActivity.EXTRA_RESULT_SELECTION, new ArrayList<>(Arrays.asList(Uri.fromFile(pic))))
                .putStringArrayListExtra(MatisseActivity.EXTRA_RESULT_SELECTION_PATH, new ArrayList<>(Arrays.asList(pic.getPath())))
                .putExtra(MatisseActivity.EXTRA_RESULT_ORIGINAL_ENABLE, true));
        l.main.finish();
        assertTrue(l.until(() -> l.main == talk && "图片已发送".equals(ShadowToast.getTextOfLatestToast()), T));
        assertEquals(sent + 1, contentSent());
        assertTrue(l.click("iv_scale"));
        // While a picture is being shared, the menu offers only ending the share and picking
        // another picture.
        assertEquals("结束共享|选择图片|", items());
        choose(l, "结束共享");

        assertTrue(l.click("iv_scale"));
        choose(l, "共享屏幕");
        // Answers the last activity started for a result, which is the screen-capture consent
        // request, with the consent intent; step(50) then lets the page act on it.
        shadowOf(l.main).receiveResult(l.started.get(l.started.size() - 1), Activity.RESULT_OK, projectionConsent());
        l.step(50);
        // The capture service must have started, and its virtual displays are resumed so that
        // frames can arrive.
        assertNotNull(runCaptureService());
        resumeVirtualDisplays();
        assertTrue(l.until(() -> "录屏已开始".equals(ShadowToast.getTextOfLatestToast()), T));
        // the screen shows a frame on the capture's surface: it goes out
        Object helper = ReflectionHelpers.getField(RtcThird.RTC_WORKER, "xylinkHelper");
        // Reaches into the worker's helper for the capture's ImageReader; locking and posting an
        // empty canvas puts one frame on its surface, and ScreenImage turns that frame into a
        // plane.
        Surface screen = ((ImageReader) ReflectionHelpers.getField(helper, "imageReader")).getSurface();
        screen.unlockCanvasAndPost(screen.lockCanvas(null));
        assertTrue(l.until(() -> contentSent() == sent + 2, T));
        // the system stops the capture (its callbacks are told): the share and the display end
        MediaProjection projection = ReflectionHelpers.getField(helper, "mediaProjection");
        // Calls onStop on every callback registered with the projection, as the system does when
        // it ends a capture.
        for (Object c : ((Map<?, ?>) ReflectionHelpers.getField(projection, "mCallbacks")).keySet()) ((MediaProjection.Callback) c).onStop();
        DisplayManager displays = (DisplayManager) Launcher.app().getSystemService(Context.DISPLAY_SERVICE);
        // Only the default display is left, which means the capture's virtual display was
        // released.
        assertTrue(l.until(() -> displays.getDisplays().length == 1, T));
        assertTrue(l.click("iv_scale"));
        // After the system stop, the menu is back to its no-share items.
        assertEquals("打开白板|共享屏幕|共享图片|会议信息|", items());
        Launcher.dialog().dismiss();
        assertTrue(l.click("iv_cancel"));
        assertTrue(l.until(() -> !RtcUtil.isTalkingAtThird(), T));
    }
}
