/*
 * Records screen video and mixed audio into an MPEG-4 file. RGBA frames from a MediaProjection
 * virtual display are converted to YUV and fed to an H.264 encoder. PCM read from the
 * WebRtcAudioRecord and WebRtcAudioTrack copy buffers is gained, mixed and fed to an AAC encoder,
 * and one drain thread per encoder passes the output to a MediaMuxer. The muxer can start only
 * after every encoder has reported its output format, so samples that arrive earlier are copied
 * into a holding list and flushed when the last track is added. Stop, start, pause, resume, roll
 * and alignment run as messages on one handler thread. Video and audio timestamps are counters
 * that advance per frame; when video pulls ahead, silent audio frames are queued to close the gap.
 */
package org.webrtc;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.PixelFormat;
import android.hardware.display.VirtualDisplay;
import android.media.Image;
import android.media.ImageReader;
import android.media.MediaCodec;
import android.media.MediaCodecInfo;
import android.media.MediaCodecList;
import android.media.MediaFormat;
import android.media.MediaMuxer;
import android.media.projection.MediaProjection;
import android.media.projection.MediaProjectionManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Message;
import android.util.DisplayMetrics;
import android.view.Surface;
import android.view.WindowManager;

import java.io.File;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.concurrent.TimeUnit;

import org.webrtc.audio.WebRtcAudioRecord;
import org.webrtc.audio.WebRtcAudioTrack;

/**
 * Acts as the handler callback for the "mp4-muxer" thread and as the ImageReader listener, so
 * lifecycle messages and captured frames both run on that one thread; the encoder drain threads
 * and the audio mixing thread share its fields.
 */
@SuppressWarnings("rawtypes")
public class MP4Muxer implements Handler.Callback, ImageReader.OnImageAvailableListener {

    /**
     * Every diagnostic in this class goes through this logger's trace calls; no exception escapes
     * the public methods.
     */
    private WebRtcLoggable log = new WebRtcLoggable("MP4Muxer", true);

    /**
     * onMuxError is reported at most once per start through message -1, or posted on the main
     * looper when start itself fails. onMuxStart fires after every track-added message, not only
     * when the muxer actually starts. onMuxStop fires after a stop message.
     */
    public interface Callback {

        void onMuxError();

        void onMuxStart();

        void onMuxStop();

    }

    /**
     * Created by the first start and reused by later starts and rolls; release quits it and nulls
     * both fields, so later pause, resume and roll calls do nothing.
     */
    private HandlerThread handlerThread;
    private Handler handler;

    private MediaProjection mediaProjection;
    /**
     * videoColor holds the encoder color format picked in start and decides which RGBA-to-YUV
     * converter writeVideoData uses; videoRate sets both the frame duration and the capture
     * throttle.
     */
    private int videoWidth, videoHeight, videoRate, videoColor;
    /**
     * firstPresentationTimestamp and lastTime are wall-clock milliseconds, while
     * nextPresentationTimestampUs is the video clock in microseconds that writeVideoData advances
     * one frame duration per queued frame; zero means nothing has been queued yet.
     */
    private long keyFrameMs, firstPresentationTimestamp, lastTime, lastKeyFrame, nextPresentationTimestampUs;

    private Callback callback;
    private MediaFormat videoFormat, audioFormat;
    private MediaCodec videoEncoder, audioEncoder;
    private MediaMuxer muxer;
    private File muxFile;

    /**
     * Holds {track, copied buffer, BufferInfo} triples until the muxer starts, and is also the
     * lock for every addTrack and writeSampleData call made before that point.
     */
    private ArrayList<Object[]> muxBefore;
    /**
     * muxCount is the number of tracks still expected (one per encoder started) and falls to zero
     * when the muxer may start; muxError makes the error callback fire only once per start.
     */
    private int muxCount, muxError;
    private boolean muxReady, muxRunning, videoRunning, audioRunning;

    private Thread videoThread, audioThread, mixedThread;
    private ImageReader imageReader;
    private VirtualDisplay virtualDisplay;

    private String videoCodecName;

    /**
     * Any non-null videoFormat makes start create a video encoder, so calling this is what enables
     * video.
     */
    public void setVideo(int width, int height, int rate) {
        videoWidth = width;
        videoHeight = height;
        videoRate = rate;
        videoFormat = MediaFormat.createVideoFormat(MediaFormat.MIMETYPE_VIDEO_AVC, width, height);
        videoFormat.setFloat(MediaFormat.KEY_FRAME_RATE, rate);
        // Constant bit rate at 700000 bits per second, with a key frame interval of 60 * 60 = 3600
        // seconds; in practice key frames come from requestKeyFrame on the keyFrameMs schedule.
        videoFormat.setInteger(MediaFormat.KEY_BIT_RATE, 700000);
        videoFormat.setInteger(MediaFormat.KEY_BITRATE_MODE, MediaCodecInfo.EncoderCapabilities.BITRATE_MODE_CBR);
        videoFormat.setInteger(MediaFormat.KEY_I_FRAME_INTERVAL, 60 * 60);
    }

    public void setScreencast(Context context, Intent mediaProjectionPermissionResultData) {
        // The permission intent comes from the system screen-capture dialog; the projection is
        // kept until stop, and rollPath reuses it for the next file.
        mediaProjection = ((MediaProjectionManager) context.getSystemService(Context.MEDIA_PROJECTION_SERVICE)).getMediaProjection(Activity.RESULT_OK, mediaProjectionPermissionResultData);
        // Android 14 refuses a virtual display to a projection without a registered callback.
        mediaProjection.registerCallback(new MediaProjection.Callback() {}, null);
        WindowManager wm = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        DisplayMetrics dm = new DisplayMetrics();
        wm.getDefaultDisplay().getRealMetrics(dm);
        // Records at the display's real pixel size at 15 frames per second and asks for a key
        // frame every 15 seconds.
        setVideo(dm.widthPixels, dm.heightPixels, 15);
        keyFrameMs = 15 * 1000;
    }

    public void setVideoCodec(String name) {
        videoCodecName = name;
    }

    public void setKeyFrameMs(long value) {
        keyFrameMs = value;
    }

    /**
     * audioFrameMs is the duration of one frame passed to writeAudioData, so the caller's PCM
     * chunks must match it; AAC-LC is encoded at 96000 bits per second.
     */
    public void setAudio(int sampleRate, int channelCount, long frameMs) {
        audioFrameMs = frameMs;
        audioFormat = MediaFormat.createAudioFormat(MediaFormat.MIMETYPE_AUDIO_AAC, sampleRate, channelCount);
        audioFormat.setInteger(MediaFormat.KEY_AAC_PROFILE, MediaCodecInfo.CodecProfileLevel.AACObjectLC);
        audioFormat.setInteger(MediaFormat.KEY_BIT_RATE, 96000);
    }

