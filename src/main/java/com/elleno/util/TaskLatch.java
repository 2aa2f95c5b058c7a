/*
 * A Runnable that runs an optional wrapped task and then counts down a CountDownLatch, so other
 * threads can wait for it to finish through await. onBefore is the overridable work hook. The
 * countdown is in a finally block, so waiters are released even if the work throws.
 */
package com.elleno.util;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

public class TaskLatch implements Runnable {
    private Runnable task;
    private CountDownLatch latch;
    
    public TaskLatch(Runnable task, CountDownLatch latch) {
        this.task = task;
        this.latch = latch;
    }
    
    /**
     * count is how many run calls it takes to release waiters; with 2, the task must run twice.
     */
    public TaskLatch(Runnable task, int count) {
        this.task = task;
        this.latch = new CountDownLatch(count);
    }
    
    public TaskLatch(CountDownLatch latch) {
        this.latch = latch;
    }
    
    public TaskLatch(int count) {
        this.latch = new CountDownLatch(count);
    }
    
    public TaskLatch() {
        this.latch = new CountDownLatch(1);
    }
    
    @Override
    public void run() {
        try {
            onBefore();
        } finally {
            latch.countDown();
        }
    }
    
    public void onBefore() {
        if (task != null) task.run();
    }
    
    /**
     * Blocks with no timeout. An interruption is logged and returns false.
     */
    public boolean await() {
        try {
            latch.await();
            return true;
        }
        catch (Exception ex) {
            Logger.t("TaskLatch", "task await error", ex);
            return false;
        }
    }
    
    /**
     * Returns false on timeout or on interruption.
     */
    public boolean await(long timeout, TimeUnit unit) {
        try {
            return latch.await(timeout, unit);
        }
        catch (Exception ex) {
            Logger.t("TaskLatch", "task await error", ex);
            return false;
        }
    }
    
    /**
     * Replacing the latch after a thread has started waiting leaves that thread on the old latch.
     */
    public TaskLatch latch(CountDownLatch latch) {
        this.latch = latch;
        return this;
    }
    
    public TaskLatch latch(int count) {
        this.latch = new CountDownLatch(count);
        return this;
    }
    
    public TaskLatch target(Runnable target) {
        this.task = target;
        return this;
    }
}
