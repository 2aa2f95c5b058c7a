/*
 * A FrameLayout that takes the place of a GL surface view. It paints itself black unless a
 * background was already set. The first time it gets a size, it tells VideoRendererGui that its
 * surface exists. It forwards z-order requests to renderers that are YuvImageRenderer instances,
 * and its resume and pause hooks do nothing.
 */
package org.webrtc;

import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;
import android.widget.FrameLayout;

public class GLSurfaceMock extends FrameLayout {
    public GLSurfaceMock(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init();
    }

    public GLSurfaceMock(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public GLSurfaceMock(Context context) {
        super(context);
        init();
    }

    /**
     * Runs after the superclass constructor, so a background from the layout attributes is already
     * applied and kept.
     */
    private void init() {
        if (getBackground() == null) {
            setBackgroundColor(Color.BLACK);
        }
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        // True when the view grows from 0×0, for example from 0×0 to 1080×720 on first layout. A
        // later change such as 1080×720 to 720×1080 does not trigger it.
        boolean initialized = oldw == 0 && oldh == 0;
        if (initialized) {
            // Posting runs the callback on the view's thread after the current layout pass, not
            // inside onSizeChanged.
            post(new Runnable() {
                @Override
                public void run() {
                    VideoRendererGui.onSurfaceCreated();
                }
            });
        }
    }

    public void onResume() {
    }

    public void onPause() {
    }

    /**
     * Renderers of any other type are ignored. The one-argument overloads below pass true.
     */
    public void setZOrderMediaOverlay(VideoRenderer.Callbacks render, boolean isMediaOverlay) {
        if (render instanceof YuvImageRenderer) {
            YuvImageRenderer gl = (YuvImageRenderer) render;
            gl.setZOrderMediaOverlay(isMediaOverlay);
        }
    }

    public void setZOrderMediaOverlay(VideoRenderer.Callbacks render) {
        if (render instanceof YuvImageRenderer) {
            YuvImageRenderer gl = (YuvImageRenderer) render;
            gl.setZOrderMediaOverlay(true);
        }
    }

    public void setZOrderOnTop(VideoRenderer.Callbacks render, boolean onTop) {
        if (render instanceof YuvImageRenderer) {
            YuvImageRenderer gl = (YuvImageRenderer) render;
            gl.setZOrderOnTop(onTop);
        }
    }

    public void setZOrderOnTop(VideoRenderer.Callbacks render) {
        if (render instanceof YuvImageRenderer) {
            YuvImageRenderer gl = (YuvImageRenderer) render;
            gl.setZOrderOnTop(true);
        }
    }
}
