/*
 * Keeps the camera's preview and video orientation matched to the screen rotation during a call.
 * Lifecycle, mute, switch and stream requests are passed on to a CameraManager. As an orientation
 * listener, this class is enabled by open and start and disabled by close and stop. On each sensor
 * event, if system auto-rotate is on and the display rotation has changed, sendOrientationEvent
 * works out a preview angle and a video angle from the camera's facing and mounting angle and
 * gives both to the manager. open and start also send the angles right away, so the camera gets
 * the current values without waiting for a rotation.
 */
package com.valvirex.module.call.camera;

import android.content.Context;
import android.hardware.Camera;
import android.log.L;
import android.provider.Settings;
import android.view.OrientationEventListener;
import android.view.Surface;
import android.view.WindowManager;

import com.valvirex.sdk.otf.NemoSDK;

public class CameraOrientationHelper extends OrientationEventListener {

    /**
     * Set by open and close only; start and stop leave it unchanged.
     */
    private boolean opened;
    private CameraManager cameraManager;
    /**
     * -1 matches no display angle, so the first rotation check always counts as a change.
     */
    private int lastRotation = -1;

    private Context context;

    public CameraOrientationHelper(Context context) {
        super(context);
        cameraManager = new CameraManager(context);
        this.context = context;
    }

    public void open() {
        this.cameraManager.setCameraId(NemoSDK.defaultCameraId());
        L.i("CameraHelper", "open called");
        this.cameraManager.openCamera();
        opened = true;
        enable();
        // Sensor events only send angles after the rotation changes, so the current angles are
        // pushed here at once.
        sendOrientationEvent();
    }

    public void close() {
        L.i("CameraHelper", "close called");
        this.cameraManager.closeCamera();
        this.cameraManager.releaseCamera();
        opened = false;
        disable();
    }

    public void muteCamera() {
        L.i("CameraHelper", "mute camera called");
        this.cameraManager.muteCamera();
    }


    public void unmuteCamera() {
        L.i("CameraHelper", "unmute camera called");
        this.cameraManager.unmuteCamera();
    }


    public void destroy() {
        L.i("CameraHelper", "destroy called");
        this.cameraManager.releaseCamera();
        this.cameraManager.closeCamera();
    }


    public void switchCamera(int newCameraId) {
        L.i("CameraHelper", "switchCamera called");
        this.cameraManager.switchCamera(newCameraId);
    }

    /**
     * Reopens with whatever camera id the manager already holds; open is the method that resets it
     * to the SDK default.
     */
    public void start() {
        this.cameraManager.openCamera();
        enable();
        sendOrientationEvent();
    }

    public void stop() {
        this.cameraManager.closeCamera();
        disable();
    }

    public void requestVideoStream(String localSourceId,
                                   int localWidth,
                                   int localHeight,
                                   float localFrameRate) {

        // Truncates toward zero, so 29.97 fps is requested as 29.
        int fps = Float.valueOf(localFrameRate).intValue();
        L.i("CameraHelper", "requestVideoStream called, localSourceId=" + localSourceId + ",localWidth=" + localWidth + ",localHeight=" + localHeight + ",localFrameRate=" + fps);
        this.cameraManager.requestVideoStream(localSourceId, localWidth, localHeight, fps);


    }

    @Override
    public void onOrientationChanged(int orientation) {
        if(orientation != ORIENTATION_UNKNOWN) {
            // Acts only when the auto-rotate setting is 1 (a missing setting reads as 0). Because
            // of short-circuiting, lastRotation is not updated while auto-rotate is off. The
            // sensor angle only triggers a fresh read of the display rotation.
            if(1 == Settings.System.getInt(this.context.getContentResolver(), Settings.System.ACCELEROMETER_ROTATION, 0)
                    && hasRotationChanged()) {
                sendOrientationEvent();
            }

        }
    }

    private boolean hasRotationChanged() {
        boolean rotationChanged = false;
        // Updates lastRotation as it checks, so a second call for the same rotation returns false.
        int rotation = getDisplayRotation(context);
        if(rotation != this.lastRotation) {
            this.lastRotation = rotation;
            rotationChanged = true;
        }

        return rotationChanged;
    }


    public void setRotation(int rotation) {
        L.i("CameraHelper", "setRotation: " + rotation);
        if(this.cameraManager != null) {
            this.cameraManager.setRotation(rotation);
        }

    }

    protected int getDisplayRotation(Context context) {
        WindowManager windowManager = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        int rotation = windowManager.getDefaultDisplay().getRotation();

        int result = 0;
        switch (rotation) {
            case Surface.ROTATION_0: result = 0; break;
            case Surface.ROTATION_90: result = 90; break;
            case Surface.ROTATION_180: result = 180; break;
            case Surface.ROTATION_270: result = 270; break;
            // Any value outside the four Surface constants is treated as 0 degrees.
            default: result = 0; break;
        }

        return result;
    }




    protected int getCameraRotation(Context context, int cameraId){
        //获取指定摄像头

        android.hardware.Camera.CameraInfo camInfo = new android.hardware.Camera.CameraInfo();
        try{
            //获取摄像头信息
            android.hardware.Camera.getCameraInfo(cameraId, camInfo);
        }catch (RuntimeException e){
            e.printStackTrace();
            // The error is only logged, and the angle is still computed from camInfo as it stands.
            L.e("Get camera info error.", e);
        }
        int result;

        int degrees = getDisplayRotation(context);
        if (camInfo.facing == Camera.CameraInfo.CAMERA_FACING_FRONT) {
            result = (camInfo.orientation + degrees) % 360;
            // Front-facing example: mounting 270 and display 90 give (270+90)%360=0, then
            // (360-0)%360=0.
            result = (360 - result) % 360; // compensate the mirror
        }
        else{ // back-facing
            // Back-facing example: mounting 90 and display 90 give (90-90+360)%360=0; with display
            // 0 the result is 90.
            result = (camInfo.orientation - degrees + 360) % 360;
        }
        return result;

    }

    protected int getVideoRotation(Context context){
        //获取当前摄像头

        android.hardware.Camera.CameraInfo camInfo = new android.hardware.Camera.CameraInfo();
        try{
            //获取摄像头信息
            android.hardware.Camera.getCameraInfo(this.cameraManager.getCameraId(), camInfo);
        }catch (RuntimeException e){
            e.printStackTrace();
            L.e("Get camera info error.", e);
        }
        int result;

        int degrees = getDisplayRotation(context);
        if (camInfo.facing == Camera.CameraInfo.CAMERA_FACING_FRONT) {
            // Example: front camera mounted at 270 with display 90 gives (90+270)%360=0; no mirror
            // step is applied here, unlike getCameraRotation.
            result = ( degrees + camInfo.orientation ) % 360;
        }
        else{ // back-facing
            // Example: back camera mounted at 90 with display 270 gives (360-270+90)%360=180.
            result = (360 - degrees + camInfo.orientation) % 360;
        }
        return result;

    }


    public void sendOrientationEvent() {
        // Both angles are computed for the manager's current camera id, so calling this after
        // switchCamera sends angles for the new camera.
        int displayDegree = getCameraRotation(context, cameraManager.getCameraId());
        int videoDegree = getVideoRotation(context);
        L.i(String.format("CameraOrientationListener send orientation event, displayDegree:%d, videoDegree:%d", displayDegree, videoDegree));
        this.cameraManager.updateOrientation(displayDegree, videoDegree);
    }
}
