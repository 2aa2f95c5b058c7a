/*
 * Wraps AudioManager audio focus. start requests transient focus on the voice-call stream with
 * this object as the focus listener, and stop abandons that same request. Focus changes go to one
 * settable listener. The singleton keeps the application context, so its AudioManager does not
 * hold on to an activity.
 */
package vulture.module.audio;

import android.content.Context;
import android.log.L;
import android.media.AudioManager;

/**
 * Holds the call's audio focus while a call is connected and tells the listener when another app
 * takes it or gives it back. start() and stop() are called as the call connects and ends.
 */
public class HeadsetMonitor implements AudioManager.OnAudioFocusChangeListener {

    public interface HeadsetStateListener {

        void onAudioFocusStateChanged(int focusChange);
    }

    /**
     * Created by the first getInstance call and then kept for the life of the process.
     */
    private static HeadsetMonitor instance;

    private final AudioManager audioManager;
    private HeadsetStateListener listener;

    private HeadsetMonitor(Context context) {
        audioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
    }

    /**
     * Only the first caller's context is kept, as for AudioDeviceMonitor.
     */
    public static HeadsetMonitor getInstance(Context context) {
        if (instance == null) {
            instance = new HeadsetMonitor(context.getApplicationContext());
        }
        return instance;
    }

    public void setListener(HeadsetStateListener listener) {
        this.listener = listener;
    }

    public void start() {
        // AUDIOFOCUS_GAIN_TRANSIENT asks for focus for a limited time only. The returned result is
        // only logged and does not change anything here.
        int result = audioManager.requestAudioFocus(this, AudioManager.STREAM_VOICE_CALL,
                AudioManager.AUDIOFOCUS_GAIN_TRANSIENT);
        L.i("HeadsetMonitor", "request audio focus: " + result);
    }

    public void stop() {
        // Passing this same listener object releases the request made in start.
        audioManager.abandonAudioFocus(this);
    }

    @Override
    public void onAudioFocusChange(int focusChange) {
        // A change that arrives before setListener, or after the listener was set to null, is
        // dropped.
        if (listener != null) {
            listener.onAudioFocusStateChanged(focusChange);
        }
    }
}
