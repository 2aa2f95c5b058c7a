/*
 * Wraps the iFlytek cloud speech SDK in static calls for speech recognition and speech synthesis,
 * and reports both through the shared SpeechCallback interface. Each engine is used in the same
 * order: create it, start and stop it as often as needed, then close it. Creating an engine sets
 * up the shared SpeechUtility, requests the engine, and applies default parameters followed by the
 * caller's. A static flag per engine records whether its init callback reported success, and start
 * calls go straight to onError until that flag is 1. Both engines share one SpeechUtility, so each
 * close method destroys it only while the other engine is not marked available.
 */
package com.elleno.voice;

import android.content.Context;
import android.os.Bundle;
import android.util.Log;

import com.iflytek.cloud.InitListener;
import com.iflytek.cloud.RecognizerListener;
import com.iflytek.cloud.RecognizerResult;
import com.iflytek.cloud.SpeechError;
import com.iflytek.cloud.SpeechRecognizer;
import com.iflytek.cloud.SpeechSynthesizer;
import com.iflytek.cloud.SpeechUtility;
import com.iflytek.cloud.SynthesizerListener;

import java.util.Map;

/**
 * Text with voice function supported.
 */
public class TextSpeech {
    /**
     * Used by both create methods as the parameter string for SpeechUtility.createUtility.
     */
    private static final String APPID = "appid=YOUR_APP_ID";

    /**
     * Written by the recognizer's init callback, 1 for init code 0 and 0 for anything else, and
     * reset to 0 by closeAsr. startRecognize reads it, and so does closeTts, to decide whether the
     * shared utility is still needed.
     */
    private static int asrAvailable; // available flag, 1 for available

    /**
     * Applies the fixed defaults first and the caller's entries afterwards, so a caller key
     * replaces the default of the same name. For example, {"language": "en_us"} replaces "zh_cn"
     * and keeps every other default.
     */
    private static void setSpeechRecognizer(Map<String, String> params) {
        SpeechRecognizer mSpeech = SpeechRecognizer.getRecognizer();
        // Clears whatever parameters the recognizer already holds, so each creation starts from
        // the same defaults.
        mSpeech.setParameter("params", null);
        mSpeech.setParameter("cloud_grammar", null);
        mSpeech.setParameter("subject", null);
        mSpeech.setParameter("result_type", "plain");
        mSpeech.setParameter("engine_type", "cloud");
        mSpeech.setParameter("language", "zh_cn");
        mSpeech.setParameter("accent", "mandarin");
        mSpeech.setParameter("vad_bos", "4000");
        mSpeech.setParameter("vad_eos", "10000");
        mSpeech.setParameter("asr_ptt", "1");

        if (params != null) {
            // The raw Map.Entry needs explicit casts; keys and values are passed to setParameter
            // unchanged.
            for (Map.Entry entry : params.entrySet()) {
                mSpeech.setParameter((String) entry.getKey(), (String) entry.getValue());
            }
        }
    }

    // create ASR instance, extra params override the defaults
    public static void createAsrWithParams(Context context, Map<String, String> params) {
        // Uses the application context because the SDK objects are reached statically and outlive
        // any single screen.
        context = context.getApplicationContext();
        SpeechUtility.createUtility(context, APPID);
        // Init finishes later, in the callback, so asrAvailable can still be 0 when this method
        // returns. Until it changes, startRecognize answers only with onError.
        SpeechRecognizer.createRecognizer(context, new InitListener() {
            @Override
            public void onInit(int i) {
                Log.i("TextSpeech", "ASR init: " + i);
                asrAvailable = i == 0 ? 1 : 0;
            }
        });
        setSpeechRecognizer(params);
    }

    // create ASR instance with default params defined above
    public static void createAsr(Context context) {
        createAsrWithParams(context, null);
    }

