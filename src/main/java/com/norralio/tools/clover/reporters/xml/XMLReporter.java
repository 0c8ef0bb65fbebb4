/*
 * Builds an XML coverage report from a CoverageModel and writes it to the file named by a
 * BaseReport configuration, either from code through generateReport or from the command line
 * through main. writeReport builds an in-memory XmlElement tree: a coverage root holding one
 * project element, which holds project metrics and one element per package. Each package holds its
 * metrics and file elements, and each file holds class elements, file metrics and, when the format
 * asks for source-level detail, per-line counts. Project coverage counts are summed from the
 * package CoverageStats while the tree is built, and the finished tree is written in one pass at
 * the end.
 */
package com.norralio.tools.clover.reporters.xml;

import com.norralio.tools.clover.ConsoleLog;
import com.norralio.tools.clover.CoverageInit;
import com.norralio.tools.clover.CoverageModel;
import com.norralio.tools.clover.CoverageStats;
import com.norralio.tools.clover.InstrumentationException;
import com.norralio.tools.clover.Metrics;
import com.norralio.tools.clover.SourceCoverage;
import com.norralio.tools.clover.reporters.BaseReport;
import com.norralio.tools.clover.reporters.PackageReport;
import com.norralio.tools.clover.reporters.ReportFormat;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintWriter;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;

/**
 * Generates a report in XML format.
 */
public class XMLReporter
{
    /**
     * Shared console log used by both the static entry points and the instance methods for
     * progress and error messages.
     */
    private static final ConsoleLog LOG = ConsoleLog.getInstance();

    private CoverageModel model;
    /**
     * Supplies the output file, optional title, optional effective date and the report format read
     * while the tree is built.
     */
    private BaseReport config;
    private List entries = new LinkedList();
    private String title;

    private static final DateFormat dateFormat =
        new SimpleDateFormat("yyyy MM dd HH:mm:ss z");

    /**
     * Only stores the model and configuration; nothing is read from the model until writeReport
     * runs.
     */
    public XMLReporter(CoverageModel model,
                       BaseReport config) throws IOException
    {
        this.config = config;
        // The model, built once from the chosen run by the report configuration, serves every
        // metrics lookup in this report.
        this.model = model;
    }

    /**
     * Convenience method, to generate an XML report directly from a
     * {@link BaseReport} instance.
     *
     * @param config config info.
     * @throws InstrumentationException
     *   if there's a problem reading the database, or generating the report.
     */
    public static void generateReport(BaseReport config)
        throws InstrumentationException
    {
        try {
            CoverageInit.requireFeature(2);
            // Reports on the most recent run, filtered by the report format's filter.
            new XMLReporter(config.getCoverageModel(), config).writeReport();
        } catch (IOException e) {
            // Keeps only the IOException message, so callers see a failure to write the output
            // file as an InstrumentationException.
            throw new InstrumentationException("IO Exception: " + e.getMessage());
        }
    }

    /** XMLReporter MAIN routine */
    public static void main(String[] args)
    {
        CoverageInit.init(LOG);
        // A null result means parseArgs has already printed usage, so main does nothing more.
        BaseReport config = parseArgs(args);
        if (config != null) {
            try {
                generateReport(config);
            } catch (InstrumentationException e) {
                // Failures are logged rather than rethrown, so main returns normally even when no
                // report was written.
                LOG.error("An error occurred while generating the report", e);
            }
        }
    }

    /**
     * Actually write the XML document.
     */
    public void writeReport()
        throws IOException
    {
        // The whole tree is built in memory before writeDocument opens the output file, so a
        // failure while building leaves any existing output file untouched.
        XmlElement report = new XmlElement("coverage");
        // hardcoded report schema version
        report.addAttribute("clover", "1.1");
        // The generation time is written as a decimal string of wall-clock milliseconds.
        report.addAttribute("generated",
                            "" + System.currentTimeMillis());

        addProject(report);

        LOG.info("Writing report to '" + config.getOutFile() + "'");
        writeDocument(report);
        LOG.info("Done.");
    }

    private void writeDocument(XmlElement report) throws IOException
    {
        // FileWriter creates the file or replaces its contents, using the platform default
        // encoding.
        PrintWriter writer = new PrintWriter(new FileWriter(config.getOutFile()));
        report.write(writer, "");
        // Closing flushes the PrintWriter's buffer; without it the file could be left incomplete.
        writer.close();
    }

