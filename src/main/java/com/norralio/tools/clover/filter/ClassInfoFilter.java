package com.norralio.tools.clover.filter;

import com.norralio.tools.clover.CoverageData;

/**
 * Filters applied to the ClassInfo included in a FileInfo structure.
 *
 * @see FileInfoFilter
 */
public interface ClassInfoFilter {

    /**
     * Callers use the returned instance in place of ci.
     */
    public CoverageData.ClassInfo filter(CoverageData.ClassInfo ci);
}
