/*
 * Holds build settings as public static fields that anyone can change, so every class in the
 * process reads and writes one shared copy, with no locking.
 */
package com.norralio.tools.clover;

public class BuildOptions {
    
    public static boolean verboseMode = false;      

    public static boolean debugMode = false;      

    public static boolean enabled = false;


    public static long startTime = 0;

    /**
     * This and the other String fields stay null until something assigns them.
     */
    public static String buildDir;                     

    public static String outputDir;                             

    public static String sourceDir;                             

    public static String cacheDir;                              

    public static String licenseFile;                           

    public static String classpath;                             

    public static String version;                       
    
}
