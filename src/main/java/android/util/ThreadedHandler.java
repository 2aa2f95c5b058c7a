/*
 * Creates Handlers bound to a freshly started HandlerThread, so posted messages and callbacks run
 * on that thread rather than the caller's.
 */
package android.util;

import android.os.Handler;
import android.os.HandlerThread;

/**
 * A Handler that runs on its own HandlerThread, started when the handler is created.
 */
public class ThreadedHandler extends Handler {

    private ThreadedHandler(HandlerThread thread, Handler.Callback callback) {
        super(thread.getLooper(), callback);
    }

    public static ThreadedHandler create(String name, int priority) {
        return create(name, priority, null);
    }

    public static ThreadedHandler create(String name, int priority, Handler.Callback callback) {
        HandlerThread thread = new HandlerThread(name, priority);
        // The thread must be started before the constructor reads its looper; getLooper waits
        // until the started thread has prepared one.
        thread.start();
        return new ThreadedHandler(thread, callback);
    }
}
