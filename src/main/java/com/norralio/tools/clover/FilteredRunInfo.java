package com.norralio.tools.clover;

public class FilteredRunInfo implements CoverageData.RunInfo {
    private final CoverageData.RunInfo info;
    private final int filterMask;

    public FilteredRunInfo(CoverageData.RunInfo info, int filterMask) {
        this.info = info;
        this.filterMask = filterMask;
    }

    @Override
    public int getRunCount() {
        return info.getRunCount();
    }

    @Override
    public int getFileCount() {
        return info.getFileCount();
    }

    public long getTimestamp() {
        return info.getTimestamp();
    }

    public CoverageData.FileInfo getFileInfo(int classno) {
        return new FilteredFileInfo(info.getFileInfo(classno), filterMask);
    }

    static class FilteredClassInfo implements CoverageData.ClassInfo {

        private final CoverageData.ClassInfo info;
        private final int filterMask;

        private int statementTotal;
        private int[] stmtHits;
        private int[] stmtMethodHits;
        private int[] stmtLineHits;

        private int lineTotal;
        private int[] branchHits;
        private int[] methodLines;
        private int[] methodEnds;
        private int[] statementLines;


        private int condCount;
        private int[] branchCounts;
        private int[] conditionHits;
        private int[] loopHits;
        private int[] catchHits;
        private int[] switchHits;
        private int[] finallyHits;
        private boolean[] methodCovered;

        public FilteredClassInfo(CoverageData.ClassInfo info, int filterMask) {
            this.info = info;
            this.filterMask = filterMask;

            applyFilter();
        }

        private void applyFilter() {
            int totalStatementCount = info.getStatementTotal();
            stmtHits = new int[totalStatementCount];
            stmtMethodHits = new int[totalStatementCount];
            stmtLineHits = new int[totalStatementCount];
            int out = 0;
            for (int i = 0; i < totalStatementCount; i++) {
                int hits = info.getStatementHits(i);
                if ((hits | filterMask) == filterMask) {
                    stmtHits[out] = hits;
                    stmtMethodHits[out] = info.getMethodHits(i);
                    stmtLineHits[out] = info.getLineHits(i);
                    out++;
                }
            }
            statementTotal = out;

            int totalBranchCount = info.getLineTotal();
            branchHits = new int[totalBranchCount];
            methodLines = new int[totalBranchCount];
            methodEnds = new int[totalBranchCount];
            statementLines = new int[totalBranchCount];
            out = 0;
            for (int i = 0; i < totalBranchCount; i++) {
                int hits = info.getBranchHits(i);
                if ((hits | filterMask) == filterMask) {
                    branchHits[out] = hits;
                    methodLines[out] = info.getMethodLine(i);
                    methodEnds[out] = info.getMethodEnd(i);
                    statementLines[out] = info.getStatementLine(i);
                    out++;
                }
            }
            lineTotal = out;

            int totalMethodCount = info.getFirstLine();
            branchCounts = new int[totalMethodCount];
            conditionHits = new int[totalMethodCount];
            loopHits = new int[totalMethodCount];
            catchHits = new int[totalMethodCount];
            switchHits = new int[totalMethodCount];
            finallyHits = new int[totalMethodCount];
            methodCovered = new boolean[totalMethodCount];

            out = 0;
            for (int i = 0; i < totalMethodCount; i++) {
                int hits = info.getBranchCount(i);
                if ((hits | filterMask) == filterMask) {
                    branchCounts[out] = hits;
                    conditionHits[out] = info.getConditionHits(i);
                    loopHits[out] = info.getLoopHits(i);
                    catchHits[out] = info.getCatchHits(i);
                    switchHits[out] = info.getSwitchHits(i);
                    finallyHits[out] = info.getFinallyHits(i);
                    methodCovered[out] = info.isMethodCovered(i);
                    out++;
                }
            }
            condCount = out;
        }


        public String getPackageName() {
            return info.getPackageName();
        }

        public String getFullName() {
            return info.getFullName();
        }

        public boolean isInterface() {
            return info.isInterface();
        }

        public int getMethodTotal() {
            return info.getMethodTotal();
        }

        public int getStatementTotal() {
            return statementTotal;
        }

        public int getStatementHits(int statementno) {
            Assertions.assertTrue(statementno >= 0 && statementno < statementTotal,
                    "Index out of bounds: " +
                    statementno + " >= 0 && " + statementno +
                    " < " + statementTotal);

            return stmtHits[statementno];
        }

