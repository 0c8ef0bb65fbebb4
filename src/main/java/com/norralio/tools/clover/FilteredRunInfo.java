/*
 * Presents a coverage run through a bit mask on context. File, class and run figures pass straight
 * through from the wrapped RunInfo, while the methods, statements and conditionals of each class
 * are cut down to those whose context has no bit outside the mask. The run wrapper hands out a
 * FilteredFileInfo for each file asked for, and that in turn hands out a FilteredClassInfo for
 * each class, all three carrying the same mask. Filtering happens once, when a FilteredClassInfo
 * is built: it copies the kept entries into its own arrays and answers every later member query
 * from them, renumbered from zero.
 */
package com.norralio.tools.clover;

public class FilteredRunInfo implements CoverageData.RunInfo {
    private final CoverageData.RunInfo info;
    /**
     * Bits a context may have and still be kept; the same value is passed to every file and class
     * wrapper made from this run.
     */
    private final int filterMask;

    public FilteredRunInfo(CoverageData.RunInfo info, int filterMask) {
        this.info = info;
        this.filterMask = filterMask;
    }

    /**
     * File count, recording count and timestamp are not filtered: every file stays visible, and
     * only the members inside its classes are dropped.
     */
    @Override
    public int getFileCount() {
        return info.getFileCount();
    }

    @Override
    public int getRecordingCount() {
        return info.getRecordingCount();
    }

    public long getTimestamp() {
        return info.getTimestamp();
    }

    /**
     * A new wrapper is made on each call; it keeps the underlying FileInfo and passes the mask on
     * to the classes it hands out.
     */
    public CoverageData.FileInfo getFileInfo(int fileno) {
        return new FilteredFileInfo(info.getFileInfo(fileno), filterMask);
    }

    /**
     * Copy of one class's coverage, limited to the entries that pass the mask; it keeps three
     * groups of parallel arrays, one per kind of entry, and a total for each.
     */
    static class FilteredClassInfo implements CoverageData.ClassInfo {

        private final CoverageData.ClassInfo info;
        private final int filterMask;

        /**
         * Number of kept methods; the method arrays are as long as the unfiltered count, so only
         * indexes below this total hold data.
         */
        private int methodTotal;
        private int[] methodContexts;
        private int[] methodLines;
        private int[] methodHits;

        private int statementTotal;
        private int[] statementContexts;
        private int[] statementLines;
        private int[] statementColumns;
        private int[] statementHits;


        /**
         * Conditionals keep hits, true hits, false hits and the evaluated flag side by side at the
         * same index.
         */
        private int conditionalTotal;
        private int[] conditionalContexts;
        private int[] conditionalLines;
        private int[] conditionalColumns;
        private int[] conditionalHits;
        private int[] conditionalTrueHits;
        private int[] conditionalFalseHits;
        private boolean[] conditionalEvaluated;

        /**
         * Filtering runs in the constructor, so the copied values are those the wrapped class
         * reports at that moment; later changes to it are not seen through this object.
         */
        public FilteredClassInfo(CoverageData.ClassInfo info, int filterMask) {
            this.info = info;
            this.filterMask = filterMask;

            applyFilter();
        }

