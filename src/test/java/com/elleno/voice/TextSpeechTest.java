/*
 * Checks the dictation life cycle of the TextSpeech static API. A dictation system property
 * presets the text that recognition returns, and tearDown clears it so other tests never see it.
 * Each Callback records events as "kind:value;" text, so one string comparison checks both which
 * callbacks ran and their order.
 */
package com.elleno.voice;

import static org.junit.Assert.assertEquals;

import android.app.Application;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLooper;

/**
 * Dictation as the audio input pages run it: once the recognizer is ready, the speech between
 * startRecognize and stopRecognize comes back as text, then the end; before it is ready, or after
 * it is closed, the caller gets onError.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class TextSpeechTest {
    static class Callback implements TextSpeech.SpeechCallback {
        /**
         * Events in arrival order, for example "end;result:...;". onVolumeChanged adds nothing.
         */
        final StringBuilder events = new StringBuilder();

        @Override
        public void onVolumeChanged(int i) { }

        @Override
        public void onResult(String s) {
            events.append("result:").append(s).append(';');
        }

        @Override
        public void onEnd() {
            events.append("end;");
        }

        @Override
        public void onError() {
            events.append("error;");
        }
    }

    @After
    public void tearDown() {
        System.clearProperty("iflytek.dictation");
    }

    @Test
    public void dictationReturnsTextOnceReady() {
        System.setProperty("iflytek.dictation", "明天下午三点开会");
        Callback early = new Callback();
        TextSpeech.createAsr(RuntimeEnvironment.getApplication());
        TextSpeech.startRecognize(early);
        // createAsr has not become ready yet because the main looper has not run, so onError is
        // the only event.
        assertEquals("error;", early.events.toString());

        // Runs the setup that createAsr queued on the main looper, which makes the recognizer
        // ready.
        ShadowLooper.idleMainLooper();
        Callback callback = new Callback();
        TextSpeech.startRecognize(callback);
        TextSpeech.stopRecognize();
        ShadowLooper.idleMainLooper();
        // In this run onEnd arrives before onResult.
        assertEquals("end;result:明天下午三点开会;", callback.events.toString());

        // After closeAsr, a start behaves as it did before setup.
        TextSpeech.closeAsr();
        Callback closed = new Callback();
        TextSpeech.startRecognize(closed);
        assertEquals("error;", closed.events.toString());
    }
}
