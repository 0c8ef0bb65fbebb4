/*
 * Drives a javac task, with a custom compiler adapter class, inside a private Ant project, and
 * reports progress through BuildEventForwarder to the caller's BuildListener. The constructor
 * creates the project and task, and can delete earlier coverage files. The setters only store
 * options. compile copies those options into project properties and javac settings, but runs
 * nothing. start then executes the configured task on a worker thread, and stop interrupts that
 * thread. So compile must come before start. Because the same project and task are reused,
 * settings left out of a later compile call keep their earlier values.
 */
package com.norralio.tools.clover.builder;

import org.apache.tools.ant.BuildException;
import org.apache.tools.ant.Project;
import org.apache.tools.ant.taskdefs.Javac;
import org.apache.tools.ant.types.Path;

import java.io.File;
import java.io.FilenameFilter;

public class CloverBuilder {

    /**
     * Stays null if the task cannot be created; compile checks initError first so it never reaches
     * a null task.
     */
    private Javac javacTask = null;
    private String initError;

    private boolean fork = true;
    /**
     * 0 means no memory limit is passed to javac, and the limit is only applied when forking.
     */
    private int maxMemory = 0;
    private boolean java14 = true;
    private boolean debug = true;
    private boolean optimize = false;
    private boolean useDefaultExcludes = true;

    private String includes;
    private String excludes;
    private String useClassIncludes;
    private String useClassExcludes;
    private boolean preserve = false;
    private boolean intervalFlush = false;
    private int flushInterval = 0;
    /**
     * The empty default means compile sets no clover.tmpdir property.
     */
    private String tmpDir = "";

    private Project project;
    private boolean cleanBefore = false;
    /**
     * Read and written only while holding this object's monitor, including by the worker when it
     * finishes.
     */
    private boolean running = false;
    private Thread worker;

    /**
     * Init failures are not thrown. The message of the last BuildException is kept in initError,
     * and javacTask can stay null; compile then throws with that message.
     */
    public CloverBuilder(BuildListener listener, String initString, File baseDir, boolean clean) {
        super();

        project = new Project();
        // Registered before init so that events fired while the project initialises also reach the
        // listener.
        project.addBuildListener(new BuildEventForwarder(this, listener));

        this.cleanBefore = clean;

        try {
            project.init();
            project.setBaseDir(baseDir);
        }
        catch (BuildException e) {
            this.initError = e.getMessage();
        }

        try {
            javacTask = (Javac) project.createTask("javac");
            if (javacTask == null) {
                // A null task is turned into a BuildException so the catch below records it like
                // any other creation failure.
                throw new BuildException("Unable to create javac task");
            }
        }
        catch (BuildException e) {
            this.initError = e.getMessage();
        }

        // The init string reaches the compile through this project property. It is set even when
        // init failed.
        project.setProperty("clover.initstring", initString);
        
        // Cleaning runs only if the init string names an existing file. It deletes every regular
        // file in that file's directory whose name starts with that file's name. For example,
        // /tmp/cov.db removes cov.db and cov.db123 but not a subdirectory called cov.dbx.
        if (clean) {
            File f = new File(initString);
            if (f.exists()) {
                File dir = f.getParentFile();
                if (dir != null && dir.exists() && dir.isDirectory()) {
                    String name = f.getName();
                    String[] dirContents = dir.list(new FilenameFilter() {
                        // The name is copied into a field because accept's own parameter, also
                        // called name, hides the outer variable.
                        private final String prefix = name;

                        public boolean accept(File dir, String name) {
                            return name.startsWith(prefix);
                        }
                    });
                    // File.list returns null when the directory cannot be read, and in that case
                    // nothing is deleted.
                    if (dirContents != null && dirContents.length > 0) {
                        for (int i = 0; i < dirContents.length; i++) {
                            File tmp = new File(dir, dirContents[i]);
                            if (tmp.exists() && !tmp.isDirectory()) {
                                tmp.delete();
                            }
                        }
                    }
                }
            }
        }
    }

