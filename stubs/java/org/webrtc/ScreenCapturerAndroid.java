/* Stand-in for the WebRTC media engine (org.webrtc, vendor-modified build): no served build runs on this JVM. */
package org.webrtc;

import android.content.Context;
import android.content.Intent;
import android.media.projection.MediaProjection;

/** Screen capture through MediaProjection: starting reports the start, no frames are made. */
public class ScreenCapturerAndroid implements VideoCapturer {
    private final Intent permission;
    private final MediaProjection.Callback callback;
    private CapturerObserver observer;
    private boolean started;
    public ScreenCapturerAndroid(Intent mediaProjectionPermissionResultData, MediaProjection.Callback callback) {
        this.permission = mediaProjectionPermissionResultData; this.callback = callback;
    }
    @Override public void initialize(SurfaceTextureHelper helper, Context context, CapturerObserver observer) { this.observer = observer; }
    /**
     * Ignores the size, rate and stored permission and opens no MediaProjection; WebRTC's capturer
     * asks the system for one from the permission intent.
     */
    @Override public void startCapture(int width, int height, int framerate) { started = true; if (observer != null) observer.onCapturerStarted(true); }
    @Override public void stopCapture() { if (started && observer != null) observer.onCapturerStopped(); started = false; }
    @Override public void changeCaptureFormat(int width, int height, int framerate) { }
    @Override public void dispose() { stopCapture(); }
    @Override public boolean isScreencast() { return true; }
}
