/*
 * Hosts content in a FrameLayout: a lazily built ScrollView holding a vertical LinearLayout, plus
 * views added straight to the frame. While the view is open, messages and show events go to an
 * agency object. Ajwx method names are run by reflection against this class, and the back key
 * drives a stack of AuxiPost handlers. Touches pass first through an optional pull-down helper,
 * which acts only while the scroll target is at its top, then through an optional QuickGesture
 * that finishes the activity. onShowed runs when the size changes from 0 by 0, gated by an
 * optional FixGrantPort check, and destroy sets isClosed, after which messages are dropped and
 * keys swallowed.
 */
package com.elleno.onetalk.fix;

import android.content.Context;
import android.os.Build;
import android.os.SystemClock;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.view.ViewCompat;
import android.support.v7.widget.RecyclerView;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.Toast;

import com.elleno.app.CoreActivity;
import com.elleno.util.AjwxPort;
import com.elleno.util.AjwxTask;
import com.elleno.util.AjwxUtil;
import com.elleno.util.JsonModal;
import com.elleno.util.Logger;
import com.elleno.util.TaskDispatcher;
import com.elleno.view.AuxiPost;
import com.elleno.view.CoreFree;
import com.elleno.view.OnPullDownEvent;
import com.elleno.view.OnShowEvent;
import com.elleno.view.PullDownAuxi;
import com.elleno.view.WebCoreView;

import java.util.ArrayList;
import java.util.LinkedList;

public class FixCoreView extends FrameLayout implements AuxiPost, AjwxPort, CoreFree {
    public static final String MSG_BACK = "back";
    public static final String MSG_LOADED = "loaded";

    /**
     * Set only when the constructing context is a CoreActivity. It supplies the context for
     * inflation, scroll and linear layouts and toasts, the base layout, and child views.
     */
    public CoreActivity main;
    public WebCoreView parent;
    public boolean isClosed;
    public Logger log;

    /**
     * Gets messages, show events and destroy. Its abilities are checked with instanceof at each
     * use, so any object may be set.
     */
    private Object agency;
    /**
     * Stack of {handler, string, string} entries used by the back key; the last entry pushed is
     * the one triggered.
     */
    private ArrayList<Object[]> backQueue;
    private FixGrantPort mGrant;
    private QuickGesture mQuickGesture;
    private ScrollView mScrollView;
    private LinearLayout linear;
    private PullDownAuxi pullDownAuxi;
    /**
     * First ScrollView or RecyclerView found below this frame; it decides whether the pull-down
     * helper may take a touch.
     */
    private View mTarget;
    private Toast mToast;

    public FixCoreView(Context context) { this(context, null); }
    public FixCoreView(@NonNull Context context, @Nullable AttributeSet attrs) { this(context, attrs, 0); }
    public FixCoreView(@NonNull Context context, @Nullable AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init(context);
    }

    private void init(Context context) {
        if (context instanceof CoreActivity) main = (CoreActivity)context;
        if (log == null) log = new Logger(getClass());
        // A clickable view consumes touches, so they do not reach views lying beneath this frame.
        setClickable(true);
    }

    /**
     * "hasScroll" defaults to true when absent. QuickGesture is built with the current width and
     * height, which are 0 if this runs before the first layout.
     */
    public void onLoad(FixCoreView parent, JsonModal arg) {
        if (arg != null) {
            setVerticalScrollBarEnabled(arg.optBoolean("hasScroll", true));
            if (arg.exist("quickGestureMode")) setQuickGestureMode(arg.getInt("quickGestureMode"));
        }
    }

    /**
     * The agency's onShow is posted by reflection first, then MSG_LOADED is sent, then the scroll
     * returns to the top. Focus is requested last so this view receives key events such as the
     * back key handled in onKeyUp.
     */
    public void onShowed() {
        if (agency instanceof OnShowEvent) {
            Class<?>[] klas = {View.class}; Object[] args = {this};
            TaskDispatcher.postReflex(agency, "onShow", klas, args);
        }
        onMessage(this, null, MSG_LOADED);
        if (mScrollView != null && linear != null) mScrollView.smoothScrollTo(0, 0);
        setFocusableInTouchMode(true); requestFocus();
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        // A previous size of 0 by 0 marks the first layout or a return from zero size. Without a
        // grant, or when the grant's check passes, the view counts as shown.
        if (oldh == 0 && oldw == 0) {
            if (mGrant == null || mGrant.check(main)) onShowed();
        }
    }

