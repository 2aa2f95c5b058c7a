/*
 * Runs work on a shared cached thread pool and delivers callbacks to the main thread.
 */
package com.zentafen.common.utils;

import android.os.Handler;
import android.os.Looper;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Runs SDK work off the main thread and posts callbacks back onto it.
 */
public class ThreadUtils {
    private static final ExecutorService BACKGROUND = Executors.newCachedThreadPool();
    private static final Handler MAIN = new Handler(Looper.getMainLooper());

    public static void runInBackGroundThread(Runnable runnable) {
        BACKGROUND.execute(runnable);
    }

    public static void runInUiThread(Runnable runnable) {
        if (Looper.myLooper() == Looper.getMainLooper()) {
            // On the main thread the runnable runs at once, before this method returns; from other
            // threads it is queued and runs later.
            runnable.run();
        } else {
            MAIN.post(runnable);
        }
    }
}
