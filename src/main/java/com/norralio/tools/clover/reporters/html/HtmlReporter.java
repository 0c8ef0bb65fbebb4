/*
 * Turns a coverage model, or a series of historical coverage snapshots, into a directory of HTML
 * pages rendered through Velocity templates. A static entry point (runReport, one of the generate
 * methods, or main) builds one instance from a report. The constructor fixes the output directory,
 * the title and the sort comparators. writeCoverageReport or writeHistoricalReport then fills a
 * fresh VelocityContext for each page with shared attributes plus page data, and merges a template
 * into a file. Source pages come from renderSourceLines, which pairs each line's coverage data
 * with a syntax-highlighted copy from highlightSource. That copy depends on block-comment state
 * carried from one line to the next. Velocity is configured once in the static initializer, and
 * the outcome is cached.
 */
package com.norralio.tools.clover.reporters.html;

import com.norralio.tools.clover.BuildOptions;
import com.norralio.tools.clover.ConsoleLog;
import com.norralio.tools.clover.ContextFilter;
import com.norralio.tools.clover.CoverageInit;
import com.norralio.tools.clover.CoverageModel;
import com.norralio.tools.clover.CoverageStats;
import com.norralio.tools.clover.InstrumentationException;
import com.norralio.tools.clover.SourceCoverage;
import com.norralio.tools.clover.BuildInfo;
import com.norralio.tools.clover.model.CoverageMetrics;
import com.norralio.tools.clover.model.MetricsCalculator;
import com.norralio.tools.clover.reporters.BaseReport;
import com.norralio.tools.clover.reporters.HistoricalReport;
import com.norralio.tools.clover.reporters.PackageReport;
import com.norralio.tools.clover.reporters.ReportFormat;
import com.norralio.tools.clover.reporters.util.ChartFactory;
import com.norralio.tools.clover.reporters.util.CoverageInclusion;
import com.norralio.tools.clover.reporters.util.CoverageMover;
import com.norralio.tools.clover.reporters.util.HistoricalData;
import com.norralio.tools.clover.util.format.TextFormatter;
import org.jfree.chart.ChartUtils;
import org.apache.velocity.VelocityContext;
import org.apache.velocity.app.Velocity;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.LineNumberReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;

public class HtmlReporter {

    private static final ConsoleLog log = ConsoleLog.getInstance();

    // comparator labels and codes
    public static final String[] ORDER_LABELS = {"coverage ascending", "coverage descending", "alphabetic"};
    /**
     * Parallel to ORDER_LABELS: the label at index i describes the code at index i, and each code
     * is one of the strings the constructor tests for.
     */
    public static final String[] ORDER_CODES = {"asc", "desc", "alpha"};

    /**
     * Set only by writeCoveragePages; the package summary, source page and top-level summary
     * writers read metrics from it, so they must run after it is assigned.
     */
    private CoverageModel coverageModel;
    /**
     * Start of the reported period: the model timestamp for coverage reports, or the first
     * snapshot for historical ones; addCommonAttributes formats it, so it must be set before any
     * page is built.
     */
    private Date startDate;
    /**
     * Filled by processPackage with every package's classes and read once by writeAllClassesPage.
     * It is never cleared, so each instance writes one coverage report.
     */
    private List allClasses = new LinkedList();

    private File outDir;
    /**
     * The constructor always sets this to alphabetic order; it sorts class lists and the
     * all-packages navigation page.
     */
    private Comparator classComparator;
    /**
     * Chosen from the report's orderby setting; it sorts the package summary and each package's
     * class summary.
     */
    private Comparator packageComparator;
    private BaseReport report;

    private String title;
    private String titleAnchor;
    private String titleTarget;
    /**
     * Captured once in the constructor, so every page of one run shows the same generation time.
     */
    private String reportTimestamp;

    /**
     * Loaded at the start of writeHistoricalPages; it supplies the timestamps, metrics, movers and
     * chart series.
     */
    private HistoricalData historicalData;

    /**
     * One shared helper, handed to every template under the name renderUtil.
     */
    private static final HtmlPathFormatter renderUtil = new HtmlPathFormatter();

    /**
     * Opening tags wrap highlighted tokens in CSS classes that the stylesheet is expected to
     * define; every closing tag is the same plain span end.
     */
    private static final String KEYWORD_OPEN_SPAN = "<span class=\"keyword\">";
    private static final String KEYWORD_CLOSE_SPAN = "</span>";
    private static final String STRING_OPEN_SPAN = "<span class=\"string\">";
    private static final String STRING_CLOSE_SPAN = "</span>";
    private static final String JAVADOC_OPEN_SPAN = "<span class=\"javadoc\">";
    private static final String JAVADOC_CLOSE_SPAN = "</span>";
    private static final String COMMENT_OPEN_SPAN = "<span class=\"comment\">";
    private static final String COMMENT_CLOSE_SPAN = "</span>";

    /**
     * Whole words made only of letters are looked up here, so each entry must be lowercase letters
     * with at least two characters to ever match.
     */
    private static final HashSet JAVA_KEYWORDS = new HashSet();
    private static final HashSet JAVADOC_TAGS = new HashSet();
    /**
     * Pattern gives weekday name, month name, day, four-digit year, 24-hour time and time zone; it
     * is shared by all pages and both timestamps.
     */
    private static final DateFormat TIMESTAMP_FORMAT;

