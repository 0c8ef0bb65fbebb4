package com.norralio.tools.clover;

/**
 * This class holds coverage data recorded for a single run of an instrumented application.
 * All data is held in primitives.
 */
public abstract class CoverageRecorder
{
    public int[] M;

    public int[] S;

    public int[] CT;
    public int[] CF;

    public long unusedTimestamp;

    public long runStartTime;
    public long lastFlushTime = -1;

    public String runId;

    public int flushInterval;
    public boolean active;

    public void startRun() {
        runStartTime = System.currentTimeMillis();
        runId = runId + Integer.toHexString(this.hashCode()) + "_" + Long.toHexString(runStartTime);
    }

    public void maybeFlush() {
        if (flushInterval <= 0) {
            return;
        }
        if (System.currentTimeMillis() - lastFlushTime > flushInterval) {
            flush();
        }
    }

    public abstract void flush();
}
