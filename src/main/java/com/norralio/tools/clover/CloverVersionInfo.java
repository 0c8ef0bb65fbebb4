/*
 * Holds fixed release constants and writes a startup info line with them to a given logger.
 */
package com.norralio.tools.clover;

public class CloverVersionInfo {

    public static final String RELEASE_NUM = "0.6b";
    public static final String CLOVER_URL = "http://www.coverage-tool.example/clover?v=0.6b";
    public static final String BUILD_DATE = "June 26 2002";

    /**
     * Logs only the release number and build date; the URL goes unused.
     */
    public static void logStartupMessages(Logger aLogger) {
        aLogger.info("Clover Version " + RELEASE_NUM + ", built on " + BUILD_DATE);
    }

}