    static {
        // java keywords
        JAVA_KEYWORDS.add("package");
        JAVA_KEYWORDS.add("import");
        JAVA_KEYWORDS.add("void");
        JAVA_KEYWORDS.add("boolean");
        JAVA_KEYWORDS.add("byte");
        JAVA_KEYWORDS.add("char");
        JAVA_KEYWORDS.add("short");
        JAVA_KEYWORDS.add("int");
        JAVA_KEYWORDS.add("float");
        JAVA_KEYWORDS.add("long");
        JAVA_KEYWORDS.add("double");
        JAVA_KEYWORDS.add("private");
        JAVA_KEYWORDS.add("public");
        JAVA_KEYWORDS.add("protected");
        JAVA_KEYWORDS.add("static");
        JAVA_KEYWORDS.add("transient");
        JAVA_KEYWORDS.add("native");
        JAVA_KEYWORDS.add("synchronized");
        JAVA_KEYWORDS.add("volatile");
        JAVA_KEYWORDS.add("class");
        JAVA_KEYWORDS.add("extends");
        JAVA_KEYWORDS.add("interface");
        JAVA_KEYWORDS.add("implements");
        JAVA_KEYWORDS.add("this");
        JAVA_KEYWORDS.add("super");
        JAVA_KEYWORDS.add("throws");
        JAVA_KEYWORDS.add("assert");
        JAVA_KEYWORDS.add("if");
        JAVA_KEYWORDS.add("else");
        JAVA_KEYWORDS.add("for");
        JAVA_KEYWORDS.add("while");
        JAVA_KEYWORDS.add("do");
        JAVA_KEYWORDS.add("break");
        JAVA_KEYWORDS.add("continue");
        JAVA_KEYWORDS.add("return");
        JAVA_KEYWORDS.add("switch");
        JAVA_KEYWORDS.add("throw");
        JAVA_KEYWORDS.add("case");
        JAVA_KEYWORDS.add("default");
        JAVA_KEYWORDS.add("try");
        JAVA_KEYWORDS.add("finally");
        JAVA_KEYWORDS.add("catch");
        JAVA_KEYWORDS.add("instanceof");
        JAVA_KEYWORDS.add("true");
        JAVA_KEYWORDS.add("false");
        JAVA_KEYWORDS.add("null");
        JAVA_KEYWORDS.add("new");

        // javadoc tags
        JAVADOC_TAGS.add("author");
        JAVADOC_TAGS.add("version");
        JAVADOC_TAGS.add("see");
        JAVADOC_TAGS.add("since");
        JAVADOC_TAGS.add("deprecated");
        JAVADOC_TAGS.add("param");
        JAVADOC_TAGS.add("return");
        JAVADOC_TAGS.add("exception");
        JAVADOC_TAGS.add("value");
        JAVADOC_TAGS.add("serial");
        JAVADOC_TAGS.add("inheritDoc");
        JAVADOC_TAGS.add("linkplain");
        JAVADOC_TAGS.add("docRoot");
        JAVADOC_TAGS.add("throws");

        // initialize velocity
        initVelocity();

        // Assigned after initVelocity runs; initVelocity does not use this formatter, so the order
        // is harmless.
        TIMESTAMP_FORMAT = new SimpleDateFormat("EEE MMM d yyyy HH:mm:ss z");
    }

    /**
     * Dispatches on the report's runtime type. Any BaseReport that is neither a PackageReport nor
     * a HistoricalReport is rejected before anything is written.
     */
    public static void runReport(BaseReport report) throws InstrumentationException {
        if (report instanceof PackageReport) {
            generateCoverageReport(report);
        } else if (report instanceof HistoricalReport) {
            generateHistoricalReport(report);
        } else {
            throw new InstrumentationException("No report type specified");
        }
    }

    /**
     * Renders a historical report.
     *
     * @param report the report to render
     * @throws com.norralio.tools.clover.InstrumentationException if rendering fails
     */
    public static void generateHistoricalReport(BaseReport report) throws InstrumentationException {
        CoverageInit.requireFeature(16L);
        try {
            new HtmlReporter(report).writeHistoricalReport();
        } catch (IOException ex) {
            throw new InstrumentationException("IOException: " + ex.getMessage());
        } catch (Exception ex) {
            ex.printStackTrace();
            throw new InstrumentationException(ex.getClass().getName() + ": " + ex.getMessage());
        }
    }

    /**
     * Renders a coverage report.
     *
     * @param report the report to render
     * @throws com.norralio.tools.clover.InstrumentationException if rendering fails
     */
    public static void generateCoverageReport(BaseReport report) throws InstrumentationException {
        CoverageInit.requireFeature(4L);
        try {
            new HtmlReporter(report).writeCoverageReport();
        } catch (IOException ex) {
            // Unlike the historical path, the original exception is wrapped as the cause rather
            // than reduced to text.
            throw new InstrumentationException(ex);
        } catch (Exception ex) {
            throw new InstrumentationException(ex);
        }
    }

    /**
     * Creates the output directory eagerly, so a bad path fails here before any template work.
     * Throws if the report is neither a package nor a historical report.
     */
    public HtmlReporter(BaseReport report) throws IOException, InstrumentationException {
        this.report = report;
        outDir = this.report.getOutFile();
        // mkdirs returns false when the directory already exists, so failure is reported only when
        // the path still is not a directory afterwards.
        if (!outDir.mkdirs() && !outDir.isDirectory()) {
            throw new IOException("Failed to create directory " + outDir);
        }
        // Null title and anchor become empty strings, and a null target becomes "_top", so
        // templates never see null for these three values.
        this.title = this.report.getTitle() != null ? this.report.getTitle() : "";
        this.titleAnchor = this.report.getTitleAnchor() != null ? this.report.getTitleAnchor() : "";
        this.titleTarget = this.report.getTitleTarget() != null ? this.report.getTitleTarget() : "_top";
        String orderby = this.report.getFormat().getOrderby();

        // Defaults: classes alphabetic, packages by ascending coverage; with no orderby set these
        // stay in force.
        classComparator = CoverageModel.ALPHA_ORDER;
        packageComparator = CoverageModel.PC_ASC_ORDER;
        if (orderby != null) {
            if (orderby.equals("alpha")) {
                packageComparator = CoverageModel.ALPHA_ORDER;
            } else if (orderby.equals("desc")) {
                packageComparator = CoverageModel.PC_DESC_ORDER;
            } else if (orderby.equals("asc")) {
                packageComparator = CoverageModel.PC_ASC_ORDER;
            } else {
                // Any string other than the three known codes is passed to CoverageMetrics to
                // build a comparator from that name. Whatever that call returns becomes the
                // package ordering.
                packageComparator = CoverageMetrics.getHasMetricsComparator(orderby);
            }
        }
        this.reportTimestamp = TIMESTAMP_FORMAT.format(new Date(System.currentTimeMillis()));

        // The type check runs after the directory has been created, so an unsupported report still
        // leaves an empty output directory behind.
        if (!(this.report instanceof PackageReport) && !(this.report instanceof HistoricalReport)) {
            throw new InstrumentationException("Unknown report type: " + this.report.getClass().getName());
        }
    }

