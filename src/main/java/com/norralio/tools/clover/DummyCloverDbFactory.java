/*
 * Hands out a new dummy registry, recorder or browser on each call, ignoring the string argument,
 * so nothing is read or recorded.
 */
package com.norralio.tools.clover;

public class DummyCloverDbFactory implements AbstractCloverDbFactory {
	public CoverageRegistry createRegistry(final String aStr) {
		return new DummyCoverageRegistryImpl();
	}

	public CoverageRecorder createRecorder(final String aStr) {
		return new DummyCoverageRecorderImpl();
	}

	public CoverageBrowser createBrowser(final String aStr) {
		return new DummyCoverageBrowserImpl();
	}
}
