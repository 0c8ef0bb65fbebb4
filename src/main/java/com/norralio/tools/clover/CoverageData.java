package com.norralio.tools.clover;

import java.io.IOException;

/**
 * Gives access to Clover coverage data.
 */
public interface CoverageData {

    /**
     * Returns a RunInfo instance containing the coverage 
     * data of the latest run.
     *
     * @return RunInfo
     */
    public RunInfo getLatestRun();


    /**
     * Returns run data selected by the given filter.
     *
     * @param filter The filter to match
     * @return RunInfo
     */
    public RunInfo getRunFiltered(ContextFilter filter);


    /**
     * Returns the coverage file name.
     *
     * @return The name of database file
     */
    public String getFileName();


    /**
     * Returns whether this instance is totally empty and has no
     * data in it.
     *
     * @return boolean
     */
    public boolean isEmpty();

    
  /**
   * Closes the underlying data source.
   */  
  public void close() throws IOException;


    /**
     * Interface for retrieving information about and
     * coverage data for a single run.
     */
    public interface RunInfo {
        /**
         * Returns the number of files in this run, the bound of getFileInfo's index.
         *
         * @return int
         */
        public int getFileCount();


        /**
         * Returns the number of coverage recordings merged into this run.
         *
         * @return int Recording number
         */
        public int getRecordingCount();

        
        /**
         * Returns the timestamp of this run.
         *
         * @return long Timestamp
         */
        public long getTimestamp();


        /**
         * Returns the FileInfo associated with a file, specified by its
         * index in this run, from 0 to getFileCount().
         *
         * @param index The index of the file
         * @return FileInfo
         */
        public FileInfo getFileInfo(int index);
    }


    /**
     * Info on an entire file - encapsulates one or more
     * ClassInfo instances
     */
    public interface FileInfo {

        /**
         * Instances come from RunInfo.getFileInfo and from SourceInstrumenter.processFile once a
         * file is registered.
         */
        public String getName();
        public String getSourcePath();
        public int getLineCount();
        public int getNcLineCount();
        public int getClassCount();
        public String getEncoding();
        /**
         * The index runs from 0 to getClassCount() - 1.
         */
        public ClassInfo getClassInfo(int index);
        public boolean isIncluded();

    }


    /**
     * Provides coverage statistics for a single class
     */
    public interface ClassInfo {

        public String getPackageName();
        public String getFullName();
        public boolean isInterface();
        public int getStartLine();
        public int getMethodTotal();
        public int getMethodContext(int index);
        public int getMethodLine(int index);
        public int getMethodHits(int index);
        public int getStatementTotal();
        public int getStatementContext(int index);
        public int getStatementLine(int index);
        public int getStatementColumn(int index);
        public int getStatementHits(int index);
        public int getConditionalTotal();
        public int getConditionalContext(int index);
        public int getConditionalLine(int index);
        public int getConditionalColumn(int index);
        public int getConditionalHits(int index);
        public int getConditionalTrueHits(int index);
        public int getConditionalFalseHits(int index);
        public boolean isConditionalEvaluated(int index);

    }

}
