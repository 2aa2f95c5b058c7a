/*
 * Shows toasts on the main thread through the SDK's application context: short for plain messages,
 * long for errors.
 */
package com.zentafen.common.utils;

import android.widget.Toast;

import com.zentafen.common.CommonUtils;

/**
 * Short toasts on the main thread; nothing is shown before the SDK has an application.
 */
public class ToastUtils {

    public static void showShort(String message) {
        show(message, Toast.LENGTH_SHORT);
    }

    public static void showError(String message) {
        show(message, Toast.LENGTH_LONG);
    }

    private static void show(final String message, final int duration) {
        // A null message is dropped as well, and the context is read again on the main thread when
        // the toast is built.
        if (CommonUtils.getAppContext() == null || message == null) {
            return;
        }
        ThreadUtils.runInUiThread(new Runnable() {
            @Override
            public void run() {
                Toast.makeText(CommonUtils.getAppContext(), message, duration).show();
            }
        });
    }
}
