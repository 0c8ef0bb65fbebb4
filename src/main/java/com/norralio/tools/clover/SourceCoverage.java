/*
 * Builds a per-line view of one source file from a CoverageData.FileInfo. populate sizes four
 * arrays to the file's line count and fills them, class by class, with statement, method and
 * conditional entries at index line - 1 and a ClassInfo at each class's start line; a later entry
 * of one kind on the same line replaces an earlier one. fileCoverage sums the class statistics
 * given to addClassCoverage. The browse filter flags choose which kinds getCoverage, needsHilight,
 * hasMsg and getMsg consult, with methods first, then statements, then conditionals.
 */
package com.norralio.tools.clover;

import java.util.LinkedList;

/**
 * This class represents a source file.
 *
 */
public class SourceCoverage {
    // constants
    private final static ConsoleLog logger = ConsoleLog.getInstance();

    /**
     * The backing storage for this file
     */
    private CoverageData.FileInfo fileInfo;

    /**
     * Coverage statistics for this file
     */
    private CoverageStats fileCoverage;

    /**
     * Collected coverage statistics for each class within this file
     */
    private LinkedList classCoverages = new LinkedList();

    /**
     * Number of methods in this file
     */
    private int numMethods;

    /**
     * The array of statements
     */
    public StmtInfo stmts[];

    /**
     * The array of methods
     */
    public MethodInfo methods[];

    /**
     * The array of conditionals
     */
    public CondInfo conds[];

    /**
     * The array of classes
     */
    public ClassInfo classes[];

    /**
     * Browse filter flags; all kinds start included.
     */
    private boolean includeMethods = true;
    private boolean includeStmts = true;
    private boolean includeConds = true;


    /**
     * The constructor method
     */
    public SourceCoverage(CoverageData.FileInfo fileInfo) {
        this.fileInfo = fileInfo;
        numMethods = 0;
        // The single-string constructor sets only the name, so the file entry starts with zero
        // totals and a null package until classes are added.
        fileCoverage = new CoverageStats(this.fileInfo.getName());
        // Must follow the fileInfo assignment, since the line count and class data come from it.
        populate(fileInfo);
    }

    public boolean isUpToDate() {
        return fileInfo.isIncluded();
    }

    public CoverageStats getFileCoverage() {
        return fileCoverage;
    }

    public CoverageStats[] getClasses() {
        // toArray returns an array of the argument's runtime type, which the cast needs to be a
        // CoverageStats array.
        return (CoverageStats[]) classCoverages.toArray(CoverageModel.EMPTY_PACKAGES);
    }

    public void addClassCoverage(CoverageStats c) {
        // plus recalculates the percentages, so the file entry reflects every class added so far;
        // adding the same entry twice counts it twice.
        fileCoverage.plus(c);
        classCoverages.add(c);
    }

    /**
     * Returns the count of lines in the source file
     *
     * @return the count of lines in the source file
     */
    public int getLineCount() {
        return fileInfo.getLineCount();
    }

    /**
     * Returns the number of instrumented source lines
     *
     * @return the count of instrumented source lines
     */
    public int getNCLineCount() {
        return fileInfo.getNcLineCount();
    }

    public int getNumClasses() {
        return fileInfo.getClassCount();
    }

    public int getNumMethods() {
        // Summed across classes in populate, whereas getNumClasses reads the count from fileInfo.
        return numMethods;
    }

    /**
     * Returns the name of the source file
     *
     * @return the source file name
     */
    public String getFilename() {
        return fileInfo.getName();
    }

    /**
     * Returns the encoding to read the source with
     */
    public String getEncoding() {
        return fileInfo.getEncoding();
    }

    /**
     * Returns the method info for the given line index
     */

    public MethodInfo getMethodInfo(int line) {
        // The index is zero-based, line number minus one; lines without a method give null and an
        // index outside the line count throws.
        return methods[line];
    }

    public StmtInfo getStmtInfo(int line) {
        return stmts[line];
    }

    public CondInfo getCondInfo(int line) {
        return conds[line];
    }

    public void setBrowseFilter(boolean includeMethods, boolean includeStmts, boolean includeConds) {
        this.includeMethods = includeMethods;
        this.includeStmts = includeStmts;
        this.includeConds = includeConds;
    }

