/*
 * Exception subclass carrying a numeric level, normally one of the LEVEL_ constants, and
 * optionally another exception; both setters return this for chaining.
 */
package com.elleno.util;

public class LogLevel extends Exception {

    public static final int LEVEL_DEBUG = 0;

    public static final int LEVEL_INFO = 1;

    public static final int LEVEL_WARN = 2;

    public static final int LEVEL_ERROR = 3;

    public static final int LEVEL_OTHER = 4;

    private static final long serialVersionUID = -4797464375945311797L;

    private int level;

    private Exception target;

    public LogLevel(int level) {
        // The message keeps the level given here; later level(int) calls do not update it.
        super("[log@"+level+"]");

        this.level = level;
    }

    public LogLevel level(int level) {
        this.level = level;
        return this;
    }

    public int level() {
        return level;
    }

    public LogLevel target(Exception ex) {
        target = ex;
        return this;
    }

    /**
     * Reading the target clears it, so a second call returns null.
     */
    public Exception target() {
        Exception ex = target;
        target = null;
        return ex;
    }
}
