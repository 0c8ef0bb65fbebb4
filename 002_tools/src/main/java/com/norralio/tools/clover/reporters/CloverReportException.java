package com.norralio.tools.clover.reporters;

/**
 * Checked exception carrying the reason a report could not be generated.
 */
public class CloverReportException extends Exception {
    public CloverReportException(String msg) { super(msg); }
}
