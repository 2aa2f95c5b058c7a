package com.garvira.comm.utils;

/** A Runnable that carries one object for its run(). */
public abstract class SPRunnable<T> implements Runnable {
    protected T mUserObject;

    public SPRunnable(T object) {
        mUserObject = object;
    }
}
