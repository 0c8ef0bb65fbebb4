package com.norralio.tools.clover;

import antlr.RecognitionException;
import antlr.TokenStreamException;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

/**
 * Instruments Java source files into an output directory and registers
 * them in a coverage database.
 */
public class SourceInstrumenter {
    /**
     * Sorted longest first so that relativePath prefers the deepest match. With "/p/src" and
     * "/p/src/gen", a file under gen is made relative to "/p/src/gen".
     */
    private String[] srcDirs; // source paths, longest first

    private CoverageOptions options = new CoverageOptions();

    private ConsoleLog log = ConsoleLog.getInstance();

    private File tempDir;  // root of all temporary session files
    private File outputDir;  // where instrumented source goes

    // maps an instrumented file to the file it was instrumented from
    private Map originalFiles;

    // instruments each file into the session
    private Instrumenter fileInstrumenter;
    // our database of coverage data, file information, etc
    private CoverageDatabase session;
    // count of files successfully instrumented in this session
    private int instrumentedCount;
    // when set, logs at info level and keeps the temp directory on cleanUp
    private boolean verbose;

    /**
     * Source encoding given to each session opened afterwards. setEncoding must be called before
     * initTempDirs or setOutputDir to take effect.
     */
    private String encoding;



    /**
     * Constructs an uninitialized instrumenter.  initTempDirs or
     * setOutputDir must be called to activate the instrumenter.
     */
    public SourceInstrumenter() {
        // CoverageInit is given the logger fetched when this object was built.
        CoverageInit.init(log);
    }


    /**
     * Creates a temporary directory, under tmpRoot if it is given, with a
     * subdirectory for instrumented files, and opens the coverage database.
     *
     * @param tmpRoot Root of directory hierarchy to hold temporary
     * instrumented source.  May be "".
     */
    public void initTempDirs(String coverageDb, String tmpRoot)
            throws InstrumentationException {
        try {
            // "" means the system temp directory; a null tmpRoot throws NullPointerException.
            if (tmpRoot.length() > 0) {
                File rootDir = new File(tmpRoot);
                if (!rootDir.isDirectory() && !rootDir.mkdirs()) {
                    throw new InstrumentationException(
                            "Failed to create temp directory '" + rootDir + "'");
                }
                tempDir = File.createTempFile("clover", null, rootDir);
            }
            else {
                tempDir = File.createTempFile("clover", null);
            }
            //replace the temp file with a directory of the same name
            tempDir.delete();

            // If the name is taken between delete and mkdirs, an existing directory of that name
            // is still accepted.
            if (!tempDir.mkdirs() && !tempDir.isDirectory())
                throw new InstrumentationException("Failed to create temp directory");

            // The same temp-name trick is used for the output subdirectory, but mkdir must create
            // a new directory here.
            outputDir = File.createTempFile("src", null, tempDir);
            outputDir.delete();
            if (!outputDir.mkdir())
                throw new InstrumentationException("Failed to create temp directory");
        } catch (IOException e) {
            throw new InstrumentationException("Failed to create temp directory");
        }

        openSession(coverageDb);
    }


    /**
     * Sets up the output directory for instrumented source files, and opens
     * the coverage database. The directory is the caller's, so there is no
     * temporary directory for cleanUp to delete.
     *
     * @param coverageDb the path of a coverage database to save the data.
     *
     * @param outputDir an existing directory in which to create the
     *        instrumented source files.
     */
    public void setOutputDir(String coverageDb, File outputDir)
            throws InstrumentationException {
        // cleanUp deletes tempDir recursively; none is created here, so nothing is deleted.
        this.tempDir = null;
        this.outputDir = outputDir;

        openSession(coverageDb);
    }


    /**
     * Replaces any open session and fileInstrumenter without saving the previous session.
     */
    private void openSession(String coverageDb) throws InstrumentationException {
        String msg = "Writing instrumented source to '" + outputDir + "'";
        if (verbose) {
            log.info(msg);
        } else {
          log.debug(msg);
        }
        try {
            session = (CoverageDatabase) CoverageDbLoader.openDefaultDb(coverageDb);
            session.setEncoding(this.encoding);
        }
        catch (IOException e) {
            throw new InstrumentationException(e);
        }
        fileInstrumenter = new Instrumenter(session);
    }


    /**
     * Stored in the shared options, so it applies to every file instrumented after the call.
     */
    public void setRecordMethods(boolean recordMethods) {
        this.options.strict = recordMethods;
    }


    public void setCoverageOnly(boolean coverageOnly) {
        this.options.skipSynthetic = coverageOnly;
    }


