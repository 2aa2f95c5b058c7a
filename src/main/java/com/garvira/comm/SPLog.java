/*
 * Turns log calls into one logcat line. Loggers made by getLogp tag their lines with their prefix,
 * and the static write does the work for both them and PLog. Every caller shares the static level,
 * so setLevelByName raises or lowers all loggers at once.
 */
package com.garvira.comm;

import android.util.Log;

import java.util.Locale;

/**
 * A logger with a prefix (getLogp) and the SDK's level, which follows android.util.Log's
 * constants; setLevelByName takes the level names the native side reports.
 */
public class SPLog {
    /**
     * Compared with android.util.Log priorities, from VERBOSE 2 up to ERROR 6; at INFO a d(...)
     * call is dropped.
     */
    public static int level = Log.INFO;

    private final String prefix;

    private SPLog(String prefix) {
        this.prefix = prefix;
    }

    public static SPLog getLogp(String prefix) {
        return new SPLog(prefix);
    }

    public static void setLevelByName(String name) {
        // Unknown names and null match no branch and leave the level unchanged; "trace" counts as
        // verbose.
        if ("trace".equalsIgnoreCase(name) || "verbose".equalsIgnoreCase(name)) level = Log.VERBOSE;
        else if ("debug".equalsIgnoreCase(name)) level = Log.DEBUG;
        else if ("info".equalsIgnoreCase(name)) level = Log.INFO;
        else if ("warn".equalsIgnoreCase(name)) level = Log.WARN;
        else if ("error".equalsIgnoreCase(name)) level = Log.ERROR;
    }

    public void v(Object... args) {
        write(Log.VERBOSE, prefix, args);
    }

    public void d(Object... args) {
        write(Log.DEBUG, prefix, args);
    }

    public void i(Object... args) {
        write(Log.INFO, prefix, args);
    }

    public void e(Object... args) {
        write(Log.ERROR, prefix, args);
    }

    /** A first argument with '%' is a format for the rest; otherwise the arguments are joined. */
    public static void write(int priority, String tag, Object... args) {
        if (priority < level || args == null || args.length == 0) return;
        Throwable error = null;
        String text;
        // A leading throwable takes the whole line: its toString is the text, and any later
        // arguments are ignored.
        if (args[0] instanceof Throwable) {
            error = (Throwable) args[0];
            text = error.toString();
        } else if (args[0] instanceof String && ((String) args[0]).indexOf('%') >= 0 && args.length > 1) {
            // Formatting needs a '%' and at least one more argument. For example, ("%d files", 3)
            // gives "3 files", while a lone "50%" falls through and prints as it is.
            Object[] rest = new Object[args.length - 1];
            System.arraycopy(args, 1, rest, 0, rest.length);
            try {
                text = String.format(Locale.ENGLISH, (String) args[0], rest);
            } catch (Exception e) {
                // A format that does not fit its arguments prints the raw format text and drops
                // the arguments.
                text = String.valueOf(args[0]);
            }
        } else {
            StringBuilder sb = new StringBuilder();
            for (Object one : args) {
                // Throwables in the joined list are not printed inline; the last one seen is
                // appended as a stack trace, so ("open", path, ex) gives "open /x" followed by the
                // trace.
                if (one instanceof Throwable) error = (Throwable) one;
                else sb.append(sb.length() > 0 ? " " : "").append(one);
            }
            text = sb.toString();
        }
        Log.println(priority, tag, error != null ? text + "\n" + Log.getStackTraceString(error) : text);
    }
}
