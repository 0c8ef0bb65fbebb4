/*
 * Plain mutable holder of instrumentation switches: the four element kinds start enabled, the
 * other flags off, and flushInterval at -1.
 */
package com.norralio.tools.clover;

/**
 * An instance of CoverageOptions represents Clover options.
 */
public class CoverageOptions {

    public boolean methodsEnabled = true;
    public boolean stmtsEnabled = true;
    public boolean condsEnabled = true;
    public boolean classesEnabled = true;
    public boolean intervalFlush = false;
    public boolean useClass = false;
    public boolean strict = false;
    public boolean skipSynthetic = false;
    public int flushInterval = -1;
}
