/*
 * Passes test count, file count and timestamp through from the wrapped run. Each file record it
 * returns is wrapped so that its classes are filtered.
 */
package com.norralio.tools.clover.filter;

import com.norralio.tools.clover.CoverageDatabase;

public class RunInfoFilterWrapper implements CoverageDatabase.RunInfo {
    private CoverageDatabase.RunInfo info;
    private FileInfoFilter fileFilter = null;
    private ClassInfoFilter classFilter = null;

    public RunInfoFilterWrapper(CoverageDatabase.RunInfo info, FileInfoFilter fileFilter, ClassInfoFilter classFilter) {
        this.info = info;
        this.fileFilter = fileFilter;
        this.classFilter = classFilter;
    }

    public int getTestCount() {
        return info.getTestCount();
    }

    public int getFileCount() {
        return info.getFileCount();
    }

    public long getTimestamp() {
        return info.getTimestamp();
    }

    /**
     * Each file is first wrapped with the class filter and then given to the file filter, if one
     * is set. The file filter therefore sees a record whose classes are already filtered.
     */
    public CoverageDatabase.FileInfo getFileInfo(int index) {
        CoverageDatabase.FileInfo baseInfo = new FileInfoFilterWrapper(info.getFileInfo(index), classFilter);
        if (fileFilter == null) return baseInfo;
        return fileFilter.apply(baseInfo);
    }
}
