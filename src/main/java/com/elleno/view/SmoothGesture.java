/*
 * Lets a view be dragged by touch along one axis, then either animates it back to where it started
 * or reports that it was pulled far enough to finish in a direction. smoothEvent must receive
 * every touch event of a gesture in order. DOWN records the view's bounds and the pointer
 * position. The first MOVE past a 24 px slop, if it comes within 250 ms, picks the axis. Later
 * MOVEs lay the view out at the origin plus the pointer's total offset, and UP either returns a
 * direction code or calls back(). The going flag set by back()'s animation makes smoothEvent
 * ignore events until the animation ends.
 */
package com.elleno.view;

import android.view.MotionEvent;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;

public class SmoothGesture {

    private View view;
    /**
     * direction 0 lets the view follow the finger either way along the chosen axis; 1 allows only
     * rightward, 3 only leftward, 2 only downward and 4 only upward drags. dragAxis is -1 until an
     * axis is chosen, then 0 for horizontal and 1 for vertical.
     */
    private int direction, dragAxis;
    private float switchRatio;
    public SmoothGesture(View view, int dir, float ratio){
        this.view = view;
        this.direction = dir;
        // switchRatio is the fraction of the view's width or height that a slow drag must exceed
        // to finish; 0.1 or less becomes 0.3, so a 400 px wide view then needs more than 120 px.
        this.switchRatio = ratio > 0.1 ? ratio : 0.3F;
    }

    // ---------------------------------------------------------------------------

    private float rawDownX, rawDownY;
    /**
     * downX and downY are view-relative and only pick the axis before the view has moved; dragging
     * uses the raw screen coordinates because the view's own frame shifts every time it is laid
     * out again.
     */
    private float downX, downY;
    /**
     * Captured on DOWN; each MOVE lays the view out from these plus the total offset, never
     * incrementally from its current position.
     */
    private int originLeft, originRight;
    private int originTop, originBottom;
    private long downTime;
    /**
     * isSensing lasts from DOWN until the pointer first leaves the slop; isMoving is set only once
     * an axis has been chosen.
     */
    private boolean isSensing, isMoving;

    /**
     * Position at release, read by back() as the starting offset of the return animation.
     */
    private int currentLeft, currentTop;

