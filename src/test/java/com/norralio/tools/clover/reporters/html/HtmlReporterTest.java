/*
 * Tests the HTML coverage reporter against one database that is built once for the whole class.
 * The reporter is reached through its private argument parser rather than main. buildDatabase
 * registers two real source files with their classes, methods, statements and one conditional,
 * saves the database, then records hit counts. write turns an option string into arguments, parses
 * them and writes the pages into a fresh folder, which each test then reads back as text.
 */
package com.norralio.tools.clover.reporters.html;

import com.norralio.tools.clover.CoverageDatabase;
import com.norralio.tools.clover.CoverageDb;
import com.norralio.tools.clover.CoverageDbLoader;
import com.norralio.tools.clover.CoverageRecorder;
import com.norralio.tools.clover.InstrumentationException;
import com.norralio.tools.clover.reporters.BaseReport;
import com.norralio.tools.clover.reporters.PackageReport;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileWriter;
import java.io.PrintStream;
import java.lang.reflect.Method;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

/**
 * Writes HTML reports, starting behind the licence check, from a database of two packages:
 * com.acme.Foo (method a entered twice, its if seen true and false; method never not entered,
 * its statement on line 9 not run) and com.other.Bar (nothing run) plus the empty interface
 * com.other.Empty.
 */
public class HtmlReporterTest {

    /**
     * A class rule, so the database and the source files it refers to last for every test.
     */
    @ClassRule
    public static TemporaryFolder tmp = new TemporaryFolder();

    private static String db;

    @BeforeClass
    public static void buildDatabase() throws Exception {
        db = new File(tmp.getRoot(), "clover.db").getAbsolutePath();
        CoverageDb cdb = CoverageDbLoader.openDefaultDb(db);
        int foo = cdb.registerFile(source("Foo.java", "package com.acme;\npublic class Foo {\n"
            + "    int a(boolean b) {\n        if (b) {\n            return 1;\n        }\n"
            + "        return 2;\n    }\n    void never() { System.out.println(\"x\"); }\n}\n"));
        // The last argument is the line where the class is declared: 2 here, and 7 for the
        // interface Empty.
        int cls = cdb.addClass(foo, 1, "com.acme", "Foo", false, 2);
        int m1 = cdb.addMethod(foo, cls, 8, 3);
        cdb.addMethod(foo, cls, 8, 9);
        int s1 = cdb.addStatement(foo, cls, 8, 9, 4);
        int s2 = cdb.addStatement(foo, cls, 0x108, 13, 5);
        int s3 = cdb.addStatement(foo, cls, 8, 9, 7);
        cdb.addStatement(foo, cls, 8, 20, 9);
        int c1 = cdb.addConditional(foo, cls, 0x108, 4, 13, true);
        cdb.setFileLoc(foo, 10);
        int bar = cdb.registerFile(source("Bar.java", "package com.other;\npublic class Bar {\n"
            + "    void b() {\n        b();\n    }\n}\ninterface Empty {}\n"));
        cls = cdb.addClass(bar, 1, "com.other", "Bar", false, 2);
        cdb.addMethod(bar, cls, 8, 3);
        cdb.addStatement(bar, cls, 8, 9, 4);
        // Empty has no methods or statements, and all-classes.html lists it only when -e is given.
        cdb.addClass(bar, 1, "com.other", "Empty", true, 7);
        cdb.setFileLoc(bar, 7);
        cdb.save();

        // The recorder is opened from the same path and the database's start time. Its hit arrays
        // are indexed by the ids the add calls returned, and ids not set here stay uncovered.
        CoverageRecorder r = CoverageDatabase.getRecorder(db.toCharArray(), cdb.getStartTime());
        r.methodHits[m1] = 2;
        r.stmtHits[s1] = 2;
        r.stmtHits[s2] = 1;
        r.stmtHits[s3] = 1;
        r.condTrueHits[c1] = 1;
        // Both outcomes of the if are hit, so conditionals count as 2 of 2.
        r.condFalseHits[c1] = 1;
        r.flush();
    }

    private static File source(String name, String text) throws Exception {
        File f = new File(tmp.getRoot(), name);
        FileWriter w = new FileWriter(f);
        w.write(text);
        w.close();
        return f;
    }

    /** The report HtmlReporter.main would make of these arguments (main itself starts at the licence check). */
    private static BaseReport parse(String[] args) throws Exception {
        Method m = HtmlReporter.class.getDeclaredMethod("parseArguments", new Class[] {String[].class});
        m.setAccessible(true);
        // The String[] is wrapped in an Object[] so that invoke passes it as the one argument
        // instead of spreading it out as the argument list.
        return (BaseReport) m.invoke(null, new Object[] {args});
    }

