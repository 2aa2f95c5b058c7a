/*
 * Builds a WebRTC PeerConnectionFactory with hardware or software video codecs and a Java audio
 * device module, and starts a handler thread for posting work. Audio error callbacks are only
 * logged. When a VAD listener is supplied, captured microphone samples go through WebRtcVad and
 * each result is reported to the listener. The static side holds process-wide state that instances
 * depend on. initialize sets the field trials and stores the application context that the audio
 * module needs, so it must run before any constructor. A shared EglBase is created lazily and
 * freed by releaseEGLBase. Static setters change encoder choice, codec names and audio attributes
 * globally.
 */
package org.webrtc;

import android.content.Context;
import android.os.Handler;
import android.os.HandlerThread;
import android.util.Log;

import com.elleno.rtc.vad.WebRtcVad;

import java.lang.reflect.Field;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.ShortBuffer;

import org.webrtc.audio.AudioDeviceModule;
import org.webrtc.audio.JavaAudioDeviceModule;
import org.webrtc.audio.WebRtcAudioTrack;

public class PeerConnFactoryMock implements JavaAudioDeviceModule.AudioRecordErrorCallback,
        JavaAudioDeviceModule.AudioTrackErrorCallback,
        JavaAudioDeviceModule.SamplesReadyCallback {
    public static final String TAG = "RTC";
    private static final String LOCAL_MEDIA_LABEL = "ARDAMS";
    private static final String VIDEO_TRACK_ID = "ARDAMSv0";
    private static final String AUDIO_TRACK_ID = "ARDAMSa0";
    /**
     * Each field-trial string ends with "/", so initialize can append them one after another into
     * a single trial list.
     */
    private static final String VIDEO_FLEXFEC_FIELDTRIAL = "WebRTC-FlexFEC-03-Advertised/Enabled/WebRTC-FlexFEC-03/Enabled/";
    private static final String VIDEO_VP8_INTEL_HW_ENCODER_FIELDTRIAL = "WebRTC-IntelVP8/Enabled/";
    private static final String DISABLE_WEBRTC_AGC_FIELDTRIAL = "WebRTC-Audio-MinimizeResamplingOnMobile/Enabled/";
    /**
     * Shared by all instances and by ScreencastHelper. It is created on the first call to
     * getEglBaseContext and freed only by releaseEGLBase.
     */
    private static EglBase eglBase;
    /**
     * Set by initialize and read through getContext when the audio module is built. A null here at
     * construction means initialize was not called.
     */
    private static Context applicationContext;

    private PeerConnectionFactory factory;
    private HandlerThread mHandlerThread;
    private Handler mHandler;
    private AudioDeviceModule mAudioDeviceModule;

    /**
     * Reused across sample callbacks and reallocated only when the required sample count changes.
     */
    private short[] mVadBuffer;
    private VadListener mVadListener;
    private WebRtcVad mWebRtcVad;

    /**
     * Read only in the constructor, so setEglEncoder affects factories built after it is called.
     */
    private static boolean noEglEncoder;

    private boolean mMuteMicrophone;
    private boolean mMuteSpeaker;

    public PeerConnFactoryMock(boolean videoCodecHwAcceleration, boolean disableBuiltInAEC, boolean disableBuiltInNS, boolean enableSimulcast, VadListener vadListener) {
        PeerConnectionFactory.Options options = new PeerConnectionFactory.Options();
        VideoEncoderFactory encoderFactory;
        VideoDecoderFactory decoderFactory;

        if (videoCodecHwAcceleration) {
            // Creates the shared EglBase if needed. In the simulcast branch the encoder gets no
            // EGL context, but the decoder factory still uses this one.
            EglBase.Context cxt = getEglBaseContext();
            if (enableSimulcast) {
                encoderFactory = new SimulcastVideoEncoderFactory(new HardwareVideoEncoderFactoryV2(null, true, false),
                        new SoftwareVideoEncoderFactory());
            } else {
                encoderFactory = new DefaultVideoEncoderFactory(noEglEncoder? null: cxt, true, false);
            }
            decoderFactory = new DefaultVideoDecoderFactory(cxt);
        } else {
            encoderFactory = new SoftwareVideoEncoderFactory();
            decoderFactory = new SoftwareVideoDecoderFactory();
        }

        // The audio module is built before the factory because the builder takes it. Building it
        // also registers this object for error and sample callbacks.
        mAudioDeviceModule = createJavaAudioDevice(disableBuiltInAEC, disableBuiltInNS, vadListener);

        factory = PeerConnectionFactory.builder().setOptions(options).setAudioDeviceModule(mAudioDeviceModule)
                .setVideoEncoderFactory(encoderFactory).setVideoDecoderFactory(decoderFactory)
                .createPeerConnectionFactory();

        // The handler thread lives until dispose, and post() returns false once dispose has
        // cleared the handler.
        mHandlerThread = new HandlerThread("webrtc-post");
        mHandlerThread.start();
        mHandler = new Handler(mHandlerThread.getLooper());
    }

    @Override
    public void onWebRtcAudioRecordInitError(String errorMessage) {
        Log.e(TAG, "onWebRtcAudioRecordInitError: "+errorMessage);
    }

    @Override
    public void onWebRtcAudioRecordStartError(JavaAudioDeviceModule.AudioRecordStartErrorCode errorCode, String errorMessage) {
        Log.e(TAG, "onWebRtcAudioRecordStartError: "+errorCode+". "+errorMessage);
    }

    @Override
    public void onWebRtcAudioRecordError(String errorMessage) {
        Log.e(TAG, "onWebRtcAudioRecordError: "+errorMessage);
    }

    @Override
    public void onWebRtcAudioTrackInitError(String errorMessage) {
        Log.e(TAG, "onWebRtcAudioTrackInitError: "+errorMessage);
    }

    @Override
    public void onWebRtcAudioTrackStartError(JavaAudioDeviceModule.AudioTrackStartErrorCode errorCode, String errorMessage) {
        Log.e(TAG, "onWebRtcAudioTrackStartError: "+errorCode+". "+errorMessage);
    }

    @Override
    public void onWebRtcAudioTrackError(String errorMessage) {
        Log.e(TAG, "onWebRtcAudioTrackError: "+errorMessage);
    }

    @Override
    public void onWebRtcAudioRecordSamplesReady(JavaAudioDeviceModule.AudioSamples audioSamples) {
        // This callback is registered only when a VAD listener was given, and that is also the
        // only case in which mWebRtcVad is set.
        if (mWebRtcVad != null) {
            int sampleRate = audioSamples.getSampleRate();
            int minLen;
            // At 44100 Hz only the first 320 samples are taken, and the VAD is told the rate is
            // 32000. Other rates use the whole buffer as 16-bit samples, so a 960-byte buffer
            // gives 480 samples.
            if (sampleRate == 44100) {
                minLen = 320;
                sampleRate = 32000;
            } else {
                minLen = audioSamples.getData().length / 2;
            }
            try {
                if(mVadBuffer == null || mVadBuffer.length != minLen)
                    mVadBuffer = new short[minLen];
                // Decodes the bytes as little-endian 16-bit PCM. get() copies exactly
                // mVadBuffer.length samples and throws if fewer remain; the catch below logs that
                // and skips the buffer.
                ShortBuffer shortBuffer = ByteBuffer.wrap(audioSamples.getData()).order(ByteOrder.LITTLE_ENDIAN).asShortBuffer();
                shortBuffer.get(mVadBuffer);
                int res = mWebRtcVad.process(sampleRate, mVadBuffer);
                // A result of -1 is not reported; every other value goes to onSpeak.
                if (res != -1 && mVadListener!=null)
                    mVadListener.onSpeak(res);
            } catch (Exception ex) {
                Log.e(TAG, "onWebRtcAudioRecordSamplesReady: "+ex);
            }
        }
    }

    private AudioDeviceModule createJavaAudioDevice(boolean disableBuiltInAEC, boolean disableBuiltInNS, VadListener vadListener) {
        JavaAudioDeviceModule.Builder b = JavaAudioDeviceModule.builder(getContext());
        b.setAudioRecordErrorCallback(this);
        b.setAudioTrackErrorCallback(this);

        // Hardware echo cancelling and noise suppression are switched off only when asked;
        // otherwise the builder's defaults apply.
        if (disableBuiltInAEC)
            b.setUseHardwareAcousticEchoCanceler(false);
        if (disableBuiltInNS)
            b.setUseHardwareNoiseSuppressor(false);

        if (vadListener != null) {
            b.setSamplesReadyCallback(this);
            mWebRtcVad = new WebRtcVad();
            mWebRtcVad.open(1);
            mVadListener = vadListener;
        }

        return b.createAudioDeviceModule();
    }

    public boolean isMuteMicrophone() {
        return mMuteMicrophone;
    }

    public void setMicrophoneMute(boolean mute) {
        // The flag is cached because the is* getters return this field rather than asking the
        // module.
        this.mMuteMicrophone = mute;
        mAudioDeviceModule.setMicrophoneMute(mute);
    }

    public boolean isMuteSpeaker() {
        return mMuteSpeaker;
    }

    public void setSpeakerMute(boolean mute) {
        this.mMuteSpeaker = mute;
        mAudioDeviceModule.setSpeakerMute(mute);
    }

    /**
     * Follows a chain of field names: each step reads the named field from the current object's
     * runtime class and continues from that value. getDeclaredField finds only fields declared on
     * that exact class, not inherited ones. Any failure along the chain returns null.
     */
    private static Object getValue(Object obj, String[] vars) {
        try {
            for (String var: vars) {
                Class<?> cls = obj.getClass();
                Field fi = cls.getDeclaredField(var);
                fi.setAccessible(true);
                obj = fi.get(obj);
            }
            return obj;
        } catch (Exception ignored) {
        }
        return null;
    }

    public int getSampleRate() {
        Object wo = getValue(mAudioDeviceModule, new String[]{"inputSampleRate"});
        // Falls back to 48000 when the field cannot be read. The cast works because Field.get
        // boxes an int field as Integer.
        return wo == null ? 48000: (Integer) wo;
    }

    public int getChannelCount() {
        Object wo = getValue(mAudioDeviceModule, new String[]{"useStereoInput"});
        // Reports stereo only when the field was read and is true; a failed read counts as mono.
        return (wo != null && Boolean.TRUE.equals(wo)) ? 2: 1;
    }

    public MediaStream createLocalMediaStream() {
        return factory.createLocalMediaStream(LOCAL_MEDIA_LABEL);
    }

    public VideoSource createVideoSource(boolean isScreencast) {
       return factory.createVideoSource(isScreencast);
    }

    public VideoTrack createVideoTrack(VideoSource source) {
        return factory.createVideoTrack(VIDEO_TRACK_ID, source);
    }

    public AudioSource createAudioSource(MediaConstraints constraints) {
        return factory.createAudioSource(constraints);
    }

    public AudioTrack createAudioTrack(AudioSource source) {
        return factory.createAudioTrack(AUDIO_TRACK_ID, source);
    }

    public PeerConnection createPeerConnection(PeerConnection.RTCConfiguration rtcConfig, MediaConstraints pcConstraints, PeerConnection.Observer observer) {
        return this.factory.createPeerConnection(rtcConfig, observer);
    }

    public boolean post(Runnable r) {
        return mHandler == null ? false: mHandler.post(r);
    }
    public boolean post(Runnable r, long delayMillis) {
        return mHandler == null ? false: mHandler.postDelayed(r, delayMillis);
    }

    /**
     * Releases the factory, then the audio module, then the handler thread; quitting the thread
     * drops posts still pending. The instance must not be used afterwards, since its fields are
     * null.
     */
    public void dispose() {
        factory.dispose();
        factory = null;
        mAudioDeviceModule.release();
        mAudioDeviceModule = null;
        mHandlerThread.quit();
        mHandler = null;
        mHandlerThread = null;

        // VAD resources exist only when a listener was supplied, so they are closed only in that
        // case.
        if (mWebRtcVad != null) {
            mWebRtcVad.close();
            mWebRtcVad = null;
            mVadListener = null;
            mVadBuffer = null;
        }
    }

    public interface VadListener {
        void onSpeak(int size);
    }

    public static String getVersion() {
        return "org.webrtc:104.5112.01";
    }

    public static void initialize(final Context context, boolean videoFlexfecEnabled, boolean disableWebRtcAGCAndHPF, Loggable javaLoggable) {
        StringBuilder fieldTrials = new StringBuilder();
        if (videoFlexfecEnabled) {
            fieldTrials.append(VIDEO_FLEXFEC_FIELDTRIAL);
        }
        // The Intel VP8 trial is always included; FlexFEC and the audio trial are added only when
        // their flags are set. With both flags set, the list is FlexFEC, then Intel VP8, then the
        // audio trial.
        fieldTrials.append(VIDEO_VP8_INTEL_HW_ENCODER_FIELDTRIAL);
        if (disableWebRtcAGCAndHPF) {
            fieldTrials.append(DISABLE_WEBRTC_AGC_FIELDTRIAL);
        }

        PeerConnectionFactory.InitializationOptions opts = PeerConnectionFactory.InitializationOptions.builder(context)
                .setFieldTrials(fieldTrials.toString())
                .setEnableInternalTracer(false)
                .setInjectableLogger(javaLoggable, Logging.Severity.LS_VERBOSE)
                .createInitializationOptions();
        PeerConnectionFactory.initialize(opts);

        applicationContext = context;
    }

    public static void release() {
        // Clears the stored context and frees the shared EglBase. Instances built afterwards need
        // initialize to be called again.
        applicationContext = null;
        releaseEGLBase();
    }

    public static void releaseEGLBase() {
        if (eglBase != null) {
            eglBase.release();
            eglBase = null;
        }
    }

    public static Context getContext() {
        return applicationContext;
    }

    public static EglBase.Context getEglBaseContext() {
        if (eglBase == null) {
            eglBase = EglBaseDesugar.create();
        }

        return eglBase.getEglBaseContext();
    }

    public static PeerConnection.IceServer createIceServer(String uri) {
        return PeerConnection.IceServer.builder(uri).createIceServer();
    }

    public static PeerConnection.IceServer createIceServer(String url, String username, String credential) {
        return PeerConnection.IceServer.builder(url).setUsername(username).setPassword(credential).createIceServer();
    }

    public static boolean getStats(PeerConnection pc, StatsObserver callback, MediaStreamTrack track) {
        return pc.getStats(callback, track);
    }

    public static void getStats(PeerConnection pc, RTCStatsCollectorCallback callback) {
        // A null callback is ignored instead of being passed to the PeerConnection.
        if (callback != null) {
            pc.getStats(callback);
        }
    }

    public static boolean isEglEncoder() {
        return !noEglEncoder;
    }

    public static void setEglEncoder(boolean eglFlag) {
        noEglEncoder = !eglFlag;
    }

    public static String getH264Encoder() {
        return HardwareVideoEncoderFactory.H264_HW_NAME;
    }

    public static void setH264Encoder(String encoder) {
        // Writes a static field on the library factory class, so the name applies process-wide
        // rather than per instance.
        HardwareVideoEncoderFactory.H264_HW_NAME = encoder;
    }

    public static String getH264Decoder() {
        return MediaCodecVideoDecoderFactory.H264_HW_NAME;
    }

    public static void setH264Decoder(String decoder) {
        MediaCodecVideoDecoderFactory.H264_HW_NAME = decoder;
    }

    /**
     * Audio usage, such as AudioAttributes.USAGE_VOICE_COMMUNICATION, AudioAttributes.USAGE_MEDIA, and others
     */
    public static int getAudioUsage() {
        return WebRtcAudioTrack.DEFAULT_USAGE;
    }

    /**
     * content type, such as AudioAttributes.CONTENT_TYPE_SPEECH, AudioAttributes.CONTENT_TYPE_MUSIC, and others
     */
    public static int getAudioContentType() {
        return WebRtcAudioTrack.DEFAULT_CONTENT_TYPE;
    }

    /**
     * @param usage audio usage, such as AudioAttributes.USAGE_VOICE_COMMUNICATION, AudioAttributes.USAGE_MEDIA, and others
     * @param contentType content type, such as AudioAttributes.CONTENT_TYPE_SPEECH, AudioAttributes.CONTENT_TYPE_MUSIC, and others
     */
    public static void setAudioAttributes(int usage, int contentType) {
        // Both values are static defaults on WebRtcAudioTrack and apply process-wide.
        WebRtcAudioTrack.DEFAULT_USAGE = usage;
        WebRtcAudioTrack.DEFAULT_CONTENT_TYPE = contentType;
    }
}
