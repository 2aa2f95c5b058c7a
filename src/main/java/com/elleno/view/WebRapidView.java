package com.elleno.view;

import android.content.Context;
import android.util.AttributeSet;

/**
 * 快速视图
 */
public class WebRapidView extends WebRootView {

    /* new for auto */
    public WebRapidView(Context context) {
        super(context);
    }
    /* new for xml */
    public WebRapidView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
    /* new for auto the style */
    public WebRapidView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    @Override
    public void onShowed(int width, int height) {
        /* start load if is ready view */
        this.loadUrl(this.homeUrl);
    }

    @Override
    public void onLoaded() {
        super.onShowed(this.getWidth(), this.getHeight());
    }
}
