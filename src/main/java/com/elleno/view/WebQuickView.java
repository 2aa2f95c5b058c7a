/*
 * Top-level web page view built by WebQuickRender.createQuick. onShowed loads homeUrl at once, and
 * onLoaded forwards the current size to the base onShowed. Page-start and page-finish callbacks
 * toggle network image blocking, run the initial script, and show or hide the optional progress
 * view. The progress view is attached to the base layout's top layer if it is not already
 * attached. Quick gesture 3 goes back or closes the activity; gesture 1 goes forward only in
 * strict mode.
 */
package com.elleno.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.webkit.WebSettings;
import android.widget.FrameLayout;

/**
 * 快速视图
 */
public class WebQuickView extends WebRootView {
    private ProgressView progView;
    /* block image */
    private int blockImage;
    /* initial script */
    private String initialScript;

    /* new for auto */
    public WebQuickView(Context context) {
        super(context);
    }
    /* new for xml */
    public WebQuickView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
    /* new for auto the style */
    public WebQuickView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    @Override
    public void destroy() {
        super.destroy();
        log.d("quick view is destroyed: " + homeUrl);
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

    @Override
    public void onStarted() {
        /* block image at first */
        if (blockImage != 0) {
            WebSettings settings = this.getSettings();
            settings.setBlockNetworkImage(true);
        }
        /* for progress */
        if (progView == null) {
            return;
        }
        // Attaches the progress view when createQuick could not (no top parent yet) or when it has
        // since been detached.
        if (progView.getParent() == null && main.baseLayout != null) {
            BaseLayout l = main.baseLayout;
            if (l.getTopParent() != null) {
                FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(
                        FrameLayout.LayoutParams.MATCH_PARENT,
                        FrameLayout.LayoutParams.MATCH_PARENT);
                l.addTopView(progView, lp);
            }
        }
        if (progView.getVisibility() != View.VISIBLE) {
            progView.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public void onFinished() {
        /* initial script */
        if (initialScript != null) {
            // Runs after every finished page, not only the first one.
            this.evalJavascript(initialScript);
        }
        /* block image at last */
        if (blockImage > 0) {
            WebSettings settings = this.getSettings();
            settings.setBlockNetworkImage(false);
        }
        /* for progress */
        if (progView == null) {
            return;
        }
        if (progView.getVisibility() == View.VISIBLE) {
            progView.setVisibility(View.INVISIBLE);
        }
    }

    @Override
    public void onProgress(int newProgress) {
        if (progView != null) {
            progView.setProgress(newProgress);
            progView.invalidate();
        }
    }

    @Override
    public boolean onQuickGesture(int quickType) {
        /* go back or close */
        if (quickType == 3) {
            // The gesture acts only with no horizontal scroll: it goes back in history, or
            // finishes the activity when there is no history. A sideways-scrolled page returns
            // false.
            if (this.getScrollX() == 0) {
                if (this.canGoBack()) {
                    this.goBack();
                }else {
                    main.finish();
                }
                return true;
            }else {
                return false;
            }
        }
        /* for forward */
        if (quickType == 1&&isStrictMode()) {
            if (this.canGoForward()) {
                this.goForward();
                return true;
            }else {
                return false;
            }
        }
        return false;
    }

    public ProgressView getProgView() {
        return progView;
    }
    public void setProgView(ProgressView progView) {
        this.progView = progView;
    }
    public int getBlockImage() {
        return blockImage;
    }
    public void setBlockImage(int blockImage) {
        this.blockImage = blockImage;
    }
    public String getInitialScript() {
        return initialScript;
    }
    public void setInitialScript(String initialScript) {
        this.initialScript = initialScript;
    }
}
