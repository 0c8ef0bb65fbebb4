/*
 * Instruments the SOURCE program against a new database, compiles the output with the system Java
 * compiler, runs its main in a new class loader, and reads the merged hits back through
 * CoverageModel. run does the whole pipeline and leaves dbPath set, so a test can reload the same
 * data under a context filter. line() turns a snippet into the zero-based index that the
 * SourceCoverage getters take. run makes fixed folder names through TemporaryFolder.newFolder,
 * which fails on an existing name, so each test calls run only once.
 */
package com.norralio.tools.clover;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.StringReader;
import java.net.URL;
import java.net.URLClassLoader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.List;

import javax.tools.JavaCompiler;
import javax.tools.ToolProvider;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * Instruments a small source (behind the licence check, at Instrumenter), compiles and runs the
 * output, and reads back what was recorded.
 */
public class InstrumenterTest {
    /**
     * A new root for each test, so the "src", "out" and "classes" folders that run creates never
     * collide between tests.
     */
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    /**
     * One entry per line with no newline; run joins them with '\n', so entry i is source line i+1.
     * main calls sum(4), which ends at 17: the for loop adds 0+1+2+3 = 6, the k term adds 4-4 = 0,
     * the do loop adds 1, and case 0 adds 10. The infinite loop then breaks at once, so the
     * IllegalStateException is never thrown.
     */
    private static final List SOURCE = Arrays.asList(new String[] {
        "package sample;",
        "interface Shape { int sides(); }",
        "public class Sample implements Shape {",
        "    private final int n;",
        "    static final Runnable TWICE = new Runnable() {",
        "        int runs;",
        "        public void run() { runs++; }",
        "    };",
        "    public Sample(int n) { this.n = n; }",
        "    public int sides() { return n; }",
        "    static String kind(int n) {",
        "        if (n > 3) {",
        "            return \"many\";",
        "        } else if (n == 3)",
        "            return \"tri\";",
        "        String s = n < 0 ? \"neg\" : \"few\";",
        "        return s;",
        "    }",
        "    static int sum(int n) {",
        "        int total = 0;",
        "        for (int i = 0; i < n; i++) total += i;",
        "        int k;",
        "        if (n > 0 && (k = n) > 1) total += k - n;",
        "        while (n > 0) { n--; }",
        "        do { total++; } while (total < 0);",
        "        switch (n) {",
        "            case 0: total += 10; break;",
        "            default: total = -1;",
        "        }",
        "        while (true) {",
        "            if (total > 0) break;",
        "        }",
        "        return total;",
        "    }",
        "    ///CLOVER:OFF",
        "    static void hidden() { System.out.println(\"x\"); }",
        "    ///CLOVER:ON",
        "    public static void main(String[] args) {",
        "        kind(5); kind(3); kind(1); TWICE.run();",
        "        if (sum(4) != 17 || new Sample(4).sides() != 4) throw new IllegalStateException();",
        "        ///CLOVER:FLUSH",
        "    }",
        "}",
    });

    /**
     * Set by run and read again by the test that reloads the same database with a filter.
     */
    private String dbPath;

    /**
     * Returns the index of the first entry containing text, so each snippet must first appear on
     * the intended line. For example, "i < n" first matches the for loop, not the later "n < 0 ?".
     */
    private static int line(String text) {
        for (int i = 0; i < SOURCE.size(); i++) {
            if (((String) SOURCE.get(i)).indexOf(text) >= 0) {
                return i;
            }
        }
        // A snippet that matches nothing fails the test here rather than looking up line -1.
        throw new IllegalArgumentException(text);
    }

    /** Instruments, compiles and runs Sample, and returns the coverage of its source */
    private SourceCoverage run(CoverageOptions options, String[] lines) throws Exception {
        // The file is registered under this path, and the result is later found by its canonical
        // path.
        File src = new File(tmp.newFolder("src"), "Sample.java");
        StringBuffer text = new StringBuffer();
        for (int i = 0; i < lines.length; i++) {
            text.append(lines[i]).append('\n');
        }
        Files.write(src.toPath(), text.toString().getBytes(StandardCharsets.UTF_8));
        File out = new File(tmp.newFolder("out", "sample"), "Sample.java");
        dbPath = new File(tmp.getRoot(), "clover.db").getAbsolutePath();

        // save runs before the compiled code, so the registered elements are on disk when the run
        // records against them and when loadCoverage reads them.
        CoverageDatabase db = (CoverageDatabase) CoverageDbLoader.openDefaultDb(dbPath);
        int id = db.registerFile(src);
        new Instrumenter(db).instrument(src.getPath(), id, new FileReader(src), new FileWriter(out), options);
        db.save();

        File classes = tmp.newFolder("classes");
        JavaCompiler javac = ToolProvider.getSystemJavaCompiler();
        // The test's own class path lets the instrumented output compile against the classes the
        // test itself uses.
        int rc = javac.run(null, null, null, new String[] {"-nowarn", "-d", classes.getPath(),
            "-classpath", System.getProperty("java.class.path"), out.getPath()});
        // On a compile failure the message is the whole instrumented source.
        assertEquals(new String(Files.readAllBytes(out.toPath()), StandardCharsets.UTF_8), 0, rc);
        // Classes missing from the output folder come from the test's loader.
        URLClassLoader loader = new URLClassLoader(new URL[] {classes.toURI().toURL()}, getClass().getClassLoader());
        loader.loadClass("sample.Sample").getMethod("main", new Class[] {String[].class})
            .invoke(null, new Object[] {new String[0]});

        // Loads and merges every recording written during main before the coverage is built.
        CoverageModel model = new CoverageModel(CoverageDbLoader.loadCoverage(dbPath));
        return model.getFileByName(src.getCanonicalPath());
    }