    /**
     * Converts density-independent units to pixels, truncating toward zero: density 2.75 and 10
     * give 27.
     */
    public int getScaledSize(int px) {
        return (int) (CoreActivity.DEVICE_DENSITY * px);
    }

    /**
     * Positive sizes are scaled, and negative ones are measured back from full (density 3, full
     * 1080, size -20 gives 1020). Zero becomes full only when zFull is set; otherwise it stays 0.
     */
    public int getScaledSize(int size, int full, boolean zFull) {
        if (size > 0) size = getScaledSize(size);
        else if (size < 0) size = full + getScaledSize(size);
        else if (zFull) size = full;
        return size;
    }

    public View getScaledLayout(int layout) { return getScaledLayout(layout, null, false); }
    public View getScaledLayout(int layout, ViewGroup root) { return getScaledLayout(layout, root, false); }
    /**
     * Only inflates the resource through the system LayoutInflater; no density scaling is applied.
     */
    public View getScaledLayout(int layout, ViewGroup root, boolean attachToRoot) {
        LayoutInflater inflater = (LayoutInflater) main.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        return inflater.inflate(layout, root, attachToRoot);
    }

    public static View getScaledLayout(Context context, int layout, ViewGroup root) {
        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        return inflater.inflate(layout, root, false);
    }

    public static View getScaledLayout(Context context, int layout, ViewGroup root, boolean attachToRoot) {
        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        return inflater.inflate(layout, root, attachToRoot);
    }

    @Override
    public Object runAjwxObj(String method, JsonModal data, AjwxTask task) {
        try {
            // The method is looked up against FixCoreView through AjwxUtil. An unknown name is
            // logged as a warning and any other exception is logged; both cases return null.
            return AjwxUtil.runAjwxObj(FixCoreView.class, this, method, data, task);
        } catch (NoSuchMethodException e) {
            log.d(String.format("ajwx: [%s] not found", method), Logger.LEVEL_WARN);
        } catch (Exception e) {
            log.d("ajwx error", e);
        }
        return null;
    }

    @Override
    public void onMessage(View src, String data, String msg) {
        // Nothing is forwarded once destroy has set isClosed, or when the agency is not an
        // AuxiPost.
        if (!isClosed && agency instanceof AuxiPost) {
            ((AuxiPost)agency).onMessage(src, data, msg);
        }
    }

    @Override
    public void destroy() {
        if (agency instanceof CoreFree) ((CoreFree)agency).destroy();
        mQuickGesture = null;
        backQueue = null;
        // linear is only ever assigned after mScrollView exists, so the scroll view is non-null
        // here. Children are taken from index 0 until none remain, and each CoreFree is destroyed
        // after it is detached.
        if(linear != null) {
            removeView(mScrollView);
            mScrollView.removeView(linear);

            while (linear.getChildCount() > 0) {
                View view = linear.getChildAt(0);
                linear.removeViewAt(0);
                if (view instanceof CoreFree) ((CoreFree) view).destroy();
            }
            linear = null;
            mScrollView = null;
        }
        // From here onMessage forwards nothing and onKeyUp consumes every key.
        isClosed = true;
    }

    /**
     * Breadth-first search, taking from the front of the queue and filling at the back, for the
     * nearest scrollable descendant. Once found, the target is kept for the life of the view,
     * because nothing resets mTarget.
     */
    private void ensureTarget() {
        if (mTarget != null) return;
        LinkedList<ViewGroup> stack = new LinkedList<>();
        stack.add(this);
        while (!stack.isEmpty()) {
            ViewGroup parent = stack.removeFirst();
            for (int i = 0; i < parent.getChildCount(); i ++) {
                View child = parent.getChildAt(i);
                if (child instanceof ScrollView || child instanceof RecyclerView) {
                    mTarget = child; return;
                } else if (child instanceof ViewGroup) {
                    stack.addLast((ViewGroup)child);
                }
            }
        }
    }

