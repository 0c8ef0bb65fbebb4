package com.norralio.tools.clover.reporters.html;

import com.norralio.tools.clover.Clover;
import com.norralio.tools.clover.CloverVersionInfo;
import com.norralio.tools.clover.CoverageBrowser;
import com.norralio.tools.clover.CoverageModel;
import com.norralio.tools.clover.FileCoverageInfo;
import com.norralio.tools.clover.Logger;
import com.norralio.tools.clover.reporters.util.Formatting;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.LineNumberReader;
import java.io.OutputStream;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Properties;

import org.apache.velocity.VelocityContext;
import org.apache.velocity.app.Velocity;

public class HtmlReporter {

    private static final Logger LOG = Logger.getInstance(HtmlReporter.class.getName());

    private CoverageModel mModel;
    private CoverageBrowser.RunInfo mInfo;

    /**
     * Filled by processPackage for each package and consumed by renderAllClassesPage, so it must
     * be complete before that page is rendered.
     */
    private List mAllClasses = new LinkedList();

    private File mBasePath;

    private Comparator mListComparator;
    private Comparator mDetailComparator;

    private ReporterConfig mCfg;
    private String mPageTitle;
    private String mReportTS;
    private static final DateFormat DATE_FORMAT = new SimpleDateFormat("EEE MMM d yyyy HH:mm:ss z");

    public HtmlReporter(CoverageBrowser.RunInfo aInfo, ReporterConfig aCfg)
        throws IOException {
        mInfo = aInfo;
        mCfg = aCfg;
        mModel = new CoverageModel(mInfo);
        mBasePath = new File(mCfg.mOutputDir);

        // do this here so we can detect and abort if something is wrong.
        if (!mBasePath.mkdirs() && !mBasePath.isDirectory()) {
            // mkdirs() returns false when the directory already exists, so the isDirectory() check
            // lets an existing output directory through. Only a path that cannot be created, or
            // that names a plain file, aborts construction.
            throw new IOException("Failed to create directory " + mBasePath);
        }

        // A missing title becomes "" so templates always receive a string.
        mPageTitle = mCfg.mTitle != null ? mCfg.mTitle : "";

        // The navigation lists always sort alphabetically. Only the detail (summary) pages follow
        // the order option: "alpha", "desc" or "asc". A null or unrecognised value keeps ascending
        // coverage.
        String comp = mCfg.mOrderBy;
        mListComparator = CoverageModel.LEX_COMP;
        mDetailComparator = CoverageModel.PC_ASCENDING_COMP;
        if (comp != null) {
            if (comp.equals("alpha")) {
                mDetailComparator = CoverageModel.LEX_COMP;
            } else if (comp.equals("desc")) {
                mDetailComparator = CoverageModel.PC_DESCENDING_COMP;
            } else if (comp.equals("asc")) {
                mDetailComparator = CoverageModel.PC_ASCENDING_COMP;
            }
        }

        // Taken once, so every page of this report shows the same generation time.
        mReportTS = DATE_FORMAT.format(new Date(System.currentTimeMillis()));
    }

    /**
     * Returns null when the config is unusable, after printing usage. Options that take a value
     * read args[++i]. If the value is missing at the end of args, ArrayIndexOutOfBoundsException
     * is caught below and reported as a missing parameter. Unrecognised arguments are ignored
     * silently.
     */
    private static ReporterConfig processArgs(String[] args) {
        ReporterConfig cfg = new ReporterConfig();

        try {
            for (int i=0; i < args.length; i++) {
                if (args[i].equals("-p") || args[i].equals("--propsfile")) {
                    // the properties file argument is skipped; it is not read
                    i++;
                } else if (args[i].equals("-o") || args[i].equals("--outputdir")) {
                    cfg.mOutputDir = args[++i];
                } else if (args[i].equals("-i") || args[i].equals("--initstring")) {
                    cfg.mInitString = args[++i];
                } else if (args[i].equals("-t") || args[i].equals("--title")) {
                    cfg.mTitle = args[++i];
                } else if (args[i].equals("-e") || args[i].equals("--showempty")) {
                    cfg.mHideEmpty = false;
                } else if (args[i].equals("-s") || args[i].equals("--hidesrc")) {
                    cfg.mShowSrc = false;
                } else if (args[i].equals("-b") || args[i].equals("--hidebars")) {
                    cfg.mShowBars = false;
                } else if (args[i].equals("-f") || args[i].equals("--factoryclass")) {
                    cfg.mFactoryClass = args[++i];
                } else if (args[i].equals("-c") || args[i].equals("--comparator")) {
                    cfg.mOrderBy = args[++i];
                } else if (args[i].equals("-d") || args[i].equals("--debug")) {
                    Logger.setDebug(true);
                } else if (args[i].equals("-v") || args[i].equals("--verbose")) {
                    Logger.setVerbose(true);
                }
            }
            // isValid() requires both an output directory and an init string.
            if (!cfg.isValid()) {
                usage(cfg.getMsg());
                cfg = null;
            }
        } catch (ArrayIndexOutOfBoundsException e) {
            usage("Missing a parameter.");
            cfg = null;
        }
        return cfg;
    }

