/*
 * Installs a process-wide uncaught-exception handler that writes a crash report to the log, then
 * hands the throwable on to whatever default handler was installed before it. init must run early
 * to register the singleton. Each crash then flows through uncaughtException, handleException and
 * saveCrashInfoToFile to LogUtil.i, followed by the saved handler. getCrashReportFiles separately
 * lists file paths in a fixed crash directory on external storage.
 */
package com.zentafen.common.utils;

import android.content.Context;
import android.os.Build;
import android.os.Environment;

import java.io.File;
import java.io.IOException;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class CrashHandler implements Thread.UncaughtExceptionHandler {

    private static final String CRASH_REPORTER_EXTENSION = ".text";
    private static final String TAG = "CrashHandler";
    private static CrashHandler INSTANCE = null;

    /**
     * Handler registered before init; when it is null, uncaughtException only logs.
     */
    private Thread.UncaughtExceptionHandler mDefaultHandler;
    private Context mContext;

    private CrashHandler() {
    }

    private static String getCrashFilePath(Context context) {
        String path = null;
        try {
            // The path ends in '/', so getCrashReportFiles can append bare file names; mkdirs
            // creates the whole chain on first use. If getCanonicalPath throws, the trace is
            // printed and null is returned.
            path = Environment.getExternalStorageDirectory().getCanonicalPath() + "/Koal/Crash/";
            File file = new File(path);
            if (!file.exists()) {
                file.mkdirs();
            }
        } catch (IOException e) {
            e.printStackTrace();
        }

        return path;
    }

    public static String[] getCrashReportFiles(Context context) {
        File filesDir = new File(getCrashFilePath(context));
        String[] fileNames = filesDir.list();
        // 目录不存在或不可读时没有报告文件
        if (fileNames == null) {
            return new String[0];
        }
        int length = fileNames.length;
        String[] strings = new String[length];
        for (int i = 0; i < length; i++) {
            // Builds full paths, e.g. the directory plus "a.text" gives ".../Crash/a.text".
            strings[i] = getCrashFilePath(context) + fileNames[i];
        }
        return strings;
    }

    public static CrashHandler getInstance() {
        // The unlocked check skips locking once the instance exists; the recheck under the class
        // lock keeps two threads racing on the first call from both constructing one.
        if (INSTANCE == null) {
            synchronized (CrashHandler.class) {
                if (INSTANCE == null) {
                    INSTANCE = new CrashHandler();
                }
            }
        }

        return INSTANCE;
    }

    private void handleException(Throwable ex) {
        if (ex == null) {
            return;
        }
        // A throwable with no localized message, e.g. new RuntimeException(), is not logged at
        // all, though uncaughtException still forwards it.
        if (ex.getLocalizedMessage() == null) {
            return;
        }

        saveCrashInfoToFile(ex);

    }

    private void saveCrashInfoToFile(Throwable ex) {
        StringWriter info = new StringWriter();
        PrintWriter printWriter = new PrintWriter(info);
        ex.printStackTrace(printWriter);
        Throwable cause = ex.getCause();
        // After the top-level trace, each cause's trace is printed in turn, walking getCause()
        // until it returns null.
        while (cause != null) {
            cause.printStackTrace(printWriter);
            cause = cause.getCause();
        }
        String result = info.toString();
        printWriter.close();

        StringBuilder buffer = new StringBuilder();
        // Time uses the default time zone in the form yyyy-MM-dd HH:mm:ss; application id and
        // build type are fixed strings, not read from the build.
        SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.CHINA);
        Date date = new Date();
        String time = formatter.format(date);
        buffer.append("TIME:").append(time);
        buffer.append("\nAPPLICATION_ID:").append("com.zentafen.common");
        buffer.append("\nBUILD_TYPE:").append("release");
        buffer.append("\nMODEL:").append(Build.MODEL);
        buffer.append("\nRELEASE:").append(Build.VERSION.RELEASE);
        buffer.append("\nSDK:").append(Build.VERSION.SDK_INT);
        buffer.append("\nEXCEPTION:").append(ex.getLocalizedMessage());
        buffer.append("\nSTACK_TRACE:").append(result);

        LogUtil.i(TAG, buffer.toString());

    }

    public void init(Context context) {
        mContext = context;
        Thread.UncaughtExceptionHandler previous = Thread.getDefaultUncaughtExceptionHandler();
        // Skipping itself keeps a second init call from recording this handler as its own
        // predecessor, which would make uncaughtException call itself endlessly.
        if (previous != this) {
            mDefaultHandler = previous;
        }
        Thread.setDefaultUncaughtExceptionHandler(this);
    }

    @Override
    public void uncaughtException(Thread thread, Throwable ex) {
        handleException(ex);
        // Forwarding after logging lets the previously installed handler finish handling the
        // crash.
        if (mDefaultHandler != null) {
            mDefaultHandler.uncaughtException(thread, ex);
        }
    }
}
