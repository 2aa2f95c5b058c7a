/*
 * Forwards an ongoing gesture into a scrolling parent. startScroll records the press point and
 * arms the helper, and scrollBy then handles MOVE and UP events until it is disarmed by any other
 * action, a refusal by the parent, or an UP that arrives before any MOVE. With a child, it replays
 * the gesture as parent touch events; without one, it scrolls the parent vertically itself.
 */
package com.elleno.view;

import android.annotation.TargetApi;
import android.os.Build;
import android.view.MotionEvent;
import android.view.View;
import android.webkit.WebView;

/**
 * 判断手势的滚动效果类
 */
public class ScrollByAuxi {
    /** 限制只能在一个父类上执行滚动效果 */
    public ScrollByAuxi(View parent) { this.parent = parent; }
    /** child为滚动元素，直接位于parent内 */
    public ScrollByAuxi(View parent, View child) { this(parent, child, null); }
    /** wrapper是在parent上使用的滚动容器，child为滚动元素在容器内的子元素 */
    public ScrollByAuxi(View parent, View child, View wrapper) {
        this.parent = parent;
        this.child = child;
        this.wrapper = wrapper;
    }

    private View parent, child, wrapper;
    private boolean usedAction, actionDown;
    private float fx, fy;

    /**
     * 在每一个手势事件开始时调用，pressX/Y参数必须是每次手势事件刷新的参数（已转换为parent内坐标）。
     */
    public void startScroll(float pressX, float pressY) {
        fx = pressX; fy = pressY;
        usedAction = true; actionDown = true;
    }
    /**
     * 指示是否在参数所指定的手势事件上应用了滚动。参数必须经过程序转换（如果有缩放和偏移）。
     */
    @TargetApi(Build.VERSION_CODES.HONEYCOMB)
    public boolean scrollBy(MotionEvent event) {
        if (! usedAction) return false;
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_MOVE:
                if (actionDown) {
                    actionDown = false;
                    if (child != null) {
                        // The first move is turned into a DOWN at the recorded press point,
                        // keeping the pointer index bits, so the parent sees the gesture start.
                        event.setAction(MotionEvent.ACTION_DOWN | (event.getAction() & ~ MotionEvent.ACTION_MASK));
                        event.setLocation(fx, fy);
                    }
                } break;
            case MotionEvent.ACTION_UP: break;
            default:
                return (usedAction = false);
        }
        if (actionDown) return (usedAction = false);
        if (child != null) {
            float cx, cy;
            if (wrapper == null) {
                // These offsets convert child coordinates to parent ones: the child's position,
                // plus the wrapper's when present, minus the parent's scroll. A WebView parent
                // uses getX/getY, which include translation, instead of getLeft/getTop.
                cx = (parent instanceof WebView ? child.getX() : child.getLeft());
                cx -= parent.getScrollX();
                cy = (parent instanceof WebView ? child.getY() : child.getTop());
                cy -= parent.getScrollY();
            } else {
                cx = (parent instanceof WebView ? wrapper.getX() : wrapper.getLeft());
                cx += child.getLeft() - parent.getScrollX();
                cy = (parent instanceof WebView ? wrapper.getY() : wrapper.getTop());
                cy += child.getTop() - parent.getScrollY();
            }
            event.offsetLocation(cx, cy);
            usedAction = parent.onTouchEvent(event);
            // The offset is undone so the caller's event is unchanged after dispatch.
            event.offsetLocation(-cx, -cy);
        } else {
            // Each event adds the press Y minus the current Y to the scroll position, with a floor
            // of 0.
            int dt = Math.round(fy - event.getY());
            if (dt != 0) {
                int sy = parent.getScrollY() + dt;
                if (sy > 0) parent.scrollTo(0, sy);
                else parent.scrollTo(0, 0);
            }
        }
        return usedAction;
    }
}
