package com.norralio.tools.clover.reporters.util;

import com.norralio.tools.clover.reporters.BaseReport;

import java.util.List;
import java.util.Map;

/**
 * Placeholder: the history points of a historical report, with only the members its callers
 * name, until the historical report (its own issue) is written.
 */
public class HistoricalData {
    public HistoricalData(BaseReport report) {
        throw new UnsupportedOperationException("The historical report is not written yet");
    }

    public long getFirstTimestamp() {
        return 0;
    }

    public long getLastTimestamp() {
        return 0;
    }

    public Object getSubjectMetrics() {
        return null;
    }

    public boolean showMovers() {
        return false;
    }

    public List getMoversList() {
        return null;
    }

    public Map getHistoricalModels() {
        return null;
    }
}