    private void addProject(XmlElement report)
    {
        XmlElement project = new XmlElement("project");
        if (config.getTitle() != null) {
            project.addAttribute("name", config.getTitle());
        }

        // The model's timestamp is the default, and a configured effective date replaces it; for
        // example, a date whose getTime is 1000 gives timestamp="1000".
        long timestamp = model.getTimestamp();
        if (config.getEffectiveDate() != null) {
            timestamp = config.getEffectiveDate().getTime();
        }
        project.addAttribute("timestamp", "" + timestamp);

        List packages = new LinkedList();
        // get all the package metrics.
        CoverageStats[] packageStats = model.getPackages();
        // With no packages the method returns before attaching the project, so the document holds
        // only the coverage root with its two attributes.
        if (packageStats == null || packageStats.length == 0) {
            return;
        }
        CoverageStats projectCoverage = null;
        // Package elements follow the order of the array returned by getPackages.
        for (int i = 0; i < packageStats.length; i++) {
            CoverageStats c = packageStats[i];
            XmlElement pkg = new XmlElement("package");
            pkg.addAttribute("name", c.getPackage());
            model.getPackageMetrics(c);
            pkg.addChild(packageMetrics(c));
            addChildren(pkg, fileElements(c));
            packages.add(pkg);
            // The first package's CoverageStats becomes the running project total, and later
            // packages are added into it. Its own package element was already built above, before
            // any plus call.
            if (i == 0) {
                projectCoverage = c;
            } else {
                projectCoverage.plus(c);
            }

        }
        // ok. all the packages are built up.
        project.addChild(projectMetrics(projectCoverage));

        // now attach the packages
        addChildren(project, packages);

        // and now the project.
        report.addChild(project);
    }

    private List fileElements(CoverageStats m)
    {
        // A package with no files still gets an element, holding only its metrics.
        SourceCoverage[] srcFiles = model.getFilesOf(m);
        List fileElements = new LinkedList();
        if (srcFiles == null || srcFiles.length == 0) {
            return fileElements;
        }
        for (int j = 0; j < srcFiles.length; j++) {
            // Children go in a fixed order: class elements, then file metrics, then any line
            // elements.
            XmlElement file = new XmlElement("file");
            file.addAttribute("name", srcFiles[j].getFilename());
            addChildren(file,
                        classElements(srcFiles[j].getClasses()));
            file.addChild(fileMetrics(srcFiles[j]));
            // Line-level elements appear only when the format's source-level flag is set, which
            // the -l option turns on.
            if (config.getFormat().getSrcLevel()) {
                addLineCoverage(srcFiles[j], file);
            }
            fileElements.add(file);
        }
        return fileElements;
    }

    private List classElements(CoverageStats[] srcClasses)
    {
        List classElements = new LinkedList();
        if (srcClasses == null || srcClasses.length == 0) {
            return classElements;
        }
        for (int i = 0; i < srcClasses.length; i++) {
            // Each class element carries only its name and coverage counts, with no size metrics.
            XmlElement clazz = new XmlElement("class");
            CoverageStats c = srcClasses[i];
            clazz.addAttribute("name", c.getName());
            clazz.addChild(coverageMetrics(c));
            classElements.add(clazz);
        }
        return classElements;
    }

    private XmlElement projectMetrics(CoverageStats projCover)
    {
        XmlElement metrics = new XmlElement("metrics");
        // Package, file and class counts and sizes come from the model's project Metrics, but the
        // coverage counts come from the CoverageStats summed across packages in addProject.
        Metrics m = model.getProjectMetrics();
        metrics.addAttribute("packages", m.getNumPackages());
        metrics.addAttribute("files", m.getNumFiles());
        metrics.addAttribute("classes", m.getNumClasses());
        addSizeMetrics(metrics, m);
        addCoverageCounts(metrics, projCover);
        return metrics;
    }

    private XmlElement packageMetrics(CoverageStats pkCover)
    {
        XmlElement metrics = new XmlElement("metrics");
        // Same split as for the project: sizes and counts come from the model's Metrics, and
        // coverage counts come from the package CoverageStats passed in.
        Metrics m = model.getPackageMetrics(pkCover);
        metrics.addAttribute("files", m.getNumFiles());
        metrics.addAttribute("classes", m.getNumClasses());
        addSizeMetrics(metrics, m);
        addCoverageCounts(metrics, pkCover);
        return metrics;
    }

    private void addLineCoverage(SourceCoverage f, XmlElement fileEl) {
        int length = f.getLineCount();
        // Indexes run from zero to getLineCount minus one, and each line can yield up to three
        // elements, in method, stmt, cond order, all sharing the same num. For example, index 4
        // holding both a method and a statement gives two line elements with num="5".
        for (int i = 0; i < length; i++) {
            SourceCoverage.MethodInfo method = f.getMethodInfo(i);
            if (method != null) {
                XmlElement line = new XmlElement("line");
                line.addAttribute("num",i + 1); // XML lines are 1-based.
                line.addAttribute("type", "method");
                line.addAttribute("count", method.getHits());
                fileEl.addChild(line);
            }
            SourceCoverage.StmtInfo stmt = f.getStmtInfo(i);
            if (stmt != null) {
                XmlElement line = new XmlElement("line");
                line.addAttribute("num",i + 1); // XML lines are 1-based.
                line.addAttribute("type", "stmt");
                line.addAttribute("count", stmt.getHits());
                fileEl.addChild(line);
            }
            SourceCoverage.CondInfo cond = f.getCondInfo(i);
            // Conditionals record separate true and false counts instead of a single hit count.
            if (cond != null) {
                XmlElement line = new XmlElement("line");
                line.addAttribute("num",i + 1); // XML lines are 1-based.
                line.addAttribute("type", "cond");
                line.addAttribute("truecount", cond.getTrueCount());
                line.addAttribute("falsecount", cond.getFalseCount());
                fileEl.addChild(line);
            }
        }
    }

