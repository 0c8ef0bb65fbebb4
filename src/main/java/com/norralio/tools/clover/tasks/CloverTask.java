package com.norralio.tools.clover.tasks;

import java.io.File;

import org.apache.tools.ant.BuildException;
import org.apache.tools.ant.Task;
import org.apache.tools.ant.types.EnumeratedAttribute;
import org.apache.tools.ant.types.PatternSet;

/**
 * an Ant task to control the clover compiler execution.
 */
public class CloverTask extends Task {
    /** The compiler property which should be set after execution. */
    public static final String COMPILER_PROPERTY = "build.compiler";
    
    /** The name of the required adapter. */
    public static final String COMPILER_ADAPTER =
        (CloverTask.adapterClass == null ?
        (CloverTask.adapterClass =
            loadClass("com.norralio.tools.clover.ant.CloverCompilerAdapter")) : CloverTask.adapterClass).getName();
    

    private boolean enabled = true;
    private String initString;
    private String cloverCompiler;
    private boolean preserve;
    private File tmpDir;
    private PatternSet files;
    private PatternSet useClassFiles;
    private CloverTask.FlushPolicy flushPolicy;
    private int flushInterval;
    
    /**
     * Whether to enable/disable instrumentation all together, default value is true
     */
    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }
    
    /**
     * Compiler task to use for compiling with clover instrumentation.
     */
    public void setCloverCompiler(String compilerTask) {
        this.cloverCompiler = compilerTask;
    }
    
    /**
     * Whether the clover compiler adapter should preserve its intermediate files.
     */
    public void setPreserve(boolean preserve) {
        this.preserve = preserve;
    }
    
    /**
     * Sets the location where temporary files will be created.
     */
    public void setTmpDir(File tmpDir) {
        this.tmpDir = tmpDir;
    }

    /**
     * Sets the flush policy to use for the daemon.
     */
    public void setFlushPolicy(FlushPolicy flushPolicy) {
        this.flushPolicy = flushPolicy;
    }

    /**
     * Sets the flush interval to use for "interval" flushing.
     */
    public void setFlushInterval(int flushInterval) {
        this.flushInterval = flushInterval;
    }
    

    /**
     * Publishes the clover configuration as project properties and references.
     */
    public void execute() {
        // When disabled, only clover.enable=false is published. No init string is required and no
        // compiler adapter is installed.
        if (!this.enabled) {
            getProject().setProperty("clover.enable", "false");
            return;
        }
        getProject().setProperty("clover.enable", "true");
        
        // the task is useless without an initstring
        if (initString == null) {
            throw new BuildException("You must specify the location of the " +
            "clover database with the \"initString\" attribute");
        }

        String initstring = initString;
        // A relative init string resolves against the project base directory. It becomes absolute
        // only if its parent directory exists; e.g. "build/clover.db" with an existing "build"
        // directory. Otherwise the string is published unchanged.
        File initFile = getProject().resolveFile(initString);
        File parent = initFile.getParentFile();
        if (parent != null && parent.exists()) {
            initstring =  initFile.getAbsolutePath();
        }

        // install the clover compiler adapter
        getProject().setProperty(COMPILER_PROPERTY, COMPILER_ADAPTER);

        // required property
        getProject().setProperty("clover.initstring", initstring);
        
        // optional compiler property
        if (cloverCompiler != null) {
            getProject().setProperty("clover.compiler", cloverCompiler);
        }
        
        // Always published, as "false" unless preserve was set.
        getProject().setProperty("clover.preserve",
            preserve ? "true" : "false");

        // optional configurations
        if (tmpDir != null) {
            getProject().setProperty("clover.tmpdir", tmpDir.getAbsolutePath());
        }
        if (flushPolicy != null) {
            // The interval is published only together with a policy, and it is 0 when no
            // flushInterval attribute was given.
            getProject().setProperty("clover.flushpolicy",
                flushPolicy.getValue());
            getProject().setProperty("clover.flushpolicy.interval",
                Integer.toString(flushInterval));
        }

        if (files != null) {
            // Each reference is registered only when its nested element was given.
            getProject().addReference("clover.files", files);
        }
        
        if (useClassFiles != null) {
            getProject().addReference("clover.useclass.files", useClassFiles);
        }
        
    }
    
    /** The location of the coverage database. */
    public void setInitString(String initString) {
        this.initString = initString;
    }
    
    /** A patternset of files to include in the instrumentation set. */
    public void addFiles(PatternSet patternSet) {
        // A later files element replaces an earlier one rather than adding to it.
        this.files = patternSet;
    }
    
    /**
     * A pattern set of files registered as the "clover.useclass.files" reference.
     */
    public void addUseClass(PatternSet patternSet) {
        this.useClassFiles = patternSet;
    }
    
    /**
     * Wraps ClassNotFoundException in an Error because the caller is a static field initializer,
     * which cannot throw checked exceptions. A missing adapter therefore fails class
     * initialization of CloverTask.
     */
    static Class loadClass(String name) {
        try {
            return Class.forName(name);
        } catch (ClassNotFoundException e) {
            throw new NoClassDefFoundError(e.getMessage());
        }
    }   
    /**
     * How to flush coverage data to the database.
     */
    public static class FlushPolicy extends EnumeratedAttribute {
        private static final String[] VALUES = new String[] {"directed", "interval"};
        
        /**
         * Gets the list of policies. There are 2 types
         *  - directed
         *  - interval 
         *  
         * @return the list of policies
         */
        public String[] getValues() {
            return VALUES;
        }
    }
    /**
     * Cache for the adapter class used by COMPILER_ADAPTER. It has no initializer of its own, so
     * the value stored during COMPILER_ADAPTER's initialization is not overwritten later.
     */
    static Class adapterClass;
}
