/*
 * Installs two blocking fakes through static shadow hooks: a microphone source that sleeps on each
 * read and a speaker listener that sleeps on each write. Each on() needs a matching off(). off()
 * waits a bounded time for the audio threads, found by name, and then removes both fakes.
 */
package standin.audio;

import android.media.AudioFormat;
import android.media.AudioTrack;

import org.robolectric.shadows.ShadowAudioRecord;
import org.robolectric.shadows.ShadowAudioTrack;

import java.util.Arrays;

/**
 * Stand-in for a phone's microphone and speaker in the tests with a call. Robolectric's
 * AudioRecord and AudioTrack answer each read and write at once, so the call module's capture and
 * play loops would spin; a device's block for the time the frame lasts, as these do: a read gives
 * a 20 ms frame of the voice byte once its time has passed, a write returns once its frame has played.
 * on() puts them in place; off(), in a test's @After once its call has ended, waits for the call
 * module's audio threads to end and then puts Robolectric's own back.
 */
public class DeviceAudio {
    /**
     * Kept as one instance so that off() removes the same listener object that on() added.
     */
    private static final ShadowAudioTrack.OnAudioDataWrittenListener SPEAKER = DeviceAudio::play;

    public static void on(final byte voice) {
        ShadowAudioRecord.setSource(new ShadowAudioRecord.AudioRecordSource() {
            public int readInByteArray(byte[] data, int offset, int size, boolean blocking) {
                // the call module reads 20 ms frames
                pause(20);
                Arrays.fill(data, offset, offset + size, voice);
                return size;
            }
        });
        ShadowAudioTrack.addAudioDataListener(SPEAKER);
    }

    private static void play(AudioTrack track, byte[] data, AudioFormat format) {
        // Playing time is counted as 2 bytes per sample: 3200 bytes at 16000 Hz mono give
        // 3200*1000/(16000*2*1) = 100 ms, and integer division rounds down.
        pause(data.length * 1000L / (format.getSampleRate() * 2L * format.getChannelCount()));
    }

    private static void pause(long ms) {
        try {
            Thread.sleep(ms);
        } catch (InterruptedException ignored) {
        }
    }

    /** waits (up to 5 s) for the audio threads to end, puts Robolectric's devices back; false when one still runs */
    public static boolean off() throws InterruptedException {
        for (int i = 0; i < 100 && running(); i++) Thread.sleep(50);
        // Checked once more so that a thread ending during the last sleep counts as ended.
        boolean ended = !running();
        ShadowAudioTrack.removeAudioDataListener(SPEAKER);
        ShadowAudioRecord.clearSource();
        return ended;
    }

    /** the call module's microphone or speaker thread runs */
    private static boolean running() {
        for (Thread t : Thread.getAllStackTraces().keySet()) {
            // Only threads with exactly these names are waited for.
            if (t.getName().equals("Audio Recorder") || t.getName().equals("Audio Tracker")) return true;
        }
        return false;
    }
}
