/*
 * Transforms a whole coverage database into the database that callers should use.
 */
package com.norralio.tools.clover.filter;

import com.norralio.tools.clover.CoverageDatabase;

public interface DataFilter {
    public CoverageDatabase apply(CoverageDatabase data);
}
