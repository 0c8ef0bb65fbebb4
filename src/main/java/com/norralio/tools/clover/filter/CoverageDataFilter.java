/*
 * Maps a CoverageData to another CoverageData holding what the filter passes.
 */
package com.norralio.tools.clover.filter;

import com.norralio.tools.clover.CoverageData;

public interface CoverageDataFilter {

    CoverageData filter(CoverageData cd);
}
