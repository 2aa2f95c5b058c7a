/*
 * Counts started activities through the lifecycle callbacks of one process-wide instance,
 * reporting each start and stop with the new count to the callback. register installs the instance
 * only once, so a second call and its callback are ignored until unregister clears it. isFront and
 * isBackground read this count.
 */
package com.elleno.social;

import android.annotation.TargetApi;
import android.app.Activity;
import android.app.Application;
import android.os.Bundle;

@TargetApi(14)
public class AppState implements Application.ActivityLifecycleCallbacks {
    private static AppState state;
    public interface Callback {
        void onStateChanged(boolean isBackground, int count);
    }

    public AppState(Callback callback, boolean start) {
        this.callback = callback; forced = start;
    }
    @Override public void onActivityCreated(Activity activity, Bundle bundle) {
    }
    @Override public void onActivityStarted(Activity activity) {
        count += 1;
        if (callback != null) callback.onStateChanged(false, count);
    }
    @Override public void onActivityResumed(Activity activity) {
    }
    @Override public void onActivityPaused(Activity activity) {
    }
    @Override public void onActivityStopped(Activity activity) {
        count -= 1;
        if (callback != null) callback.onStateChanged(true, count);
    }
    @Override public void onActivitySaveInstanceState(Activity activity, Bundle bundle) {
    }
    @Override public void onActivityDestroyed(Activity activity) {
    }

    private Callback callback;
    private boolean forced;
    private int count;

    public static void register(Application app, Callback callback, boolean start) {
        if (state == null) {
            state = new AppState(callback, start);
            app.registerActivityLifecycleCallbacks(state);
        }
    }
    public static void unregister(Application app) {
        if (state != null) {
            app.unregisterActivityLifecycleCallbacks(state);
            state = null;
        }
    }

    /**
     * True when no tracker is registered, when it was created with start true, or when an activity
     * is started. start only affects isFront, so isBackground can be true at the same time.
     */
    public static boolean isFront() {
        return state == null || state.forced || state.count > 0;
    }
    public static boolean isBackground() {
        return state != null && state.count <= 0;
    }
}
