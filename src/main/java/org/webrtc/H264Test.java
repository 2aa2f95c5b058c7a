/*
 * Runs an H.264 encode and decode round trip on its own handler thread and reports counts and
 * timings. start posts MSG_INIT. prepare then creates a hardware encoder (unless noEncode is set)
 * and a MediaCodec decoder, schedules encoding at 20 frames per second and arms a finish timer.
 * Each encoded frame is counted, passed to onOutput and queued for decoding, and onDecodedFrame
 * counts the decoded ones. finish releases both codecs and reports the totals through onResult.
 * Subclasses supply frames, logging and sinks, and can feed their own encoded images through
 * decodeEncodedImage and deliverEncodedImage.
 */
package org.webrtc;

import android.media.MediaCodecInfo;
import android.media.MediaCodecList;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Message;
import android.os.SystemClock;

import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.util.concurrent.TimeUnit;

public abstract class H264Test implements VideoEncoder.Callback, VideoDecoder.Callback, Handler.Callback {
    private VideoEncoder videoEncoder;

    private VideoDecoder videoDecoder;

    private HandlerThread task;

    private Handler handler;

    private int width;

    private int height;

    /**
     * Also sets the length of the finish timer in prepare.
     */
    private int totalFrames;

    /**
     * Frames submitted to the encoder, while encodeResult counts encoded images received.
     */
    private int encodeIndex;

    private int encodeResult;

    private int decodeIndex;

    private int decodeResult;

    /**
     * Sum in ms of the time from each capture timestamp to its encoded output. finish divides it
     * by encodeResult to get an average.
     */
    private long encodeDuration;

    /**
     * Sum of the decodeTimeMs values reported by the decoder.
     */
    private long decodeDuration;

    /**
     * When true, no encoder is created and only images passed to decodeEncodedImage are decoded.
     */
    private boolean noEncode;

    public abstract void log(String msg);

    public abstract void log(String msg, Throwable ex);

    public abstract void onResult(int encodeExecuted, int encodeResult, long encodeDuration, int decodeExecuted, int decodeResult, long decodeDuration);

    public abstract void onOutput(org.webrtc.EncodedImage image);

    public abstract void onDeliver(org.webrtc.EncodedImage image);

    public abstract org.webrtc.VideoFrame getFrame(int width, int height);

    private void prepare() {
        log("prepare with " + width + "*" + height + "/" + totalFrames);
        try {
            VideoCodecInfo codecInfo = new VideoCodecInfo(VideoCodecMimeType.H264.name(), H264Utils.getDefaultH264Params(false));
            if (!noEncode) {
                HardwareVideoEncoderFactory encoderFactory = new HardwareVideoEncoderFactory(false, false);
                videoEncoder = encoderFactory.createEncoder(codecInfo);
                // On failure, one retry is made after setting the static H264_HW_NAME to the first
                // H.264 encoder from findEncoder, but only while that name is still null. The name
                // stays set for later runs.
                if (videoEncoder == null) {
                    boolean fail = true;
                    if (HardwareVideoEncoderFactory.H264_HW_NAME == null) {
                        MediaCodecInfo mci = findEncoder();
                        if (mci != null) {
                            HardwareVideoEncoderFactory.H264_HW_NAME = mci.getName();
                            videoEncoder = encoderFactory.createEncoder(codecInfo);
                            if (videoEncoder != null) {
                                fail = false;
                            }
                        }
                    }
                    if (fail) {
                        throw new RuntimeException("no h264 encoder");
                    }
                }
                log("encoder created " + videoEncoder.getImplementationName());
            }

            MediaCodecVideoDecoderFactory decoderFactory = new MediaCodecVideoDecoderFactory(null, null);
            videoDecoder = decoderFactory.createDecoder(codecInfo);
            if (videoDecoder == null) {
                throw new RuntimeException("no h264 decoder");
            }
            log("decoder created " + videoDecoder.getImplementationName());

            if (videoEncoder != null) {
                VideoEncoder.Settings encoderSettings =
                        new VideoEncoder.Settings(/*numberOfCores=*/ 0, width, height,
                                /*startBitrate=*/ 300, /*maxFramerate=*/ 60,
                                /*numberOfSimulcastStreams=*/ 0,
                                false //automaticResizeOn
                        );
                videoEncoder.initEncode(encoderSettings, this);
                log("encoder init");
            }

            VideoDecoder.Settings decoderSettings =
                    new VideoDecoder.Settings(/*numberOfCores=*/0, width, height);
            videoDecoder.initDecode(decoderSettings, this);
            log("decoder init");

            if (videoEncoder != null) {
                handler.sendEmptyMessage(MSG_ENCODE);
            }
            // Finish timer of totalFrames/20 seconds plus one second, using integer division: 300
            // frames gives 15*1000+1000 = 16000 ms, and 10 frames gives 1000 ms. It also ends
            // decode-only runs.
            handler.sendEmptyMessageDelayed(MSG_FINISH, totalFrames / 20 * 1000 + 1000);
        } catch (Exception ex) {
            // Any setup failure schedules finish at once, which releases whichever codec was
            // already created.
            log("prepare error", ex);
            handler.sendEmptyMessage(MSG_FINISH);
        }
    }

