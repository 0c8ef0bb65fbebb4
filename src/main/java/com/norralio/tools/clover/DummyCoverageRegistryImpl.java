/*
 * Accepts registrations and stores nothing. Every register method returns index 0 whatever its
 * arguments, so callers get the same index for each file, class, method, statement and
 * conditional. The line-count setters discard their values, and store writes nothing and, unlike
 * the interface method, declares no IOException.
 */
package com.norralio.tools.clover;

public class DummyCoverageRegistryImpl implements CoverageRegistry {
	public int registerFile(final String aFilename) {
		return 0;
	}

	public int registerClass(final int aFileIndex, final int aContext, final String aPackage, final String aClassname,
			final int aStartLine) {
		return 0;
	}

	public int registerMethod(final int aFileIndex, final int aClassIndex, final int aContext, final int aStartLine) {
		return 0;
	}

	public int registerStatement(final int aFileIndex, final int aClassIndex, final int aContext, final int aStartLine,
			final int aStartColumn) {
		return 0;
	}

	public int registerConditional(final int aFileIndex, final int aClassIndex, final int aContext,
			final int aStartLine, final int aStartColumn, final boolean aContainsAssign) {
		return 0;
	}

	public void setLineCount(final int aFileIndex, final int aLineCount) {
	}

	public void setNCLineCount(final int aFileIndex, final int aLineCount) {
	}

	public void store() {
	}
}
