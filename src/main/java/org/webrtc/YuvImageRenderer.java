/*
 * A SurfaceViewRenderer whose release always runs on the main thread. From another thread it posts
 * a UiValueTask that calls release again on the main looper and waits up to 5 seconds for it. On
 * the main thread it detaches the view from its parent before releasing the renderer.
 */
package org.webrtc;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.AttributeSet;
import android.view.ViewGroup;

public class YuvImageRenderer extends SurfaceViewRenderer implements VideoRenderer.Callbacks {
    public YuvImageRenderer(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public YuvImageRenderer(Context context) {
        super(context);
    }

    @Override
    public void release() {
        if (Looper.myLooper() != Looper.getMainLooper()) {
            try {
                // Looks up release on the runtime class and re-invokes it on the main thread;
                // lookup or wait failures are rethrown as RuntimeException.
                UiValueTask uv = new UiValueTask(getClass().getDeclaredMethod("release"), null, this);
                new Handler(Looper.getMainLooper()).post(uv);
                uv.get();
            } catch (Exception e) {
                throw new RuntimeException("Fail to join current thread to remove renderer.", e);
            }
        } else {
            ViewGroup g = (ViewGroup) getParent();
            // The view is detached from its parent before the renderer resources are released.
            if (g != null) g.removeView(this);
            super.release();
        }
    }
}