    private void encode() {
        if (videoEncoder != null) {
            // Indices 0, 20, 40 and so on request key frames, which is about one per second at the
            // 20 fps pace.
            VideoEncoder.EncodeInfo encodeInfo = new VideoEncoder.EncodeInfo(new EncodedImage.FrameType[]{encodeIndex % 20 == 0 ? EncodedImage.FrameType.VideoFrameKey : EncodedImage.FrameType.VideoFrameDelta});
            VideoFrame videoFrame = getFrame(width, height);
            log("encode " + encodeIndex + "/" + TimeUnit.NANOSECONDS.toMillis(videoFrame.getTimestampNs()) + ": " + videoEncoder.encode(videoFrame, encodeInfo));
            encodeIndex++;
            videoFrame.release();
            if (encodeIndex < totalFrames) {
                // Reschedules itself every 50 ms (1000/20) until totalFrames have been submitted.
                // It stops once finish has nulled the encoder.
                handler.sendEmptyMessageDelayed(MSG_ENCODE, 1000 / 20);
            }
        }
    }

    /**
     * The image is released in both branches. decodeIndex counts submissions, not decoded frames.
     */
    private void decode(EncodedImage image) {
        if (videoDecoder == null) {
            image.release();
        } else {
            VideoDecoder.DecodeInfo decodeInfo = new VideoDecoder.DecodeInfo(/*isMissingFrames=*/ false, /*renderTimeMs=*/ 0);
            log("decode " + decodeIndex + "/" + TimeUnit.NANOSECONDS.toMillis(image.captureTimeNs) + ": " + videoDecoder.decode(image, decodeInfo));
            decodeIndex++;
            image.release();
        }
    }

    /**
     * Copies the bytes from the buffer's position to its limit into a new direct buffer, then
     * rewinds so the copy reads from zero. Releasing the copy runs an empty callback.
     */
    private EncodedImage copyImage(EncodedImage image) {
        ByteBuffer copiedBuffer = ByteBuffer.allocateDirect(image.buffer.capacity());
        copiedBuffer.put(image.buffer.slice());
        ((Buffer) copiedBuffer).rewind();
        return EncodedImage.builder()
                .setCaptureTimeNs(image.captureTimeNs)
                .setEncodedWidth(image.encodedWidth)
                .setEncodedHeight(image.encodedHeight)
                .setRotation(image.rotation)
                .setFrameType(image.frameType)
                .setBuffer(copiedBuffer, new Runnable() {
                    @Override
                    public void run() {

                    }
                })
                .createEncodedImage();
    }

    /**
     * The copy reaches onDeliver on the handler thread after duration ms. The image is ignored
     * once release has cleared the handler.
     */
    public void deliverEncodedImage(EncodedImage image, long duration) {
        if (handler != null) {
            try {
                handler.sendMessageDelayed(Message.obtain(handler, MSG_DELIVER, copyImage(image)), duration);
            } catch (Exception ex) {
                log("send error", ex);
            }
        }
    }

    /**
     * Counts an image encoded elsewhere as an encoder result. Its latency is taken against
     * elapsedRealtime, so captureTimeNs must be on that clock for the average to mean anything.
     */
    public void decodeEncodedImage(EncodedImage image) {
        encodeResult++;
        encodeDuration += SystemClock.elapsedRealtime() - TimeUnit.NANOSECONDS.toMillis(image.captureTimeNs);
        if (videoDecoder != null && handler != null) {
            try {
                handler.sendMessage(Message.obtain(handler, MSG_DECODE, copyImage(image)));
            } catch (Exception ex) {
                log("send error", ex);
            }
        }
    }

    private void finish() {
        if (videoEncoder != null) {
            videoEncoder.release();
            videoEncoder = null;
        }
        if (videoDecoder != null) {
            videoDecoder.release();
            videoDecoder = null;
        }
        // The averages guard against a zero count, while onResult receives the raw totals.
        log("finish: encode/" + encodeIndex + "/" + encodeResult + "/" + (encodeResult > 0 ? encodeDuration / encodeResult : 0)
                + ", decode/" + decodeIndex + "/" + decodeResult + "/" + (decodeResult > 0 ? decodeDuration / decodeResult : 0));
        onResult(encodeIndex, encodeResult, encodeDuration, decodeIndex, decodeResult, decodeDuration);
    }

