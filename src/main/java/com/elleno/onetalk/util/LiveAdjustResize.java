package com.elleno.onetalk.util;

import android.annotation.TargetApi;
import android.graphics.Rect;
import android.os.Build;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.PopupWindow;

import com.elleno.app.CoreActivity;
import com.elleno.onetalk.app.ydyj.R;

/**
 * 实时监听虚拟键盘布局的窗口
 */
public class LiveAdjustResize extends PopupWindow {

    public interface KeyBoardStatusListener {
        void update(boolean visible, final int height);
    }

    final private CoreActivity main;

    private FrameLayout popupView;
    private KeyBoardStatusListener mListener;
    private ViewTreeObserver.OnGlobalLayoutListener mGlobalLayoutListener;

    private View rootView;

    private int maxHeight;
    private int minHeight;
    private int lastHeight = -1;

    private boolean keyBoardVisible;

    /**
     * A zero-width, full-height popup in adjust-resize mode. Its visible frame shrinks when the
     * keyboard opens, and the height changes are reported to the listener.
     */
    public LiveAdjustResize(CoreActivity activity, KeyBoardStatusListener listener) {
        this.main = activity;
        this.mListener = listener;
        rootView = activity.getWindow().getDecorView().getRootView();

        popupView = new FrameLayout(this.main);
        popupView.setLayoutParams(new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.MATCH_PARENT));
        mGlobalLayoutListener = new ViewTreeObserver.OnGlobalLayoutListener() {
            public void onGlobalLayout() {
                possiblyResizeChildOfContent();
            }
        };
        popupView.getViewTreeObserver().addOnGlobalLayoutListener(mGlobalLayoutListener);

        this.setContentView(popupView);

        this.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE | WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
        this.setInputMethodMode(PopupWindow.INPUT_METHOD_NEEDED);
        this.setWidth(0);
        this.setHeight(WindowManager.LayoutParams.MATCH_PARENT);

        // The view is not laid out yet, so this is normally 0. computeUsableHeight() treats 0 as
        // no cap.
        maxHeight = popupView.getHeight();
        minHeight = activity.getResources().getDimensionPixelOffset(R.dimen.chat_min_keyboard_height);

        // Deferred so the popup is shown only after the decor view is attached.
        rootView.post(new Runnable() {
            @Override
            public void run() {
                showAtLocation(rootView, Gravity.NO_GRAVITY, 0, 0);
            }
        });
    }

    private void possiblyResizeChildOfContent() {
        int usableHeight = computeUsableHeight();
        // The first layout only records the baseline height.
        if (lastHeight < 0) {
            lastHeight = usableHeight;
            return;
        }
        if (usableHeight < 0 || usableHeight == lastHeight) {
            return;
        }
        // A shrinking visible height means the keyboard appeared.
        boolean visible = (lastHeight - usableHeight) > 0;
        int keyboardHeight = Math.abs(lastHeight - usableHeight);
        // A small change that lands exactly on the screen width or height is treated as a
        // rotation, not a keyboard change.
        if (keyboardHeight < minHeight) {
            if (usableHeight == main.getScreenWidth() || usableHeight == main.getScreenHeight()) {
                //屏幕旋转变化
                int h = usableHeight == main.getScreenWidth() ? main.getScreenHeight() : main.getScreenWidth();
                this.keyBoardVisible = (lastHeight - h) > 0;
                keyboardHeight = Math.abs(lastHeight - h);
                mListener.update(false, keyboardHeight);
                lastHeight = usableHeight;
                return;
            } else if (lastHeight == main.getScreenWidth() ||lastHeight == main.getScreenHeight()) {
                //屏幕旋转变化
                int h = lastHeight == main.getScreenWidth() ? main.getScreenHeight() : main.getScreenWidth();
                this.keyBoardVisible = (h - usableHeight) > 0;
                keyboardHeight = Math.abs(h - usableHeight);
                mListener.update(this.keyBoardVisible, keyboardHeight);
                lastHeight = usableHeight;
                return;
            }
        }
        // Ignores changes under 80 dp, above twice minHeight, or equal to the width/height
        // difference. For example, at density 3, changes below 240 px are dropped.
        if (keyboardHeight < CoreActivity.DEVICE_DENSITY * 80 || keyboardHeight > minHeight * 2 || keyboardHeight == Math.abs(main.getScreenWidth() - main.getScreenHeight())) {
            return;
        }
        this.keyBoardVisible = visible;
        if (mListener != null) {
            // Smaller heights are raised to minHeight before reporting. lastHeight only advances
            // while a listener is set.
            if (keyboardHeight < minHeight) {
                keyboardHeight = minHeight;
            }
            mListener.update(visible, keyboardHeight);
            lastHeight = usableHeight;
        }
    }

    private int computeUsableHeight() {
        Rect r = new Rect();
        popupView.getWindowVisibleDisplayFrame(r);
        int height = (r.bottom - r.top);
        // Heights at or above maxHeight are capped to it.
        if (maxHeight != 0 && height >= maxHeight) {
            return maxHeight;
        }
        return height;
    }

    public void setKeyBoardVisible(boolean keyBoardVisible) {
        this.keyBoardVisible = keyBoardVisible;
    }

    public boolean isKeyBoardVisible() {
        return keyBoardVisible;
    }

    @Override
    @TargetApi(Build.VERSION_CODES.JELLY_BEAN)
    public void dismiss() {
        super.dismiss();
        // Removed so the view tree stops calling back after dismissal.
        if (popupView != null && mGlobalLayoutListener != null) {
            popupView.getViewTreeObserver().removeOnGlobalLayoutListener(mGlobalLayoutListener);
        }
    }

}
