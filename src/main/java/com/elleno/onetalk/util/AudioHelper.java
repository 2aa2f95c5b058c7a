/*
 * Picks where call or playback audio is heard (loudspeaker, earpiece, wired headset or Bluetooth)
 * through the system AudioManager. start saves the current mode and speakerphone flag and
 * publishes the new helper as WORKER; reset puts those values back and clears WORKER. Routing
 * calls go through setSpeakerphoneOn, which picks the audio mode from the voip flag.
 * onStateChanged and changeSpeaker queue delayed runnables in mEvent, and each one checks WORKER
 * so it does nothing after reset. selectDevice shows a chooser when Bluetooth is active and
 * otherwise just toggles the speaker.
 */
package com.elleno.onetalk.util;

import android.content.Context;
import android.content.DialogInterface;
import android.media.AudioManager;
import android.view.View;
import android.widget.ImageView;

import com.elleno.app.CoreActivity;
import com.elleno.onetalk.app.ydyj.TalkActivity;
import com.elleno.util.TaskDispatcher;
import com.elleno.view.AuxiPost;

@SuppressWarnings("WeakerAccess")
public class AudioHelper {
    /**
     * Message name sent to the talk page's front view together with "1" or "0" for the speaker
     * state.
     */
    public static final String MSG_SPEAKER = "speaker";
    /**
     * Helper from the latest start call, or null after either reset; delayed runnables test it to
     * find out whether the session has ended.
     */
    public static AudioHelper WORKER;

    /**
     * The mode and speakerphone state captured in start, before this helper changes anything, so
     * that reset can restore them.
     */
    public boolean preAudioSpeaker;
    public int preAudioMode;

    /**
     * True selects the voice-call stream, MODE_IN_COMMUNICATION for every route, and Bluetooth SCO
     * handling; false treats the audio as media playback.
     */
    private boolean voip;
    private AudioManager mAudioManager;
    private AudioManager.OnAudioFocusChangeListener mAudioFocus;
    /**
     * Speaker state remembered when audio is moved off the speaker, so a later state change can
     * turn the speaker back on.
     */
    private boolean mLastSp;
    /**
     * Pending delayed runnable; while it is set, onStateChanged ignores new states.
     */
    private Runnable mEvent;
    /**
     * SCO start attempts left for the state-12 polling runnable.
     */
    private int mTries;

    /**
     * The AudioManager comes from the application context, and the previous mode and speaker state
     * are read before any change is made.
     */
    public static AudioHelper start(Context ctx, boolean voip) {
        AudioHelper helper = new AudioHelper();
        helper.voip = voip;
        helper.mAudioManager = (AudioManager) ctx.getApplicationContext().
                getSystemService(Context.AUDIO_SERVICE);
        helper.preAudioMode = helper.mAudioManager.getMode();
        helper.preAudioSpeaker = helper.mAudioManager.isSpeakerphoneOn();
        WORKER = helper;
        return helper;
    }

    /**
     * Static form of reset for callers without an instance: it applies the given mode and speaker
     * values to the context's AudioManager and clears WORKER.
     */
    public static void reset(Context ctx, boolean voip, int preMode, boolean preSp) {
        AudioManager am = (AudioManager) ctx.getSystemService(Context.AUDIO_SERVICE);
        am.setMode(preMode);
        am.setSpeakerphoneOn(preSp);
        if (voip && am.isBluetoothScoOn()) {
            am.stopBluetoothSco();
        }
        if (WORKER != null)
            WORKER = null;
    }

    public static int getStreamType(boolean voip) {
        return voip ? AudioManager.STREAM_VOICE_CALL : AudioManager.STREAM_MUSIC;
    }

    // 有蓝牙优先使用蓝牙
    public AudioHelper useSpOrBt(boolean sp) {
        // In voip mode an active Bluetooth route or a wired headset wins over the requested
        // speaker. The request is kept in mLastSp and the speaker is forced off; for example,
        // useSpOrBt(true) with a headset plugged in leaves the speaker off and mLastSp true.
        if (voip) {
            if (mAudioManager.isBluetoothA2dpOn() || mAudioManager.isBluetoothScoOn()) {
                mLastSp = sp;
                setSpeakerphoneOn(false);
                // SCO is started only when Bluetooth shows as A2DP but SCO is not yet running.
                if (!mAudioManager.isBluetoothScoOn()) {
                    mAudioManager.startBluetoothSco();
                }
                return this;
            }
            if (mAudioManager.isWiredHeadsetOn()) {
                mLastSp = sp;
                setSpeakerphoneOn(false);
                return this;
            }
        }
        setSpeakerphoneOn(sp);
        return this;
    }

