/*
 * Logs milliseconds elapsed since the last mark under the "Trace" tag. Each trace call also sets a
 * new mark, and construction and start set it too.
 */
package com.elleno.onetalk.util;

import com.elleno.util.Logger;

public class TraceTimer {
    private long lastMillis;
    private long nowMillis;

    public TraceTimer() {
        lastMillis = System.currentTimeMillis();
    }

    public void start() {
        lastMillis = System.currentTimeMillis();
    }

    /**
     * Example: start at 1000, then trace("load", 2) at 1250 logs "load: [2] 250".
     */
    public void trace(String label, int index) {
        nowMillis = System.currentTimeMillis();
        Logger.t("Trace", String.format("%s: [%d] %d", label, index, nowMillis - lastMillis));
        lastMillis = nowMillis;
    }

    public void trace(String label) {
        nowMillis = System.currentTimeMillis();
        Logger.t("Trace", String.format("%s: %d", label, nowMillis - lastMillis));
        lastMillis = nowMillis;
    }

}
