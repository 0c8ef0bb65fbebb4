package com.norralio.tools.clover.model;

/**
 * Placeholder: the calculator the historical page uses, until the historical report (its own
 * issue) is written.
 */
public class MetricsCalculator {
    public static MetricsCalculator getInstance() {
        throw new UnsupportedOperationException("The historical report is not written yet");
    }
}
