/*
 * Scrolls a view vertically to a target, either at once or with a 350ms animation when smooth is
 * set and the move is more than 24px. If the view is an AuxiPost and a callback string is set, the
 * string is then passed to its onMessage. The animation runs from the start position captured in
 * scrollTo.
 */
package com.elleno.view;

import android.animation.ValueAnimator;
import android.annotation.TargetApi;
import android.os.Build;
import android.view.View;

/**
 * 滚动到指定位置辅助类
 */
@TargetApi(Build.VERSION_CODES.HONEYCOMB_MR1)
public class ScrollToAuxi implements ValueAnimator.AnimatorUpdateListener {
    public ScrollToAuxi(View view, boolean smooth) { this(view, smooth, null); }
    public ScrollToAuxi(View view, boolean smooth,  String callback) {
        this.view = view;
        this.smooth = smooth;
        this.callback = callback;
    }
    private String callback;
    private boolean smooth;
    private int cx, cy, dy;
    private View view;
    public void setSmooth(boolean value) { smooth = value; }
    public void setCallback(String value) { callback = value; }
    public void scrollTo(int content, int y) {
        cx = view.getScrollX();
        cy = view.getScrollY();
        if (y != cy) {
            // The target is clamped so the view does not pass the end of the content; for example,
            // content 1000, height 400 and target 800 give 600. If the result is negative, the
            // call returns with no scroll and no callback.
            if (view.getHeight() +y > content) y = content - view.getHeight();
            if (y < 0) return;
            dy = y - cy;
            if (smooth && Math.abs(dy) > 24) {
                ValueAnimator anim = ValueAnimator.ofFloat(0, 1);
                anim.setDuration(350); anim.addUpdateListener(this);
                anim.start();
            } else {
                view.scrollTo(cx, y);
                if (callback != null && (view instanceof AuxiPost))
                    ((AuxiPost) view).onMessage(view, callback, null);
            }
        } else if (callback != null && (view instanceof AuxiPost))
            ((AuxiPost) view).onMessage(view, callback, null);
    }

    @Override
    public void onAnimationUpdate(ValueAnimator animation) {
        float factor = animation.getAnimatedFraction();
        int y = (int) (dy *factor);
        view.scrollTo(cx, cy +y);
        // The truncated y equals dy only at fraction 1, so the callback fires once, at the end.
        if (y == dy) {
            animation.cancel();
            if (callback != null && (view instanceof AuxiPost))
                ((AuxiPost) view).onMessage(view, callback, null);
        }
    }
}