    /**
     * audioInput and audioOutput are -1 when that source is off, otherwise the read offset into
     * its ring buffer. audioFrameSize is the number of bytes in 10 ms of 16-bit PCM.
     */
    private int audioInput = -1, audioOutput = -1, audioFrameSize, audioRingSize, audioEncodeFrameSize;
    /**
     * Number of unmixed bytes waiting in each raw track: index 0 is the recording (input), index 1
     * the playback (output).
     */
    private int[] audioRawOffset;
    private byte[][] audioRawTracks;
    private double audioGain;
    /**
     * Set by the mixing thread when audio lags video by more than alignInterval, and cleared by
     * onAudioAvailable once new audio arrives.
     */
    private boolean needAlign;
    private ByteBuffer audioMixedData;
    /**
     * Created only when both sources are on, or by alignByEmptyAudio; the mixing thread feeds one
     * queued frame to the encoder per loop pass.
     */
    private ArrayList<ByteBuffer> audioEncodeFrames;

    public void setAudio(int sampleRate, int channelCount, boolean input, boolean output) {
        if (input) audioInput = 0;
        if (output) audioOutput = 0;
        // Bytes per 10 ms frame: at 48000 Hz and 2 channels that is 48000 * 2 * 2 / 100 = 1920,
        // the ring holds 19200 bytes (100 ms) and an encoder frame is 3840 bytes (20 ms).
        audioFrameSize = sampleRate * channelCount * 2 / 100;
        audioRingSize = audioFrameSize * 10;
        audioEncodeFrameSize = audioFrameSize * 2;
        audioEncodeFrames = input && output ? new ArrayList<>() : null;
        // With both sources, mixing waits for a full second (1920 * 100 = 192000 bytes at 48 kHz
        // stereo) before encoding; with one source it encodes every two frames.
        int mixEncodeFrameSize = input && output ? audioFrameSize * 100 : audioEncodeFrameSize;
        audioMixedData = ByteBuffer.wrap(new byte[mixEncodeFrameSize]);
        audioRawTracks = new byte[][]{
                new byte[input ? mixEncodeFrameSize : 0],
                new byte[output ? mixEncodeFrameSize : 0]
        };
        audioRawOffset = new int[]{0, 0};
        // The 10 ms frame duration matches audioFrameSize above, so writeAudioData's frames
        // argument counts 10 ms frames.
        setAudio(sampleRate, channelCount, 10);
        // 12 dB works out to a linear factor of about 3.98, applied only to the recording track.
        setAudioGain(12/* dB */);
        setAlignInterval(3 * 1000 * 1000);
    }

    private String audioCodecName;

    public void setAudioCodec(String name) {
        audioCodecName = name;
    }

    public void setAudioGain(double value) {
        audioGain = value;
    }

    /**
     * @param gainDB number of decibels
     */
    public void setAudioGain(int gainDB) {
        // For example 6 dB gives 10^(6/20), about 2.0, and 0 dB gives 1.0, which onAudioAvailable
        // treats as no gain because it only applies values above 1.
        audioGain = Math.pow(10.0, gainDB / 20.0); // decibels to linear factor
    }

    private long alignInterval;

    /**
     * Zero or less turns off the audio-lag check in the mixing thread; setAudio's four-argument
     * form sets 3 seconds.
     */
    public void setAlignInterval(long microseconds) {
        alignInterval = microseconds;
    }

    public File getMuxFile() {
        return muxFile;
    }

    public long getPresentationSecond() {
        // Uses whichever clock is further ahead; 5400000 video microseconds with 5200000 audio
        // ones gives 5.
        return TimeUnit.MICROSECONDS.toSeconds(Math.max(nextPresentationTimestampUs, audioNextPresentationTimestampUs));
    }

    public void setCallback(Callback cb) {
        callback = cb;
    }

    public void start(String path) {
        try {
            if (videoFormat != null) {
                // The video encoder is started before the audio one, and each started encoder adds
                // one to muxCount, so the muxer waits for as many format-changed events as there
                // are encoders.
                videoEncoder = (videoCodecName != null ? MediaCodec.createByCodecName(videoCodecName) : createH264Encoder());
                log.trace("video encoder: " + videoEncoder.getName());
                MediaCodecInfo.CodecCapabilities capabilities = videoEncoder.getCodecInfo().getCapabilitiesForType(MediaFormat.MIMETYPE_VIDEO_AVC);
                // Returns 0 when the encoder offers neither YUV420 planar nor semi-planar, and
                // that case aborts start through the catch below.
                videoColor = selectSupportColorFormat(capabilities);
                if (videoColor == 0) throw new RuntimeException("no supported color format");
                videoFormat.setInteger(MediaFormat.KEY_COLOR_FORMAT, videoColor);
                setSupportHighProfile(capabilities, videoFormat);
                videoEncoder.configure(videoFormat, null, null, MediaCodec.CONFIGURE_FLAG_ENCODE);
                // This local copy shadows the field only for logging; the field keeps the
                // requested format.
                MediaFormat videoFormat = videoEncoder.getOutputFormat();
                log.trace("video format: " + videoFormat);
                videoEncoder.start();
                muxCount++;
            }
            if (audioFormat != null) {
                audioEncoder = (audioCodecName != null ? MediaCodec.createByCodecName(audioCodecName) : MediaCodec.createEncoderByType(MediaFormat.MIMETYPE_AUDIO_AAC));
                log.trace("audio encoder: " + audioEncoder.getName());
                audioEncoder.configure(audioFormat, null, null, MediaCodec.CONFIGURE_FLAG_ENCODE);
                MediaFormat audioFormat = audioEncoder.getOutputFormat();
                log.trace("audio format: " + audioFormat);
                audioEncoder.start();
                muxCount++;
            }

            File fileFull = new File(path);
            File fileDir = fileFull.getParentFile();
            // Creates the parent directories when missing and aborts start if they cannot be made.
            if (!fileDir.exists() && !fileDir.mkdirs()) throw new RuntimeException("parent cannot create");
            muxFile = fileFull;
            muxRunning = true;
            muxError = 0;

            // muxBefore is recreated for each file, so samples buffered for an earlier file never
            // reach this muxer.
            muxer = new MediaMuxer(path, MediaMuxer.OutputFormat.MUXER_OUTPUT_MPEG_4);
            muxBefore = new ArrayList<>();
            if (handler == null) {
                handlerThread = new HandlerThread("mp4-muxer");
                handlerThread.start();
                handler = new Handler(handlerThread.getLooper(), this);
            }

            // The drain thread starts before capture so encoded output is consumed as soon as
            // frames arrive.
            if (videoEncoder != null) {
                videoRunning = true;
                videoThread = createVideoThread();
                videoThread.start();
            }

            if (mediaProjection != null) {
                startCapture();
            }

            if (audioEncoder != null) {
                audioRunning = true;
                audioThread = createAudioThread();
                audioThread.start();
            }

            // audioMixedData is set only by the four-argument setAudio; without it audio must be
            // pushed through writeAudioData by the caller.
            if (audioMixedData != null) {
                startAudioMix();
            }

            log.trace("muxer start");
        } catch (Exception e) {
            log.trace("muxer start error", e);
            // stop releases whatever was created before the failure, so a half-started muxer
            // leaves no encoder or display behind.
            stop();
            // Told on the main thread once start has returned, so the caller already holds this
            // muxer when it handles the error.
            final Callback cb = callback;
            if (cb != null) new Handler(Looper.getMainLooper()).post(new Runnable() {
                @Override
                public void run() {
                    cb.onMuxError();
                }
            });
        }
    }

