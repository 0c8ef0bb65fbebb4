/*
 * Tests historical HTML reports built from folders of XML coverage reports used as history points.
 * The helpers point, cls and counts build such XML by hand with fixed class sizes, so each
 * expected percentage follows from the covered counts given. xmlPoint instead writes real XML
 * reports of the ReportTestData database. In the Ant test the clover-report task fails at the
 * licence check, so the test takes the report it configured and runs the remaining steps itself.
 */
package com.norralio.tools.clover.reporters.html;

import com.norralio.tools.clover.ContextFilter;
import com.norralio.tools.clover.reporters.BaseReport;
import com.norralio.tools.clover.reporters.HistoricalReport;
import com.norralio.tools.clover.reporters.PackageReport;
import com.norralio.tools.clover.reporters.ReportFormat;
import com.norralio.tools.clover.reporters.ReportTestData;
import com.norralio.tools.clover.reporters.util.CoverageInclusion;
import com.norralio.tools.clover.reporters.xml.XMLReporter;
import com.norralio.tools.clover.tasks.CloverReportTask;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Date;
import java.util.List;

import org.apache.tools.ant.BuildException;
import org.apache.tools.ant.Project;
import org.apache.tools.ant.ProjectHelper;
import org.apache.tools.ant.UnknownElement;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

/**
 * Writes historical reports, starting behind the licence check, from history points in the XML
 * report format: three points of the classes com.acme.Foo, Bar and Baz (20 elements each) whose
 * files are named out of date order.
 */
