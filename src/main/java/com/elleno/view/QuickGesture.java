/*
 * Classifies a touch gesture as a quick swipe. The first move beyond 24px fixes the axis, but only
 * if it comes within 250ms of touch-down. A release within 350ms with more than 44px of travel on
 * that axis then returns the direction; anything else falls through to 0.
 */
package com.elleno.view;

import android.view.MotionEvent;

/**
 * 快速移动手势（左、右、上、下）判断类
 */
public class QuickGesture {
    /**
     * 返回0表示不是快速滑动,
     * 左 = 1, 上 = 2, 右 = 3, 下 = 4
     * */
    public int quickEvent(MotionEvent event) {
        int action = event.getAction();
        if (action == MotionEvent.ACTION_DOWN) {
            quickX = event.getX(); quickY = event.getY();
            quickD = 0; isQuick = true;
            quickTime = System.currentTimeMillis();
        } else if (action == MotionEvent.ACTION_UP) {
            // For example, a touch down at x 100 that passes x 130 at 100ms picks the horizontal
            // axis, and a release at x 160 at 300ms gives 60px of travel, so the result is 3
            // (right).
            if (quickD <= 0) return 0;
            if (System.currentTimeMillis() - quickTime < 350)
            do {
                if (quickD == 1) {
                    float xp = event.getX() - quickX;
                    if (Math.abs(xp) <= 44) break;
                    return (xp > 0) ? 3 : 1;
                }
                float yp = event.getY() - quickY;
                if (Math.abs(yp) <= 44) break;
                return (yp > 0) ? 4 : 2;
            } while (false);
        } else if (action == MotionEvent.ACTION_MOVE) {
            if (! isQuick) return 0;
            float dx = Math.abs(event.getX() - quickX);
            float dy = Math.abs(event.getY() - quickY);
            if (dx > 24 || dy > 24) {
                isQuick = false;
                if (System.currentTimeMillis() - quickTime < 250)
                if (dx > dy) quickD = 1;
                else quickD = 2;
            }
        }
        return 0;
    }

    private boolean isQuick;
    private int quickD;
    private float quickX, quickY;
    private long quickTime;
}