    /**
     * Parses command-line arguments.
     *
     * @param args an array containing the commandline arguments.
     * @return the initialized report, or null if the arguments are invalid
     */
    private static BaseReport parseArguments(String[] args) {
        // Always builds a PackageReport with default formatting; the command line cannot request a
        // historical report.
        BaseReport report = new PackageReport();
        report.setFormat(ReportFormat.DEFAULT);
        try {
            // Unrecognised arguments are skipped silently. Options taking a value advance i with
            // args[++i], so the value is consumed and not parsed as an option.
            for (int i = 0; i < args.length; i++) {
                if (args[i].equals("-o") || args[i].equals("--outputdir")) {
                    report.setOutFile(new File(args[++i]));
                } else if (args[i].equals("-i") || args[i].equals("--initstring")) {
                    report.setInitString(args[++i]);
                } else if (args[i].equals("-t") || args[i].equals("--title")) {
                    report.setTitle(args[++i]);
                } else if (args[i].equals("-e") || args[i].equals("--showempty")) {
                    report.getFormat().setShowEmpty(true);
                } else if (args[i].equals("-h") || args[i].equals("--hidesrc")) {
                    report.getFormat().setSrcLevel(false);
                } else if (args[i].equals("-bw")) {
                    report.getFormat().setBw(true);
                } else if (args[i].equals("-b") || args[i].equals("--hidebars")) {
                    report.getFormat().setShowBars(false);
                } else if (args[i].equals("-c") || args[i].equals("--orderby")) {
                    report.getFormat().setOrderby(args[++i]);
                } else if (args[i].equals("-n") || args[i].equals("--nocache")) {
                    report.getFormat().setNoCache(true);
                } else if (args[i].equals("-d") || args[i].equals("--debug")) {
                    ConsoleLog.setDebugEnabled(true);
                } else if (args[i].equals("-v") || args[i].equals("--verbose")) {
                    ConsoleLog.setVerboseEnabled(true);
                } else if (args[i].equals("-l") || args[i].equals("--ignore")) {
                    report.getFormat().setFilter(new ContextFilter(args[++i]));
                } else if (args[i].equals("-tw") || args[i].equals("--tabwidth")) {
                    // i is advanced before the inner try, so a missing value raises
                    // ArrayIndexOutOfBoundsException, which the inner catch does not handle; it
                    // reaches the outer catch instead.
                    i++;
                    try {
                        int tabVal = Integer.parseInt(args[i]);
                        // Accepts 0 through 10 inclusive. For example, "-tw 12" logs a range
                        // warning and "-tw x" logs a parse warning; both keep the previous width.
                        if (tabVal >= 0 && tabVal <= 10) {
                            report.getFormat().setTabWidth(tabVal);
                        } else {
                            log.warn("ignoring tab width value, out of range 0.." + 10);
                        }
                    } catch (NumberFormatException nfe) {
                        log.warn("ignoring illegal tab width: " + nfe.getMessage());
                    }
                }
            }
            // Validation runs only after all arguments are applied, so its failure reason reflects
            // the complete option set.
            if (!report.validate()) {
                printUsage(report.getValidationFailureReason());
                report = null;
            }
        } catch (ArrayIndexOutOfBoundsException ex) {
            printUsage("Missing a parameter.");
            report = null;
        }
        return report;
    }

    /**
     * Prints to standard error; a null message prints the usage text without the error line.
     */
    private static void printUsage(String message) {
        System.err.println();
        if (message != null) {
            System.err.println("  *** ERROR: " + message);
        }
        System.err.println();
        System.err.println("  USAGE: " + HtmlReporter.class.getName() + " [OPTIONS] PARAMS\n\n" +
                "  PARAMS:\n" +
                "    -i, --initstring <string>\tclover initstring\n\n" +
                "    -o, --outputdir <dir>\toutput directory for generated html.\n\n" +
                "  OPTIONS:\n" +
                "    -t, --title <string>\treport title.\n\n" +
                "    -bw\t\t\t\tDon't colour syntax-hilight source - smaller html output.\n\n" +
                "    -e, --showempty\t\tshow classes/packages even if they don't have any\n" +
                "\t\t\t\tstatements, methods or conditionals. default is false\n\n" +
                "    -n, --nocache\t\tinsert no-cache browser directives in html output.\n\n" +
                "    -h, --hidesrc\t\tdon't render source code. default is false.\n\n" +
                "    -b, --hidebars\t\tdon't render coverage bars. default is false.\n\n" +
                "    -tw, --tabwidth <int>\t number of spaces a tab should be rendered as. default is 4.\n\n" +
                "    -d, --debug \t\tswitch logging level to debug\n\n" +
                "    -v, --verbose \t\tswitch logging level to verbose\n\n" +
                "    -l, --ignore <string>\tcomma or space separated list of blocks to ignore\n" +
                "\t\t\t\twhen generating coverage reports. Most useful one is \"catch\".\n" +
                "\t\t\t\tvalid values are \"static\",\"instance\",\"constructor\",\"method\",\"switch\",\n" +
                "\t\t\t\t\"while\",\"do\",\"for\",\"if\",\"else\",\"try\",\"catch\",\"finally\",\"sync\"\n\n" +

                "    -c, --orderby <compname>\tcomparator to use when listing packages and classes.\n" +
                "\t\t\t\tvalid values are \"alpha\" - alphabetic, \"desc\" - coverage descending,\n" +
                "\t\t\t\t\"asc\" - coverage ascending. default is \"asc\".\n\n");
    }

    /**
     * Generate clover report using info from the clover database.
     *
     * @param args string[] arguments
     */
    public static void main(String[] args) {
        // Returns quietly when the arguments are invalid or Velocity could not start. Rendering
        // errors are logged, not rethrown, so main never exits with an exception from rendering.
        CoverageInit.init(log);
        BaseReport report = parseArguments(args);
        // The static initializer has already attempted setup, so this call returns the cached
        // outcome and does not configure Velocity a second time.
        if (report == null || !initVelocity()) {
            return;
        }
        try {
            new HtmlReporter(report).writeCoverageReport();
        } catch (IOException ex) {
            log.error("IO Exception occured rendering report: " + ex.getMessage(), ex);
        } catch (Exception ex) {
            log.error("A problem was encountered while rendering the report: " + ex.getMessage(), ex);
        }
    }

    /**
     * Three states: null means setup was not yet attempted; TRUE or FALSE records the first
     * attempt's result.
     */
    private static Boolean velocityInitialized;

    /**
     * Runs setup at most once. A failure is cached as well, so later calls return false without
     * retrying.
     */
    public static boolean initVelocity() {
        if (velocityInitialized != null) {
            return velocityInitialized.booleanValue();
        }
        try {
            // Templates are loaded through CloverVelocityResourceLoader with caching on.
            // Velocity's log goes to the shared ConsoleLog through VelocityLogAdapter, and invalid
            // template references are not logged.
            Velocity.setProperty("resource.loader", "class");
            Velocity.setProperty("velocimacro.library", "");
            Velocity.setProperty("class.resource.loader.class", CloverVelocityResourceLoader.class.getName());
            Velocity.setProperty("class.resource.loader.cache", "true");
            Velocity.setProperty("runtime.log.logsystem", new VelocityLogAdapter(log));
            Velocity.setProperty("runtime.log.invalid.references", "false");
            Velocity.init();
        } catch (Exception ex) {
            ex.printStackTrace();
            velocityInitialized = Boolean.FALSE;
            return false;
        }
        velocityInitialized = Boolean.TRUE;
        return true;
    }

