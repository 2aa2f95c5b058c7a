/*
 * Declares the hook a push worker polls with: a wait timeout fixed at construction and the polling
 * call itself.
 */
package com.elleno.push;

/**
 * Polling hook of a push worker: while set, the worker polls its channels without blocking, calls
 * polling() after each empty pass and then waits on this object for at most the timeout (a
 * notify ends the wait early). polling() returns true when it found data, and the worker polls
 * again at once.
 */
public abstract class PushPolling {
    private final int timeout;

    public PushPolling(int timeout) {
        this.timeout = timeout;
    }

    /**
     * Milliseconds the worker waits between two empty passes.
     */
    public int getTimeout() {
        return timeout;
    }

    public abstract boolean polling();
}
