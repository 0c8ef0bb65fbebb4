package com.norralio.tools.clover;

/**
 * Configuration logic for Clover
 * 
 */
public class CloverConfig {

    /**
     * Instrument statements.
     */
    public boolean stmtInstr = true;

    /**
     * Instrument methods.
     */
    public boolean methodInstr = true;

    /**
     * Instrument conditionals.
     */
    public boolean condInstr = true;

    /**
     * Instrument everything, regardless of whether or
     * not it will be able to be instrumented for coverage.
     */
    public boolean conservativeInstr = true;

    /**
     * if set, Clover will flush its state at
     * intervals instead of at shutdown.
     */
    public boolean intervalFlushing = false;

    /**
     * flush interval in ms.
     * (only valid, if intervalFlushing is set)
     */
    public int flushInterval = -1;

}
