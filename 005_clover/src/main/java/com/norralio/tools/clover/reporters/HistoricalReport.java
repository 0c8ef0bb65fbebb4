package com.norralio.tools.clover.reporters;

import com.norralio.tools.clover.reporters.util.CoverageInclusion;

import java.io.File;
import java.util.List;

/**
 * Placeholder: the historical report configuration, with only the members its callers name,
 * until the historical report (its own issue) is written.
 */
public class HistoricalReport extends BaseReport {
    private File historyDir;

    public void setHistoryDir(File historyDir) {
        this.historyDir = historyDir;
    }

    public Movers getMovers() {
        throw new UnsupportedOperationException("The historical report is not written yet");
    }

    public List getCharts() {
        throw new UnsupportedOperationException("The historical report is not written yet");
    }

    public static class Movers {
        public int getRange() {
            throw new UnsupportedOperationException("The historical report is not written yet");
        }

        public Object getThreshold() {
            throw new UnsupportedOperationException("The historical report is not written yet");
        }
    }

    public static class Metrics {
        public CoverageInclusion getInclude() {
            throw new UnsupportedOperationException("The historical report is not written yet");
        }

        public boolean getLogScale() {
            throw new UnsupportedOperationException("The historical report is not written yet");
        }
    }
}
