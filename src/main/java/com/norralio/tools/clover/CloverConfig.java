/*
 * Holds configuration property names as string constants. Each is built from the shared "clover."
 * prefix, so changing PREFIX renames every property at once; the two bare keys at the end carry no
 * prefix.
 */
package com.norralio.tools.clover;

public class CloverConfig {
    public static final String PREFIX = "clover.";
    public static final String TMPDIR_PROPERTY = PREFIX + "tmpdir";
    public static final String ENABLE_PROPERTY = PREFIX + "enable";
    public static final String INIT_STRING_PROPERTY = PREFIX + "initstring";
    public static final String INIT_STRING_BASEDIR_PROPERTY = PREFIX + "initstring.basedir";
    public static final String PRESERVE_PROPERTY = PREFIX + "preserve";
    public static final String FLUSH_POLICY_PROPERTY = PREFIX + "flushpolicy";
    /**
     * Built on the flush-policy name rather than on PREFIX directly, so the value is
     * "clover.flushpolicy.interval".
     */
    public static final String FLUSH_INTERVAL_PROPERTY = FLUSH_POLICY_PROPERTY + ".interval";
    public static final String COMPILER_PROPERTY = PREFIX + "compiler";

    public static final String INCLUDES_PROPERTY = PREFIX + "includes";
    public static final String EXCLUDES_PROPERTY = PREFIX + "excludes";
    public static final String FILES_PROPERTY = PREFIX + "files";
    public static final String USECLASS_INCLUDES_PROPERTY = PREFIX + "useclass.includes";
    public static final String USECLASS_EXCLUDES_PROPERTY = PREFIX + "useclass.excludes";
    public static final String USECLASS_FILES_PROPERTY = PREFIX + "useclass.files";
    public static final String USECLASS_FILESETS_PROPERTY = PREFIX + "useclass.filesets";
    public static final String FILESETS_PROPERTY = PREFIX + "filesets";

    /**
     * These two keys are plain strings without PREFIX, unlike every constant above.
     */
    public static final String INSTR_ROOT_KEY = "INSTR_ROOT";
    public static final String TMPDIR_ROOT_KEY = "TMPDIR_ROOT";
}
