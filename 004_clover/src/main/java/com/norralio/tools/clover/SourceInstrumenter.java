package com.norralio.tools.clover;

import antlr.RecognitionException;
import antlr.TokenStreamException;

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
import java.io.OutputStream;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

/**
 * Instrumentation engine for source code.
 */
public class SourceInstrumenter {

    private static final String lexerClassName = ((SourceInstrumenter.holderClass == null ? (SourceInstrumenter.holderClass = loadClass("com.norralio.tools.clover.J")) : SourceInstrumenter.holderClass).getName());
    private String[] directivePrefixes;
    private InstrumentationConfig instrumentationConfig = new InstrumentationConfig();
    private Logger2 log = Logger2.getInstance();
    private File tempDir;
    private File tempSrcDir;
    private Map fileMap;
    private SourceRewriter rewriter;
    private SourceParser parser;
    private int instrumentedCount;
    private boolean keepTemp;
    private String lexerName;
    private String charset;

    public SourceInstrumenter() {
        LicenseChecker.check(log);
        this.lexerName = lexerClassName;
    }

    public void setEnabled(boolean enabled) {
        instrumentationConfig.enabled = enabled;
    }

    public File getTempDir() {
        return tempSrcDir;
    }

    public void setKeepTemp(boolean keepTemp) {
        this.keepTemp = keepTemp;
    }

    public void setFlushPolicy(boolean enabled, int interval) {
        instrumentationConfig.flushEnabled = enabled;
        instrumentationConfig.flushInterval = interval;
    }

    public void setCharset(String charset) {
        this.charset = charset;
    }

    public void instrumentFiles(
            String[] prefixes, File[] srcFiles, boolean flatten) throws InstrumentationException {
        directivePrefixes = prefixes;
        fileMap = new HashMap();
        int count = srcFiles.length;
        instrumentedCount = 0;
        try {
            if (count > 0) {
                tempSrcDir = File.createTempFile("src", null, tempDir);
                tempSrcDir.delete();
                if (!tempSrcDir.mkdir()) {
                    throw new InstrumentationException(
                            "Failed to create temp directory");
                }

                // copy or instrument all the source files
                // as they are being copied, update the original file list so that
                // they point to the instrumented version

                File tmpFile, tmpParent;
                for (int i = 0; i < count; i++) {
                    // set up appropriate parent directories
                    tmpFile = new File(
                            tempSrcDir,
                            stripPrefix(srcFiles[i].getAbsolutePath()));
                    tmpParent = tmpFile.getParentFile();
                    if (!tmpParent.exists() && !tmpParent.mkdirs()) {
                        throw new InstrumentationException(
                                "Failed to create a subdirectory for " +
                                tmpFile);
                    }

                    // either instrument the original straight into the tmp file,
                    // or copy it and remember where the copy came from
                    if (flatten) {
                        instrumentFile(srcFiles[i], srcFiles[i], tmpFile);
                    } else {
                        copyFile(srcFiles[i], tmpFile);
                        fileMap.put(tmpFile, srcFiles[i]);
                    }
                    srcFiles[i] = tmpFile;
                }
            }
        } catch (IOException iex) {
            throw new InstrumentationException(iex);
        }
    }

    public File getInstrumentedFile(String path) {
        File tmpFile = new File(tempSrcDir, path);
        return (File) fileMap.get(tmpFile);
    }

    public void restoreFiles(String[] filenames, Set usesClassWithThisFilename) throws InstrumentationException {
        try {
            for (int i = 0; i < filenames.length; i++) {
                File tmpFile = new File(tempSrcDir, filenames[i]);
                File orgCopyFile = new File(tempSrcDir, filenames[i] + ".tmp");
                File orgFile = (File) fileMap.get(tmpFile);
                Assert.check(orgFile != null);
                copyFile(tmpFile, orgCopyFile);

                instrumentationConfig.useClass = false;
                if (usesClassWithThisFilename.contains(filenames[i])) {
                    log.debug("using class for " + tmpFile);
                    instrumentationConfig.useClass = true;
                }
                try {
                    instrumentFile(orgFile, orgCopyFile, tmpFile);
                } finally {
                    orgCopyFile.delete();
                }
            }
        } catch (IOException e) {
            throw new InstrumentationException(e);
        }
    }