    @Override
    public void onEncodedFrame(EncodedImage encodedImage, VideoEncoder.CodecSpecificInfo info) {
        log("encoded " + TimeUnit.NANOSECONDS.toMillis(encodedImage.captureTimeNs)
                + "/" + (SystemClock.elapsedRealtime() - TimeUnit.NANOSECONDS.toMillis(encodedImage.captureTimeNs)));
        encodeResult++;
        encodeDuration += SystemClock.elapsedRealtime() - TimeUnit.NANOSECONDS.toMillis(encodedImage.captureTimeNs);
        onOutput(encodedImage);
        if (videoDecoder != null && handler != null) {
            // The extra reference keeps the image valid until decode releases it on the handler
            // thread. If posting fails, the reference is dropped here instead.
            encodedImage.retain();
            try {
                handler.sendMessage(Message.obtain(handler, MSG_DECODE, encodedImage));
            } catch (Exception ex) {
                log("send error", ex);
                encodedImage.release();
            }
        }
    }

    @Override
    public void onDecodedFrame(VideoFrame videoFrame, Integer decodeTimeMs, Integer qp) {
        log("decoded " + TimeUnit.NANOSECONDS.toMillis(videoFrame.getTimestampNs()) + "/" + decodeTimeMs);
        decodeResult++;
        decodeDuration += decodeTimeMs;
    }

    private static final int MSG_INIT = 0;

    private static final int MSG_ENCODE = 1;

    private static final int MSG_DECODE = 2;

    private static final int MSG_FINISH = 3;

    private static final int MSG_DELIVER = 4;

    /**
     * All messages run on the HandlerThread, so setup, encoding, decoding and finish never
     * overlap.
     */
    @Override
    public boolean handleMessage(Message msg) {
        if (msg.what == MSG_INIT) {
            prepare();
            return true;
        } else if (msg.what == MSG_ENCODE) {
            encode();
            return true;
        } else if (msg.what == MSG_DECODE) {
            decode((EncodedImage) msg.obj);
            return true;
        } else if (msg.what == MSG_FINISH) {
            finish();
            return true;
        } else if (msg.what == MSG_DELIVER) {
            onDeliver((EncodedImage) msg.obj);
            return true;
        }
        return false;
    }

    public void start(int width, int height, int totalFrames) {
        // Ignored while either codec from a previous run is still alive. The thread and handler
        // are created once and reused across runs.
        if (videoEncoder == null && videoDecoder == null) {
            this.width = width;
            this.height = height;
            this.totalFrames = totalFrames;

            encodeIndex = 0;
            encodeResult = 0;
            decodeIndex = 0;
            decodeResult = 0;

            if (task == null) {
                task = new HandlerThread("h264-test");
                task.start();

                handler = new Handler(task.getLooper(), this);
            }

            handler.sendEmptyMessage(MSG_INIT);
        }
    }

    public void release() {
        // Finish is queued only when a codec is alive. quitSafely still runs messages already due,
        // including that finish, but drops delayed ones such as pending encodes.
        if (videoEncoder != null || videoDecoder != null) {
            handler.sendEmptyMessage(MSG_FINISH);
        }
        task.quitSafely();
        task = null;
        handler = null;
    }

    public boolean isNoEncode() {
        return noEncode;
    }

    public void setNoEncode(boolean noEncode) {
        this.noEncode = noEncode;
    }

    /**
     * A codec qualifies only if it supports H.264 and offers one of the encoder colour formats.
     */
    private boolean isSupportedCodec(MediaCodecInfo info, VideoCodecMimeType type) {
        return MediaCodecUtils.codecSupportsType(info, type)
                && MediaCodecUtils.selectColorFormat(MediaCodecUtils.ENCODER_COLOR_FORMATS,
                info.getCapabilitiesForType(type.mimeType()))
                != null;
    }


    /**
     * Returns the first matching encoder in MediaCodecList order. Entries whose info cannot be
     * read are logged and skipped.
     */
    public MediaCodecInfo findEncoder() {
        VideoCodecMimeType type = VideoCodecMimeType.H264;

        for (int i = 0; i < MediaCodecList.getCodecCount(); ++i) {
            MediaCodecInfo info = null;
            try {
                info = MediaCodecList.getCodecInfoAt(i);
            } catch (IllegalArgumentException e) {
                Logging.e("HardwareVideoEncoderFactory", "Cannot retrieve encoder codec info", e);
            }

            if (info != null && info.isEncoder() && isSupportedCodec(info, type)) {
                return info;
            }
        }

        return null;
    }
}
