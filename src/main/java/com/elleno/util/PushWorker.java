/*
 * Push worker that, once its run loop returns, asks PUSH_EVENT to retry if the app is parked and
 * this worker is still current.
 */
package com.elleno.util;

import com.elleno.app.CoreActivity;
import com.elleno.push.PushNioWorker;

public class PushWorker extends PushNioWorker {
    public PushWorker(String name, Object context, int serverPort) {
        super(name, context, serverPort);
    }

    @Override
    public void run() {
        super.run();
        if (CoreActivity.isParked() && PushUtil.isAvailable(this)) {
            PushUtil.PUSH_EVENT.retry();
        }
    }
}