    public void setIncludeMethods(boolean includeMethods) {
        this.includeMethods = includeMethods;
    }

    public void setIncludeStmts(boolean includeStmts) {
        this.includeStmts = includeStmts;
    }

    public void setIncludeConds(boolean includeConds) {
        this.includeConds = includeConds;
    }

    public boolean getIncludeMethods() {
        return includeMethods;
    }

    public boolean getIncludeStmts() {
        return includeStmts;
    }

    public boolean getIncludeConds() {
        return includeConds;
    }

    public String getCoverage(int line) {
        // Takes the first non-null entry among the included kinds, method before statement before
        // conditional; an unevaluated conditional shows "?" and no entry gives "". A line with a
        // statement hit 3 times and no method shows "3".
        return new StringBuffer().append("").append(
                includeMethods && methods[line] != null ? "" + methods[line].getHits() :
                        includeStmts && stmts[line] != null ? "" + stmts[line].getHits() :
                                includeConds && conds[line] != null ? (conds[line].isEvaluated() ? "" + conds[line].getHits() : "?") :
                                        "").toString();
    }

    public boolean needsHilight(int line) {
        return (includeMethods && methods[line] != null && methods[line].isHighlighted() ||
                includeStmts && stmts[line] != null && stmts[line].isHighlighted() ||
                includeConds && conds[line] != null && conds[line].isHighlighted());
    }

    public boolean hasMsg(int line) {
        // The upper bound is tested first and && short-circuits, so a line equal to the line count
        // returns false instead of indexing past the arrays.
        return line < getLineCount() && (includeMethods && methods[line] != null ||
                includeStmts && stmts[line] != null ||
                includeConds && conds[line] != null);
    }

    public String getMsg(int line) {
        // -1 marks that no entry has been chosen yet.
        int hits = -1;
        boolean highlight = false;
        // The fallback message is one-based while the index is zero-based.
        String msg = "Line " + (line + 1);
        if (includeMethods && methods[line] != null) {
            msg = methods[line].describe();
            hits = methods[line].getHits();
            highlight = methods[line].isHighlighted();
        }
        // A statement replaces the method message only if the method isn't highlighted and either
        // no method was taken or the statement is highlighted: a method hit 5 times with a
        // statement hit 0 times shows the statement; with the statement hit 2 times the method
        // stays.
        if (!highlight && includeStmts && stmts[line] != null &&
                (hits < 0 || stmts[line].isHighlighted())) {
            msg = stmts[line].describe();
            hits = stmts[line].getHits();
            highlight = stmts[line].isHighlighted();
        }
        // Same rule for conditionals; highlight isn't updated here because nothing reads it
        // afterwards.
        if (!highlight && includeConds && conds[line] != null &&
                (hits < 0 || conds[line].isHighlighted())) {
            msg = conds[line].describe();
            hits = conds[line].getHits();
        }
        return msg;
    }

    private void populate(CoverageData.FileInfo fileInfo) {
        // Every recorded line must lie between 1 and this count, since entries go to index line -
        // 1.
        int lineCount = fileInfo.getLineCount();
        stmts = new StmtInfo[lineCount];
        methods = new MethodInfo[lineCount];
        conds = new CondInfo[lineCount];
        classes = new ClassInfo[lineCount];
        // process class information
        CoverageData.ClassInfo clsInfo;
        int lineno, collno, hits, truehits, falsehits;
        int numClasses = fileInfo.getClassCount();
        logger.debug("Num classes = " + numClasses);
        for (int i = 0; i < numClasses; i++) {
            clsInfo = fileInfo.getClassInfo(i);
            logger.debug("Processing class " + i + ":" + clsInfo);
            int startline = clsInfo.getStartLine();
            logger.debug("startline=" + startline);
            // Classes are indexed by start line, so two classes starting on one line keep only the
            // later.
            classes[startline - 1] = new ClassInfo(clsInfo.getFullName(), startline);
            // process the stmts here
            int stmtCount = clsInfo.getStatementTotal();
            for (int j = 0; j < stmtCount; j++) {
                lineno = clsInfo.getStatementLine(j);
                collno = clsInfo.getStatementColumn(j);
                hits = clsInfo.getStatementHits(j);
                stmts[lineno - 1] = new StmtInfo(lineno, collno, hits);
            }
            // process the methods here
            int methCount = clsInfo.getMethodTotal();
            // Accumulates across classes to give the file-wide method total.
            numMethods += methCount;
            for (int j = 0; j < methCount; j++) {
                lineno = clsInfo.getMethodLine(j);
                hits = clsInfo.getMethodHits(j);
                methods[lineno - 1] = new MethodInfo(lineno, hits);
            }
            // process the conditionals here
            int condCount = clsInfo.getConditionalTotal();
            for (int j = 0; j < condCount; j++) {
                lineno = clsInfo.getConditionalLine(j);
                collno = clsInfo.getConditionalColumn(j);
                truehits = clsInfo.getConditionalTrueHits(j);
                falsehits = clsInfo.getConditionalFalseHits(j);
                // The evaluated flag is passed through, and CondInfo uses it for both highlighting
                // and its message.
                conds[lineno - 1] = new CondInfo(lineno, collno, truehits, falsehits,
                        clsInfo.isConditionalEvaluated(j));
            }
        }
    }

