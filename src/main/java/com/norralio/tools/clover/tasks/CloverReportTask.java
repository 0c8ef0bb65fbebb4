package com.norralio.tools.clover.tasks;

import com.norralio.tools.clover.AntLog;
import com.norralio.tools.clover.ConsoleLog;
import com.norralio.tools.clover.CoverageInit;
import com.norralio.tools.clover.InstrumentationException;
import com.norralio.tools.clover.reporters.BaseReport;
import com.norralio.tools.clover.reporters.CloverReporter;
import com.norralio.tools.clover.reporters.HistoricalReport;
import com.norralio.tools.clover.reporters.PackageReport;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.apache.tools.ant.BuildException;
import org.apache.tools.ant.Project;
import org.apache.tools.ant.Task;

/**
 * An Ant task which generates the configured current and historical Clover reports.
 * Report configurations that implement {@link Resolvable} are resolved against the
 * project before the report is generated.
 */
public class CloverReportTask extends Task {
    /**
     * Holds both current and historical configurations in the order they were added, and execute
     * generates them in that order.
     */
    private List reports = new ArrayList();
    
    /** Adds a current report. */
    public void addCurrent(CurrentEx report) {
        reports.add(report);
    }
    
    /** Adds a historical report. */
    public void addHistorical(HistoricalEx report) {
        reports.add(report);
    }
    
    /** Generates a set of reports as per the configuration specified. */
    public void execute() {
        String initstring = getProject().getProperty("clover.initstring");

        if (initstring == null) {
            throw new BuildException("You must set up clover with <clover-setup> prior " + 
                "to using the report task");
        }

        // set up the logging at execution time
        ConsoleLog.setInstance(new AntLog(getProject(), this));
        CoverageInit.init(ConsoleLog.getInstance());

        try {
            Iterator it = reports.iterator();
            while (it.hasNext()) {
                BaseReport report = (BaseReport) it.next();
                
                // Every configuration gets the project's init string before it is resolved and
                // generated, whatever it held before.
                report.setInitString(initstring);
                // Resolution must come before generation so that a nested format element takes
                // effect in this report.
                if (report instanceof Resolvable) {
                    ((Resolvable)report).resolve(getProject());
                }
                CloverReporter.generateReport(report);
            }
        } catch (InstrumentationException e) {
            throw new BuildException(e);
        }
    }


    /** A current report configuration whose format may be given as a nested element. */
    public static class CurrentEx extends PackageReport implements Resolvable {
        private CloverFormatType format;

        public void addFormat(CloverFormatType format) {
            this.format = format;
        }

        /**
         * Without a nested format element, the format already on the configuration is left as it
         * is.
         */
        public void resolve(Project p) {
            if (format != null) {
                setFormat(format.getActualFormat(p));
            }
        }
    }

    /** A historical report configuration whose format may be given as a nested element. */
    public static class HistoricalEx extends HistoricalReport implements Resolvable {
        private CloverFormatType format;

        public void addFormat(CloverFormatType format) {
            this.format = format;
        }

        public void resolve(Project p) {
            if (format != null) {
                setFormat(format.getActualFormat(p));
            }
        }
    }
}
