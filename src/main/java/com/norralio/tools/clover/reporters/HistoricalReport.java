package com.norralio.tools.clover.reporters;

import com.norralio.tools.clover.reporters.util.CoverageInclusion;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * A report of coverage over time, read from the XML reports (history points) in a history
 * directory: its charts, in the order they were added, and optionally the coverage movers
 * between the last two points.
 */
public class HistoricalReport extends BaseReport {
  private static final String NO_HISTORY_DIR = "No history dir specified.";

  private File historyDir;
  private Movers movers;
  private List charts = new ArrayList();

  public void setHistoryDir(File historyDir) {
    this.historyDir = historyDir;
  }

  public File getHistoryDir() {
    return historyDir;
  }

  /** Shows the coverage movers; without this the report shows none. */
  public void addMovers(Movers movers) {
    this.movers = movers;
  }

  public Movers getMovers() {
    return movers;
  }

  public void addCoverage(Coverage coverage) {
    charts.add(coverage);
  }

  public void addMetrics(Metrics metrics) {
    charts.add(metrics);
  }

  /**
   * @return the Coverage and Metrics charts in the order they were added; with none added, the
   *         default coverage chart alone
   */
  public List getCharts() {
    if (charts.isEmpty()) {
      List defaults = new ArrayList();
      defaults.add(Coverage.DEFAULT);
      return defaults;
    }
    return charts;
  }

  /**
   * Historical reports are written as HTML unless a format says otherwise.
   */
  public boolean validate() {
    if (!super.validate()) {
      return false;
    }
    if (historyDir == null) {
      setValidationFailureReason(NO_HISTORY_DIR);
      return false;
    }
    if (getFormat() == null) {
      setFormat(ReportFormat.DEFAULT_HTML);
    }
    return true;
  }

  /**
   * The classes whose coverage moved most between the last two history points: at most range
   * gainers and range losers, each having moved by more than threshold percentage points.
   */
  public static class Movers {
    private int range = 5;
    private float threshold = 1;

    public void setRange(int range) {
      this.range = range;
    }

    public int getRange() {
      return range;
    }

    public void setThreshold(float threshold) {
      this.threshold = threshold;
    }

    public Float getThreshold() {
      return new Float(threshold);
    }
  }

  /**
   * A chart of metrics such as loc, ncloc, classes, methods and statements, optionally on a
   * logarithmic scale.
   */
  public static class Metrics {
    private CoverageInclusion include = new CoverageInclusion("loc, ncloc, classes, methods, statements");
    private boolean logScale;

    public void setInclude(CoverageInclusion include) {
      this.include = include;
    }

    public CoverageInclusion getInclude() {
      return include;
    }

    public void setLogScale(boolean logScale) {
      this.logScale = logScale;
    }

    public boolean getLogScale() {
      return logScale;
    }
  }
}
