/* Stand-in for the WebRTC media engine (org.webrtc, vendor-modified build): no served build runs on this JVM. */
package org.webrtc;

import android.hardware.Camera;

import java.util.ArrayList;
import java.util.List;

/** The cameras of android.hardware.Camera, named "Camera i, Facing front|back". */
public class Camera1Enumerator implements CameraEnumerator {
    @Override public String[] getDeviceNames() {
        int n = Camera.getNumberOfCameras();
        String[] names = new String[n];
        Camera.CameraInfo info = new Camera.CameraInfo();
        for (int i = 0; i < n; i++) {
            Camera.getCameraInfo(i, info);
            names[i] = "Camera " + i + ", Facing " + (info.facing == Camera.CameraInfo.CAMERA_FACING_FRONT ? "front" : "back");
        }
        return names;
    }
    @Override public boolean isFrontFacing(String deviceName) { return deviceName != null && deviceName.endsWith("front"); }
    @Override public boolean isBackFacing(String deviceName) { return deviceName != null && deviceName.endsWith("back"); }
    /**
     * Every device name gets the same two fixed formats here, whereas WebRTC reads the camera's
     * own supported sizes and frame rates.
     */
    @Override public List<CameraEnumerationAndroid.CaptureFormat> getSupportedFormats(String deviceName) {
        List<CameraEnumerationAndroid.CaptureFormat> list = new ArrayList<>();
        list.add(new CameraEnumerationAndroid.CaptureFormat(640, 480, 15000, 30000));
        list.add(new CameraEnumerationAndroid.CaptureFormat(1280, 720, 15000, 30000));
        return list;
    }
    @Override public CameraVideoCapturer createCapturer(String deviceName, CameraVideoCapturer.CameraEventsHandler eventsHandler) {
        return new CameraCapturer(deviceName, eventsHandler, isFrontFacing(deviceName));
    }
}
