package com.norralio.tools.clover;

/**
 * Holds the property keys.
 */
public class PropertyNames {

    public static final String PREFIX = "clover.";

    public static final String TMPDIR_PROPERTY =      PREFIX + "tmpdir";
    public static final String ENABLE_PROPERTY =      PREFIX + "enable";
    public static final String INITSTRING_PROPERTY =  PREFIX + "initstring";
    public static final String PRESERVE_PROPERTY =    PREFIX + "preserve";
    public static final String FLUSHPOLICY_PROPERTY =        PREFIX + "flushpolicy";
    public static final String FLUSHINTERVAL_PROPERTY =      PREFIX + "flushpolicy.interval";

    public static final String COMPILER_PROPERTY =  PREFIX + "compiler";

    public static final String INCLUDES_PROPERTY =    PREFIX + "includes";
    public static final String EXCLUDES_PROPERTY =    PREFIX + "excludes";
    public static final String FILES_PROPERTY =       PREFIX + "files";

    public static final String USECLASS_INCLUDES_PROPERTY =   PREFIX + "useclass.includes";
    public static final String USECLASS_EXCLUDES_PROPERTY =   PREFIX + "useclass.excludes";
    public static final String USECLASS_FILES_PROPERTY =      PREFIX + "useclass.files";
    public static final String USECLASS_FILESETS_PROPERTY =   PREFIX + "useclass.filesets";

    public static final String FILESETS_PROPERTY =    PREFIX + "filesets";
}