    /**
     * Returns false when no target exists, which lets a pull-down start. canScrollVertically with
     * -1 is true while the content can still move toward its top.
     */
    public boolean canChildScrollUp() {
        boolean ret = true;
        if (mTarget == null) return false;
        if (Build.VERSION.SDK_INT < 14) {
            if (mTarget instanceof AbsListView) {
                final AbsListView absListView = (AbsListView) mTarget;
                ret = absListView.getChildCount() > 0
                    && (absListView.getFirstVisiblePosition() > 0
                    || absListView.getChildAt(0)
                    .getTop() < absListView.getPaddingTop());
            } else {
                ret = ViewCompat.canScrollVertically(mTarget, -1) ||
                        mTarget.getScrollY() > 0;
            }
        } else {
            ret = ViewCompat.canScrollVertically(mTarget, -1);
        }
        return ret;
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        if (pullDownAuxi != null) {
            ensureTarget();
            // The pull-down helper gets the event only while the target is at its top. If the
            // helper consumes it, neither the quick gesture nor the children see it.
            if (!canChildScrollUp() && pullDownAuxi.pullEvent(ev)) return true;
        }
        // A recognised quick gesture finishes the whole activity and consumes the event instead of
        // delivering it.
        if (mQuickGesture == null || !mQuickGesture.onGestureEvent(ev)) {
            return super.dispatchTouchEvent(ev);
        } else {
            main.finish(); return true;
        }
    }

    public void cancelTouchEvent() {
        // Sends a synthetic ACTION_CANCEL at 0,0 straight to the FrameLayout dispatch, skipping
        // the pull-down and gesture checks, so children drop any touch in progress. The event
        // comes from the MotionEvent pool and is recycled after use.
        long now = SystemClock.uptimeMillis();
        MotionEvent cancel = MotionEvent.obtain(now, now,
            MotionEvent.ACTION_CANCEL, 0, 0, 1);
        super.dispatchTouchEvent(cancel); cancel.recycle();
    }

    @Override
    public boolean onKeyUp(int keyCode, KeyEvent event) {
        if (isClosed) return true;
        // For the back key, peekBack's result is returned, so false (no handler) leaves back
        // handling to the activity.
        if (keyCode == KeyEvent.KEYCODE_BACK) return peekBack();
        return super.onKeyUp(keyCode, event);
    }

