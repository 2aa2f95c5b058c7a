/*
 * Declares the four page lifecycle callbacks: create, resume, pause, destroy.
 */
package com.elleno.onetalk.util;

/**
 * 页面的生命周期
 */
public interface PageLifecycle {
    void onCreate();
    void onResume();
    void onPause();
    void onDestroy();
}