    /** Parses "-i db -o dir" plus the given options and writes the report; returns the directory. */
    private static File write(String options) throws Exception {
        File out = tmp.newFolder();
        // Splitting an empty string would give one empty argument, so no options means an empty
        // array.
        String[] opts = options.length() == 0 ? new String[0] : options.split(" ");
        String[] args = new String[opts.length + 4];
        args[0] = "-i";
        args[1] = db;
        args[2] = "-o";
        args[3] = out.getPath();
        // Options follow -i db -o dir; for example, write("-c desc") gives -i db -o dir -c desc.
        System.arraycopy(opts, 0, args, 4, opts.length);
        new HtmlReporter(parse(args)).writeCoveragePages();
        return out;
    }

    private static String read(File dir, String name) throws Exception {
        return new String(Files.readAllBytes(new File(dir, name).toPath()), StandardCharsets.UTF_8);
    }

    @Test
    public void writesTheReportPages() throws Exception {
        File out = write("-t Demo");
        String index = read(out, "index.html");
        assertTrue(index, index.contains("<frame src=\"all-pkgs.html\""));
        assertTrue(index, index.contains("<frame src=\"pkgs-summary.html\""));
        assertTrue(index, index.contains("Coverage Report: Demo"));
        assertTrue(read(out, "style.css").contains(".srcHilight"));
        // A nonzero length shows that the image content was written and not just an empty file
        // created.
        assertTrue(new File(out, "img/trans.gif").length() > 0);

        String pkgs = read(out, "all-pkgs.html");
        assertTrue(pkgs, pkgs.contains("<a href=\"com/acme/pkg-classes.html\" target=\"classListFrame\">com.acme</a>"));
        assertTrue(pkgs, pkgs.contains("<a href=\"com/other/pkg-classes.html\" target=\"classListFrame\">com.other</a>"));

        // project: methods 1 of 3, statements 3 of 5, conditionals 2 of 2: 6 of 10 elements
        String summary = read(out, "pkgs-summary.html");
        assertTrue(summary, summary.contains("<b>Project total</b></td><td>1 / 3</td><td>3 / 5</td><td>2 / 2</td><td class=\"pc\">60.0%</td>"));
        // com.acme has 6 of its 8 elements covered, which is 75.0%. com.other has 0 of 2 and no
        // conditionals, so 0.0%.
        assertTrue(summary, summary.contains("com.acme</a></td><td>1 / 2</td><td>3 / 4</td><td>2 / 2</td><td class=\"pc\">75.0%</td>"));
        assertTrue(summary, summary.contains("com.other</a></td><td>0 / 1</td><td>0 / 1</td><td>0 / 0</td><td class=\"pc\">0.0%</td>"));

        String classes = read(out, "all-classes.html");
        assertTrue(classes, classes.contains("<a href=\"com/acme/Foo.html\" target=\"mainFrame\">Foo</a>"));
        assertTrue(classes, classes.contains("<a href=\"com/other/Bar.html\" target=\"mainFrame\">Bar</a>"));
        assertFalse(classes, classes.contains("Empty"));
        String pkgClasses = read(out, "com/acme/pkg-classes.html");
        assertTrue(pkgClasses, pkgClasses.contains("<a href=\"Foo.html\" target=\"mainFrame\">Foo</a>"));
        assertTrue(read(out, "com/other/pkg-summary.html").contains("<h1>Package com.other</h1>"));

        String src = read(out, "com/acme/Foo.html");
        assertTrue(src, src.contains("<td class=\"lineCountHilight\">3</td><td class=\"lineCountHilight\" title=\"Line 3: method entered 2 times.\">2</td>"));
        assertTrue(src, src.contains("<td class=\"lineCountHilight\">5</td><td class=\"lineCountHilight\" title=\"Line 5: statement executed 1 time.\">1</td>"));
        // A zero count switches the cell to the coverage class, which marks never as not entered.
        assertTrue(src, src.contains("<td class=\"lineCountHilight\">9</td><td class=\"coverageCountHilight\" title=\"Line 9: method not entered.\">0</td>"
            + "<td class=\"srcHilight\">    <span class=\"keyword\">void</span> never()"));
        assertTrue(src, src.contains("<td class=\"lineCount\">6</td><td class=\"coverageCount\" title=\"\">&nbsp;</td>"));
        assertTrue(src, src.contains("<td class=\"srcLineClassStart\"><a name=\"Foo\"></a>"));
    }