    @Override
    public boolean handleMessage(Message msg) {
        // Codes: 0 stop, 1 track added, -1 encoder error, 2 pause, 3 resume, 4 stop capture and
        // pad audio, 5 realign and restart capture, 6 roll to a new path.
        switch (msg.what) {
            case 0:
                stop();
                if (callback != null) callback.onMuxStop();
                return true;
            case 1:
                startMuxer();
                if (callback != null) callback.onMuxStart();
                return true;
            case -1:
                if (muxError == 0) {
                    // Later errors up to the next start are swallowed so the callback fires only
                    // once.
                    muxError = -1;
                    callback.onMuxError();
                }
                return true;
            case 2:
                pauseMuxer();
                return true;
            case 3:
                resumeMuxer();
                return true;
            case 4:
                // Sent by the mixing thread when audio lags: capture halts so video stops
                // advancing while silent frames are queued to catch audio up.
                stopCapture();
                alignByEmptyAudio();
                return true;
            case 5:
                // Sent once audio flows again: video's start time is rebased and capture restarts.
                alignVideoAndAudio();
                resumeCapture();
                return true;
            case 6:
                String path = (String) msg.obj;
                rollPath(path);
                return true;
        }
        return false;
    }

    private int videoTrack = -1, audioTrack = -1;

    /**
     * Called from the encoder drain threads; the track-added message is delayed 10 ms and
     * processed on the handler thread, where startMuxer counts it.
     */
    private int addTrack(MediaFormat mediaFormat) {
        int track;
        synchronized (muxBefore) {
            track = muxer.addTrack(mediaFormat);
        }
        handler.sendEmptyMessageDelayed(1, 10);
        return track;
    }

    private void startMuxer() {
        // With video and audio, muxCount starts at 2: the first message leaves 1 and the muxer
        // starts on the second.
        if (--muxCount == 0) {
            muxer.start();
            synchronized (muxBefore) {
                log.trace("muxer ready with " + muxBefore.size() + " frames");
                // Buffered samples are written in arrival order, so the muxer gets each track's
                // samples in the order its encoder produced them.
                if (muxBefore.size() > 0) {
                    for (int i = 0; i < muxBefore.size(); i++) {
                        Object[] object = muxBefore.get(i);
                        muxer.writeSampleData((int) object[0], (ByteBuffer) object[1], (MediaCodec.BufferInfo) object[2]);
                    }
                    muxBefore.clear();
                }
                // Set under the same lock as writeSampleBefore, so a drain thread either buffers a
                // sample before the flush or writes it directly afterwards.
                muxReady = true;
            }
        }
    }

    /**
     * The drain threads release the encoder buffer right after this returns, so a sample kept for
     * later must be copied.
     */
    private void writeSampleBefore(int track, ByteBuffer buffer, MediaCodec.BufferInfo buffInfo) {
        synchronized (muxBefore) {
            if (muxReady) {
                muxer.writeSampleData(track, buffer, buffInfo);
            } else {
                ByteBuffer copy = ByteBuffer.allocate(buffInfo.size);
                buffer.position(buffInfo.offset);
                buffer.limit(buffInfo.offset + buffInfo.size);
                copy.put(buffer);
                // The copy starts at 0, so the saved BufferInfo offset must be reset to match.
                buffInfo.offset = 0;
                muxBefore.add(new Object[]{track, copy, buffInfo});
                log.trace("muxer waiting with " + muxBefore.size() + " frames");
                // Once 100 samples pile up before the muxer starts, a stop message is sent;
                // muxBefore is its payload so rollPath can remove just these messages.
                if (muxBefore.size() >= 100) handler.sendMessage(Message.obtain(handler, 0, muxBefore));
            }
        }
    }

    /**
     * Asks the encoder for a sync frame as soon as it can; encoders that are already released
     * throw IllegalStateException, which is only logged.
     */
    public void requestKeyFrame() {
        if (videoEncoder != null) {
            try {
                Bundle params = new Bundle();
                params.putInt(MediaCodec.PARAMETER_KEY_REQUEST_SYNC_FRAME, 0);
                videoEncoder.setParameters(params);
            } catch (IllegalStateException ise) {
                log.trace("requestKeyFrame failed", ise);
            }
        }
    }

    /**
     * Runs on the handler thread from onImageAvailable. data is an RGBA image with row stride in
     * bytes; timeMs is wall-clock time and is used only to keep the timestamp from lagging real
     * time.
     */
    public void writeVideoData(ByteBuffer data, int stride, long timeMs) {
        if (videoEncoder != null) {
            int inputBufferId;
            try {
                inputBufferId = videoEncoder.dequeueInputBuffer(0);
            } catch (Exception e) {
                log.trace("dequeueInputBuffer failed", e);
                if (callback != null) handler.sendEmptyMessage(-1);
                return;
            }
            // A zero timeout makes dequeueInputBuffer return -1 at once when the encoder is busy;
            // the frame is dropped without advancing the video clock.
            if (inputBufferId == -1) {
                log.trace("Dropped frame, no input buffers available");
                return;
            }
            ByteBuffer inputBuffer;
            try {
                inputBuffer = videoEncoder.getInputBuffers()[inputBufferId];
            } catch (Exception e) {
                log.trace("getInputBuffers failed", e);
                if (callback != null) handler.sendEmptyMessage(-1);
                return;
            }
            // Chroma planes are half size rounded up, so a width of 1081 gives 541 chroma columns.
            int chromaHeight = (videoHeight + 1) / 2;
            int chromaWidth = (videoWidth + 1) / 2;

            // 0x13 is COLOR_FormatYUV420Planar: three separate planes Y, U, V; the other case
            // selectSupportColorFormat can pick is semi-planar, with interleaved U and V.
            if (videoColor == 0x00000013) {
                // 19 planar yuv
                int y = 0;
                int u = y + videoWidth * videoHeight;
                int v = u + chromaWidth * chromaHeight;

                inputBuffer.position(y);
                inputBuffer.limit(u);
                ByteBuffer clippedY = inputBuffer.slice();

                inputBuffer.position(u);
                inputBuffer.limit(u + chromaWidth * chromaHeight);
                ByteBuffer clippedU = inputBuffer.slice();

                inputBuffer.position(v);
                inputBuffer.limit(v + chromaWidth * chromaHeight);
                ByteBuffer clippedV = inputBuffer.slice();

                encodeYUV420P(
                        data, stride,
                        clippedY, clippedU, clippedV,
                        videoWidth, videoHeight);
            } else {
                // 21 planar semi-yuv
                encodeYUV420SP(
                        data, stride,
                        inputBuffer,
                        videoWidth, videoHeight);
            }

            // For 1080 by 1920 this is 2073600 luma bytes plus 2 * 540 * 960 = 1036800 chroma
            // bytes, 3110400 in all.
            int bytes = (videoWidth * videoHeight) + (2 * chromaWidth * chromaHeight);

            // At 15 frames per second each frame lasts 1000000 / 15 = 66666 microseconds.
            long durationUs = TimeUnit.SECONDS.toMicros(1) / videoRate;
            long pts = nextPresentationTimestampUs;
            nextPresentationTimestampUs += durationUs;

            // The first frame anchors wall-clock time; alignVideoAndAudio later rebases this
            // anchor after a pause or gap.
            if (firstPresentationTimestamp == 0) {
                firstPresentationTimestamp = timeMs;
            }
            long nowPtsUs = TimeUnit.MILLISECONDS.toMicros(timeMs - firstPresentationTimestamp);
            // Skips whole frame slots until pts catches up with real time: with pts 0 and 200 ms
            // elapsed, pts steps 66666, 133332, 199998 and ends at 266664, leaving the clock at
            // 333330.
            while (nowPtsUs > pts) {
                pts += durationUs;
                nextPresentationTimestampUs += durationUs;
            }

            try {
                videoEncoder.queueInputBuffer(inputBufferId, 0, bytes, pts, 0);
            } catch (Exception e) {
                log.trace("queueInputBuffer failed", e);
                if (callback != null) handler.sendEmptyMessage(-1);
            }
        }
    }