    // destroy ASR objects
    public static void closeAsr() {
        boolean res;
        // cancel runs before destroy so that any session still in progress is dropped first.
        if (SpeechRecognizer.getRecognizer() != null) {
            SpeechRecognizer.getRecognizer().cancel();
            res = SpeechRecognizer.getRecognizer().destroy();
            Log.i("TextSpeech", "ASR destroy: " + res);
        }
        // Keeps the shared utility while TTS is marked available. Whichever engine closes last
        // destroys it.
        if (SpeechUtility.getUtility() != null && TextSpeech.ttsAvailable != 1) {
            res = SpeechUtility.getUtility().destroy();
            Log.i("TextSpeech", "Speech Utility destroy: " + res);
        }
        asrAvailable = 0;
    }

    // start to recognizing
    public static void startRecognize(final SpeechCallback speechCallback) {
        // Refuses to start when init has not succeeded or no recognizer exists, and reports this
        // as a plain onError with no details.
        if (asrAvailable != 1 || SpeechRecognizer.getRecognizer() == null) {
            if (speechCallback != null) {
                speechCallback.onError();
            }
            return;
        }
        // Maps SDK events onto SpeechCallback. Begin-of-speech and generic events are ignored.
        SpeechRecognizer.getRecognizer().startListening(new RecognizerListener() {
            @Override
            public void onVolumeChanged(int i, byte[] bytes) {
                if (speechCallback != null) {
                    speechCallback.onVolumeChanged(i);
                }
            }

            @Override
            public void onBeginOfSpeech() {
            }

            @Override
            public void onEndOfSpeech() {
                if (speechCallback != null) {
                    speechCallback.onEnd();
                }
            }

            @Override
            public void onResult(RecognizerResult recognizerResult, boolean lastUpdate) {
                if (recognizerResult != null && speechCallback != null) {
                    speechCallback.onResult(recognizerResult.getResultString());
                }
            }

            @Override
            public void onError(SpeechError speechError) {
                if (speechCallback != null) {
                    speechCallback.onError();
                }
            }

            @Override
            public void onEvent(int i, int i1, int i2, Bundle bundle) {
            }
        });
    }

    /**
     * Does nothing when no recognizer exists.
     */
    public static void stopRecognize() {
        if (SpeechRecognizer.getRecognizer() != null) {
            SpeechRecognizer.getRecognizer().stopListening();
        }
    }

    // callback interface used while recognizing or synthesizing
    public interface SpeechCallback {
        /**
         * Carries the volume level during recognition, and the first onSpeakProgress argument
         * during synthesis.
         */
        void onVolumeChanged(int i);
        /**
         * Carries recognized text during recognition, and the state words "begin", "paused" or
         * "resumed" during synthesis.
         */
        void onResult(String s);
        /**
         * Sent at end of speech during recognition, and on error-free completion during synthesis.
         */
        void onEnd();
        void onError();
    }

    /**
     * Written by the synthesizer's init callback, 1 for init code 0, and reset by closeTts.
     * closeAsr reads it.
     */
    private static int ttsAvailable;

    /**
     * Uses the same layout as setSpeechRecognizer: it clears the parameters, sets cloud synthesis
     * with fixed defaults, then applies the caller's overrides on top.
     */
    private static void setSpeechSynthesizer(Map<String, String> params) {
        // 清空参数
        SpeechSynthesizer mSpeech = SpeechSynthesizer.getSynthesizer();
        mSpeech.setParameter("params", null);

        // 设置合成
        mSpeech.setParameter("engine_type", "cloud");

        mSpeech.setParameter("speed", "50");
        mSpeech.setParameter("pitch", "50");
        mSpeech.setParameter("volume", "50");
        mSpeech.setParameter("stream_type", "3");
        mSpeech.setParameter("request_audio_focus", "true");

        if (params != null) {
            for (Map.Entry entry : params.entrySet()) {
                mSpeech.setParameter((String) entry.getKey(), (String) entry.getValue());
            }
        }
    }

    // create TTS instance, extra params override the defaults
    public static void createTtsWithParams(Context context, Map<String, String> params) {
        context = context.getApplicationContext();
        SpeechUtility.createUtility(context, APPID);
        // Works like the recognizer init: ttsAvailable becomes 1 only after the callback reports
        // 0.
        SpeechSynthesizer.createSynthesizer(context, new InitListener() {
            @Override
            public void onInit(int i) {
                Log.i("TextSpeech", "TTS init: " + i);
                ttsAvailable = i == 0 ? 1 : 0;
            }
        });
        setSpeechSynthesizer(params);
    }

