/* Stand-in for the WebRTC media engine (org.webrtc, vendor-modified build): no served build runs on this JVM. */
package org.webrtc.audio;

import android.content.Context;

/** The audio device: no microphone or speaker here, it keeps its settings and mute states. */
public class JavaAudioDeviceModule implements AudioDeviceModule {
    public enum AudioRecordStartErrorCode { AUDIO_RECORD_START_EXCEPTION, AUDIO_RECORD_START_STATE_MISMATCH }
    public enum AudioTrackStartErrorCode { AUDIO_TRACK_START_EXCEPTION, AUDIO_TRACK_START_STATE_MISMATCH }
    public interface AudioRecordErrorCallback {
        void onWebRtcAudioRecordInitError(String errorMessage);
        void onWebRtcAudioRecordStartError(AudioRecordStartErrorCode errorCode, String errorMessage);
        void onWebRtcAudioRecordError(String errorMessage);
    }
    public interface AudioTrackErrorCallback {
        void onWebRtcAudioTrackInitError(String errorMessage);
        void onWebRtcAudioTrackStartError(AudioTrackStartErrorCode errorCode, String errorMessage);
        void onWebRtcAudioTrackError(String errorMessage);
    }
    public interface SamplesReadyCallback {
        void onWebRtcAudioRecordSamplesReady(AudioSamples samples);
    }
    public static class AudioSamples {
        private final int audioFormat, channelCount, sampleRate;
        private final byte[] data;
        public AudioSamples(int audioFormat, int channelCount, int sampleRate, byte[] data) {
            this.audioFormat = audioFormat; this.channelCount = channelCount; this.sampleRate = sampleRate; this.data = data;
        }
        public int getAudioFormat() { return audioFormat; }
        public int getChannelCount() { return channelCount; }
        public int getSampleRate() { return sampleRate; }
        public byte[] getData() { return data; }
    }
    public static class Builder {
        private final Context context;
        private int inputSampleRate = 48000;
        private boolean useStereoInput;
        private SamplesReadyCallback samplesReadyCallback;
        private Builder(Context context) { this.context = context; }
        public Builder setSampleRate(int rate) { inputSampleRate = rate; return this; }
        public Builder setUseStereoInput(boolean stereo) { useStereoInput = stereo; return this; }
        /**
         * The error callbacks are dropped here, while WebRTC hands them to its recorder and player
         * to report failures.
         */
        public Builder setAudioRecordErrorCallback(AudioRecordErrorCallback cb) { return this; }
        public Builder setAudioTrackErrorCallback(AudioTrackErrorCallback cb) { return this; }
        /**
         * The callback is kept but never called here, while WebRTC calls it with each buffer the
         * microphone records.
         */
        public Builder setSamplesReadyCallback(SamplesReadyCallback cb) { samplesReadyCallback = cb; return this; }
        /**
         * This flag is ignored here, as is the noise suppressor flag, while WebRTC passes both to
         * its recorder.
         */
        public Builder setUseHardwareAcousticEchoCanceler(boolean use) { return this; }
        public Builder setUseHardwareNoiseSuppressor(boolean use) { return this; }
        public AudioDeviceModule createAudioDeviceModule() {
            return new JavaAudioDeviceModule(inputSampleRate, useStereoInput, samplesReadyCallback);
        }
    }
    public static Builder builder(Context context) { return new Builder(context); }

    /** read by name by the factory */
    private final int inputSampleRate;
    private final boolean useStereoInput;
    private final SamplesReadyCallback samplesReadyCallback;
    private boolean speakerMute, microphoneMute;

    private JavaAudioDeviceModule(int inputSampleRate, boolean useStereoInput, SamplesReadyCallback cb) {
        this.inputSampleRate = inputSampleRate; this.useStereoInput = useStereoInput; this.samplesReadyCallback = cb;
    }
    /**
     * This stub always returns 0, while WebRTC creates a native audio device module and returns
     * its pointer.
     */
    @Override public long getNativeAudioDeviceModulePointer() { return 0; }
    @Override public void release() { }
    @Override public void setSpeakerMute(boolean mute) { speakerMute = mute; }
    @Override public void setMicrophoneMute(boolean mute) { microphoneMute = mute; }
}
