/*
 * Embeds a secondary web view inside a parent WebCoreView or a supplied container and ties its
 * behaviour to that parent. onLoad records the home URL and display flags, initializes the base
 * view without a URL, then attaches the view into wrap, into item, or at absolute left/top within
 * the parent. The page loads only when onShowed runs, and onLoaded then finishes the base showing
 * and reveals a view held invisible. Quick gestures and unconsumed back presses are forwarded to
 * the parent.
 */
package com.elleno.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;

import com.elleno.util.AppUtil;
import com.elleno.util.JsonModal;
import com.elleno.util.Logger;

/**
 * 网页嵌入控制
 * @see WebCoreView
 * @see WebCorePort
 */
public class WebInnerView extends WebCoreView {

    /**
     * isWait keeps the view invisible until onLoaded; isHidden keeps it invisible even then.
     */
    private boolean isWait, isHidden;
    private ViewGroup wrap;
    public WebInnerView(Context ctx) { super(ctx); }
    public WebInnerView(Context ctx, AttributeSet attrs) { super(ctx, attrs); }
    public WebInnerView(Context ctx, AttributeSet set, int defStyle) {
        super(ctx, set, defStyle);
    }
    public void onLoad(
            String url, boolean popup, boolean scrollback, boolean keepme, WebCoreView parent,
            WebCorePort port, WebCoreData coreData, JsonModal extraData,
            ViewGroup wrap, ViewGroup item, int width, int height, int left, int top, boolean wait, boolean hide) {
        this.homeUrl = url; this.isWait = wait; this.isHidden = hide;
        // homeUrl is kept for onShowed, which loads it; the base onLoad receives null so no page
        // starts here.
        this.wrap = wrap; super.onLoad(null, popup, scrollback, keepme, parent, port, coreData, extraData);
        // A wrap container takes precedence and returns early, so the wait/hide invisibility and
        // the reveal in onLoaded never apply to it.
        if (wrap != null) {
            onAddToParent(parent, wrap, width, height); return;
        }
        if (isWait || isHidden) { setVisibility(View.INVISIBLE); }
        if (item == null) {
            // Without an item, the view is placed at left/top inside the parent.
            onAddToParent(parent, left, top, width, height);
        } else {
            onAddToParent(parent, item, width, height);
        }
    }
    /** 添加视图到父容器 */
    public void onAddToParent(WebCoreView parent, ViewGroup wrap, int width, int height) {
        wrap.addView(this, width, height);
    }
    /** 添加视图到容器 */
    public void onAddToParent(WebCoreView parent, int left, int top, int width, int height) {
        AppUtil.addView(parent, this, left, top, width, height);
    }
    public void destroy() {
        super.destroy();
        log.d("inner view is destroyed: " + homeUrl);
    }

    public void onShowed(int width, int height) {
        loadUrl(homeUrl);
    }
    public void onLoaded() {
        // The base showing logic runs only once the page has loaded, with the current size.
        super.onShowed(getWidth(), getHeight(), false);
        if (wrap == null && isWait && !isHidden) { setVisibility(View.VISIBLE); }
    }
    public boolean onQuickGesture(int direct) {
        return parent.onQuickGesture(direct);
    }
    public boolean onKeyUp(int code, KeyEvent event) {
        if (code == KeyEvent.KEYCODE_BACK) {
            // Back is handled here first, then by the parent when this view doesn't consume it.
            return super.onKeyUp(code, event) ? true : parent.onKeyUp(code, event);
        }
        return super.onKeyUp(code, event);
    }
    public ViewGroup getWrap() { return wrap; }

    /**
     * 创建内层类
     */
    public static Class<WebInnerView> createInnerClass(String clz) {
        Class<WebInnerView> clazz;
        // Logs and returns null when the class name can't be loaded.
        try {
            clazz = (Class<WebInnerView>) Class.forName(clz);
        } catch (Exception e) {
            Logger.t("WebInnerView", "inner class error", e);
            return null;
        }
        return clazz;
    }
}
