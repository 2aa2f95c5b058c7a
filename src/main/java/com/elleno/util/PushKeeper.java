/*
 * Watches screen-on and screen-off broadcasts through one dynamically registered receiver. On each
 * broadcast it stops the push worker when no network is active, or, when pushing is allowed,
 * starts it and forces a keep-alive on the next poll. register() unregisters any earlier instance
 * first, so at most one is registered.
 */
package com.elleno.util;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import com.elleno.app.CoreActivity;

public class PushKeeper extends BroadcastReceiver {
    private static PushKeeper DYN_REC;

    public static void register(Context context) {
        unregister(context);
        IntentFilter filter = new IntentFilter();
        filter.addAction(Intent.ACTION_SCREEN_ON);
        filter.addAction(Intent.ACTION_SCREEN_OFF);
        PushKeeper.DYN_REC = new PushKeeper();
        context.registerReceiver(PushKeeper.DYN_REC, filter);
    }

    public static void unregister(Context context) {
        if (PushKeeper.DYN_REC != null) {
            context.unregisterReceiver(PushKeeper.DYN_REC);
            PushKeeper.DYN_REC = null;
        }
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        // runLoader() is called only when isParked() returns false, and the push checks run only
        // if one of the two returns true.
        if (CoreActivity.isParked() || CoreActivity.runLoader(context, intent)) {
            if (PushUtil.isCreated()) {
                if (!AppUtil.hasActiveNetwork(context)) {
                    PushUtil.stop();
                } else if (PushUtil.allow()) {
                    PushUtil.keepAliveAtNext();
                }
            }
        }
    }

}
