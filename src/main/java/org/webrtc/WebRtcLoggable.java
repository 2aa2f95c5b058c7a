/*
 * A WebRTC Loggable that picks where messages go from its tag and app flag. A tag containing '/'
 * is taken as a file path and appended to. Otherwise, with app set, messages go to a static t
 * method found by reflection on an app logging class. Logcat is used in every other case. Each
 * write that fails drops its destination for good, so later messages fall through from file to app
 * logger to logcat. open installs one instance into Logging, and later calls only retag an
 * existing WebRtcLoggable.
 */
package org.webrtc;

import android.util.Log;

import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Field;
import java.lang.reflect.Method;

public class WebRtcLoggable implements Loggable {
    /**
     * Static t(String, Object, Throwable) of the app logger; null when lookup failed or after a
     * failed write.
     */
    private Method tMethod;
    /**
     * The app logger's static LEVEL_INFO value, passed as the third argument of t for messages
     * without an exception.
     */
    private Throwable tLevel;
    private String tag;
    /**
     * Append stream to the file named by the tag; null means file logging is off.
     */
    private FileOutputStream output;

    public WebRtcLoggable(String tag, boolean app) {
        this.tag = tag;
        if (tag.indexOf('/') != -1) {
            getFileLogger();
        } else if (app) {
            getAppLogger();
        }
    }

    private void getAppLogger() {
        try {
            Class<?> Logger_cls = Class.forName("com.elleno.util.Logger");
            tMethod = Logger_cls.getDeclaredMethod("t", String.class, Object.class, Throwable.class);
            Field filed = Logger_cls.getDeclaredField("LEVEL_INFO");
            tLevel = (Throwable) filed.get(null);
        } catch (Exception e) {
            Log.e(tag, "get app logger error", e);
        }
    }

    private boolean writeAppLog(String msg) {
        try {
            tMethod.invoke(null, tag, msg, tLevel);
        } catch (Exception e) {
            Log.e(tag, "write app log error", e);
            return false;
        }
        return true;
    }

    private boolean writeAppLog(String msg, Throwable ex) {
        try {
            tMethod.invoke(null, tag, msg, ex);
        } catch (Exception e) {
            Log.e(tag, "write app log error", e);
            return false;
        }
        return true;
    }

    private void getFileLogger() {
        try {
            File file = new File(tag);
            File par = file.getParentFile();
            if (!par.exists()) {
                // If the directories cannot be made, output stays null and messages go to the next
                // destination.
                if (!par.mkdirs()) return;
            }
            output = new FileOutputStream(file, true);
        } catch (Exception e) {
            Log.e(tag, "get file logger error", e);
        }
    }

    /**
     * The tag parameter shadows the field, so both the written line and the error log use the
     * message's tag. A line looks like "E [14:03:07] [main] [PeerConnection] - text" followed by
     * CRLF. %tT formats the millisecond time as hours:minutes:seconds, and every severity other
     * than error, warning and info is written as D.
     */
    private boolean writeFileLog(Logging.Severity severity, String tag, String message) {
        try {
            switch (severity) {
                case LS_ERROR:
                    output.write("E ".getBytes());
                    break;
                case LS_WARNING:
                    output.write("W ".getBytes());
                    break;
                case LS_INFO:
                    output.write("I ".getBytes());
                    break;
                default:
                    output.write("D ".getBytes());
                    break;
            }
            output.write(String.format("[%tT] ", System.currentTimeMillis()).getBytes());
            output.write(("[" + Thread.currentThread().getName() + "] ").getBytes());
            output.write(("[" + tag + "] ").getBytes());
            output.write("- ".getBytes());
            // The message is encoded as UTF-8 and a null message as the text null, while the
            // prefixes use the platform default charset.
            output.write(message != null ? message.getBytes("utf-8") : "null".getBytes());
            output.write('\r');
            output.write('\n');
        } catch (Exception e) {
            Log.e(tag, "write file log error", e);
            return false;
        }
        return true;
    }

    @Override
    public void onLogMessage(String message, Logging.Severity severity, String tag) {
        if (output != null) {
            // One failed file write disables file output for good and this message falls through
            // to the next destination.
            if (writeFileLog(severity, tag, message)) return;
            output = null;
        }
        // Built as, for example, "[PeerConnection | LS_INFO] - text".
        String msg = "[" + tag + " | " + severity + "] - " + message;
        if (tMethod != null) {
            if (writeAppLog(msg)) return;
            tMethod = null;
            tLevel = null;
        }
        // Logcat at warning level under this object's own tag, whatever the WebRTC severity was.
        Log.w(this.tag, msg);
    }

    /**
     * Skips the file destination and goes to the app logger or logcat only.
     */
    public void trace(String message) {
        if (tMethod != null) {
            if (writeAppLog(message)) return;
            tMethod = null;
            tLevel = null;
        }
        Log.w(tag, message);
    }

    public void trace(String message, Throwable ex) {
        if (tMethod != null) {
            // The exception takes the place of the level argument in t.
            if (writeAppLog(message, ex)) return;
            tMethod = null;
            tLevel = null;
        }
        Log.w(tag, message, ex);
    }

    public static void open(String tag, boolean app) {
        try {
            Field filed = Logging.class.getDeclaredField("loggable");
            filed.setAccessible(true);
            // If any loggable is already installed, nothing new is injected; only a WebRtcLoggable
            // gets the new tag, and an open file stays the old one.
            Loggable g = (Loggable) filed.get(null);
            if (g != null) {
                if (g instanceof WebRtcLoggable) ((WebRtcLoggable) g).tag = tag;
                return;
            }
        } catch (Exception e) {
            Log.e(tag, "inject loggable error", e);
        }
        // Also reached when reading the field fails; installs at verbose level so every severity
        // is delivered.
        Logging.injectLoggable(new WebRtcLoggable(tag, app), Logging.Severity.LS_VERBOSE);
    }

    public static void injectLoggable(Loggable loggable, Logging.Severity minimumLogLevel) {
        Logging.injectLoggable(loggable, minimumLogLevel);
    }

    public static void injectLoggable(Loggable loggable) {
        Logging.injectLoggable(loggable, Logging.Severity.LS_VERBOSE);
    }

    public static void deleteLoggable() {
        Logging.deleteInjectedLoggable();
    }
}
