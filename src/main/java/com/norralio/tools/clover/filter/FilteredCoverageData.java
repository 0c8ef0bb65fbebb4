package com.norralio.tools.clover.filter;

import com.norralio.tools.clover.CoverageData;
import com.norralio.tools.clover.ContextFilter;

import java.io.IOException;

/**
 * this class is implemented as an adaptor which applies a new filter to an existing CoverageData instance.
 * All calls are delegated by this class to the orininal coverage data instance.
 */
public class FilteredCoverageData implements CoverageData {

    /**
     * The wrapped data must not be null; any of the three filters may be null and is then skipped.
     */
    private CoverageData coverageData = null;

    private RunInfoFilter runFilter = null;
    private FileInfoFilter fileFilter = null;
    private ClassInfoFilter classFilter = null;

    public FilteredCoverageData(CoverageData coverageData, RunInfoFilter runFilter, FileInfoFilter fileFilter, ClassInfoFilter classFilter) {
        this.coverageData = coverageData;
        this.runFilter = runFilter;
        this.fileFilter = fileFilter;
        this.classFilter = classFilter;
    }

    public RunInfo getLatestRun() {
        return applyFilter(coverageData.getLatestRun());
    }

    /**
     * Filters nest run over file over class: the run filter sees a FilteredRunInfo whose files
     * already carry the file and class filters. getLatestRun and getRunFiltered both go through
     * here.
     */
    private RunInfo applyFilter(RunInfo runInfo) {
        RunInfo filtered = new FilteredRunInfo(runInfo, fileFilter, classFilter);
        if (runFilter == null) {
            return filtered;
        } else {
            return runFilter.filter(filtered);
        }
    }

    public RunInfo getRunFiltered(ContextFilter filter) {
        return applyFilter(coverageData.getRunFiltered(filter));
    }

    public String getFileName() {
        return coverageData.getFileName();
    }

    public boolean isEmpty() {
        return coverageData.isEmpty();
    }

    /**
     * Closing this wrapper closes the wrapped data.
     */
    public void close() throws IOException {
        coverageData.close();
    }
}
