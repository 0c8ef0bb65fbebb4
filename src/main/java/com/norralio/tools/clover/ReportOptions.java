package com.norralio.tools.clover;

/**
 * Instrumentation flags default to on, output flags to off, and threshold to unset.
 */
public class ReportOptions {
    /** Should coverage methods be instrumented */
    public boolean instrumentMethods = true;

    /** Should coverage statements be instrumented */
    public boolean instrumentStatements = true;

    /** Should coverage branches be instrumented */
    public boolean instrumentBranches = true;

    /** Should line coverage be instrumented */
    public boolean instrumentLines = true;

    /** Should verbose results be output? */
    public boolean verbose = false;

    public boolean strict = false;

    /** Should no output be generated? */
    public boolean quiet = false;

    /** Negative when unset. */
    public int threshold = -1;
}
