/*
 * Lays its children side by side, the first at full width and the rest after it, and shows the
 * rest by scrolling its own content left. Interception claims a horizontal drag once it passes the
 * touch slop and stops the parent from taking the gesture. onTouchEvent then scrolls by each move,
 * kept between 0 and the menu width, and on release snaps open past half the menu, otherwise shut.
 * One static reference remembers the open row across all instances, so a new touch on any other
 * row closes it first.
 */
package com.elleno.onetalk.fix;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;

/**
 * A list row whose first child is the content and whose second child is a menu (e.g. a delete
 * button) laid out beyond the right edge. Swiping the row left, when allowed, reveals the menu;
 * the open row is kept as the view cache until it is reset, so a tap elsewhere can close it.
 */
public class EasySwipeMenuLayout extends ViewGroup {
    /**
     * Shared by all rows and set only when a row snaps open; resetStatus clears it only when it
     * points at the row being reset.
     */
    private static EasySwipeMenuLayout viewCache;

    private boolean canLeftSwipe = true;
    private final int touchSlop;
    private float downX, lastX;
    private boolean dragging;

    public EasySwipeMenuLayout(Context context) {
        this(context, null);
    }

    public EasySwipeMenuLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        touchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
    }

    /** The row whose menu is open, or null. */
    public static EasySwipeMenuLayout getViewCache() {
        return viewCache;
    }

    public void setCanLeftSwipe(boolean canLeftSwipe) {
        this.canLeftSwipe = canLeftSwipe;
        // Turning the swipe off also closes the row if it is open.
        if (!canLeftSwipe) resetStatus();
    }

    /** Closes the menu. */
    public void resetStatus() {
        scrollTo(0, 0);
        if (viewCache == this) viewCache = null;
    }

    private int getMenuWidth() {
        // Only the second child sets the scroll limit, so any further children are laid out but
        // cannot be scrolled into view.
        return getChildCount() > 1 ? getChildAt(1).getMeasuredWidth() : 0;
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int width = MeasureSpec.getSize(widthMeasureSpec);
        int height = 0;
        if (getChildCount() > 0) {
            View content = getChildAt(0);
            // The content is measured at exactly the row width, and its height becomes the row's
            // height.
            measureChild(content, MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY), heightMeasureSpec);
            height = content.getMeasuredHeight();
        }
        for (int i = 1; i < getChildCount(); i++) {
            // Menu children may be at most the row width and are forced to the content's height.
            measureChild(getChildAt(i), MeasureSpec.makeMeasureSpec(width, MeasureSpec.AT_MOST),
                    MeasureSpec.makeMeasureSpec(height, MeasureSpec.EXACTLY));
        }
        setMeasuredDimension(width, height);
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        int left = 0;
        for (int i = 0; i < getChildCount(); i++) {
            View child = getChildAt(i);
            // Each child starts where the one before ends, so the menu begins at the row width,
            // beyond the right edge, until it is scrolled in.
            child.layout(left, 0, left + child.getMeasuredWidth(), child.getMeasuredHeight());
            left += child.getMeasuredWidth();
        }
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent event) {
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                downX = lastX = event.getX();
                dragging = false;
                // A touch on another row closes the open one.
                if (viewCache != null && viewCache != this) viewCache.resetStatus();
                break;
            case MotionEvent.ACTION_MOVE:
                // Only horizontal distance in either direction is measured. Once it passes the
                // slop, this row takes the gesture, and the parent (a list, for example) is told
                // not to intercept for the rest of it.
                if (canLeftSwipe && Math.abs(event.getX() - downX) > touchSlop) {
                    dragging = true;
                    getParent().requestDisallowInterceptTouchEvent(true);
                    return true;
                }
                break;
        }
        return false;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                // Consuming DOWN keeps MOVE and UP coming to this view when no child has taken the
                // touch.
                downX = lastX = event.getX();
                return true;
            case MotionEvent.ACTION_MOVE:
                if (!canLeftSwipe) break;
                // A finger moving left makes lastX minus x positive and opens the menu further:
                // scrolled 20, finger 15 px left gives 35, then clamped to 0 through the menu
                // width.
                int x = getScrollX() + (int) (lastX - event.getX());
                scrollTo(Math.max(0, Math.min(getMenuWidth(), x)), 0);
                lastX = event.getX();
                dragging = true;
                return true;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                if (dragging) {
                    // Snaps at half the menu: with a 200 px menu, a release at 101 opens it and
                    // one at 100 closes it.
                    if (getScrollX() > getMenuWidth() / 2) {
                        scrollTo(getMenuWidth(), 0);
                        viewCache = this;
                    } else {
                        resetStatus();
                    }
                    dragging = false;
                    return true;
                }
                break;
        }
        // A touch that ends without a drag, and any other action, gets the default View handling,
        // such as a click.
        return super.onTouchEvent(event);
    }
}