    private void deliverEncodedImage() {
        MediaCodec.BufferInfo buffInfo;
        int index = -1;
        try {
            buffInfo = new MediaCodec.BufferInfo();
            // The 100 ms timeout lets the drain loop wake up to notice videoRunning turning false.
            index = videoEncoder.dequeueOutputBuffer(buffInfo, 100000);
            if (index < 0) {
                if (index == MediaCodec.INFO_OUTPUT_FORMAT_CHANGED) {
                    // 通知混合器开始
                    MediaFormat mediaFormat = videoEncoder.getOutputFormat();
                    // The output format is only known after the encoder emits it, which is why the
                    // muxer start waits for this event.
                    videoTrack = addTrack(mediaFormat);
                    log.trace("video track: " + videoTrack + ", " + mediaFormat);
                }
                return;
            }
            if ((buffInfo.flags & MediaCodec.BUFFER_FLAG_CODEC_CONFIG) != 0) {
                log.trace("Config frame generated");
            }
            if ((buffInfo.flags & MediaCodec.BUFFER_FLAG_KEY_FRAME) != 0) {
                log.trace("Sync frame generated");
            }
            // Output that arrives before the track is added is dropped; the buffer is still
            // released below.
            if (videoTrack != -1) {
                ByteBuffer buffer = videoEncoder.getOutputBuffers()[index];
                if (muxReady) {
                    muxer.writeSampleData(videoTrack, buffer, buffInfo);
                } else {
                    writeSampleBefore(videoTrack, buffer, buffInfo);
                }
            }
        } catch (Exception e) {
            log.trace("deliverOutput failed", e);
        }
        // The buffer is released even when writing failed, so the encoder does not run out of
        // output buffers.
        if (index >= 0) {
            try {
                videoEncoder.releaseOutputBuffer(index, false /* render */);
            } catch (Exception e) {
                log.trace("releaseOutputBuffer failed", e);
            }
        }
    }

    /**
     * Drains until videoRunning goes false; stop and rollPath join it before releasing the
     * encoder.
     */
    private Thread createVideoThread() {
        return new Thread() {
            @Override
            public void run() {
                while (videoRunning) deliverEncodedImage();
            }
        };
    }

    private void startCapture() {
        // RGBA_8888 gives 4 bytes per pixel, matching the converters, and up to 3 images can be
        // held at once.
        imageReader = ImageReader.newInstance(videoWidth, videoHeight, PixelFormat.RGBA_8888, 3);
        Surface surface = imageReader.getSurface();
        // Frames are delivered on the handler thread, so conversion and encoder input happen
        // there, in turn with the lifecycle messages.
        imageReader.setOnImageAvailableListener(this, handler);
        virtualDisplay = mediaProjection.createVirtualDisplay(
                "MP4Muxer",
                videoWidth,
                videoHeight,
                400, 3,
                surface,
                new VirtualDisplay.Callback() {
                    @Override
                    public void onPaused() {
                        super.onPaused();
                        log.trace("virtual display paused");
                    }

                    @Override
                    public void onResumed() {
                        super.onResumed();
                        log.trace("virtual display resumed");
                    }

                    @Override
                    public void onStopped() {
                        super.onStopped();
                        log.trace("virtual display stopped");
                    }
                },
                handler);
    }

    /**
     * Releases the display before the reader so no frame is produced into a closed surface.
     */
    private void stopCapture() {
        if (virtualDisplay != null) {
            virtualDisplay.release();
            virtualDisplay = null;
        }
        if (imageReader != null) {
            imageReader.close();
            imageReader = null;
        }
    }

    /**
     * Used after pause and after an audio gap; capture never restarts once stop has cleared the
     * projection.
     */
    private void resumeCapture() {
        if (mediaProjection != null) {
            startCapture();
        }
    }

    @Override
    public void onImageAvailable(ImageReader reader) {
        try {
            // Only the newest image is taken, so frames that piled up while the thread was busy
            // are skipped.
            Image image = imageReader.acquireLatestImage();
            if (image == null || image.getPlanes() == null || image.getPlanes()[0].getBuffer() == null) {
                return;
            }

            long timeMs = System.currentTimeMillis();
            // Throttles to the configured rate: at 15 fps frames closer than 1000 / 15 = 66 ms to
            // the last accepted one are closed unused.
            if (timeMs - lastTime < 1000 / videoRate) {
                image.close();
                return;
            }
            // The first pass only records the time; later passes request a key frame every
            // keyFrameMs, e.g. every 15 seconds for a screencast.
            if (keyFrameMs > 0 && (timeMs - lastKeyFrame) >= keyFrameMs) {
                if (lastKeyFrame != 0) requestKeyFrame();
                lastKeyFrame = timeMs;
            }
            lastTime = timeMs;

            Image.Plane[] planes = image.getPlanes();
            ByteBuffer rgbaBuffer = planes[0].getBuffer();
            int rgbaStride = planes[0].getRowStride();

            // The row stride can be larger than width * 4, which is why it is passed to the
            // converters.
            writeVideoData(rgbaBuffer, rgbaStride, timeMs);

            image.close();
        } catch (Exception e) {
            log.trace("image reader error", e);
        }
    }

    private long audioFrameMs, audioNextPresentationTimestampUs;

