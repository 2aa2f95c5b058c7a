/* Stand-in for the WebRTC media engine (org.webrtc, vendor-modified build): no served build runs on this JVM. */
package org.webrtc;

import android.os.Handler;
import android.os.HandlerThread;

public class SurfaceTextureHelper {
    private final HandlerThread thread;
    private final Handler handler;
    private SurfaceTextureHelper(String name) {
        thread = new HandlerThread(name); thread.start(); handler = new Handler(thread.getLooper());
    }
    public static SurfaceTextureHelper create(String threadName, EglBase.Context sharedContext) { return new SurfaceTextureHelper(threadName); }
    public Handler getHandler() { return handler; }
    /**
     * Null here; WebRTC's helper returns the texture that frames are drawn to.
     */
    public android.graphics.SurfaceTexture getSurfaceTexture() { return null; }
    public void setTextureSize(int width, int height) { }
    public void startListening(VideoSink listener) { }
    public void stopListening() { }
    public void dispose() { thread.quit(); }
}