    /**
     * Returns the direction the view was dragged out to on release, 0 otherwise.
     */
    public int smoothEvent(MotionEvent ev){
        // Even DOWN is ignored while the return animation runs, so a new drag cannot start from a
        // half-animated position.
        if(going) return 0;
        int action = ev.getAction();
        if(action == MotionEvent.ACTION_DOWN){
            rawDownX = ev.getRawX();
            rawDownY = ev.getRawY();
            downX = ev.getX();
            downY = ev.getY();
            originLeft = view.getLeft();
            originRight = view.getRight();
            originTop = view.getTop();
            originBottom = view.getBottom();
            // Reset per gesture so an axis from a previous drag cannot carry over.
            dragAxis = -1;
            downTime = System.currentTimeMillis();
            isSensing = true;
            isMoving = false;
        }else if(action == MotionEvent.ACTION_UP){
            // A release without an established drag returns 0 and leaves the view where it is.
            if(isMoving){
                currentLeft = view.getLeft();
                currentTop = view.getTop();
                if(dragAxis == 0){ // left-right
                    int sl = currentLeft - originLeft;
                    // Already at the origin, so there is nothing to animate back.
                    if(sl == 0) return 0;
                    // Direction 0 always snaps back and reports 0; it never finishes.
                    if(direction == 0){
                        back();
                    }else{
                        sl = Math.abs(sl);
                        if(direction == 1){ // extract-right
                            // Finishes on a fast flick (released within 350 ms of DOWN and more
                            // than 44 px out) or on any drag beyond switchRatio of the width. With
                            // width 400 and ratio 0.3, a 100 px drag released after 500 ms goes
                            // back, while a 130 px drag finishes. On finish the view stays where
                            // it was dropped.
                            if((System.currentTimeMillis() - downTime < 350 &&
                                    sl > 44) || sl > switchRatio * view.getWidth())
                                return 1; // finish
                            back();
                        }else if(direction == 3){ // extract-left
                            if((System.currentTimeMillis() - downTime < 350 &&
                                    sl > 44) || sl > switchRatio * view.getWidth())
                                return 3; // finish
                            back();
                        }
                    }
                }else{ // up-down
                    // Reached only with dragAxis 1, because isMoving is never set while dragAxis
                    // is -1.
                    int sh = currentTop - originTop;
                    if(sh == 0) return 0;
                    if(direction == 0){
                        back();
                    }else{
                        sh = Math.abs(sh);
                        if(direction == 2){ // extract-down
                            if((System.currentTimeMillis() - downTime < 350 &&
                                    sh > 44) || sh > switchRatio * view.getHeight())
                                return 2; // finish
                            back();
                        }else if(direction == 4){ // extract-up
                            if((System.currentTimeMillis() - downTime < 350 &&
                                    sh > 44) || sh > switchRatio * view.getHeight())
                                return 4; // finish
                            back();
                        }
                    }
                }
            }
        }else if(action == MotionEvent.ACTION_MOVE){
            if(isMoving){
                if(dragAxis == 0){ // left-right
                    // Total offset since DOWN, truncated to whole pixels.
                    int sl = (int) (ev.getRawX() - rawDownX);
                    if(direction == 0){
                        view.layout(originLeft + sl, originTop,
                                originRight + sl, originBottom);
                    }else if(direction == 1){ // extract-right
                        // Keeps the view from passing the origin in the wrong direction: pulling
                        // back past the start pins it at the origin, and the layout call is
                        // skipped once it is already there.
                        if(sl > 0){
                            view.layout(originLeft + sl, originTop,
                                    originRight + sl, originBottom);
                        }else{
                            if(view.getLeft() != originLeft){
                                view.layout(originLeft, originTop,
                                        originRight, originBottom);
                            }
                        }
                    }else if(direction == 3){ // extract-left
                        if(sl < 0){
                            view.layout(originLeft + sl, originTop,
                                    originRight + sl, originBottom);
                        }else{
                            if(view.getLeft() != originLeft){
                                view.layout(originLeft, originTop,
                                        originRight, originBottom);
                            }
                        }
                    }
                }else{ // up-down
                    // Same scheme as the horizontal case, applied to top and bottom.
                    int sh = (int) (ev.getRawY() - rawDownY);
                    if(direction == 0){
                        view.layout(originLeft, originTop + sh,
                                originRight, originBottom + sh);
                    }else if(direction == 2){ // extract-down
                        if(sh > 0){
                            view.layout(originLeft, originTop + sh,
                                    originRight, originBottom + sh);
                        }else{
                            if(view.getTop() != originTop){
                                view.layout(originLeft, originTop,
                                        originRight, originBottom);
                            }
                        }
                    }else if(direction == 4){
                        if(sh < 0){
                            view.layout(originLeft, originTop + sh,
                                    originRight, originBottom + sh);
                        }else{
                            if(view.getTop() != originTop){
                                view.layout(originLeft, originTop,
                                        originRight, originBottom);
                            }
                        }
                    }
                }
            }else if(isSensing){
                float sl = ev.getX() - downX;
                float sh = ev.getY() - downY;
                // 24 px slop; isSensing is cleared here so the axis decision is made only once per
                // gesture.
                if(Math.abs(sl) > 24 || Math.abs(sh) > 24){
                    isSensing = false;
                    // If the slop is crossed after 250 ms, dragAxis stays -1 and every later MOVE
                    // and UP of this gesture does nothing.
                    if(System.currentTimeMillis() - downTime < 250){
                        // The larger component picks the axis. A move against the allowed
                        // direction, such as a 30 px leftward swipe with direction 1, leaves
                        // dragAxis at -1, so there is no drag.
                        if(Math.abs(sl) > Math.abs(sh)){
                            if(direction == 0){
                                dragAxis = 0;
                            }else if(direction == 1){ // extract-right
                                if(sl > 0) dragAxis = 0;
                            }else if(direction == 3){ // extract-left
                                if(sl < 0) dragAxis = 0;
                            }
                        }else{
                            if(direction == 0){
                                dragAxis = 1;
                            }else if(direction == 2){ // extract-down
                                if(sh > 0) dragAxis = 1;
                            }else if(direction == 4){ // extract-up
                                if(sh < 0) dragAxis = 1;
                            }
                        }
                        if(dragAxis >= 0) isMoving = true;
                    }
                }
            }
        }
        return 0;
    }

    // ---------------------------------------------------------------------------

    private boolean going;

    /**
     * Puts the view back at its origin immediately, then animates a translation from the released
     * offset back to zero so the return looks smooth. The offset used is currentLeft or currentTop
     * as recorded on release, measured from originLeft or originTop.
     */
    public void back(){
        // The real layout jumps to the origin first, then the animation starts from the released
        // offset. For a release 80 px to the right, it runs from translation 80 to 0, so nothing
        // visibly jumps.
        view.layout(originLeft, originTop, originRight, originBottom);
        TranslateAnimation anim = new TranslateAnimation(
                dragAxis == 0 ? currentLeft - originLeft : 0, 0,
                dragAxis == 1 ? currentTop - originTop : 0, 0
        );
        anim.setDuration(350);
        // fillAfter holds the end state until onAnimationEnd clears the animation and lets
        // smoothEvent accept events again.
        anim.setFillAfter(true);
        anim.setAnimationListener(new TranslateAnimation.AnimationListener() {
            public void onAnimationStart(Animation animation) {
                going = true;
            }
            public void onAnimationRepeat(Animation animation) {}
            public void onAnimationEnd(Animation animation) {
                view.clearAnimation();
                going = false;
            }
        });
        view.startAnimation(anim);
    }
}
