/*
 * Read-only settings for a call's audio and video, such as sample rates, channel count, buffer
 * size and echo cancellation flags, plus setters for server address and call mode.
 */
package vulture.module.audio;

public interface CallConfig {

	/**
	 * get sample rate
	 */
	int getSampleRate();
	
	/**
	 * get channel count
	 */
	int getChannelCount();

	boolean isEchoCancelEnabled();

	int getBufferSize();

	String getSourceId();

	void setServerAddress(String serverAddress);

	void setCallMode(int mode);

	int getAudioSource();

	int getCaptureSampleRate();

	boolean isEmbedAecDisabled();

	int getPlaySampleRate();

	String getVideoMaxResolutionTx();

}
