/*
 * Touch listener that tells a tap from a drag and reports the gesture to a Callback. A down
 * records the origin and reports onStart; once any move strays more than 24 px from the origin on
 * either axis the gesture counts as a drag and later moves report onScroll; an up or cancel
 * reports onDown only if it never became a drag. isRaw picks screen coordinates over view-local
 * ones for every reading.
 */
package com.elleno.view;

import android.view.MotionEvent;
import android.view.View;

/**
 * 滚动触发
 * */
public class EasyScrollEvent implements View.OnTouchListener {

    /* 事件 */
    public static interface Callback {

        // 开始
        public void onStart(float x, float y);

        // 滚动
        public void onScroll(float fx, float fy, float x, float y);

        // 结束
        public void onDown(float x, float y);

    }

    /* 基础组件 */
    private boolean isRaw;
    private Callback callback;
    /**
     * Origin of the gesture, also passed to onScroll as its first point; setFocus can move it.
     */
    private float fx, fy;
    /**
     * True from a down until movement passes 24 px, i.e. while the gesture still counts as a tap.
     */
    private boolean isSf;

    /**
     * 构造函数
     *
     * @param callback * ( 事件 )
     * */
    public EasyScrollEvent(Callback callback) {
        this.callback = callback;
    }

    /**
     * 构造函数
     *
     * @param callback * ( 事件 )
     * @param isRaw * ( 是否使用屏幕坐标 )
     * */
    public EasyScrollEvent(Callback callback, boolean isRaw) {
        this.callback = callback;
        this.isRaw = isRaw;
    }

    public boolean touchEvent(MotionEvent e) {
        boolean result = false;
        switch (e.getActionMasked()) {
        case MotionEvent.ACTION_DOWN:
            fx = isRaw ? e.getRawX() : e.getX();
            fy = isRaw ? e.getRawY() : e.getY();
            isSf = true;
            if (callback != null) {
                callback.onStart(fx, fy);
            }
            break;
        case MotionEvent.ACTION_CANCEL:
        case MotionEvent.ACTION_UP:
            // Returns true only for an up or cancel that ends a tap.
            result = isSf;
            if (result) {
                if (callback != null) {
                    callback.onDown(fx, fy);
                }
            }
            break;
        case MotionEvent.ACTION_MOVE:
            if (isSf) {
                float dx = (isRaw ? e.getRawX() : e.getX()) - fx;
                float dy = (isRaw ? e.getRawY() : e.getY()) - fy;
                // From a down at (100, 100), a move to (110, 130) has dy = 30 > 24, so the tap
                // ends; that move itself is not reported, only the ones after it.
                if (Math.abs(dx) > 24 || Math.abs(dy) > 24) {
                    isSf = false;
                }
            } else {
                if (callback != null) {
                    callback.onScroll(fx, fy, isRaw ? e.getRawX() : e.getX(), isRaw ? e.getRawY() : e.getY());
                }
            }
            break;
        }
        return result;
    }

    // 校正起点
    public void setFocus(float x, float y) {
        // Moving the origin changes both the 24 px test and the first point reported to onScroll.
        this.fx = x;
        this.fy = y;
    }

    @Override
    public boolean onTouch(View v, MotionEvent event) {
        touchEvent(event);
        // Always consumes the event so the view keeps receiving the rest of the gesture.
        return true;
    }

}