    /**
     * True when the PackageReport names a single package. Set in writeCoveragePages; it stays
     * false for historical reports.
     */
    private boolean packageLevel;

    /**
     * Puts the attributes every template shares. Callers add page-specific values after this, so a
     * later put with the same key would replace one of these.
     */
    private void addCommonAttributes(VelocityContext ctx) {
        ctx.put("pageTitle", this.title);
        ctx.put("pageTitleIsLink", new Boolean(titleAnchor != null && titleAnchor.length() > 0));
        ctx.put("pageTitleAnchor", this.titleAnchor);
        ctx.put("pageTitleTarget", this.titleTarget);
        ctx.put("titlePrefix", BuildInfo.statusText);
        ctx.put("renderUtil", renderUtil);
        // Throws if startDate is still null, which is why both write paths assign it before
        // building any page.
        ctx.put("startTimestamp", TIMESTAMP_FORMAT.format(this.startDate));
        ctx.put("cloverURL", "http://www.toolvendor.example/clover");
        ctx.put("cloverReleaseNum", "1.2.4_02");
        ctx.put("reportTimestamp", this.reportTimestamp);
        ctx.put("packageLevel", new Boolean(packageLevel));
        ctx.put("showEmpty", new Boolean(report.getFormat().getShowEmpty()));
        ctx.put("showSrc", new Boolean(report.getFormat().getSrcLevel()));
        ctx.put("showBars", new Boolean(report.getFormat().getShowBars()));
        ctx.put("noCache", new Boolean(report.getFormat().getNoCache()));
        ctx.put("expired", new Boolean(BuildOptions.verboseMode));
        ctx.put("outOfDateMessage", "The source file used to generate this report was changed" +
                " after Clover generated coverage information. The coverage reported" +
                " may not match the source lines. You should regenerate the coverage" +
                " information and the report to ensure the files are in sync.");

        // The header is empty unless debug mode is on. The footer always begins with the source
        // directory and a space, and in debug mode verbose mode picks which further BuildOptions
        // value is appended to each.
        String headerMsg = "";
        String footerMsg = "";

        if (BuildOptions.debugMode) {
            headerMsg += BuildOptions.sourceDir + " ";
            if (BuildOptions.verboseMode) {
                headerMsg += BuildOptions.licenseFile + " " + BuildOptions.classpath;
            } else {
                headerMsg += BuildOptions.cacheDir;
            }
        }
        footerMsg += BuildOptions.sourceDir + " ";
        if (BuildOptions.debugMode) {
            if (BuildOptions.verboseMode) {
                footerMsg += BuildOptions.licenseFile;
            } else {
                footerMsg += BuildOptions.cacheDir;
            }
        }
        // Both messages go through TextFormatter before reaching the templates.
        ctx.put("headerMsg", TextFormatter.format(headerMsg));
        ctx.put("footerMsg", TextFormatter.format(footerMsg));

    }

    /**
     * Generates a report containing historical metrics.
     *
     * @throws Exception if a problem occurs
     */
    public void writeHistoricalReport() throws Exception {
        CoverageInit.requireFeature(16L);
        writeHistoricalPages();
    }

    /** Writes the pages; the licence check above comes first. */
    void writeHistoricalPages() throws Exception {
        // Writes style.css and historical.html, plus chart images under img; it reuses one context
        // for both templates.
        log.info("Writing historical report to '" + outDir + "'");
        
        historicalData = new HistoricalData(report);
        // The first snapshot's timestamp becomes the report start, and the last one becomes
        // endTimestamp further down.
        startDate = new Date(historicalData.getFirstTimestamp());

        VelocityContext ctx = new VelocityContext();
        addCommonAttributes(ctx);

        File styleFile = new File(outDir, "style.css");
        // Written through FileWriter, so the stylesheet uses the platform's default charset, while
        // the HTML pages are written as UTF-8.
        BufferedWriter styleWriter = new BufferedWriter(new FileWriter(styleFile));
        try {
            Velocity.mergeTemplate("html_res/style.css", "ASCII", ctx, styleWriter);
        } finally {
            styleWriter.close();
        }

        File histFile = new File(outDir, "historical.html");
        BufferedWriter histWriter = new BufferedWriter(new OutputStreamWriter(new FileOutputStream(histFile), "UTF-8"));
        try {
            ctx.put("historical", historicalData);
            ctx.put("hasmetrics", historicalData.getSubjectMetrics());
            ctx.put("calc", MetricsCalculator.getInstance());

            ctx.put("endTimestamp", TIMESTAMP_FORMAT.format(new Date((historicalData.getLastTimestamp()))));

            // The lists are built only when movers are enabled; otherwise the gainers, losers,
            // range and threshold keys are absent from the context.
            if (historicalData.showMovers()) {
                List moverList = historicalData.getMoversList();
                // The reversal happens in place on the list returned by historicalData.
                Collections.reverse(moverList);

                List gainers = new LinkedList();
                List losers = new LinkedList();

                // Caps each side separately. For example, with range 2 and a reversed list of +5,
                // +3, -1, +1, -4, -6, the gainers are +5 and +3, and the losers are first -1 and
                // -4, then reversed to -4 and -1.
                int range = ((HistoricalReport) report).getMovers().getRange();

                for (Iterator i = moverList.iterator(); i.hasNext();) {
                    CoverageMover mover = (CoverageMover) i.next();
                    // A zero difference counts as a gain, because only strictly negative values go
                    // to losers.
                    if (mover.getPcDiff() < 0) {
                        // keep at most range entries
                        if (losers.size() < range) {
                            losers.add(mover);
                        }
                    } else {
                        if (gainers.size() < range) {
                            gainers.add(mover);
                        }
                    }
                }
                ctx.put("gainers", gainers);
                // Puts the losers back in the order they had before the earlier reversal.
                Collections.reverse(losers);
                ctx.put("losers", losers);

                ctx.put("range", new Integer(range));
                ctx.put("threshold", ((HistoricalReport) report).getMovers().getThreshold());
            }

            // Creates img and copies the shared images first, so the chart files have a directory
            // to land in.
            File chartDir = prepareImageDir();
            List charts = ((HistoricalReport) report).getCharts();

            // Keys and values come from the same map, so the two lists iterate in matching order
            // and pair each date label with its model.
            List dateLabels = new LinkedList(historicalData.getHistoricalModels().keySet());
            List timestamps = new LinkedList(historicalData.getHistoricalModels().values());

            List chartNames = new ArrayList();
            // One name, chartN.jpg, is recorded for every entry whatever its type; an image is
            // saved only for Coverage and Metrics entries.
            for (int i = 0, size = charts.size(); i < size; i++) {
                String filename = "chart" + i + ".jpg";
                chartNames.add(filename);
                if (charts.get(i) instanceof BaseReport.Coverage) {
                    CoverageInclusion include = ((BaseReport.Coverage) charts.get(i)).getInclude();
                    // Coverage charts are 640x480 JPEGs at full quality, with the series chosen by
                    // the entry's inclusion setting.
                    ChartUtils.saveChartAsJPEG(
                            new File(chartDir, filename),
                            1f,
                            ChartFactory.createChart(
                                    null,
                                    null,
                                    "Coverage (%)",
                                    dateLabels,
                                    timestamps,
                                    include,
                                    true,
                                    true),
                            640,
                            480);
                } else if (charts.get(i) instanceof HistoricalReport.Metrics) {
                    HistoricalReport.Metrics metrics = (HistoricalReport.Metrics) charts.get(i);
                    CoverageInclusion include = metrics.getInclude();
                    // Metrics charts use the other createChart overload, which also takes the
                    // entry's log-scale flag.
                    ChartUtils.saveChartAsJPEG(
                            new File(chartDir, filename),
                            1f,
                            ChartFactory.createChart(
                                    null,
                                    null,
                                    "Metrics",
                                    dateLabels,
                                    timestamps,
                                    include,
                                    true,
                                    metrics.getLogScale(),
                                    true),
                            640,
                            480);
                }
            }

            // Added after the loop, so the template sees the names of every entry it iterated
            // over.
            ctx.put("chartNames", chartNames);

            Velocity.mergeTemplate("html_res/historical.vm", "ASCII", ctx, histWriter);
        } finally {
            histWriter.close();
        }
        log.info("Done.");
    }


