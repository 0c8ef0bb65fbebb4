package com.norralio.tools.clover;

/**
 * Interface for Coverage DB
 * 
 * Package-private, so only types in this package can refer to this interface.
 */
interface AbstractCloverDbFactory {
    public CoverageRegistry createRegistry(String aDbName);

    public CoverageRecorder createRecorder(String aDbName);

    public CoverageBrowser createBrowser(String aDbName);
}
