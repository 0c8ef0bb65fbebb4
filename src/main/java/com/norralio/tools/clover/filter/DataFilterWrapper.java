/*
 * Presents a coverage database whose runs pass through optional filters, while location, open
 * state and closing go straight to the wrapped database. Each run it hands out is wrapped so that
 * its file and class records are filtered as they are read. The run filter, if one is set, is then
 * applied on top of that wrapped run.
 */
package com.norralio.tools.clover.filter;

import com.norralio.tools.clover.CoverageDatabase;
import com.norralio.tools.clover.context.Context;

import java.io.IOException;

public class DataFilterWrapper implements CoverageDatabase {
    private CoverageDatabase data;
    private RunInfoFilter runFilter = null;
    private FileInfoFilter fileFilter = null;
    private ClassInfoFilter classFilter = null;

    public DataFilterWrapper(CoverageDatabase data, RunInfoFilter runFilter, FileInfoFilter fileFilter,
            ClassInfoFilter classFilter) {
        this.data = data;
        this.runFilter = runFilter;
        this.fileFilter = fileFilter;
        this.classFilter = classFilter;
    }

    public CoverageDatabase.RunInfo getCurrentRun() {
        return wrapRun(data.getCurrentRun());
    }

    public CoverageDatabase.RunInfo getRun(Context context) {
        return wrapRun(data.getRun(context));
    }

    public String getLocation() {
        return data.getLocation();
    }

    public boolean isOpen() {
        return data.isOpen();
    }

    public void close() throws IOException {
        data.close();
    }

    /**
     * Wrapping comes first, so the run filter sees a run whose files and classes are already
     * filtered. A null run filter returns the wrapped run unchanged, and a new wrapper is built on
     * every call.
     */
    private CoverageDatabase.RunInfo wrapRun(CoverageDatabase.RunInfo base) {
        CoverageDatabase.RunInfo baseInfo = new RunInfoFilterWrapper(base, fileFilter, classFilter);
        if (runFilter == null) return baseInfo;
        return runFilter.apply(baseInfo);
    }
}
