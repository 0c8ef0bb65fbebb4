/*
 * Transforms one file record and returns the record that callers see instead.
 */
package com.norralio.tools.clover.filter;

import com.norralio.tools.clover.CoverageDatabase;

public interface FileInfoFilter {
    public CoverageDatabase.FileInfo apply(CoverageDatabase.FileInfo info);
}
