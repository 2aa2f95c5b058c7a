// Stand-in for the iFlytek MSC speech SDK (vendor jar and cloud, served by no registry): a plain
// stand-in. Dictation answers the text of system property iflytek.dictation (empty when unset) as the
// cloud's transcript; synthesis plays nothing and reports its steps on the main thread.
package com.iflytek.cloud;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import java.util.HashMap;

public class SpeechSynthesizer {
    private static SpeechSynthesizer synthesizer;
    private final HashMap<String, String> parameters = new HashMap<>();
    private final Handler handler = new Handler(Looper.getMainLooper());
    private SynthesizerListener listener;

    public static SpeechSynthesizer createSynthesizer(Context context, final InitListener initListener) {
        synthesizer = new SpeechSynthesizer();
        if (initListener != null) synthesizer.handler.post(new Runnable() {
            @Override
            public void run() {
                initListener.onInit(SpeechUtility.getUtility() != null ? 0 : 21001);
            }
        });
        return synthesizer;
    }

    public static SpeechSynthesizer getSynthesizer() {
        return synthesizer;
    }

    public boolean setParameter(String key, String value) {
        // Parameters are stored but never read in this stub.
        if (value == null) parameters.remove(key);
        else parameters.put(key, value);
        return true;
    }

    public int startSpeaking(String text, final SynthesizerListener listener) {
        this.listener = listener;
        // Nothing is synthesized or played, and onBufferProgress never comes; the steps all run on
        // one later main-thread turn.
        handler.post(new Runnable() {
            @Override
            public void run() {
                if (SpeechSynthesizer.this.listener != listener) return;
                listener.onSpeakBegin();
                listener.onSpeakProgress(100, 0, 0);
                SpeechSynthesizer.this.listener = null;
                listener.onCompleted(null);
            }
        });
        return 0;
    }

    public boolean isSpeaking() {
        return listener != null;
    }

    public void stopSpeaking() {
        listener = null;
    }

    public void pauseSpeaking() {
        if (listener != null) listener.onSpeakPaused();
    }

    public void resumeSpeaking() {
        if (listener != null) listener.onSpeakResumed();
    }

    public boolean destroy() {
        listener = null;
        synthesizer = null;
        return true;
    }
}
