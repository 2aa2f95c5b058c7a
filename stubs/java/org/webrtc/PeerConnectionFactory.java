/* Stand-in for the WebRTC media engine (org.webrtc, vendor-modified build): no served build runs on this JVM. */
package org.webrtc;

import android.content.Context;

import org.webrtc.audio.AudioDeviceModule;

import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;

/** Makes the stand-in streams, tracks and connections. */
public class PeerConnectionFactory {
    public static class Options {
        public int networkIgnoreMask;
        public boolean disableEncryption;
        public boolean disableNetworkMonitor;
    }
    public static class InitializationOptions {
        final Context context;
        final String fieldTrials;
        private InitializationOptions(Context context, String fieldTrials) { this.context = context; this.fieldTrials = fieldTrials; }
        public static Builder builder(Context context) { return new Builder(context); }
        public static class Builder {
            private final Context context;
            private String fieldTrials = "";
            private Builder(Context context) { this.context = context; }
            public Builder setFieldTrials(String fieldTrials) { this.fieldTrials = fieldTrials; return this; }
            public Builder setEnableInternalTracer(boolean enable) { return this; }
            public Builder setInjectableLogger(Loggable loggable, Logging.Severity severity) {
                // The loggable is injected as soon as this is called, not at initialize as in the
                // library.
                if (loggable != null) Logging.injectLoggable(loggable, severity);
                return this;
            }
            public InitializationOptions createInitializationOptions() { return new InitializationOptions(context, fieldTrials); }
        }
    }
    public static class Builder {
        private Builder() { }
        /**
         * All these settings are dropped, so the factory made behaves the same whatever is passed.
         */
        public Builder setOptions(Options options) { return this; }
        public Builder setAudioDeviceModule(AudioDeviceModule module) { return this; }
        public Builder setVideoEncoderFactory(VideoEncoderFactory factory) { return this; }
        public Builder setVideoDecoderFactory(VideoDecoderFactory factory) { return this; }
        public PeerConnectionFactory createPeerConnectionFactory() { return new PeerConnectionFactory(); }
    }

    private static String fieldTrials;
    private boolean disposed;
    /** the signalling thread: every connection of this factory calls its observers on it */
    private final ScheduledExecutorService signaling = Executors.newSingleThreadScheduledExecutor();

    public static void initialize(InitializationOptions options) { fieldTrials = options.fieldTrials; }
    public static String fieldTrialsFindFullName(String name) {
        // Only the Enabled group is found, by substring: "WebRTC-Foo/Enabled/" gives Enabled, any
        // other group gives empty, where the library returns the group's name.
        return fieldTrials != null && fieldTrials.contains(name + "/Enabled") ? "Enabled" : "";
    }
    public static Builder builder() { return new Builder(); }

    private void checkAlive() { if (disposed) throw new IllegalStateException("PeerConnectionFactory has been disposed."); }
    public MediaStream createLocalMediaStream(String label) { checkAlive(); return new MediaStream(label); }
    public VideoSource createVideoSource(boolean isScreencast) { checkAlive(); return new VideoSource(isScreencast); }
    public VideoTrack createVideoTrack(String id, VideoSource source) {
        checkAlive();
        VideoTrack t = new VideoTrack(id, source);
        source.addTrack(t);
        return t;
    }
    public AudioSource createAudioSource(MediaConstraints constraints) { checkAlive(); return new AudioSource(); }
    public AudioTrack createAudioTrack(String id, AudioSource source) { checkAlive(); return new AudioTrack(id); }
    public PeerConnection createPeerConnection(PeerConnection.RTCConfiguration config, PeerConnection.Observer observer) {
        checkAlive();
        return new PeerConnection(config, observer, signaling);
    }
    public void dispose() { disposed = true; signaling.shutdown(); }
}