    @Test
    public void instrumentedSourceCompilesRunsAndRecords() throws Exception {
        SourceCoverage cov = run(new CoverageOptions(), (String[]) SOURCE.toArray(new String[0]));

        // The trailing '\n' that run appends does not count as an extra line.
        assertEquals(SOURCE.size(), cov.getLineCount());
        // main calls kind three times, with 5, 3 and 1.
        assertEquals(3, cov.getMethodInfo(line("static String kind")).getHits());
        assertEquals(1, cov.getMethodInfo(line("public Sample(int n)")).getHits());
        assertEquals(1, cov.getMethodInfo(line("public void run()")).getHits());
        assertEquals(1, cov.getStmtInfo(line("return \"many\"")).getHits());
        assertEquals(1, cov.getStmtInfo(line("return \"tri\"")).getHits());
        // The body runs for i = 0, 1, 2 and 3.
        assertEquals(4, cov.getStmtInfo(line("total += i")).getHits());
        // The while loop brings n to 0 before the switch, so only case 0 runs.
        assertEquals(1, cov.getStmtInfo(line("case 0")).getHits());
        assertEquals(0, cov.getStmtInfo(line("default:")).getHits());

        // kind(5) takes the true branch, and kind(3) and kind(1) take the false branch. The
        // else-if is reached only by 3 (true) and 1 (false). The ternary is reached only by 1, and
        // 1 < 0 is false.
        assertBranch(cov, "if (n > 3)", 1, 2);
        assertBranch(cov, "if (n == 3)", 1, 1);
        assertBranch(cov, "n < 0 ?", 0, 1);
        // n counts down from 4, giving four true tests and a final false one.
        assertBranch(cov, "i < n", 4, 1);
        assertBranch(cov, "while (n > 0)", 4, 1);
        assertBranch(cov, "while (total < 0)", 0, 1);

        // a literal condition, or one that assigns, is registered but not counted, so the loop and
        // the use of k still compile
        assertTrue(cov.getCondInfo(line("while (true)")).describe().endsWith("no coverage info gathered for expression."));
        assertTrue(cov.getCondInfo(line("(k = n)")).describe().endsWith("no coverage info gathered for expression."));
        // ///CLOVER:OFF .. ON
        assertNull(cov.getMethodInfo(line("static void hidden")));
        assertNull(cov.getStmtInfo(line("System.out.println")));
        assertEquals(1, cov.getMethodInfo(line("public static void main")).getHits());

        // the blocks of an if or else carry its context: filtered out, only the rest stays
        SourceCoverage noIf = new CoverageModel(CoverageDbLoader.loadCoverage(dbPath), new ContextFilter("if"))
            .getFileByName(cov.getFilename());
        // Filtering the if context also removes statements in its bodies, even the unbraced
        // else-if body.
        assertNull(noIf.getStmtInfo(line("return \"many\"")));
        assertNull(noIf.getStmtInfo(line("return \"tri\"")));
        // The ternary line lies outside every if body, so it stays, with its single hit from
        // kind(1).
        assertEquals(1, noIf.getStmtInfo(line("String s =")).getHits());
    }

    /**
     * Comparing "true:false" strings shows both counts at once on a failure, with the snippet as
     * the message.
     */
    private static void assertBranch(SourceCoverage cov, String text, int trueCount, int falseCount) {
        SourceCoverage.CondInfo cond = cov.getCondInfo(line(text));
        assertEquals(text, trueCount + ":" + falseCount, cond.getTrueCount() + ":" + cond.getFalseCount());
    }

    @Test
    public void intervalPolicyAndHolderClass() throws Exception {
        CoverageOptions options = new CoverageOptions();
        options.intervalFlush = true;   // interval flushing, as SourceInstrumenter.setFlushing sets it
        options.flushInterval = 60000;
        options.useClass = true;     // a holder class for the recorder, as for USECLASS files
        String[] lines = (String[]) SOURCE.toArray(new String[0]);
        // The FLUSH directive is blanked rather than removed, so every other line keeps its index
        // for line().
        lines[line("///CLOVER:FLUSH")] = "";
        SourceCoverage cov = run(options, lines);

        // the first maybeFlush, at the entry of main, writes a recording
        assertEquals(1, cov.getMethodInfo(line("public static void main")).getHits());
        // With a 60000 ms interval, no further flush happens during the short run, so the calls to
        // kind after main's entry are not in the data.
        assertEquals(0, cov.getMethodInfo(line("static String kind")).getHits());
    }

    @Test
    public void refusesSourceThatDoesNotParse() throws Exception {
        try {
            new SourceLexer(new StringReader("class A {\n  void f( {}\n}\n"), new CoverageOptions());
            // An AssertionError is not a RecognitionException, so it escapes the catch and fails
            // the test.
            throw new AssertionError("no error");
        } catch (antlr.RecognitionException e) {
            assertEquals(2, e.getLine());
        }
    }
}
