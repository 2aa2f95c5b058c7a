/* Stand-in for the WebRTC media engine (org.webrtc, vendor-modified build): no served build runs on this JVM. */
package org.webrtc;

import android.content.Context;

/** A camera as a capturer: starting it reports the start and opens a session, no frames are made. */
public class CameraCapturer implements CameraVideoCapturer {
    private String cameraName;
    private Object currentSession;
    private CapturerObserver capturerObserver;
    private CameraEventsHandler eventsHandler;
    private final boolean front;
    public CameraCapturer(String cameraName, CameraEventsHandler eventsHandler, boolean front) {
        this.cameraName = cameraName; this.eventsHandler = eventsHandler; this.front = front;
    }
    @Override public void initialize(SurfaceTextureHelper helper, Context context, CapturerObserver observer) { capturerObserver = observer; }
    /**
     * The start is reported as successful at once and no frames are ever delivered; WebRTC opens
     * the camera asynchronously and reports the start once the session opens.
     */
    @Override public void startCapture(int width, int height, int framerate) {
        if (eventsHandler != null) eventsHandler.onCameraOpening(cameraName);
        currentSession = cameraName;
        if (capturerObserver != null) capturerObserver.onCapturerStarted(true);
    }
    @Override public void stopCapture() {
        if (currentSession == null) return;
        currentSession = null;
        if (capturerObserver != null) capturerObserver.onCapturerStopped();
        if (eventsHandler != null) eventsHandler.onCameraClosed();
    }
    @Override public void changeCaptureFormat(int width, int height, int framerate) { }
    @Override public void dispose() { stopCapture(); }
    @Override public boolean isScreencast() { return false; }
    @Override public void switchCamera(CameraSwitchHandler handler) { if (handler != null) handler.onCameraSwitchDone(!front); }
    @Override public void switchCamera(CameraSwitchHandler handler, String name) { cameraName = name; if (handler != null) handler.onCameraSwitchDone(!front); }
}
