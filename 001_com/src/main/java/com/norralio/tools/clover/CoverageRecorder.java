package com.norralio.tools.clover;

public interface CoverageRecorder {

	/**
	 * Signal the start of a test run.
	 * After this point, the data is not guaranteed to be
	 * stable until {@link #flush} is called.
	 */
	void startRun();

	void enterMethod(int aIndex);

	void hitStatement(int aIndex);

	/**
	 * The result stands in for the expression, so implementations must return the outcome the code
	 * would have seen.
	 */
	boolean evalConditional(int aIndex, boolean aExpr);

	/**
	 * Ensure all pending data is flushed to disk.
	 * This is only a hint - the implementation is 
	 * free to ignore it completely. 
	 */
	void flush();
}