    /**
     * Generates the HTML coverage report pages in the output directory.
     *
     * @throws com.norralio.tools.clover.InstrumentationException
     *          thrown if the requested package is not found
     * @throws java.io.IOException when an IO exception occurs
     */
    public void writeCoverageReport() throws Exception {
        CoverageInit.requireFeature(4L);
        writeCoveragePages();
    }

    /** Writes the pages; the licence check above comes first. */
    void writeCoveragePages() throws Exception {
        // The order of steps matters. The index and style pages come first, then the top-level
        // package pages, then each package, which also fills allClasses, and only then the
        // all-classes page that reads it.
        log.info("Writing report to '" + outDir + "'");

        // The cast assumes a PackageReport; the static entry points route only package reports
        // here.
        packageLevel = ((PackageReport) report).getPackage() != null;
        coverageModel = report.getCoverageModel();
        startDate = new Date(coverageModel.getTimestamp());

        CoverageStats[] packages = coverageModel.getPackages();

        // When a named package matched nothing, the run fails after the model is loaded but before
        // any page is written.
        if (packageLevel && packages.length == 0) {
            throw new InstrumentationException("Package '" + ((PackageReport) report).getPackage() + "' not found.");
        }

        writeIndexPages(packages);

        // Both top-level pages sort the same packages array in place. The summary's comparator
        // runs last, so the package loop below follows that order.
        if (!packageLevel) {
            // packages page - top level
            writeAllPackagesPage(packages);

            // packages summary page - top level
            writeAllPackagesSummary(packages);
        }

        for (int i = 0; i < packages.length; i++) {
            log.verbose("Processing package " + packages[i].getPackage());
            processPackage(coverageModel, packages[i]);
        }

        if (!packageLevel) {
            // all classes page
            writeAllClassesPage();
        }

        // Called last so the images every page references exist even when no package was
        // processed.
        prepareImageDir();

        log.info("Done. Processed " + packages.length + " packages.");
    }

    /**
     * The result of mkdir is ignored. If the directory is still missing, the copy below fails with
     * an IOException when it opens the output file.
     */
    private File prepareImageDir() throws IOException {
        File imgDir = new File(outDir, "img");
        imgDir.mkdir();
        copyResource("html_res", "img/trans.gif");
        copyResource("html_res", "img/logo.gif");
        return imgDir;
    }

    /**
     * Copies a classpath resource at dir/name to the same relative name under outDir. For example,
     * "img/logo.gif" lands in outDir/img, which must already exist.
     */
    private void copyResource(String dir, String name) throws IOException {
        ClassLoader classLoader = getClass().getClassLoader();
        File file = new File(outDir, name);

        // getResourceAsStream returns null when the resource is absent.
        InputStream stream = new BufferedInputStream(classLoader.getResourceAsStream(dir + "/" + name));
        OutputStream out = new BufferedOutputStream(new FileOutputStream(file));

        try {
            // Copies one byte at a time; the buffered wrappers keep this from becoming one system
            // call per byte.
            int read = stream.read();
            while (read >= 0) {
                out.write(read);

                read = stream.read();
            }
        } finally {
            stream.close();
            out.close();
        }
    }

    /**
     * Writes a package's source pages (when source rendering is on), then its class list and
     * summary, then appends its classes to allClasses. The summary's in-place sort decides the
     * order in which they are appended.
     */
    private void processPackage(CoverageModel model, CoverageStats pkg) throws Exception {
        // write package source file pages
        SourceCoverage[] sources = model.getFilesOf(pkg);

        // An out-of-date source file is still rendered; it only triggers a warning here and a flag
        // on its page.
        if (this.report.getFormat().getSrcLevel()) {
            for ( int k = 0; k < sources.length; k++ ) {
                if (!sources[k].isUpToDate()) {
                    log.warn("Source file " + sources[k].getFilename() + " has changed since coverage information was" +
                            " generated");
                }
                writeSourceFilePage(pkg.getPackage(), sources[k]);
            }
        }

        // write classes page
        CoverageStats[] classes = model.getClassesOf(pkg);
        writePackageClassesPage(pkg, classes);

        // package summary page
        writePackageSummary(pkg, classes);

        // build up the big all-classes list
        allClasses.addAll(Arrays.asList(classes));
    }

