/* Stand-in for the WebRTC media engine (org.webrtc, vendor-modified build): no served build runs on this JVM. */
package org.webrtc;

public class EglBase {
    public interface Context { long getNativeEglContext(); }
    /**
     * The native handle is always 0 and no EGL context is made here; WebRTC creates a real EGL
     * context.
     */
    private final Context context = new Context() { public long getNativeEglContext() { return 0; } };
    public static EglBase create() { return new EglBase(); }
    public Context getEglBaseContext() { return context; }
    public void release() { }
}
