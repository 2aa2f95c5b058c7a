/*
 * Builds a fresh RxBus and CallModule for each test. The module's data listener records each
 * CallSession as "state/reason", and a bus subscription collects message 3084. Calls are placed by
 * posting 3000 with a parameter map, and posting 3082 with "STATE:200" ends them. Listeners fire
 * on other threads, so results go into blocking queues that the tests poll with timeouts. tearDown
 * hangs up and requires DeviceAudio to have released the microphone and speaker.
 */
package com.valvirex.sdk.module;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.media.AudioFormat;
import android.media.AudioRecord;

import com.valvirex.event.MessageFactory;
import com.valvirex.event.RxBus;
import com.valvirex.module.call.data.CallSession;
import com.valvirex.sdk.module.config.SoftConfig;

import io.reactivex.schedulers.Schedulers;

import java.util.Arrays;
import java.util.HashMap;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAudioRecord;
import org.robolectric.shadows.ShadowAudioTrack;

import standin.audio.DeviceAudio;

/**
 * The call module over its bus: a call placed with message 3000 goes through
 * CallModuleProcessor to the call engine and back as call events; mute and hang-up go the same
 * way, and while connected the microphone is captured and the far end played.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class CallModuleTest {

    private RxBus bus;
    private CallModule module;
    /**
     * Entries such as "CALL_STATE_CONNECTED/", where the reason is empty.
     */
    private final BlockingQueue<String> states = new LinkedBlockingQueue<>();
    private final BlockingQueue<MessageFactory> busEvents = new LinkedBlockingQueue<>();

    @Before
    public void setUp() {
        Application app = RuntimeEnvironment.getApplication();
        bus = new RxBus.Builder().build();
        module = new CallModule(app, bus, new SoftConfig(app, "soft"));
        module.setDataListener(event -> {
            CallSession session = (CallSession) event.getObject();
            states.add(session.state() + "/" + session.getReason());
        });
        // The trampoline scheduler delivers 3084 on the posting thread, with no extra scheduler
        // involved.
        bus.subscribe2(new Integer[]{3084}, busEvents::add, Schedulers.trampoline());
        // The capture assertions expect 0x11 as the first byte read from the microphone.
        DeviceAudio.on((byte) 0x11);
    }

    /** the call ends even when the test failed, and the module's audio threads with it */
    @After
    public void tearDown() throws Exception {
        // Posted even after a test has already hung up, so a failed test still ends its call.
        bus.post(MessageFactory.create(3082, "STATE:200"));
        assertTrue("the microphone and speaker are let go", DeviceAudio.off());
    }

    /**
     * These are the keys the call message carries. The number is the callee_uri, and the password
     * is empty.
     */
    private void call(String number) {
        HashMap<String, Object> map = new HashMap<>();
        map.put("callee_uri", number);
        map.put("password", "");
        map.put("micMute", false);
        map.put("videoMute", false);
        map.put("hide_id", false);
        bus.post(MessageFactory.create(3000, map));
    }

    @Test
    public void callsMutesCapturesAndHangsUp() throws Exception {
        final BlockingQueue<Byte> captured = new LinkedBlockingQueue<>();
        final BlockingQueue<Byte> played = new LinkedBlockingQueue<>();
        // Records only the first byte of each captured buffer.
        module.setAudioDataListener((data, size, offset, rate, channels, bits) -> captured.offer(data[0]));
        ShadowAudioTrack.OnAudioDataWrittenListener playback =
                (track, data, format) -> { if (data.length > 0 && data[0] != 0) played.offer(data[0]); };
        ShadowAudioTrack.addAudioDataListener(playback);
        try {
            call("10001");
            // The empty reason after the slash is the connected case.
            assertEquals("CALL_STATE_CONNECTED/", states.poll(5, TimeUnit.SECONDS));
            // the microphone is captured, and the attendees' echo of it is played
            assertEquals(Byte.valueOf((byte) 0x11), captured.poll(5, TimeUnit.SECONDS));
            assertEquals(Byte.valueOf((byte) 0x11), played.poll(5, TimeUnit.SECONDS));

            // Muting posts 3084 with arg1 1 and the object "MeidaType_Audio", spelled as the
            // module sends it.
            module.setAudioMute(true, true);
            MessageFactory mute = busEvents.poll(5, TimeUnit.SECONDS);
            assertNotNull(mute);
            assertEquals(1, mute.getArg1());
            assertEquals("MeidaType_Audio", mute.getObject());
            // Muting leaves the session active.
            assertTrue(module.isSessionActive());

            bus.post(MessageFactory.create(3082, "STATE:200"));
            assertEquals("CALL_STATE_DISCONNECTED/STATUS_OK", states.poll(5, TimeUnit.SECONDS));
        } finally {
            ShadowAudioTrack.removeAudioDataListener(playback);
        }
    }

    @Test
    public void aWrongMeetingNumberEndsTheCall() throws Exception {
        call("99999");
        // An unknown number ends the call with the reason INVALID_NUMBER.
        assertEquals("CALL_STATE_DISCONNECTED/INVALID_NUMBER", states.poll(5, TimeUnit.SECONDS));
        // The same module can place a new call after the failed one.
        call("10002");
        assertEquals("CALL_STATE_CONNECTED/", states.poll(5, TimeUnit.SECONDS));
        bus.post(MessageFactory.create(3082, "STATE:200"));
        assertEquals("CALL_STATE_DISCONNECTED/STATUS_OK", states.poll(5, TimeUnit.SECONDS));
    }

    /** the microphone dies during the call (its reads fail): its last sound is not sent again */
    @Test
    public void aDeadMicrophoneSendsNoMoreAudio() throws Exception {
        final AtomicInteger reads = new AtomicInteger();
        // The first read fills the buffer with 0x11. Every later read returns ERROR_DEAD_OBJECT.
        // The 20 ms sleep paces the reads the way a real device would.
        ShadowAudioRecord.setSource(new ShadowAudioRecord.AudioRecordSource() {
            public int readInByteArray(byte[] data, int offset, int size, boolean blocking) {
                try {
                    Thread.sleep(20);
                } catch (InterruptedException ignored) {
                }
                if (reads.getAndIncrement() > 0) return AudioRecord.ERROR_DEAD_OBJECT;
                Arrays.fill(data, offset, offset + size, (byte) 0x11);
                return size;
            }
        });
        final BlockingQueue<Byte> captured = new LinkedBlockingQueue<>();
        module.setAudioDataListener((data, size, offset, rate, channels, bits) -> captured.offer(data[0]));
        call("10001");
        assertEquals("CALL_STATE_CONNECTED/", states.poll(5, TimeUnit.SECONDS));
        assertEquals(Byte.valueOf((byte) 0x11), captured.poll(5, TimeUnit.SECONDS));
        // No further buffer arrives for a second after the failing reads, so the last sound is not
        // resent.
        assertNull(captured.poll(1, TimeUnit.SECONDS));
        bus.post(MessageFactory.create(3082, "STATE:200"));
        assertEquals("CALL_STATE_DISCONNECTED/STATUS_OK", states.poll(5, TimeUnit.SECONDS));
    }
}
