/*
 * Hosts a WebRootView as its root child: attaching registers the root in its activity's web list
 * and adds it full size or with given margins, and removal unregisters, detaches and destroys it.
 * destroy tears down the root first, then every child still present, destroying WebView and
 * CoreFree children. Messages go to the current root and are dropped when none is set.
 */
package com.elleno.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.webkit.WebView;
import android.widget.FrameLayout;

@SuppressWarnings({ "WeakerAccess" })
public class WebRootWrap extends FrameLayout implements AuxiPost, CoreFree {

    public WebRootWrap(Context context) {
        super(context);
    }

    public WebRootWrap(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public WebRootWrap(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    //region 管理上下文

    private WebRootView rootView;

    public WebRootView getWebRootView() {
        return rootView;
    }

    public void setRootView(WebRootView rootView, LayoutParams layout) {
        // Registration in the shared web list comes before the view is added; removeRootView
        // undoes both steps.
        rootView.main.getBaseLayout().getWebList().add(rootView);
        if (layout == null) {
            layout = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
        }
        addView(rootView, layout);
        this.rootView = rootView;
    }

    // For example, top 48 and bottom 0 gives a full-size root inset 48 px from the top.
    public void setRootView(WebRootView rootView, int top, int bottom) {
        LayoutParams layout = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
        layout.topMargin = top;
        layout.bottomMargin = bottom;
        setRootView(rootView, layout);
    }

    public void removeRootView() {
        if (rootView != null) {
            rootView.main.getBaseLayout().getWebList().remove(rootView);
            removeView(rootView);
            rootView.destroy();
            rootView = null;
        }
    }

    @Override
    public void destroy() {
        removeRootView();

        // Each pass takes index 0 after the previous removal, so the loop ends when the frame is
        // empty.
        while (this.getChildCount() > 0) {
            View child = getChildAt(0);
            removeViewAt(0);
            if (child instanceof WebView) {
                ((WebView) child).destroy();
            } else if (child instanceof CoreFree) {
                ((CoreFree) child).destroy();
            }
        }
    }
    //endregion

    //region 消息转发

    @Override
    public void onMessage(View view, String ajaxName, String args) {
        // The root receives itself as the view argument, not the view passed in.
        if (rootView != null) {
            rootView.onMessage(rootView, ajaxName, args);
        }
    }
    //endregion
}
