package com.norralio.tools.clover;

import java.net.URL;

/**
 * Build-related information
 */
public class BuildInfo {

    /**
     * The main version identifier
     */
    public static final String VERSION = "1.2.4_02";

    /**
     * The vendor website URL
     */
    public static final String URL = "http://www.vendor.example/clover";

    /**
     * The release date
     */
    public static final String RELEASE_DATE = "January 26 2004";

    /**
     * Build number
     */
    public static final String BUILD_NUMBER = "build-482";

    public static String versionSuffix = "";
    public static String buildSuffix = "";
    public static String vendorTag = "";
    public static String statusText = "";


    /**
     * Gets the version
     *
     * @return the version
     */
    public static String getVersion() {
        return VERSION;
    }

    /**
     * Returns the build number.
     *
     * @return the build number
     */
    public static String getBuildNumber() {
        return BUILD_NUMBER;
    }

    /**
     * Locates the good ol' jar, if application has been jarred
     *
     * @return path to the jar
     */
    public static String locateJar() {
        String classfile = BuildInfo.class.getName().replace('.', '/') + ".class";
        URL url = BuildInfo.class.getClassLoader().getResource(classfile);
        if (url != null) {
            String path = url.toString();
            if (path.startsWith("jar:file:")) {
                // Drops "jar:" and everything from "!": "jar:file:/lib/a.jar!/com/..." gives
                // "file:/lib/a.jar".
                return path.substring(4, path.indexOf("!"));
            } else if (path.startsWith("file:")) {
                // For a class directory, returns the URL up to the package path, such as
                // "file:/build/classes/".
                return path.substring(0, path.indexOf(classfile));
            }
        }
        // null when the resource is not found or uses another scheme.
        return null;
    }

}