    private String stripPrefix(String filePath) {
        for (int i = 0; i < directivePrefixes.length; i++) {
            if (filePath.startsWith(directivePrefixes[i])) {
                return filePath.substring(directivePrefixes[i].length() + 1);
            }
        }
        Assert.check(false);
        return filePath;
    }

    private void instrumentFile(File srcFile, File inFile, File outFile) throws InstrumentationException {
        log.debug("processing " + inFile + "" + outFile);

        try {
            rewriter.rewrite(
                    parser.parse(srcFile),
                    new BufferedReader(new FileReader(inFile)),
                    new BufferedWriter(new FileWriter(outFile)),
                    instrumentationConfig);
            instrumentedCount++;

        } catch (RecognitionException recEx) {
            log.error(inFile + ":" + recEx.getLine() + ":" + recEx.getColumn() + ":" + recEx.getMessage());
            throw new InstrumentationException(recEx);
        } catch (TokenStreamException lexEx) {
            log.error("Error processing " + inFile);
            log.error(lexEx.getMessage());
            throw new InstrumentationException(lexEx);
        } catch (IOException ioEx) {
            log.error("Error processing " + inFile);
            log.error(ioEx.getMessage());
            throw new InstrumentationException(ioEx);
        }
    }

    private void copyFile(File in, File out) throws IOException {
        InputStream istr = new BufferedInputStream(new FileInputStream(in));
        OutputStream ostr = new BufferedOutputStream(new FileOutputStream(out));

        for (int ch = istr.read(); ch >= 0; ch = istr.read()) {
            ostr.write(ch);
        }
        istr.close();
        ostr.close();
    }

    public void init(String initString, String tmpdir) throws InstrumentationException {
        // set up a temp directory
        try {
            if (tmpdir.length() > 0) {
                File tmpRoot = new File(tmpdir);
                if (!tmpRoot.isDirectory()) {
                    throw new InstrumentationException(
                            "Failed to create temp directory: directory '" +
                            tmpRoot + "' does not exist");
                }
                tempDir = File.createTempFile("clover", null, tmpRoot);
            } else {
                tempDir = File.createTempFile("clover", null);                
            }
            final String message = "Writing instrumented source to '" + tempDir + "'";
            if (keepTemp) {
                log.info(message);
            } else {
                log.debug(message);
            }
        } catch (IOException ioEx) {
            throw new InstrumentationException("Failed to create temp directory");
        }
        tempDir.delete();
        if (!tempDir.mkdirs() && !tempDir.isDirectory()) {
            throw new InstrumentationException(
                    "Failed to create temp directory");
        }

        try {
            parser = CoverageDataFactory.create(lexerName, initString);
            parser.setCharset(charset);
        } catch (IOException ioEx) {
            throw new InstrumentationException(ioEx);
        }
        rewriter = new SourceRewriter(lexerName, initString, parser);
    }

    public int finish() throws InstrumentationException {
        try {
            parser.close();
        } catch (IOException ioEx) {
            throw new InstrumentationException(ioEx);
        }
        return instrumentedCount;
    }

    public void cleanup() {
        if (!keepTemp && !deleteRecursive(tempDir)) {
            log.warn("failed to delete tmp dir \"" + tempDir + "\"");
        }
    }

    private boolean deleteRecursive(File fp) {
        if (fp.isDirectory()) {
            String[] children = fp.list();
            for (int i = 0; i < children.length; i++) {
                if (!deleteRecursive(new File(fp, children[i]))) {
                    return false;
                }
            }
        }
        return fp.delete();
    }

    static Class holderClass;
    static Class loadClass(String className) {
        try {
            return Class.forName(className);
        } catch (ClassNotFoundException ex) {
            throw new NoClassDefFoundError(ex.getMessage());
        }
    }


}
