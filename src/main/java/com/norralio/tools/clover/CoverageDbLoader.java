package com.norralio.tools.clover;

import java.io.IOException;
import java.util.HashMap;

/**
 * Opens coverage databases and loads coverage data through a
 * CoverageDbFactory.
 */
public class CoverageDbLoader {

    private static final ConsoleLog log = ConsoleLog.getInstance();

    /**
     * The name is ignored and the same factory class is always created. The factoryName arguments
     * below therefore choose nothing.
     */
    private static CoverageDbFactory createFactory(String name) {
        return new CoverageDbFactory();
    }


    /**
     * Always returns null.
     */
    public static synchronized EventListener decodeData(String initString, final char[] data) {
        return null;
    }


    /**
     * Returns a CoverageDb instance for the database specified by initString.
     *
     * @param factoryName The name of CoverageDbFactory class
     * @param initString The name of the database file to open
     *
     * @return CoverageDb instance
     * @throws IOException If an error occurs creating the database
     */
    public static CoverageDb openCoverageDb(String factoryName, String initString) throws IOException {
        // A new factory is made on every call, and nothing is cached between calls.
        return createFactory(factoryName).create(initString);
    }

    /**
     * Passes a factory name that createFactory ignores, like every other name.
     */
    public static CoverageDb openDefaultDb(String initString) throws IOException {
      return createFactory("com.norralio.tools.clover.CloverDbFactory").create(initString);
    }



    /**
     * Loads CoverageData using the database specified by initString.
     *
     * @param factoryName The name of CoverageDbFactory class
     * @param initString Specific data required to open database.
     * @param timestamp Timestamp handed to the factory.
     *
     * @return CoverageData instance read from database
     * @throws IOException If an error occurs reading the database
     */
    public static CoverageData loadCoverageFromFactory(String factoryName, String initString,
                                                       long timestamp) throws IOException {
        // The timestamp is passed through unchanged; loadCoverage and loadCoverageWithProgress
        // pass 0.
        return createFactory(factoryName).open(initString, timestamp);
    }


    /**
     * Loads CoverageData using the database specified by initString,
     * reporting progress to the given listener.
     *
     * @param factoryName The name of CoverageDbFactory class
     * @param initString Specific data required to open database.
     * @param timestamp Timestamp handed to the factory.
     *
     * @return CoverageData instance read from database
     * @throws IOException If an error occurs reading the database
     */
    public static CoverageData loadCoverageFromFactoryWithProgress(String factoryName,
                                                                   String initString,
                                                                   long timestamp,
                                                                   ProgressListener progressListener)
            throws IOException {
        // The listener is passed through unchanged; ProgressListener.NOOP turns reporting off.
        return createFactory(factoryName).open(initString, timestamp, progressListener);
    }


    /**
     * Loads coverage data using the default factory.
     *
     * @param initString Specific data required to open database.
     * @param timestamp Timestamp handed to the factory.
     *
     * @return CoverageData instance read from database
     * @throws IOException If an error occurs reading the database
     */
    public static CoverageData loadCoverageAt(String initString, long timestamp) throws IOException {
        return loadCoverageFromFactory("com.norralio.tools.clover.CloverDbFactory", initString, timestamp);
    }


    public static CoverageData loadCoverageAtWithProgress(String initString, long timestamp,
                                                          ProgressListener progressListener)
            throws IOException {
        return loadCoverageFromFactoryWithProgress("com.norralio.tools.clover.CloverDbFactory", initString,
                timestamp, progressListener);
    }


    /**
     * Same as loadCoverageAt with a timestamp of 0.
     */
    public static CoverageData loadCoverage(String initString) throws IOException {
        return loadCoverageFromFactory("com.norralio.tools.clover.CloverDbFactory", initString, 0);
    }


    public static CoverageData loadCoverageWithProgress(String initString,
                                                        ProgressListener progressListener)
            throws IOException {
        return loadCoverageFromFactoryWithProgress("com.norralio.tools.clover.CloverDbFactory", initString,
                0, progressListener);
    }

    private static HashMap cache;

}