    /**
     * Returns the location of the output directory for instrumented source files.
     */
    public File getOutputDir() {
        return outputDir;
    }

    public void setVerbose(boolean verbose) {
        this.verbose = verbose;
    }


    public void setFlushing(boolean intervalFlush, int flushInterval) {
        this.options.intervalFlush = intervalFlush;
        this.options.flushInterval = flushInterval;
    }


    /** Sets the source encoding handed to the coverage database when a session is opened */
    public void setEncoding(String encoding) {
        this.encoding = encoding;
    }


    /**
     * Instruments a set of files into the location returned by getOutputDir().
     * The source directories are sorted longest first.  If isDirect is false,
     * the files are only copied and remembered for reinstrumentFiles.  Each
     * array entry is replaced by its file in the output directory.
     */
    public void instrumentFiles(String[] srcDirs, File[] filesToInstrument, boolean isDirect)
            throws InstrumentationException {
        this.srcDirs = srcDirs;
        // Sorts the caller's array in place. Arrays.sort is stable, so paths of equal length keep
        // their input order.
        Arrays.sort(this.srcDirs, new Comparator() {
            public int compare(Object o, Object o1) {
                String s1 = (String) o;
                String s2 = (String) o1;
                return s2.length() - s1.length();
            }
        });

        // originalFiles is filled only when isDirect is false. Keys are output-directory Files,
        // and lookups must build the same path.
        originalFiles = new HashMap();

        int fileCount = filesToInstrument.length;
        // Reset for each batch. flushSession reports files instrumented since here, including
        // later reinstrumentFiles and instrumentToPath calls.
        instrumentedCount = 0;
        try {
            if (fileCount > 0) {
                File instrumentedFile;
                for (int i = 0; i < fileCount; i++) {
                    instrumentedFile = new File(outputDir, relativePath(filesToInstrument[i]));
                    File instrumentedFileParent = instrumentedFile.getParentFile();
                    if (!instrumentedFileParent.exists() && !instrumentedFileParent.mkdirs()) {
                        throw new InstrumentationException(
                                "Failed to create a subdirectory for " + instrumentedFile);
                    }
                    if (isDirect) {
                        instrumentFileTo(filesToInstrument[i], filesToInstrument[i], instrumentedFile);
                    }
                    else {
                        // Copied only. The file is not registered in the session until
                        // reinstrumentFiles runs.
                        FileUtil.copyFile(filesToInstrument[i], instrumentedFile);
                        originalFiles.put(instrumentedFile, filesToInstrument[i]);
                    }
                    // The caller's array is overwritten with the output locations.
                    filesToInstrument[i] = instrumentedFile;
                }
            }
        } catch (IOException e) {
            throw new InstrumentationException(e);
        }
    }


    /**
     * relativePaths are relative to outputDir and must name files copied by instrumentFiles with
     * isDirect false. The current output is copied to ".tmp" and instrumented from there back into
     * the same path.
     */
    public void reinstrumentFiles(String[] relativePaths, Set useClassPaths)
            throws InstrumentationException {
        try {
            for (int i = 0; i < relativePaths.length; i++) {
                File instrumentedFile = new File(outputDir, relativePaths[i]);
                File preinstrumentedFile = new File(outputDir, relativePaths[i] + ".tmp");
                File originalFile = (File) originalFiles.get(instrumentedFile);
                Assertions.assertTrue(originalFile != null, "Can't find original file for " + instrumentedFile);
                FileUtil.copyFile(instrumentedFile, preinstrumentedFile);
                // Reset for each file so a USECLASS choice does not carry over. The shared options
                // keep the last file's value after the loop.
                options.useClass = false;
                if (useClassPaths.contains(relativePaths[i])) {
                    log.debug("using class for " + instrumentedFile);
                    options.useClass = true;
                }
                try {
                    instrumentFileTo(originalFile, preinstrumentedFile, instrumentedFile);
                }
                finally {
                    // The ".tmp" copy is removed even when instrumentation fails.
                    preinstrumentedFile.delete();
                }
            }
        }
        catch (IOException e) {
            throw new InstrumentationException(e);
        }
    }


    /**
     * Instruments a File to the given destination, and adds the file to the
     * coverage database.  The parent directory will be created if necessary.
     */
    public void instrumentToPath(File input, String destPath)
            throws InstrumentationException {
        File output = new File(outputDir, destPath);
        // Unlike instrumentFiles, this adds no originalFiles entry.
        if (!output.getParentFile().exists()
                && !output.getParentFile().mkdirs()) {
            throw new InstrumentationException(
                    "Failed to create instrumented source file parent directory.");
        }
        instrumentFileTo(input, input, output);
    }


