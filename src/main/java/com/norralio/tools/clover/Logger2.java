package com.norralio.tools.clover;

/**
 * Delegate-friendly logging utility class
 */
public class Logger2 {
    private static Logger2 instance;
    public static final int LEVEL_ERROR  = 0;
    public static final int LEVEL_WARN   = 1;
    public static final int LEVEL_INFO   = 2;
    public static final int LEVEL_VERBOSE = 3;
    public static final int LEVEL_DEBUG  = 4;
    private static String[] LEVEL_NAMES =
            new String[] { "ERROR", "WARN", "INFO", "VERBOSE", "DEBUG" };
    private static boolean debugEnabled = false;
    private static boolean verboseEnabled = false;
    private String name;

    public static void setInstance(Logger2 l) {
        instance = l;
    }

    protected Logger2() {
    }

    public static void setDebugEnabled(boolean f) {
        debugEnabled = f;
    }

    public static boolean isDebugEnabled() {
        return debugEnabled;
    }

    public static boolean isVerboseEnabled() {
        return verboseEnabled;
    }

    public static void setVerboseEnabled(boolean f) { verboseEnabled = f; }

    public static Logger2 getInstance() {
        if (instance == null) {
            instance = new Logger2();
        }
        return instance;
    }

    public void error(String s) {
        log(LEVEL_ERROR, s, null);
    }

    public void error(String s, Throwable t) {
        log(LEVEL_ERROR, s, t);
    }

    public void warn(String s) {
        log(LEVEL_WARN, s, null);
    }

    public void warn(String s, Throwable t) {
        log(LEVEL_WARN, s, t);
    }

    public void info(String s) {
        log(LEVEL_INFO, s, null);
    }

    public void info(String s, Throwable t) {
        log(LEVEL_INFO, s, t);
    }

    public void verbose(String s) {
        log(LEVEL_VERBOSE, s, null);
    }

    public void verbose(String s, Throwable t) {
        log(LEVEL_VERBOSE, s, t);
    }

    public void debug(String s) {
        log(LEVEL_DEBUG, s, null);
    }

    public void debug(String s, Throwable t) {
        log(LEVEL_DEBUG, s, t);
    }

    public void log(int level, String s, Throwable t) {
        if (!debugEnabled && level == LEVEL_DEBUG) {
            return;
        }
        if (!verboseEnabled && !debugEnabled && level == LEVEL_VERBOSE) {
            return;
        }
        if (level == LEVEL_INFO) {
            System.err.print(s);
        } else {
            System.err.print(LEVEL_NAMES[level] + ": " + s);
        }
        if (t == null || !verboseEnabled && !debugEnabled) {
            System.err.println();
        } else {
            System.err.println(": " + t.getMessage());
            t.printStackTrace();
        }
    }
}
