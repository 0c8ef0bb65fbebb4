/*
 * Signals a report that cannot be produced, carrying the reason as its message.
 */
package com.norralio.tools.clover.reporters;

import com.norralio.tools.clover.InstrumentationException;

public class CloverReportException extends InstrumentationException {
    public CloverReportException(String msg) { super(msg); }
}
