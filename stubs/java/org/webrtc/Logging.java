/* Stand-in for the WebRTC media engine (org.webrtc, vendor-modified build): no served build runs on this JVM. */
package org.webrtc;

public class Logging {
    public enum Severity { LS_VERBOSE, LS_INFO, LS_WARNING, LS_ERROR, LS_NONE }
    private static Loggable loggable;
    private static Severity loggableSeverity;
    public static void injectLoggable(Loggable injectedLoggable, Severity severity) {
        loggable = injectedLoggable; loggableSeverity = severity;
    }
    public static void deleteInjectedLoggable() { loggable = null; }
    private static void log(Severity severity, String tag, String message) {
        // Only an injected loggable gets messages; without one they are dropped, where the library
        // writes its own log.
        if (loggable != null && severity.ordinal() >= loggableSeverity.ordinal()) loggable.onLogMessage(message, severity, tag);
    }
    public static void d(String tag, String message) { log(Severity.LS_INFO, tag, message); }
    public static void w(String tag, String message) { log(Severity.LS_WARNING, tag, message); }
    public static void e(String tag, String message) { log(Severity.LS_ERROR, tag, message); }
    public static void e(String tag, String message, Throwable e) { log(Severity.LS_ERROR, tag, message + ": " + e); }
    public static void v(String tag, String message) { log(Severity.LS_VERBOSE, tag, message); }
}
