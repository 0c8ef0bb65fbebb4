package com.norralio.tools.clover;

import java.io.File;

/**
 * Class encapsulating statistical information about some coverage
 * information.
 */
public class CoverageMetrics {

    private String packageName;
    private String className;
    private File containingFile;
    private int totalMethods = 0;
    private int totalStmts = 0;
    private int totalConds = 0;
    private int methodsUncovered = 0;
    private int stmtsUncovered = 0;
    private int condsUncovered = 0;
    private float pcMethodsCovered = -1;
    private float pcStmtsCovered = -1;
    private float pcCondsCovered = -1;
    private float pcElementsCovered = -1;
    private boolean classFlag;
    private boolean interfaceFlag;
    private int startLine = -1;

    public CoverageMetrics() {
    }

    /**
     * Constructor for a named element that is not a class.
     */
    public CoverageMetrics(String className) {
        this.className = className;
        classFlag = false;
        interfaceFlag = false;
    }

    /**
     * Create a new coverage metrics object that is a summary of a subset
     * of metrics.
     */
    public CoverageMetrics(String name, CoverageMetrics metrics) {
        this.packageName = name;
        classFlag = false;
        interfaceFlag = false;
        plus(metrics);
    }

    /**
     * Construct a file coverage metric object from ClassInfo
     */
    public CoverageMetrics(String fileName, CoverageData.ClassInfo classInfo) {
        containingFile = new File(fileName);
        packageName = classInfo.getPackage();
        className = classInfo.getName();
        this.totalMethods = classInfo.getNumMethods();
        this.totalStmts = classInfo.getNumStatements();
        this.totalConds = classInfo.getNumConditions() * 2;
        methodsUncovered = countMethodsUncovered(classInfo);
        stmtsUncovered = countStmtsUncovered(classInfo);
        condsUncovered = countCondsUncovered(classInfo);
        classFlag = true;
        interfaceFlag = classInfo.isInterface();
        startLine = classInfo.getStartLine();
        recalculate();
    }

    /**
     * Add metrics to the totals.
     */
    public void plus(CoverageMetrics other) {
        totalMethods += other.getTotalMethods();
        totalStmts += other.getTotalStmts();
        totalConds += other.getTotalConds();
        methodsUncovered += other.getMethodsUncovered();
        stmtsUncovered += other.getStmtsUncovered();
        condsUncovered += other.getCondsUncovered();
        recalculate();
    }

    /**
     * Get the percentage of methods covered.
     */
    public float getPcMethodsCovered() {
        return pcMethodsCovered;
    }

    /**
     * Get the percentage of statements covered.
     */
    public float getPcStmtsCovered() {
        return pcStmtsCovered;
    }

    /**
     * Get the percentage of conditions covered.
     */
    public float getPcCondsCovered() {
        return pcCondsCovered;
    }
    
    /**
     * Get the percentage of all elements covered.
     */
    public float getPcElementsCovered() {
        return pcElementsCovered;
    }

    public String getPackage() {
        return packageName;
    }

    public void setPackage(String packageName) {
        this.packageName = packageName;
    }

    public File getContainingFile() {
        return containingFile;
    }

    public String getName() {
        return className;
    }

    public boolean isClass() {
        return classFlag;
    }

    public boolean isInterface() {
        return interfaceFlag;
    }

    public String toString() {
        return (isClass() ? className : packageName)
                                + " (" + getPcElementsCovered() + " )";
    }

    public boolean isEmpty() {
        return 0 == getTotalElements();
    }

    public int getTotalMethods() {
        return totalMethods;
    }

    public void setTotalMethods(int totalMethods) {
        this.totalMethods = totalMethods;
    }

    public int getTotalStmts() {
        return totalStmts;
    }

    public void setTotalStmts(int totalStmts) {
        this.totalStmts = totalStmts;
    }

    public int getTotalConds() {
        return totalConds;
    }

    public void setTotalConds(int totalConds) {
        this.totalConds = totalConds;
    }

    public int getTotalElements() {
        return getTotalMethods() + getTotalStmts() + getTotalConds();
    }

    /**
     * nasty that this interface allows the use of inconsistent values of total and not covered,
     * if used without care.
     */
    public int getElementsUncovered() {
        return getMethodsUncovered() + getStmtsUncovered() + getCondsUncovered();
    }

    public int getMethodsUncovered() {
        return methodsUncovered;
    }

    public void setMethodsUncovered(int methodsUncovered) {
        this.methodsUncovered = methodsUncovered;
    }

    public int getStmtsUncovered() {
        return stmtsUncovered;
    }

    public void setStmtsUncovered(int stmtsUncovered) {
        this.stmtsUncovered = stmtsUncovered;
    }

    public int getCondsUncovered() {
        return condsUncovered;
    }

    public void setCondsUncovered(int condsUncovered) {
        this.condsUncovered = condsUncovered;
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

    private void recalculate() {
        pcMethodsCovered = percentage(totalMethods - methodsUncovered, totalMethods);
        pcStmtsCovered = percentage(totalStmts - stmtsUncovered, totalStmts);
        pcCondsCovered = percentage(totalConds - condsUncovered, totalConds);
        pcElementsCovered = percentage((totalMethods + totalStmts + totalConds)
                - (methodsUncovered + stmtsUncovered + condsUncovered),
                                                (totalMethods + totalStmts + totalConds));
    }

    private float percentage(int num, int denom) {
        return denom == 0 ? -1 : ((float) num) / denom;
    }

    private int countMethodsUncovered(CoverageData.ClassInfo classInfo) {
        int result = 0;
        int nMethods = classInfo.getNumMethods();
        for (int j = 0; j < nMethods; j++) {
            if (0 == classInfo.getMethodHits(j)) {
                result++;
            }
        }
        return result;
    }

    private int countCondsUncovered(CoverageData.ClassInfo classInfo) {
        int condCount = 0;
        int condLim = classInfo.getNumConditions();
        for (int j = 0; j < condLim; j++) {
            if (0 == classInfo.getTrueHits(j)) {
                condCount++;
            }
            if (0 == classInfo.getFalseHits(j)) {
                condCount++;
            }
        }
        return condCount;
    }

    private int countStmtsUncovered(CoverageData.ClassInfo classInfo) {
        int stmtCount = 0;
        int stmtLim = classInfo.getNumStatements();
        for (int j = 0; j < stmtLim; j++) {
            if (0 == classInfo.getStatementHits(j)) {
                stmtCount++;
            }
        }
        return stmtCount;
    }

    public String getContainingFilename() {
        return containingFile.getAbsolutePath();
    }
}
