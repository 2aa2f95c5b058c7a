/*
 * Holds an int whose reads are volatile and whose writes and increments lock the instance, so
 * concurrent increase calls each return a distinct value.
 */
package com.elleno.util;

/**
 * 可同步的整数：同时作为等待/唤醒的锁对象（见 CoreActivity.isBackground/goForeground）。
 */
public class SyncInteger {
    private volatile int value;

    public SyncInteger() {
    }

    public SyncInteger(int value) {
        this.value = value;
    }

    public int get() {
        return value;
    }

    public synchronized void set(int value) {
        this.value = value;
    }

    public synchronized int increase() {
        return ++value;
    }
}