    public class ClassInfo {

        // fields
        private String name;
        private int startLine;

        // constructor
        ClassInfo(String name, int startLine) {
            this.name = name;
            this.startLine = startLine;
        }

        public int getStartLine() {
            return startLine;
        }

        public String getName() {
            return name;
        }
    }

    public class LineInfo {

        protected final int line;
        /**
         * Column for statements and conditionals, -1 for methods.
         */
        protected final int auxValue;
        protected final int hits;
        protected final boolean highlighted;

        public LineInfo(int line, int aux, int hits, boolean highlighted) {
            this.line = line;
            this.auxValue = aux;
            this.hits = hits;
            this.highlighted = highlighted;
        }

        public int getLine() {
            return line;
        }

        public int getAuxValue() {
            return auxValue;
        }

        public int getHits() {
            return hits;
        }

        public String describe() {
            return "";
        }

        public boolean isHighlighted() {
            return highlighted;
        }

    }

    public class StmtInfo extends LineInfo {
        StmtInfo(int line, int startLineCol, int hits) {
            // Highlighted exactly when the statement never ran.
            super(line, startLineCol, hits, hits == 0);
        }

        public String describe() {
            String msg = "Line " + line + ": ";
            // Negative hits add nothing, leaving just "Line n: ".
            if (hits == 0) {
                msg += "statement not executed.";
            } else if (hits > 0) {
                // One hit gives "executed 1 time."; two give "executed 2 times.".
                msg += "statement executed " + hits + " time" + (hits != 1 ? "s" : "") + ".";
            }
            return msg;
        }
    }

    public class MethodInfo extends LineInfo {
        MethodInfo(int line, int hits) {
            // Methods carry no column, so the aux value is -1.
            super(line, -1, hits, hits == 0);
        }

        public String describe() {
            String msg = "Line " + line + ": ";
            if (hits == 0) {
                msg += "method not entered.";
            } else if (hits > 0) {
                msg += "method entered " + hits + " time" + (hits != 1 ? "s" : "") + ".";
            }
            return msg;
        }
    }

    public class CondInfo extends LineInfo {

        private int trueCount;
        private int falseCount;
        private boolean evaluated;


        CondInfo(int line, int startLineCol, int trueCount, int falseCount, boolean evaluated) {
            // Hits is the sum of both outcomes; the entry is highlighted unless both outcomes
            // occurred and it was evaluated: true 4, false 0 gives hits 4, highlighted.
            super(line, startLineCol, trueCount + falseCount, trueCount == 0 || falseCount == 0 || !evaluated);
            this.trueCount = trueCount;
            this.falseCount = falseCount;
            this.evaluated = evaluated;
        }

        public String describe() {
            String msg = "Line " + line + ": ";
            if (evaluated) {
                // True 1, false 3 reads "evaluated to true 1 time, false 3 times.".
                msg += "expression evaluated to true " + trueCount + " time" + (trueCount != 1 ? "s" : "") +
                        ", false " + falseCount + " time" + (falseCount != 1 ? "s" : "") + ".";
            } else {
                msg += "no coverage info gathered for expression.";
            }
            return msg;
        }

        public int getTrueCount() {
            return trueCount;
        }

        public int getFalseCount() {
            return falseCount;
        }

        public boolean isEvaluated() {
            return evaluated;
        }
    }
}
