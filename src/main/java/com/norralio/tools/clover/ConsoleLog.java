package com.norralio.tools.clover;

/**
 * The ConsoleLog class is used for all runtime messages.  It's just a
 * singleton whose subclasses can send the messages elsewhere.
 */
public class ConsoleLog {
    /**
     * Null until setInstance or the first getInstance call. Classes that store getInstance() in a
     * static field keep that logger even after a later setInstance.
     */
    private static ConsoleLog instance;

    /**
     * These flags are static, so they apply to every ConsoleLog, subclasses included.
     */
    private static boolean debugEnabled = false;

    private static boolean verboseEnabled = false;


    public static void setInstance(ConsoleLog instance) {
        ConsoleLog.instance = instance;
    }

    protected ConsoleLog() {
    }


    /** Controls logging of debug messages */
    public static void setDebugEnabled(boolean debugEnabled) {
        ConsoleLog.debugEnabled = debugEnabled;
    }

    /** Controls logging of debug messages */
    public static boolean isDebugEnabled() {
        return debugEnabled;
    }

    /** Controls logging of verbose messages */
    public static boolean isVerboseEnabled() {
        return verboseEnabled;
    }

    /** Controls logging of verbose messages */
    public static void setVerboseEnabled(boolean verboseEnabled) {
        ConsoleLog.verboseEnabled = verboseEnabled;
    }

    /**
     * Returns the shared instance, creating a logger that writes to
     * System.err if none was set.
     */
    public static ConsoleLog getInstance() {
        if (instance == null) {
            instance = new ConsoleLog();
        }
        return instance;
    }

    /**
     * Each level is an index into levelNames and into AntLog's level table, so the values must
     * stay 0 to 4 and in the same order as both arrays.
     */
    public static final int
            errorLevel = 0,
            warnLevel = 1,
            infoLevel = 2,
            verboseLevel = 3,
            debugLevel = 4;

    private static String[] levelNames = {
        "ERROR", "WARN", "INFO", "VERBOSE", "DEBUG"
    };



    public void error(String msg) {
        log(errorLevel, msg, null);
    }

    public void error(String msg, Throwable t) {
        log(errorLevel, msg, t);
    }

    public void warn(String msg) {
        log(warnLevel, msg, null);
    }

    public void warn(String msg, Throwable t) {
        log(warnLevel, msg, t);
    }

    public void info(String msg) {
        log(infoLevel, msg, null);
    }

    public void info(String msg, Throwable t) {
        log(infoLevel, msg, t);
    }

    public void verbose(String msg) {
        log(verboseLevel, msg, null);
    }

    public void verbose(String msg, Throwable t) {
        log(verboseLevel, msg, t);
    }

    public void debug(String msg) {
        log(debugLevel, msg, null);
    }

    public void debug(String msg, Throwable t) {
        log(debugLevel, msg, t);
    }


    /**
     * Only DEBUG and VERBOSE can be suppressed; ERROR, WARN and INFO always pass.
     */
    public static boolean isSuppressed(int level) {
        // debug messages need debug mode, verbose messages need verbose or debug mode
        if (!debugEnabled && level == debugLevel) return true;
        if (!verboseEnabled && !debugEnabled && level == verboseLevel) return true;
        return false;
    }


    /**
     * Log a message. For INFO level messages, the "INFO: " prefix
     * is omitted.
     */
    public void log(int level, String msg, Throwable t) {
        if (isSuppressed(level)) return;
        if (level == infoLevel)
            System.err.print(msg);
        else
            System.err.print(levelNames[level] + ": " + msg);

        // The throwable's message and stack trace are printed only in verbose or debug mode;
        // otherwise the line is just ended.
        if (t != null && (verboseEnabled || debugEnabled)) {
            System.err.println(": " + t.getMessage());
            // The stack trace also goes to System.err, after the message line.
            t.printStackTrace();
        }
        else {
            System.err.println();
        }
    }

}
