// Stand-in: the IDE that loads the plug-in is not available here; this plain replacement holds only
// the members the plug-in calls (README, IDE plug-in).
package com.intellij.openapi.diagnostic;

/**
 * Stand-in for the IDE's log (the IDE is not available here): writes info and errors to
 * System.err; debug output is dropped.
 */
public class Logger {
    private final String category;

    private Logger(String category) {
        this.category = category;
    }

    public static Logger getInstance(String category) {
        return new Logger(category);
    }

    public void info(String message) {
        System.err.println("[" + category + "] " + message);
    }

    public void info(String message, Throwable t) {
        info(message);
        t.printStackTrace();
    }

    public void info(Throwable t) {
        info(t.toString());
    }

    public void debug(String message) {
    }

    public void debug(Throwable t) {
    }

    public void error(Throwable t) {
        info("ERROR: " + t, t);
    }
}
