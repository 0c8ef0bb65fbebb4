/*
 * Drives CloverTask directly, without a build file, against a fresh Ant Project whose base
 * directory is a temporary folder, then reads back the properties and references it set. The
 * checks cover the published compiler adapter and clover.* settings, an init string whose
 * directory is missing, the disabled case and a missing init string. The last test runs a real
 * Javac after the task to show that the build.compiler property routes compilation through the
 * adapter.
 */
package com.norralio.tools.clover.tasks;

import com.norralio.tools.clover.ant.CloverCompilerAdapter;

import java.io.File;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.nio.file.Files;

import org.apache.tools.ant.BuildException;
import org.apache.tools.ant.Project;
import org.apache.tools.ant.taskdefs.Javac;
import org.apache.tools.ant.types.Path;
import org.apache.tools.ant.types.PatternSet;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

/**
 * <clover-setup> publishes its settings for the compiler adapter, and an ordinary <javac> then
 * runs through the adapter up to the licence check.
 */
public class CloverTaskTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    private Project project;
    private CloverTask task;

    @Before
    public void setUp() {
        // A new Project per test matters because Ant properties cannot be overwritten once set; a
        // shared one would keep the first test's values.
        project = new Project();
        project.init();
        // Relative init strings are resolved against this base directory.
        project.setBaseDir(tmp.getRoot());
        task = new CloverTask();
        task.setProject(project);
    }

    @Test
    public void publishesSettingsAndAdapter() throws Exception {
        // The build folder must exist for the init string to be made absolute: "build/clover.db"
        // becomes <tmp root>/build/clover.db, while initStringStaysRelativeWithoutItsDirectory
        // shows that a missing folder leaves it as written.
        tmp.newFolder("build");
        task.setInitString("build/clover.db");
        task.setCloverCompiler("extJavac");
        CloverTask.FlushPolicy policy = new CloverTask.FlushPolicy();
        policy.setValue("interval");
        task.setFlushPolicy(policy);
        PatternSet files = new PatternSet();
        files.setIncludes("**/Foo*.java");
        files.setExcludes("**/FooTest.java");
        task.addFiles(files);
        task.execute();

        assertEquals(CloverCompilerAdapter.class.getName(), project.getProperty("build.compiler"));
        assertEquals("true", project.getProperty("clover.enable"));
        assertEquals(new File(tmp.getRoot(), "build/clover.db").getAbsolutePath(),
            project.getProperty("clover.initstring"));
        assertEquals("extJavac", project.getProperty("clover.compiler"));
        assertEquals("false", project.getProperty("clover.preserve"));
        assertEquals("interval", project.getProperty("clover.flushpolicy"));
        // no flushInterval: the adapter falls back to directed flushing on 0
        assertEquals("0", project.getProperty("clover.flushpolicy.interval"));
        // The reference is the very PatternSet passed in; with only addFiles called,
        // clover.useclass.files stays unset.
        assertSame(files, project.getReference("clover.files"));
        assertNull(project.getReference("clover.useclass.files"));
    }

    @Test
    public void initStringStaysRelativeWithoutItsDirectory() {
        task.setInitString("missing/clover.db");
        task.execute();
        assertEquals("missing/clover.db", project.getProperty("clover.initstring"));
        // With no flush policy set, clover.flushpolicy is not published at all.
        assertNull(project.getProperty("clover.flushpolicy"));
    }

    @Test
    public void disabledPublishesOnlyEnable() {
        task.setEnabled(false);
        task.execute();
        assertEquals("false", project.getProperty("clover.enable"));
        // build.compiler stays unset, so <javac> keeps Ant's usual compiler.
        assertNull(project.getProperty("build.compiler"));
        assertNull(project.getProperty("clover.initstring"));
    }

    @Test(expected = BuildException.class)
    public void initStringIsRequired() {
        task.execute();
    }

    @Test
    public void javacRunsThroughAdapterToLicenceCheck() throws Exception {
        File src = tmp.newFolder("src");
        Files.write(new File(src, "A.java").toPath(), "class A {}\n".getBytes("UTF-8"));
        task.setInitString(new File(tmp.getRoot(), "clover.db").getPath());
        task.execute();
        Javac javac = new Javac();
        javac.setProject(project);
        javac.setSrcdir(new Path(project, src.getPath()));
        javac.setDestdir(tmp.newFolder("classes"));
        javac.setIncludeantruntime(false);
        try {
            javac.execute();
            fail("the licence check let the compile through");
        } catch (RuntimeException e) {
            StringWriter trace = new StringWriter();
            e.printStackTrace(new PrintWriter(trace));
            assertTrue(trace.toString(), trace.toString().indexOf("CoverageInit.init") > 0);
            assertTrue(trace.toString(), trace.toString().indexOf("CloverCompilerAdapter.setJavac") > 0);
        }
    }
}
