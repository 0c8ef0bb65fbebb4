/*
 * Entry point for producing a coverage report. generateReport first asks the config to validate
 * itself, throwing the recorded reason as an exception on failure, then dispatches on the format's
 * type string to the PDF, XML or HTML reporter. main builds a historical report from command-line
 * arguments and a history directory named hist in the working directory.
 */
package com.norralio.tools.clover.reporters;

import com.norralio.tools.clover.Log;
import com.norralio.tools.clover.LogConfig;
import com.norralio.tools.clover.reporters.html.HtmlReporter;
import com.norralio.tools.clover.reporters.pdf.PdfReporter;
import com.norralio.tools.clover.reporters.xml.XMLReporter;

import java.io.File;

public class CloverReporter {
    private static final Log LOG = Log.getLogger("");

    public static void generateReport(ReportConfig rc) throws CloverReportException {
        if (!rc.validate()) {
            throw new CloverReportException(rc.getValidationFailureReason());
        }
        String type = rc.getFormat().getType();

        // Matching is exact and case-sensitive, so a type such as pdf falls through to the Not
        // implemented exception.
        if (type.equals("PDF")) {
            PdfReporter.generate(rc);
        } else if (type.equals("XML")) {
            XMLReporter.generate(rc);
        } else if (type.equals("HTML")) {
            HtmlReporter.generate(rc);
        } else {
            throw new CloverReportException("Not implemented");
        }
    }

    public static void main(String args[]) throws Exception {
        LogConfig.configure(LOG);
        HistoricalReportConfig hr = new HistoricalReportConfig();
        // args[0] supplies the init string and args[1] the output path.
        hr.setInitString(args[0]);
        hr.setOutFile(new File(args[1]));
        hr.setHistoryDir(new File("hist"));
        generateReport(hr);
    }
}