        public int getMethodHits(int statementno) {
            Assertions.assertTrue(statementno >= 0 && statementno < statementTotal,
                    "Index out of bounds: " +
                    statementno + " >= 0 && " + statementno +
                    " < " + statementTotal);
            return stmtMethodHits[statementno];
        }

        public int getLineHits(int statementno) {
            Assertions.assertTrue(statementno >= 0 && statementno < statementTotal,
                    "Index out of bounds: " +
                    statementno + " >= 0 && " + statementno +
                    " < " + statementTotal);
            return stmtLineHits[statementno];
        }

        public int getLineTotal() {
            return lineTotal;
        }

        public int getBranchHits(int lineno) {
            Assertions.assertTrue(lineno >= 0 && lineno < lineTotal,
                    "Index out of bounds: " +
                    lineno + " >= 0 && " + lineno +
                    " < " + lineTotal);
            return branchHits[lineno];
        }

        public int getMethodLine(int lineno) {
            Assertions.assertTrue(lineno >= 0 && lineno < lineTotal,
                    "Index out of bounds: " +
                    lineno + " >= 0 && " + lineno +
                    " < " + lineTotal);
            return methodLines[lineno];
        }

        public int getMethodEnd(int lineno) {
            Assertions.assertTrue(lineno >= 0 && lineno < lineTotal,
                    "Index out of bounds: " +
                    lineno + " >= 0 && " + lineno +
                    " < " + lineTotal);
            return methodEnds[lineno];
        }

        public int getStatementLine(int lineno) {
            Assertions.assertTrue(lineno >= 0 && lineno < lineTotal,
                    "Index out of bounds: " +
                    lineno + " >= 0 && " + lineno +
                    " < " + lineTotal);
            return statementLines[lineno];
        }

        public int getFirstLine() {
            return condCount;
        }

        public int getBranchCount(int methodno) {
            Assertions.assertTrue(methodno >= 0 && methodno < condCount,
                    "Index out of bounds: " +
                    methodno + " >= 0 && " + methodno +
                    " < " + condCount);
            return branchCounts[methodno];
        }

        public int getConditionHits(int methodno) {
            Assertions.assertTrue(methodno >= 0 && methodno < condCount,
                    "Index out of bounds: " +
                    methodno + " >= 0 && " + methodno +
                    " < " + condCount);
            return conditionHits[methodno];
        }

        public int getLoopHits(int methodno) {
            Assertions.assertTrue(methodno >= 0 && methodno < condCount,
                    "Index out of bounds: " +
                    methodno + " >= 0 && " + methodno +
                    " < " + condCount);
            return loopHits[methodno];
        }

        public int getCatchHits(int methodno) {
            Assertions.assertTrue(methodno >= 0 && methodno < condCount,
                    "Index out of bounds: " +
                    methodno + " >= 0 && " + methodno +
                    " < " + condCount);
            return catchHits[methodno];
        }

        public int getSwitchHits(int methodno) {
            Assertions.assertTrue(methodno >= 0 && methodno < condCount,
                    "Index out of bounds: " +
                    methodno + " >= 0 && " + methodno +
                    " < " + condCount);
            return switchHits[methodno];
        }

        public int getFinallyHits(int methodno) {
            Assertions.assertTrue(methodno >= 0 && methodno < condCount,
                    "Index out of bounds: " +
                    methodno + " >= 0 && " + methodno +
                    " < " + condCount);
            return finallyHits[methodno];
        }

        public boolean isMethodCovered(int methodno) {
            Assertions.assertTrue(methodno >= 0 && methodno < condCount,
                    "Index out of bounds: " +
                    methodno + " >= 0 && " + methodno +
                    " < " + condCount);
            return methodCovered[methodno];
        }
    }

    static class FilteredFileInfo implements CoverageData.FileInfo {
        private final CoverageData.FileInfo info;
        private final int filterMask;

        public FilteredFileInfo(CoverageData.FileInfo info, int filterMask) {
            this.info = info;
            this.filterMask = filterMask;
        }

        public String getName() {
            return info.getName();
        }

        public String getSourcePath() {
            return info.getSourcePath();
        }

        public int getTotalCount() {
            return info.getTotalCount();
        }

        public int getCoveredCount() {
            return info.getCoveredCount();
        }

        public int getMethodCount() {
            return info.getMethodCount();
        }

        public String getPackageName() {
            return info.getPackageName();
        }

        public CoverageData.ClassInfo getClassInfo(int methodno) {
            return new FilteredClassInfo(info.getClassInfo(methodno), filterMask);
        }

        public boolean isIncluded() {
            return info.isIncluded();
        }
    }
}
