/*
 * Decides for each recorded file whether BaseReport's data keeps it.
 */
package com.norralio.tools.clover.reporters;

import java.io.File;

public interface ReportFilter {
    boolean isFileIncluded(File file);
}
