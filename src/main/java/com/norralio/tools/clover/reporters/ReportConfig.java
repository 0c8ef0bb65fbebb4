/*
 * Holds the settings shared by report kinds: format, title, output file, init string, effective
 * date and time span. validate checks only that an init string and an outfile are present,
 * stopping at the first problem and storing its message for getValidationFailureReason; subclasses
 * call it before their own checks. The nested Coverage class holds a CoverageInclusion choosing
 * which coverage measures are shown.
 */
package com.norralio.tools.clover.reporters;

import com.norralio.tools.clover.cfg.Interval;
import com.norralio.tools.clover.reporters.util.CoverageInclusion;

import java.io.File;
import java.util.Date;

public class ReportConfig {

    private static final String NO_INIT_STRING_MESSAGE = "initstring not specified.";
    private static final String MULTIPLE_TYPES_MESSAGE = "More than one report type specified.";
    private static final String NO_TYPE_MESSAGE = "No report type specified.";
    private static final String NO_OUTFILE_MESSAGE = "No outfile specified.";

    private ReportFormat format;
    private String title;
    private File outFile;
    private String initString;
    private Date effectiveDate;
    /**
     * Starts at Interval.DEFAULT_SPAN rather than null, so getSpan returns a value even if setSpan
     * is never called.
     */
    private Interval span = Interval.DEFAULT_SPAN;
    private String validationFailureReason;

    public void setInitString(String v) {
        initString = v;
    }

    public String getInitString() {
        return initString;
    }

    public void setOutFile(File v) {
        outFile = v;
    }

    public File getOutFile() {
        return outFile;
    }

    public void setTitle(String v) {
        title = v;
    }

    public void setSpan(Interval i) {
        span = i;
    }

    public Interval getSpan() {
        return span;
    }

    public void setEffectiveDate(Date v) {
        effectiveDate = v;
    }

    public Date getEffectiveDate() {
        return effectiveDate;
    }

    public String getTitle() {
        return title;
    }

    public void setFormat(ReportFormat v) {
        format = v;
    }

    public ReportFormat getFormat() {
        return format;
    }

    public boolean validate() {
        // An empty string counts as missing, so both null and "" give the init string message; the
        // init string is checked before the outfile, so with both absent only the init string
        // reason is recorded.
        if (initString == null || initString.length() == 0) {
            setValidationFailureReason(NO_INIT_STRING_MESSAGE);
            return false;
        } else if (getOutFile() == null) {
            setValidationFailureReason(NO_OUTFILE_MESSAGE);
            return false;
        }
        return true;
    }

    public String getValidationFailureReason() {
        return validationFailureReason;
    }

    /**
     * Protected so that subclasses such as package reports can record their own failure reasons.
     */
    protected void setValidationFailureReason(String v) {
        validationFailureReason = v;
    }

    public static class Coverage {

        /**
         * One shared inclusion covering methods, branches, statements and total; both DEFAULT and
         * a Coverage built with no arguments use it.
         */
        private static final CoverageInclusion DEFAULT_INCLUDE = new CoverageInclusion("methods, branches, statements, total");
        public static final Coverage DEFAULT = new Coverage(DEFAULT_INCLUDE);

        private CoverageInclusion include = DEFAULT_INCLUDE;

        public Coverage() {
        }

        public Coverage(CoverageInclusion include) {
            this.include = include;
        }

        public void setInclude(CoverageInclusion v) {
            include = v;
        }

        public CoverageInclusion getInclude() {
            return include;
        }
    }

}
