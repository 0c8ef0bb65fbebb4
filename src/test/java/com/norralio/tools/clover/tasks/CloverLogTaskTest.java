/*
 * Runs the clover-log Ant task against one database built once for the whole class and checks the
 * INFO text it prints. buildDatabase records the structure, then the hits, and flushes them. run
 * builds a fresh Ant project for each call, captures INFO messages line by line, and sets the
 * level, filter and package only when they are given. The tests cover each report level, the
 * package restriction, the "if" filter and the errors for a missing or unreadable database.
 */
package com.norralio.tools.clover.tasks;

import com.norralio.tools.clover.CoverageDatabase;
import com.norralio.tools.clover.CoverageDb;
import com.norralio.tools.clover.CoverageDbLoader;
import com.norralio.tools.clover.CoverageRecorder;

import java.io.File;
import java.io.FileWriter;

import org.apache.tools.ant.BuildEvent;
import org.apache.tools.ant.BuildException;
import org.apache.tools.ant.BuildListener;
import org.apache.tools.ant.Project;
import org.apache.tools.ant.types.EnumeratedAttribute;
import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

/**
 * Runs <clover-log> on a database of two files: com.acme.Foo (methods on lines 2 and 6, the
 * second never entered; statements on lines 3, 4, 7, 8, the last two never executed, line 4
 * inside an if; an if on line 3 seen true only) and com.other.Bar (all covered).
 */
public class CloverLogTaskTest {

    /**
     * A class-level folder, because the database is built once in a static method and shared by
     * every test.
     */
    @ClassRule
    public static TemporaryFolder tmp = new TemporaryFolder();

    private static String db;

    @BeforeClass
    public static void buildDatabase() throws Exception {
        db = new File(tmp.getRoot(), "clover.db").getAbsolutePath();
        CoverageDb cdb = CoverageDbLoader.openDefaultDb(db);
        int foo = cdb.registerFile(source("Foo.java"));
        int cls = cdb.addClass(foo, 1, "com.acme", "Foo", false, 1);
        int m1 = cdb.addMethod(foo, cls, 8, 2);
        cdb.addMethod(foo, cls, 8, 6);
        int s1 = cdb.addStatement(foo, cls, 8, 5, 3);
        // The statement and conditional registered with 0x108 instead of 8 are the elements the
        // "if" filter removes in filterLeavesOutBlocks.
        int s2 = cdb.addStatement(foo, cls, 0x108, 9, 4);
        cdb.addStatement(foo, cls, 8, 5, 7);
        cdb.addStatement(foo, cls, 8, 5, 8);
        int c1 = cdb.addConditional(foo, cls, 0x108, 3, 9, true);
        cdb.setFileLoc(foo, 10);
        int bar = cdb.registerFile(source("Bar.java"));
        cls = cdb.addClass(bar, 1, "com.other", "Bar", false, 1);
        int m3 = cdb.addMethod(bar, cls, 8, 2);
        int s5 = cdb.addStatement(bar, cls, 8, 5, 3);
        cdb.setFileLoc(bar, 5);
        cdb.save();

        CoverageRecorder r = CoverageDatabase.getRecorder(db.toCharArray(), cdb.getStartTime());
        r.methodHits[m1] = 2;
        r.methodHits[m3] = 1;
        r.stmtHits[s1] = 2;
        r.stmtHits[s2] = 1;
        r.stmtHits[s5] = 1;
        r.condTrueHits[c1] = 2;
        r.flush();
    }

    /**
     * Every registered file gets the same one-line text; it only needs to exist.
     */
    private static File source(String name) throws Exception {
        File f = new File(tmp.getRoot(), name);
        FileWriter w = new FileWriter(f);
        w.write("class X {}\n");
        w.close();
        return f;
    }