    /**
     * frames is the number of audioFrameMs units in data: 3840 bytes at 1920 bytes per frame gives
     * 2 frames, or 20 ms of clock advance.
     */
    public void writeAudioData(ByteBuffer data, int frames) {
        if (audioEncoder != null) {
            long durationUs = TimeUnit.MILLISECONDS.toMicros(audioFrameMs);
            long pts = audioNextPresentationTimestampUs;
            // The audio clock advances before the encoder is asked for a buffer, so a dropped
            // chunk still moves the clock.
            audioNextPresentationTimestampUs += (durationUs * frames);
            int inputBufferId;
            try {
                inputBufferId = audioEncoder.dequeueInputBuffer(0);
            } catch (Exception e) {
                log.trace("dequeueInputBuffer failed", e);
                if (callback != null) handler.sendEmptyMessage(-1);
                return;
            }
            if (inputBufferId == -1) {
                log.trace("Dropped frame, no input buffers available");
                return;
            }
            ByteBuffer inputBuffers;
            try {
                inputBuffers = audioEncoder.getInputBuffers()[inputBufferId];
            } catch (Exception e) {
                log.trace("getInputBuffers failed", e);
                if (callback != null) handler.sendEmptyMessage(-1);
                return;
            }
            int size = data.remaining();
            // Copies all remaining bytes of data into the encoder buffer and leaves data's
            // position at its limit.
            inputBuffers.put(data);
            try {
                audioEncoder.queueInputBuffer(inputBufferId, 0, size, pts, 0);
            } catch (Exception e) {
                log.trace("queueInputBuffer failed", e);
                if (callback != null) handler.sendEmptyMessage(-1);
            }
        }
    }

    /**
     * Same drain pattern as deliverEncodedImage, for the AAC encoder and the audio track.
     */
    private void deliverEncodedFrame() {
        MediaCodec.BufferInfo buffInfo;
        int index = -1;
        try {
            buffInfo = new MediaCodec.BufferInfo();
            index = audioEncoder.dequeueOutputBuffer(buffInfo, 100000);
            if (index < 0) {
                if (index == MediaCodec.INFO_OUTPUT_FORMAT_CHANGED) {
                    // 通知混合器开始
                    MediaFormat mediaFormat = audioEncoder.getOutputFormat();
                    audioTrack = addTrack(mediaFormat);
                    log.trace("audio track: " + audioTrack + ", " + mediaFormat);
                }
                return;
            }
            if ((buffInfo.flags & MediaCodec.BUFFER_FLAG_CODEC_CONFIG) != 0) {
                log.trace("Config frame generated");
            }
            if (audioTrack != -1) {
                ByteBuffer buffer = audioEncoder.getOutputBuffers()[index];
                if (muxReady) {
                    muxer.writeSampleData(audioTrack, buffer, buffInfo);
                } else {
                    writeSampleBefore(audioTrack, buffer, buffInfo);
                }
            }
        } catch (Exception e) {
            log.trace("deliverOutput failed", e);
        }
        if (index >= 0) {
            try {
                audioEncoder.releaseOutputBuffer(index, false /* render */);
            } catch (Exception e) {
                log.trace("releaseOutputBuffer failed", e);
            }
        }
    }

    private Thread createAudioThread() {
        return new Thread() {
            @Override
            public void run() {
                while (audioRunning) deliverEncodedFrame();
            }
        };
    }

    /**
     * Runs until the audio drain stops or the muxer is paused or stopped; pause, rollPath and stop
     * join this thread before touching the shared buffers.
     */
    private void startAudioMix() {
        mixedThread = new Thread() {
            @Override
            public void run() {
                try {
                    // New ring buffers are created on each mixer start; the loop treats each
                    // buffer's position as the write cursor and audioInput or audioOutput as its
                    // own read cursor.
                    if (audioInput != -1)
                        WebRtcAudioRecord.COPY_BUFFER = ByteBuffer.wrap(new byte[audioRingSize]);
                    if (audioOutput != -1)
                        WebRtcAudioTrack.COPY_BUFFER = ByteBuffer.wrap(new byte[audioRingSize]);
                    while (audioRunning && muxRunning) {
                        while (onAudioAvailable()) ;
                        // Only one queued frame is encoded per pass, at most one every
                        // audioFrameMs.
                        if (audioEncodeFrames != null && audioEncodeFrames.size() > 0) {
                            ByteBuffer encodeFrame = audioEncodeFrames.remove(0);
                            encodeFrame.rewind();
                            writeAudioData(encodeFrame, encodeFrame.remaining() / audioFrameSize);
                        } else //noinspection ConstantConditions
                            if (alignInterval > 0 && nextPresentationTimestampUs != 0 && (nextPresentationTimestampUs - audioNextPresentationTimestampUs) > alignInterval && !needAlign) {
                                needAlign = true;
                                log.trace("audio has been dropped in " + TimeUnit.MICROSECONDS.toMillis(nextPresentationTimestampUs - audioNextPresentationTimestampUs) + "ms");
                                // Read cursors, ring positions and raw fill levels all go back to
                                // zero so stale audio is not mixed after the gap.
                                if (audioInput != -1) {
                                    audioInput = 0;
                                    synchronized (WebRtcAudioRecord.COPY_BUFFER) {
                                        WebRtcAudioRecord.COPY_BUFFER.rewind();
                                    }
                                }
                                if (audioOutput != -1) {
                                    audioOutput = 0;
                                    synchronized (WebRtcAudioTrack.COPY_BUFFER) {
                                        WebRtcAudioTrack.COPY_BUFFER.rewind();
                                    }
                                }
                                if (audioRawOffset != null) {
                                    audioRawOffset[0] = 0;
                                    audioRawOffset[1] = 0;
                                }
                                // The handler stops capture and queues silent frames; needAlign
                                // keeps this branch from firing again until audio returns.
                                handler.sendEmptyMessage(4);
                            }
                        // Sleeping one frame duration roughly matches the rate at which the rings
                        // fill.
                        Thread.sleep(audioFrameMs);
                    }
                } catch (Exception e) {
                    log.trace("audio mix failed", e);
                }
            }
        };
        mixedThread.start();
    }

    /**
     * @param inArr   input array of pcm bytes
     * @param inSize  number of bytes to consider
     * @param gain    real number gain
     */
    private void gainAudio(byte[] inArr, int inSize, double gain){
        int sc;
        short valInShort;
        short valOutShort;
        double weighted;
        for (sc = 0; sc < inSize; sc += 2) {
            // Samples are 16-bit little-endian: low byte first, high byte sign-extended through
            // the short cast.
            valInShort = (short) ((inArr[sc] & 0xff) | ((inArr[sc + 1] & 0xff) << 8));
            weighted = (double) valInShort * gain;
            // Clips instead of wrapping: 10000 times a gain of 3.98 is 39800, stored as 32767.
            if (weighted < -32768.)
                valOutShort = -32768;
            else if (weighted > 32767.)
                valOutShort = 32767;
            else
                valOutShort = (short) weighted;
            inArr[sc] = (byte) (valOutShort & 0x00ff);
            inArr[sc + 1] = (byte) ((valOutShort & 0xff00) >> 8);
        }
    }

