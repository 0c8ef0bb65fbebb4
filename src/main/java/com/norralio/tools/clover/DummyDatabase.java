/*
 * Supplies empty coverage data: every lookup returns zero, an empty string or a fresh empty
 * placeholder object, so callers can walk runs, files and classes without a real store behind
 * them. Since the run, file and class counts are zero, loops bounded by them do nothing, yet the
 * indexed getters still answer any index, negative or large, with no range check.
 */
package com.norralio.tools.clover;

/**
 * Coverage data that holds nothing.
 */

public class DummyDatabase implements CoverageData {
    public DummyDatabase() {
    }

    /**
     * Inner, non-static class, so each instance needs an enclosing DummyDatabase, which the
     * getters below supply from their own enclosing instance.
     */
    public class DummyClassInfoImpl implements ClassInfo {
        public String getName() {
            return "";
        }

        public String getPackageName() {
            return "";
        }

        public int getCoveredCount() {
            return 0;
        }

        public int getMethodCount() {
            return 0;
        }

        public int getMethodHits(int i) {
            return 0;
        }

        public int getStatementCount() {
            return 0;
        }

        public int getStatementHits(int i) {
            return 0;
        }

        public int getBranchCount(int i) {
            return 0;
        }

        public int getTrueCount(int i) {
            return 0;
        }

        public int getFalseCount(int i) {
            return 0;
        }

        /**
         * Reports every element as covered, unlike the zero counts elsewhere, so a check on this
         * answer never flags missing coverage.
         */
        public boolean isCovered(int i) {
            return true;
        }

        public int getFileLine(int i) {
            return 0;
        }

        public int getMethodLine(int i) {
            return 0;
        }

        public int getStatementLine(int i) {
            return 0;
        }

        public int getConditionLine(int i) {
            return 0;
        }

        public int getIndex(int i) {
            return 0;
        }

        public int getLineCount() {
            return 0;
        }

        public int getLineHits(int i) {
            return 0;
        }

        public int getConditionHits(int i) {
            return 0;
        }

        public int getElementCount(int i) {
            return 0;
        }
    }

    public class DummyFileInfoImpl implements FileInfo {
        public String getName() {
            return "";
        }

        public int getLineCount() {
            return 0;
        }

        public int getClassCount() {
            return 0;
        }

        public int getMethodCount() {
            return 0;
        }

        /**
         * Builds a new placeholder on each call whatever the index, so two calls never return the
         * same object.
         */
        public ClassInfo getClassInfo(int i) {
            return new DummyClassInfoImpl();
        }

    }

    public class DummyRunInfoImpl implements RunInfo {
        public int getFileCount() {
            return 0;
        }

        public long getTimestamp() {
            return 0;
        }

        public FileInfo getFileInfo(int i) {
            return new DummyFileInfoImpl();
        }
    }

    public int getRunCount() {
        return 0;
    }

    /**
     * Nothing is held, so closing does nothing and may be repeated.
     */
    public void close() {
    }

    public RunInfo getRunInfo(int i) {
        return new DummyRunInfoImpl(); 
    }

    /**
     * The contexts argument is ignored; the result is the same as from getRunInfo.
     */
    public RunInfo getRunInfoWithOptions(int i, BlockContexts contexts) {
        return new DummyRunInfoImpl(); 
    }

    public String getPath() {
        return ""; 
    }
}
