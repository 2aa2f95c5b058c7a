/*
 * Keeps the first child of the activity's content frame sized to the visible window area, so the
 * content stays above the soft keyboard. The constructor hooks a global layout listener on that
 * child, and each layout pass calls possiblyResizeChildOfContent. That method reads the visible
 * frame through computeUsableHeight, which also refreshes topMargin, then rewrites the child's
 * layout height and requests a new layout. A drop of more than a quarter of the full usable height
 * counts as the keyboard being shown, and the optional listener is told either way. The
 * fitClipboard and fitBottom setters return the instance so they can be chained after
 * construction.
 */
package com.elleno.onetalk.util;

import android.app.Activity;
import android.graphics.Rect;
import android.os.Build;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.FrameLayout;

import com.elleno.app.CoreActivity;

/**
 * 监听Android视图显示高度变化（是Android软键盘弹起和隐藏的有效解决方案）
 */
public class AdjustResize {

    //当键盘弹出隐藏的时候会 调用此方法。
    public interface OnKeyboardStatusChangeListener {
        void onKeyboardStatusChanged(boolean shown);
    }

    /**
     * When true, layout passes with no change in visible height still shrink the child by the top
     * offset that checkClipboard reports.
     */
    private boolean fitClipboard;//修复粘贴Bug
    /**
     * Top edge of the visible display frame, rewritten by computeUsableHeight on every layout pass
     * and subtracted from the root height.
     */
    private int topMargin;

	private OnKeyboardStatusChangeListener mChangeListener;
    /**
     * Edited in place on each resize; the cast assumes the child sits directly in a FrameLayout.
     */
    private FrameLayout.LayoutParams mLayoutParams;
    /**
     * Subtracted from the root height together with topMargin; it is the navigation bar height for
     * a qualifying CoreActivity, or whatever fitBottom sets.
     */
    private int bottomMargin;

    public AdjustResize(Activity activity) {
        this(activity, null);
    }

    public AdjustResize(Activity activity, OnKeyboardStatusChangeListener listener) {
        FrameLayout content = (FrameLayout) activity.findViewById(android.R.id.content);
        mChangeListener = listener;
        // Only the first child of the content frame is watched and resized.
        mChildOfContent = content.getChildAt(0);
        mChildOfContent.getViewTreeObserver().addOnGlobalLayoutListener(
                new ViewTreeObserver.OnGlobalLayoutListener() {
            public void onGlobalLayout() {
                possiblyResizeChildOfContent();
            }
        });
        mLayoutParams = (FrameLayout.LayoutParams) mChildOfContent.getLayoutParams();
        
        // The navigation bar height is taken on API 21 and above only, and only when the
        // CoreActivity's tint manager config reports a bar, so that the usable height excludes the
        // bar.
        if(Build.VERSION.SDK_INT >= 21 && activity instanceof CoreActivity ){
        	CoreActivity main = (CoreActivity)activity;
        	if(main.baseLayout != null && main.baseLayout.getTintManager()!=null
                    && main.baseLayout.getTintManager().getConfig().hasNavigtionBar()){
	            bottomMargin = main.baseLayout.getTintManager().getConfig().getNavigationBarHeight();
        	}
        }
    }

    public AdjustResize fitClipboard(boolean flag){
        this.fitClipboard = flag; return this;
    }
    /**
     * Overrides any navigation bar height the constructor picked.
     */
    public AdjustResize fitBottom(int margin){
        this.bottomMargin = margin; return this;
    }


    private View mChildOfContent;
    /**
     * Starts at 0, so the first layout pass always takes the resize branch.
     */
    private int usableHeightPrevious;

    /**
     * Returns how far the child's top (parent top plus child top) lies below topMargin, but only
     * when the parent's parent holds more than one child. Example: parent top 0, child top 150,
     * topMargin 50 gives 100.
     */
    private int checkClipboard(){
        ViewGroup layout = (ViewGroup)mChildOfContent.getParent();
        if(layout == null) return 0;
        ViewGroup father = (ViewGroup)layout.getParent();
        if(father == null || father.getChildCount() <= 1)
            return 0;
        int top = layout.getTop() + mChildOfContent.getTop();
        return top > topMargin ? top - topMargin : 0;
    }
    private void possiblyResizeChildOfContent() {
        int usableHeightNow = computeUsableHeight();
        if (usableHeightNow != usableHeightPrevious) {
            // Full height with no keyboard, e.g. root 1920 minus topMargin 60 minus bottomMargin 0
            // gives 1860.
            int usableHeightSansKeyboard = mChildOfContent.getRootView().getHeight() - topMargin - bottomMargin;
            int heightDifference = usableHeightSansKeyboard - usableHeightNow;
            // Example: a threshold of 1860/4 = 465; a visible height of 1000 gives a difference of
            // 860 > 465, so the child is set to 1000 and the listener gets true.
            int diffPref = usableHeightSansKeyboard/4;
            if (heightDifference > diffPref) { // 键盘可能已弹起
                mLayoutParams.height = usableHeightSansKeyboard - heightDifference;
            } else {
                // A drop below the threshold, such as a bar or inset, is treated as no keyboard,
                // and the child gets the full height.
                mLayoutParams.height = usableHeightSansKeyboard;
            }
            mChildOfContent.requestLayout();
            // Recording the height sends the layout pass triggered by requestLayout into the else
            // branch, which stops the resize from repeating.
            usableHeightPrevious = usableHeightNow;
            if(mChangeListener != null)
                mChangeListener.onKeyboardStatusChanged(heightDifference > diffPref);
        }else if(fitClipboard){
            // Height is reassigned only when it differs, so requestLayout does not trigger an
            // endless run of layout passes.
            int diffTop = checkClipboard();
            if( diffTop > 0){
                int usableHeight = usableHeightPrevious - diffTop;
                if(usableHeight != mLayoutParams.height){
                    mLayoutParams.height = usableHeight;
                    mChildOfContent.requestLayout();
                }
            }else if(usableHeightPrevious != mLayoutParams.height){
                mLayoutParams.height = usableHeightPrevious;
                mChildOfContent.requestLayout();
            }
        }
    }

    /**
     * Has the side effect of updating topMargin, which is why it runs before topMargin is read in
     * possiblyResizeChildOfContent.
     */
    private int computeUsableHeight() {
        Rect r = new Rect();
        mChildOfContent.getWindowVisibleDisplayFrame(r);
        topMargin = r.top;
        return (r.bottom - r.top);
    }
}
