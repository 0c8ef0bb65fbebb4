/*
 * Writes a PDF coverage summary with PDFBox: a title, timestamps, project figures, then one table
 * row per package in alphabetical order. writeReport drives the layout, and newPage, writeLine,
 * writeRow and writeText share the current content stream and the y position, drawing downward
 * from the top margin. Only table rows check the bottom margin and start a new A4 page.
 * generateReport is the entry point and turns IO failures into InstrumentationException.
 */
package com.norralio.tools.clover.reporters.pdf;

import com.norralio.tools.clover.ConsoleLog;
import com.norralio.tools.clover.CoverageInit;
import com.norralio.tools.clover.CoverageModel;
import com.norralio.tools.clover.CoverageStats;
import com.norralio.tools.clover.InstrumentationException;
import com.norralio.tools.clover.Metrics;
import com.norralio.tools.clover.reporters.BaseReport;
import com.norralio.tools.clover.reporters.util.Formatter;
import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.PDPage;
import org.apache.pdfbox.pdmodel.PDPageContentStream;
import org.apache.pdfbox.pdmodel.common.PDRectangle;
import org.apache.pdfbox.pdmodel.font.PDFont;
import org.apache.pdfbox.pdmodel.font.PDType1Font;

import java.io.IOException;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * Generates a summary report in PDF format: the title, the project's
 * figures, and one row per package with its coverage.
 */
public class PdfReporter {

    private static final ConsoleLog log = ConsoleLog.getInstance();

    /**
     * Formats both the coverage time and the generation time, using the default locale and time
     * zone.
     */
    private static final DateFormat TIMESTAMP_FORMAT = new SimpleDateFormat("EEE MMM d yyyy HH:mm:ss z");

    private static final float MARGIN = 50;
    private static final float LINE_HEIGHT = 14;
    // left edges of the package table's columns
    private static final float[] COLUMNS = {MARGIN, 300, 370, 440, 510};
    /**
     * writeRow indexes COLUMNS by cell position, so a row can hold at most five cells.
     */
    private static final String[] HEADINGS = {"Package", "Methods", "Statements", "Conditionals", "Total"};

    private CoverageModel model;
    private BaseReport config;

    private PDDocument document;
    private PDPageContentStream content;
    /**
     * Baseline of the next text, in points up from the page bottom; it only decreases within a
     * page and newPage resets it.
     */
    private float y;

    public PdfReporter(CoverageModel model, BaseReport config) {
        this.model = model;
        this.config = config;
    }

    public static void generateReport(BaseReport config) throws InstrumentationException {
        CoverageInit.requireFeature(8L);
        try {
            new PdfReporter(config.getCoverageModel(), config).writeReport();
        } catch (IOException e) {
            // Only the message is carried over; the IOException is not attached as a cause.
            throw new InstrumentationException("IO Exception: " + e.getMessage());
        }
    }

    public void writeReport() throws IOException {
        log.info("Writing report to '" + config.getOutFile() + "'");
        document = new PDDocument();
        try {
            // A page must exist before any text is written, since every write draws on content.
            newPage();
            String title = config.getTitle() != null ? config.getTitle() : "Clover Coverage Report";
            writeLine(PDType1Font.HELVETICA_BOLD, 18, MARGIN, title);
            y -= LINE_HEIGHT / 2;
            // An effective date from the config takes precedence over the model's own timestamp.
            long timestamp = config.getEffectiveDate() != null
                    ? config.getEffectiveDate().getTime() : model.getTimestamp();
            writeLine(PDType1Font.HELVETICA, 10, MARGIN, "Coverage timestamp: " + TIMESTAMP_FORMAT.format(new Date(timestamp)));
            writeLine(PDType1Font.HELVETICA, 10, MARGIN, "Report generated: " + TIMESTAMP_FORMAT.format(new Date()));
            y -= LINE_HEIGHT;

            CoverageStats project = model.getProjectPackage();
            Metrics metrics = model.getProjectMetrics();
            writeLine(PDType1Font.HELVETICA_BOLD, 12, MARGIN, "Project summary");
            writeLine(PDType1Font.HELVETICA, 10, MARGIN, "Packages: " + metrics.getNumPackages()
                    + "   Files: " + metrics.getNumFiles() + "   Classes: " + metrics.getNumClasses()
                    + "   LOC: " + metrics.getLOC() + "   NCLOC: " + metrics.getNCLOC());
            writeLine(PDType1Font.HELVETICA, 10, MARGIN, "Methods: " + project.getTotalMethods()
                    + "   Statements: " + project.getTotalStmts()
                    + "   Conditionals: " + project.getTotalConds());
            writeLine(PDType1Font.HELVETICA, 10, MARGIN, "Total coverage: "
                    + Formatter.formatPercent(project.getPcElementsCovered()));
            y -= LINE_HEIGHT;

            // Headings are drawn once, so a page break inside the table does not repeat them.
            writeRow(PDType1Font.HELVETICA_BOLD, HEADINGS);
            CoverageStats[] packages = model.getPackages(CoverageModel.ALPHA_ORDER);
            for (int i = 0; i < packages.length; i++) {
                CoverageStats pkg = packages[i];
                writeRow(PDType1Font.HELVETICA, new String[] {
                    pkg.getPackage(),
                    Formatter.formatPercent(pkg.getPcMethodsCovered()),
                    Formatter.formatPercent(pkg.getPcStmtsCovered()),
                    Formatter.formatPercent(pkg.getPcCondsCovered()),
                    Formatter.formatPercent(pkg.getPcElementsCovered())});
            }
            // newPage only closes the stream of the page it leaves, so the last page's stream is
            // closed here, before saving.
            content.close();
            document.save(config.getOutFile());
        } finally {
            // Runs whether or not save succeeds, so the document's resources are released on
            // failure too.
            document.close();
        }
        log.info("Done.");
    }

    private void writeRow(PDFont font, String[] cells) throws IOException {
        // The check comes before drawing: a row starting at y = 51 is still drawn and leaves y at
        // 37, and only the next row moves to a new page.
        if (y < MARGIN) {
            newPage();
        }
        for (int i = 0; i < cells.length; i++) {
            writeText(font, 10, COLUMNS[i], cells[i]);
        }
        y -= LINE_HEIGHT;
    }

    private void writeLine(PDFont font, float size, float x, String text) throws IOException {
        writeText(font, size, x, text);
        // An 18 point title lowers y by 22, a 10 point line by 14.
        y -= size + 4;
    }

    private void writeText(PDFont font, float size, float x, String text) throws IOException {
        content.beginText();
        content.setFont(font, size);
        // Each call opens its own text object, so this offset is measured from the page origin,
        // not from the previous line.
        content.newLineAtOffset(x, y);
        content.showText(text);
        content.endText();
    }

    private void newPage() throws IOException {
        if (content != null) {
            content.close();
        }
        PDPage page = new PDPage(PDRectangle.A4);
        document.addPage(page);
        content = new PDPageContentStream(document, page);
        // On A4, which is about 842 points high, the first line starts near y = 792.
        y = page.getMediaBox().getHeight() - MARGIN;
    }
}