        /**
         * Makes one pass per kind of entry; each pass keeps the passing entries in their original
         * order and packs them from index 0 with the out cursor.
         */
        private void applyFilter() {
            int totalMethodCount = info.getMethodTotal();
            methodContexts = new int[totalMethodCount];
            methodLines = new int[totalMethodCount];
            methodHits = new int[totalMethodCount];
            int out = 0;
            for (int i = 0; i < totalMethodCount; i++) {
                int context = info.getMethodContext(i);
                // Keeps an entry only if its context has no bit outside the mask. With mask 6
                // (binary 110), context 4 gives 4|6 = 6 and is kept, context 1 gives 7 and is
                // dropped, and context 0 passes any mask.
                if ((context | filterMask) == filterMask) {
                    methodContexts[out] = context;
                    methodLines[out] = info.getMethodLine(i);
                    methodHits[out] = info.getMethodHits(i);
                    out++;
                }
            }
            // From here on, filtered method n need not be underlying method n: with contexts 1, 4,
            // 2 and mask 6, underlying methods 1 and 2 become filtered methods 0 and 1.
            methodTotal = out;

            int totalStatementCount = info.getStatementTotal();
            statementContexts = new int[totalStatementCount];
            statementLines = new int[totalStatementCount];
            statementColumns = new int[totalStatementCount];
            statementHits = new int[totalStatementCount];
            // The cursor restarts, so statements are packed from index 0 no matter how many
            // methods were kept.
            out = 0;
            for (int i = 0; i < totalStatementCount; i++) {
                int context = info.getStatementContext(i);
                if ((context | filterMask) == filterMask) {
                    statementContexts[out] = context;
                    statementLines[out] = info.getStatementLine(i);
                    statementColumns[out] = info.getStatementColumn(i);
                    statementHits[out] = info.getStatementHits(i);
                    out++;
                }
            }
            statementTotal = out;

            int totalConditionalCount = info.getConditionalTotal();
            conditionalContexts = new int[totalConditionalCount];
            conditionalLines = new int[totalConditionalCount];
            conditionalColumns = new int[totalConditionalCount];
            conditionalHits = new int[totalConditionalCount];
            conditionalTrueHits = new int[totalConditionalCount];
            conditionalFalseHits = new int[totalConditionalCount];
            conditionalEvaluated = new boolean[totalConditionalCount];

            out = 0;
            for (int i = 0; i < totalConditionalCount; i++) {
                int context = info.getConditionalContext(i);
                // Same mask test as for methods and statements; a conditional is kept or dropped
                // as a whole, with its true and false counts together.
                if ((context | filterMask) == filterMask) {
                    conditionalContexts[out] = context;
                    conditionalLines[out] = info.getConditionalLine(i);
                    conditionalColumns[out] = info.getConditionalColumn(i);
                    conditionalHits[out] = info.getConditionalHits(i);
                    conditionalTrueHits[out] = info.getConditionalTrueHits(i);
                    conditionalFalseHits[out] = info.getConditionalFalseHits(i);
                    conditionalEvaluated[out] = info.isConditionalEvaluated(i);
                    out++;
                }
            }
            conditionalTotal = out;
        }


        /**
         * Class identity, kind and start line are taken from the wrapped class unchanged.
         */
        public String getPackageName() {
            return info.getPackageName();
        }

        public String getFullName() {
            return info.getFullName();
        }

        public boolean isInterface() {
            return info.isInterface();
        }

        public int getStartLine() {
            return info.getStartLine();
        }

        /**
         * Reports the filtered count, which can be lower than the wrapped class's total and is 0
         * when no method passes the mask.
         */
        public int getMethodTotal() {
            return methodTotal;
        }

        public int getMethodContext(int methodno) {
            // Indexes are checked against the filtered total, not the underlying one, so an index
            // that is valid for the wrapped class may fail here.
            Assertions.assertTrue(methodno >= 0 && methodno < methodTotal,
                    "Index out of bounds: " +
                    methodno + " >= 0 && " + methodno +
                    " < " + methodTotal);

            return methodContexts[methodno];
        }

        public int getMethodLine(int methodno) {
            Assertions.assertTrue(methodno >= 0 && methodno < methodTotal,
                    "Index out of bounds: " +
                    methodno + " >= 0 && " + methodno +
                    " < " + methodTotal);
            return methodLines[methodno];
        }

        public int getMethodHits(int methodno) {
            Assertions.assertTrue(methodno >= 0 && methodno < methodTotal,
                    "Index out of bounds: " +
                    methodno + " >= 0 && " + methodno +
                    " < " + methodTotal);
            return methodHits[methodno];
        }

        /**
         * The statement lookups below all use the filtered index space and the statement total set
         * by applyFilter.
         */
        public int getStatementTotal() {
            return statementTotal;
        }

        public int getStatementContext(int statementno) {
            Assertions.assertTrue(statementno >= 0 && statementno < statementTotal,
                    "Index out of bounds: " +
                    statementno + " >= 0 && " + statementno +
                    " < " + statementTotal);
            return statementContexts[statementno];
        }

