/*
 * Root wrap that can host a PagerWrap as an extra child. setRootPager creates the pager (switch
 * ratio 0, not hidden, no scroll) and adds it with the given params or match-parent params.
 * removeRootPager detaches it, destroys its pages and clears the reference. While a pager exists,
 * messages go only to its active page; without one they use the base handling.
 */
package com.elleno.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.webkit.WebView;
import android.widget.FrameLayout;

/**
 * 页面切换容器
 */
public class WebRootPager extends WebRootWrap {
    protected PagerWrap pagerWrap;

    /* new for auto */
    public WebRootPager(Context context) {
        super(context);
    }
    /* new for xml */
    public WebRootPager(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
    /* new for auto the style */
    public WebRootPager(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    public PagerWrap getPagerWrap() {
        return pagerWrap;
    }

    public void setRootPager(FrameLayout.LayoutParams wp) {
        // An existing pager is not removed here, so removeRootPager should run first when
        // replacing one.
        pagerWrap = new PagerWrap(this.getContext());
        pagerWrap.onLoad(0, false, false);
        if (wp == null) {
            wp = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT,
                FrameLayout.LayoutParams.MATCH_PARENT);
        }
        this.addView(pagerWrap, wp);
    }

    public void removeRootPager() {
        if (pagerWrap != null) {
            this.removeView(pagerWrap);
            // Drains from index 0, so no page is skipped as the indices shift; WebViews and
            // CoreFree pages are destroyed.
            while (pagerWrap.linear.getChildCount() > 0) {
                View child = pagerWrap.linear.getChildAt(0);
                pagerWrap.linear.removeViewAt(0);
                if (child instanceof WebView) {
                    WebView web = (WebView)child;
                    web.destroy();
                }else if (child instanceof CoreFree) {
                    ((CoreFree)child).destroy();
                }
            }
            pagerWrap = null;
        }
    }

    @Override
    public void setVisibility(int visibility) {
        super.setVisibility(visibility);
        if (visibility == View.VISIBLE && this.pagerWrap != null) {
            // The pager's active index is restored on each switch to VISIBLE.
            this.pagerWrap.restoreActiveIndex();
        }
    }

    @Override
    public void destroy() {
        // The pager and its pages are torn down before the base destroy runs.
        this.removeRootPager();
        super.destroy();
    }

    @Override
    public void onMessage(View peer, String data, String target) {
        if (pagerWrap != null) {
            View child = pagerWrap.getActivePager();
            // Messages are dropped when the active page is not an AuxiPost; the page itself is
            // passed as the peer.
            if (child instanceof AuxiPost) {
                AuxiPost auxi = (AuxiPost)child;
                auxi.onMessage(child, data, target);
            }
        }else {
            super.onMessage(peer, data, target);
        }
    }
}
