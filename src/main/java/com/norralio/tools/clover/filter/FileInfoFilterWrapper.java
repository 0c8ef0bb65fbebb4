/*
 * Passes every file attribute through from the wrapped file record unchanged. The one exception is
 * class records: each one read by index goes through the class filter when a filter is set.
 */
package com.norralio.tools.clover.filter;

import com.norralio.tools.clover.CoverageDatabase;

public class FileInfoFilterWrapper implements CoverageDatabase.FileInfo {
    private CoverageDatabase.FileInfo info;
    private ClassInfoFilter classFilter = null;

    public FileInfoFilterWrapper(CoverageDatabase.FileInfo info, ClassInfoFilter classFilter) {
        this.info = info;
        this.classFilter = classFilter;
    }

    public String getName() {
        return info.getName();
    }

    public String getPath() {
        return info.getPath();
    }

    public int getClassCount() {
        return info.getClassCount();
    }

    public int getMethodCount() {
        return info.getMethodCount();
    }

    public int getStatementCount() {
        return info.getStatementCount();
    }

    public String getPackageName() {
        return info.getPackageName();
    }

    /**
     * The filter runs on every call, so a class fetched twice is filtered twice. With no filter,
     * the base record is returned as it is. The counts above are not changed by the filter.
     */
    public CoverageDatabase.ClassInfo getClassInfo(int index) {
        CoverageDatabase.ClassInfo basicClass = info.getClassInfo(index);
        if (classFilter == null) return basicClass;
        return classFilter.apply(basicClass);
    }

    public boolean isIncluded() {
        return info.isIncluded();
    }
}
