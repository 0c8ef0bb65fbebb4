/*
 * Narrows a report to files holding at least one class of a chosen package, on top of the base
 * report's file filter. validate adds a default format chosen by the summary flag and rejects
 * non-summary PDF reports. openDataSource lets the base load and filter first, then wraps that
 * result with the package filter.
 */
package com.norralio.tools.clover.reporters;

import com.norralio.tools.clover.CoverageData;
import com.norralio.tools.clover.filter.FilteredCoverageData;
import com.norralio.tools.clover.filter.RunInfoFilter;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * Creates a report restricted to the files that hold a class of the configured package.
 *
 */
public class PackageReport extends BaseReport {
    /**
     * None of these constants has a package set, so none filters by package; only SUMMARY has the
     * summary flag on.
     */
    public static final PackageReport FULL = new PackageReport(false, null);
    public static final PackageReport INDEXED = new PackageReport(false, null);
    public static final PackageReport SUMMARY = new PackageReport(true, null);
    private boolean summary;
    private String packageName;

    public PackageReport() {}

    /**
     * Copies only the summary flag and package name; base settings such as format and output file
     * start unset.
     */
    public PackageReport(PackageReport other)
    {
        this.summary = other.summary;
        this.packageName = other.packageName;
    }

    public PackageReport(boolean summary, String packageName)
    {
        this.summary = summary;
        this.packageName = packageName;
    }

    public void setSummary(boolean summary)
    {
        this.summary = summary;
    }

    public boolean getSummary()
    {
        return summary;
    }

    public void setPackage(String packageName)
    {
        this.packageName = packageName;
    }

    public String getPackage()
    {
        return packageName;
    }

    /**
     * Base checks run first, so a missing init string or output file is reported before any format
     * problem. Example: a non-summary report whose format type is PDF fails.
     */
    public boolean validate()
    {
        if (!super.validate())
        {
            return false;
        }

        // if no format is set, use the summary format for summary reports, else the full one
        if (getFormat() == null)
        {
            if (getSummary())
            {
                setFormat(ReportFormat.SUMMARY);
            }
            else
            {
                setFormat(ReportFormat.FULL);
            }
        }

        // validate format type and summary setting.
        if (getFormat().getType().equals("PDF") && !getSummary())
        {
            setValidationFailureReason("Can only do summary reports in PDF");
            return false;
        }
        return true;
    }

    private CoverageData applyPackageFilter(CoverageData data)
    {
      // Otherwise each class's package name must equal packageName exactly.
      if (packageName == null) return data;
      RunInfoFilter runFilter = new RunInfoFilter() {
        public CoverageData.RunInfo filter(final CoverageData.RunInfo ri) {
          // collect the files that hold a class of the package
          final List fileInfos = new ArrayList();
          for (int i=0, n=ri.getFileCount(); i<n; i++) {
            CoverageData.FileInfo fileInfo = ri.getFileInfo(i);
            for (int j=0, m=fileInfo.getClassCount(); j<m; j++) {
              if (fileInfo.getClassInfo(j).getPackageName().equals(packageName)) {
                fileInfos.add(fileInfo);
                // Add each file once, however many of its classes match.
                break;
              }
            }
          }
          return new CoverageData.RunInfo() {
            public int getFileCount() { return fileInfos.size(); }
            public int getRecordingCount() { return ri.getRecordingCount(); }
            public long getTimestamp() { return ri.getTimestamp(); }
            public CoverageData.FileInfo getFileInfo(int i) { return (CoverageData.FileInfo) fileInfos.get(i); }
          };
        }
      };
      return new FilteredCoverageData(data, runFilter, null, null);
    }

    protected CoverageData openDataSource() throws IOException {
        // A file must pass both the report filter and the package filter to appear.
        return applyPackageFilter(super.openDataSource());
    }
}
