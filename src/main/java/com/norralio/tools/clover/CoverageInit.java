package com.norralio.tools.clover;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * Loads the license and applies it to {@link BuildOptions}.
 *
 */
public class CoverageInit {

    /**
     * Default implementation of the LicenseLoader interface.
     */
    public static final class DefaultLicenseLoader implements LicenseLoader {
        public SourceRecord load(ConsoleLog log) {
            InputStream input = null;
            SourceRecord record = null;
            try {
                input = new ByteArrayInputStream(EmbeddedData.getData());
                record = LicenseReader.read(input);
            } catch (Exception e) {
                // An unreadable licence (an empty key divides by zero) is refused like a bad one.
                e.printStackTrace();
                log.error("Invalid license.", e);
            } finally {
                if (input != null) {
                    try {
                        input.close();
                    } catch (IOException e) {}
                }
            }

            return record;
        }
    }

    private static LicenseLoader loader = new DefaultLicenseLoader();

    /**
     * Loads the license and applies it to {@link BuildOptions}. Throws a
     * RuntimeException if the license is missing or rejected.
     */
    public final static void init(ConsoleLog log) {
        init(log, true);
    }

    /**
     * Loads the license and applies it to {@link BuildOptions}. If the param
     * "shouldThrow" is set, throws a RuntimeException if the license is
     * missing or rejected.
     */
    public final static void init(ConsoleLog log, boolean shouldThrow) {
        log.info("Clover Version 1.2.4_02, built on January 26 2004");
        log.info("loaded from: " + BuildInfo.locateJar());
        SourceRecord record = loader.load(log);

        if (record == null) {

            BuildOptions.enabled = true;
            BuildOptions.verboseMode = true;
            BuildOptions.startTime = 0;
            BuildOptions.version = "Invalid License.";
            BuildOptions.classpath = " Please visit http://www.vendor.example/clover to obtain a valid license.";

            if (shouldThrow) {
                throw new RuntimeException("Invalid License");
            } else {
                return;
            }
        }

        if (record.hasLastHit() && record.isLastHitAfter(System.currentTimeMillis())) {
            if (shouldThrow) {
                throw new RuntimeException(record.getFile());
            } else {
                BuildOptions.enabled = true;
            }
        }
        BuildOptions.buildDir = record.getName();
        BuildOptions.outputDir = record.getPattern();
        BuildOptions.sourceDir = record.getPath();
        BuildOptions.debugMode = record.isEnabled();
        BuildOptions.classpath = record.getOwner();
        BuildOptions.cacheDir = record.getType();
        BuildOptions.licenseFile = record.getScope();

        BuildOptions.verboseMode = record.isHitAfter(System.currentTimeMillis());

        replaceDaysLeft(record.daysSince(System.currentTimeMillis()));
        BuildOptions.startTime = BuildOptions.enabled ? 0 : record.getFlags();

        if (! BuildOptions.verboseMode) {

            log.info(com.norralio.tools.clover.util.format.TextFormatter.format(BuildOptions.sourceDir));
            log.info(com.norralio.tools.clover.util.format.TextFormatter.format(BuildOptions.cacheDir));

        } else {

            log.info(com.norralio.tools.clover.util.format.TextFormatter.format(BuildOptions.sourceDir));
            log.info(com.norralio.tools.clover.util.format.TextFormatter.format(BuildOptions.licenseFile));
            log.info(com.norralio.tools.clover.util.format.TextFormatter.format(BuildOptions.classpath));

        }
    }

    /**
     * Ensures this copy of Clover is licensed to use the argument feature.
     *
     * @param desiredFeatures a mask of the features this copy of Clover must
     *                        be licensed for.
     */
    public static void requireFeature(long desiredFeatures) {
        if (!isLicensed(desiredFeatures)) {
            throw new RuntimeException("Sorry, you are not licensed to use the requested feature.");
        }
    }

    /**
     * @param desiredFeatures a mask of the features this copy of Clover must
     *                        be licensed for.
     */
    public static boolean isLicensed(long desiredFeatures) {
        return (((long) BuildOptions.startTime & desiredFeatures) != 0);
    }

    /**
     * @throws IllegalArgumentException if <code>loader</code> is
     *         <code>null</code>.
     */
    public static void setLoader(LicenseLoader loader) {
        if (loader == null) {
            throw new IllegalArgumentException(
                "CloverStartup does not support a 'null' LicenseLoader.");
        }
        CoverageInit.loader = loader;
    }

    /**
     * Replaces each case-insensitive "$daysleft" in
     * {@link BuildOptions#cacheDir} with the given count, clamped at zero.
     * @param  daysLeft         days left
     */
    private static void replaceDaysLeft(long daysLeft) {
        if (daysLeft < 0) {
            daysLeft = 0l;
        }

        // This is a simple substitute algorithm
        String find = "$daysleft";
        StringBuffer result = new StringBuffer();
        for (int i = 0, n = BuildOptions.cacheDir.length(); i < n; /* ++ in body */) {
            char a1 = BuildOptions.cacheDir.charAt(i);
            if (a1 == '$' && BuildOptions.cacheDir.substring(i).toLowerCase().startsWith(find)) {
                result.append(daysLeft + "");
                i = i + find.length();
            } else {
                result.append(a1);
                i++;
            }
        }
        BuildOptions.cacheDir = result.toString();
    }

    public interface LicenseLoader {
        SourceRecord load(ConsoleLog log);
    }

}
