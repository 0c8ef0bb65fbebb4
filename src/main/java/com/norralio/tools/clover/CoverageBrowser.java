package com.norralio.tools.clover;

/**
 * <p>CoverageBrowser
 * allows users to traverse a CoverageDb.</p>
 * 
 * <p>Browsers are immutable, and contain state that is
 * used to peruse the coverage data.</p>
 */
public interface CoverageBrowser {

    /**
     * Get the number of runs contained in
     * this coverage DB.
     *
     * @return the number of runs in this coverageDB.
     */
    public int getNumRuns();

    /**
     * Get run info associated with the specified run index.
     *
     * @param run the run to retrieve data for (0 indexed)
     */
    public RunInfo getRunInfo(int run);

    /**
     * File indexes run from 0 to getNumFiles() - 1.
     */
    public interface RunInfo {
        /**
         * Get the number of files contained within
         * this run.
         *
         * @return the number of files in this run.
         */
        public int getNumFiles();

        /**
         * Get the timestamp of the run.
         */
        public long getTimestamp();

        /**
         * Get file info associated with the specified file index.
         *
         * @param file the file to retrieve data for (0 indexed)
         */
        public FileInfo getFileInfo(int file);

    }

    /**
     * Class indexes run from 0 to getNumClasses() - 1.
     */
    public interface FileInfo {
        /**
         * Get the name of the file associated with this FileInfo
         */
        public String getFilename();

        /**
         * Get the total number of lines in this file
         */
        public int getLineCount();

        /**
         * Get the total number of noncomment lines in this file
         */
        public int getNCLineCount();

        /**
         * Return the number of classes defined in this file.
         */
        public int getNumClasses();

        /**
         * Get the class associated with the specified index.
         */
        public ClassInfo getClassInfo(int i);
    }

    /**
     * Method, statement and conditional accessors each take an index from 0 to the matching count
     * minus one. Accessors of one group are parallel: the same index describes the same item.
     */
    public interface ClassInfo {
        public String getPackage();

        public String getClassname();

        public int getStartLine();

        public int getNumMethods();

        public int getMethodContext(int i);

        public int getMethodLine(int i);

        public int getMethodEntryCount(int i);

        public int getNumStatements();

        public int getStatementContext(int i);

        public int getStatementLine(int i);

        public int getStatementColumn(int i);

        public int getStatementHitCount(int i);

        public int getNumConditionals();

        public int getConditionalContext(int i);

        public int getConditionalLine(int i);

        public int getConditionalColumn(int i);

        public int getConditionalHitCount(int i);

        public int getConditionalTrueCount(int i);

        public int getConditionalFalseCount(int i);

        public boolean getConditionalWasInstr(int i);

    }

}
