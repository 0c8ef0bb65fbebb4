/*
 * Holds the settings shared by coverage reports and turns them into a coverage model. Setters
 * supply the init string, output file, title parts, span, date, format and an optional file
 * filter. validate checks the required settings and records why it failed. getCoverageModel calls
 * openDataSource, which loads data for the init string over the span and, when a report filter is
 * set, wraps it so only accepted files remain. Subclasses extend validate and openDataSource with
 * their own checks and filters.
 */
package com.norralio.tools.clover.reporters;

import com.norralio.tools.clover.CoverageData;
import com.norralio.tools.clover.CoverageDbLoader;
import com.norralio.tools.clover.CoverageModel;
import com.norralio.tools.clover.cfg.Interval;
import com.norralio.tools.clover.filter.FilteredCoverageData;
import com.norralio.tools.clover.filter.RunInfoFilter;
import com.norralio.tools.clover.reporters.util.CoverageInclusion;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/**
 * Base for reports: loads the coverage data named by the init string
 * and builds a coverage model from its latest run.
 *
 */
public class BaseReport {
  private static final String NO_INIT_STRING = "initstring not specified.";
  private static final String MULTIPLE_FORMATS_SPECIFIED = "More than one report type specified.";
  private static final String NO_FORMAT_SPECIFIED = "No report type specified.";
  private static final String NO_OUTFILE = "No outfile specified.";

  private ReportFormat format;
  private String title;
  private String titleAnchor;
  private String titleTarget;
  private File outFile;
  private String initString;
  private Date effectiveDate;
  /**
   * openDataSource passes this to the loader in milliseconds, so it must not be null when data is
   * opened.
   */
  private Interval span = Interval.DEFAULT_SPAN;
  /**
   * Holds the message of the latest failed check; a later successful validate does not clear it.
   */
  private String validationFailureReason;
  private ReportFilter reportFilter;

  public void setInitString(String initString) {
    this.initString = initString;
  }

  public String getInitString() {
    return initString;
  }

  public void setOutFile(File outFile) {
    this.outFile = outFile;
  }

  public File getOutFile() {
    return outFile;
  }

  public void setTitle(String title) {
    this.title = title;
  }

  public void setSpan(Interval span) {
    this.span = span;
  }

  public Interval getSpan() {
    return span;
  }

  public void setEffectiveDate(Date date) {
    this.effectiveDate = date;
  }

  public Date getEffectiveDate() {
    return effectiveDate;
  }

  public String getTitle() {
    return title;
  }

  public void setTitleAnchor(String titleAnchor) {
    this.titleAnchor = titleAnchor;
  }

  public String getTitleAnchor() {
    return titleAnchor;
  }

  public void setTitleTarget(String titleTarget) {
    this.titleTarget = titleTarget;
  }

  public String getTitleTarget() {
    return titleTarget;
  }

  public void setFormat(ReportFormat format) {
    // A copy, so callers that change the format afterwards leave shared formats such as
    // ReportFormat.DEFAULT alone.
    this.format = format == null ? null : new ReportFormat(format);
  }

  public ReportFormat getFormat() {
    return format;
  }

  /**
   * Stops at the first missing setting, so an empty init string is reported even when the output
   * file is also unset. The format is not checked here; PackageReport fills it in afterwards.
   */
  public boolean validate() {
    if (initString == null || initString.length() == 0) {
        setValidationFailureReason(NO_INIT_STRING);
        return false;
    }

    if (getOutFile() == null) {
        setValidationFailureReason(NO_OUTFILE);
        return false;
    }

    return true;
  }

  public String getValidationFailureReason() {
    return validationFailureReason;
  }

  protected void setValidationFailureReason(String reason) {
    this.validationFailureReason = reason;
  }

  public CoverageModel getCoverageModel() throws IOException {
    // Goes through the overridable openDataSource, so subclass filters such as the package filter
    // apply.
    // Reads the latest run. The format must already be set, since its filter is passed here.
    return new CoverageModel(openDataSource(), getFormat().getFilter());
  }

  /**
   * The report filter is applied only when one is set; otherwise the loaded data is returned as it
   * is.
   */
  protected CoverageData openDataSource() throws IOException {
    CoverageData data = CoverageDbLoader.loadCoverageAt(getInitString(), getSpan().getValueInMillis());

    if (reportFilter != null) {

      RunInfoFilter runFilter = new RunInfoFilter() {
        public CoverageData.RunInfo filter(final CoverageData.RunInfo ri) {

          // Keeps accepted files in their original order; if none match, the run reports zero
          // files.
          final List fileInfos = new ArrayList();
          for (int i=0, n=ri.getFileCount(); i<n; i++) {
            CoverageData.FileInfo fileInfo = ri.getFileInfo(i);
            // The filter is given a File built from the recorded name as it stands.
            File file = new File(fileInfo.getName());
            if (reportFilter.isFileIncluded(file)) {
              fileInfos.add(fileInfo);
            }
          }
          // The replacement run keeps the original recording count and timestamp, but its indices
          // count positions in the filtered list, so index 0 is the first accepted file.
          return new CoverageData.RunInfo() {
            public int getFileCount() { return fileInfos.size(); }
            public int getRecordingCount() { return ri.getRecordingCount(); }
            public long getTimestamp() { return ri.getTimestamp(); }
            public CoverageData.FileInfo getFileInfo(int i) { return (CoverageData.FileInfo) fileInfos.get(i); }
          };
        }
      };
      data = new FilteredCoverageData(data, runFilter, null, null);
    }
    return data;
  }

  /**
   * Takes effect on the next openDataSource call; null turns file filtering off.
   */
  public void setReportFilter(ReportFilter reportFilter) {
      this.reportFilter = reportFilter;
  }

  /**
   * Names the coverage kinds a report includes; the no-argument form uses methods, branches,
   * statements and total.
   */
  public static class Coverage {
    private static final CoverageInclusion DEFAULT_INCLUDE = new CoverageInclusion("methods, branches, statements, total");
    public static final Coverage DEFAULT = new Coverage();
    private CoverageInclusion include = DEFAULT_INCLUDE;

    public Coverage() {
    }

    public Coverage(CoverageInclusion include) {
      this.include = include;
    }

    public void setInclude(CoverageInclusion include) {
      this.include = include;
    }

    public CoverageInclusion getInclude() {
      return include;
    }
  }
}