    /**
     * Writes index.html and then style.css from the same context; the second put of currentPageURL
     * replaces the first before the stylesheet is merged.
     */
    private void writeIndexPages(CoverageStats[] packages) throws Exception {
        File file = new File(outDir, "index.html");
        VelocityContext ctx = new VelocityContext();
        ctx.put("currentPageURL", "index.html");
        addCommonAttributes(ctx);
        // At package level the package name comes from the first entry. The length guard matters
        // only if writeIndexPages is reached with an empty array.
        if (packageLevel && packages.length != 0) {
            ctx.put("packageName", packages[0].getPackage());
        }
        BufferedWriter writer = new BufferedWriter(new OutputStreamWriter(new FileOutputStream(file), "UTF-8"));
        try {
            Velocity.mergeTemplate("html_res/index.html", "ASCII", ctx, writer);
        } finally {
            writer.close();
        }

        File styleFile = new File(outDir, "style.css");
        ctx.put("currentPageURL", "style.css");
        BufferedWriter styleWriter = new BufferedWriter(new FileWriter(styleFile));
        try {
            Velocity.mergeTemplate("html_res/style.css", "ASCII", ctx, styleWriter);
        } finally {
            styleWriter.close();
        }
    }

    /**
     * Sorts the caller's array in place with the alphabetic comparator, which affects later users
     * of the same array.
     */
    private void writeAllPackagesPage(CoverageStats[] packages) throws Exception {
        File file = new File(outDir, "all-pkgs.html");
        VelocityContext ctx = new VelocityContext();
        ctx.put("currentPageURL", "all-pkgs.html");
        Arrays.sort(packages, classComparator);
        addCommonAttributes(ctx);
        ctx.put("packages", packages);
        BufferedWriter writer = new BufferedWriter(new OutputStreamWriter(new FileOutputStream(file), "UTF-8"));
        try {
            Velocity.mergeTemplate("html_res/all-pkgs.vm", "ASCII", ctx, writer);
        } finally {
            writer.close();
        }
    }

    private void writeAllPackagesSummary(CoverageStats[] packages) throws Exception {
        File file = new File(outDir, "pkgs-summary.html");
        VelocityContext ctx = new VelocityContext();
        ctx.put("currentPageURL", "pkgs-summary.html");
        // Re-sorts the shared array by the package comparator.
        Arrays.sort(packages, packageComparator);
        addCommonAttributes(ctx);
        ctx.put("headerStats", coverageModel.getProjectMetrics());
        ctx.put("total", coverageModel.getProjectPackage());
        ctx.put("packages", packages);
        BufferedWriter writer = new BufferedWriter(new OutputStreamWriter(new FileOutputStream(file), "UTF-8"));
        try {
            Velocity.mergeTemplate("html_res/pkgs-summary.vm", "ASCII", ctx, writer);
        } finally {
            writer.close();
        }
    }

    private void writeAllClassesPage() throws Exception {
        File file = new File(outDir, "all-classes.html");
        VelocityContext ctx = new VelocityContext();
        ctx.put("currentPageURL", "all-classes.html");
        // Sorts the accumulated list in place just before rendering, so the order in which
        // packages were processed does not matter here.
        Collections.sort(allClasses, classComparator);
        addCommonAttributes(ctx);
        ctx.put("classlist", allClasses);
        ctx.put("topLevel", Boolean.TRUE);
        ctx.put("title", "All Classes");
        BufferedWriter writer = new BufferedWriter(new OutputStreamWriter(new FileOutputStream(file), "UTF-8"));
        try {
            Velocity.mergeTemplate("html_res/classlist.vm", "ASCII", ctx, writer);
        } finally {
            writer.close();
        }
    }

    /**
     * Each package gets its own subdirectory built from its dotted name, created on demand because
     * the source pages may have been skipped.
     */
    private void writePackageClassesPage(CoverageStats pkg, CoverageStats[] classes) throws Exception {
        File dir = new File(outDir, toPackagePath(pkg.getPackage()));
        if (!dir.mkdirs() && !dir.isDirectory()) {
            throw new IOException("Failed to create directory " + dir);
        }
        // In-place sort of the model's array; writePackageSummary sorts the same array again
        // afterwards with the package comparator.
        Arrays.sort(classes, classComparator);
        File file = new File(dir, "pkg-classes.html");
        VelocityContext ctx = new VelocityContext();
        ctx.put("currentPageURL", "pkg-classes.html");
        addCommonAttributes(ctx);
        ctx.put("pkg", pkg);
        ctx.put("classlist", classes);
        ctx.put("topLevel", Boolean.FALSE);
        ctx.put("title", "Classes");
        BufferedWriter writer = new BufferedWriter(new OutputStreamWriter(new FileOutputStream(file), "UTF-8"));
        try {
            Velocity.mergeTemplate("html_res/classlist.vm", "ASCII", ctx, writer);
        } finally {
            writer.close();
        }
    }

    /**
     * Renders the same classes with package-level metrics from coverageModel, and uses
     * pkg-summary.vm instead of the shared class-list template.
     */
    private void writePackageSummary(CoverageStats pkg, CoverageStats[] classes) throws Exception {
        File dir = new File(outDir, toPackagePath(pkg.getPackage()));
        if (!dir.mkdirs() && !dir.isDirectory()) {
            throw new IOException("Failed to create directory " + dir);
        }
        Arrays.sort(classes, packageComparator);
        File file = new File(dir, "pkg-summary.html");
        VelocityContext ctx = new VelocityContext();
        ctx.put("currentPageURL", "pkg-summary.html");
        addCommonAttributes(ctx);
        ctx.put("pkg", pkg);
        ctx.put("package", pkg.getPackage());
        ctx.put("headerStats", coverageModel.getPackageMetrics(pkg));
        ctx.put("classlist", classes);
        ctx.put("toplevel", Boolean.FALSE);
        ctx.put("title", "Classes");
        BufferedWriter writer = new BufferedWriter(new OutputStreamWriter(new FileOutputStream(file), "UTF-8"));
        try {
            Velocity.mergeTemplate("html_res/pkg-summary.vm", "ASCII", ctx, writer);
        } finally {
            writer.close();
        }
    }

    /**
     * Writes one page per source file next to its package's other pages. A failure to read the
     * source still produces a page, carrying an error message.
     */
    private void writeSourceFilePage(String pkgName, SourceCoverage src)
            throws Exception {
        String filename = src.getFilename();
        String name = new File(filename).getName();
        // Replaces the last extension with "html". For example, "Foo.java" gives "Foo.html", while
        // a name with no dot gives just "html".
        String htmlName = name.substring(0, name.lastIndexOf(".") + 1) + "html";
        File dir = new File(outDir, toPackagePath(pkgName));
        if (!dir.mkdirs() && !dir.isDirectory()) {
            throw new IOException("Failed to create directory " + dir);
        }
        File file = new File(dir, htmlName);
        VelocityContext ctx = new VelocityContext();
        ctx.put("currentPageURL", htmlName);
        addCommonAttributes(ctx);
        ctx.put("package", pkgName);
        // file metrics
        ctx.put("headerStats", coverageModel.getFileMetrics(src));
        ctx.put("file", src);
        ctx.put("basename", name);
        // Only IOException is caught. On that path the context has an errormsg but neither
        // renderInfo nor outofdate; other exceptions propagate.
        try {
            SrcRenderInfo[] srcInfo = renderSourceLines(src);
            ctx.put("renderInfo", srcInfo);
            // out of date?
            ctx.put("outofdate", src.isUpToDate() ? Boolean.FALSE : Boolean.TRUE);

        } catch (IOException e) {
            ctx.put("errormsg", "problem rendering source");
        }
        BufferedWriter writer = new BufferedWriter(new OutputStreamWriter(new FileOutputStream(file), "UTF-8"));
        try {
            Velocity.mergeTemplate("html_res/src-file.vm", "ASCII", ctx, writer);
        } finally {
            writer.close();
        }

    }

