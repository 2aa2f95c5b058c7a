/* Stand-in for the WebRTC media engine (org.webrtc, vendor-modified build): no served build runs on this JVM. */
package org.webrtc;

import android.content.Context;
import android.util.AttributeSet;
import android.view.SurfaceView;

/** A view that shows a video track: it counts the frames it gets and tells its events. */
public class SurfaceViewRenderer extends SurfaceView implements VideoSink {
    private RendererCommon.RendererEvents events;
    private RendererCommon.ScalingType scalingType = RendererCommon.ScalingType.SCALE_ASPECT_FILL;
    private boolean mirror;
    private int frames;
    private int frameWidth, frameHeight;
    public SurfaceViewRenderer(Context context) { super(context); }
    public SurfaceViewRenderer(Context context, AttributeSet attrs) { super(context, attrs); }
    public void init(EglBase.Context sharedContext, RendererCommon.RendererEvents rendererEvents) { this.events = rendererEvents; }
    public void release() { events = null; }
    public void setMirror(boolean mirror) { this.mirror = mirror; }
    public boolean isMirror() { return mirror; }
    public void setScalingType(RendererCommon.ScalingType scalingType) { this.scalingType = scalingType; }
    public RendererCommon.ScalingType getScalingType() { return scalingType; }
    public void setEnableHardwareScaler(boolean enabled) { }
    public int getFrameCount() { return frames; }
    /** the vendor renderer callback */
    public void renderFrame(VideoRenderer.I420Frame frame) { onFrame(frame.frame); }
    /**
     * Draws nothing, and only the frame count and size drive the events; WebRTC's renderer draws
     * each frame with EGL on its render thread.
     */
    @Override public void onFrame(VideoFrame frame) {
        frames++;
        int w = frame.getRotatedWidth(), h = frame.getRotatedHeight();
        RendererCommon.RendererEvents e = events;
        if (e != null) {
            if (frames == 1) e.onFirstFrameRendered();
            if (w != frameWidth || h != frameHeight) e.onFrameResolutionChanged(w, h, frame.getRotation());
        }
        frameWidth = w; frameHeight = h;
    }
}
