/*
 * Feeds CallModuleProcessor the callbacks the native engine would send, then checks the events it
 * posts, the audio routing it sets and its call bookkeeping. setUp gives it a bus on the
 * trampoline scheduler and records every event with id 3104 or 3201. It also installs DeviceAudio
 * so the audio threads block like a device's. tearDown disconnects indices 1 to 3 whatever a test
 * did, then requires the audio threads to have ended.
 */
package vulture.module.call;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;

import com.valvirex.event.MessageFactory;
import com.valvirex.event.RxBus;
import com.valvirex.module.call.data.CallInfo;
import com.valvirex.sdk.module.config.SoftConfig;

import io.reactivex.schedulers.Schedulers;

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

/** Rules of the call processor as the native engine drives it through ICallSdkObserver. */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class CallModuleProcessorTest {

    private Application app;
    private CallModuleProcessor processor;
    private final List<String> events = new ArrayList<>();

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        // On the trampoline scheduler a subscriber runs on the posting thread, so events is filled
        // by the time a processor call returns, as the assertions right after each call need.
        RxBus bus = new RxBus.Builder().setScheduler(Schedulers.trampoline()).build();
        // Each entry is the id and arg2, e.g. "3104 call 1" for the first ringing call.
        bus.subscribe3(new Integer[]{3104, 3201}, e -> events.add(e.getId() + " call " + e.getArg2()));
        processor = new CallModuleProcessor(app, bus, null, new SoftConfig(app, "soft"), null);
        DeviceAudio.on((byte) 0x11);
    }

    /**
     * the engine ends every call the test made, even when it failed: the last one gone, the audio
     * module lets its microphone and speaker threads go
     */
    @After
    public void tearDown() throws Exception {
        // Indices 1 to 3 cover every call the tests make. Most tests have already ended call 1, so
        // this relies on a repeated disconnect being tolerated.
        for (int index = 1; index <= 3; index++) {
            processor.onCallStateChanged(index, "CALL_STATE_DISCONNECTED", "STATUS_OK", "10001", "", "", null);
        }
        assertTrue("the microphone and speaker are let go", DeviceAudio.off());
    }

    private static CallInfo offering(String remote) {
        return new CallInfo(remote, 0, "CALL_STATE_OFFERING");
    }

    @Test
    public void incomingCallsRingAreRejectedWhenBusyOrAnnouncedInCall() {
        processor.onIncommingCall(1, offering("a@SOFT"), true);
        // a second call while the first still rings is turned away
        processor.onIncommingCall(2, offering("b@SOFT"), true);
        processor.onCallStateChanged(1, "CALL_STATE_CONNECTED", "", "10001", "", "", null);
        processor.onIncommingCall(3, offering("c@SOFT"), true);
        // Traced: call 1 rings and gives "3104 call 1"; call 2 arrives while 1 rings and is turned
        // away without an event; call 3 arrives once 1 is connected and gives "3201 call 3".
        assertEquals("[3104 call 1, 3201 call 3]", events.toString());
        try {
            // Index 3 was already registered by its announcement, so registering it again must
            // throw.
            processor.addCallSession(3, offering("c@SOFT"));
            fail("a call index is registered once");
        } catch (IllegalStateException expected) {
        }
        processor.onCallStateChanged(1, "CALL_STATE_DISCONNECTED", "STATUS_OK", "10001", "", "", null);
    }

    @Test
    public void aWiredHeadsetTakesTheAudioFromTheSpeaker() {
        AudioManager audio = (AudioManager) app.getSystemService(Context.AUDIO_SERVICE);
        processor.onIncommingCall(1, offering("a@SOFT"), true);
        processor.onCallStateChanged(1, "CALL_STATE_CONNECTED", "", "10001", "", "", null);
        assertTrue(audio.isSpeakerphoneOn());
        assertEquals(AudioManager.MODE_IN_COMMUNICATION, audio.getMode());

        // The broadcast reaches its receiver only when the main looper is idled; state 1 means
        // plugged in, 0 unplugged.
        app.sendBroadcast(new Intent(Intent.ACTION_HEADSET_PLUG).putExtra("state", 1));
        org.robolectric.shadows.ShadowLooper.idleMainLooper();
        assertFalse(audio.isSpeakerphoneOn());

        app.sendBroadcast(new Intent(Intent.ACTION_HEADSET_PLUG).putExtra("state", 0));
        org.robolectric.shadows.ShadowLooper.idleMainLooper();
        assertTrue(audio.isSpeakerphoneOn());

        processor.onCallStateChanged(1, "CALL_STATE_DISCONNECTED", "STATUS_OK", "10001", "", "", null);
        // Ending the only call puts the audio mode back to normal.
        assertEquals(AudioManager.MODE_NORMAL, audio.getMode());
    }

    /** hanging up all calls ends each of them, also calls placed that have no remote address yet */
    @Test
    public void droppingAllCallsEndsCallsWithoutARemote() {
        processor.startCall("", "", "", false, false, false);
        processor.startCall("", "", "", false, false, false);
        assertTrue(processor.hasOutgoingCall());
        // Both calls placed with empty addresses have no remote, and both must be ended.
        processor.dropAllCalls("STATE:200");
        assertFalse(processor.hasOutgoingCall());
    }

    /** the engine reports a layout change with no layout list: the processor takes it */
    @Test
    public void aLayoutChangeWithoutALayoutListIsTaken() {
        // Passes when no exception escapes for the null layout list.
        processor.onLayoutChanged(true, true, false, 0, null);
    }
}
