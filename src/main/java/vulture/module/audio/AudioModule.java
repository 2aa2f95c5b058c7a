/*
 * Thin facade that creates one handler and forwards call-state, stream, mute, speaker and capture
 * requests to it, mostly unchanged.
 */
package vulture.module.audio;

import android.content.Context;
import android.log.L;

import com.valvirex.sdk.otf.AudioDataListener;

public class AudioModule {
	
	private Context context;
	private final CallConfig config;
	private AudioHandler audioHandler;

	public AudioModule(Context context,CallConfig config) {
		this.context = context;
		this.config = config;
		// The handler registers itself with the device and headset monitors when it is
		// constructed.
		this.audioHandler = new AudioHandler(this.context, this.config);
	}

	public boolean isRecording() {
		return this.audioHandler.isRecording();
	}

	/**
	 * Turns the handler's toggle into a setter by switching only when the requested state differs
	 * from the current one.
	 */
	public void setSpeakerMute(boolean flag) {
		if (flag != this.audioHandler.isSpeakerMuted()) {
			L.i("AudioModule", "print setSpeakerMute:" + flag);
			this.audioHandler.switchSpeakerMute();
		}
	}

	public void setRecording(boolean flag) {
		this.audioHandler.setRecording(flag);
	}

	public void setSpeakerOnMode(boolean flag) {
		L.i("AudioModule", "switchSpeakerOnMode flag: " + flag);
		this.audioHandler.setSpeakerOnMode(flag);
	}

	public void onCallState(String state) {
		this.audioHandler.onCallStateChanged(state);
	}

	/**
	 * Empty hook run before each stream request is forwarded; a subclass can override it to
	 * prepare for the stream.
	 */
	protected void prepareStream() {
	}

	public void close() {
		this.audioHandler.close();
	}

	public void restartCapture() {
		this.audioHandler.restartCapture();
	}

	public void stopCapture() {
		this.audioHandler.stopCapture();
	}

	public void onAudioStreamRequested(String streamId, int type) {
		prepareStream();
		audioHandler.onAudioStreamRequested(streamId, type);
	}

	public void onAudioStreamReleased(String streamId, int type) {
		audioHandler.onAudioStreamReleased(streamId,type); 
	}

	public void onAudioStreamReceived(String streamId, int type) {
		audioHandler.onAudioStreamReceived(streamId,type); 
	}

	public void onAudioStreamRemoved(String streamId, int type) {
		audioHandler.onAudioStreamRemoved(streamId,type); 
	}

	public void startContentAudio() {
		this.audioHandler.startContentAudio();
	}

	public void setDataListener(AudioDataListener mDataListener) {
		audioHandler.setDataListener(mDataListener);
	}

}