    /**
     * A null argument leaves that setting unset, so the task's defaults apply.
     */
    private static String run(String level, String filter, String pkg, String initString) {
        Project project = new Project();
        project.init();
        if (initString != null) {
            project.setProperty("clover.initstring", initString);
        }
        final StringBuffer out = new StringBuffer();
        project.addBuildListener(new BuildListener() {
            public void messageLogged(BuildEvent e) {
                // Only INFO-priority messages are kept, each followed by a newline, which the
                // assertions rely on.
                if (e.getPriority() == Project.MSG_INFO) {
                    out.append(e.getMessage()).append('\n');
                }
            }
            public void buildStarted(BuildEvent e) {}
            public void buildFinished(BuildEvent e) {}
            public void targetStarted(BuildEvent e) {}
            public void targetFinished(BuildEvent e) {}
            public void taskStarted(BuildEvent e) {}
            public void taskFinished(BuildEvent e) {}
        });
        CloverLogTask task = new CloverLogTask();
        task.setProject(project);
        task.setTaskName("clover-log");
        if (level != null) {
            // The level string is turned into the task's enumerated type. A value that is not one
            // of its choices fails here, before the task runs.
            task.setLevel((CloverLogTask.Level) EnumeratedAttribute.getInstance(CloverLogTask.Level.class, level));
        }
        if (filter != null) {
            task.setFilter(filter);
        }
        if (pkg != null) {
            CloverLogTask.Package p = new CloverLogTask.Package();
            p.setName(pkg);
            task.addPackage(p);
        }
        task.execute();
        return out.toString();
    }

    @Test
    public void printsFiguresAtEachLevel() {
        // Default level: 3+2+1 covered out of 5+3+2 elements gives 6 of 10, shown as 60.0%, with
        // no per-class lines.
        String summary = run(null, null, null, db);
        assertTrue(summary, summary.contains("Statements: 3 of 5 covered\n"));
        assertTrue(summary, summary.contains("Methods: 2 of 3 covered\n"));
        assertTrue(summary, summary.contains("Conditionals: 1 of 2 covered\n"));
        assertTrue(summary, summary.contains("Total: 60.0%\n"));
        assertFalse(summary, summary.contains("Class"));

        String classes = run("class", null, null, db);
        // Foo has methods 1/2, statements 2/4 and condition outcomes 1/2, which gives 4 of 8, or
        // 50.0%. Classes are indented two spaces under their package.
        assertTrue(classes, classes.contains("Package com.acme: 50.0%\n  Class Foo: 50.0%\n"));
        assertTrue(classes, classes.contains("Package com.other: 100.0%\n  Class Bar: 100.0%\n"));
        assertFalse(classes, classes.contains("Line "));

        String methods = run("method", null, null, db);
        // The method level lists each unentered method under its file name, indented four spaces,
        // and lists no statements.
        assertTrue(methods, methods.contains("Foo.java:\n    Line 6: method not entered.\nPackage com.other"));
        assertFalse(methods, methods.contains("statement not executed"));

        String stmts = run("statement", null, null, db);
        // The statement level adds unexecuted statements, interleaved with methods in line order.
        assertTrue(stmts, stmts.contains("    Line 6: method not entered.\n    Line 7: statement not executed.\n"
                + "    Line 8: statement not executed.\n"));
        assertTrue(stmts, stmts.endsWith("Total: 60.0%\n"));
    }

    @Test
    public void packageRestrictsReportAndTotals() {
        // The package restriction applies to the totals too: only Bar's method and statement
        // remain, 2 of 2.
        String out = run("class", null, "com.other", db);
        assertFalse(out, out.contains("Foo"));
        assertTrue(out, out.contains("Class Bar: 100.0%"));
        assertTrue(out, out.contains("Statements: 1 of 1 covered\n"));
        assertTrue(out, out.contains("Total: 100.0%\n"));
    }

    @Test
    public void filterLeavesOutBlocks() {
        String out = run("class", "if", null, db);
        // Without the if elements Foo has methods 1/2 and statements 1/3, which gives 2 of 5, or
        // 40.0%. The total is 2/3 methods plus 2/4 statements, 4 of 7, which shows as 57.1%.
        assertTrue(out, out.contains("Class Foo: 40.0%\n"));
        assertTrue(out, out.contains("Statements: 2 of 4 covered\n"));
        assertTrue(out, out.contains("Conditionals: 0 of 0 covered\n"));
        assertTrue(out, out.contains("Total: 57.1%\n"));
    }

    @Test
    public void refusesWithoutDatabase() {
        // With no clover.initstring property the task refuses to run.
        try {
            run(null, null, null, null);
            fail();
        } catch (BuildException e) {
            assertTrue(e.getMessage(), e.getMessage().startsWith("You must set the clover initString"));
        }
        try {
            // A path to a file that was never created is refused with a read error.
            run(null, null, null, new File(tmp.getRoot(), "none.db").getPath());
            fail();
        } catch (BuildException e) {
            assertEquals("Unable to read Clover coverage database", e.getMessage());
        }
    }
}
