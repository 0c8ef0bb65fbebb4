/*
 * Gives create and open entry points over CoverageDatabase. create returns the writable CoverageDb
 * interface, while each open overload returns CoverageData, and a subclass can override these
 * methods to return another implementation.
 */
package com.norralio.tools.clover;

import java.io.IOException;

/**
 * Creates and opens coverage databases. Can be subclassed to supply
 * another implementation.
 *
 */
public class CoverageDbFactory {
    public CoverageDb create(String fileName) throws IOException {
        return new CoverageDatabase(fileName, true, 0);
    }

    public CoverageData open(String fileName) throws IOException {
        // Delegates with forceOpenIfModifiedBefore set to 0 and passes no progress listener.
        return open(fileName, 0);
    }

    public CoverageData open(String fileName, long forceOpenIfModifiedBefore) 
      throws IOException {
        return new CoverageDatabase(fileName, forceOpenIfModifiedBefore);
    }

    public CoverageData open(String fileName, long forceOpenIfModifiedBefore, ProgressListener progressListener)
      throws IOException {
        return new CoverageDatabase(fileName, forceOpenIfModifiedBefore, progressListener);
    }
}
