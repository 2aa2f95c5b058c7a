/*
 * Forwards debug, info and error messages to the ILog from LogFactory, adding the GMSSL-SMF prefix
 * to each tag. Whether a logger exists is fixed once at class load. LogFactory.enableLog is read
 * on every call, so logging can be switched on or off at run time.
 */
package kl.ssl.util;

import kl.ssl.log.ILog;
import kl.ssl.log.LogFactory;

public class LogUtil {
    private static final String PREFIX = "GMSSL-SMF ";
    private static final ILog LOG = LogFactory.getLog();
    private static final boolean LOG_FLAG = LOG != null;
    public static void d(String tag, String msg){
        if (!LOG_FLAG || !LogFactory.enableLog) return;
        LOG.d(PREFIX + tag, msg);
    }

    public static void i(String tag, String msg){
        if (!LOG_FLAG || !LogFactory.enableLog) return;
        LOG.i(PREFIX + tag, msg);
    }

    public static void e(String tag, String msg){
        if (!LOG_FLAG || !LogFactory.enableLog) return;
        LOG.e(PREFIX + tag, msg);
    }
}