    /**
     * One row of a rendered source page. renderSourceLines fills the public fields and the
     * templates read them through the getters below.
     */
    public static class SrcRenderInfo {
        public boolean hilight;
        public boolean hilightSrc;
        public boolean classStart;
        public String coverageStr;
        public String msg;
        public String classname;
        public String src;
        public String lineNumberCss;
        public String coverageCss;
        public String sourceCss;

        public boolean getHilight() {
            return hilight;
        }

        public boolean getHilightSrc() {
            return hilightSrc;
        }

        public String getCoverageStr() {
            return coverageStr;
        }

        public String getMsg() {
            return msg;
        }

        public boolean getClassStart() {
            return classStart;
        }

        public String getClassname() {
            return classname;
        }

        public String getSrc() {
            return src;
        }

        public String getLineNumberCSS() {
            return lineNumberCss;
        }

        public String getCoverageCSS() {
            return coverageCss;
        }

        public String getSourceCSS() {
            return sourceCss;
        }

    }

    /**
     * Returns one entry per line counted in the coverage data, reading that many lines from the
     * file. If the file is shorter, readLine yields null and those rows get empty source.
     */
    private SrcRenderInfo[] renderSourceLines(SourceCoverage src) throws IOException {
        int lineCount = src.getLineCount();
        SrcRenderInfo[] infos = new SrcRenderInfo[lineCount];

        InputStreamReader reader;

        // Without a recorded encoding, FileReader uses the platform default charset.
        if (src.getEncoding() == null) {
            reader = new FileReader(src.getFilename());
        } else {
            FileInputStream stream = new FileInputStream(src.getFilename());
            reader = new InputStreamReader(stream, src.getEncoding());
        }

        LineNumberReader lineReader = new LineNumberReader(new BufferedReader(reader));

        // Reset per file so a block comment left open at the end of one file does not colour the
        // next.
        inBlockComment = false;
        String indent = "";
        // Builds the text used for each tab in highlighted mode. For example, a tab width of 4
        // gives four spaces and a width of 0 removes tabs.
        for (int i = 0; i < report.getFormat().getTabWidth(); i++) {
            indent += " ";
        }

        try {
            for (int i = 0; i < lineCount; i++) {
                String line = lineReader.readLine();

                // Per-line defaults: a count of -1 means no coverage item, and "&nbsp;" marks that
                // nothing was written in the count column yet.
                boolean hasCount = false;
                boolean covered = false;
                boolean hasClass = false;
                String msg = "";
                String className = "";
                int count = -1;
                String coverageStr = "&nbsp;";

                // methods take priority over statements and conditionals
                if (src.methods[i] != null) {
                    msg = src.methods[i].describe();
                    count = src.methods[i].getHits();
                    covered = src.methods[i].isHighlighted();
                }

                // A method's data wins when it is highlighted. Otherwise a statement, then a
                // condition, may replace it when no count was set yet or when that item itself is
                // highlighted. For example, an unhighlighted method with 3 hits is replaced by a
                // highlighted statement with 0 hits.
                if (!covered) {
                    if (src.stmts[i] != null && (count < 0 || src.stmts[i].isHighlighted())) {
                        msg = src.stmts[i].describe();
                        count = src.stmts[i].getHits();
                        covered = src.stmts[i].isHighlighted();
                    }
                }
                if (!covered) {
                    if (src.conds[i] != null && (count < 0 || src.conds[i].isHighlighted())) {
                        msg = src.conds[i].describe();
                        count = src.conds[i].getHits();
                        covered = src.conds[i].isHighlighted();
                        // An incomplete conditional shows "?" instead of its count. The check below
                        // only writes the number while the placeholder is still "&nbsp;".
                        if (!src.conds[i].isEvaluated()) {
                            coverageStr = "?";
                        }
                    }
                }
                // A count of zero still counts as having a count; the "?" of an unevaluated
                // condition is kept because it is no longer "&nbsp;".
                if (count >= 0) {
                    hasCount = true;
                    if (coverageStr.equals("&nbsp;")) {
                        coverageStr = "" + count;
                    }
                }
                if (src.classes[i] != null) {
                    hasClass = true;
                    String fullName = src.classes[i].getName();
                    // Drops everything up to the first dot. For example, "pkg.Outer.Inner" becomes
                    // "Outer.Inner", and a name with no dot is kept whole because indexOf returns
                    // -1.
                    className = fullName.substring(fullName.indexOf(".") + 1);
                }

                infos[i] = new SrcRenderInfo();

                // Three styles: highlighted item, any counted line, or plain line. The class-start
                // source style applies only when the line is not highlighted.
                if (covered) {
                    infos[i].lineNumberCss = "lineCountHilight";
                    infos[i].coverageCss = "coverageCountHilight";
                    infos[i].sourceCss = "srcHilight";
                } else if (hasCount) {
                    infos[i].lineNumberCss = "lineCountHilight";
                    infos[i].coverageCss = "lineCountHilight";
                    infos[i].sourceCss = hasClass ? "srcLineClassStart" : "srcLine";
                } else {
                    infos[i].lineNumberCss = "lineCount";
                    infos[i].coverageCss = "coverageCount";
                    infos[i].sourceCss = hasClass ? "srcLineClassStart" : "srcLine";
                }
                // For a file changed since coverage was recorded, the line-number style is
                // overridden on every row.
                if (!src.isUpToDate()) {
                    infos[i].lineNumberCss = "lineWarning";
                }
                infos[i].hilight = hasCount;
                infos[i].hilightSrc = covered;
                infos[i].coverageStr = coverageStr;
                infos[i].msg = msg;
                infos[i].classStart = hasClass;
                infos[i].classname = className;
                // Called in file order, because highlightSource depends on comment state left by
                // the previous line.
                infos[i].src = highlightSource(line, indent);
            }
        } finally {
            lineReader.close();
        }
        return infos;
    }

