/*
 * Forwards the start, resume, pause and stop events of one CoreActivity to a message target, and
 * unregisters itself when that activity is destroyed. The constructor registers with the
 * application's lifecycle callbacks. post ignores every other activity and sends the event name to
 * the AuxiPost port if one is set, or otherwise to the activity's baseLayout through postToFront.
 * destroy notifies the port, unregisters, and clears both references, so any later events are
 * ignored.
 */
package com.elleno.onetalk.util;

import android.annotation.TargetApi;
import android.app.Activity;
import android.app.Application;
import android.os.Build;
import android.os.Bundle;

import com.elleno.app.CoreActivity;
import com.elleno.view.AuxiPost;
import com.elleno.view.CoreFree;

@TargetApi( Build.VERSION_CODES.ICE_CREAM_SANDWICH )
public class AppLifecycle implements Application.ActivityLifecycleCallbacks, CoreFree {
    private CoreActivity main;
    private AuxiPost port;

    public AppLifecycle(CoreActivity main, AuxiPost port){
        this.main = main; this.port = port;
        // Registration happens in the constructor, and the instance stays registered with the
        // application until destroy runs.
        main.getApplication().registerActivityLifecycleCallbacks(this);
    }
    public AppLifecycle(CoreActivity main){ this(main, null); }

    public CoreActivity getMain() {
        return main;
    }
    public void setMain(CoreActivity main) {
        this.main = main;
    }

    private void post(Activity activity, String target){
        // Compares by identity, so events from any other activity in the application are dropped.
        if(main == null || main != activity) return;
        if (port != null) {
            port.onMessage(main.baseLayout, null, target);
        } else if (main.baseLayout != null) {
            main.baseLayout.postToFront(null, target);
        }
    }

    @Override
    public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
    }
    @Override
    public void onActivityStarted(Activity activity) {
        post(activity, "onActivityStarted");
    }
    @Override
    public void onActivityResumed(Activity activity) {
        post(activity, "onActivityResumed");
    }
    @Override
    public void onActivityPaused(Activity activity) {
        post(activity, "onActivityPaused");
    }
    @Override
    public void onActivityStopped(Activity activity) {
        post(activity, "onActivityStopped");
    }
    @Override
    public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
    }
    @Override
    public void onActivityDestroyed(Activity activity) {
        if(activity == main) destroy();
    }

    @Override
    public void destroy() {
        // The null guard makes repeated destroy calls harmless once the references are cleared.
        if(main == null) return;
        // Only the port is told about destruction; the baseLayout path gets no destroy message.
        if(port != null)
            port.onMessage(null, null, "onActivityDestroyed");
        main.getApplication().unregisterActivityLifecycleCallbacks(this);
        main = null; port = null;
    }
}
