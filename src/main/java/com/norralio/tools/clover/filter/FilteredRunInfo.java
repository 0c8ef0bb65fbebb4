package com.norralio.tools.clover.filter;

import com.norralio.tools.clover.CoverageData;

/**
 * Applies file and class filters to an existing instance of RunInfo.
 */
public class FilteredRunInfo implements CoverageData.RunInfo {

    /**
     * The wrapped run must not be null; either filter may be null, meaning no filtering at that
     * level.
     */
    private CoverageData.RunInfo runInfo = null;

    private FileInfoFilter fileFilter = null;
    private ClassInfoFilter classFilter = null;

    /**
     * Create a new instance of FilteredRunInfo.
     *
     * @param runInfo the wrappered RunInfo instance (which this class
     * delegates to).
     * @param fileFilter a FileInfoFilter.
     * @param classFilter the ClassInfoFilter.
     */
    public FilteredRunInfo(CoverageData.RunInfo runInfo, FileInfoFilter fileFilter, ClassInfoFilter classFilter) {
        this.runInfo = runInfo;
        this.fileFilter = fileFilter;
        this.classFilter = classFilter;
    }

    /**
     * Get the number of FileInfo instances.
     *
     * @return the number of files.
     * @see #getFileInfo
     */
    public int getFileCount() {
        return runInfo.getFileCount();
    }

    public int getRecordingCount() {
        // The count and timestamp come straight from the wrapped run, so filtering never changes
        // the number of files.
        return runInfo.getRecordingCount();
    }

    /**
     * Get the timestamp of this run.
     *
     * @return a long
     */
    public long getTimestamp() {
        return runInfo.getTimestamp();
    }

    /**
     * Get a filtered instance of FileInfo at the given index.
     *
     * @param index the index (between 0 and getFileCount() - 1).
     */
    public CoverageData.FileInfo getFileInfo(int index) {
        // The class filter is applied through FilteredFileInfo before the file filter sees the
        // file. A new wrapper is made on every call, so results are never cached.
        CoverageData.FileInfo fileInfo = new FilteredFileInfo(runInfo.getFileInfo(index), classFilter);
        if (fileFilter == null) {
            return fileInfo;
        } else {
            return fileFilter.filter(fileInfo);
        }
    }
}
