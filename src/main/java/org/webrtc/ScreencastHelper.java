/*
 * Picks a video capturer from the extras of the given Intent. The checks go in order: "capturer"
 * gives a ThirdCapturer, "camera" gives a camera capturer through VideoCapturerMock, and anything
 * else gives MediaProjection screen capture. Width, height and, for cameras, fps are taken from
 * extras, falling back to the field defaults. output must then be called with a VideoSource; it
 * builds a SurfaceTextureHelper on the shared EGL context, initializes the capturer and starts
 * capture. PeerConnFactoryMock.initialize must have run first, for the context. release stops
 * capture and disposes the capturer, helper, source and any attached MediaStream.
 */
package org.webrtc;

import android.content.Context;
import android.content.Intent;
import android.media.projection.MediaProjection;
import android.util.DisplayMetrics;
import android.view.WindowManager;

import java.lang.reflect.Field;

public class ScreencastHelper extends MediaProjection.Callback {
    /**
     * Defaults of 720x1280 at 30 fps apply whenever the matching Intent extra is absent.
     */
    private int videoWidth = 720;
    private int videoHeight = 1280;
    private int videoFps = 30;

    private VideoCapturer videoCapturer;
    private SurfaceTextureHelper surfaceTextureHelper;
    private VideoSource videoSource;
    private MediaStream mediaStream;

    /**
     * Set only on the screen-capture path. When false, output replaces the size with the full
     * display size.
     */
    private boolean mCustomSizeFlag;

    public ScreencastHelper(Intent mediaProjectionPermissionResultData) {
        this(mediaProjectionPermissionResultData, null);
    }

    public ScreencastHelper(Intent mediaProjectionPermissionResultData, CameraVideoCapturer.CameraEventsHandler cameraEventsHandler) {
        if (mediaProjectionPermissionResultData.hasExtra("capturer")) {
            videoCapturer = new ThirdCapturer(mediaProjectionPermissionResultData);

            videoWidth = mediaProjectionPermissionResultData.getIntExtra("width", videoWidth);
            videoHeight = mediaProjectionPermissionResultData.getIntExtra("height", videoHeight);
        } else if (mediaProjectionPermissionResultData.hasExtra("camera")) {
            createCamera(mediaProjectionPermissionResultData, cameraEventsHandler);
        } else {
            // Passes this object as the MediaProjection callback for the screen capturer.
            videoCapturer = new ScreenCapturerAndroid(mediaProjectionPermissionResultData, this);

            mCustomSizeFlag = mediaProjectionPermissionResultData.getBooleanExtra("customSize", false);
            if (mCustomSizeFlag) {
                videoWidth = mediaProjectionPermissionResultData.getIntExtra("width", videoWidth);
                videoHeight = mediaProjectionPermissionResultData.getIntExtra("height", videoHeight);
            }
        }
    }

    private void createCamera(Intent mediaProjectionPermissionResultData, CameraVideoCapturer.CameraEventsHandler cameraEventsHandler) {
        String deviceName = mediaProjectionPermissionResultData.getStringExtra("deviceName");

        VideoCapturerMock dev = VideoCapturerMock.create(deviceName, cameraEventsHandler);
        videoCapturer = dev.getVideoCapturer();

        videoWidth = mediaProjectionPermissionResultData.getIntExtra("width", videoWidth);
        videoHeight = mediaProjectionPermissionResultData.getIntExtra("height", videoHeight);
        // Only the camera path reads an fps extra; the other paths keep 30.
        videoFps = mediaProjectionPermissionResultData.getIntExtra("fps", videoFps);
    }

    public void output(VideoSource videoSource) {
        // The capturer must be initialized with the helper and observer before start() can begin
        // capture.
        surfaceTextureHelper = SurfaceTextureHelper.create("CaptureThread", PeerConnFactoryMock.getEglBaseContext());
        videoCapturer.initialize(surfaceTextureHelper, PeerConnFactoryMock.getContext(), videoSource.getCapturerObserver());
        this.videoSource = videoSource;

        if (videoCapturer instanceof ScreenCapturerAndroid) {
            if (!mCustomSizeFlag) {
                Context cxt = PeerConnFactoryMock.getContext();
                WindowManager wm = (WindowManager) cxt.getSystemService(Context.WINDOW_SERVICE);
                DisplayMetrics dm = new DisplayMetrics();
                // getRealMetrics includes system bars, so a phone could give a size such as
                // 1080x2400 rather than the usable area.
                wm.getDefaultDisplay().getRealMetrics(dm);
                videoWidth = dm.widthPixels;
                videoHeight = dm.heightPixels;
            }
        }

        start();
    }

    public void start() {
        if (videoCapturer != null) {
            try {
                // Start failures are swallowed, so a capturer that fails to start gives no signal
                // here.
                videoCapturer.startCapture(videoWidth, videoHeight, videoFps);
            } catch (Exception e) {
            }
        }
    }

    public void changeCapture() {
        // 调整视频宽、高
        videoWidth ^= videoHeight;
        videoHeight ^= videoWidth;
        videoWidth ^= videoHeight;

        if(videoCapturer != null) {
            videoCapturer.changeCaptureFormat(videoWidth, videoHeight, videoFps);
        }
    }

    public void stop() {
        if (videoCapturer != null) {
            try {
                videoCapturer.stopCapture();
            } catch (Exception e) {
            }
        }
    }

    public void release() {
        // Capture is stopped before the capturer is disposed. The null checks and cleared fields
        // make a second release call do nothing.
        stop();
        if (videoCapturer != null) {
            videoCapturer.dispose();
            videoCapturer = null;
        }
        if (surfaceTextureHelper != null) {
            surfaceTextureHelper.dispose();
            surfaceTextureHelper = null;
        }
        if (videoSource != null) {
            videoSource.dispose();
            videoSource = null;
        }
        if (mediaStream != null) {
            // A stream handed over through setMediaStream is disposed here, so this helper owns it
            // from then on.
            mediaStream.dispose();
            mediaStream = null;
        }
    }

    public MediaStream getMediaStream() {
        return mediaStream;
    }

    public void setMediaStream(MediaStream stream) {
        this.mediaStream = stream;
    }

    public void setCameraEvent(CameraVideoCapturer.CameraEventsHandler eventsHandler) {
        // Only a CameraCapturer has the private eventsHandler field set here. Other capturers are
        // left as they are, and reflection failures are ignored.
        if (videoCapturer instanceof CameraCapturer) {
            try {
                Class<?> cls = CameraCapturer.class;
                Field f = cls.getDeclaredField("eventsHandler");
                f.setAccessible(true);
                f.set(videoCapturer, eventsHandler);
            } catch (Exception ex) {}
        }
    }

}