    /**
     * Lazily creates a full-size ScrollView in this frame and the vertical LinearLayout inside it.
     * getScroll builds the same pair but returns the scroll view.
     */
    public LinearLayout getLinear() {
        if (mScrollView == null) { mScrollView = new ScrollView(main); addView(mScrollView, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT)); }
        if (linear == null) { linear = new LinearLayout(main); linear.setOrientation(LinearLayout.VERTICAL);
            mScrollView.addView(linear, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT)); }
        return linear;
    }

    public ScrollView getScroll() {
        if (mScrollView == null) { mScrollView = new ScrollView(main); addView(mScrollView, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT)); }
        if (linear == null) { linear = new LinearLayout(main); linear.setOrientation(LinearLayout.VERTICAL);
            mScrollView.addView(linear, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT)); }
        return mScrollView;
    }

    /**
     * A ScrollView accepts only one direct child and a view can have only one parent, so this
     * needs a scroll view with no child yet and a detached linear.
     */
    public void setLinear(LinearLayout linear) {
        if (mScrollView == null) { mScrollView = new ScrollView(main); addView(mScrollView, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT)); }
        this.linear = linear; mScrollView.addView(linear, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT));
    }

    /**
     * Expects child 0 to be a LinearLayout. It is taken out with all other children and hosted
     * again inside a scroll view, which is created here only if none exists yet.
     */
    public void toScroll() {
        LinearLayout linear = (LinearLayout)getChildAt(0);
        removeAllViews(); setLinear(linear);
    }

    public void setAgency(Object agency) {
        this.agency = agency;
    }

    public void setGrant(FixGrantPort grant) {
        mGrant = grant;
    }

    /**
     * The gesture object is created once, sized from the current width and height; later calls
     * only change its mode.
     */
    public void setQuickGestureMode(int mode) {
        if (mQuickGesture == null) mQuickGesture = new QuickGesture(mode, getWidth(), getHeight());
        else mQuickGesture.setSlideBackMode(mode);
    }

    public void showTextToast(String msg) {
        // Cancels any toast this view showed before, so only the latest one stays.
        hideTextToast();
        mToast = Toast.makeText(main, msg, Toast.LENGTH_SHORT);
        mToast.show();
    }

    public void showTextToast(int msg) {
        hideTextToast();
        mToast = Toast.makeText(main, msg, Toast.LENGTH_SHORT);
        mToast.show();
    }

    public void hideTextToast() {
        if(mToast != null) { mToast.cancel(); mToast = null; }
    }

    public void setPullDown(int distance, boolean force, OnPullDownEvent handle) {
        // Ignored below API 12. Negative distances are commands: -1 ends, -2 waits, -3 drops the
        // helper and -4 disallows pulling. Any other negative value sets the maximum (-300 gives
        // 300). Zero or more updates the existing helper or creates one.
        if (Build.VERSION.SDK_INT < 12) return;
        if (distance == -1) {
            if (pullDownAuxi != null) pullDownAuxi.notifyEnd();
        } else if (distance == -2) {
            if (pullDownAuxi != null) pullDownAuxi.notifyWait();
        } else if (distance == -3) { // Destroy
            pullDownAuxi = null;
        } else if (distance == -4) { // Disable Pull Down
            if (pullDownAuxi != null) pullDownAuxi.disallowEvent();
        } else if (distance < 0) { // Maximum
            if (pullDownAuxi != null) pullDownAuxi.setMaxDistance(-distance);
        } else {
            if (pullDownAuxi != null) {
                pullDownAuxi.setWaitDistance(distance);
                pullDownAuxi.setStopIfWait(force);
                pullDownAuxi.setPullEvent(handle);
            } else {
                pullDownAuxi = new PullDownAuxi(this, 0, distance, force, handle);
            }
        }
    }

    public void setPullDownStatus(int status) {
        // Only negative values are passed on, as setPullDown commands, and those branches ignore
        // force and handle. For example, -200 sets a maximum of 200.
        if (status < 0) setPullDown(status, true, null);
    }

    public void setPullDownMax(int distance) {
        // Unlike setPullDown, the distance is passed unchanged, and nothing happens without a
        // helper.
        if (pullDownAuxi != null) pullDownAuxi.setMaxDistance(distance);
    }

    public void setPullDownEvent(OnPullDownEvent handle) {
        if (pullDownAuxi != null) pullDownAuxi.setPullEvent(handle);
    }

    public boolean isPullDownMoving() {
        return pullDownAuxi != null && pullDownAuxi.isMoving();
    }

    public void setTintShadow(int color) {
        main.getBaseLayout().setTintShadow(color);
    }

    public boolean canGoBack() {
        return backQueue != null && backQueue.size() > 0;
    }

    public void pushBack(AuxiPost handle) {
        pushBack(handle, null, null);
    }

    public void pushBack(AuxiPost handle, String msg) {
        pushBack(handle, msg, null);
    }

    public void pushBack(AuxiPost handle, String msg, String data) {
        if (backQueue == null) backQueue = new ArrayList<>();
        Object[] item = { handle, msg, data }; backQueue.add(item);
    }

    /**
     * Calls the most recently pushed handler without removing it, so the handler must call popBack
     * or the next back press reaches it again. The second stored string becomes onMessage's data
     * argument and the third its msg, defaulting to MSG_BACK. For example, pushBack(h, "x") leads
     * to h.onMessage(this, "x", "back").
     */
    public boolean peekBack() {
        boolean isDone = false;
        if (canGoBack()) {
            Object[] item = backQueue.get(backQueue.size() - 1);
            ((AuxiPost)item[0]).onMessage(this, (String)item[1], item[2] != null ? (String)item[2] : MSG_BACK);
            isDone = true;
        }
        return isDone;
    }

    public void popBack() {
        // Does nothing when the stack is empty or destroy has cleared it.
        if (canGoBack()) backQueue.remove(backQueue.size() - 1);
    }
}
