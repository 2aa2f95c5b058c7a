/* Stand-in for the WebRTC media engine (org.webrtc, vendor-modified build): no served build runs on this JVM. */
package org.webrtc;

import android.os.Handler;
import android.os.Looper;

import java.util.concurrent.Callable;
import java.util.concurrent.FutureTask;

public class ThreadUtils {
    public static boolean joinUninterruptibly(Thread thread, long timeoutMs) {
        long end = System.currentTimeMillis() + timeoutMs;
        boolean interrupted = false;
        while (thread.isAlive() && System.currentTimeMillis() < end) {
            try { thread.join(Math.max(1, end - System.currentTimeMillis())); } catch (InterruptedException e) { interrupted = true; }
        }
        if (interrupted) Thread.currentThread().interrupt();
        return !thread.isAlive();
    }
    public static void checkIsOnMainThread() {
        if (Thread.currentThread() != Looper.getMainLooper().getThread()) throw new IllegalStateException("Not on main thread!");
    }
    public static <V> V invokeAtFrontUninterruptibly(Handler handler, Callable<V> callable) {
        if (handler.getLooper().getThread() == Thread.currentThread()) {
            try { return callable.call(); } catch (Exception e) { throw new RuntimeException(e); }
        }
        FutureTask<V> task = new FutureTask<>(callable);
        // Posted at the back of the queue, and get() can be interrupted; WebRTC posts at the front
        // and waits without yielding to interrupts.
        handler.post(task);
        try { return task.get(); } catch (Exception e) { throw new RuntimeException(e); }
    }
    public static void invokeAtFrontUninterruptibly(Handler handler, final Runnable runnable) {
        invokeAtFrontUninterruptibly(handler, new Callable<Void>() { public Void call() { runnable.run(); return null; } });
    }
}
