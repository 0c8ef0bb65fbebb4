/*
 * Writes the XML report of the fixed database from ReportTestData by calling XMLReporter directly,
 * parses it with DOM and checks it with XPath. report builds the configuration from two switches,
 * line-level detail and a context filter. eval returns an XPath result as a string, and counts
 * joins the eight method, statement, conditional and element attributes of one metrics node. The
 * tests cover the project and package totals, per-line entries and the effect of an "if" filter.
 */
package com.norralio.tools.clover.reporters.xml;

import com.norralio.tools.clover.ContextFilter;
import com.norralio.tools.clover.reporters.PackageReport;
import com.norralio.tools.clover.reporters.ReportFormat;
import com.norralio.tools.clover.reporters.ReportTestData;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.w3c.dom.Document;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.xpath.XPathConstants;
import javax.xml.xpath.XPathFactory;
import java.io.File;

import static org.junit.Assert.assertEquals;

/**
 * Writes the XML report of a known database, starting behind the licence check that
 * generateReport makes.
 */
public class XMLReporterTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    private Document report(boolean lineInfo, ContextFilter filter) throws Exception {
        PackageReport config = new PackageReport();
        config.setFormat(ReportFormat.DEFAULT_XML);
        config.setInitString(ReportTestData.create(tmp.getRoot()));
        config.setOutFile(new File(tmp.getRoot(), "clover.xml"));
        // The ampersand must be escaped in the file for it to parse back as "Known & Co".
        config.setTitle("Known & Co");
        config.getFormat().setSrcLevel(lineInfo);
        config.getFormat().setFilter(filter);
        // Compares null with null when validation passes; otherwise the failure reason is both the
        // compared value and the assertion message.
        assertEquals(null, config.getValidationFailureReason(), config.validate() ? null : config.getValidationFailureReason());
        new XMLReporter(config.getCoverageModel(), config).writeReport();
        return DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(config.getOutFile());
    }

    private static String eval(Document doc, String xpath) throws Exception {
        return (String) XPathFactory.newInstance().newXPath().evaluate(xpath, doc, XPathConstants.STRING);
    }

    /**
     * Order of the result is: methods, covered methods, statements, covered statements,
     * conditionals, covered conditionals, elements, covered elements.
     */
    private static String counts(Document doc, String metrics) throws Exception {
        String[] names = {"methods", "coveredmethods", "statements", "coveredstatements",
                          "conditionals", "coveredconditionals", "elements", "coveredelements"};
        String s = "";
        for (int i = 0; i < names.length; i++) {
            s += eval(doc, metrics + "/@" + names[i]) + (i < names.length - 1 ? " " : "");
        }
        return s;
    }

    @Test
    public void reportWithoutLineInfo() throws Exception {
        Document doc = report(false, null);
        assertEquals("1.1", eval(doc, "/coverage/@clover"));
        assertEquals("Known & Co", eval(doc, "/coverage/project/@name"));
        assertEquals("2 2 2 15 12", eval(doc, "concat(/coverage/project/metrics/@packages, ' ', /coverage/project/metrics/@files, ' ',"
                + " /coverage/project/metrics/@classes, ' ', /coverage/project/metrics/@loc, ' ', /coverage/project/metrics/@ncloc)"));
        // These are the sums of the two packages: 2+1 methods, 1+1 covered, 3+1 statements, 1+1
        // covered, 2+0 conditionals, 1+0 covered, 7+2 elements and 3+2 covered.
        assertEquals("3 2 4 2 2 1 9 5", counts(doc, "/coverage/project/metrics"));
        assertEquals("2", eval(doc, "count(/coverage/project/package)"));
        assertEquals("2 1 3 1 2 1 7 3", counts(doc, "//package[@name='com.a']/metrics"));
        assertEquals("1 1 1 1 0 0 2 2", counts(doc, "//package[@name='com.b']/metrics"));
        // com.a holds the single class Foo, so its class figures equal the package figures.
        assertEquals("2 1 3 1 2 1 7 3", counts(doc, "//package[@name='com.a']/file/class[@name='Foo']/metrics"));
        assertEquals("1 10 8", eval(doc, "concat(//file[class/@name='Foo']/metrics/@classes, ' ',"
                + " //file[class/@name='Foo']/metrics/@loc, ' ', //file[class/@name='Foo']/metrics/@ncloc)"));
        // Checks that what follows "Bar" in the file name is exactly ".java".
        assertEquals("true", eval(doc, "string(substring-after(//package[@name='com.b']/file/@name, 'Bar') = '.java')"));
        // Without source-level detail no line elements are written.
        assertEquals("0", eval(doc, "count(//line)"));
    }

    @Test
    public void reportWithLineInfo() throws Exception {
        Document doc = report(true, null);
        String foo = "//package[@name='com.a']/file/line";
        assertEquals("6", eval(doc, "count(" + foo + ")"));
        assertEquals("2 method 1", eval(doc, "concat(" + foo + "[1]/@num, ' ', " + foo + "[1]/@type, ' ', " + foo + "[1]/@count)"));
        assertEquals("3 stmt 2", eval(doc, "concat(" + foo + "[2]/@num, ' ', " + foo + "[2]/@type, ' ', " + foo + "[2]/@count)"));
        assertEquals("3 cond 2 0", eval(doc, "concat(" + foo + "[3]/@num, ' ', " + foo + "[3]/@type, ' ', "
                + foo + "[3]/@truecount, ' ', " + foo + "[3]/@falsecount)"));
        assertEquals("4 6 7", eval(doc, "concat(" + foo + "[4]/@num, ' ', " + foo + "[5]/@num, ' ', " + foo + "[6]/@num)"));
        assertEquals("method 0", eval(doc, "concat(" + foo + "[5]/@type, ' ', " + foo + "[5]/@count)"));
    }

    @Test
    public void contextFilterDropsFilteredElements() throws Exception {
        Document doc = report(true, new ContextFilter("if"));
        // The "if" filter removes one uncovered statement and both condition outcomes. Statements
        // fall from 4 to 3 and conditionals from 2 to 0, so elements go from 9 to 6 and covered
        // elements from 5 to 4.
        assertEquals("3 2 3 2 0 0 6 4", counts(doc, "/coverage/project/metrics"));
        assertEquals("2 1 2 1 0 0 4 2", counts(doc, "//package[@name='com.a']/metrics"));
        assertEquals("0", eval(doc, "count(//line[@num='4' or @type='cond'])"));
    }
}
