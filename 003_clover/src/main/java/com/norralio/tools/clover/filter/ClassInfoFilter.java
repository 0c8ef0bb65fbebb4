/*
 * Transforms one class record and returns the record that callers see instead.
 */
package com.norralio.tools.clover.filter;

import com.norralio.tools.clover.CoverageDatabase;

public interface ClassInfoFilter {
    public CoverageDatabase.ClassInfo apply(CoverageDatabase.ClassInfo info);
}
