/*
 * Holds build constants and static licensing fields that start unset, with empty strings, a null
 * server URL and licensed false until other code assigns them.
 */
package com.norralio.tools.clover;

public class VersionInfo {
    public static final String VERSION = "1.1";
    public static final String PROJECT_URL = "http://www.vendor.example/";

    public static final String RELEASE_DATE = "March 21 2003";

    public static final String BUILD_ID = "build-9";

    public static String registeredTo = "";
    public static String licensee = "";
    public static String licenseKey = "";
    public static String serverUrl;

    public static boolean licensed = false;
}
