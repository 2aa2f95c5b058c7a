/*
 * Holds one process-wide logger and two global switches; getLog returns null until createLog has
 * been called.
 */
package kl.ssl.log;

public class LogFactory {
    public static boolean enableLog = true;
    public static boolean enableTimeConsumingLog = false;
    private static ILog logImpl = null;

    public static void createLog(ILog logImpl) {
        LogFactory.logImpl = logImpl;
    }

    public static ILog getLog() {
        return logImpl;
    }
}