    private static void usage(String msg) {
        if (msg != null) {
            System.out.println(msg);
        }
        System.out.println("Usage: HtmlReporter OPTIONS\n"
                           + "-o, --outputdir  <dir>\t\t output directory for generated html.\n"
                           + "-i, --initstring  <string>\t"
                           + "clover initstring\n"
                           + "-t, --title  <report title>\t"
                           + "optional: report title.\n"
                           + "-e, --showempty\t"
                           + "optional: show classes/packages even if they don't have any statements,"
                           + " methods or conditionals. default is false\n"
                           + "-s, --hidesrc\t"
                           + "optional: render source files with coverage info. default is true.\n"
                           + "-f, --factoryclass <classname>"
                           + "\t"
                           + "optional: clover db factory class to use.\n"
                           + "-c, --comparator <compname>"
                           + "\toptional: comparator to use when listing packages and classes.\n"
                           + "\t\t\t valid values are \"alpha\" - alphabetic, \"desc\" - "
                           + "coverage descending,\n"
                           + "\"asc\" - coverage ascending. default is \"asc\".\n"
                           + "-p, --propsfile  <filename>"
                           + "\t"
                           + "optional: properties file to read config from.\n"
                           );
    }


    /**
     * main method for command line use.
     *
     */
    public static void main(String[] args) throws IOException {
        CloverVersionInfo.logStartupMessages(LOG);
        ReporterConfig cfg = processArgs(args);
        // Velocity is initialised only after the arguments are accepted. When either step fails,
        // main returns without rendering anything.
        if (cfg != null && initVelocity()) {
            CoverageBrowser browser =
                    Clover.getBrowser(cfg.mFactoryClass, cfg.mInitString);
            // Reports on the most recent run, which is index getNumRuns() - 1.
            CoverageBrowser.RunInfo info = browser.getRunInfo(browser.getNumRuns() - 1);
            HtmlReporter reporter = new HtmlReporter(info, cfg);
            reporter.doit();
        }
    }


    // private methods ===========================================================

