/*
 * Web view shown as an animated layer over the activity's base layout. onLoad stores the wait,
 * hidden and post settings. It hands the url to the base loader only when isWait is set, then
 * builds and starts a LayerAnimation. A waiting layer loads when shown and reveals itself after
 * loading. A non-waiting layer ignores onShowed and calls the base onShowed from onLoaded at its
 * current size. Gestures and the back key drive layerAnimation, and destroy posts the stored data
 * to the parent before tearing down.
 */
package com.elleno.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.view.View;

import com.elleno.util.JsonModal;

/**
 * 弹层视图
 */
public class WebLayerView extends WebCoreView {
    private LayerAnimation layerAnimation;
    /* main */
    private boolean isWait;
    private boolean isHidden;
    private String postTarget;
    private String postData;
    /* smooth gesture */
    private int smooth;
    private float switchRatio;

    /* new for auto */
    public WebLayerView(Context context) {
        super(context);
    }
    /* new for xml */
    public WebLayerView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
    /* new for auto the style */
    public WebLayerView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    /* 加载视图 */
    public void onLoad(
        String url, boolean clear,
        boolean hasScroll, boolean hasQuick, WebCoreView parent,
        WebCorePort corePort, WebCoreData coreData, JsonModal extra,
        boolean isWait, boolean isHidden,
        String postData, String postTarget,
        /* smooth gesture */
        int smooth, float switchRatio,
        /* animation param */
        int align, int direct, long duration, int interpolator, int minitrim,
        int width, int height,
        int left, int top) {
        /* main */
        this.homeUrl = url;
        this.isWait = isWait;
        this.isHidden = isHidden;
        this.postTarget = postTarget;
        this.postData = postData;
        /* gesture */
        this.smooth = smooth;
        this.switchRatio = switchRatio;
        /* is hidden */
        if (isHidden) {
            // The setVisibility override only acts on VISIBLE, so this call does not touch
            // layerAnimation, which is still null at this point.
            this.setVisibility(View.INVISIBLE);
        }
        /* on load view */
        String newUrl = isWait ? url : null;
        super.onLoad(newUrl, clear, hasScroll, hasQuick, parent,
                corePort, coreData, extra);
        /* animation */
        BaseLayout base = main.getBaseLayout();
        // layerAnimation exists only from here on, so onLoaded, setVisibility(VISIBLE) and the
        // gesture and back-key methods rely on onLoad having run.
        layerAnimation = new LayerAnimation(base, this, isWait, isHidden, align,
            direct, duration, interpolator, minitrim, width, height, left, top);
        layerAnimation.startAnimation();
    }

    @Override
    public void destroy() {
        /* post data */
        if (postData != null) {
            // Stored data reaches the parent before the view is torn down; a null postData sends
            // nothing.
            parent.onMessage(parent, postData, postTarget);
        }
        /* strong destroy */
        super.destroy();
        log.d("layer view is destroyed: " + homeUrl);
    }

    @Override
    public void onShowed(int width, int height) {
        /* start load only if is waiting page */
        if (isWait) {
            super.onShowed(width, height);
        }
    }

    @Override
    public void onLoaded() {
        /* start animation if is waiting page */
        if (isWait) {
            // A waiting layer starts its reveal once the page has loaded.
            layerAnimation.showView(false);
        }else {
            super.onShowed(this.getWidth(), this.getHeight());
        }
    }

    @Override
    public void setVisibility(int visibility) {
        super.setVisibility(visibility);
        // if is display
        if (isHidden && visibility == View.VISIBLE) {
            // Clearing isHidden first makes the reveal run only once; later VISIBLE calls do not
            // replay it.
            isHidden = false;
            layerAnimation.showAnimView(!isWait);
        }
    }

    @Override
    public boolean onQuickGesture(int quickType) {
        /* start animation */
        return layerAnimation.quickGesture(quickType);
    }

    @Override
    public SmoothGesture openSmoothGesture() {
        // smooth 5 disables the smooth gesture, and any other value passes its magnitude. For
        // example, -3 gives SmoothGesture(3), and its negative sign also makes openSubQuickGesture
        // return a QuickGesture; 3 gives the smooth gesture only.
        if (smooth != 5) {
            return new SmoothGesture(this, Math.abs(smooth), switchRatio);
        }else {
            return null;
        }
    }

    @Override
    public QuickGesture openSubQuickGesture() {
        if (smooth < 0) {
            return new QuickGesture();
        }else {
            return null;
        }
    }

    @Override
    public boolean onSmoothGesture() {
        /* start animation */
        return layerAnimation.smoothGesture();
    }

    @Override
    public boolean onKeyUp(int keyCode, KeyEvent event){
        // for back key
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            // The back key is always consumed; if the base view does not handle it, the layer
            // animates back.
            boolean valid = super.onKeyUp(keyCode, event);
            if (!valid) {
                layerAnimation.backView();
            }
            return true;
        }
        return super.onKeyUp(keyCode, event);
    }

    public LayerAnimation getLayerAnimation() {
        return layerAnimation;
    }
}