    private static void assertBefore(String text, String first, String second) {
        // Both strings must be present, with first earlier. A missing second string gives -1 and
        // also fails.
        assertTrue(text, text.indexOf(first) >= 0 && text.indexOf(first) < text.indexOf(second));
    }

    @Test
    public void ordersPackagesAsAsked() throws Exception {
        // With no option and with -c asc, com.other (0.0%) comes before com.acme (75.0%). -c desc
        // reverses that order, and --orderby alpha sorts by name.
        assertBefore(read(write(""), "pkgs-summary.html"), ">com.other<", ">com.acme<");
        assertBefore(read(write("-c asc"), "pkgs-summary.html"), ">com.other<", ">com.acme<");
        assertBefore(read(write("-c desc"), "pkgs-summary.html"), ">com.acme<", ">com.other<");
        assertBefore(read(write("--orderby alpha"), "pkgs-summary.html"), ">com.acme<", ">com.other<");
    }

    @Test
    public void appliesTheFormatOptions() throws Exception {
        File out = write("-h");
        // -h leaves out the source pages, so class links lead to the package summary instead.
        assertFalse(new File(out, "com/acme/Foo.html").exists());
        assertTrue(read(out, "all-classes.html").contains("<a href=\"com/acme/pkg-summary.html\" target=\"mainFrame\">Foo</a>"));

        // -e lists Empty as well, linked to an anchor in Bar.html because it is declared in
        // Bar.java.
        assertTrue(read(write("-e"), "all-classes.html").contains("<a href=\"com/other/Bar.html#Empty\" target=\"mainFrame\">Empty</a>"));

        // leaving out the if blocks drops the statement on line 5 and the conditional
        String summary = read(write("-l if"), "pkgs-summary.html");
        // Without those two elements: methods 1 of 3, statements 2 of 4, conditionals 0 of 0,
        // giving 3 of 7 = 42.9%.
        assertTrue(summary, summary.contains("<b>Project total</b></td><td>1 / 3</td><td>2 / 4</td><td>0 / 0</td><td class=\"pc\">42.9%</td>"));
    }

    @Test
    public void writesAPackageLevelReport() throws Exception {
        PackageReport report = new PackageReport(false, "com.acme");
        report.setInitString(db);
        report.setOutFile(tmp.newFolder());
        assertTrue(report.validate());
        new HtmlReporter(report).writeCoveragePages();
        File out = report.getOutFile();
        // A report limited to com.acme opens that package's summary and writes no project-wide or
        // com.other pages.
        assertTrue(read(out, "index.html").contains("<frame src=\"com/acme/pkg-summary.html\" name=\"mainFrame\">"));
        assertTrue(new File(out, "com/acme/Foo.html").exists());
        assertFalse(new File(out, "all-pkgs.html").exists());
        assertFalse(new File(out, "com/other").exists());

        report.setPackage("com.none");
        try {
            // Writing for a package the database lacks throws an InstrumentationException that
            // names it.
            new HtmlReporter(report).writeCoveragePages();
            fail();
        } catch (InstrumentationException e) {
            assertEquals("Package 'com.none' not found.", e.getMessage());
        }
    }

    @Test
    public void reportsBadArgumentsAndAMissingDatabase() throws Exception {
        PrintStream err = System.err;
        ByteArrayOutputStream usage = new ByteArrayOutputStream();
        // parse prints its errors to System.err, which is captured here and restored in finally
        // even when an assertion fails.
        System.setErr(new PrintStream(usage, true));
        try {
            // -o with no value, and a missing -i, each make parse return null.
            assertNull(parse(new String[] {"-i", db, "-o"}));
            assertNull(parse(new String[] {"-o", "out"}));
        } finally {
            System.setErr(err);
        }
        assertTrue(usage.toString(), usage.toString().contains("*** ERROR: Missing a parameter."));
        assertTrue(usage.toString(), usage.toString().contains("*** ERROR: initstring not specified."));

        // This database path was never created, so writing fails with an IOException that contains
        // the path.
        String missing = new File(tmp.getRoot(), "none.db").getPath();
        try {
            new HtmlReporter(parse(new String[] {"-i", missing, "-o", tmp.newFolder().getPath()})).writeCoveragePages();
            fail();
        } catch (java.io.IOException e) {
            assertTrue(e.getMessage(), e.getMessage().contains(missing));
        }
    }
}
