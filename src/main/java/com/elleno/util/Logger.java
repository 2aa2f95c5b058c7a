/*
 * Formats log records and sends each one to Android's logcat and, when configured, to an
 * append-mode file stream and a NetLog upload queue. Every instance and static entry point leads
 * into t(), which resolves the level from the throwable argument, builds one text record with
 * timestamp() and stacktrace(), and writes it to the shared static sinks. The file and network
 * sinks are static fields opened and closed through openFileLog/openNetLog and
 * closeFileLog/closeNetLog, and commit() closes both. A failure while writing to either sink
 * closes both, after which only logcat output continues.
 */
package com.elleno.util;

import android.util.Log;

import java.io.File;
import java.io.FileOutputStream;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class Logger {

    /**
     * Tag used by the static c() calls and by the logger's reports about its own failures.
     */
    private static final String TAG = "LOG";
    private String tag;

    public Logger(String tag) {
        this.tag = tag;
    }

    /**
     * Uses the simple name, so same-named classes in different packages share a tag.
     */
    public Logger(Class<?> clazz) {
        this.tag = clazz.getSimpleName();
    }

    /**
     * SimpleDateFormat is not thread-safe; these shared instances are used from whatever thread
     * logs, so each use holds the instance's lock.
     */
    private static final SimpleDateFormat DATE_FORMAT = new SimpleDateFormat("[yyyy-MM-dd] ", Locale.US);
    private static final SimpleDateFormat TIME_FORMAT = new SimpleDateFormat("HH:mm:ss.SSS", Locale.US);
    /**
     * Separator ending every record line and stack-frame line written to the file and network
     * sinks.
     */
    private static final String LINE = "\r\n";

    /**
     * Appends one line holding the priority, time, thread name, tag and message, e.g. D
     * [09:15:02.120] [main] [Home] - opened, followed by CRLF; the time is formatted while holding
     * TIME_FORMAT's lock.
     */
    private static StringBuilder timestamp(StringBuilder sb, String tag, String pri, String msg) {
        String time;
        synchronized (TIME_FORMAT) {
            time = TIME_FORMAT.format(new Date(System.currentTimeMillis()));
        }
        sb.append(String.format("%s [%s] [%s] [%s] - %s", pri,
                time,
                Thread.currentThread().getName(), tag, msg))
                .append(LINE);
        return sb;
    }

    /**
     * Walks the throwable and its getCause() chain. Each throwable's toString() is written after
     * prefix pri for the outermost one or cau for each cause, followed by one line per frame, and
     * every line ends with pag. Frames whose class name starts with w get prefix af, other frames
     * get bf or are left out when bf is null, and a null w makes every frame match. Called from
     * t(), a frame in com.elleno.Foo gets a tab-at prefix and a frame in java.lang gets the same
     * prefix marked with >>.
     */
    public static StringBuilder stacktrace(StringBuilder sb, Throwable ex, String pri, String pag,
                                           String af, String bf, String cau, String w) {
        Throwable at = ex;
        // True only for the outermost throwable, which selects pri instead of cau.
        boolean isPar = true;
        do {
            if (isPar) {
                if (pri != null) {
                    sb.append(pri);
                }
            } else {
                if (cau != null) {
                    sb.append(cau);
                }
            }
            sb.append(at.toString()).append(pag);
            for (StackTraceElement ptr : at.getStackTrace()) {
                String pre;
                if (w == null || ptr.getClassName().startsWith(w)) {
                    pre = af;
                } else if (bf != null) {
                    pre = bf;
                } else {
                    // frames outside the filter are skipped when no prefix is given for them
                    continue;
                }
                sb.append(pre).append(ptr.getClassName()).append(".").append(ptr.getMethodName())
                        .append("(").append(ptr.getFileName()).append(":").append(ptr.getLineNumber()).append(")").append(pag);
            }
            if (isPar) {
                isPar = false;
            }
            at = at.getCause();
        } while (at != null);
        return sb;
    }

    /**
     * When true, t() drops every call made without a throwable argument; calls passing a LEVEL_*
     * marker or an exception are still logged.
     */
    public static boolean IGNORE_DEBUG_LOG = false;
    private static final boolean SIMPLE_TAG = true;

    /**
     * Reset to null by t() once offer() refuses a record.
     */
    public static NetLog NET_LOG;
    /**
     * Class-name prefix that t() passes to stacktrace() to tell the app's own frames from others.
     */
    public static String COMPANY = "com.elleno";
    public static FileOutputStream FILE_LOG;
    /**
     * Set on the first record sent to a sink and never reset, so the date prefix is written once
     * per process, only ahead of that first record.
     */
    private static String DATE_MARK;

    /**
     * 最原始的日志输出
     *
     * @param tag - context view
     * @param msg - any object
     * @param tb  - LEVEL_WARN or Throwable
     * @param net - use net
     */
    public static void t(String tag, Object msg, Throwable tb, boolean net) {
        // Checked first, so a dropped debug record reaches neither a sink nor logcat.
        if (IGNORE_DEBUG_LOG && tb == null) return;
        String text = (msg != null) ? msg.toString() : "null";
        int level = LogLevel.LEVEL_DEBUG;
        if (tb != null) {
            // A LogLevel argument marks the level, and its target() replaces tb for the stack
            // trace and logcat; any other throwable is logged at LEVEL_OTHER.
            if (tb instanceof LogLevel) {
                LogLevel ll = (LogLevel) tb;
                level = ll.level();
                tb = ll.target();
            } else {
                level = LogLevel.LEVEL_OTHER;
            }
        }

        // The record is formatted only when some sink will take it; net=false keeps a call out of
        // the network queue, which NetLog uses for its own reports.
        if (FILE_LOG != null || (net && NET_LOG != null)) {
            try {
                StringBuilder sb = new StringBuilder();
                // Levels other than the three cases below keep the E priority.
                String pri = "E";
                switch (level) {
                    case LogLevel.LEVEL_DEBUG:
                        pri = "D";
                        break;
                    case LogLevel.LEVEL_INFO:
                        pri = "I";
                        break;
                    case LogLevel.LEVEL_WARN:
                        pri = "W";
                        break;
                }
                synchronized (DATE_FORMAT) {
                    if (DATE_MARK == null) {
                        DATE_MARK = DATE_FORMAT.format(new Date(System.currentTimeMillis()));
                        sb.append(DATE_MARK);
                    }
                }
                timestamp(sb, tag, pri, text);
                if (tb != null) {
                    sb = stacktrace(sb, tb, null, LINE, "\tat ", ">>\tat ", "Caused by: ", Logger.COMPANY);
                }
                String data = sb.toString();
                if (net && NET_LOG != null) {
                    // offer() returns false once the NetLog is closed or its worker has ended, so
                    // the reference is dropped and later calls skip the network sink.
                    if (!NET_LOG.offer(data)) {
                        NET_LOG = null;
                    }
                }
                if (FILE_LOG != null) {
                    FILE_LOG.write(data.getBytes("UTF-8"));
                }
            } catch (Exception e) {
                android.util.Log.e(TAG, "add log error", e);
                // Closes both sinks, so one I/O failure stops file and network logging until they
                // are reopened.
                commit();
            }
        }

        // logcat output happens on every call that gets this far, whether or not any sink is open;
        // LEVEL_OTHER and every level not matched here go to Log.e.
        if (level == LogLevel.LEVEL_DEBUG) {
            android.util.Log.d(tag, text, tb);
        } else if (level == LogLevel.LEVEL_INFO) {
            android.util.Log.i(tag, text, tb);
        } else if (level == LogLevel.LEVEL_WARN) {
            android.util.Log.w(tag, text, tb);
        } else {
            android.util.Log.e(tag, text, tb);
        }
    }

    public static void t(String tag, Object msg, Throwable tb) {
        t(tag, msg, tb, true);
    }

    public static void t(String tag, Object msg) {
        t(tag, msg, null, true);
    }

    /**
     * Log under TAG; the overloads without net also send to the network sink.
     */
    public static void c(Object msg, Throwable tb, boolean net) {
        t(TAG, msg, tb, net);
    }

    public static void c(Object msg, Throwable tb) {
        t(TAG, msg, tb, true);
    }

    public static void c(Object msg) {
        t(TAG, msg, null, true);
    }

    /**
     * Marker throwables passed as tb to select a level, e.g. t(tag, msg, Logger.LEVEL_WARN).
     */
    public static final LogLevel LEVEL_INFO = new LogLevel(LogLevel.LEVEL_INFO);
    public static final LogLevel LEVEL_WARN = new LogLevel(LogLevel.LEVEL_WARN);
    public static final LogLevel LEVEL_ERROR = new LogLevel(LogLevel.LEVEL_ERROR);

    /**
     * Instance form of t() using this logger's tag, returning this for chaining.
     */
    public Logger d(Object msg, Throwable tb, boolean net) {
        t(this.tag, msg, tb, net);
        return this;
    }

    public Logger d(Object msg, Throwable tb) {
        t(this.tag, msg, tb, true);
        return this;
    }

    public Logger d(Object msg) {
        t(this.tag, msg, null, true);
        return this;
    }

    public static void openNetLog(String url) {
        openNetLog(url, 0, false);
    }

    /**
     * Closes any earlier queue, then starts a new NetLog on a thread named net-log; max 0 leaves
     * truncation off, and useNet selects HttpURLConnection over the Apache client.
     */
    public static void openNetLog(String url, int max, boolean useNet) {
        closeNetLog();
        NET_LOG = new NetLog(url);
        NET_LOG.setMaxSize(max);
        NET_LOG.setUseNet(useNet);
        TaskDispatcher.start(NET_LOG, "net-log");
    }

    public static void closeNetLog() {
        if (NET_LOG != null) {
            NetLog old = NET_LOG;
            // Cleared before close() so that concurrent t() calls stop offering while close()
            // waits up to 3 s for the worker.
            NET_LOG = null;
            old.close();
        }
    }

    /**
     * Opens in append mode, and remove deletes an existing file first. If the parent directory
     * can't be created, FILE_LOG stays null and nothing is written.
     */
    public static void openFileLog(String path, boolean remove) {
        closeFileLog();
        File f = new File(path);
        try {
            if (remove && f.isFile()) {
                f.delete();
            }
            File p = f.getParentFile();
            if (p.exists() || p.mkdirs()) {
                FILE_LOG = new FileOutputStream(f, true);
            }
        } catch (Exception e) {
            android.util.Log.e(TAG, "open file log error", e);
        }
    }

    public static void closeFileLog() {
        if (FILE_LOG != null) {
            FileOutputStream old = FILE_LOG;
            // Cleared before closing so t() no longer writes to a stream that is being closed.
            FILE_LOG = null;
            try {
                old.close();
            } catch (Exception e) {
                android.util.Log.e(TAG, "close file log error", e);
            }
        }
    }

    /**
     * Closes the network sink and then the file sink; each can be reopened afterwards with its
     * open method.
     */
    public static void commit() {
        if (NET_LOG != null) {
            closeNetLog();
        }
        if (FILE_LOG != null) {
            closeFileLog();
        }
    }
}