    private XmlElement fileMetrics(SourceCoverage info)
    {
        XmlElement metrics = new XmlElement("metrics");
        CoverageStats fileCoverage = info.getFileCoverage();
        Metrics m = model.getFileMetrics(info);
        // The class count comes from the SourceCoverage itself, while LOC and NCLOC come from
        // the model's file metrics.
        metrics.addAttribute("classes", info.getNumClasses());
        addSizeMetrics(metrics, m);
        addCoverageCounts(metrics, fileCoverage);
        return metrics;
    }

    private void addSizeMetrics(XmlElement metrics, Metrics m)
    {
        // loc and ncloc are added to project, package and file metrics, but never to class
        // metrics.
        metrics.addAttribute("loc", m.getLOC());
        metrics.addAttribute("ncloc", m.getNCLOC());
    }

    private XmlElement coverageMetrics(CoverageStats m)
    {
        XmlElement metrics = new XmlElement("metrics");
        addCoverageCounts(metrics, m);
        return metrics;
    }

    private void addCoverageCounts(XmlElement metrics, CoverageStats c)
    {
        // Writes eight attributes, four totals followed by the matching covered counts, and is
        // used for every level from project down to class.
        metrics.addAttribute("methods", c.getTotalMethods());
        metrics.addAttribute("elements", c.getTotalElements());
        metrics.addAttribute("statements", c.getTotalStmts());
        metrics.addAttribute("conditionals", c.getTotalConds());
        metrics.addAttribute("coveredmethods", c.getMethodsCovered());
        metrics.addAttribute("coveredelements", c.getElementsCovered());
        metrics.addAttribute("coveredstatements", c.getStmtsCovered());
        metrics.addAttribute("coveredconditionals", c.getCondsCovered());
    }

    private XmlElement newTextElement(String name, String text)
    {
        XmlElement el = new XmlElement(name);
        el.addText(text);
        return el;
    }

    private void addChildren(XmlElement parent, List children)
    {
        // A null or empty list leaves the parent unchanged; otherwise children are appended in
        // list order.
        if (children == null || children.size() == 0) {
            return;
        }
        for (Iterator iter = children.iterator(); iter.hasNext();) {
            XmlElement child = (XmlElement) iter.next();
            parent.addChild(child);
        }
    }

    private static BaseReport parseArgs(String[] args)
    {
        // Starts from a PackageReport in the default XML format, and the options below only adjust
        // it.
        PackageReport config = new PackageReport();
        config.setFormat(ReportFormat.DEFAULT_XML);
        try {
            // Unrecognised arguments are skipped without error.
            for (int i = 0; i < args.length; i++) {
                if (args[i].equals("-o") || args[i].equals("--outfile")) {
                    // Options that take a value advance i past it with ++i; if such an option is
                    // the last argument, the index runs past the array and the catch below reports
                    // a missing parameter.
                    config.setOutFile(new File(args[++i]));
                } else if (args[i].equals("-i") || args[i].equals("--initstring")) {
                    config.setInitString(args[++i]);
                } else if (args[i].equals("-t") || args[i].equals("--title")) {
                    config.setTitle(args[++i]);
                } else if (args[i].equals("-l") || args[i].equals("--lineinfo")) {
                    config.getFormat().setSrcLevel(true);
                } else if (args[i].equals("-d") || args[i].equals("--debug")) {
                    ConsoleLog.setDebugEnabled(true);
                } else if (args[i].equals("-v") || args[i].equals("--verbose")) {
                    ConsoleLog.setVerboseEnabled(true);
                }
            }
            // Once parsing is done, validation decides whether the configuration is usable; on
            // failure the reason is printed and null is returned.
            if (!config.validate()) {
                printUsage(config.getValidationFailureReason());
                config = null;
            }
        } catch (ArrayIndexOutOfBoundsException aioobe) {
            printUsage("Missing a parameter.");
            config = null;
        }
        return config;
    }

    private static void printUsage(String msg)
    {
        // The message line is printed only when one is given, while the option summary is always
        // printed to standard output.
        if (msg != null) {
            System.out.println(msg);
        }
        System.out.println("Usage: XMLReporter OPTIONS\n" +
                           "-o, --outfile  <dir>\t\t the file to write XML output to.\n" +
                           "-i, --initstring  <string>\t" +
                           "clover initstring\n" +
                           "-l, --lineinfo  \t include source-level coverage info\n" +
                           "-t, --title  <report title>\t" +
                           "optional: report title.\n" +
                           "-d, --debug \t" +
                           "optional: switch logging level to debug\n" +
                           "-v, --verbose \t" +
                           "optional: switch logging level to verbose\n");
    }
}
