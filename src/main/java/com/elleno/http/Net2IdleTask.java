/*
 * Runs one shared background thread that wakes every refreshPeriod milliseconds. In the foreground
 * it closes connections idle longer than idleTimeout; in the background it counts ticks and closes
 * all idle connections once the count passes maxBkgCount. A repeated start only updates the static
 * settings, and stopIdleTask ends the loop.
 */
package com.elleno.http;

import com.elleno.util.TaskDispatcher;

/**
 * 闲置处理任务
 */
public class Net2IdleTask {
    private static int refreshPeriod;
    private static int idleTimeout;
    private static int maxBkgCount;

    private static Thread idleThread;

    public static void startIdleTask(int period, int idle, int bkg){
        refreshPeriod = period;
        idleTimeout = idle;
        maxBkgCount = bkg;

        if (idleThread != null) return;
        idleThread = TaskDispatcher.start(new Runnable() {
            @Override
            public void run() {
                while (true){
                    if (refreshPeriod <= 0) break;
                    try{
                        Thread.sleep(refreshPeriod);
                    } catch (Exception ex) {
                        break;
                    }
                    if (!TaskDispatcher.isBackground(false)) {
                        bkgCount = 0;
                        Net2Client.closeIdleConnections(idleTimeout);
                        continue;
                    }
                    // 后台计数超过上限后关闭全部闲置连接，之后不再计数
                    if (maxBkgCount < 0 || bkgCount < 0) continue;
                    bkgCount += 1;
                    // With maxBkgCount 2, ticks one and two continue and the third closes
                    // everything; -1 then pauses counting until a foreground tick resets it to 0.
                    if (bkgCount <= maxBkgCount) continue;
                    bkgCount = -1;
                    Net2Client.closeIdleConnections(0);
                }
                // Cleared only if it has not already been replaced by a newer thread.
                if (idleThread == Thread.currentThread()) idleThread = null;
            }
        }, "http-idle");
    }
    public static void startIdleTask(int period, int idle){
        startIdleTask(period, idle, -1);
    }

    public static void stopIdleTask(){
        if (idleThread != null){
            idleThread.interrupt();
            idleThread = null;
        }
        refreshPeriod = 0;
    }

    private static int bkgCount;
}
