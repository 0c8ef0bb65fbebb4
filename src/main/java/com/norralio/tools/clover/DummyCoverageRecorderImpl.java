/*
 * Accepts recorder calls and records nothing; evalConditional hands back aExpr, so the caller sees
 * the condition's own outcome.
 */
package com.norralio.tools.clover;

public class DummyCoverageRecorderImpl implements CoverageRecorder {
	public void startRun() {
	}

	public void enterMethod(final int aIndex) {
	}

	public void hitStatement(final int aIndex) {
	}

	public boolean evalConditional(final int aIndex, final boolean aExpr) {
		return aExpr;
	}

	public void flush() {
	}
}
