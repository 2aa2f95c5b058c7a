/*
 * Turns a downward vertical drag on a view into a pull-down. Events fed to pullEvent move the view
 * with layout() by a fraction of the finger's travel. On release, back() animates the view either
 * to its original bounds or, when holding is enabled, to a position waitDistance below them, and
 * progress is reported through OnPullDownEvent. onAnimationUpdate shares the offset dy and the
 * bounds ol, ot, or, ob with the drag code. While isLock is set, no new pull can start; notifyWait
 * and notifyEnd enter and leave the held state from outside a gesture.
 */
package com.elleno.view;

import android.animation.ValueAnimator;
import android.annotation.TargetApi;
import android.os.Build;
import android.view.MotionEvent;
import android.view.View;

/**
 * 下拉事件辅助类
 */
@TargetApi(Build.VERSION_CODES.HONEYCOMB_MR1)
public class PullDownAuxi implements ValueAnimator.AnimatorUpdateListener {
    /**
     * 构造下拉辅助类
     * @param view 下拉对象
     * @param ratio 下拉跟随手势的比例
     * @param size 显示刷新状态的距离
     * @param stop 是否停留在刷新状态
     * @param pull 下拉过程事件
     */
    public PullDownAuxi(View view, float ratio, int size, boolean stop, OnPullDownEvent pull) {
        this.view = view;
        this.moveRatio = ratio > 0.1 ? ratio : 0.5f;
        this.waitDistance = size; this.stopIfWait = stop;
        this.pull = pull;
    }
    // 以下为需要使用的方法

    /** 判断事件应用是否有下拉，如果有下拉返回true */
    public boolean pullEvent(MotionEvent event) {
        // While animating or held, touches never start a pull. Once a gesture leaves the 24px
        // slop, a mostly upward swipe on the held view snaps it back and unlocks, and any other
        // direction only reports onPullLock.
        if (isLock) {
            int action = event.getAction();
            if (action == MotionEvent.ACTION_DOWN) {
                fx = event.getX(); fy = event.getY();
                isSf = true; isMv = false;
            } else if (action == MotionEvent.ACTION_MOVE) {
                if (! isSf) return true;
                float minM = 24; // touch slop
                float dx = event.getX() -fx, dy = event.getY() -fy;
                if (Math.abs(dx) > minM || Math.abs(dy) > minM) {
                    isSf = false;
                    if (Math.abs(dx) < Math.abs(dy) && dy < 0 && isWait) {
                        isWait = false;
                        view.layout(ol, ot, or, ob);
                        if (pull != null) pull.onPullEnd();
                        isLock = false;
                    } else if (pull != null) pull.onPullLock();
                }
                return true;
            }
            return false; // not use event
        }
        int action = event.getAction();
        if (action == MotionEvent.ACTION_DOWN) {
            // A pull begins only when the view's scroll Y is 0; otherwise the whole gesture is
            // ignored.
            if (view.getScrollY() != 0) {
                isSf = false; isMv = false;
                return false;
            }
            // Raw screen Y is used for the pull distance because layout() moves the view, which
            // would shift the view-relative Y of later events.
            ry = event.getRawY();
            fx = event.getX(); fy = event.getY();
            ol = view.getLeft();  or = view.getRight();
            ot = view.getTop();  ob = view.getBottom();
            isSf = true; isMv = false;
            isTr = false;
        } else if (action == MotionEvent.ACTION_CANCEL) {
            if (isMv) {
                isMv = false;
                view.layout(ol, ot, or, ob);
                if (pull != null) pull.onPullEnd();
            }
        } else if (action == MotionEvent.ACTION_UP) {
            if (isMv) {
                if (dy > 24) back();
                else {
                    view.layout(ol, ot, or, ob);
                    if (pull != null) pull.onPullEnd();
                }
            }
        } else if (action == MotionEvent.ACTION_MOVE) {
            if (isMv) {
                // For example, with ratio 0.5 and maxDistance 100, a 300px finger travel gives
                // 150, which is clamped to 100. ry then moves to 200px above the finger, so moving
                // back up 10px yields 95 at once.
                dy = (int) ((event.getRawY() - ry) *moveRatio);
                if (dy < 0) dy = 0;
                else if (maxDistance > 0 && dy > maxDistance) {
                    dy = maxDistance;
                    ry = event.getRawY() - dy/moveRatio; // keep the start point in step with the clamped distance
                }
                view.layout(ol, ot + dy, or, ob + dy);
                if (pull != null) {
                    pull.onPullMove(dy);
                    // onPullOver fires only when waitDistance is crossed (true going beyond it,
                    // false coming back), and only when waitDistance exceeds 24.
                    if (waitDistance > 24) {
                        if (dy > waitDistance) {
                            if (! isTr) {
                                isTr = true;
                                pull.onPullOver(true);
                            }
                        } else if (isTr) {
                            isTr = false;
                            pull.onPullOver(false);
                        }
                    }
                }
                return true;
            } else {
                // Before the slop is crossed, every move is consumed. The first move beyond 24px
                // on either axis decides the gesture, and only a mostly vertical downward move
                // starts the pull.
                if (! isSf) return false;
                float minM = 24; // touch slop
                float dx = event.getX() -fx, dy = event.getY() -fy;
                if (Math.abs(dx) > minM || Math.abs(dy) > minM) {
                    isSf = false;
                    if (Math.abs(dx) < Math.abs(dy) && dy > 0) {
                        isMv = true;
                        if (pull != null) pull.onPullStart();
                    }
                }
                return true;
            }
        }
        return false; // not use event
    }