    /**
     * Only updates the UI when the top activity is a TalkActivity that has a front view, which is
     * cast to AuxiPost.
     */
    private void updateSpeakerUi(boolean sp) {
        CoreActivity top = CoreActivity.getActivity(-1);
        if (top instanceof TalkActivity && top.baseLayout != null) {
            View frontPort = top.baseLayout.getFrontPort();
            if (frontPort != null) {
                AuxiPost post = (AuxiPost) frontPort;
                post.onMessage(frontPort, String.valueOf(sp ? "1" : "0"), MSG_SPEAKER);
            }
        }
    }

    /**
     * Applies the speaker change after 100 ms. Setting mEvent first makes onStateChanged ignore
     * new states until the runnable has run.
     */
    private void changeSpeaker(final boolean sp) {
        mEvent = new Runnable() {
            @Override
            public void run() {
                if (WORKER != null) {
                    setSpeakerphoneOn(sp);
                    mEvent = null;
                    updateSpeakerUi(sp);
                }
            }
        };
        TaskDispatcher.post(mEvent, 100);
    }

    public void onStateChanged(int state, int previousState) {
        // Non-voip helpers ignore state changes, and so does any call made while an earlier
        // runnable is still pending.
        if (!voip || mEvent != null)
            return;
        // State 12 polls once per second for up to six runs. Each run decrements mTries; if SCO is
        // on, it marks the speaker off in the UI and stops. Otherwise it forces the speaker off,
        // starts SCO and reposts while tries remain, so the sixth run brings mTries to 0 and
        // clears mEvent.
        if (state == 12) {
            mLastSp = isSpeakerphoneOn();
            mEvent = new Runnable() {
                @Override
                public void run() {
                    if (WORKER != null) {
                        mTries--;
                        if (mAudioManager.isBluetoothScoOn()) {
                            updateSpeakerUi(false);
                        } else {
                            setSpeakerphoneOn(false);
                            mAudioManager.startBluetoothSco();
                            if (mTries > 0) {
                                TaskDispatcher.post(mEvent, 1000);
                                return;
                            }
                        }
                        mEvent = null;
                    }
                }
            };
            mTries = 6;
            TaskDispatcher.post(mEvent, 1000);
        } else if (state == 10) {
            // States 10 and 0 restore the speaker only if it was on before. The flag is cleared
            // first so that a repeated state does not switch it again.
            if (mLastSp) {
                mLastSp = false;
                changeSpeaker(true);
            }
        } else if (state == 1) {
            // State 1 records whether the speaker is on and turns it off if so, leaving mLastSp
            // set for a later restore.
            mLastSp = isSpeakerphoneOn();
            if (mLastSp) {
                changeSpeaker(false);
            }
        } else if (state == 0) {
            if (mLastSp) {
                mLastSp = false;
                changeSpeaker(true);
            }
        }
    }

    public boolean isSpeakerphoneOn() {
        return mAudioManager.isSpeakerphoneOn();
    }

    /**
     * voip always uses MODE_IN_COMMUNICATION. Media turns the speaker on in MODE_NORMAL, and turns
     * it off by switching to MODE_IN_COMMUNICATION.
     */
    public AudioHelper setSpeakerphoneOn(boolean on) {
        if (voip) {
            mAudioManager.setMode(AudioManager.MODE_IN_COMMUNICATION);
            mAudioManager.setSpeakerphoneOn(on);
        } else if (on) {
            mAudioManager.setMode(AudioManager.MODE_NORMAL);
            mAudioManager.setSpeakerphoneOn(true);
        } else {
            mAudioManager.setMode(AudioManager.MODE_IN_COMMUNICATION);
            mAudioManager.setSpeakerphoneOn(false);
        }
        return this;
    }

    public AudioHelper requestAudioFocus() {
        // The listener is stored so that abandonAudioFocus releases the same one; calling this
        // twice replaces the stored listener.
        mAudioFocus = AssistUtil.getAudioFocusListener(null);
        AssistUtil.requestAudioFocus(mAudioManager, mAudioFocus, getStreamType(voip));
        return this;
    }

    public AudioHelper abandonAudioFocus() {
        if (mAudioFocus != null) {
            AssistUtil.abandonAudioFocus(mAudioManager, mAudioFocus);
            mAudioFocus = null;
        }
        return this;
    }

