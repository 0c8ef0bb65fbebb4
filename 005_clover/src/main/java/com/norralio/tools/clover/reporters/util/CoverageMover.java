package com.norralio.tools.clover.reporters.util;

/**
 * Placeholder: a class whose coverage changed between history points, until the historical
 * report (its own issue) is written.
 */
public class CoverageMover {
    public float getPcDiff() {
        throw new UnsupportedOperationException("The historical report is not written yet");
    }
}
