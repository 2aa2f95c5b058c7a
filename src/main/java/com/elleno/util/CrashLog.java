/*
 * Installs itself as an uncaught-exception handler, either for one thread or as the process
 * default, and keeps the handler it replaced. On a crash it appends a timestamped stack trace to
 * the file at path (when path is set) through Logger.stacktrace and DataUtil.copyTo, logs the
 * error, and then passes the exception on to the saved handler. The static helpers find, retarget,
 * install once and remove the default-handler instance.
 */
package com.elleno.util;

import java.io.File;

public class CrashLog implements Thread.UncaughtExceptionHandler
{
    private Thread.UncaughtExceptionHandler defaultHandler;
    private String path;

    public CrashLog(String path)
    {
        this(null, path);
    }

    public CrashLog(Thread thread, String path)
    {
        // The handler replaced here is saved and called after logging, so the crash still reaches
        // whatever handled it before.
        this.path = path;
        if (thread != null) {
            defaultHandler = thread.getUncaughtExceptionHandler();
            thread.setUncaughtExceptionHandler(this);
        } else {
            defaultHandler = Thread.getDefaultUncaughtExceptionHandler();
            Thread.setDefaultUncaughtExceptionHandler(this);
        }
    }

    public Thread.UncaughtExceptionHandler getDefaultHandler() {
        return defaultHandler;
    }

    public void setDefaultHandler(Thread.UncaughtExceptionHandler defaultHandler) {
        this.defaultHandler = defaultHandler;
    }

    public String getPath() {
        return path;
    }

    public void setPath(String path) {
        this.path = path;
    }

    @Override
    public void uncaughtException(Thread thread, Throwable e)
    {
        // Exceptions while writing the file or logging are swallowed, so the previous handler
        // still runs.
        try {
            if (path != null) {
                StringBuilder sb = new StringBuilder();
                // %<tT reuses the same millisecond argument as %tF, so the date and time come from
                // one reading of the clock.
                sb.append(String.format("[%tF %<tT] - uncaught error\r\n", System.currentTimeMillis()));
                Logger.stacktrace(sb, e, null, "\r\n", "\tat ", ">>\tat ", "Caused by: ", Logger.COMPANY);
                DataUtil.copyTo(sb.toString(), new File(path), true);
            }
            Logger.t("CRASH", "uncaught error", e);
        } catch(Exception ex) {
        }
        if (defaultHandler != null) {
            defaultHandler.uncaughtException(thread, e);
        }
    }

    /**
     * 获取注册的未捕获异常处理对象
     */
    static public CrashLog getCrashLog()
    {
        Thread.UncaughtExceptionHandler handler = Thread.getDefaultUncaughtExceptionHandler();
        CrashLog ret = null;
        if (handler instanceof CrashLog) {
            ret = (CrashLog)handler;
        }
        return ret;
    }

    static public CrashLog setCrashLog(String path)
    {
        Thread.UncaughtExceptionHandler handler = Thread.getDefaultUncaughtExceptionHandler();
        CrashLog ret = null;
        if (handler instanceof CrashLog) {
            ret = (CrashLog)handler;
            ret.setPath(path);
        }
        return ret;
    }

    /**
     * 注册未捕获异常处理对象
     */
    static public CrashLog register(String path)
    {
        // An existing default instance is returned untouched even if path differs, so its path
        // stays in force unless setCrashLog changes it.
        Thread.UncaughtExceptionHandler handler = Thread.getDefaultUncaughtExceptionHandler();
        CrashLog ret = null;
        if (handler instanceof CrashLog) {
            ret = (CrashLog)handler;
        }  else {
            ret = new CrashLog(path);
        }
        return ret;
    }

    /**
     * 注销未捕获异常处理对象
     */
    static public CrashLog unregister()
    {
        // Restores the handler that was the default when the instance was created; the method
        // returns null in every case.
        Thread.UncaughtExceptionHandler handler = Thread.getDefaultUncaughtExceptionHandler();
        if (handler instanceof CrashLog) {
            CrashLog obj = (CrashLog)handler;
            Thread.setDefaultUncaughtExceptionHandler(obj.getDefaultHandler());
        }
        return null;
    }
}