    public void reset() {
        mAudioManager.setMode(preAudioMode);
        mAudioManager.setSpeakerphoneOn(preAudioSpeaker);
        if (voip && mAudioManager.isBluetoothScoOn()) {
            mAudioManager.stopBluetoothSco();
        }
        if (WORKER != null)
            WORKER = null;
    }

    /**
     * With Bluetooth active it shows a three-entry dialog: Bluetooth, handset earpiece and
     * loudspeaker. Otherwise it toggles the speaker directly. The optional icon and the audio gain
     * switch follow the result.
     */
    public AudioHelper selectDevice(Context ctx, final ImageView item,
                                    final int imgOn, final int imgOff, final boolean mute) {
        String[] listItem;
        int select;
        if (mAudioManager.isBluetoothA2dpOn() ||
                mAudioManager.isBluetoothScoOn()) {
            listItem = new String[]{"蓝牙设备", "手机听筒", "扬声器"};
            // Works out which entry is current. voip reads SCO state; media treats MODE_NORMAL as
            // the Bluetooth entry because its other two choices use MODE_IN_COMMUNICATION. For
            // example, voip with SCO off and the speaker on selects index 2.
            if (voip) {
                if (mAudioManager.isBluetoothScoOn()) {
                    select = 0;
                } else if (mAudioManager.isSpeakerphoneOn()) {
                    select = 2;
                } else {
                    select = 1;
                }
            } else {
                if (mAudioManager.getMode() == AudioManager.MODE_NORMAL) {
                    select = 0;
                } else if (mAudioManager.isSpeakerphoneOn()) {
                    select = 2;
                } else {
                    select = 1;
                }
            }
            // Puts a check mark in front of the current entry's label.
            listItem[select] = "✔ " + listItem[select];
            final int checkImg = imgOn;
            AssistUtil.buildDialog(ctx).
                    setItems(listItem, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            if (which == DialogInterface.BUTTON_NEGATIVE)
                                return;
                            if (voip) {
                                if (which == 0) {
                                    if (!mAudioManager.isBluetoothScoOn()) {
                                        mAudioManager.startBluetoothSco();
                                    }
                                    mAudioManager.setSpeakerphoneOn(false);
                                } else if (which == 1) {
                                    if (mAudioManager.isBluetoothScoOn()) {
                                        mAudioManager.stopBluetoothSco();
                                    }
                                    mAudioManager.setSpeakerphoneOn(false);
                                } else if (which == 2) {
                                    if (mAudioManager.isBluetoothScoOn()) {
                                        mAudioManager.stopBluetoothSco();
                                    }
                                    mAudioManager.setSpeakerphoneOn(true);
                                }
                            } else {
                                // For media, entry 0 sets MODE_NORMAL with the speakerphone flag
                                // on, and entries 1 and 2 use MODE_IN_COMMUNICATION with the
                                // speaker off or on.
                                if (which == 0) {
                                    mAudioManager.setMode(AudioManager.MODE_NORMAL);
                                    mAudioManager.setSpeakerphoneOn(true);
                                } else if (which == 1) {
                                    mAudioManager.setMode(AudioManager.MODE_IN_COMMUNICATION);
                                    mAudioManager.setSpeakerphoneOn(false);
                                } else if (which == 2) {
                                    mAudioManager.setMode(AudioManager.MODE_IN_COMMUNICATION);
                                    mAudioManager.setSpeakerphoneOn(true);
                                }
                            }
                            // The icon follows the actual speakerphone flag rather than the chosen
                            // index, so picking Bluetooth for media shows the "on" image because
                            // that path sets the flag to true.
                            if (item != null)
                                item.setImageResource(isSpeakerphoneOn() ? checkImg : imgOff);
                            if (mute)
                                RtcUtil.switchAudioGain(isSpeakerphoneOn());
                        }
                    })
                    .setNegativeButton(android.R.string.cancel, null)
                    .show();
        } else {
            // No Bluetooth route: flip the current speaker state and apply it through
            // setSpeakerphoneOn.
            boolean sp;
            if (isSpeakerphoneOn()) {
                sp = false;
            } else {
                sp = true;
            }
            setSpeakerphoneOn(sp);
            if (item != null)
                item.setImageResource(sp ? imgOn : imgOff);
            if (mute)
                RtcUtil.switchAudioGain(sp);
        }
        return this;
    }
}
