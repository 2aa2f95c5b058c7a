/*
 * Wraps a CameraVideoCapturer made by a camera enumerator shared by every instance, plus the
 * source, helper, device name and capture size and rate that go with it. The static cameraApi
 * choice decides whether the enumerator uses Camera1 or Camera2, and the enumerator is created
 * lazily the first time something needs it. An instance comes from create(name), is started by
 * output with a VideoSource and constraints, can then be switched, resized or stopped, and is torn
 * down by release. Some operations reach private CameraCapturer fields by reflection: cameraName
 * to pick a camera and currentSession to tell whether capture is running.
 */
package org.webrtc;

import android.annotation.TargetApi;
import android.hardware.Camera;

import java.lang.reflect.Field;
import java.util.Arrays;
import java.util.List;

@TargetApi(9)
public class VideoCapturerMock {
    /**
     * 2 asks for Camera2, any other value gives Camera1; an unsupported Camera2 request is reset
     * to 1.
     */
    private static int cameraApi = 1;
    private static CameraEnumerator enumerator;
    private CameraVideoCapturer videoCapturer;
    private VideoSource videoSource;
    private SurfaceTextureHelper surfaceTextureHelper;
    private String deviceName;
    private int videoWidth = 640;
    private int videoHeight = 480;
    private int videoFps = 20;

    public boolean isScreencast() {
        return videoCapturer.isScreencast();
    }

    public VideoSource getVideoSource() {
        return videoSource;
    }

    public CameraVideoCapturer getVideoCapturer() {
        return videoCapturer;
    }

    public int getMaxLayers() {
        // Three simulcast layers at 1280x720 or above, otherwise two; for example, the default
        // 640x480 gives 2.
        return videoWidth >= 1280 && videoHeight >= 720 ? 3 : 2;
    }

    public static void setCameraApi(int v) {
        cameraApi = v;
        createCameraEnumerator();
    }

    private static void createCameraEnumerator() {
        if (cameraApi == 2 && Camera2Enumerator.isSupported(PeerConnFactoryMock.getContext())) {
            // An enumerator of the wanted kind is kept, so repeated calls only replace it when the
            // API kind changes.
            if (enumerator == null || !(enumerator instanceof Camera2Enumerator))
                enumerator = new Camera2Enumerator(PeerConnFactoryMock.getContext());
        } else {
            if (cameraApi == 2) cameraApi = 1;
            if (enumerator == null || !(enumerator instanceof Camera1Enumerator)) {
                enumerator = new Camera1Enumerator();
            }
        }
    }

    public String getDeviceName() {
        return deviceName;
    }


    public void output(VideoSource videoSource, MediaConstraints videoConstraints) {
        // The helper runs its own "CaptureThread" and is created per output call; release disposes
        // it.
        this.surfaceTextureHelper = SurfaceTextureHelper.create("CaptureThread", PeerConnFactoryMock.getEglBaseContext());
        videoCapturer.initialize(this.surfaceTextureHelper, PeerConnFactoryMock.getContext(), videoSource.getCapturerObserver());
        this.videoSource = videoSource;
        // Only maxWidth, maxHeight and maxFrameRate are read, a later duplicate overrides an
        // earlier one, and a non-numeric value makes parseInt throw after the capturer was already
        // initialized.
        List<MediaConstraints.KeyValuePair> li = videoConstraints.mandatory;
        if (li.size() > 0) {
            MediaConstraints.KeyValuePair k;
            for (int c = 0; c < li.size(); c++) {
                k = li.get(c);
                if (k.getKey().equals("maxWidth")) {
                    videoWidth = Integer.parseInt(k.getValue());
                } else if (k.getKey().equals("maxHeight")) {
                    videoHeight = Integer.parseInt(k.getValue());
                } else if (k.getKey().equals("maxFrameRate")) {
                    videoFps = Integer.parseInt(k.getValue());
                }
            }
        }
        // Starts with the parsed values, or with the defaults of 640x480 at 20 fps when no
        // constraint is given.
        start();
    }

    public void switchCamera(CameraVideoCapturer.CameraSwitchHandler handler) {
        if (videoCapturer != null) {
            // Cycles to the next enumerator name and wraps around: with names [a, b, c] and
            // current c, index 2 gives (2+1)%3 = 0, so a. A name not in the list gives index -1
            // and so the first name. Fewer than two devices means no switch.
            List<String> li = Arrays.asList(getDeviceNames());
            if (li.size() <= 1) return;
            int idx = li.indexOf(deviceName);
            deviceName = li.get((idx + 1) % li.size());
            // While a session exists, the capturer's own switch is used; otherwise the new name is
            // written into the capturer and capture starts on it.
            if (isStarting()) {
                videoCapturer.switchCamera(handler, deviceName);
            } else {
                start(deviceName);
            }
        }
    }