    /**
     * @param inArr   input array of pcm bytes
     * @param outArr  output array of pcm bytes
     * @param mixArr  mixed output array of pcm bytes
     * @param mixSize number of pcm bytes to mix
     */
    private void mixAudio(byte[] inArr, byte[] outArr, byte[] mixArr, int mixSize){
        // mixArr can be the same array as neither input; inArr and outArr must hold at least
        // mixSize bytes.
        int sc;
        short valInShort, valOutShort;
        double weighted, absSumVal;
        for (sc = 0; sc < mixSize; sc += 2) {
            valInShort = (short) ((inArr[sc] & 0xff) | ((inArr[sc + 1] & 0xff) << 8));
            valOutShort = (short) ((outArr[sc] & 0xff) | ((outArr[sc + 1] & 0xff) << 8));
            // Each sample is weighted by its own magnitude, so the louder source dominates: in
            // 1000 and out -500 give (1000000 - 250000) / 1500 = 500.
            weighted = valInShort * valInShort * Math.signum(valInShort) + valOutShort * valOutShort * Math.signum(valOutShort);
            absSumVal = Math.abs(valInShort) + Math.abs(valOutShort);
            // Two silent samples would divide by zero, so the result is set to 0 directly.
            if (absSumVal == 0)
                valOutShort = 0;
            else
                valOutShort = (short) (weighted / absSumVal);
            mixArr[sc] = (byte) (valOutShort & 0x00ff);
            mixArr[sc + 1] = (byte) ((valOutShort & 0xff00) >> 8);
        }
    }

    private boolean onAudioAvailable() {
        int inputLength = 0, outputLength = 0;
        boolean readAgain = false;
        if (audioInput != -1) {
            synchronized (WebRtcAudioRecord.COPY_BUFFER) {
                // Data is available when the writer's position differs from the read cursor;
                // exactly one 10 ms frame is copied per call.
                inputLength = WebRtcAudioRecord.COPY_BUFFER.position() != audioInput ? audioFrameSize : 0;
                if (inputLength > 0) {
                    // Wraps the read cursor at the end of the ring, e.g. at 19200 bytes for 48 kHz
                    // stereo.
                    if (audioInput == WebRtcAudioRecord.COPY_BUFFER.capacity()) audioInput = 0;
                    System.arraycopy(WebRtcAudioRecord.COPY_BUFFER.array(), audioInput, audioRawTracks[0], audioRawOffset[0], audioFrameSize);
                    audioInput += inputLength;
                    // Tells the caller to loop again while the writer is still ahead.
                    readAgain = WebRtcAudioRecord.COPY_BUFFER.position() != audioInput;
                    audioRawOffset[0] += audioFrameSize;
                }
            }
        }
        if (audioOutput != -1) {
            synchronized (WebRtcAudioTrack.COPY_BUFFER) {
                outputLength = WebRtcAudioTrack.COPY_BUFFER.position() != audioOutput ? audioFrameSize : 0;
                if (outputLength > 0) {
                    if (audioOutput == WebRtcAudioTrack.COPY_BUFFER.capacity()) audioOutput = 0;
                    System.arraycopy(WebRtcAudioTrack.COPY_BUFFER.array(), audioOutput, audioRawTracks[1], audioRawOffset[1], audioFrameSize);
                    audioOutput += outputLength;
                    readAgain = readAgain || WebRtcAudioTrack.COPY_BUFFER.position() != audioOutput;
                    audioRawOffset[1] += audioFrameSize;
                }
            }
        }
        if (inputLength > 0 || outputLength > 0) {
            // The first audio after a gap sends the realign-and-resume message.
            if (needAlign) {
                needAlign = false;
                handler.sendEmptyMessage(5);
            }
            int encodeLength, encodeOffset = 0, encodeSize = Math.max(audioRawOffset[0], audioRawOffset[1]);
            // Nothing is encoded until one track fills the mix buffer: 192000 bytes with two
            // sources, or two frames with one.
            if (encodeSize >= audioMixedData.capacity()) {
                // Only playback has data, so it is encoded as is, with no gain.
                if (audioRawOffset[0] == 0) {
                    System.arraycopy(audioRawTracks[1], 0, audioMixedData.array(), 0, encodeSize);
                    audioRawOffset[1] = 0;
                } else if (audioRawOffset[1] == 0) {
                    System.arraycopy(audioRawTracks[0], 0, audioMixedData.array(), 0, encodeSize);
                    audioRawOffset[0] = 0;
                    if (audioGain > 1) gainAudio(audioMixedData.array(), encodeSize, audioGain);
                } else {
                    // Mixes as many bytes as both tracks have; the longer track's extra bytes are
                    // moved to the front below and kept for the next round.
                    int mixSize = Math.min(audioRawOffset[0], audioRawOffset[1]);
                    if (audioGain > 1) gainAudio(audioRawTracks[0], mixSize, audioGain);
                    mixAudio(audioRawTracks[0], audioRawTracks[1], audioMixedData.array(), mixSize);
                    encodeSize = mixSize;
                    audioRawOffset[0] -= mixSize;
                    audioRawOffset[1] -= mixSize;
                    if (audioRawOffset[0] > 0) { // left
                        System.arraycopy(audioRawTracks[0], mixSize, audioRawTracks[0], 0, audioRawOffset[0]);
                    }
                    if (audioRawOffset[1] > 0) { // left
                        System.arraycopy(audioRawTracks[1], mixSize, audioRawTracks[1], 0, audioRawOffset[1]);
                    }
                }
                // Splits the mixed bytes into encoder frames of audioEncodeFrameSize, the last one
                // possibly shorter.
                while (encodeOffset < encodeSize) {
                    encodeLength = Math.min(audioEncodeFrameSize, encodeSize - encodeOffset);
                    audioMixedData.position(encodeOffset);
                    audioMixedData.limit(encodeOffset + encodeLength);
                    // With one source the chunk goes straight to the encoder; with two it is
                    // copied into the queue the mixing thread drains one per pass.
                    if (audioEncodeFrames == null) {
                        writeAudioData(audioMixedData, encodeLength / audioFrameSize);
                    } else {
                        ByteBuffer encodeFrame = ByteBuffer.allocate(encodeLength);
                        encodeFrame.put(audioMixedData);
                        audioEncodeFrames.add(encodeFrame);
                    }
                    encodeOffset += encodeLength;
                }
            }
        } else readAgain = false;
        // Returns false when neither ring had data, which ends the drain loop in the mixing
        // thread.
        return readAgain;
    }

    /**
     * Capture and mixing stop but the encoders and muxer stay open, so resume continues the same
     * file.
     */
    private void pauseMuxer() {
        try {
            muxRunning = false;
            stopCapture();
            if (mixedThread != null) {
                // Waits at most 5 seconds; a mixing thread still running after that is only
                // logged.
                if (!ThreadUtils.joinUninterruptibly(mixedThread, 5000)) {
                    log.trace("Audio mixer release timeout");
                }
                mixedThread = null;
            }
            if (audioEncodeFrames != null) {
                audioEncodeFrames.clear();
            }
            // Dropping the copy buffers lets the next startAudioMix create fresh ones.
            if (audioInput != -1) {
                WebRtcAudioRecord.COPY_BUFFER = null;
            }
            if (audioOutput != -1) {
                WebRtcAudioTrack.COPY_BUFFER = null;
            }
            log.trace("muxer pause");
        } catch (Exception e) {
            log.trace("muxer pause error", e);
        }
    }

    /**
     * Handled on the handler thread; it does nothing after release.
     */
    public void pause() {
        if (handler != null) handler.sendEmptyMessage(2);
    }

