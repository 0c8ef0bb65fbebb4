package com.norralio.tools.clover;

import java.io.File;

/**
 * An instance of CoverageStats represents coverage statistics associated
 * with a source file artifact.
 *
 */

public class CoverageStats {

    /**
     * Total methods or classes instrumented
     */
    private int totalMethods = 0;

    /**
     * Total statements instrumented
     */
    private int totalStmts = 0;

    /**
     * Total conditionals instrumented
     */
    private int totalConds = 0;

    /**
     * Total methods not entered
     */
    private int methodsUncovered = 0;

    /**
     * Total statements not executed
     */
    private int stmtsUncovered = 0;

    /**
     * Total conditionals not evaluated to both true and false
     */
    private int condsUncovered = 0;

    /**
     * Percentage of methods entered
     */
    private float pcMethodsCovered = -1;

    /**
     * Percentage of statements executed
     */
    private float pcStmtsCovered = -1;

    /**
     * Percentage of conditionals covered
     */
    private float pcCondsCovered = -1;

    /**
     * Percentage of coverage elements covered
     */
    private float pcElementsCovered = -1;

    /**
     * Offset of start line within containing file
     */
    private int startLine = -1;

    /**
     * Package name
     */
    private String packageName;

    /**
     * Entry name
     */
    private String name;

    /**
     * Containing file
     */
    private File containingFile;

    /**
     * Only an entry built from a ClassInfo sets classType; the package and file-level constructors
     * leave both flags false.
     */
    private boolean classType;
    private boolean interfaceFlag;

    /**
     * Constructor
     */
    public CoverageStats () {

    }

    /**
     * Constructor
     *
     * @param pkg entry name
     */
    public CoverageStats (String pkg) {
        // Only name is set here; packageName stays null until setPackage, counts stay 0 and every
        // pc value stays -1.
        name = pkg;
        classType = false;
        interfaceFlag = false;
    }

    /**
     * Constructor
     *
     * @param pkg package name
     * @param stats file-level coverage statistics
     */
    public CoverageStats (String pkg, CoverageStats stats) {
        // stats must not be null; its counts are copied in through plus, which also computes the
        // pc values.
        packageName = pkg;
        classType = false;
        interfaceFlag = false;
        plus(stats);
    }

    /**
     * Constructor
     *
     * @param cfile containing file name
     * @param ci Clover class info for the corresponding source file artifact
     */
    public CoverageStats (String cfile,
                     CoverageData.ClassInfo ci) {
        // Each uncovered count loops over the same index range as its total, so it never exceeds
        // that total and covered counts stay non-negative.
        containingFile = new File(cfile);
        packageName = ci.getPackageName();
        name = ci.getFullName();
        totalMethods = ci.getMethodTotal();
        totalStmts = ci.getStatementTotal();
        // each conditional counts twice: once for its true and once for its false outcome
        totalConds = ci.getConditionalTotal()*2;
        methodsUncovered = countUncoveredMethods(ci);
        stmtsUncovered = countUncoveredStmts(ci);
        condsUncovered = countUncoveredConds(ci);
        classType = true;
        interfaceFlag = ci.isInterface();
        // startLine is set only here; aggregated package and file entries keep -1.
        startLine = ci.getStartLine();
        // Must stay last, after all six counts are set.
        recalculate();
    }

    /**
     * Adds a given CoverageStats object to this CoverageStats
     *
     * @param stat coverage stat
     */
    public void plus (CoverageStats stat) {
        // Only the six counts are summed; this entry's name, flags, file and startLine are left as
        // they are.
        totalMethods += stat.getTotalMethods();
        totalStmts += stat.getTotalStmts();
        totalConds += stat.getTotalConds();
        methodsUncovered += stat.getMethodsUncovered();
        stmtsUncovered += stat.getStmtsUncovered();
        condsUncovered += stat.getCondsUncovered();
        recalculate();
    }

    /**
     * Returns the percentage of methods/classes entered
     *
     * @return percentage of methods/classes entered
     */
    public float getPcMethodsCovered() {
        return pcMethodsCovered;
    }

    /**
     * Returns the percentage of statements executed
     *
     * @return percentage of statements executed
     */
    public float getPcStmtsCovered() {
        return pcStmtsCovered;
    }

    /**
     * Returns the percentage of conditionals covered
     *
     * @return percentage of conditionals covered
     */
    public float getPcCondsCovered() {
        return pcCondsCovered;
    }

    /**
     * Returns the percentage of coverage elements covered
     *
     * @return percentage of coverage elements covered
     */
    public float getPcElementsCovered() {
        return pcElementsCovered;
    }

    /**
     * Gets the package name
     *
     * @return package name
     */
    public String getPackage() {
        return packageName;
    }

    /**
     * Set the package name
     *
     * @param pkg package name
     */
    public void setPackage(String pkg) {
        this.packageName = pkg;
    }

    /**
     * Returns the containing file
     *
     * @return file object
     */
    public File getContainingFile() {
        return containingFile;
    }

    /**
     * Returns the name of this coverage entry
     *
     * @return coverage entry name
     */
    public String getName() {
        return name;
    }

    /**
     * Returns true if this is a class coverage entry
     *
     * @return true if this is a class coverage entry
     */
    public boolean isClass() {
        return classType;
    }

    /**
     * Returns true if this is an interface (only valid for class entries)
     *
     * @return true if this is an interface
     */
    public boolean isInterface() {
        return interfaceFlag;
    }

