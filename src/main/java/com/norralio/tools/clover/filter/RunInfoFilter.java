package com.norralio.tools.clover.filter;

import com.norralio.tools.clover.CoverageData;

/**
 * Applies visibility filters on the data interpreted by the CoverageData
 * implementation.
 */
public interface RunInfoFilter {

    /**
     * Apply this filter to a RunInfo instance.
     *
     * @return an instance of RunInfo that appies the filter.
     */
    public CoverageData.RunInfo filter(CoverageData.RunInfo ri);
}