        public int getStatementLine(int statementno) {
            Assertions.assertTrue(statementno >= 0 && statementno < statementTotal,
                    "Index out of bounds: " +
                    statementno + " >= 0 && " + statementno +
                    " < " + statementTotal);
            return statementLines[statementno];
        }

        public int getStatementColumn(int statementno) {
            Assertions.assertTrue(statementno >= 0 && statementno < statementTotal,
                    "Index out of bounds: " +
                    statementno + " >= 0 && " + statementno +
                    " < " + statementTotal);
            return statementColumns[statementno];
        }

        public int getStatementHits(int statementno) {
            Assertions.assertTrue(statementno >= 0 && statementno < statementTotal,
                    "Index out of bounds: " +
                    statementno + " >= 0 && " + statementno +
                    " < " + statementTotal);
            return statementHits[statementno];
        }

        /**
         * The conditional lookups below follow the same pattern: a bounds check on the filtered
         * total, then a read from the copied arrays.
         */
        public int getConditionalTotal() {
            return conditionalTotal;
        }

        public int getConditionalContext(int conditionalno) {
            Assertions.assertTrue(conditionalno >= 0 && conditionalno < conditionalTotal,
                    "Index out of bounds: " +
                    conditionalno + " >= 0 && " + conditionalno +
                    " < " + conditionalTotal);
            return conditionalContexts[conditionalno];
        }

        public int getConditionalLine(int conditionalno) {
            Assertions.assertTrue(conditionalno >= 0 && conditionalno < conditionalTotal,
                    "Index out of bounds: " +
                    conditionalno + " >= 0 && " + conditionalno +
                    " < " + conditionalTotal);
            return conditionalLines[conditionalno];
        }

        public int getConditionalColumn(int conditionalno) {
            Assertions.assertTrue(conditionalno >= 0 && conditionalno < conditionalTotal,
                    "Index out of bounds: " +
                    conditionalno + " >= 0 && " + conditionalno +
                    " < " + conditionalTotal);
            return conditionalColumns[conditionalno];
        }

        public int getConditionalHits(int conditionalno) {
            Assertions.assertTrue(conditionalno >= 0 && conditionalno < conditionalTotal,
                    "Index out of bounds: " +
                    conditionalno + " >= 0 && " + conditionalno +
                    " < " + conditionalTotal);
            return conditionalHits[conditionalno];
        }

        public int getConditionalTrueHits(int conditionalno) {
            Assertions.assertTrue(conditionalno >= 0 && conditionalno < conditionalTotal,
                    "Index out of bounds: " +
                    conditionalno + " >= 0 && " + conditionalno +
                    " < " + conditionalTotal);
            return conditionalTrueHits[conditionalno];
        }

        public int getConditionalFalseHits(int conditionalno) {
            Assertions.assertTrue(conditionalno >= 0 && conditionalno < conditionalTotal,
                    "Index out of bounds: " +
                    conditionalno + " >= 0 && " + conditionalno +
                    " < " + conditionalTotal);
            return conditionalFalseHits[conditionalno];
        }

        public boolean isConditionalEvaluated(int conditionalno) {
            Assertions.assertTrue(conditionalno >= 0 && conditionalno < conditionalTotal,
                    "Index out of bounds: " +
                    conditionalno + " >= 0 && " + conditionalno +
                    " < " + conditionalTotal);
            return conditionalEvaluated[conditionalno];
        }
    }

    /**
     * Passes every file attribute through and only wraps the classes it returns, so the class
     * count and the line counts stay those of the unfiltered file.
     */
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

        public int getLineCount() {
            return info.getLineCount();
        }

        public int getNcLineCount() {
            return info.getNcLineCount();
        }

        public int getClassCount() {
            return info.getClassCount();
        }

        public String getEncoding() {
            return info.getEncoding();
        }

        /**
         * Each call builds a fresh FilteredClassInfo, which redoes the whole copy; a caller that
         * reads a class many times pays that cost on each call.
         */
        public CoverageData.ClassInfo getClassInfo(int classno) {
            return new FilteredClassInfo(info.getClassInfo(classno), filterMask);
        }

        public boolean isIncluded() {
            return info.isIncluded();
        }
    }
}
