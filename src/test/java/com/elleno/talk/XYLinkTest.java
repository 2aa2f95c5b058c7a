/*
 * Loads XYLink through RtcThird by class name, without the app's pages. setUp installs an
 * RtcCaller that supplies the login data and records third data, creates the UI handler and checks
 * the engine; open creates the engine and binds a Worker that turns each callback into a string.
 * The tests drive callSyn and callAck and wait for those strings by idling the main looper, since
 * the engine's events arrive there; tearDown destroys the engine and drains the looper.
 */
package com.elleno.talk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.hardware.Camera;
import android.os.Looper;

import com.elleno.app.CoreActivity;
import com.elleno.rtc.third.RtcCaller;
import com.elleno.rtc.third.RtcThird;
import com.elleno.util.JsonModal;
import com.elleno.util.TaskDispatcher;

import java.util.ArrayList;
import java.util.List;

import standin.audio.DeviceAudio;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowCamera;

/**
 * An xylink meeting as RtcThird loads it by name: XYLink logs in and calls through the
 * conferencing SDK (stand-in engine), reports the roster and the remote videos, mutes, and hangs up;
 * a wrong meeting number ends as a failed call.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class XYLinkTest {

    /**
     * The engine is named only through this string for check and create; the tests reach XYLink
     * itself only by casting.
     */
    private static final String XYLINK = "com.elleno.talk.XYLink";

    /** The call page's side: RtcThird calls these by name. */
    public static class Worker {
        final List<String> events = new ArrayList<>();

        public void onThirdReady(boolean ready) { events.add("ready " + ready); }
        public void onLocalStream() { events.add("local"); }
        public void onCallStatus(int status, String reason) { events.add("status " + status + " " + reason); }
        public void onCallAck(String from, String payload, String code) { events.add("ack " + from + " " + code); }
        public void onCallOut(String from, String code) { events.add("out " + from + " " + code); }
        public void onAddRemoteStream(String from) { events.add("add " + from); }
        public void onRemoveRemoteStream(String from) { events.add("remove " + from); }
    }

    /**
     * Records every setThirdData call as "type=body".
     */
    private final List<String> thirdData = new ArrayList<>();

    @Before
    public void setUp() {
        Camera.CameraInfo back = new Camera.CameraInfo();
        back.facing = Camera.CameraInfo.CAMERA_FACING_BACK;
        ShadowCamera.addCameraInfo(0, back);
        Camera.CameraInfo front = new Camera.CameraInfo();
        front.facing = Camera.CameraInfo.CAMERA_FACING_FRONT;
        ShadowCamera.addCameraInfo(1, front);
        // The caller is static and replaced before every test; getInitData supplies the display
        // name and external id that XYLink logs in with.
        RtcThird.RTC_CALLER = new RtcCaller() {
            public JsonModal getInitData(String from) {
                JsonModal data = new JsonModal(false);
                data.put("displayName", "Li (A)");
                data.put("externalId", "user-1");
                return data;
            }
            public void onCallSyn(JsonModal info) { }
            public void setThirdData(String type, String body) { thirdData.add(type + "=" + body); }
        };
        // as the app's first activity does
        TaskDispatcher.createUiHandler();
        RtcThird.RTC_WORKER = null;
        // checked once, and started again (logged in) when an earlier test of this sandbox checked
        // the engines without an account
        RtcThird.check(RuntimeEnvironment.getApplication(), XYLINK);
        // Runs whatever check posted to the main looper before the test starts.
        shadowOf(Looper.getMainLooper()).idle();
        DeviceAudio.on((byte) 0x11);
    }

    /** the engine the test opened, which hangs up as it goes */
    private RtcThird third;

    /**
     * The call ends even when the test failed, and the call module's audio threads with it; the
     * engine's last events reach the main looper before the test's looper is reset, so the SDK's
     * main-thread subscriptions are not left waiting on a dropped message.
     */
    @After
    public void tearDown() throws InterruptedException {
        // third is set by open, so a test that failed midway still destroys its engine; twenty
        // rounds of idling with a 10 ms sleep give background threads time to post their last
        // events.
        if (third != null) third.onDestroy();
        for (int i = 0; i < 20; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
        RtcThird.RTC_WORKER = null;
        assertTrue("the microphone and speaker are let go", DeviceAudio.off());
    }

    /**
     * Idles before each check so that events posted to the main looper are delivered; it gives up
     * after 500 rounds of 10 ms, about five seconds, and returns false so that the caller's
     * assertTrue fails.
     */
    private static boolean waitFor(Worker worker, String event) throws InterruptedException {
        for (int i = 0; i < 500; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            if (worker.events.contains(event)) return true;
            Thread.sleep(10);
        }
        return false;
    }

    /**
     * Passes max 5 in the engine's init data and keeps the engine in the field for tearDown.
     */
    private RtcThird open(Worker worker) {
        JsonModal data = new JsonModal(false);
        data.put("max", 5);
        third = RtcThird.create(XYLINK, RuntimeEnvironment.getApplication(), data);
        assertNotNull(third);
        third.bind(worker, true);
        return third;
    }

    @Test
    public void meetsLooksAtTheRosterMutesAndHangsUp() throws Exception {
        assertTrue(RtcThird.isSupported("xylink"));
        Worker worker = new Worker();
        RtcThird third = open(worker);
        assertTrue(third.isConnected());

        // Each expected status is waited for separately, and waitFor checks only that the event is
        // present, so their relative order is not enforced.
        third.callSyn("10001", "");
        assertTrue(waitFor(worker, "status -9 null"));
        assertTrue(waitFor(worker, "status 1 null"));
        assertTrue(waitFor(worker, "status 1003 payload"));
        // The roster announced by status 1003 is read back from the shared "payload" slot.
        JsonModal roster = (JsonModal) CoreActivity.getAppShared("payload", true);
        assertEquals(2, roster.length());
        // the first remote video stands for the callee accepting
        assertTrue(waitFor(worker, "add 10001-2@SOFT\tAttendee 2\t2"));
        assertTrue(worker.events.contains("ack 10001-2@SOFT\tAttendee 2\t2 null"));
        assertEquals(2, third.getPeerCount() + 2);

        third.switchAudioTrack();
        // After switchAudioTrack, enableAudioTrack reports false, the muted state.
        assertFalse(third.enableAudioTrack());

        third.onDestroy();
        // Hanging up is reported as a call out to "*" with a null code.
        assertTrue(waitFor(worker, "out * null"));
    }

    @Test
    public void aWrongMeetingNumberIsACallOutWithAFailure() throws Exception {
        Worker worker = new Worker();
        RtcThird third = open(worker);
        third.callSyn("99999", "");
        // An unknown number ends as a call out to "*" with code -1, not as a status event.
        assertTrue(waitFor(worker, "out * -1"));
        third.onDestroy();
    }

    @Test
    public void runsMeetingCommandsOnTheCommandChannel() throws Exception {
        Worker worker = new Worker();
        RtcThird third = open(worker);
        third.callSyn("10002", "");
        assertTrue(waitFor(worker, "add 10002-2@SOFT\tAttendee 2\t2"));

        // the roster, each entry with the data source of its video
        CoreActivity.setAppShared("payload", "2");
        third.callAck("cmd", "list");
        assertTrue(worker.events.contains("status 1000 payload"));
        JsonModal roster = (JsonModal) CoreActivity.getAppShared("payload", true);
        assertEquals("video-remote-2", roster.ofModal(0).optString("dataSourceID"));

        // at most one remote video from now on
        assertEquals(2, ((XYLink) third).getVideoList().size());
        CoreActivity.setAppShared("payload", 1);
        third.callAck("cmd", "layout_max");
        assertTrue(worker.events.contains("status 1004 null"));
        // The layout change reaches the video list only through the main looper, so the test idles
        // until the list shrinks or the 500 rounds run out.
        for (int i = 0; i < 500 && ((XYLink) third).getVideoList().size() != 1; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
        assertEquals(1, ((XYLink) third).getVideoList().size());

        third.callAck("cmd", "statistics_info");
        assertTrue(worker.events.contains("status 1022 payload"));
        JsonModal statistics = (JsonModal) CoreActivity.getAppShared("payload", true);
        assertNotNull(statistics.ofModal("networkInfo"));

        third.callAck("cmd", "start_whiteboard");
        // Whiteboard start is reported later than the other commands, so it is waited for instead
        // of being checked directly.
        assertTrue(waitFor(worker, "status 1008 payload"));
        third.onDestroy();
        assertTrue(waitFor(worker, "out * null"));
    }
}
