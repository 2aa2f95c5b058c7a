/*
 * Plays one voice clip at a time on the voice-call stream and reports start and stop to Callbacks,
 * tagged with the clip's cid. play either toggles the current path or switches to a new one.
 * prepare creates the MediaPlayer on first use after asking for audio focus, then loads and
 * prepares the source. release tears down the player, gives up focus and clears the path and cid;
 * it is also wrapped in the Runnable handed to the audio focus listener.
 */
package com.elleno.onetalk.fix;

import android.annotation.TargetApi;
import android.content.Context;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Build;
import android.text.TextUtils;

import com.elleno.onetalk.util.AssistUtil;
import com.elleno.util.Logger;

public class MediaPlayerHelper {

    private MediaPlayer mPlayer;
    private AudioManager mAudioManager;

    private Context mContext;
    private String mDataSource;
    private String mCid;
    private Callbacks mCallbacks;
    private AudioManager.OnAudioFocusChangeListener audioFocus;

    public interface Callbacks {
        void onAudioStop(String cid);

        void onAudioPlay(String cid);
    }

    public MediaPlayerHelper(Context context, Callbacks callbacks) {
        this.mContext = context;
        this.mCallbacks = callbacks;
    }

    @TargetApi(Build.VERSION_CODES.HONEYCOMB)
    private boolean requestAudioFocus(Context context) {
        boolean audioFocusAcquired = false;
        mAudioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
        if (mAudioManager != null) {
            audioFocus = AssistUtil.getAudioFocusListener(new Runnable() {
                @Override
                public void run() {
                    release();
                }
            });
            mAudioManager.setMode(AudioManager.MODE_IN_COMMUNICATION);
            audioFocusAcquired = AssistUtil.requestAudioFocus(mAudioManager, audioFocus, AudioManager.STREAM_VOICE_CALL);
        }
        return audioFocusAcquired;
    }

    @TargetApi(Build.VERSION_CODES.HONEYCOMB)
    public void setSpeakerPhoneEnable(boolean enable) {
        if (mAudioManager != null) {
            mAudioManager.setMode(AudioManager.MODE_IN_COMMUNICATION);
            if (mAudioManager.isSpeakerphoneOn() != enable) {
                mAudioManager.setSpeakerphoneOn(enable);
            }
        }
    }

    /**
     * Returns true whenever no AudioManager is held, that is before the first playback or after
     * release.
     */
    public boolean isSpeakerPhoneEnable() {
        if (mAudioManager != null) {
            return mAudioManager.isSpeakerphoneOn();
        }
        return true;
    }

    private void prepare() {
        if (mPlayer == null) {
            // Focus is requested only while no AudioManager is held, which means on first use or
            // after release. On failure the path is cleared, so a second play of the same path is
            // handled as a new clip.
            if (mAudioManager == null && !requestAudioFocus(mContext)) {
                mDataSource = null;
                return;// 获得焦点失败
            }
            mPlayer = new MediaPlayer();
            mPlayer.setAudioStreamType(AudioManager.STREAM_VOICE_CALL);

            // Completion and error both report a stop and reset the player to the idle state, so a
            // later prepare can call setDataSource on it again.
            mPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                @Override
                public void onCompletion(MediaPlayer mp) {
                    mCallbacks.onAudioStop(mCid);
                    mp.reset();
                }
            });

            mPlayer.setOnErrorListener(new MediaPlayer.OnErrorListener() {
                @Override
                public boolean onError(MediaPlayer mp, int what, int extra) {
                    mCallbacks.onAudioStop(mCid);
                    mp.reset();
                    return false;
                }
            });

            // Playback starts from the prepared callback, which first reports onAudioPlay with the
            // current cid.
            mPlayer.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
                @Override
                public void onPrepared(MediaPlayer mp) {
                    mCallbacks.onAudioPlay(mCid);
                    mp.start();
                }
            });
        }
        try {
            mPlayer.setDataSource(mDataSource);
            mPlayer.prepare();
        } catch (Exception ex) {
            release();
            Logger.t(MediaPlayerHelper.class.getSimpleName(), "player prepare error", ex);
        }
    }

    /**
     * Example: play(a, p) starts p, and a second play(a, p) stops and resets the player; a third
     * call prepares p again with cid a. If play(b, q) is called while p is playing, stop is
     * reported for a first, then q is loaded under cid b.
     */
    public void play(String cid, String path) {
        if (TextUtils.equals(mDataSource, path)) {// 同一个音频控制停止
            if (mPlayer.isPlaying()) {// 停止播放
                mCallbacks.onAudioStop(mCid);
                mPlayer.stop();
                mPlayer.reset();
            } else {
                prepare();
            }
        } else {// 先停后播
            if (mPlayer != null && mPlayer.isPlaying()) {
                mCallbacks.onAudioStop(mCid);
                mPlayer.stop();
                mPlayer.reset();
            }
            mDataSource = path;
            mCid = cid;
            prepare();
        }
    }

    /**
     * Each part is guarded by its own null check, so release can run when nothing is held.
     * Clearing mDataSource makes a later play with the same path take the new-clip branch.
     */
    public void release() {
        if (mPlayer != null) {
            if (mPlayer.isPlaying()) {
                mCallbacks.onAudioStop(mCid);
                mPlayer.stop();
            }
            mPlayer.reset();
            mPlayer.release();
            mPlayer = null;
        }
        if (mAudioManager != null) {
            AssistUtil.abandonAudioFocus(mAudioManager, audioFocus);
            mAudioManager = null;
            audioFocus = null;
        }
        mDataSource = null;
        mCid = null;
    }

}
