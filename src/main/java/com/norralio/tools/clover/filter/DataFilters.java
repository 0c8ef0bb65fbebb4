package com.norralio.tools.clover.filter;

import com.norralio.tools.clover.CoverageDatabase;

/**
 * Transformation of a coverage database, with a shared identity instance.
 */
public interface DataFilters {

    /**
     * Shared instance that returns its argument itself, with no copy made.
     */
    DataFilters identity = new IdentityWrapper();

    public CoverageDatabase apply(CoverageDatabase info);

    class IdentityWrapper implements DataFilters {
        public CoverageDatabase apply(CoverageDatabase info) {
            return info;
        }
    }
}
