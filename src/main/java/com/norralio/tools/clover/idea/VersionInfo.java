/*
 * Fixed plugin version and build labels, logged by CloverPluginStub when it starts.
 */
package com.norralio.tools.clover.idea;

/**
 * Clover plugin version information.
 *
 */
public class VersionInfo {

    public static final String VERSION = "0.5";

    public static final String BUILD_DATE = "June 02 2003";

    public static final String BUILD_TYPE = "build-dev";
}