    public void compile(File[] sources, File[] sourcesChecked, File dest, String classpath) throws Exception {
        // Reports the stored init failure before any use of javacTask, which may be null.
        if (initError != null) {
            throw new Exception(initError);
        }

        // A null or blank value leaves the property as it was, so a value from an earlier compile
        // call stays on the project.
        if (includes != null && includes.trim().length() > 0) {
            project.setProperty("clover.includes", includes);
        }

        if (excludes != null && excludes.trim().length() > 0) {
            project.setProperty("clover.excludes", excludes);
        }

        if (useClassIncludes != null && useClassIncludes.trim().length() > 0) {
            project.setProperty("clover.useclass.includes", useClassIncludes);
        }

        if (useClassExcludes != null && useClassExcludes.trim().length() > 0) {
            project.setProperty("clover.useclass.excludes", useClassExcludes);
        }

        if (preserve) {
            project.setProperty("clover.preserve", "true");
        }

        if (intervalFlush) {
            project.setProperty("clover.flushpolicy", "interval");
            // The interval is written as a decimal string; for example, 500 becomes "500".
            project.setProperty("clover.flushpolicy.interval", "" + flushInterval);
        }

        if (tmpDir != null && tmpDir.trim().length() > 0) {
            project.setProperty("clover.tmpdir", tmpDir);
        }

        javacTask.setCompiler("com.norralio.tools.clover.ant.CloverCompilerAdapter");

        // When java14 is false the source level is not reset, so a "1.4" set by an earlier call
        // stays on the task.
        if (java14) {
            javacTask.setSource("1.4");
        }

        javacTask.setFork(this.fork);

        // For example, a maxMemory of 256 becomes "256m". Without fork the value is ignored.
        if (fork && maxMemory > 0) {
            javacTask.setMemoryMaximumSize(maxMemory + "m");
        }

        // Optimising also turns off warnings. Clearing optimize later does not undo either setting
        // on the reused task.
        if (optimize) {
            javacTask.setOptimize(true);
            javacTask.setNowarn(true);
        }

        javacTask.setDebug(debug);
        javacTask.setDestdir(dest);
        // The classpath string is parsed by Ant Path, so it may list several entries separated by
        // the platform path separator.
        javacTask.setClasspath(new Path(project, classpath));

        javacTask.setDefaultexcludes(useDefaultExcludes);

        javacTask.setIncludes("**/*.java");

        // sources itself must not be null, unlike sourcesChecked. Null elements are skipped.
        for (int i = 0; i < sources.length; i++) {
            if (sources[i] != null) {
                javacTask.setSrcdir(new Path(project, sources[i].getAbsolutePath()));
            }
        }

        if (sourcesChecked != null) {
            for (int i = 0; i < sourcesChecked.length; i++) {
                if (sourcesChecked[i] != null) {
                    javacTask.createExclude().setName(sourcesChecked[i].getAbsolutePath()
                        + (sourcesChecked[i].isDirectory() ? "/**" : ""));
                }
            }
        }
    }

    /**
     * Synchronized with stop, so a second start while running does nothing. A RuntimeException
     * from the task does not reach the caller: the listener gets it with the end of the build.
     */
    public synchronized void start() {
        if (!running) {
            running = true;
            worker = new Thread(new Runnable() {
                public void run() {
                    Throwable failure = null;
                    // Build events are fired on the worker thread, so listener callbacks arrive
                    // off the caller's thread.
                    project.fireBuildStarted();
                    try {
                        javacTask.execute();
                    }
                    catch (RuntimeException re) {
                        failure = re;
                    }
                    // A null failure means the task completed without a RuntimeException.
                    project.fireBuildFinished(failure);
                    // running is cleared under the same lock that start and stop use, so they see
                    // the change.
                    synchronized (CloverBuilder.this) {
                        running = false;
                    }
                }
            });
            worker.start();
        }
    }

    /**
     * Acts only while running; afterwards start may launch the task again. Ant has no way to stop
     * a task, so the worker thread is interrupted.
     */
    public synchronized void stop() {
        if (running) {
            // running is cleared at once, before the worker thread has necessarily ended.
            worker.interrupt();
            running = false;
        }
    }

    public void setFork(boolean b) {
        fork = b;
    }

    public void setMaxMemory(int i) {
        maxMemory = i;
    }

    public void setJava14(boolean b) {
        java14 = b;
    }

    public void setDebug(boolean b) {
        debug = b;
    }

    public void setOptimize(boolean b) {
        optimize = b;
    }

    public void setUseDefaultExcludes(boolean b) {
        useDefaultExcludes = b;
    }

    public void setIncludes(String in) {
        includes = in;
    }

    public void setExcludes(String ex) {
        excludes = ex;
    }

    public void setUseClassIncludes(String in) {
        useClassIncludes = in;
    }

    public void setUseClassExcludes(String ex) {
        useClassExcludes = ex;
    }

    public void setPreserve(boolean b) {
        preserve = b;
    }

    public void setFlushInterval(int i) {
        // Setting any interval also turns interval flushing on, and no setter here turns it off
        // again.
        intervalFlush = true;
        flushInterval = i;
    }

    public void setTmpDir(String dir) {
        tmpDir = dir;
    }

    public void setCleanBefore(boolean b) {
        cleanBefore = b;
    }
}
