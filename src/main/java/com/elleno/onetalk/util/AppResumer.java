/*
 * Defers a Runnable until the app is in front. register posts it to the dispatcher at once when
 * the app is in front; otherwise it parks it in the static waiting slot. A single set of lifecycle
 * callbacks, added by the first register that finds the main activity, posts and clears the
 * waiting task on the next activity resume. A later register replaces a task that is still
 * waiting.
 */
package com.elleno.onetalk.util;

import android.app.Activity;
import android.app.Application;
import android.os.Bundle;

import com.elleno.app.CoreActivity;
import com.elleno.social.AppState;
import com.elleno.util.TaskDispatcher;

/**
 * A task run once when the app is next resumed (an activity of it comes to the front), or at once
 * when it is in front already. Only the last task registered waits.
 */
public abstract class AppResumer implements Runnable {
    private static AppResumer waiting;
    private static Application.ActivityLifecycleCallbacks callbacks;

    protected static void register(AppResumer resumer) {
        // Without this activity no callbacks can be installed, so the task just waits; it runs
        // only after a later register installs them.
        CoreActivity main = CoreActivity.getActivity(0);
        if (callbacks == null && main != null) {
            callbacks = new Application.ActivityLifecycleCallbacks() {
                @Override public void onActivityCreated(Activity activity, Bundle bundle) {}
                @Override public void onActivityStarted(Activity activity) {}
                @Override public void onActivityResumed(Activity activity) {
                    // The slot is cleared before posting, so each waiting task runs at most once
                    // even when several activities resume in a row.
                    AppResumer task = waiting;
                    waiting = null;
                    if (task != null) TaskDispatcher.post(task);
                }
                @Override public void onActivityPaused(Activity activity) {}
                @Override public void onActivityStopped(Activity activity) {}
                @Override public void onActivitySaveInstanceState(Activity activity, Bundle bundle) {}
                @Override public void onActivityDestroyed(Activity activity) {}
            };
            main.getApplication().registerActivityLifecycleCallbacks(callbacks);
        }
        if (main != null && AppState.isFront()) {
            // An earlier waiting task is dropped here too, since only the latest registered task
            // is kept.
            waiting = null;
            TaskDispatcher.post(resumer);
        } else {
            waiting = resumer;
        }
    }
}