    public CoverageData.FileInfo instrumentFile(File fileToInstrument, File instrumentedFile)
            throws InstrumentationException {
        return instrumentFileTo(fileToInstrument, fileToInstrument, instrumentedFile);
    }

    /**
     * Instruments the content of the input file into the output file
     * and adds the resulting file to the coverage database.
     * @param origFile the file registered in the coverage database
     * @return the file's coverage info
     */
    public CoverageData.FileInfo instrumentFileTo(File origFile, File inFile, File outFile)
            throws InstrumentationException {
        return processFile(origFile, inFile, outFile, options);
    }


    /** Instruments a file with the given options and returns its coverage info */
    public CoverageData.FileInfo processFile(final File origFile, final File inFile,
                                    final File outFile, final CoverageOptions options)
            throws InstrumentationException {

        log.debug("processing " + origFile + " to " + outFile);
        try {
            // gather class data into the coverage database
            int id = session.registerFile(origFile);
            // FileWriter truncates outFile when constructed, so inFile must not be the same file
            // as outFile.
            fileInstrumenter.instrument(origFile.getAbsolutePath(), id,
                    new BufferedReader(new FileReader(inFile)),
                    new BufferedWriter(new FileWriter(outFile)), options);
            // Counted only when instrument returns without an exception.
            instrumentedCount++;
            return session.getFileInfo(id);
        }
        catch (RecognitionException e) {
            log.error(inFile + ":" + e.getLine() + ":" +
                    e.getColumn() + ":" + e.getMessage());
            throw new InstrumentationException(e);
        }
        catch (TokenStreamException e) {
            log.error("Error processing " + inFile);
            log.error(e.getMessage());
            throw new InstrumentationException(e);
        }
        catch (IOException e) {
            log.error("Error processing " + inFile);
            log.error(e.getMessage());
            throw new InstrumentationException(e);
        }
    }


    /**
     * Returns the original file for the instrumented file at the given
     * path relative to the output directory, or <code>null</code> if
     * there is none.
     */
    public File getOriginalFile(String unixPath) {
        // Returns null for files instrumented directly or by instrumentToPath, because only copied
        // files are recorded.
        File instrumentedFile = new File(outputDir, unixPath);
        return (File) originalFiles.get(instrumentedFile);
    }

    /**
     * @param file A file under one of srcdirs from which to compute a relative path
     * @return A path relative to one of the srcDirs (preferably the deepest one)
     */
    private String relativePath(File file) throws IOException {
        // Tries the absolute path first, then the canonical path in case links or ".." differ. The
        // +1 skips the separator: "/p/src" and "/p/src/a/B.java" give "a/B.java".
        String filePath = file.getAbsolutePath();
        String filePathCanonical = file.getCanonicalPath();
        for (int i = 0; i < srcDirs.length; i++) {
            File nextDir = new File(srcDirs[i]);
            String prefix = nextDir.getAbsolutePath();
            if (filePath.startsWith(prefix)) {
                return filePath.substring(prefix.length() + 1);
            } else {
                prefix = nextDir.getCanonicalPath();
                if (filePathCanonical.startsWith(prefix)) {
                    return filePathCanonical.substring(prefix.length() + 1);
                }
            }
        }
        Assertions.assertTrue(false,
                              "Path doesn't seem to belong to any src dirs: " + file +
                              ", srcDirs=" + formatPaths(srcDirs));
        return filePath;
    }


    /**
     * Example: {"a", "b"} gives "[a,b]"; an empty array gives "[]".
     */
    private String formatPaths(String[] paths) {
        StringBuffer sb = new StringBuffer();
        sb.append("[");
        String separator = "";
        for (int i = 0; i < paths.length; i++) {
            sb.append(separator);
            sb.append(paths[i]);
            separator = ",";
        }
        sb.append("]");
        return sb.toString();
    }

    /**
     * Flushes the session data to the coverage db.
     *
     * @return the number of files instrumented since
     * instrumentFiles was last called
     */
    public int flushSession() throws InstrumentationException {
        try {
            session.save();
        } catch (IOException e) {
            throw new InstrumentationException(e);
        }
        return instrumentedCount;
    }



    /**
     * Does nothing in verbose mode, so the instrumented source can be inspected afterwards, nor
     * after setOutputDir, whose directory is the caller's.
     */
    public void cleanUp() {
        if (!verbose && tempDir != null) {
            if (!FileUtil.deleteRecursively(tempDir)) {
                log.warn("failed to delete tmp dir \"" + tempDir + "\"");
            }
        }
    }

}
