/*
 * Subclasses the platform AudioTrack so every track is created on a shared session id, which lets
 * one LoudnessEnhancer boost all playback. startEnhancer must run before tracks are built. It
 * generates a session, attaches the enhancer with the ENHANCER_MB gain, and publishes the id only
 * if enabling succeeds. closeEnhancer releases the effect and sets the id back to 0, the value of
 * AUDIO_SESSION_ID_GENERATE, so startEnhancer can run again.
 */
package com.elleno.talk;

import android.content.Context;
import android.media.AudioManager;
import android.media.audiofx.AudioEffect;
import android.media.audiofx.LoudnessEnhancer;

import com.elleno.util.Logger;

public class AudioTrack extends android.media.AudioTrack {
	public static LoudnessEnhancer SESSION_ENHANCER;
	/**
	 * Until an enhancer is enabled this stays AUDIO_SESSION_ID_GENERATE, so each new track gets
	 * its own generated session.
	 */
	public static int SESSION_ID = AudioManager.AUDIO_SESSION_ID_GENERATE;
	/**
	 * Target gain in millibels, and startEnhancer does nothing while it is zero or negative.
	 */
	public static int ENHANCER_MB = 0;

	public AudioTrack(int streamType, int sampleRateInHz, int channelConfig, int audioFormat, int bufferSizeInBytes, int mode) throws IllegalArgumentException {
		super(streamType, sampleRateInHz, channelConfig, audioFormat, bufferSizeInBytes, mode, SESSION_ID);
		Logger.t("RtcThird", "new AudioTrack is at " + SESSION_ID, Logger.LEVEL_INFO);
	}

	// ------------------------------------

	/** 检查系统是否支持音量增强 */
	private static boolean isEnhancerSupported() {
		AudioEffect.Descriptor[] effects = AudioEffect.queryEffects();
		if (effects == null || effects.length == 0) {
			return false;
		}

		for (AudioEffect.Descriptor effect : effects) {
			if (effect.type.equals(AudioEffect.EFFECT_TYPE_LOUDNESS_ENHANCER)) {
				return true;
			}
		}
		return false;
	}

	/** 启动音量增强 */
	public static void startEnhancer(Context context) {
		// Returns early when no gain is set, a shared session is already in use, an enhancer
		// already exists, or the device lists no loudness enhancer effect.
		if (ENHANCER_MB <= 0 || SESSION_ID != AudioManager.AUDIO_SESSION_ID_GENERATE
				|| SESSION_ENHANCER != null || !isEnhancerSupported()) {
			return;
		}
		Logger.t("RtcThird", "LoudnessEnhancer is supported", Logger.LEVEL_INFO);

		AudioManager am = (AudioManager)context.getSystemService(Context.AUDIO_SERVICE);
		int id = am.generateAudioSessionId();
		// -1 is AudioManager.ERROR, returned when no session id could be generated.
		if (id == -1) {
			return;
		}
		try {
			SESSION_ENHANCER = new LoudnessEnhancer(id);
			SESSION_ENHANCER.setTargetGain(ENHANCER_MB);
			int state = SESSION_ENHANCER.setEnabled(true);
			// SESSION_ID changes only on success, so tracks never join a session whose effect
			// failed to enable, though a failed enhancer stays in SESSION_ENHANCER and makes later
			// startEnhancer calls return early.
			if (state == AudioEffect.SUCCESS) {
				SESSION_ID = id;
				Logger.t("RtcThird", "LoudnessEnhancer enabled at " + id
							+ " with " + ENHANCER_MB + " mB", Logger.LEVEL_INFO);
			} else {
				Logger.t("RtcThird", "LoudnessEnhancer error: "
							+ state, Logger.LEVEL_ERROR);
			}
		} catch (Exception ex) {
			Logger.t("RtcThird", "LoudnessEnhancer error", ex);
		}
	}

	/** 启用或禁用音量增强 */
	public static void enableEnhancer(boolean enabled) {
		if (SESSION_ENHANCER != null) {
			int state = SESSION_ENHANCER.setEnabled(enabled);
			if (state == AudioEffect.SUCCESS) {
				Logger.t("RtcThird", "LoudnessEnhancer "  + (enabled ? "enabled" : "disable ")
							+ " at " + SESSION_ID + " with " + ENHANCER_MB + " mB",
							Logger.LEVEL_INFO);
			} else {
				Logger.t("RtcThird", "LoudnessEnhancer error: "
							+ state, Logger.LEVEL_ERROR);
			}
		}
	}

	/** 关闭音量增强 */
	public static void closeEnhancer() {
		if (SESSION_ENHANCER != null) {
			SESSION_ENHANCER.release();
			SESSION_ENHANCER = null;
			SESSION_ID = 0;
			Logger.t("RtcThird", "LoudnessEnhancer release", Logger.LEVEL_INFO);
		}
	}
}
