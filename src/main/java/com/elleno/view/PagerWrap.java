/*
 * Turns a HorizontalScrollView into a pager whose pages are the children of one LinearLayout, each
 * page as wide as the view. onInterceptTouchEvent records where a drag starts and sorts it as
 * horizontal or vertical; onTouchEvent picks the target page on release and snaps to it, reporting
 * changes to pagerEvent. For 350 ms after a release or scrollToPager, the index getters report the
 * target page instead of the still-moving scroll position.
 */
package com.elleno.view;

import android.annotation.TargetApi;
import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Interpolator;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;
import android.widget.OverScroller;

import com.elleno.util.Logger;

import java.lang.reflect.Field;

/**
 * 分页的封装滚动视图
 */
public class PagerWrap extends HorizontalScrollView {

    /** 滚行锁定，为0时标准滚行，非0时不处理触屏滚行，为负数时在抬起时恢复为0 */
    private int lockScroll;
    /** 分页宽度，即视图的宽度 */
    private int pagerWidth;
    /** 是否锁定触屏 */
    private boolean isLock;

    /**
     * Index of the page last snapped to and the one before it, as reported to pagerEvent.
     */
    private int newIdx;
    private int oldIdx;

    /** 按下XY坐标 */
    private float x;
    private float y;
    /**
     * Logical scroll X at the press, from getRightScrollX.
     */
    private float sx;
    /** 为1时是水平拖动，为-1时为垂直拖动，为0时为未知 */
    private int dr;
    /** 按下时与抬起时的时间，毫秒 */
    private long qt;
    /**
     * lt is also set by scrollToPager and starts the 350 ms window in which newIdx is trusted over
     * getScrollX.
     */
    private long lt;

    public OnPagerEvent pagerEvent;
    public LinearLayout linear;
    /** 切换页面的比例，取值范围 0.0-1.0，默认为：0.3 */
    private float switchRatio;

    public PagerWrap(Context context) {
        super(context);
        init(context, null, 0);
    }