    /**
     * Carries an open block comment from one line to the next in highlightSource;
     * renderSourceLines resets it for each file.
     */
    private boolean inBlockComment = false;

    /**
     * Scans one line left to right, wrapping line comments, block comments, string literals,
     * javadoc tags and keywords in spans. The block-comment span is closed at the end of the line
     * and reopened on the next, so each line's markup stands on its own.
     */
    public String highlightSource(String line, String tabText) {
        if (line == null) {
            return "";
        }
        // In black-and-white mode, lines are only escaped, and a block comment left unclosed in
        // them does not change inBlockComment.
        if (report.getFormat().getBw()) {
            return escapeHtml(line);
        }
        // String state lives only for this line; a closing quote toggles it back to 0.
        int stringState = 0;
        int pos = 0;
        StringBuffer buffer = new StringBuffer(line.length() * 3);

        // Reopens the comment span for a line that starts inside a block comment left open by an
        // earlier line.
        if (inBlockComment) {
            buffer.append(COMMENT_OPEN_SPAN);
        }
        // The branches below can consume more than one character by moving pos; the pos++ at the
        // end of the loop then steps past the last one.
        while (pos < line.length()) {
            char ch = line.charAt(pos);
            char next = '\0';

            if (pos + 1 < line.length()) {
                next = line.charAt(pos + 1);
            }

            // A slash inside a string or an open comment does not start a comment.
            if (!inBlockComment && (stringState == 0) && (ch == '/')) {
                // The rest of the line is escaped as one comment span and the scan stops, since
                // nothing after "//" can be code.
                if (next == '/') {
                    buffer.append(COMMENT_OPEN_SPAN);
                    buffer.append(escapeHtml(line.substring(pos)));
                    buffer.append(COMMENT_CLOSE_SPAN);
                    break;
                } else if (next == '*') {
                    buffer.append(COMMENT_OPEN_SPAN + "/*");
                    inBlockComment = true;
                    pos++;
                } else {
                    buffer.append(ch);
                }
            } else if (!inBlockComment && ch == '\"') {
                // A quote directly preceded by a backslash is copied as is and does not toggle the
                // string state.
                if (pos > 0) {
                    if (line.charAt(pos - 1) == '\\') {
                        buffer.append(ch);
                        pos++;
                        continue;
                    }
                }
                // Each unescaped quote opens or closes a string span, with the quote itself inside
                // the span.
                if (stringState != 0) {
                    buffer.append("\"" + STRING_CLOSE_SPAN);
                    stringState = 0;
                } else {
                    stringState = 1;
                    buffer.append(STRING_OPEN_SPAN + "\"");
                }
            } else if (inBlockComment && ch == '*' && next == '/') {
                // Ends the comment and skips the '/', so later code on the same line is
                // highlighted normally.
                inBlockComment = false;
                buffer.append("*/" + COMMENT_CLOSE_SPAN);
                pos++;
            } else if (inBlockComment && ch == '@' && Character.isLetter(next)) {
                // Collects '@' plus the following letters; only the part after '@' is checked
                // against the tag set.
                String word = "" + ch + "" + next;
                pos += 2;
                while (pos < line.length() && Character.isLetter(line.charAt(pos))) {
                    word += line.charAt(pos);
                    pos++;
                }
                if (JAVADOC_TAGS.contains(word.substring(1))) {
                    buffer.append(JAVADOC_OPEN_SPAN);
                    buffer.append(word);
                    buffer.append(JAVADOC_CLOSE_SPAN);
                } else {
                    buffer.append(word);
                }

                // The inner loop stops on the first non-letter, so pos steps back one to let the
                // loop's final pos++ land on it.
                pos--;
            } else if ((stringState == 0) && !inBlockComment && Character.isLetter(ch) && Character.isLetter(next)) {
                // Needs at least two consecutive letters to start a word; single letters fall
                // through to the default copy. Letters inside strings or comments never reach this
                // branch.
                String word = "" + ch + "" + next;
                pos += 2;
                while (pos < line.length() && Character.isLetter(line.charAt(pos))) {
                    word += line.charAt(pos);
                    pos++;
                }
                if (JAVA_KEYWORDS.contains(word)) {
                    buffer.append(KEYWORD_OPEN_SPAN);
                    buffer.append(word);
                    buffer.append(KEYWORD_CLOSE_SPAN);
                } else {
                    buffer.append(word);
                }
                // Same step-back as for javadoc tags, so the character that ended the word is
                // processed next.
                pos--;
            } else {
                // Handles everything else, including characters inside strings and comments:
                // HTML-special characters are escaped, tabs expanded, and the rest copied.
                switch (ch) {
                    case ' ':
                        buffer.append(" ");
                        break;
                    case '\t':
                        // Uses the caller's tab text, sized by the configured tab width.
                        buffer.append(tabText);
                        break;
                    case '<':
                        buffer.append("&lt;");
                        break;
                    case '>':
                        buffer.append("&gt;");
                        break;
                    case '&':
                        buffer.append("&amp;");
                        break;
                    default:
                        buffer.append(ch);
                        break;
                }
            }
            pos++;
        }
        // Closes the span reopened or opened on this line; inBlockComment stays true for the next
        // line.
        if (inBlockComment) {
            buffer.append(COMMENT_CLOSE_SPAN);
        }
        return buffer.toString();
    }

    /**
     * Escapes HTML-special characters; null gives an empty string.
     */
    private String escapeHtml(String text) {
        if (text == null) {
            return "";
        }
        StringBuffer buffer = new StringBuffer(text.length() * 3);
        int length = text.length();

        for (int idx = 0; idx < length; idx++) {
            char ch = text.charAt(idx);

            switch (ch) {
                case '<':
                    buffer.append("&lt;");
                    break;
                case '>':
                    buffer.append("&gt;");
                    break;
                case '&':
                    buffer.append("&amp;");
                    break;
                case ' ':
                    buffer.append(" ");
                    break;
                case '\t':
                    // Tabs are always four spaces here, whatever the configured tab width. This
                    // covers black-and-white output and the text of line comments.
                    buffer.append("    ");
                    break;
                default:
                    buffer.append(ch);
                    break;
            }
        }
        return buffer.toString();
    }

    /**
     * Maps a dotted package name to a relative directory ending in a separator. For example, "a.b"
     * becomes "a/b/" on a slash-separated file system.
     */
    private String toPackagePath(String pkgName) {
        return pkgName.replace('.', File.separatorChar) + File.separator;
    }

}