public class HistoricalReportTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    /**
     * Epoch milliseconds in ascending order. The page shows each one as new Date(T).toString(),
     * which the row lookups rebuild by string concatenation.
     */
    private static final long T1 = 1000000000000L, T2 = 1100000000000L, T3 = 1200000000000L;

    /** An XML report of the given time whose classes have these covered elements (of 20). */
    private static String point(long timestamp, int foo, int bar, int baz) {
        // Covered elements across the 60 statements of the three classes; for example point(T1, 4,
        // 20, 10) gives 34, and 34/60 is 56.7%. Methods and conditionals are all zero, so total
        // coverage equals statement coverage.
        int covered = foo + bar + baz;
        // loc is 100 plus the covered count (134, 140 and 139 in the first test), so that metric
        // changes from point to point while ncloc stays at 80.
        return "<?xml version=\"1.0\"?>\n<coverage clover=\"1.1\" generated=\"1\">\n"
            + "<project timestamp=\"" + timestamp + "\">\n"
            + "<metrics packages=\"1\" files=\"1\" classes=\"3\" loc=\"" + (100 + covered) + "\" ncloc=\"80\" "
            + counts(60, covered) + "/>\n"
            + "<package name=\"com.acme\"><metrics files=\"1\" classes=\"3\" " + counts(60, covered) + "/>\n"
            + "<file name=\"Foo.java\">" + cls("Foo", foo) + cls("Bar", bar) + cls("Baz", baz)
            + "<metrics classes=\"3\" " + counts(60, covered) + "/></file>\n</package>\n</project>\n</coverage>\n";
    }

    private static String cls(String name, int covered) {
        // Each class has 20 elements, so one covered element is worth 5 percentage points: 18
        // covered is 90.0% and 10 is 50.0%.
        return "<class name=\"" + name + "\"><metrics " + counts(20, covered) + "/></class>";
    }

    private static String counts(int elements, int covered) {
        return "methods=\"0\" elements=\"" + elements + "\" statements=\"" + elements + "\" conditionals=\"0\" "
            + "coveredmethods=\"0\" coveredelements=\"" + covered + "\" coveredstatements=\"" + covered
            + "\" coveredconditionals=\"0\"";
    }

    private static void write(File file, String text) throws IOException {
        FileWriter w = new FileWriter(file);
        w.write(text);
        w.close();
    }

    private static String read(File file) throws IOException {
        return new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8);
    }

    private static void assertJpeg(File file) throws IOException {
        byte[] bytes = Files.readAllBytes(file.toPath());
        // A JPEG file starts with the start-of-image marker 0xFF 0xD8. The mask with 0xff compares
        // the bytes as unsigned, because Java bytes are signed.
        assertTrue(file + " is no JPEG", bytes.length > 2 && (bytes[0] & 0xff) == 0xff && (bytes[1] & 0xff) == 0xd8);
    }

    @Test
    public void reportsThreePointsWithChartsAndMovers() throws Exception {
        File hist = tmp.newFolder("hist");
        // Foo gains 30 points since the previous point, Bar loses 40, Baz moves 5: below the threshold
        write(new File(hist, "c.xml"), point(T1, 4, 20, 10));
        // The names sort a, b, c but the dates run c, b, a, so the report has to order points by
        // timestamp rather than by file name.
        write(new File(hist, "a.xml"), point(T3, 18, 10, 11));
        write(new File(hist, "b.xml"), point(T2, 12, 18, 10));
        File out = new File(tmp.getRoot(), "report");

        HistoricalReport report = new HistoricalReport();
        report.setInitString("clover.db");
        report.setOutFile(out);
        report.setHistoryDir(hist);
        // One coverage chart and one metrics chart are asked for, which yields chart0.jpg and
        // chart1.jpg and no chart2.jpg.
        report.addCoverage(new BaseReport.Coverage(new CoverageInclusion("total, statements")));
        HistoricalReport.Metrics metrics = new HistoricalReport.Metrics();
        metrics.setInclude(new CoverageInclusion("loc, classes"));
        metrics.setLogScale(true);
        report.addMetrics(metrics);
        HistoricalReport.Movers movers = new HistoricalReport.Movers();
        // Range 3 allows up to three classes each way. Threshold 10 leaves out Baz, which moves
        // from 50% to 55%.
        movers.setRange(3);
        movers.setThreshold(10);
        report.addMovers(movers);
        assertTrue(report.validate());

        new HtmlReporter(report).writeHistoricalPages();
        assertJpeg(new File(out, "img/chart0.jpg"));
        assertJpeg(new File(out, "img/chart1.jpg"));
        assertFalse(new File(out, "img/chart2.jpg").exists());
        String html = read(new File(out, "historical.html"));
        assertTrue(html, html.contains("<img src=\"img/chart0.jpg\"") && html.contains("<img src=\"img/chart1.jpg\""));

        // the points in date order, each with its total coverage (34, 40 and 39 of 60)
        String points = html.substring(html.indexOf("History points"));
        // Searching starts at the History points heading. The check 0 < p1 also fails when a row
        // is missing, since indexOf then returns -1.
        int p1 = points.indexOf("<tr><td>" + new Date(T1) + "</td>");
        int p2 = points.indexOf("<tr><td>" + new Date(T2) + "</td>");
        int p3 = points.indexOf("<tr><td>" + new Date(T3) + "</td>");
        assertTrue(points, 0 < p1 && p1 < p2 && p2 < p3);
        // Each slice ends where the next row starts, which ties a percentage to its own point.
        assertTrue(points, points.substring(p1, p2).contains("56.7%"));
        assertTrue(points, points.substring(p2, p3).contains("66.7%"));
        assertTrue(points, points.substring(p3).contains("65.0%"));

        String moved = html.substring(html.indexOf("Coverage movers"), html.indexOf("History points"));
        assertTrue(moved, moved.contains("more than 10.0 percentage points"));
        // Movers compare the last point T3 with T2. Foo goes from 12 to 18 of 20, which is 60% to
        // 90%, so +30.0 and now 90.0%. Bar goes from 18 to 10, which is 90% to 50%, so -40.0.
        int gained = moved.indexOf("<tr><td>com.acme.Foo</td><td class=\"pc\">+30.0</td><td class=\"pc\">90.0%</td></tr>");
        int lost = moved.indexOf("<tr><td>com.acme.Bar</td><td class=\"pc\">-40.0</td><td class=\"pc\">50.0%</td></tr>");
        assertTrue(moved, moved.indexOf("Gained") < gained && gained < moved.indexOf("Lost") && moved.indexOf("Lost") < lost);
        assertFalse(moved, moved.contains("Baz"));
    }

    @Test
    public void reportsAnEmptyHistoryAndDefaults() throws Exception {
        HistoricalReport report = new HistoricalReport();
        report.setInitString("clover.db");
        report.setOutFile(new File(tmp.getRoot(), "report"));
        // Validation fails until a history folder is set, and the reason can be read afterwards.
        assertFalse(report.validate());
        assertEquals("No history dir specified.", report.getValidationFailureReason());

        File hist = tmp.newFolder("hist");
        report.setHistoryDir(hist);
        assertTrue(report.validate());
        assertEquals("HTML", report.getFormat().getType());
        try {
            // An empty but existing history folder passes validation, yet writing then throws an
            // IOException that names the folder.
            new HtmlReporter(report).writeHistoricalPages();
            fail();
        } catch (IOException e) {
            assertEquals("No history points found in " + hist, e.getMessage());
        }

        // without charts or movers asked for: the default coverage chart, and no movers
        write(new File(hist, "a.xml"), point(T1, 4, 20, 10));
        write(new File(hist, "b.xml"), point(T2, 12, 18, 10));
        new HtmlReporter(report).writeHistoricalPages();
        assertJpeg(new File(report.getOutFile(), "img/chart0.jpg"));
        assertFalse(new File(report.getOutFile(), "img/chart1.jpg").exists());
        assertFalse(read(new File(report.getOutFile(), "historical.html")).contains("Coverage movers"));
    }

    /** An XML report of the test database, as a history point of the given time. */
    private static void xmlPoint(String db, File file, long timestamp, String filter) throws Exception {
        // A PackageReport in the default XML format. Its filter leaves out elements of the named
        // contexts, and a null filter keeps them all.
        PackageReport config = new PackageReport();
        config.setFormat(ReportFormat.DEFAULT_XML);
        config.getFormat().setFilter(filter == null ? null : new ContextFilter(filter));
        config.setInitString(db);
        config.setOutFile(file);
        // The effective date becomes the point's timestamp, which the historical page later shows
        // and sorts by.
        config.setEffectiveDate(new Date(timestamp));
        assertTrue(config.validate());
        new XMLReporter(config.getCoverageModel(), config).writeReport();
    }

    @Test
    public void antHistoricalReadsXmlReports() throws Exception {
        String db = ReportTestData.create(tmp.getRoot());
        File hist = tmp.newFolder("hist");
        // com.a.Foo: 2 of 4 elements without the if blocks (50%), 3 of 7 with them; com.b.Bar: 2 of 2
        xmlPoint(db, new File(hist, "1.xml"), T1, "if");
        // The two points differ only in the filter. Foo drops from 50% to 42.9%, a change of -7.1,
        // while Bar stays at 100%.
        xmlPoint(db, new File(hist, "2.xml"), T2, null);

        File build = tmp.newFile("build.xml");
        // The build file defines clover-report from CloverReportTask, and its target holds
        // taskdef, property and clover-report in that order. The historical report inside it uses
        // the relative paths hist and report.
        write(build, "<project><target name=\"t\"><taskdef name=\"clover-report\" classname=\""
            + CloverReportTask.class.getName() + "\"/><property name=\"clover.initstring\" value=\"" + db + "\"/>"
            + "<clover-report><historical historyDir=\"hist\" outfile=\"report\" title=\"Demo\">"
            + "<metrics include=\"ncloc, statements\" logScale=\"true\"/><coverage include=\"total\"/>"
            + "<movers range=\"1\" threshold=\"5\"/><format type=\"html\"/></historical></clover-report>"
            + "</target></project>");
        Project project = new Project();
        project.init();
        ProjectHelper.configureProject(project, build);
        project.setBaseDir(tmp.getRoot()); // over the basedir property that the test runner sets
        try {
            // Running the target stops at the licence check with a BuildException mentioning
            // Invalid License, and nothing has been written by then.
            project.executeTarget("t");
            fail();
        } catch (BuildException e) {
            assertTrue(e.toString(), e.toString().contains("Invalid License"));
        }
        File out = new File(tmp.getRoot(), "report");
        assertFalse(new File(out, "historical.html").exists());

        // behind the licence check: the report the nested elements configured
        UnknownElement task = (UnknownElement) project.getTargets().get("t").getTasks()[2];
        task.maybeConfigure();
        // The configured reports sit in a private field, so they are read by reflection. The first
        // and only one is the historical report.
        Field reports = CloverReportTask.class.getDeclaredField("reports");
        reports.setAccessible(true);
        CloverReportTask.HistoricalEx report = (CloverReportTask.HistoricalEx) ((List) reports.get(task.getRealThing())).get(0);
        // what execute does after the check
        report.setInitString(db);
        // After resolving, output goes under the project's base folder, the temporary root, which
        // is where out points.
        report.resolve(project);
        assertTrue(report.validate());
        new HtmlReporter(report).writeHistoricalPages();
        assertJpeg(new File(out, "img/chart0.jpg"));
        assertJpeg(new File(out, "img/chart1.jpg"));
        String html = read(new File(out, "historical.html"));
        String points = html.substring(html.indexOf("History points"));
        // methods, statements, conditionals and total of the project, in date order
        int p1 = points.indexOf(new Date(T1) + "</td><td class=\"pc\">66.7%</td><td class=\"pc\">66.7%</td>"
            + "<td class=\"pc\">-</td><td class=\"pc\">66.7%</td><td>15</td><td>12</td>");
        // At T2, with nothing left out, statements are 2 of 4 (50.0%), conditionals 1 of 2 (50.0%)
        // and the total 5 of 9 (55.6%).
        int p2 = points.indexOf(new Date(T2) + "</td><td class=\"pc\">66.7%</td><td class=\"pc\">50.0%</td>"
            + "<td class=\"pc\">50.0%</td><td class=\"pc\">55.6%</td>");
        assertTrue(points, 0 < p1 && p1 < p2);
        String moved = html.substring(html.indexOf("Coverage movers"), html.indexOf("History points"));
        // Foo's -7.1 goes past threshold 5, so Foo is the first Lost row; Bar does not change.
        assertTrue(moved, moved.contains("more than 5.0 percentage points since the previous history point, at most 1 each way"));
        assertTrue(moved, moved.contains("<tr><th>Lost</th><th>Change</th><th>Now</th></tr>\n<tr><td>com.a.Foo</td><td class=\"pc\">-7.1</td>"));
        assertFalse(moved, moved.contains("com.b.Bar"));
    }
}
