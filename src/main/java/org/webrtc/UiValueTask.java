/*
 * Runs a reflective method call on whatever thread it is posted to and lets another thread wait
 * for the result. get waits at most 5 seconds for the one-shot latch, then returns the stored
 * value, which stays null on timeout, on an invocation error or for a void method.
 */
package org.webrtc;

import android.util.Log;

import java.lang.reflect.Method;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

public class UiValueTask implements Runnable {
    public Method method;
    public Object[] args;
    public Object receiver;
    public Object value;
    public CountDownLatch latch;

    public UiValueTask(Method m, Object[] a, Object r) {
        method = m;
        args = a;
        receiver = r;
        latch = new CountDownLatch(1);
    }

    @Override
    public void run() {
        try {
            value = method.invoke(receiver, args);
        } catch (Exception e) {
            Log.e("RTC", "method invoke error", e);
        }
        latch.countDown();
    }

    public Object get() throws Exception {
        // The await result is ignored, so a timeout returns the current value rather than
        // throwing.
        latch.await(5000, TimeUnit.MILLISECONDS);
        return value;
    }
}