    /**
     * From the held state, this animates from waitDistance back to the original bounds, or just
     * unlocks if the view is already there. After a drag, it locks and animates dy to 0; when
     * holding is enabled and dy passed waitDistance, it animates only the excess, so waitDistance
     * 80 and a release at 200 animate 120 down to top+80, and an excess of 24 or less jumps there
     * at once.
     */
    private void back() {
        int sd;
        if (isWait) {
            isWait = false;
            if (view.getTop() == ot) {
                if (pull != null) pull.onPullEnd();
                isLock = false;
                return;
            }
            sd = waitDistance; dy = sd;
        } else {
            isLock = true; sd = dy;
            if (stopIfWait && waitDistance > 24 && sd > waitDistance) {
                isWait = true;
                sd -= waitDistance; dy = sd;
                if (sd <= 24) {
                    view.layout(ol, ot + waitDistance, or, ob + waitDistance);
                    if (pull != null) pull.onPullWait();
                    return;
                }
            }
        }
        ValueAnimator anim = ValueAnimator.ofFloat(0, 1);
        anim.setDuration(350); anim.addUpdateListener(this);
        anim.start();
    }
    /**
     * 如果调用{@link #pullEvent(MotionEvent)}时返回false，实现滚动动作的事件中应调用{@link #disallowEvent}
     * 避免被PullDownAuxi拦截，canScrollVertically方法也要加入本类的这个判断
     */
    public void disallowEvent() { isSf = false;  isMv = false; }
    /**
     * 手势是否正处于拖动过程。
     * 如果返回true且当前事件OnTouch事件中，需要返回true。
     * 如果有多手指触发屏幕，此方法应与第一手指OnTouch结合判断
     */
    public boolean isMoving() { return isMv; }

    /**
     * A maxDistance of 0 means no clamp, and a waitDistance of 24 or less disables both the
     * threshold and the held state.
     */
    private int maxDistance, waitDistance;
    private boolean stopIfWait = true;
    private OnPullDownEvent pull;
    private float moveRatio;
    private View view;

    /**
     * isSf stays true until the first move leaves the slop, isMv while the view follows the
     * finger, isTr while beyond waitDistance, isLock while pulls are blocked, and isWait while
     * held.
     */
    private boolean isSf, isMv, isTr, isLock, isWait;
    private float fx, fy, ry;
    /**
     * These are the bounds recorded at touch-down or in notifyWait, plus the current offset dy,
     * which back() rewrites before each animation.
     */
    private int ol, or, ot, ob, dy;
    public void setMaxDistance(int value) { maxDistance = value; }
    public void setWaitDistance(int value) { waitDistance = value; }
    public void setStopIfWait(boolean value) { stopIfWait = value; }
    public void setPullEvent(OnPullDownEvent value) { pull = value; }

    @Override
    public void onAnimationUpdate(ValueAnimator animation) {
        float factor = animation.getAnimatedFraction();
        // The offset shrinks linearly from dy to 0; in the held case it sits on top of
        // waitDistance.
        int y = (int) (dy *(1 -factor));
        if (y == 0) {
            if (isWait) view.layout(ol, ot + waitDistance, or, ob + waitDistance);
            else view.layout(ol, ot, or, ob);
            if (pull != null) {
                if (isWait) pull.onPullWait();
                else pull.onPullEnd();
            }
            isLock = isWait; animation.cancel();
        } else {
            if (isWait) y += waitDistance;
            view.layout(ol, ot + y, or, ob + y);
            if (pull != null) pull.onPullMove(y);
        }
    }

    /** 数据已处理完成，如果在 "stopIfWait" 状态，返回初始状态 */
    public void notifyEnd() {
        if (! isWait) return;
        back();
    }
    /** 进入等待状态，如果允许停留显示waitDistance */
    public void notifyWait() {
        if (! stopIfWait || waitDistance <= 24 || isWait) return;
        isLock = true; isWait = true;
        ol = view.getLeft();  or = view.getRight();
        ot = view.getTop();  ob = view.getBottom();
        view.layout(ol, ot + waitDistance, or, ob + waitDistance);
        if (pull != null) pull.onPullWait();
    }


}
