/*
 * Keeps the push connection alive from the periodic polling() callback using four counters; a
 * negative value switches a feature off, and start() resets only positive ones. After a start, the
 * next poll runs one authorization poll. Every poll then counts toward a keep-alive send, and
 * after KEEP_LOOP successful keep-alives a loop probe is sent, whose reply, delivered through
 * loop(), resets the cycle. A missing reply or a failed keep-alive goes to retryLost(), which
 * rebuilds the worker until retry reaches MAX_RETRY, while a successful keep-alive clears the
 * retry count.
 */
package com.elleno.util;

import android.content.Context;

public abstract class PushRetry extends PushEvent {
    private Context context;
    /**
     * Set by stop() and close(), cleared by start(); retry() does nothing while it is set.
     */
    private boolean stop;

    public PushRetry(Context context) {
        this.context = context;
    }

    public Context getContext() {
        return context;
    }

    public void setContext(Context context) {
        this.context = context;
    }

    /**
     * 最近被停止后是否优先授权 0/1/-1/+=count
     */
    private int fastAuth;

    /**
     * 保活计数器 -1/+=count
     */
    private int keepAlive;

    /**
     * 保活回应 -1/+=count
     */
    private int keepLoop;

    /**
     * 重连次数 -1/+=count（-1禁止重连）
     */
    private int retry;

    public int getFastAuth() {
        return fastAuth;
    }

    public void setFastAuth(int fastAuth) {
        this.fastAuth = fastAuth;
    }

    public int getKeepAlive() {
        return keepAlive;
    }

    public void setKeepAlive(int keepAlive) {
        this.keepAlive = keepAlive;
    }

    public int getKeepLoop() {
        return keepLoop;
    }

    public void setKeepLoop(int keepLoop) {
        this.keepLoop = keepLoop;
    }

    public int getRetry() {
        return retry;
    }

    public void setRetry(int retry) {
        this.retry = retry;
    }

    @Override
    public boolean polling() {
        // fastAuth 0 gives one authorization poll per start(), because start() turns 1 back into
        // 0; -1 disables it.
        if (this.fastAuth == 0) {
            PushUtil.pollingForAuth();
            this.fastAuth = 1;
        }
        if (this.keepAlive >= 0) {
            // At KEEP_LOOP a probe is sent and keepLoop moves to KEEP_LOOP + 1 to wait. While it
            // waits, keepAlive climbs from 0 to KEEP_ALIVE over 20 polls, and the next poll
            // without a loop() reply calls retryLost().
            if (this.keepLoop >= PushUtil.KEEP_LOOP) {
                if (this.keepLoop == PushUtil.KEEP_LOOP) {
                    if (PushUtil.keepLoop()) {
                        this.keepLoop += 1;
                    } else {
                        // An unsendable probe turns probes off; start() leaves negative values
                        // alone.
                        this.keepLoop = -1;
                    }
                } else if (this.keepAlive < PushUtil.KEEP_ALIVE) {
                    this.keepAlive += 1;
                } else {
                    this.keepAlive = 0;
                    retryLost();
                }
            } else if (this.keepAlive < PushUtil.KEEP_ALIVE) {
                this.keepAlive += 1;
                // While the worker isn't ready, each poll counts a retry in retryBeat() and
                // restarts the keep-alive count; starting from retry 0, the sixth not-ready poll
                // stops pushing.
                if (this.retry >= 0 && !PushUtil.isReady()) {
                    this.keepAlive = 0;
                    retryBeat();
                }
            } else {
                this.keepAlive = 0;
                if (PushUtil.keepAlive()) {
                    // A successful keep-alive clears a positive retry count; a negative one is
                    // kept, so reconnecting stays disabled.
                    if (this.retry > 0) {
                        this.retry = 0;
                    }
                    if (this.keepLoop >= 0) {
                        this.keepLoop += 1;
                    }
                } else {
                    retryLost();
                }
            }
        }
        return false;
    }

    private void retryBeat() {
        if (this.retry < PushUtil.MAX_RETRY) {
            this.retry += 1;
            Logger.t("PushRetry", "beat retry again: " + this.retry,
                    Logger.LEVEL_WARN);
        } else {
            Logger.t("PushRetry", "beat fail to retry",
                    Logger.LEVEL_WARN);
            PushUtil.stop();
        }
    }

    @Override
    public boolean loop() {
        // Consumes the reply only while probes are enabled, and resets keepLoop so the next probe
        // waits for KEEP_LOOP more keep-alives.
        boolean ret = false;
        if (this.keepLoop >= 0) {
            this.keepLoop = 0;
            ret = true;
        }
        return ret;
    }

    private void retryConn() {
        // At MAX_RETRY it only logs and leaves the worker as it is.
        if (this.retry < PushUtil.MAX_RETRY) {
            this.retry += 1;
            Logger.t("PushRetry", "connection retry again: " + this.retry,
                    Logger.LEVEL_WARN);
            PushUtil.start();
        } else {
            Logger.t("PushRetry", "connection fail to retry",
                    Logger.LEVEL_WARN);
        }
    }

    private void retryLost() {
        // PushUtil.close() calls close() here and sets stop; when retryConn() starts the rebuilt
        // worker, PushUtil.start() calls start(), which clears it.
        if (this.retry < 0 || this.retry >= PushUtil.MAX_RETRY) {
            PushUtil.stop();
            Logger.t("PushRetry", "connection stop for lost",
                    Logger.LEVEL_WARN);
        } else {
            PushUtil.close();
            PushUtil.create();
            retryConn();
        }
    }

    @Override
    public void retry() {
        // Called by PushWorker after its run loop ends; skipped after stop() or close(), while
        // reconnects are disabled, or with no active network.
        if (!this.stop && this.retry >= 0 && AppUtil.hasActiveNetwork(this.context)) {
            retryConn();
        }
    }

    @Override
    public void start() {
        this.stop = false;
        if (this.fastAuth > 0) {
            this.fastAuth = 0;
        }
        if (this.keepAlive > 0) {
            this.keepAlive = 0;
        }
        if (this.keepLoop > 0) {
            this.keepLoop = 0;
        }
    }

    @Override
    public void stop() {
        this.stop = true;
    }

    @Override
    public void close() {
        this.stop = true;
    }
}
