/*
 * Validates a report configuration and hands it to the PDF, XML or HTML reporter that matches its
 * format type. main builds a historical report from command-line arguments and runs it through the
 * same path.
 */
package com.norralio.tools.clover.reporters;

import com.norralio.tools.clover.ConsoleLog;
import com.norralio.tools.clover.CoverageInit;
import com.norralio.tools.clover.InstrumentationException;
import com.norralio.tools.clover.reporters.html.HtmlReporter;
import com.norralio.tools.clover.reporters.pdf.PdfReporter;
import com.norralio.tools.clover.reporters.xml.XMLReporter;

import java.io.File;

/**
 * Generates Clover Reports.
 */
public class CloverReporter {
    private static final ConsoleLog log = ConsoleLog.getInstance();

    public static void generateReport(BaseReport config) throws InstrumentationException {
        // When validation fails, its failure reason becomes the exception message and no reporter
        // runs.
        if (config.validate() == false) {
            throw new InstrumentationException(config.getValidationFailureReason());
        }

        String type = config.getFormat().getType();
        // Matching is exact and case-sensitive, so a type of "pdf" falls through to "Not
        // implemented".
        if (type.equals("PDF")) {
            PdfReporter.generateReport(config);
        } else if (type.equals("XML")) {
            XMLReporter.generateReport(config);
        } else if (type.equals("HTML")) {
            HtmlReporter.runReport(config);
        } else {
            throw new InstrumentationException("Not implemented");
        }
    }

    public static void main(String[] args) throws Exception {
        CoverageInit.init(log);

        HistoricalReport settings = new HistoricalReport();
        // The first argument is the init string and the second is the output file; fewer than two
        // arguments throws ArrayIndexOutOfBoundsException.
        settings.setInitString(args[0]);
        settings.setOutFile(new File(args[1]));
        // The relative "hist" path resolves against the working directory.
        settings.setHistoryDir(new File("hist"));


        generateReport(settings);
    }
}
