/*
 * Measures elapsed milliseconds between start and end and logs them through LogUtil under the tag
 * given at construction. The static d logs a free message the same way. Every call does nothing
 * unless both LogFactory switches are on.
 */
package kl.ssl.log;

import kl.ssl.util.LogUtil;

public class SpendTimeLog {
    long start = 0L;
    private String tag;

    public SpendTimeLog(String tag) {
        this.tag = tag;
    }

    public void start() {
        if (LogFactory.enableTimeConsumingLog && LogFactory.enableLog) {
            start = System.currentTimeMillis();
        }
    }

    public void end(String tag) {
        if (LogFactory.enableTimeConsumingLog && LogFactory.enableLog) {
            LogUtil.d(this.tag, tag + " spend: " + (System.currentTimeMillis() - start));
        }
    }

    public static void d(String tag, String s) {
        if (LogFactory.enableTimeConsumingLog && LogFactory.enableLog) {
            LogUtil.d(tag, s);
        }
    }
}
