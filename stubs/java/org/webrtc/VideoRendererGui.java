/* Stand-in for the WebRTC media engine (org.webrtc, vendor-modified build): no served build runs on this JVM. */
package org.webrtc;

import android.view.ViewGroup;
import android.widget.FrameLayout;

import java.util.ArrayList;

/**
 * The vendor renderer host: one surface view (GLSurfaceMock) on which each created renderer is a
 * child placed in percent of the surface or by layout params.
 */
public class VideoRendererGui {
    private static VideoRendererGui instance;
    private static final ArrayList<YuvImageRenderer> renderers = new ArrayList<>();
    private static ViewGroup surface;
    private static Runnable onCreated;
    private static boolean created;

    public static synchronized VideoRendererGui getInstance() {
        if (instance == null) instance = new VideoRendererGui();
        return instance;
    }
    public static ArrayList<YuvImageRenderer> getYuvImageRenderers() { return renderers; }

    /** ready runs once the surface has its size */
    public static synchronized void setView(GLSurfaceMock view, Runnable ready) {
        getInstance();
        surface = view; onCreated = ready; created = false;
        if (view.getWidth() > 0 && view.getHeight() > 0) onSurfaceCreated();
    }
    public static synchronized void onSurfaceCreated() {
        if (created) return;
        created = true;
        if (onCreated != null) onCreated.run();
    }
    public static synchronized void dispose() {
        // Leaves the renderer list and the child views in place; WebRTC's dispose also releases
        // every renderer and clears the list.
        surface = null; onCreated = null; created = false;
    }

    private static FrameLayout.LayoutParams percent(int x, int y, int width, int height) {
        int w = surface != null && surface.getWidth() > 0 ? surface.getWidth() : 100;
        int h = surface != null && surface.getHeight() > 0 ? surface.getHeight() : 100;
        FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(w * width / 100, h * height / 100);
        lp.leftMargin = w * x / 100; lp.topMargin = h * y / 100;
        return lp;
    }
    public static VideoRenderer.Callbacks create(int x, int y, int width, int height,
                                                  RendererCommon.ScalingType scalingType, boolean mirror) {
        // No range check here; WebRTC's create throws on percentages outside 0 to 100.
        return create(percent(x, y, width, height), scalingType, mirror, null);
    }
    public static VideoRenderer.Callbacks create(FrameLayout.LayoutParams lp, RendererCommon.ScalingType scalingType, boolean mirror) {
        return create(lp, scalingType, mirror, null);
    }
    public static synchronized VideoRenderer.Callbacks create(FrameLayout.LayoutParams lp, RendererCommon.ScalingType scalingType,
                                                               boolean mirror, RendererCommon.RendererEvents events) {
        if (surface == null) throw new RuntimeException("Attempt to create renderer before setting GLSurfaceView");
        YuvImageRenderer renderer = new YuvImageRenderer(surface.getContext());
        renderer.init(null, events);
        renderer.setScalingType(scalingType);
        renderer.setMirror(mirror);
        final ViewGroup host = surface;
        onUiThread(host, () -> host.addView(renderer, lp));
        renderers.add(renderer);
        return renderer;
    }
    public static void update(VideoRenderer.Callbacks renderer, int x, int y, int width, int height,
                              RendererCommon.ScalingType scalingType, boolean mirror) {
        update(renderer, percent(x, y, width, height), scalingType, mirror);
    }
    public static void update(VideoRenderer.Callbacks renderer, FrameLayout.LayoutParams lp,
                              RendererCommon.ScalingType scalingType, boolean mirror) {
        if (!(renderer instanceof YuvImageRenderer)) return;
        YuvImageRenderer r = (YuvImageRenderer) renderer;
        r.setScalingType(scalingType);
        r.setMirror(mirror);
        onUiThread(r, () -> r.setLayoutParams(lp));
    }
    /** the engine calls these from its own threads (the call pages do from the peer's); the views change on the UI thread */
    private static void onUiThread(android.view.View view, Runnable change) {
        if (android.os.Looper.myLooper() == android.os.Looper.getMainLooper()) change.run();
        else view.post(change);
    }
    public static synchronized void remove(VideoRenderer.Callbacks renderer) {
        if (renderers.remove(renderer)) renderer.release();
    }
}
