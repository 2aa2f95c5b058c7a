/*
 * Decides whether a touch sequence is a swipe-back. Each event goes to the view package's
 * QuickGesture, and its direction 3 is accepted when the mode allows it. In mode 1 the sequence
 * must also have started inside the left edge band, which is recorded at each ACTION_DOWN.
 */
package com.elleno.onetalk.fix;

import android.view.MotionEvent;

/**
 * 原生页面的滑动返回手势：快速向右滑动（见 com.elleno.view.QuickGesture）即返回。
 * 模式：0 关闭，1 只从左边缘开始的滑动，其他 任意位置开始的滑动。
 */
public class QuickGesture {
    /** 左边缘的宽度：视图宽度的 1/10，视图尚无大小时 48 像素 */
    private static final int EDGE_PIXELS = 48;

    private final com.elleno.view.QuickGesture quick = new com.elleno.view.QuickGesture();
    private int mode;
    private final int width;
    private boolean fromEdge;

    public QuickGesture(int mode, int width, int height) {
        this.mode = mode;
        this.width = width;
    }

    public void setSlideBackMode(int mode) {
        this.mode = mode;
    }

    /**
     * @return 识别出滑动返回时为 true
     */
    public boolean onGestureEvent(MotionEvent ev) {
        if (mode == 0) return false;
        if (ev.getAction() == MotionEvent.ACTION_DOWN) {
            // Width 1080 gives a 108-pixel band; width 0 or less falls back to 48.
            int edge = width > 0 ? width / 10 : EDGE_PIXELS;
            fromEdge = ev.getX() <= edge;
        }
        // Every event is fed in, not only the down, so the detector sees the whole sequence.
        int direct = quick.quickEvent(ev);
        return direct == 3 && (mode != 1 || fromEdge);
    }
}
