/*
 * Owns one Camera for a call and feeds its preview frames to NativeDataSourceManager.
 * requestVideoStream names the data source, size and rate, and openCamera applies them and starts
 * a preview into an offscreen texture. onPreviewFrame then passes each NV21 frame on with its
 * rotation and time. closeCamera only stops the preview and keeps the camera, while releaseCamera
 * frees it, so switchCamera calls both in that order.
 */
package com.valvirex.module.call.camera;

import android.content.Context;
import android.graphics.ImageFormat;
import android.graphics.SurfaceTexture;
import android.hardware.Camera;
import android.log.L;

import vulture.module.call.nativemedia.NativeDataSourceManager;

/**
 * Drives the device camera for a call: once the engine asks for a video stream, preview frames
 * (NV21) go to that stream's data source, rotated by the video orientation. Muting keeps the
 * camera open but stops sending frames.
 */
public class CameraManager implements Camera.PreviewCallback {

    private static final String TAG = "CameraManager";

    private final Context context;
    private Camera camera;
    private int cameraId;
    private boolean muted;
    private int rotation;
    private int videoDegree;
    private String sourceId;
    /**
     * The preview is 1280×720 at 30 fps until requestVideoStream supplies the stream's own size
     * and rate.
     */
    private int width = 1280;
    private int height = 720;
    private int frameRate = 30;

    public CameraManager(Context context) {
        this.context = context;
    }

    public void setCameraId(int cameraId) {
        this.cameraId = cameraId;
    }

    public int getCameraId() {
        return cameraId;
    }

    /**
     * Opens the camera if needed and starts the preview; a camera that cannot be opened is
     * logged and left closed.
     */
    public void openCamera() {
        try {
            // A camera kept by closeCamera is reused rather than opened again.
            if (camera == null) {
                camera = Camera.open(cameraId);
            }
            Camera.Parameters parameters = camera.getParameters();
            parameters.setPreviewSize(width, height);
            parameters.setPreviewFormat(ImageFormat.NV21);
            parameters.setPreviewFrameRate(frameRate);
            camera.setParameters(parameters);
            // The preview needs a surface to run on. A texture that is never displayed supplies
            // one, so frames reach only onPreviewFrame.
            camera.setPreviewTexture(new SurfaceTexture(0));
            camera.setPreviewCallback(this);
            camera.startPreview();
        } catch (Exception e) {
            L.e(TAG, "open camera " + cameraId + " failed", e);
        }
    }

    /**
     * Stops frames but keeps the camera object, so openCamera can restart it and switchCamera
     * still counts it as open.
     */
    public void closeCamera() {
        if (camera != null) {
            camera.setPreviewCallback(null);
            camera.stopPreview();
        }
    }

    public void releaseCamera() {
        if (camera != null) {
            camera.setPreviewCallback(null);
            camera.release();
            camera = null;
        }
    }

    public void muteCamera() {
        muted = true;
    }

    public void unmuteCamera() {
        muted = false;
    }

    /**
     * Reopens on the new camera when one was open.
     */
    public void switchCamera(int newCameraId) {
        if (newCameraId == cameraId) return;
        // Open here means the camera object exists, even if closeCamera has stopped it; in that
        // case the new camera starts its preview.
        boolean wasOpen = camera != null;
        closeCamera();
        releaseCamera();
        cameraId = newCameraId;
        if (wasOpen) openCamera();
    }

    public void requestVideoStream(String sourceId, int width, int height, int frameRate) {
        this.sourceId = sourceId;
        this.width = width;
        this.height = height;
        this.frameRate = frameRate;
        // A camera in use restarts so the new size and rate take effect. Otherwise they wait for
        // the next openCamera.
        if (camera != null) {
            closeCamera();
            openCamera();
        }
    }

    /**
     * The camera mode's rotation (0, 2 or 3 quarter turns) that is added to the video
     * orientation.
     */
    public void setRotation(int rotation) {
        this.rotation = rotation;
    }

    public void updateOrientation(int displayDegree, int videoDegree) {
        this.videoDegree = videoDegree;
        if (camera != null) {
            try {
                camera.setDisplayOrientation(displayDegree);
            } catch (RuntimeException e) {
                L.e(TAG, "set display orientation failed", e);
            }
        }
    }

    @Override
    public void onPreviewFrame(byte[] data, Camera camera) {
        // Frames are dropped while muted, and before any stream has been requested.
        if (muted || sourceId == null || data == null) return;
        // Rotation is in degrees: videoDegree 90 with rotation 3 gives (90 + 270) % 360 = 0. The
        // timestamp is nanoTime in units of 100 ns.
        NativeDataSourceManager.putVideoData(sourceId, data, data.length, width, height,
                (videoDegree + rotation * 90) % 360, System.nanoTime() / 100);
    }
}
