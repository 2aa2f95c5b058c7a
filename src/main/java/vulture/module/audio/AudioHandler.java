/*
 * Coordinates call audio. It owns one capture engine and one playback engine, drives them from
 * call-state and stream events, and routes output between speakerphone, wired headset and
 * Bluetooth. A connected call rebuilds capture and playback and starts the device and headset
 * monitors; a disconnect clears every stream id, stops both engines and resets its flags. Monitor
 * callbacks and API calls all lead to resumeAudioState, which works out the audio mode and the
 * speakerphone setting from the current devices, the inCall flag and the speaker choice. Losing
 * audio focus is only recorded; regaining it may unmute output and reapplies routing.
 */
package vulture.module.audio;

import android.content.Context;
import android.log.L;
import android.media.AudioManager;
import android.os.Build;
import android.util.Log;

import com.valvirex.sdk.otf.AudioDataListener;
import com.valvirex.sdk.otf.NemoSDK;

public class AudioHandler implements HeadsetMonitor.HeadsetStateListener,
		AudioDeviceMonitor.AudioFocusListener {

	private AudioManager audioManager;
	private Context context;
	private boolean inCall = false;
	private boolean recordingEnabled = false;
	private AudioCapture audioCapture;
	private AudioPlay audioPlay;
	private CallConfig callConfig;
	private AudioDeviceMonitor deviceMonitor;
	private boolean muteOutput; // false is unmute, true is mute
	/**
	 * Output mute as it stood at the first focus loss; checked when focus is regained.
	 */
	private boolean mutedBeforeFocusLoss = false;
	private boolean focusLost = false;
	private HeadsetMonitor headsetMonitor;
	/**
	 * Holds the inverse of the requested speaker mode: true makes resumeAudioState turn the
	 * speakerphone off.
	 */
	private boolean speakerOn = false;

	public AudioHandler(Context context, CallConfig callConfig) {
		this.muteOutput = false;
		this.context = context;
		audioCapture = new AudioCapture(context);
		audioPlay = new AudioPlay();
		audioManager = (AudioManager) this.context
				.getSystemService(Context.AUDIO_SERVICE);

		this.callConfig = callConfig;
		L.i("AudioHandler", "AudioHandler Constructor: manufacture = "
				+ Build.MANUFACTURER + ", model = " + Build.MODEL
				+ ", version = " + Build.VERSION.RELEASE);
		// Registers this handler for device, focus and headset callbacks; the monitors themselves
		// are started only when a call connects.
		deviceMonitor = AudioDeviceMonitor.getInstance(context);
		deviceMonitor.setListener(this);
		headsetMonitor = HeadsetMonitor.getInstance(context);
		headsetMonitor.setListener(this);
	}

	public boolean isRecording() {
		return recordingEnabled;
	}

	public void close() {
		L.i("AudioHandler", "AudioHandler close");
		audioManager.setMode(AudioManager.MODE_NORMAL);
		audioCapture.stopCapture();
		audioPlay.stopPlay();
		deviceMonitor.stop();
		// Resets the speaker choice to the SDK default: a loudspeaker default gives false, which
		// resumeAudioState maps to speakerphone on.
		speakerOn = !NemoSDK.getInstance().isSpeakerOnModeDefault();
		Log.i("AudioHandler","isSpeakerOnModeDefault==" +!NemoSDK.getInstance().isSpeakerOnModeDefault());
	}

	/**
	 * Rebuilds capture only when the recorder has been released; while one exists, nothing
	 * happens, even if its thread is not running.
	 */
	public void restartCapture() {
		if (!this.audioCapture.isInitialized()) {
			L.i("AudioHandler", "ui request audio, start audio capture again");

			audioCapture.configure(this.callConfig.getAudioSource(),
					this.callConfig.getCaptureSampleRate(), !this.callConfig.isEmbedAecDisabled());
			audioCapture.startCapture();
		}
	}

	public void stopCapture() {
		audioCapture.stopCapture();
	}

	public void onCallStateChanged(String state) {
		if ("CALL_STATE_CONNECTED".equals(state)) {
			this.inCall = true;
			resumeAudioState();

			// Stopping first is required, because startCapture refuses while the recording flag is
			// set and configure would overwrite a live recorder.
			audioCapture.stopCapture();
			audioCapture.configure(this.callConfig.getAudioSource(),
					this.callConfig.getCaptureSampleRate(), !this.callConfig.isEmbedAecDisabled());

			audioCapture.startCapture();

			// Communication mode is set once capture has been rebuilt. The monitors are started so
			// that later device changes call back into resumeAudioState.
			audioManager.setMode(AudioManager.MODE_IN_COMMUNICATION);
			deviceMonitor.start();
			headsetMonitor.start();
			focusLost = false;
			// Playback is stopped before configure, since configure replaces the track and
			// startPlay refuses while the previous thread is still running.
			audioPlay.stopPlay();
			audioPlay.configure(AudioManager.STREAM_VOICE_CALL,
					this.callConfig.getPlaySampleRate());
			audioPlay.startPlay();
		} else if ("CALL_STATE_DISCONNECTED".equals(state)) {
			// Ignored unless a connect was seen, so a repeated disconnect does nothing.
			if (this.inCall) {

				// Source ids are cleared before stopping, so the play loop stops pulling and
				// looping back; the empty capture id below likewise stops frames from being
				// pushed.
				audioPlay.setLoopbackSourceId(null);

				audioPlay.setContentSourceId(null);

				audioPlay.setPeopleSourceId(null);
				audioPlay.stopPlay();

				audioCapture.setSourceId("");

				audioCapture.stopCapture();
				this.audioManager.setMode(AudioManager.MODE_NORMAL);
				deviceMonitor.stop();
				headsetMonitor.stop();
				// Marks focus as lost, so a later focus gain reapplies routing.
				focusLost = true;
				muteOutput = false;
				speakerOn = false;
				recordingEnabled = false;
				inCall = false;
				// With inCall now false, this sets normal mode and, with no headset or Bluetooth
				// present, turns the speakerphone on because speakerOn was just reset.
				resumeAudioState();
			}
		}
	}

	/**
	 * Type 0 names the locally captured stream; its id feeds both the capture push and the
	 * playback loopback.
	 */
	public void onAudioStreamRequested(String streamId, int type) {
		L.i("AudioHandler", "handleAudioStreamRequested sourceId=" + streamId
				+ " sourceKey: " + type);
		if (type == 0) {
			audioCapture.setSourceId(streamId);
			audioPlay.setLoopbackSourceId(streamId);
		}
	}

	public void onAudioStreamReleased(String streamId, int type) {
		L.i("AudioHandler", "handleAudioStreamReleased sourceId = " + streamId
				+ " sourceKey: " + type);
		if (type == 0) {
			audioCapture.setSourceId((String)null);
			audioPlay.setLoopbackSourceId(null);
		}
	}

	/**
	 * Type 2 goes to the content slot; any other type replaces the people slot.
	 */
	public void onAudioStreamReceived(String sourceId, int type) {
		L.i("AudioHandler", "AudioHandler handleAudioStreamReceived sourceId = "
				+ sourceId + ", sourceKey = " + type);
		if (type == 2) { // content stream
			audioPlay.setContentSourceId(sourceId);
		} else {
			audioPlay.setPeopleSourceId(sourceId);
		}
	}

	public void onAudioStreamRemoved(String streamId, int type) {
		L.i("AudioHandler", "handleAudioStreamRemoved sourceId = " + streamId
				+ " sourceKey: " + type);
		if (type == 2) {
			audioPlay.setContentSourceId(null);
		} else {
			audioPlay.setPeopleSourceId(null);
		}
		resumeAudioState();
	}

	/**
	 * Turns the toggle into a setter: switchSpeakerMute runs only when the requested state differs
	 * from the current one.
	 */
	public void onMuteChanged(boolean mutedAll) {
		if (mutedAll != this.muteOutput) {
			switchSpeakerMute();
		}
	}

	/**
	 * The flag is also passed unchanged to the capture as its mute, which zeroes sent frames only
	 * when embedded AEC is on.
	 */
	public void setRecording(boolean recording) {
		this.recordingEnabled = recording;
		audioCapture.setMute(recording);
	}

	public boolean switchSpeakerMute() {
		this.muteOutput = !this.muteOutput;
		
		Log.i("AudioHandler","print switchSpeakerMute-->mMuteOutput="+this.muteOutput);
		audioPlay.setMute(this.muteOutput);

		return this.muteOutput;
	}

	public boolean isSpeakerMuted() {
		return this.muteOutput;
	}

	public void setSpeakerOnMode(boolean flag) {
		// 上层传的false是关闭,true是开启
		L.i("AudioHandler", "setSpeakerMute flag:" + flag + ",  mMuteOutput:"
				+ this.muteOutput);

		// Example: setSpeakerOnMode(true) stores speakerOn as false, and with no headset or
		// Bluetooth, resumeAudioState then keeps the speakerphone on.
		speakerOn = !flag;
		if (audioManager.isSpeakerphoneOn() != flag) {
			audioManager.setSpeakerphoneOn(flag);
		}

		resumeAudioState();
	}

	/**
	 * Synchronized so that routing changes from callbacks and API calls do not interleave. Without
	 * Bluetooth or A2DP, it turns Bluetooth audio off, picks communication or normal mode from
	 * inCall, and sets the speakerphone from the wired headset and speakerOn. Otherwise, Bluetooth
	 * audio follows inCall, with normal mode and the speakerphone off.
	 */
	public synchronized void resumeAudioState() {
		L.i("AudioHandler",
				"resumeAudioState: bluetooth: " + deviceMonitor.isBluetoothOn() + ", a2dp: "
						+ deviceMonitor.isA2dpOn() + ", wired headset: "
						+ this.deviceMonitor.isWiredHeadsetOn());
		if (!deviceMonitor.isBluetoothOn() && !deviceMonitor.isA2dpOn()) {
			deviceMonitor.setBluetoothAudioOn(false);

			if (inCall) {
				audioManager.setMode(AudioManager.MODE_IN_COMMUNICATION);
			} else {
				audioManager.setMode(AudioManager.MODE_NORMAL);
			}
			
			L.i("AudioHandler", "resumeAudioState: before setSpeakerphoneOn, speakerOn: " + audioManager.isSpeakerphoneOn());

			if (deviceMonitor.isWiredHeadsetOn()) {
				audioManager.setSpeakerphoneOn(false);
			} else {
				if (speakerOn) {
					audioManager.setSpeakerphoneOn(false);
				} else {
					audioManager.setSpeakerphoneOn(true);
				}
			}
		} else {
			deviceMonitor.setBluetoothAudioOn(inCall);
			audioManager.setMode(AudioManager.MODE_NORMAL);
			audioManager.setSpeakerphoneOn(false);
		}
		
		L.i("AudioHandler", "resumeAudioState: after setSpeakerphoneOn, speakerOn: " + audioManager.isSpeakerphoneOn());
	}

	@Override
	public void onHeadsetStateChanged(int type, int state) {
		L.i("AudioHandler", "onHeadsetStateChanged type: " + type
				+ ", state: " + state);
		resumeAudioState();
	}

	@Override
	public void onAudioFocusStateChanged(int focusChange) {
		L.i("AudioHandler", "onAudioFocusStateChanged focusChange: "
				+ focusChange);
		// Both kinds of loss record the mute state only on the first loss, so a second loss cannot
		// overwrite the value from before the loss.
		if (focusChange == AudioManager.AUDIOFOCUS_LOSS_TRANSIENT) {
			L.i("AudioHandler", "onAudioFocusChange: loss transient!");
			if (!focusLost) {
				focusLost = true;
				mutedBeforeFocusLoss = isSpeakerMuted();
			}
		} // 短暂性丢失焦点，可降音，不做处理
		else if (focusChange == AudioManager.AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK) {
			L.i("AudioHandler",
					"onAudioFocusChange: loss transient can duck! do nothing");
		} // 获得焦点
		else if (focusChange == AudioManager.AUDIOFOCUS_GAIN) {
			L.i("AudioHandler", "onAudioFocusChange: gain focus!");
			// Example: if output was unmuted before the loss and has been muted since,
			// onMuteChanged(false) unmutes it; if it was muted before the loss, mute is left as it
			// is.
			if (focusLost) {
				focusLost = false;
				if (!mutedBeforeFocusLoss) {
					onMuteChanged(false);
				}
				resumeAudioState();
			}
		} // 永久丢失焦点，如被第三方应用占有
		else if (focusChange == AudioManager.AUDIOFOCUS_LOSS) {
			L.i("AudioHandler", "onAudioFocusChange: loss focus!");
			if (!focusLost) {
				focusLost = true;
				mutedBeforeFocusLoss = isSpeakerMuted();
			}
		}
		L.i("AudioHandler", "onAudioFocusChange: done! mFocusLoss is "
				+ focusLost);
	}

	/**
	 * Rebuilds capture with embedded AEC forced off, whatever the call config says, so capture
	 * mute no longer zeroes the sent frames.
	 */
	public void startContentAudio() {
		L.i("AudioHandler", "handleContentWithAudio");
		this.audioCapture.stopCapture();
		this.audioCapture.configure(this.callConfig.getAudioSource(),
				this.callConfig.getCaptureSampleRate(), false);
		this.audioCapture.startCapture();
	}

	public void setDataListener(AudioDataListener mDataListener) {
		audioCapture.setDataListener(mDataListener);
	}


}
