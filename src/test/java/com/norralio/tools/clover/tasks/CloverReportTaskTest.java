/*
 * Builds <clover-report> as Ant would: a build file with a taskdef for CloverReportTask is
 * written, parsed and configured, and the private list of nested <current> entries is read back by
 * reflection. Each entry is given an init string, resolved against the project and validated
 * before its settings are compared. The second test feeds one PackageReport to
 * CloverReporter.generateReport, changing one setting at a time, and records each
 * InstrumentationException message.
 */
package com.norralio.tools.clover.tasks;

import com.norralio.tools.clover.ContextFilter;
import com.norralio.tools.clover.InstrumentationException;
import com.norralio.tools.clover.reporters.CloverReporter;
import com.norralio.tools.clover.reporters.PackageReport;
import com.norralio.tools.clover.reporters.ReportFormat;

import java.io.File;
import java.io.FileWriter;
import java.lang.reflect.Field;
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
 * Configures <clover-report> from a build file, as Ant does, and checks the report
 * configuration its nested elements give; then the rules CloverReporter applies before a
 * reporter (and its licence check) starts.
 */
public class CloverReportTaskTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    /**
     * Each call writes into a new temporary folder, so calls never share a file; the body goes
     * into the only task of the target "report".
     */
    private CloverReportTask configure(String body, Project project) throws Exception {
        File build = new File(tmp.newFolder(), "build.xml");
        FileWriter w = new FileWriter(build);
        w.write("<project name=\"p\"><taskdef name=\"clover-report\" classname=\""
            + CloverReportTask.class.getName() + "\"/><target name=\"report\"><clover-report>"
            + body + "</clover-report></target></project>");
        w.close();
        project.init();
        ProjectHelper.configureProject(project, build);
        UnknownElement ue = (UnknownElement) project.getTargets().get("report").getTasks()[0];
        // Until maybeConfigure runs, the target holds only the parser's UnknownElement; this call
        // creates the CloverReportTask and applies its attributes and nested elements.
        ue.maybeConfigure();
        return (CloverReportTask) ue.getRealThing();
    }

    private static List reports(CloverReportTask task) throws Exception {
        Field f = CloverReportTask.class.getDeclaredField("reports");
        f.setAccessible(true);
        return (List) f.get(task);
    }

    @Test
    public void turnsNestedElementsIntoTheReportConfiguration() throws Exception {
        Project project = new Project();
        CloverReportTask task = configure("<current outfile=\"out\" title=\"T\" package=\"com.acme\" span=\"2h\">"
            + "<format type=\"html\" orderBy=\"desc\" srcLevel=\"false\" filter=\"if catch\" showEmpty=\"true\""
            + " showBars=\"false\" noCache=\"true\" bw=\"true\" tabWidth=\"2\"/></current>"
            + "<current outfile=\"sum.pdf\" summary=\"true\"/>", project);
        List reports = reports(task);
        assertEquals(2, reports.size());

        CloverReportTask.CurrentEx html = (CloverReportTask.CurrentEx) reports.get(0);
        // No <clover-setup> has run, so the init string is set by hand; after resolve, getOutFile
        // gives the outfile "out" resolved against the project base directory.
        html.setInitString("clover.db");
        html.resolve(project);
        assertTrue(html.validate());
        assertEquals(project.resolveFile("out"), html.getOutFile());
        assertEquals("T", html.getTitle());
        assertEquals("com.acme", html.getPackage());
        // A span of "2h" is 2 * 3600 * 1000 = 7,200,000 ms.
        assertEquals(2 * 3600 * 1000L, html.getSpan().getValueInMillis());
        ReportFormat f = html.getFormat();
        assertEquals("HTML", f.getType());
        assertEquals("desc", f.getOrderby());
        assertFalse(f.getSrcLevel());
        // filter="if catch" takes both contexts out of ALL, leaving ALL with the IF and CATCH bits
        // cleared.
        assertEquals(ContextFilter.ALL & ~ContextFilter.IF & ~ContextFilter.CATCH, f.getFilter().getMask());
        assertTrue(f.getShowEmpty() && !f.getShowBars() && f.getNoCache() && f.getBw());
        assertEquals(2, f.getTabWidth());

        // no <format>: a summary report defaults to the summary format
        CloverReportTask.CurrentEx summary = (CloverReportTask.CurrentEx) reports.get(1);
        summary.setInitString("clover.db");
        summary.resolve(project);
        assertTrue(summary.validate());
        assertEquals("PDF", summary.getFormat().getType());

        try {
            // fail throws an AssertionError, which the BuildException catch below does not
            // swallow.
            configure("<current outfile=\"out\"/>", new Project()).execute();
            fail();
        } catch (BuildException e) {
            assertTrue(e.getMessage(), e.getMessage().startsWith("You must set up clover with <clover-setup>"));
        }
    }

    /**
     * Null when generateReport returns; the message when it throws InstrumentationException; any
     * other exception escapes and fails the test.
     */
    private static String refusal(PackageReport report) {
        try {
            CloverReporter.generateReport(report);
            return null;
        } catch (InstrumentationException e) {
            return e.getMessage();
        }
    }

    @Test
    public void refusesReportsItCannotWrite() {
        PackageReport report = new PackageReport();
        report.setInitString("clover.db");
        // Each step removes the previous refusal, so the messages show the order of checks:
        // missing outfile first, then the CSV format, then PDF on a report that is not a summary.
        assertEquals("No outfile specified.", refusal(report));
        report.setOutFile(new File("out"));
        report.setFormat(new ReportFormat("CSV", false));
        assertEquals("Not implemented", refusal(report));
        report.setFormat(ReportFormat.DEFAULT_PDF);
        assertEquals("Can only do summary reports in PDF", refusal(report));
    }
}
