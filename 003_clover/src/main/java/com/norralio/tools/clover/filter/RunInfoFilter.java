/*
 * Transforms one run record and returns the record that callers see instead.
 */
package com.norralio.tools.clover.filter;

import com.norralio.tools.clover.CoverageDatabase;

public interface RunInfoFilter {
    public CoverageDatabase.RunInfo apply(CoverageDatabase.RunInfo info);
}