    public PagerWrap(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context, attrs, 0);
    }

    public PagerWrap(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init(context, attrs, defStyleAttr);
    }

    @TargetApi(9)
    public class PagerOverScroller extends OverScroller {
        public PagerOverScroller(Context context) {
            super(context);
        }

        public PagerOverScroller(Context context, Interpolator interpolator) {
            super(context, interpolator);
        }

        public PagerOverScroller(Context context, Interpolator interpolator,
                                 float bounceCoefficientX, float bounceCoefficientY) {
            super(context, interpolator, bounceCoefficientX, bounceCoefficientY);
        }

        @TargetApi(11)
        public PagerOverScroller(Context context, Interpolator interpolator,
                                 float bounceCoefficientX, float bounceCoefficientY, boolean flywheel) {
            super(context, interpolator, bounceCoefficientX, bounceCoefficientY, flywheel);
        }

        @Override
        public void startScroll(int startX, int startY, int dx, int dy) {
            // Every startScroll, which smooth scrolling goes through, is forced to 350 ms,
            // matching the window the index getters rely on.
            super.startScroll(startX, startY, dx, dy, 350);
        }
    }

    public void init(Context context, AttributeSet attrs, int defStyle) {
        // Swaps the private mScroller field by reflection; if the field cannot be reached, the
        // error is logged and the default scroller and duration remain.
        try {
            //得到HorizontalScrollView类的Class对象
            Class<?> svClass = HorizontalScrollView.class;
            //得到svClass类的mScroller属性
            Field mScrollerField = svClass.getDeclaredField("mScroller");
            //修改mScrollerField为可访问
            mScrollerField.setAccessible(true);
            //构建PagerOverScroller对象
            OverScroller mScroller = new PagerOverScroller(getContext());
            //设置mScrollerField的值为mScroller
            mScrollerField.set(this, mScroller);
        } catch (Exception ex) {
            Logger.t("PagerWrap", "change smooth duration error", ex);
        }
    }

    public void onLoad(float switchRadio, boolean isHidden, boolean isHBar) {
        // Ratios of 0.1 or less fall back to 0.3; for example 0.05 becomes 0.3.
        this.switchRatio = switchRadio > 0.1 ? switchRadio : 0.3f;
        // linear is null until this runs, and the getters and scroll methods read its child count,
        // so onLoad must come first.
        linear = new LinearLayout(getContext());
        this.addView(linear);
        if (isHidden)
            setVisibility(INVISIBLE);
        setHorizontalScrollBarEnabled(isHBar);
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        // pagerWidth is 0 until the first size change, and the index math divides by it.
        this.pagerWidth = w;
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        boolean flag = false;
        switch (ev.getAction()) {
            case MotionEvent.ACTION_DOWN:
                // While scrolling is locked the gesture is never intercepted, leaving it to the
                // children.
                if (lockScroll == 0) {
                    x = ev.getX();
                    y = ev.getY();
                    sx = getRightScrollX();
                    dr = 0;
                    qt = System.currentTimeMillis();
                } else
                    return flag;
                break;
            case MotionEvent.ACTION_MOVE:
                if (lockScroll == 0) {
                    if (dr == 0) {
                        float mx = Math.abs(ev.getX() - x);
                        float my = Math.abs(ev.getY() - y);
                        // Direction is fixed once either axis passes 24 px; a vertical drag is not
                        // intercepted, so the children keep it.
                        if ((mx > 24) || (my > 24)) {
                            if (mx > my)
                                dr = 1;
                            else
                                dr = -1;
                        }
                    }
                    if (dr == -1)
                        return flag;
                } else
                    return flag;
                break;
            case MotionEvent.ACTION_UP:
                if (lockScroll < 0)
                    lockScroll = 0;
                break;
            default:
                break;
        }
        flag = super.onInterceptTouchEvent(ev);
        return flag;
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        boolean flag = true;
        if (lockScroll < 0) {
            // A negative lock lasts one gesture; the gesture is consumed so its release clears it.
            if (ev.getAction() == MotionEvent.ACTION_UP)
                lockScroll = 0;
        } else if (lockScroll != 0 || dr == -1 || isLock)
            flag = false;
        else if (ev.getAction() == MotionEvent.ACTION_UP) {
            lt = System.currentTimeMillis();
            // 采用触摸抬起的位置和时间的方式，防止长按检测不会实际滚行
            float ex = getScrollX();
            float sl = Math.abs(ex - sx);
            // sx / pagerWidth rounds down to the page the drag began on.
            int si = (int) (sx / pagerWidth);
            int nsi = si;
            // A page turns on a flick under 350 ms covering more than 44 px, or on any drag past
            // switchRatio of the width. With width 1000, sx 1000 and ex 1400 after a slow drag,
            // 400 exceeds 300, so page 2 is chosen and the view snaps to x 2000.
            if (((lt - qt) < 350 && sl > 44) || (sl > switchRatio * pagerWidth)) {
                if (ex > sx)
                    nsi = si + 1;
                else if (ex < sx)
                    nsi = si - 1;
            }
            if (nsi < 0) nsi = 0;
            smoothScrollTo(nsi * pagerWidth, 0);
            // The event fires only when the snapped page differs from the start page or from
            // newIdx; if it equals the start page, the previous newIdx becomes oldIdx.
            if (nsi != newIdx || si != oldIdx) // 只是为了状态事件
                if (nsi != si || nsi != newIdx) { // 只有左滑右滑才切换
                    if (nsi == si) // 表示到边界，修正索引
                        si = newIdx;
                    oldIdx = si;
                    newIdx = nsi;
                    if (pagerEvent != null)
                        pagerEvent.onPagerChanged(newIdx, oldIdx);
                }
        } else
            flag = super.onTouchEvent(ev);
        return flag;
    }

    /** 获取分页面布局 */
    public ViewGroup getLinear() {
        return linear;
    }

    /** 取得逻辑上的滚行位置 */
    public int getRightScrollX() {
        int x;
        // 采用触摸抬起的位置和时间的方式，防止长按检测不会实际滚行
        long t = System.currentTimeMillis() - lt;
        // Within 350 ms of a release the smooth scroll may not have arrived, so the target page's
        // x is used.
        if (t < 350 && newIdx < linear.getChildCount())
            x = newIdx * pagerWidth;
        else
            x = getScrollX(); // 无滚行
        return x;
    }

    /** 滚动到指定的分页，如果是当前分页，则不检测滚动事件 */
    public void scrollToPager(final int pager) {
        // Out-of-range pages are ignored, and this method never calls pagerEvent.
        if (pager < 0 || pager >= linear.getChildCount()) return;
        int x = pager * pagerWidth;
        final int cx = getScrollX();
        if (x != cx) {
            newIdx = pager;
            // oldIdx rounds the current X down to a page.
            oldIdx = cx / pagerWidth;
            lt = System.currentTimeMillis();
            // Jumps of more than two pages scroll instantly: width 1000 from x 0 to page 3 is 3000
            // > 2000, so scrollTo is used.
            boolean flag = Math.abs(x - cx) > pagerWidth * 2;
            if (flag) scrollTo(x, 0);
            else smoothScrollTo(x, 0);
        }
    }

    /** 获取当前分页的视图 */
    public View getActivePager() {
        View v;
        // 采用触摸抬起的位置和时间的方式，防止长按检测不会实际滚行
        long t = System.currentTimeMillis() - lt;
        if (t < 350 && newIdx < linear.getChildCount())
            v = linear.getChildAt(newIdx);
        else {
            final float cx = getScrollX();
            // Any partial offset rounds up: with width 1000, scroll X 1200 gives page 2.
            final int pager = (int) Math.ceil(cx / pagerWidth);
            if (pager < linear.getChildCount())
                v = linear.getChildAt(pager);
            else v = null;
        }
        return v;
    }

    /** 获取当前分页的序值，-1:分页失败 */
    public int getActiveIndex() {
        int index;
        // 采用触摸抬起的位置和时间的方式，防止长按检测不会实际滚行
        long t = System.currentTimeMillis() - lt;
        if (t < 350 && newIdx < linear.getChildCount())
            index = newIdx;
        else {
            final float cx = getScrollX();
            index = (int) Math.ceil(cx / pagerWidth);
            if (index >= linear.getChildCount())
                index = -1;
        }
        return index;
    }

    /** 恢复到当前的分页位置，瞬间取消滑动 */
    public void restoreActiveIndex() {
        final int sx = getScrollX();
        final int rx = newIdx * pagerWidth;
        if (sx != rx) {
            // Jumps instantly with no animation and no pager event.
            scrollTo(rx, 0);
        }
    }

    /** 恢复到指定分页的位置，如果index小于0则表示当前的分页 */
    public void restoreActiveIndex(int index) {
        if (index < 0) index = newIdx;
        // Indexes past the last child are ignored.
        if (index < linear.getChildCount()) {
            final int rx = index * pagerWidth;
            scrollTo(rx, 0);
        }
    }

    public int getPagerWidth() {
        return pagerWidth;
    }

    public void setPagerEvent(OnPagerEvent pagerEvent) {
        this.pagerEvent = pagerEvent;
    }

    public void setLockScroll(int lockScroll) {
        this.lockScroll = lockScroll;
    }

}
