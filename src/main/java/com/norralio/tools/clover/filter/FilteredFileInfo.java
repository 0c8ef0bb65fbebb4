/*
 * Exposes one file's coverage record with a class filter applied as each class is fetched by
 * index. It keeps only the wrapped record and the filter, so each call reads the wrapped record
 * afresh.
 */
package com.norralio.tools.clover.filter;

import com.norralio.tools.clover.CoverageData;

/**
 * Every query passes straight through except getClassInfo. A null class filter returns classes
 * unchanged. Line, non-comment line and class counts are not recomputed after filtering.
 */
public class FilteredFileInfo implements CoverageData.FileInfo {

    /**
     * Must not be null, since every method dereferences it.
     */
    private CoverageData.FileInfo fileInfo = null;
    private ClassInfoFilter classFilter = null;

    public FilteredFileInfo(CoverageData.FileInfo fileInfo, ClassInfoFilter classFilter) {
        this.fileInfo = fileInfo;
        this.classFilter = classFilter;
    }

    public String getSourcePath() {
        return fileInfo.getSourcePath();
    }

    public int getLineCount() {
        return fileInfo.getLineCount();
    }

    public int getNcLineCount() {
        return fileInfo.getNcLineCount();
    }

    public int getClassCount() {
        return fileInfo.getClassCount();
    }

    public String getEncoding() {
        return fileInfo.getEncoding();
    }

    public String getName() {
        return fileInfo.getName();
    }

    public CoverageData.ClassInfo getClassInfo(int index) {
        // The index goes through unchanged, so it addresses the unfiltered class list, not a
        // filtered one.
        CoverageData.ClassInfo classInfo = fileInfo.getClassInfo(index);
        if (classFilter == null) {
            return classInfo;
        } else {
            // The caller gets whatever the filter returns for that class.
            return classFilter.filter(classInfo);
        }
    }

    public boolean isIncluded() {
        return fileInfo.isIncluded();
    }
}
