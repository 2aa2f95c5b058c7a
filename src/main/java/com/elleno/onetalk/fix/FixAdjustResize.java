/*
 * Tracks the soft keyboard by watching global layouts of the activity content's root view and
 * comparing the window's visible height with the last accepted height. The constructor registers
 * the layout callback; its first call only records a baseline, and later large changes set the
 * root view's layout height, flag visibility, notify the listener and store the keyboard height in
 * the activity's preferences under KEYBOARD_HEIGHT.
 */
package com.elleno.onetalk.fix;

import android.graphics.Rect;
import android.view.View;
import android.view.ViewTreeObserver;
import android.widget.FrameLayout;

import com.elleno.app.CoreActivity;
import com.elleno.onetalk.app.ydyj.R;
import com.elleno.util.SystemBarTintManager;

/**
 * Android软键盘是否显示的判断解决方案
 */
public class FixAdjustResize {
    private CoreActivity main;

    private View mChildOfContent;
    private KeyBoardStatusListener mListener;
    private FrameLayout.LayoutParams mLayoutParams;
    public FixAdjustResize(CoreActivity activity, KeyBoardStatusListener listener) {
        main = activity;
        mListener = listener;

        statusBarHeight = SystemBarTintManager.SystemBarConfig.getStatusBarHeight();
        FrameLayout content = (FrameLayout) main.findViewById(android.R.id.content);
        mChildOfContent = content.getChildAt(0); // 内容区的根布局

        // Root height at construction; if it is still zero, computeUsableHeight applies no cap.
        maxHeight = mChildOfContent.getHeight();
        minHeight = main.getResources().getDimensionPixelOffset(R.dimen.chat_min_keyboard_height);

        mChildOfContent.getViewTreeObserver().addOnGlobalLayoutListener(
                new ViewTreeObserver.OnGlobalLayoutListener() {
                    public void onGlobalLayout() {
                        possiblyResizeChildOfContent();
                    }
            });
        mLayoutParams = (FrameLayout.LayoutParams) mChildOfContent.getLayoutParams();
    }

    private boolean keyBoardVisible;
    private int lastHeight = -1;
    private int maxHeight;
    private int minHeight;
    private int statusBarHeight;
    private void possiblyResizeChildOfContent() {

        int usableHeight = computeUsableHeight();

        if(lastHeight < 0) {
            lastHeight = usableHeight; // 第一次计算，只更新基数
            return;
        }

        if(usableHeight < 0 || usableHeight == lastHeight) return;

        int diff = lastHeight - usableHeight;
        // Changes under 80 density units are ignored, e.g. below 240 pixels at density 3, unless
        // they exactly equal the status bar height.
        if(Math.abs(diff) < CoreActivity.DEVICE_DENSITY * 80
                && Math.abs(diff) != statusBarHeight) {
            return; // 变化太小时不处理
        }

        mLayoutParams.height = usableHeight;
        lastHeight = usableHeight;
        int kbHeight = Math.abs(diff);
        // A positive diff means the visible area shrank, which is taken as the keyboard opening.
        keyBoardVisible = diff > 0;

        // A change equal to the status bar height resizes the view but is not reported.
        if(null != mListener && kbHeight != statusBarHeight) {
            // The reported and saved height is never below chat_min_keyboard_height.
            if(kbHeight < minHeight) kbHeight = minHeight;
            mListener.update(keyBoardVisible, kbHeight);

            if(main != null) {
                main.getMainEdit().putInt(
                        KEYBOARD_HEIGHT, kbHeight).commit(); // 保存新的键盘高度
            }
        }
        // Makes the new layout height take effect.
        mChildOfContent.requestLayout();
    }

    public boolean isKeyBoardVisible() {
        return keyBoardVisible;
    }

    /**
     * 信息框可用区域高度，不超过初始高度
     */
    private int computeUsableHeight() {
        Rect r = new Rect();
        mChildOfContent.getWindowVisibleDisplayFrame(r);
        int height = (r.bottom - r.top);
        // Caps the visible frame at the initial root height so the view never grows past it.
        if(maxHeight != 0 && height >= maxHeight) height = maxHeight;
        return height;
    }

    public static final String KEYBOARD_HEIGHT = "keyboard_height";

    public interface KeyBoardStatusListener {
        /**
         * Receives visibility and a height of at least the minimum dimension, only for changes
         * other than exactly the status bar height.
         */
        void update(boolean isKeyboardVisible, int keyBoardHeight);
    }
}
