/*
 * Carries one code element's keyword flag bits and registry context indices for matchesInfo to
 * test.
 */
package com.norralio.tools.clover.context;

import java.util.BitSet;

public class ContextInfo {

	private int flags;
	private BitSet indices;
	
	public ContextInfo(int flags, BitSet indices) {
		this.flags = flags;
		this.indices = indices;
	}
	
	public int getFlags() {
		return flags;
	}
	
	public BitSet getIndices() {
		return indices;
	}
}
