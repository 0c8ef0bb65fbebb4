package com.norralio.tools.clover;

import java.io.IOException;

/**
 * <p>
 * Factory for creating different database instances.
 * The only currently implemented type of database is the
 * local file type, but this design allows for other types,
 * such as XML or binary database formats.
 * 
 */
public class CloverDbFactory {

    /**
     * Create a registry to support file creation and
     * admin functions.
     * 
     * @param aLocalDir the local directory where the database is located.
     * @return the registry.
     */
    public CoverageRegistry createRegistry(final String aLocalDir) throws IOException {
        return new CloverDbRegistry(aLocalDir, true);
    }

    /**
     * Create a recorder for use in recording hit data.
     * 
     * @param aLocalDir the local directory for the CoverageDb database.
     * @return a new recorder
     */
    public CloverDbRecorder createRecorder(final String aLocalDir) {
        // TBD: never used?
        System.err.println("never used, right?");
        return CloverDbRegistry.createRecorder(aLocalDir, -1);
    }

    /**
     * Create a new Coverage Browser.
     *  The browser contains all of the browsing logic,
     * and does not permit any updates to be made to the
     * coverage DB.
     * 
     * @param aLocalDir the local directory for the CoverageDb database.
     * @return a new browser for browsing the coverage database.
     */
    public CoverageBrowser createBrowser(final String aLocalDir) throws IOException {
        // The constructor and loadAll can both make this method throw.
        CloverDbRegistry db = new CloverDbRegistry(aLocalDir);
        try {
            db.loadAll();
        } catch (IOException ioe) {
            // A failed load is rethrown, so the caller gets no browser with missing or partial
            // data.
            throw ioe;
        }

        // The registry object itself is returned, typed only as CoverageBrowser.
        return db;
    }

}