    /**
     * Realigns before capture restarts so the next video frame continues from the current video
     * clock.
     */
    private void resumeMuxer() {
        try {
            muxRunning = true;
            alignVideoAndAudio();
            resumeCapture();
            // Read cursors restart at zero because startAudioMix creates new ring buffers.
            if (audioInput != -1) {
                audioInput = 0;
            }
            if (audioOutput != -1) {
                audioOutput = 0;
            }
            if (audioRawOffset != null) {
                audioRawOffset[0] = 0;
                audioRawOffset[1] = 0;
            }
            if (audioMixedData != null) {
                startAudioMix();
            }
            log.trace("muxer resume");
        } catch (Exception e) {
            log.trace("muxer resume error", e);
        }
    }

    public void resume() {
        if (handler != null) handler.sendEmptyMessage(3);
    }

    /**
     * Also true while waiting for audio to catch up after a gap, when capture is stopped.
     */
    public boolean isPaused() {
        return !muxRunning || needAlign;
    }

    /**
     * Positive when video is ahead of audio, in microseconds.
     */
    public long diffVideoAndAudio() {
        return nextPresentationTimestampUs - audioNextPresentationTimestampUs;
    }

    /**
     * Rebases the wall-clock anchor so the current time maps to the current video clock: with the
     * clock at 10000000 us the anchor becomes now minus 10000 ms. Audio is then stepped forward by
     * whole frames until it is not behind video.
     */
    public void alignVideoAndAudio() {
        if (firstPresentationTimestamp != 0) {
            long currentTime = System.currentTimeMillis();
            firstPresentationTimestamp = currentTime - TimeUnit.MICROSECONDS.toMillis(nextPresentationTimestampUs);
            if (audioNextPresentationTimestampUs != 0) {
                long audioDurationUs = TimeUnit.MILLISECONDS.toMicros(audioFrameMs);
                while (audioNextPresentationTimestampUs < nextPresentationTimestampUs) {
                    audioNextPresentationTimestampUs += audioDurationUs;
                }
            }
        }
    }

    /**
     * Queues zero-filled frames, one per audioFrameMs, until audio would reach video: audio
     * 4000000 and video 4035000 with 10 ms frames gives 4 silent frames.
     */
    public void alignByEmptyAudio() {
        if (audioNextPresentationTimestampUs != 0 && audioNextPresentationTimestampUs < nextPresentationTimestampUs) {
            // Creates the queue when only one source is on, so the mixing thread encodes these
            // frames.
            if (audioEncodeFrames == null) {
                audioEncodeFrames = new ArrayList<>();
            }
            long timestamp = audioNextPresentationTimestampUs;
            long audioDurationUs = TimeUnit.MILLISECONDS.toMicros(audioFrameMs);
            while (timestamp < nextPresentationTimestampUs) {
                timestamp += audioDurationUs;
                ByteBuffer encodeFrame = ByteBuffer.allocate(audioFrameSize);
                audioEncodeFrames.add(encodeFrame);
            }
            log.trace("audio has been aligned in " + TimeUnit.MICROSECONDS.toMillis(timestamp - audioNextPresentationTimestampUs) + "ms");
        }
    }

    /**
     * Closes the current file and starts a new one at path, keeping the same MediaProjection and
     * handler thread. All timestamps and track state reset to zero. Stale track-added, error,
     * alignment and buffer-limit stop messages are dropped so they do not hit the new muxer.
     */
    private void rollPath(String path) {
        try {
            // Joining the drain thread before releasing the encoder keeps it from dequeuing from a
            // released codec.
            if (videoThread != null) {
                videoRunning = false;
                if (!ThreadUtils.joinUninterruptibly(videoThread, 5000)) log.trace("Media encoder release timeout");
                videoThread = null;
            }
            if (videoEncoder != null) {
                videoEncoder.release();
                videoEncoder = null;
            }

            if (virtualDisplay != null) {
                virtualDisplay.release();
                virtualDisplay = null;
            }
            if (imageReader != null) {
                imageReader.close();
                imageReader = null;
            }


            if (audioThread != null) {
                audioRunning = false;
                if (!ThreadUtils.joinUninterruptibly(audioThread, 5000)) {
                    log.trace("Media encoder release timeout");
                }
                audioThread = null;
            }
            if (mixedThread != null) {
                if (!ThreadUtils.joinUninterruptibly(mixedThread, 5000)) {
                    log.trace("Audio mixer release timeout");
                }
                mixedThread = null;
            }
            if (audioRawOffset != null) {
                audioRawOffset[0] = 0;
                audioRawOffset[1] = 0;
            }
            if (audioEncodeFrames != null) {
                audioEncodeFrames.clear();
            }
            if (audioInput != -1) {
                audioInput = 0;
                WebRtcAudioRecord.COPY_BUFFER = null;
            }
            if (audioOutput != -1) {
                audioOutput = 0;
                WebRtcAudioTrack.COPY_BUFFER = null;
            }
            if (audioEncoder != null) {
                audioEncoder.release();
                audioEncoder = null;
            }


            if (muxer != null) {
                muxer.release();
                muxer = null;
            }
            // Drops pending messages meant for the old file: track-added, error, alignment, and
            // stop messages whose payload is the old muxBefore list.
            handler.removeMessages(1);
            handler.removeMessages(-1);
            handler.removeMessages(4);
            handler.removeMessages(5);
            // Matches only stop messages whose payload is muxBefore, so a stop posted by release
            // stays queued.
            handler.removeMessages(0, muxBefore);
            log.trace("muxer roll");
            // Every timestamp and track field is zeroed so the new file starts at time zero and
            // counts its tracks again.
            firstPresentationTimestamp = 0;
            nextPresentationTimestampUs = 0;
            lastTime = 0;
            lastKeyFrame = 0;
            audioNextPresentationTimestampUs = 0;
            videoTrack = -1;
            audioTrack = -1;
            muxCount = 0;
            muxReady = false;
            // Runs on the handler thread; start reuses the handler and, because the projection was
            // kept, creates a new virtual display.
            start(path);
        } catch (Exception e) {
            log.trace("muxer roll error", e);
        }
    }

    /**
     * The path is passed as the message payload and read back as a String in handleMessage.
     */
    public void roll(String path) {
        if (handler != null) handler.sendMessage(Message.obtain(handler, 6, path));
    }

    /**
     * Releases in dependency order: drain threads before their encoders, display before reader,
     * and the muxer last after all writers have stopped.
     */
    private void stop() {
        try {
            if (videoThread != null) {
                videoRunning = false;
                if (!ThreadUtils.joinUninterruptibly(videoThread, 5000)) log.trace("Media encoder release timeout");
                videoThread = null;
            }
            if (videoEncoder != null) {
                videoEncoder.release();
                videoEncoder = null;
            }

            if (virtualDisplay != null) {
                virtualDisplay.release();
                virtualDisplay = null;
            }
            if (imageReader != null) {
                imageReader.close();
                imageReader = null;
            }
            // Stopping the projection ends screen capture for good; a new one needs another
            // setScreencast.
            if (mediaProjection != null) {
                mediaProjection.stop();
                mediaProjection = null;
            }

            if (audioThread != null) {
                audioRunning = false;
                if (!ThreadUtils.joinUninterruptibly(audioThread, 5000)) log.trace("Media encoder release timeout");
                audioThread = null;
            }
            if (mixedThread != null) {
                if (!ThreadUtils.joinUninterruptibly(mixedThread, 5000)) log.trace("Audio mixer release timeout");
                mixedThread = null;
            }
            // Clearing these makes any later start skip the mixing thread until setAudio is called
            // again.
            if (audioMixedData != null) {
                audioMixedData = null;
                audioRawTracks = null;
                audioEncodeFrames = null;
            }
            if (audioInput != -1) {
                WebRtcAudioRecord.COPY_BUFFER = null;
            }
            if (audioOutput != -1) {
                WebRtcAudioTrack.COPY_BUFFER = null;
            }
            if (audioEncoder != null) {
                audioEncoder.release();
                audioEncoder = null;
            }


            if (muxer != null) {
                muxer.release();
                muxer = null;
            }
            log.trace("muxer stop");
        } catch (Exception e) {
            log.trace("muxer stop error", e);
        }
    }

