package com.norralio.tools.clover.filter;

import com.norralio.tools.clover.CoverageData;

/**
 * Filters to be applied to the FileInfo included in a RunInfo structure.
 *
 * @see RunInfoFilter
 */
public interface FileInfoFilter {

    /**
     * Receives a FilteredFileInfo with the class filter already in place.
     */
    public CoverageData.FileInfo filter(CoverageData.FileInfo fi);
}