    /**
     * Inits the velocity template engine
     *
     */
    private static boolean initVelocity () {
        try {
            // Templates and static files are loaded from the classpath, so the html_res resources
            // must be visible to the class loader that Velocity uses.
            Velocity.setProperty("resource.loader", "class");
            Velocity.setProperty("velocimacro.library","");
            Velocity.setProperty("class.resource.loader.class",
                                 "org.apache.velocity.runtime.resource.loader."
                                 + "ClasspathResourceLoader");
            Velocity.setProperty("class.resource.loader.cache", "true");

            Velocity.setProperty("runtime.log.logsystem", new VelocityLogAdapter(LOG));
            Velocity.setProperty("runtime.log.invalid.references", "false");

            // Velocity is a process-wide singleton. Every property must be set before init(), or
            // it has no effect.
            Velocity.init();
            return true;
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
    }

    /**
     * Inserts common properties to the context.
     *
     * @param aContext the context to modify
     */
    private void insertCommonProps(VelocityContext aContext) {
        aContext.put("pageTitle", mPageTitle);
        // Exposes this reporter to templates as "renderUtil". The public utility methods below are
        // called from the templates, which is why they are public.
        aContext.put("renderUtil", this);

        aContext.put("startTimestamp",
                     DATE_FORMAT.format(new Date(mInfo.getTimestamp())));
        aContext.put("cloverURL", "http://www.clover-vendor.example/clover?v=0.6b");
        aContext.put("cloverReleaseNum", CloverVersionInfo.RELEASE_NUM);

        aContext.put("reportTimestamp", mReportTS);

        // Templates receive the inverse of mHideEmpty.
        aContext.put("showEmpty", new Boolean(!mCfg.mHideEmpty));
        aContext.put("showSrc", new Boolean(mCfg.mShowSrc));
        aContext.put("showBars", new Boolean(mCfg.mShowBars));
    }


    /**
     * main report generation method.
     */
    public void doit() {
        try {
            // gather package details
            CoverageModel.CoverageUnit[] pkgs = mModel.getPackages();

            // Both renders sort the same pkgs array in place: first by the list comparator, then
            // by the detail comparator. Each page therefore relies on its own sort happening right
            // before it, and the loop below visits packages in detail order.
            renderAllPackagesPage(pkgs);
            renderPackagesSummaryPage(pkgs);

            for (int i=0; i < pkgs.length; i++) {
                processPackage(mModel, pkgs[i]);
            }

            // Must come after every processPackage call, because mAllClasses is filled there.
            renderAllClassesPage();

            // copy required resources to destination
            copyStaticResource("html_res", "style.css");
            copyStaticResource("html_res", "index.html");
            // The img directory has to exist before the gifs are copied into it. The mkdir()
            // result is ignored because an existing directory is fine.
            File imgDir = new File(mBasePath, "img");
            imgDir.mkdir();
            copyStaticResource("html_res", "img/trans.gif");
            copyStaticResource("html_res", "img/logo.gif");
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Copies the classpath resource aLoadPath/aName to the same relative path aName under the
     * output directory. It copies byte by byte; the buffered streams keep this cheap.
     */
    private void copyStaticResource(String aLoadPath, String aName)
        throws IOException {
        ClassLoader loader = this.getClass().getClassLoader();

        File outfile = new File(mBasePath, aName);
        InputStream in =
            new BufferedInputStream(loader.getResourceAsStream(aLoadPath + "/" + aName));
        OutputStream out =
            new BufferedOutputStream(new FileOutputStream(outfile));

        for (int b = in.read(); b >= 0; b = in.read()) {
            out.write(b);
        }

        in.close();
        out.close();
    }


    /**
     * renders source code page details for given package.
     *
     * @param aModel the coverage model to use
     * @param aPkg the package to render
     * @throws Exception thrown if there is a template rendering problem
     */
    private void processPackage(CoverageModel aModel, CoverageModel.CoverageUnit aPkg)
        throws Exception {
        FileCoverageInfo[] files = aModel.getPkgFilesCoverage(aPkg);

        //do the source code linking stuff
        if (mCfg.mShowSrc) {
            // Per-file source pages are written only when source rendering is enabled.
            for (int f=0; f < files.length; f++) {
                renderFilePage(aPkg.getPackage(), files[f]);
            }
        }

        // This array is sorted in place by each of the two package renders below.
        CoverageModel.CoverageUnit[] classes = aModel.getClasses(aPkg);
        // render all classes page
        renderPkgClassesPage(aPkg, classes);
        // render classes page
        renderPkgSummaryPage(aPkg, classes);

        // record all classes for use in "last" page
        mAllClasses.addAll(Arrays.asList(classes));
    }

    /** renders the all-packages page.
     *
     * @param aPkgs the packages to list on the all packages page
     * @throws Exception thrown if there is a template rendering problem
     */
    private void renderAllPackagesPage(CoverageModel.CoverageUnit[] aPkgs) throws Exception {
        File outfile = new File(mBasePath, "all-pkgs.html");
        VelocityContext context = new VelocityContext();

        // Sorts the caller's array in place.
        Arrays.sort(aPkgs, mListComparator);
        insertCommonProps(context);

        context.put("packages", aPkgs);

        BufferedWriter out = new BufferedWriter(new FileWriter(outfile));
        // Templates are read as ASCII. FileWriter writes with the platform default encoding.
        Velocity.mergeTemplate("html_res/all-pkgs.vm", "ASCII", context, out);
        out.close();
    }


    /** renders the packages summary page.
     *
     * @param aPkgs the package details
     * @throws Exception thrown if there is a template rendering problem
     */
    private void renderPackagesSummaryPage(CoverageModel.CoverageUnit[] aPkgs) throws Exception {
        File outfile = new File(mBasePath, "pkgs-summary.html");
        VelocityContext context = new VelocityContext();

        Arrays.sort(aPkgs, mDetailComparator);



        // Accumulates the totals across all packages for the summary's total row.
        CoverageModel.CoverageUnit total = new CoverageModel.CoverageUnit("Total coverage");
        for (int i=0; i < aPkgs.length; i++) {
            total.plus(aPkgs[i]);
        }

        insertCommonProps(context);

        context.put("headerStats", mModel.getOverviewStats());
        context.put("total", total);
        context.put("packages", aPkgs);

        BufferedWriter out = new BufferedWriter(new FileWriter(outfile));
        Velocity.mergeTemplate("html_res/pkgs-summary.vm", "ASCII", context, out);
        out.close();
   }

    /**
     * render the all classes page.
     *
     * @throws Exception thrown if there is a template rendering problem
     */
    private void renderAllClassesPage() throws Exception {
        File outfile = new File(mBasePath, "all-classes.html");
        VelocityContext context = new VelocityContext();

        Collections.sort(mAllClasses, mListComparator);

        insertCommonProps(context);

        context.put("classlist", mAllClasses);
        context.put("topLevel", Boolean.TRUE);
        context.put("title", "All Classes");

        BufferedWriter out = new BufferedWriter(new FileWriter(outfile));
        Velocity.mergeTemplate("html_res/classlist.vm", "ASCII", context, out);
        out.close();

    }


    /**
     * renders the classes page for a package
     *
     * @param aPkg Package object to render page for.
     * @param aClasses the package's classes
     * @throws Exception thrown if there is a template rendering problem
     */
    private void renderPkgClassesPage(CoverageModel.CoverageUnit aPkg, CoverageModel.CoverageUnit[] aClasses) throws Exception {
        // The package directory may already exist, created earlier by renderFilePage or by the
        // other package page. mkdirs() plus isDirectory() accepts that case.
        File outdir = new File(mBasePath, getPkgFilePath(aPkg.getPackage()));
        // TODO: proper error handling!
        if (!outdir.mkdirs() && !outdir.isDirectory()) {
            throw new IOException("Failed to create directory " + outdir);
        }

        Arrays.sort(aClasses, mListComparator);

        File outfile = new File(outdir, "pkg-classes.html");
        VelocityContext context = new VelocityContext();

        insertCommonProps(context);

        context.put("pkg", aPkg);
        context.put("classlist", aClasses);
        context.put("topLevel", Boolean.FALSE);
        context.put("title", "Classes");

        BufferedWriter out = new BufferedWriter(new FileWriter(outfile));
        Velocity.mergeTemplate("html_res/classlist.vm", "ASCII", context, out);
        out.close();
    }

    /**
     * renders the summary page for a package
     *
     * @param aPkg Package object to render page for.
     * @param aClasses the package's classes
     * @throws Exception thrown if there is a template rendering problem
     */
    private void renderPkgSummaryPage(CoverageModel.CoverageUnit aPkg, CoverageModel.CoverageUnit[] aClasses) throws Exception {
        File outdir = new File(mBasePath, getPkgFilePath(aPkg.getPackage()));
        // TODO: proper error handling!
        if (!outdir.mkdirs() && !outdir.isDirectory()) {
            throw new IOException("Failed to create directory " + outdir);
        }

        Arrays.sort(aClasses, mDetailComparator);

        File outfile = new File(outdir, "pkg-summary.html");
        VelocityContext context = new VelocityContext();

        insertCommonProps(context);

        context.put("pkg", aPkg);
        context.put("package", aPkg.getPackage());
        context.put("headerStats", mModel.getPackageStats(aPkg));
        context.put("classlist", aClasses);
        context.put("toplevel", Boolean.FALSE);
        context.put("title", "Classes");

        BufferedWriter out = new BufferedWriter(new FileWriter(outfile));
        Velocity.mergeTemplate("html_res/pkg-summary.vm", "ASCII", context, out);
        out.close();
    }

    /**
     * renders the source code page with coverage details for the given file
     *
     * @param aPkg Name of package containing file.
     * @param aInfo data structure containing details of file coverage
     * @throws Exception thrown if there is a template rendering problem
     * @throws IOException file locating/reading/writing problems
     */
    private void renderFilePage(String aPkg, FileCoverageInfo aInfo) throws Exception {
        String srcname = aInfo.getFilename();
        // Takes the text after the last separator, or the whole name if there is none. For
        // example, "src/com/x/Foo.java" gives "Foo.java", and the next line makes that "Foo.html".
        // A name without a dot yields just "html".
        String basename = srcname.substring(srcname.lastIndexOf(File.separator)+1);
        String outname = basename.substring(0,basename.lastIndexOf(".")+1)+"html";

        File outdir = new File(mBasePath,getPkgFilePath(aPkg));
        // TODO: proper error handling!
        if (!outdir.mkdirs() && !outdir.isDirectory()) {
            throw new IOException("Failed to create directory " + outdir);
        }

        File outfile = new File(outdir, outname);
        VelocityContext context = new VelocityContext();

        insertCommonProps(context);

        context.put("package", aPkg);
        context.put("headerStats", mModel.getFileStats(aInfo));
        context.put("file", aInfo);
        context.put("basename", basename);

        // read source to render to output
        try {
            // If the source cannot be read, the page is still written, with an error message in
            // place of the listing.
            SrcRenderInfo[] renderInfo = gatherSrcRenderInfo(aInfo);
            context.put("renderInfo", renderInfo);
        } catch (IOException ioe) {
            context.put("errormsg", "problem instrumenting source");
        }

        BufferedWriter out = new BufferedWriter(new FileWriter(outfile));
        Velocity.mergeTemplate("html_res/src-file.vm", "ASCII", context, out);
        out.close();
    }

    /**
     * Utility method which creates source render information used by the render
     * template.
     *
     * @param aInfo Source file coverage info structure.
     * @throws IOException File IO problems
     */
    private SrcRenderInfo[] gatherSrcRenderInfo(FileCoverageInfo aInfo) throws IOException {
        // Builds one entry per line in the file's recorded line count, reading exactly that many
        // lines. If the file is shorter, readLine() returns null, which htmlEscapeStr turns into
        // "". The coverage arrays are indexed the same way as the lines, starting at 0.
        int lineCount = aInfo.getLineCount();
        SrcRenderInfo[] renderInfo = new SrcRenderInfo[lineCount];
        LineNumberReader in =
            new LineNumberReader(new BufferedReader(new FileReader(aInfo.getFilename())));

        try {
        for (int i=0; i < lineCount; i++) {
            String theline = in.readLine();

                boolean hilight = false;
                boolean hilightLine = false;
                boolean classStart = false;
                String msg = "";
                String classname = "";
                int coverage = -1;
                String ccstr = "&nbsp;";
                if (aInfo.methodCoverage[i] != null) {
                    msg = aInfo.methodCoverage[i].getStatusMsg();
                    coverage = aInfo.methodCoverage[i].getCoverage();
                    hilightLine = aInfo.methodCoverage[i].hilight();
                }
                // Precedence is method, then statement, then conditional. A later kind replaces
                // the cell only while the line is not yet highlighted, and only if there is no
                // coverage value yet or that later kind is itself highlighted.
                if (!hilightLine && aInfo.stmtCoverage[i] != null && (coverage < 0 || aInfo.stmtCoverage[i].hilight())) {
                    msg = aInfo.stmtCoverage[i].getStatusMsg();
                    coverage = aInfo.stmtCoverage[i].getCoverage();
                    hilightLine = aInfo.stmtCoverage[i].hilight();
                }
                if (!hilightLine && aInfo.condCoverage[i] != null && (coverage < 0 || aInfo.condCoverage[i].hilight())) {
                    msg = aInfo.condCoverage[i].getStatusMsg();
                    coverage = aInfo.condCoverage[i].getCoverage();
                    hilightLine = aInfo.condCoverage[i].hilight();
                    if (!aInfo.condCoverage[i].wasInstrumented()) {
                        // "?" marks a conditional that was not instrumented. Because ccstr is then
                        // no longer "&nbsp;", the check below keeps "?" instead of the number.
                        ccstr = "?";
                    }
                }

                // A coverage value of 0 or more means some kind supplied a figure, and it replaces
                // the non-breaking-space placeholder.
                if (coverage >= 0) {
                    hilight = true;
                    if (ccstr.equals("&nbsp;")) {
                        ccstr = coverage + "";
                    }
                }
                if (aInfo.classStarts[i] != null) {
                    classStart = true;
                    classname = aInfo.classStarts[i].getName();
                    // Drops everything up to the first dot: "Outer.Inner" gives "Inner". A name
                    // with no dot is kept whole. getSrcFileLink builds its anchors the same way.
                    classname = classname.substring(classname.indexOf(".")+1);
                }

                renderInfo[i] = new SrcRenderInfo();
                renderInfo[i].hilight = hilight;
                renderInfo[i].hilightSrc = hilightLine;
                renderInfo[i].coverageStr = ccstr;
                renderInfo[i].msg = msg;
                renderInfo[i].classStart = classStart;
                renderInfo[i].classname = classname;
                // Source text is escaped because it is placed directly into the HTML page.
                renderInfo[i].src = htmlEscapeStr(theline);
            }
        } finally {
            in.close();
        }
        return renderInfo;
    }


   /**
     * Utility method to html escape the output that goes to the rendered page.
     *
     * @param aString String to escape
     * @return A HTML escaped version of the input string.
     */
    private String htmlEscapeStr(String aString) {
        if (aString == null) {
            return "";
        }
        // Initial capacity only; the buffer still grows if escapes need more room.
        StringBuffer buf = new StringBuffer(aString.length() * 3);
        int len = aString.length();
        char c;
        for (int i=0; i < len; i++) {
            c = aString.charAt(i);

            switch (c) {
                case '<':
                    buf.append("&lt;");
                    break;
                case '>':
                    buf.append("&gt;");
                    break;
                case '&':
                    buf.append("&amp;");
                    break;
                case ' ':
                    buf.append(" ");
                    break;
                case '\t':
                    // A tab is expanded to four spaces.
                    buf.append("    ");
                    break;
                default:
                    buf.append(c);
            }
        }

        return buf.toString();
    }


    /**
     * returns the physical package path for the supplied package name.
     *
     * @param aPkg the package name
     * @return the package fs path.
     */
    private String getPkgFilePath(String aPkg) {
        // Filesystem path with a trailing separator; "com.x" gives "com/x/" on Unix. The URL
        // variants below always use '/' regardless of platform.
        return aPkg.replace('.', File.separatorChar) + File.separator;
    }


    // public utility methods

    /**
     * Merely calls Formatting.getPercentStr().
     */
    public String getPercentStr(float aPc) {
        return Formatting.getPercentStr(aPc);
    }

    /**
     * returns a url path for a given package name, ending with "/".
     */
    public String getPkgURLPath(String aPkg) {
        return aPkg.replace('.', '/') + "/";
    }

    /**
     * return a url path to a file within a packaage hierarchy.
     */
    public String getPkgURLPath(String aPkg, String aFile) {
        return aPkg.replace('.', '/') + "/" + aFile;
    }

    /**
     * returns a URL path which will take a page from inside a package to
     * the directory containing all the index files.
     */
    public String getRootRelPath(String aPkg) {
        // One "../" for the package directory plus one per dot. "com.x.y" gives "../../../". The
        // default package ("") lives at the root, so it gets "".
        int len = aPkg.length();
        if (len == 0) {
            return "";
        }
        StringBuffer buf = new StringBuffer(len);
        buf.append("../");
        for (int i=0; i < len; i++) {
            if (aPkg.charAt(i) == '.') {
                buf.append("../");
            }
        }
        return buf.toString();
    }

    /**
     * return a string which can be word-wrapped in html, ie breaks in word
     * boundaries.
     */
    public String getWrappablePath(String aStr) {
        // Adds a space after each separator so browsers can break long paths: "a/b/c" becomes "a/
        // b/ c".
        int len = aStr.length();
        StringBuffer buf = new StringBuffer(len);

        for (int i=0; i < len; i++) {
            if (aStr.charAt(i) == File.separatorChar) {
                buf.append("" + File.separatorChar + " ");
            } else {
                buf.append(aStr.charAt(i));
            }
        }

        return buf.toString();
    }
    
    /**
     * returns a src page URL relative to the package page that the src is
     * in.
     */
    public String getSrcFileLink(boolean toplevel, CoverageModel.CoverageUnit cls) {
        String cname = cls.getName();

        // From top-level pages the link needs the package path. From a page inside the package,
        // the bare file name is enough.
        String link = toplevel ? getPkgURLPath(cls.getPackage()) : "";
        String fname = cls.getContainingFile();
        // Keeps the containing file name between the last separator and the last dot:
        // "/s/Foo.java" gives "Foo".
        fname = fname.substring(fname.lastIndexOf(File.separator)+1,
                                fname.lastIndexOf("."));
        link += fname + ".html";
        // A class whose name differs from its file links to an anchor named after the text
        // following the class name's first dot. This matches the classname stored in
        // gatherSrcRenderInfo.
        if (!fname.equals(cname)) {
            link += "#" + cname.substring(cname.indexOf(".")+1);
        }
        return link;
    }    
    
    /**
     * Treats aPc as a fraction of w and truncates: w=200, aPc=0.456 gives 91.
     */
    public int getWidth(int w, float aPc) {
        return (int)(w*aPc);
    }
    
    /**
     * The two widths always add up to w: 200 - 91 = 109.
     */
    public int getRemainder(int w, float aPc) {
        return w-getWidth(w,aPc);
    }

    public String formatInt(int aVal) {
        return Formatting.formatInt(aVal);
    }

    /**
     * bean encapsulating the data required to render the source code
     */
    public static class SrcRenderInfo {
        public boolean hilight;
        public boolean hilightSrc;
        public boolean classStart;
        public String coverageStr;
        public String msg;
        public String classname;
        public String src;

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
    }

    /**
     * inner class used to keep track of config parameters for this report.
     */
    static class ReporterConfig {
        public String mOrderBy;
        public String mOutputDir;
        public String mInitString;
        public String mTitle;
        public String mFactoryClass;

        public boolean mHideEmpty;
        public boolean mShowSrc;
        public boolean mShowBars;

        /**
         * Cleared only through setValid(false); isValid() then fails before checking any fields.
         */
        private String mMsg = "";
        private boolean mIsValid = true;

        private static String PROP_PREFIX = "clover.htmlreporter.";

        public ReporterConfig() {
            loadDefaults();
        }

        public String getOrderBy() { return mOrderBy; }
        public String getOutputDir() { return mOutputDir; }
        public String getInitString() { return mInitString; }
        public String getTitle() { return mTitle; }
        public String getFactoryClass() { return mFactoryClass; }

        public void setOrderBy(String aOrderBy) { mOrderBy = aOrderBy; }
        public void setOutputDir(String aOutputDir) { mOutputDir = aOutputDir; }
        public void setInitString(String aInitString) { mInitString = aInitString; }
        public void setTitle(String aTitle) { mTitle = aTitle; }
        public void setFactoryClass(String aFactoryClass) { mFactoryClass = aFactoryClass; }

        /**
         * returns true if current config can be used to generate a valid report.
         * Depending on the validation method that was called to create this
         * ReporterConfig object, may or may not be up to date.
         */
        public boolean isValid() {
            // Sets mMsg as a side effect, naming the first missing property with PROP_PREFIX in
            // front.
            if (!mIsValid) {
                return false;
            } else {
                if (mOutputDir == null) {
                    mMsg = PROP_PREFIX + "outputdir not set";
                    return false;
                }
                if (mInitString == null) {
                    mMsg = PROP_PREFIX + "initstring not set";
                    return false;
                }
            }
            return true;
        }

        public void setValid(boolean aValid) { mIsValid = aValid; }
        public String getMsg() { return mMsg; }
        public void setMsg(String aMsg) { mMsg = aMsg; }

        /**
         * returns true if the property represented by aParam is a parameterized
         * property.
         */
        public boolean hasArg(String aParam)
            throws IllegalArgumentException {
            // The setter is found by a case-insensitive match on "set" + name, so "--outputdir"
            // resolves to setOutputDir. A setter that takes a parameter means the option needs a
            // value.
            Method setter = getParamMethod(getParamName(aParam));
            return setter.getParameterTypes().length > 0;
        }

        /**
         * sets a non-parameterized property.
         */
        public boolean setValue(String aParam)
            throws IllegalArgumentException {
            return setValue(aParam, null);
        }

        /**
         * sets a parameterized property.
         */
        public boolean setValue(String aParam, String aValue)
            throws IllegalArgumentException {
            Method setter = getParamMethod(getParamName(aParam));
            try {
                Boolean result =
                    (Boolean) setter.invoke(this, new String[] {aValue});
                // void setters return null: they set the value and succeed.
                return result == null || result.booleanValue();
            } catch (IllegalAccessException e) {
                // Any invocation failure is reported as an unknown parameter.
                throw new IllegalArgumentException("Unknown parameter \"" + aParam + "\"");
            } catch (InvocationTargetException e) {
                throw new IllegalArgumentException("Unknown parameter \"" + aParam + "\"");
            }
        }

        /**
         * returns the method that would be used to set a paramater.
         */
        private Method getParamMethod(String aParam)
            throws IllegalArgumentException {
            Method[] members = this.getClass().getMethods();
            for (int i=0; i < members.length; i++) {
                if (members[i].getName().equalsIgnoreCase("set" + aParam)) {
                    return members[i];
                }
            }
            throw new IllegalArgumentException("Unknown parameter \"" + aParam + "\"");
        }

        /**
         * returns the actual param name from a supplied name.  Can deal with
         * the mutable notations.
         */
        private String getParamName(String aParam)
            throws IllegalArgumentException {
            // Only "--name" or PROP_PREFIX + "name" forms are accepted. Short options such as "-o"
            // are rejected here.
            if (aParam.startsWith("--")) {
                return aParam.substring(2);
            } else if (aParam.startsWith(PROP_PREFIX)) {
                return aParam.substring(PROP_PREFIX.length());
            } else {
                throw new IllegalArgumentException("Unknown parameter \"" + aParam + "\"");
            }
        }

        public static ReporterConfig getFromPropsFile(String aPropsFile) {
            ReporterConfig cfg = new ReporterConfig();

            Properties props = new Properties();
            //TODO: support loading props from given file and sysprops.

            Iterator keys = props.keySet().iterator();
            String key;
            while (keys.hasNext()) {

                key = (String) keys.next();

                try {
                    // Keys without PROP_PREFIX are ignored, and keys with no matching setter are
                    // skipped.
                    if (key.startsWith(PROP_PREFIX)) {
                        if (cfg.hasArg(key)) {
                            cfg.setValue(key, props.getProperty(key));
                        } else {
                            cfg.setValue(key);
                        }
                    }
                } catch (IllegalArgumentException e) {
                    // probably means neither a parameterized or non-parameterized
                    // invokable method found for supplied property.
                    // just skip on to next property quietly.
                    continue;
                }
            }
            return cfg;
        }

        public static ReporterConfig getFromCmdLine(String[] args) {
            ReporterConfig cfg = new ReporterConfig();
            int i = 0;
            try {
                while (i < args.length) {
                    try {
                        if (cfg.hasArg(args[i])) {
                            // Consumes the following argument as the value. If it is missing,
                            // ArrayIndexOutOfBoundsException marks the whole config invalid.
                            cfg.setValue(args[i],args[i+1]);
                            i += 1;
                        } else {
                            cfg.setValue(args[i]);
                        }
                    } catch (IllegalArgumentException e) {
                        // probably means neither a parameterized or non-parameterized
                        // invokable method found for supplied property.
                    }
                    // Unrecognised arguments fall through to here and are skipped one at a time.
                    i++;
                }
            } catch (ArrayIndexOutOfBoundsException e) {
                cfg.setMsg("Missing a parameter.");
                cfg.setValid(false);
            }
            return cfg;
        }

        /**
         * Hide empty, show source and show bars default to true, so the command-line flags can
         * only switch these defaults.
         */
        private void loadDefaults() {
            mFactoryClass = "com.norralio.tools.clover.CloverDbFactory";
            mHideEmpty = true;
            mShowBars = true;
            mShowSrc = true;
        }
    }
}
