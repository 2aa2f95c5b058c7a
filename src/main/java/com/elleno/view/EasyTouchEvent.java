/*
 * Tells a tap from a drag for a single view without callbacks: touchEvent returns true only for
 * the up or cancel of a gesture that never moved more than 24 px from its down point on either
 * axis.
 */
package com.elleno.view;

import android.view.MotionEvent;

/**
 * 触发
 * */
public class EasyTouchEvent {

    private float fx, fy;
    /**
     * Set on each down and cleared for good once a move passes 24 px, so moving back near the
     * origin does not restore the tap.
     */
    private boolean isSf;

    // 调用方法
    public boolean touchEvent(MotionEvent e) {
        boolean result = false;
        switch (e.getActionMasked()) {
        case MotionEvent.ACTION_DOWN:
            fx = e.getX();
            fy = e.getY();
            isSf = true;
            break;
        case MotionEvent.ACTION_CANCEL:
        case MotionEvent.ACTION_UP:
            result = isSf;
            break;
        case MotionEvent.ACTION_MOVE:
            if (isSf) {
                float dx = e.getX() - fx;
                float dy = e.getY() - fy;
                if (Math.abs(dx) > 24 || Math.abs(dy) > 24) {
                    isSf = false;
                }
            }
            break;
        }
        return result;
    }

}
