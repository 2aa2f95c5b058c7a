// Stand-in for the iFlytek MSC speech SDK (vendor jar and cloud, served by no registry): a plain
// stand-in. Dictation answers the text of system property iflytek.dictation (empty when unset) as the
// cloud's transcript; synthesis plays nothing and reports its steps on the main thread.
package com.iflytek.cloud;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import java.util.HashMap;

public class SpeechRecognizer {
    private static SpeechRecognizer recognizer;
    private final HashMap<String, String> parameters = new HashMap<>();
    private final Handler handler = new Handler(Looper.getMainLooper());
    private RecognizerListener listener;

    public static SpeechRecognizer createRecognizer(Context context, final InitListener initListener) {
        recognizer = new SpeechRecognizer();
        if (initListener != null) recognizer.handler.post(new Runnable() {
            @Override
            public void run() {
                initListener.onInit(SpeechUtility.getUtility() != null ? 0 : 21001);
            }
        });
        return recognizer;
    }

    public static SpeechRecognizer getRecognizer() {
        return recognizer;
    }

    public boolean setParameter(String key, String value) {
        // Parameters are stored but never read in this stub.
        if (value == null) parameters.remove(key);
        else parameters.put(key, value);
        return true;
    }

    public int startListening(RecognizerListener listener) {
        this.listener = listener;
        // No audio is recorded; onBeginOfSpeech comes at once, and volume events never do.
        listener.onBeginOfSpeech();
        return 0;
    }

    /** The end of speech: the transcript follows as the last result. */
    public void stopListening() {
        final RecognizerListener l = listener;
        listener = null;
        if (l == null) return;
        handler.post(new Runnable() {
            @Override
            public void run() {
                l.onEndOfSpeech();
                l.onResult(new RecognizerResult(System.getProperty("iflytek.dictation", "")), true);
            }
        });
    }

    public void cancel() {
        listener = null;
    }

    public boolean destroy() {
        listener = null;
        recognizer = null;
        return true;
    }
}
