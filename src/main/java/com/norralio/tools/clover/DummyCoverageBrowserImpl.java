/*
 * Supplies a coverage browser that holds no data: it reports zero runs, and any run it hands out
 * reports zero files, so a CoverageModel built from it ends up with no files, packages or classes.
 * getRunInfo, getFileInfo and getClassInfo ignore their index and return a fresh empty object on
 * every call. The file and class objects answer every query with empty strings and zero counts,
 * except getConditionalWasInstr, which answers true. Because every count is zero, loops driven by
 * these counts run no iterations.
 */
package com.norralio.tools.clover;

public class DummyCoverageBrowserImpl implements CoverageBrowser {
	public class DummyRunInfoImpl implements RunInfo {

		public long getTimestamp() {
			return 0;
		}

		public int getNumFiles() {
			return 0;
		}

		public FileInfo getFileInfo(final int aIndex) {
			return new DummyFileInfoImpl();
		}

	}

	public class DummyFileInfoImpl implements FileInfo {

		public String getFilename() {
			return "";
		}

		public int getNumClasses() {
			return 0;
		}

		public int getLineCount() {
			return 0;
		}

		public int getNCLineCount() {
			return 0;
		}

		public ClassInfo getClassInfo(final int aIndex) {
			return new DummyClassInfoImpl();
		}

	}

	public class DummyClassInfoImpl implements ClassInfo {

		public String getPackage() {
			return "";
		}

		public String getClassname() {
			return "";
		}

		public int getStartLine() {
			return 0;
		}

		public int getNumMethods() {
			return 0;
		}

		public int getNumStatements() {
			return 0;
		}

		public int getNumConditionals() {
			return 0;
		}

		public int getMethodContext(final int aIndex) {
			return 0;
		}

		public int getMethodLine(final int aIndex) {
			return 0;
		}

		public int getMethodEntryCount(final int aIndex) {
			return 0;
		}

		public int getStatementContext(final int aIndex) {
			return 0;
		}

		public int getStatementLine(final int aIndex) {
			return 0;
		}

		public int getStatementColumn(final int aIndex) {
			return 0;
		}

		public int getStatementHitCount(final int aIndex) {
			return 0;
		}

		public int getConditionalContext(final int aIndex) {
			return 0;
		}

		public int getConditionalLine(final int aIndex) {
			return 0;
		}

		public int getConditionalColumn(final int aIndex) {
			return 0;
		}

		public int getConditionalHitCount(final int aIndex) {
			return 0;
		}

		public int getConditionalTrueCount(final int aIndex) {
			return 0;
		}

		public int getConditionalFalseCount(final int aIndex) {
			return 0;
		}

		public boolean getConditionalWasInstr(final int aIndex) {
			return true;
		}

	}

	public int getNumRuns() {
		return 0;
	}

	/**
	 * Returns a run for any index even though getNumRuns reports none.
	 */
	public RunInfo getRunInfo(final int aIndex) {
		return new DummyRunInfoImpl();
	}

}