    /**
     * Returns a textual representation of this coverage entry.
     *
     * @return a textual representation of this coverage entry
     */
    public String toString() {
        // Prints the fraction, not a percentage, and -1 when the entry is empty.
        return (isClass() ? name : packageName) + " (" + getPcElementsCovered() + " )";
    }

    /**
     * Indicates if this coverage container is empty
     *
     * @return true if empty
     */
    public boolean isEmpty() {
        // True when no methods, statements or conditionals were counted; every pc value is then
        // -1.
        return 0 == getTotalElements();
    }

    public int getTotalMethods() {
        return totalMethods;
    }

    /**
     * These setters do not call recalculate, so the pc values keep reflecting the earlier counts
     * until plus runs.
     */
    public void setTotalMethods(int tm) {
        totalMethods = tm;
    }

    public int getTotalStmts() {
        return totalStmts;
    }

    public void setTotalStmts(int tm) {
        totalStmts = tm;
    }

    public int getTotalConds() {
        return totalConds;
    }

    public void setTotalConds(int tm) {
        totalConds = tm;
    }

    public int getTotalElements() {
        return getTotalMethods() + getTotalStmts() + getTotalConds();
    }

    public int getElementsUncovered() {
        return getMethodsUncovered() + getStmtsUncovered() + getCondsUncovered();
    }

    public int getMethodsUncovered() {
        return methodsUncovered;
    }

    public void setMethodsUncovered(int tm) {
        methodsUncovered = tm;
    }

    public int getStmtsUncovered() {
        return stmtsUncovered;
    }

    public void setStmtsUncovered(int tm) {
        stmtsUncovered = tm;
    }

    public int getCondsUncovered() {
        return condsUncovered;
    }

    public void setCondsUncovered(int tm) {
        condsUncovered = tm;
    }

    public int getElementsCovered() {
        return getMethodsCovered() + getStmtsCovered() + getCondsCovered();
    }

    public int getMethodsCovered() {
        return totalMethods - methodsUncovered;
    }

    public int getStmtsCovered() {
        return totalStmts - stmtsUncovered;
    }

    public int getCondsCovered() {
        return totalConds - condsUncovered;
    }

    public int getStartLine() {
        return startLine;
    }

    /**
     * Re-calculates derived coverage statistics
     */
    private void recalculate() {
        // Values are fractions from 0 to 1, not scaled by 100: 3 of 4 statements executed gives
        // 0.75.
        pcMethodsCovered = percentage(totalMethods - methodsUncovered, totalMethods);
        pcStmtsCovered = percentage(totalStmts - stmtsUncovered, totalStmts);
        pcCondsCovered = percentage(totalConds - condsUncovered, totalConds);
        // All three kinds are pooled: 10 methods with 2 uncovered, 30 statements with 3 and 10
        // conditional outcomes with 5 give 40 of 50, so 0.8.
        pcElementsCovered = percentage(
                totalMethods + totalStmts + totalConds
                        - (methodsUncovered + stmtsUncovered + condsUncovered),
                totalMethods + totalStmts + totalConds);
    }

    /**
     * Returns a percentage figure given a component number and a total.
     *
     * @param num component number
     * @param tot total
     *
     * @return percentage figure
     */
    private float percentage(int num, int tot) {
        // A zero total yields -1 instead of dividing by zero, the same value the fields start
        // with.
        return (0 == tot) ?
                -1F : ((float) num) / tot;
    }


    /**
     * Counts the number of uncovered methods given a ClassInfo block
     *
     * @param cinfo ClassInfo block
     *
     * @return the number of uncovered methods
     */
    private int countUncoveredMethods(CoverageData.ClassInfo cinfo) {
        int totalMethods = cinfo.getMethodTotal();
        int uncovered = 0;
        for (int i = 0; i < totalMethods; i++)
            if (0 == cinfo.getMethodHits(i))
                uncovered++;
        return uncovered;
    }

    /**
     * Counts the number of uncovered conditionals given a ClassInfo block
     *
     * @param cinfo ClassInfo block
     *
     * @return the number of uncovered conditionals
     */
    private int countUncoveredConds(CoverageData.ClassInfo cinfo) {
        int totalConds = cinfo.getConditionalTotal();
        int uncovered = 0;
        for (int i = 0; i < totalConds; i++) {
            // Each index adds up to two, one per zero hit count, matching totalConds being the
            // count times 2; an index seen one way but not the other adds 1.
            if (0 == cinfo.getConditionalTrueHits(i))
                uncovered++;
            if (0 == cinfo.getConditionalFalseHits(i))
                uncovered++;
        }
        return uncovered;
    }

    /**
     * Counts the number of uncovered statements given a ClassInfo block
     *
     * @param cinfo ClassInfo block
     *
     * @return the number of uncovered statements
     */
    private int countUncoveredStmts(CoverageData.ClassInfo cinfo) {
        int totalStmts = cinfo.getStatementTotal();
        int uncovered = 0;
        for (int i = 0; i < totalStmts; i++)
            if (0 == cinfo.getStatementHits(i))
                uncovered++;
        return uncovered;
    }

    /**
     * Gets the containing filename
     *
     * @return containing filename
     */
    public String getContainingFilename() {
        // containingFile is set only by the ClassInfo constructor; on other entries this throws
        // NullPointerException.
        return containingFile.getAbsolutePath();
    }

}
