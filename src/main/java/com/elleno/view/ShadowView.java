/*
 * A coloured view that swallows every touch. On ACTION_UP, when data is set, it passes data and
 * target to the WebCoreView given to onLoad, which also sets the colour and returns this for
 * chaining.
 */
package com.elleno.view;

import android.content.Context;
import android.view.MotionEvent;
import android.view.View;

public class ShadowView extends View {
    private String data, target;
    private WebCoreView core;
    public ShadowView(Context context) { super(context); }
    public ShadowView onLoad(WebCoreView core, int color, String data, String target) {
        this.core = core; this.data = data; this.target = target;
        setBackgroundColor(color); return this;
    }
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (event.getAction() == MotionEvent.ACTION_UP && data != null)
            core.onMessage(core, data, target);
        return true;
    }
}