    public void start() {
        if (videoCapturer != null) {
            videoCapturer.startCapture(videoWidth, videoHeight, videoFps);
        }
    }

    public void start(String n) {
        if (videoCapturer != null) {
            try {
                // Sets the capturer's private cameraName so the next startCapture opens that
                // camera; if reflection fails the exception is swallowed and deviceName and
                // capture stay unchanged.
                Field f = CameraCapturer.class.getDeclaredField("cameraName");
                f.setAccessible(true);
                f.set(videoCapturer, n);
                deviceName = n;
                start();
            } catch (Exception e) {
            }
        }
    }

    public void changeCapture(int width, int height, int fps) {
        // Values are stored even without a capturer, so a later start() uses them.
        videoWidth = width;
        videoHeight = height;
        videoFps = fps;
        if (videoCapturer != null) {
            videoCapturer.changeCaptureFormat(width, height, fps);
        }
    }

    public void stop() {
        if (videoCapturer != null) {
            try {
                // Failures, including interruption while waiting for stop, are swallowed.
                videoCapturer.stopCapture();
            } catch (Exception e) {
            }
        }
    }

    public void release() {
        // The capturer is disposed before the helper it was initialized with, then the source;
        // fields are nulled so a second release does nothing.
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
    }

    /**
     * Reads any declared CameraCapturer field by name from the wrapped capturer; an unknown name
     * throws NoSuchFieldException.
     */
    public Object getCapturerObserver(String name) throws Exception {
        Field f = CameraCapturer.class.getDeclaredField(name);
        f.setAccessible(true);
        return f.get(videoCapturer);
    }

    public void setCapturerObserver(String name, Object observer) throws Exception {
        Field f = CameraCapturer.class.getDeclaredField(name);
        f.setAccessible(true);
        f.set(videoCapturer, observer);
    }

    public List<CameraEnumerationAndroid.CaptureFormat> getSupportedFormats() {
        if (enumerator == null) createCameraEnumerator();
        return enumerator.getSupportedFormats(deviceName);
    }

    public static VideoCapturerMock create(String name) {
        return create(name, null);
    }

    public static VideoCapturerMock create(String name, CameraVideoCapturer.CameraEventsHandler h) {
        if (enumerator == null) createCameraEnumerator();
        VideoCapturerMock vc = new VideoCapturerMock();
        vc.deviceName = name;
        vc.videoCapturer = enumerator.createCapturer(name, h);
        return vc;
    }

    public static int getDeviceCount() {
        // Counts Camera1 devices whichever enumerator is active.
        return Camera.getNumberOfCameras();
    }

    public static String getDeviceName(int index) {
        String n[] = getDeviceNames();
        // Indexes past the end give null.
        return index < n.length ? n[index] : null;
    }

    public static String[] getDeviceNames() {
        if (enumerator == null) createCameraEnumerator();
        return enumerator.getDeviceNames();
    }

    private static String getNameOfDevice(int facing) {
        // Returns the enumerator's name at the index of the first Camera1 camera with the wanted
        // facing; cameras whose info lookup throws are skipped, and null means no match.
        Camera.CameraInfo info = new Camera.CameraInfo();
        for (int i = 0; i < Camera.getNumberOfCameras(); ++i) {
            try {
                Camera.getCameraInfo(i, info);
                if (info.facing == facing) return getDeviceName(i);
            } catch (Exception e) {
            }
        }
        return null;
    }

    public static String getNameOfFrontFacingDevice() {
        return getNameOfDevice(Camera.CameraInfo.CAMERA_FACING_FRONT);
    }

    public static String getNameOfBackFacingDevice() {
        return getNameOfDevice(Camera.CameraInfo.CAMERA_FACING_BACK);
    }

    public static List<CameraEnumerationAndroid.CaptureFormat> getSupportedFormats(int index) {
        if (enumerator == null) createCameraEnumerator();
        String n[] = getDeviceNames();
        // Null when the index is past the last device name.
        if (index < n.length) return enumerator.getSupportedFormats(n[index]);
        return null;
    }

    private boolean isStarting() {
        try {
            // True while the capturer holds a non-null currentSession; any reflection failure
            // reads as not started.
            Field f = CameraCapturer.class.getDeclaredField("currentSession");
            f.setAccessible(true);
            return f.get(videoCapturer) != null;
        } catch (Exception e) {
            return false;
        }
    }

}
