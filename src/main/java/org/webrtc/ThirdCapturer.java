/*
 * Wraps a video capturer class named at runtime by the intent's "capturer" string extra and
 * forwards WebRTC's capture lifecycle to it. The constructor finds five methods on that class by
 * reflection and creates an instance with its no-argument constructor. The instance is handed the
 * SurfaceTextureHelper's texture, handler, the context and the intent in initialize. It draws into
 * that texture, and this object, as the helper's frame listener, passes every frame to the
 * CapturerObserver. initialize must come before startCapture, stopCapture and changeCaptureFormat,
 * because they use the helper and observer it stores.
 */
package org.webrtc;

import android.content.Context;
import android.content.Intent;
import android.graphics.SurfaceTexture;
import android.os.Handler;
import android.util.Log;

import java.lang.reflect.Method;

public class ThirdCapturer implements VideoCapturer, VideoSink {
    private Intent intent;
    /**
     * Left null when the class lookup, any method lookup or construction fails; every forwarding
     * method checks it and then skips the reflective call while still doing its own WebRTC-side
     * work.
     */
    private Object capturer;
    private Method methodInitialize, methodStartCapture, methodStopCapture, methodChangeCaptureFormat, methodDispose;

    public ThirdCapturer(Intent intent) {
        this.intent = intent;
        try {
            // getDeclaredMethod only finds methods declared on the named class itself with exactly
            // these parameter types, and the instance is created only after all five are found.
            Class<?> cls = Class.forName(intent.getStringExtra("capturer"));
            methodInitialize = cls.getDeclaredMethod("initialize", SurfaceTexture.class, Handler.class, Context.class, Intent.class);
            methodStartCapture = cls.getDeclaredMethod("startCapture", int.class, int.class, int.class);
            methodStopCapture = cls.getDeclaredMethod("stopCapture");
            methodChangeCaptureFormat = cls.getDeclaredMethod("changeCaptureFormat", int.class, int.class, int.class);
            methodDispose = cls.getDeclaredMethod("dispose");
            capturer = cls.newInstance();
        } catch (Exception e) {
            Log.e("RTC", "capturer create error", e);
        }
    }

    private SurfaceTextureHelper surfaceTextureHelper;
    private CapturerObserver capturerObserver;

    @Override
    public void initialize(SurfaceTextureHelper surfaceTextureHelper, Context applicationContext, CapturerObserver capturerObserver) {
        this.surfaceTextureHelper = surfaceTextureHelper;
        this.capturerObserver = capturerObserver;
        if (capturer != null) try {
            methodInitialize.invoke(capturer, surfaceTextureHelper.getSurfaceTexture(), surfaceTextureHelper.getHandler(), applicationContext, intent);
        } catch (Exception e) {
            Log.e("RTC", "capturer initialize error", e);
        }
    }

    @Override
    public boolean isScreencast() {
        // Always reports screencast content to WebRTC, whatever the external capturer produces.
        return true;
    }

    @Override
    public void startCapture(final int width, final int height, final int framerate) {
        // The texture size is set before the external start so the first frames match;
        // onCapturerStarted(true) and listening happen even if the reflective start threw.
        surfaceTextureHelper.setTextureSize(width, height);
        if (capturer != null) try {
            methodStartCapture.invoke(capturer, width, height, framerate);
        } catch (Exception e) {
            Log.e("RTC", "capturer start error", e);
        }
        capturerObserver.onCapturerStarted(true);
        surfaceTextureHelper.startListening(this);
    }

    @Override
    public void stopCapture() throws InterruptedException {
        // Runs at the front of the helper's handler queue and blocks the caller until it finishes,
        // so it is ordered against frame delivery on that thread.
        ThreadUtils.invokeAtFrontUninterruptibly(surfaceTextureHelper.getHandler(), new Runnable() {
            @Override
            public void run() {
                // Listening stops before the observer is told capture stopped, so no frame reaches
                // the observer after onCapturerStopped.
                surfaceTextureHelper.stopListening();
                capturerObserver.onCapturerStopped();
                if (capturer != null) try {
                    methodStopCapture.invoke(capturer);
                } catch (Exception e) {
                    Log.e("RTC", "capturer stop error", e);
                }
            }
        });
    }

    @Override
    public void changeCaptureFormat(final int width, final int height, final int framerate) {
        // Resizes the texture and informs the external capturer on the helper's thread, blocking
        // the caller until both are done.
        ThreadUtils.invokeAtFrontUninterruptibly(surfaceTextureHelper.getHandler(), new Runnable() {
            @Override
            public void run() {
                surfaceTextureHelper.setTextureSize(width, height);
                if (capturer != null) try {
                    methodChangeCaptureFormat.invoke(capturer, width, height, framerate);
                } catch (Exception e) {
                    Log.e("RTC", "capturer change error", e);
                }
            }
        });
    }

    @Override
    public void dispose() {
        // Only the external capturer is disposed; the helper passed to initialize is left to its
        // creator.
        if (capturer != null) try {
            methodDispose.invoke(capturer);
        } catch (Exception e) {
            Log.e("RTC", "capturer dispose error", e);
        }
    }

    @Override
    public void onFrame(VideoFrame videoFrame) {
        // Called by the helper for each texture frame while listening, between startCapture and
        // stopCapture.
        capturerObserver.onFrameCaptured(videoFrame);
    }

    public Object getCapturer() {
        return capturer;
    }
}