    // create TTS instance with default params defined above
    public static void createTts(Context context) {
        createTtsWithParams(context, null);
    }

    // destroy TTS objects
    public static void closeTts() {
        boolean res;
        if (SpeechSynthesizer.getSynthesizer() != null) {
            // Unlike closeAsr, this calls destroy without a preceding cancel or stop.
            res = SpeechSynthesizer.getSynthesizer().destroy();
            Log.i("TextSpeech", "TTS destroy: " + res);
        }
        // Leaves the shared utility in place while ASR is still marked available.
        if (SpeechUtility.getUtility() != null && TextSpeech.asrAvailable != 1) {
            res = SpeechUtility.getUtility().destroy();
            Log.i("TextSpeech", "Speech Utility destroy: " + res);
        }
        ttsAvailable = 0;
    }

    // start to synthesizing
    public static void startSynthesize(String text, final SpeechCallback speechCallback) {
        // Reports onError at once when init has not succeeded or no synthesizer exists, and speaks
        // nothing.
        if (ttsAvailable != 1 || SpeechSynthesizer.getSynthesizer() == null) {
            if (speechCallback != null) {
                speechCallback.onError();
            }
            return;
        }
        // Sends playback states as words through onResult. Buffer progress and generic events are
        // dropped.
        SpeechSynthesizer.getSynthesizer().startSpeaking(text, new SynthesizerListener() {
            @Override
            public void onSpeakBegin() {
                if (speechCallback != null) {
                    speechCallback.onResult("begin");
                }
            }

            @Override
            public void onSpeakPaused() {
                if (speechCallback != null) {
                    speechCallback.onResult("paused");
                }
            }

            @Override
            public void onSpeakResumed() {
                if (speechCallback != null) {
                    speechCallback.onResult("resumed");
                }
            }

            @Override
            public void onBufferProgress(int i, int i1, int i2, String s) {
            }

            @Override
            public void onSpeakProgress(int i, int i1, int i2) {
                // Passes only the first progress argument on. The other two progress arguments are
                // ignored.
                if (speechCallback != null) {
                    speechCallback.onVolumeChanged(i);
                }
            }

            @Override
            public void onCompleted(SpeechError speechError) {
                // A null error on completion means success and yields onEnd. Any error yields
                // onError.
                if (speechCallback != null) {
                    if (speechError == null) {
                        speechCallback.onEnd();
                    } else {
                        speechCallback.onError();
                    }
                }
            }

            @Override
            public void onEvent(int i, int i1, int i2, Bundle bundle) {
            }
        });
    }

    /**
     * stop, pause and resume all do nothing when no synthesizer exists.
     */
    public static void stopSynthesize() {
        if (SpeechSynthesizer.getSynthesizer() != null) {
            SpeechSynthesizer.getSynthesizer().stopSpeaking();
        }
    }

    public static void pauseSynthesize() {
        if (SpeechSynthesizer.getSynthesizer() != null) {
            SpeechSynthesizer.getSynthesizer().pauseSpeaking();
        }
    }

    public static void resumeSynthesize() {
        if (SpeechSynthesizer.getSynthesizer() != null) {
            SpeechSynthesizer.getSynthesizer().resumeSpeaking();
        }
    }

    public static boolean isSpeakingSynthesize() {
        // Returns false when no synthesizer exists.
        return SpeechSynthesizer.getSynthesizer() != null && SpeechSynthesizer.getSynthesizer().isSpeaking();
    }
    
    /**
     * Applies changes on top of the current parameters with no reset and no defaults, unlike
     * setSpeechSynthesizer. Does nothing when the synthesizer is missing or params is null.
     */
    public static void setSynthParams(Map<String, String> params) {
    	SpeechSynthesizer speech = SpeechSynthesizer.getSynthesizer();
        if (speech != null && params != null) {
            for (Map.Entry entry : params.entrySet()) {
                speech.setParameter((String) entry.getKey(), (String) entry.getValue());
            }
        }
    }
}
