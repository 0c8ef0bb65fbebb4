/*
 * Checks the PDF reporter against the fixed database from ReportTestData: a summary report is
 * written by calling PdfReporter directly and read back as text with PDFBox, and a detailed PDF
 * request through CloverReporter.generateReport must fail without writing any output. The config
 * helper builds the shared PackageReport, and contains compares lines after normalising their
 * spacing.
 */
package com.norralio.tools.clover.reporters.pdf;

import com.norralio.tools.clover.InstrumentationException;
import com.norralio.tools.clover.reporters.CloverReporter;
import com.norralio.tools.clover.reporters.PackageReport;
import com.norralio.tools.clover.reporters.ReportFormat;
import com.norralio.tools.clover.reporters.ReportTestData;
import com.norralio.tools.clover.reporters.util.Formatter;
import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.text.PDFTextStripper;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import java.io.File;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

/**
 * The PDF summary report of a known database, starting behind the licence check that
 * generateReport makes, read back with the PDF library; a detailed PDF is refused before it.
 */
public class PdfReporterTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    /**
     * Output always goes to clover.pdf in the temporary folder; only the summary flag differs
     * between the tests.
     */
    private PackageReport config(boolean summary) throws Exception {
        PackageReport config = new PackageReport();
        config.setSummary(summary);
        config.setInitString(ReportTestData.create(tmp.getRoot()));
        config.setOutFile(new File(tmp.getRoot(), "clover.pdf"));
        config.setTitle("Known project");
        return config;
    }

    @Test
    public void summaryHoldsPackagesAndPercentages() throws Exception {
        PackageReport config = config(true);
        assertTrue(config.validate());
        new PdfReporter(config.getCoverageModel(), config).writeReport();
        PDDocument doc = PDDocument.load(config.getOutFile());
        // Splits on either line ending, so the first element is the first text line of the page.
        String[] lines = new PDFTextStripper().getText(doc).split("\r?\n");
        doc.close();
        assertEquals("Known project", lines[0]);
        assertTrue(contains(lines, "Packages: 2 Files: 2 Classes: 2 LOC: 15 NCLOC: 12"));
        assertTrue(contains(lines, "Total coverage: " + Formatter.formatPercent(5f / 9)));
        // Columns are methods, statements, conditionals and total. com.a has 1 of 2, 1 of 3, 1 of
        // 2 and 3 of 7.
        assertTrue(contains(lines, "com.a " + Formatter.formatPercent(1f / 2) + " " + Formatter.formatPercent(1f / 3)
                + " " + Formatter.formatPercent(1f / 2) + " " + Formatter.formatPercent(3f / 7)));
        // com.b has no conditionals; its column is whatever formatPercent gives for -1.
        assertTrue(contains(lines, "com.b " + Formatter.formatPercent(1) + " " + Formatter.formatPercent(1)
                + " " + Formatter.formatPercent(-1) + " " + Formatter.formatPercent(1)));
    }

    @Test
    public void detailedPdfIsRefused() throws Exception {
        PackageReport config = config(false);
        config.setFormat(ReportFormat.DEFAULT_PDF);
        try {
            CloverReporter.generateReport(config);
            fail();
        } catch (InstrumentationException e) {
            assertEquals("Can only do summary reports in PDF", e.getMessage());
        }
        // The refusal happens before the output file is created.
        assertFalse(config.getOutFile().exists());
    }

    private static boolean contains(String[] lines, String line) {
        for (int i = 0; i < lines.length; i++) {
            // Text extraction separates table columns with runs of spaces, so the line is trimmed
            // and each run collapsed to one space before comparing.
            if (lines[i].trim().replaceAll(" +", " ").equals(line)) {
                return true;
            }
        }
        return false;
    }
}