    /**
     * quitSafely lets already queued messages, including this stop, run before the looper exits.
     */
    public void release() {
        if (handler != null) {
            handler.sendEmptyMessage(0);
            handlerThread.quitSafely();
            handlerThread = null;
            handler = null;
        }
    }

    /**
     * Returns the first AVC encoder in the codec list whose name does not start with the given
     * prefix, and falls back to the platform's default AVC encoder when none qualifies.
     */
    public static MediaCodec createH264Encoder() throws Exception {
        for (int i = 0; i < MediaCodecList.getCodecCount(); i++) {
            MediaCodecInfo info = MediaCodecList.getCodecInfoAt(i);
            if (!info.isEncoder()) continue;
            String[] types = info.getSupportedTypes();
            for (String type : types) {
                if (MediaFormat.MIMETYPE_VIDEO_AVC.equals(type) && !info.getName().startsWith("OMX.hisi")) {
                    return MediaCodec.createByCodecName(info.getName());
                }
            }
        }
        return MediaCodec.createEncoderByType(MediaFormat.MIMETYPE_VIDEO_AVC);
    }

    /**
     * Prefers planar over semi-planar when both are offered, and returns 0 when neither is.
     */
    public static int selectSupportColorFormat(MediaCodecInfo.CodecCapabilities capabilities) {
        HashSet<Integer> colorFormats = new HashSet<>();
        for (int colorFormat : capabilities.colorFormats) {
            colorFormats.add(colorFormat);
        }
        if (colorFormats.contains(MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420Planar)) {
            return MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420Planar;
        } else if (colorFormats.contains(MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420SemiPlanar)) {
            return MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420SemiPlanar;
        }
        return 0;
    }

    /**
     * Every matching entry overwrites the profile and level, so the last High-profile entry at
     * level 3 or above wins; without one the format is left unchanged.
     */
    public static void setSupportHighProfile(MediaCodecInfo.CodecCapabilities capabilities, MediaFormat mediaFormat) {
        for (MediaCodecInfo.CodecProfileLevel profileLevel : capabilities.profileLevels) {
            if (profileLevel.profile == MediaCodecInfo.CodecProfileLevel.AVCProfileHigh && profileLevel.level >= MediaCodecInfo.CodecProfileLevel.AVCLevel3 && mediaFormat != null) {
                mediaFormat.setInteger(MediaFormat.KEY_PROFILE, profileLevel.profile);
                mediaFormat.setInteger(MediaFormat.KEY_LEVEL, profileLevel.level);
            }
        }
    }

    /**
     * Encode a YUV420P image from a given RGBA byte buffer into the provided Y, U and V planes.
     */
    public static void encodeYUV420P(ByteBuffer rgba, int stride, ByteBuffer dstY, ByteBuffer dstU, ByteBuffer dstV, int width, int height) {
        int startX = 0;
        int startY = 0;

        int p_img;

        byte y_val, u_val, v_val;
        int r, g, b;
        // A stride of 0 means tightly packed rows of width * 4 bytes.
        int row_bytes = (stride == 0) ? width * 4 : stride;
        // Height is rounded down to even, so 1081 rows become 1080 and the last row is not
        // converted.
        int _sh = height & (~1);
        for (int i = startY; i < _sh; i++) {
            p_img = i * row_bytes + startX * 4;
            for (int j = startX; j < width; j++) {
                r = rgba.get(p_img++) & 0xff;
                g = rgba.get(p_img++) & 0xff;
                b = rgba.get(p_img++) & 0xff;
                p_img++;
                // a is not used obviously
                y_val = (byte) ((30 * r + 59 * g + 11 * b) / 100);
                dstY.put(y_val);
            }
        }
        for (int i = startY; i < _sh; i += 2) {
            p_img = i * row_bytes + startX * 4;
            // Takes the top-left pixel of each 2 by 2 block: only even rows, and the extra 4-byte
            // step skips the odd column.
            for (int j = startX; j < width; j += 2) {
                r = rgba.get(p_img++) & 0xff;
                g = rgba.get(p_img++) & 0xff;
                b = rgba.get(p_img++) & 0xff;
                p_img++;
                p_img += 4;
                // The +12800 becomes the usual offset of 128 after dividing by 100, so grey input
                // gives U and V of 128.
                u_val = (byte) ((-17 * r - 33 * g + 50 * b + 12800) / 100);
                v_val = (byte) ((50 * r - 42 * g - 8 * b + 12800) / 100);
                dstU.put(u_val);
                dstV.put(v_val);
            }
        }
    }

    /**
     * Convert an image from a given RGBA byte buffer into a YUV420SP image byte buffer
     */
    public static void encodeYUV420SP(ByteBuffer rgba, int stride, ByteBuffer yuv420sp, int width, int height) {
        int startX = 0;
        int startY = 0;

        int p_img;

        byte y_val, u_val, v_val;
        int r, g, b;
        // Same stride and height rules as encodeYUV420P.
        int row_bytes = (stride == 0) ? width * 4 : stride;
        int _sh = height & (~1);
        for (int i = startY; i < _sh; i++) {
            p_img = i * row_bytes + startX * 4;
            for (int j = startX; j < width; j++) {
                r = rgba.get(p_img++) & 0xff;
                g = rgba.get(p_img++) & 0xff;
                b = rgba.get(p_img++) & 0xff;
                p_img++;
                // a is not used obviously
                y_val = (byte) ((30 * r + 59 * g + 11 * b) / 100);
                yuv420sp.put(y_val);
            }
        }
        // Writes the chroma as interleaved U then V pairs after the full luma plane, with the same
        // 2 by 2 sampling.
        for (int i = startY; i < _sh; i += 2) {
            p_img = i * row_bytes + startX * 4;
            for (int j = startX; j < width; j += 2) {
                r = rgba.get(p_img++) & 0xff;
                g = rgba.get(p_img++) & 0xff;
                b = rgba.get(p_img++) & 0xff;
                p_img++;
                p_img += 4;
                u_val = (byte) ((-17 * r - 33 * g + 50 * b + 12800) / 100);
                v_val = (byte) ((50 * r - 42 * g - 8 * b + 12800) / 100);
                yuv420sp.put(u_val);
                yuv420sp.put(v_val);
            }
        }
    }

}
