/*
 * Counts the activities that have started and not yet stopped, and treats a move from 0 to 1 as
 * entering the foreground and a move from 1 to 0 as entering the background. registerToApplication
 * installs a single instance, and its counter is the only state the callbacks change. The hook and
 * the listener list are static, so they can be set before or after registration.
 */
package com.garvira.comm.app;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.os.Bundle;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Follows the app's activities to tell when the app comes to the foreground (its first activity
 * starts) and goes to the background (its last started activity stops), and tells the listeners;
 * activedHook runs on each return to the foreground.
 */
public class SPAppLifecycleHandler implements Application.ActivityLifecycleCallbacks {

    public interface OnAppActivateListener {
        void onAppEnterForeround(Activity activity);

        void onAppEnterBackground(Context context);
    }

    /**
     * Runs before the listeners on each foreground entry, including the first one after
     * registration; null means no hook.
     */
    public static Runnable activedHook;

    /**
     * The copy-on-write list lets a listener add or remove listeners during notification without
     * disturbing the loop.
     */
    private static final List<OnAppActivateListener> listeners = new CopyOnWriteArrayList<OnAppActivateListener>();
    private static SPAppLifecycleHandler registered;
    private int started;

    /**
     * Later calls, even with another Application, keep the first instance, so no activity is
     * counted twice.
     */
    public static synchronized void registerToApplication(Application app) {
        if (registered == null) {
            registered = new SPAppLifecycleHandler();
            app.registerActivityLifecycleCallbacks(registered);
        }
    }

    public static void addActivateListener(OnAppActivateListener listener) {
        if (!listeners.contains(listener)) listeners.add(listener);
    }

    public static void removeActivateListener(OnAppActivateListener listener) {
        listeners.remove(listener);
    }

    @Override
    public void onActivityStarted(Activity activity) {
        // For example: A starts (0 to 1, foreground), B starts (2), A stops (1), B stops (0,
        // background); the switch between A and B fires nothing.
        if (started++ == 0) {
            if (activedHook != null) activedHook.run();
            for (OnAppActivateListener listener : listeners) listener.onAppEnterForeround(activity);
        }
    }

    @Override
    public void onActivityStopped(Activity activity) {
        // An activity that started before registration would push the count below zero when it
        // stops; the guard holds the count at zero instead.
        if (started > 0 && --started == 0) {
            // Listeners get the application context, not the activity that stopped.
            for (OnAppActivateListener listener : listeners) listener.onAppEnterBackground(activity.getApplicationContext());
        }
    }

    @Override
    public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
    }

    @Override
    public void onActivityResumed(Activity activity) {
    }

    @Override
    public void onActivityPaused(Activity activity) {
    }

    @Override
    public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
    }

    @Override
    public void onActivityDestroyed(Activity activity) {
    }
}
