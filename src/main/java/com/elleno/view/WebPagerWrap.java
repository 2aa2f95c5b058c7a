/*
 * Pager placed inside a WebCoreView that reports page switches to that page's JavaScript. onLoad
 * stores the parent, registers itself as the pager event listener only when a callback name is
 * given, loads the pager, and attaches it to the parent at the given position and size. destroy
 * detaches the linear strip and tears down its pages.
 */
package com.elleno.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.webkit.WebView;

import com.elleno.util.AppUtil;

/**
 * 页面切换容器
 */
public class WebPagerWrap extends PagerWrap implements CoreFree, OnPagerEvent {
    private WebCoreView parent;
    private String pagerChanged;

    public WebPagerWrap(Context context) {
        super(context);
    }
    public WebPagerWrap(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
    public WebPagerWrap(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public void onLoad(float switchRatio, boolean isHidden, boolean hasScroll,
        int width, int height, int left, int top, WebCoreView parent, String pagerChanged) {
        this.parent = parent;
        if (pagerChanged != null) {
            this.pagerChanged = pagerChanged;
            // Without a callback name, pagerEvent is left as it was and this wrap is not
            // registered.
            this.pagerEvent = this;
        }
        super.onLoad(switchRatio, isHidden, hasScroll);
        /* add view */
        AppUtil.addView(parent, this, left, top, width, height);
    }

    @Override
    public void setVisibility(int visibility) {
        super.setVisibility(visibility);
        if (visibility == View.VISIBLE) {
            // Every switch to VISIBLE restores the active page index.
            this.restoreActiveIndex();
        }
    }

    @Override
    public void onPagerChanged(int pagerIndex, int backIndex) {
        String js = "%s(%d,%d)";
        // For example, callback "onPage" with index 2 and back index 1 evaluates "onPage(2,1)".
        js = String.format(js, pagerChanged, pagerIndex, backIndex);
        parent.evalJavascript(js);
    }

    @Override
    public void destroy() {
        // The strip is detached first and then emptied from index 0, destroying WebViews and
        // CoreFree children.
        this.removeView(this.linear);
        while (this.linear.getChildCount() > 0) {
            View child = this.linear.getChildAt(0);
            this.linear.removeViewAt(0);
            if (child instanceof WebView) {
                WebView web = (WebView)child;
                web.destroy();
            }else if (child instanceof CoreFree) {
                ((CoreFree)child).destroy();
            }
        }
    }
}
