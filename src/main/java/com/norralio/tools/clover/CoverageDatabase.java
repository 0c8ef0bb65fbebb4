/*
 * Keeps a registry of instrumented source files with their classes, methods, statements and
 * conditionals, stores it as gzip-compressed text, and sums hit counts from recording files kept
 * beside it. A writable instance loads any earlier registry and snapshots each file's element
 * offsets under the loaded base version. It then takes registerFile and the add calls, which hand
 * out global element indexes, and save writes everything back with the session start time as the
 * next base version. A read-only instance loads the registry and merges every recording named
 * after the database whose hex timestamp falls within span of the base version, mapping each
 * recording's layout onto the current one through per-file version offsets. Hit totals live in
 * arrays of the outer object, which the nested entry classes read by index. Static getRecorder
 * hands out one cached recorder per database path, run id and version.
 */
package com.norralio.tools.clover;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FilenameFilter;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.LineNumberReader;
import java.io.OutputStream;
import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.NoSuchElementException;
import java.util.StringTokenizer;
import java.util.zip.GZIPInputStream;
import java.util.zip.GZIPOutputStream;
import java.util.zip.InflaterInputStream;

public class CoverageDatabase implements CoverageDb, CoverageData, CoverageData.RunInfo {

    private static ConsoleLog log = com.norralio.tools.clover.ConsoleLog.getInstance();
    private static final String corruptMessage = "The Clover database is corrupt. Try deleting it to force Clover to rebuild it.";
    /**
     * Newest timestamp parsed from the name of a merged recording; it falls back to baseVersion
     * when no recording was included.
     */
    private long latestTime = 0;
    /**
     * Start time that the last save wrote after the element counts; a file's current offsets
     * answer for recordings of this version.
     */
    private long baseVersion = 0;
    private long startTime = 0;
    /**
     * Window before baseVersion, in the same units as the timestamps, within which recordings are
     * still merged.
     */
    private long span = 0;
    /**
     * Modification time of the database file at the last load, compared by isEmpty.
     */
    private long dbLastModified = 0;
    /**
     * File id (Integer) to InMemoryFileInfo, while fileIds maps each canonical source path to that
     * same id; the two maps must stay in step.
     */
    private Map fileInfos = new HashMap();
    private Map fileIds = new HashMap();
    /**
     * Id handed to the next new file; after load it is one above the highest stored id, or 0 when
     * there are none.
     */
    private int nextFileId = 0;
    private String path;
    private boolean loaded = false;
    /**
     * Each counter is both the number of elements of its kind across all files and the global
     * index the next added element receives; the hit arrays are sized from them.
     */
    private int statementCount = 0;
    private int conditionalCount = 0;
    private int methodCount = 0;
    /**
     * Hit totals indexed by global element index, allocated and summed only by mergeDataFiles and
     * read through the Statement, MethodEntry and Conditional entries.
     */
    private int[] methodHits;
    private int[] statementHits;
    private int[] conditionalTrueHits;
    private int[] conditionalFalseHits;
    private String encoding;
    private ProgressListener listener;
    /**
     * Fraction between 0 and 1 reported to the listener.
     */
    private float progress = 0;
    /**
     * Recording file name mapped to its lastModified as seen during the last merge, so
     * hasChangedDataFiles can later tell whether recordings were added, removed or rewritten.
     */
    private Map dataFileTimes = new HashMap();
    /**
     * Number of recordings whose version matched at least one registered file in the constructor's
     * merge; close does not update it.
     */
    private int mergedRecordings = 0;

    public CoverageDatabase(String filename, boolean writable, long span) throws IOException {
        this(filename, writable, span, null);
    }

    /**
     * Loads the registry at filename and throws IOException if it exists but cannot be parsed. A
     * writable instance takes now as its start time and, when a registry was found, snapshots each
     * file's current offsets under the loaded base version so re-registration cannot lose the old
     * layout; a missing registry just starts empty. A read-only instance needs an existing
     * registry and merges recordings from baseVersion - span upward, e.g. base 1,000,000 with span
     * 60,000 takes any recording stamped 940,000 or later.
     */
    public CoverageDatabase(String filename, boolean writable, long span, ProgressListener listener) throws IOException {
        this.listener = (listener != null) ? listener : ProgressListener.NOOP;
        this.span = span;
        this.path = filename;
        this.log = ConsoleLog.getInstance();

        loaded = load();

        if (writable) {
            startTime = System.currentTimeMillis();

            if (loaded) {
                log.info("Updating database at '" + this.path + "'");
                recordVersions();
            } else {
                log.info("No coverage database '" + this.path + "' found. Creating a fresh one.");
            }
        } else {
            if (loaded) {
                // Loading the registry counts as the first fifth of progress; mergeDataFiles adds
                // a tenth for the listing and spreads the rest over the recordings.
                progress = 0.2f; // registry loaded
                this.listener.onProgress("loaded registry", progress);
                log.debug("span = " + span);
                // Long.MAX_VALUE as the upper bound means no recording is too new to be merged.
                mergedRecordings = mergeDataFiles(baseVersion - span, Long.MAX_VALUE);

                if (mergedRecordings > 0) {
                    log.info("Merged results from " + mergedRecordings + " coverage recording" + (mergedRecordings != 1 ? "s" : "") + ".");
                } else {
                    log.warn("No coverage data found for '" + this.path + "'.");
                }
            } else {
                throw new FileNotFoundException("Unable to load database at '" + this.path + "'");
            }
        }
    }


    /**
     * Read-only shortcut, so it fails with FileNotFoundException when no registry exists at
     * filename.
     */
    public CoverageDatabase(String filename, long span) throws IOException {
        this(filename, false, span);
    }

    public CoverageDatabase(String filename, long span, ProgressListener listener) throws IOException {
        this(filename, false, span, listener);
    }

    /**
     * Returns null for an id that was never registered or loaded.
     */
    public FileInfo getFileInfo(int key) {
        return (FileInfo) fileInfos.get(new Integer(key));
    }

    public void setEncoding(String encoding) {
        this.encoding = encoding;
    }

    public int getRecordingCount() {
        return mergedRecordings;
    }

    /**
     * Registers a source file by canonical path and returns its id, or -1 when the canonical path
     * cannot be resolved. A known path keeps its id. If its modification time and length match the
     * stored entry, that entry is reset, which clears classes, counts and offsets but keeps its
     * recorded versions; otherwise a fresh entry replaces it and its version history is dropped.
     * Either way the entry must then be filled again through addClass and the add calls.
     */
    public int registerFile(File file) {
        try {
            Assertions.assertTrue(file.exists() && file.isFile(), "Registering " + file + ": [exists=" + file.exists() + " isFile=" + file.isFile() + "]");
            String filename = file.getCanonicalPath();
            long lastModified = file.lastModified();
            long length = file.length();

            InMemoryFileInfo info = null;
            Integer fkey = (Integer) fileIds.get(filename);
            if (fkey != null) {
                // exists, reset unless timestamp and length are the same
                info = (InMemoryFileInfo) fileInfos.get(fkey);
                // A path can be known to fileIds without an entry in fileInfos; that case falls
                // through to a fresh entry under the same id.
                if (info != null) {
                    if (lastModified != info.getLastModified() || length != info.getLength()) {
                        info = null;
                    } else {
                        info.reset();
                    }
                }
            } else {
                // new, insert
                fkey = new Integer(nextFileId);
                fileIds.put(filename, fkey);
                nextFileId++;
            }

            if (info == null) {
                info = new
                        InMemoryFileInfo(filename, lastModified, length);
            }
            // Applied to reused and fresh entries alike, since reset set the id back to 0.
            info.setEncoding(encoding);
            info.setFileId(fkey.intValue());
            fileInfos.put(fkey, info);

            return info.getFileId();
        } catch (IOException e) {
            log.debug("IOException: ", e);
            log.error("Unable to read file '" + file + "'");
            return -1;
        }
    }

    /**
     * Returns the class index within that file; the file id must already be registered.
     */
    public int addClass(int fileId, int context, String packageName, String className, boolean isInterface, int startLine) {
        return ((InMemoryFileInfo) fileInfos.get(new Integer(fileId))).addClass(context, packageName, className, isInterface, startLine);
    }

    /**
     * Gives the method the next global method index and returns it: with methodCount at 41 the
     * entry gets 41, the counter becomes 42 and 41 is returned. Statements and conditionals below
     * follow the same scheme with their own counters.
     */
    public int addMethod(int fileId, int classId, int context, int line) {
        ((InMemoryFileInfo) fileInfos.get(new Integer(fileId))).addMethod(classId, context, line, methodCount);
        methodCount++;

        return methodCount - 1;
    }

    public int addStatement(int fileId, int classId, int context, int column, int line) {
        ((InMemoryFileInfo) fileInfos.get(new Integer(fileId))).addStatement(classId, context, column, line, statementCount);
        statementCount++;

        return statementCount - 1;
    }

    /**
     * Takes line before column, while addStatement takes column before line; the entry keeps the
     * order it is given.
     */
    public int addConditional(int fileId, int classId, int context, int line, int column, boolean evaluated) {
        ((InMemoryFileInfo) fileInfos.get(new Integer(fileId))).addConditional(classId, context, line, column, evaluated, conditionalCount);
        conditionalCount++;

        return conditionalCount - 1;
    }

    public void setFileLoc(int fileId, int loc) {
        ((InMemoryFileInfo) fileInfos.get(new Integer(fileId))).setLoc(loc);
    }

    public void setFileNcLoc(int fileId, int ncloc) {
        ((InMemoryFileInfo) fileInfos.get(new Integer(fileId))).setNcLoc(ncloc);
    }

    /**
     * Writes gzip text: three count lines, the start time (read back as the base version by load),
     * then every file entry. Output goes to a sibling .tmp file first, so the old registry is
     * replaced only after the new one has been fully written. The .tmp name has no underscore
     * after the database name, so DataFileFilter never takes it for a recording.
     */
    public void save() throws IOException {
        File tempFile = new File(path + ".tmp");
        tempFile.delete();
        PrintWriter writer = new PrintWriter(createOutputStream(tempFile.getAbsolutePath()));
        writeCounts(writer);
        writer.println(startTime);

        writeFileInfos(writer);
        writer.close();
        // PrintWriter keeps write errors to itself; a failed write must not replace the database.
        if (writer.checkError()) {
            throw new IOException("Can't write to " + tempFile);
        }
        File dest = new File(path);
        // File.renameTo is platform dependent about replacing an existing target, so the old
        // database is removed before the rename.
        dest.delete();
        if (!tempFile.renameTo(dest)) {
            throw new IOException("Can't write to " + dest);
        }

    }

    /**
     * The order methods, statements, conditionals must match readCounts.
     */
    private void writeCounts(PrintWriter writer) {
        writer.println(methodCount);
        writer.println(statementCount);
        writer.println(conditionalCount);
    }

    /**
     * A missing line reaches parseInt as null and, like any non-numeric line, surfaces as the
     * corrupt-database IOException.
     */
    private static CoverageDatabase.ElementCounts readCounts(LineNumberReader reader) throws IOException {
        try {
            CoverageDatabase.ElementCounts counts = new CoverageDatabase.ElementCounts();
            counts.methods = Integer.parseInt(reader.readLine());
            counts.statements = Integer.parseInt(reader.readLine());
            counts.conditionals = Integer.parseInt(reader.readLine());
            return counts;
        } catch (NumberFormatException nfe) {
            log.debug("Problem reading database. Attempting to read element counts but got ", nfe);
            throw new IOException(corruptMessage);
        }
    }

    /**
     * Recorders keyed by path, test run id and version; created on first use and guarded by the
     * class lock that getRecorder holds.
     */
    private static HashMap recorders;

    /**
     * Uses version -1 both in the cache key and for the recorder.
     */
    public static synchronized CoverageRecorder getRecorder(char[] initString, long testRunId) {
        return getRecorder(initString, testRunId, -1);
    }

    /**
     * Returns the cached recorder for the same init string, run id and version, e.g. the key
     * "cov.db_7_-1". Otherwise it loads a new recorder, caches it and starts it, so each key's
     * recorder is started only once. The init string is the database path, which loadRecorder may
     * redirect through system properties.
     */
    public static synchronized CoverageRecorder getRecorder(char[] initString, long testRunId, int version) {
        String dbPath = new String(initString);
        String key = dbPath + "_" + testRunId + '_' + version;
        CoverageRecorder recorder;
        if (recorders == null) {
            recorders = new HashMap();
        } else {
            recorder = (CoverageRecorder) recorders.get(key);
            if (recorder != null) {
                log.debug("[found existing recorder for " + key + "]");
                return recorder;
            }
        }

        log.debug("[creating new recorder for " + key + "]");
        recorder = loadRecorder(dbPath, testRunId, version);
        recorders.put(key, recorder);
        recorder.startRun();
        log.debug("[recorder started]");
        return recorder;
    }

    /**
     * Reads only the three element counts from the registry, so the recorder can size its arrays.
     * Any IOException, including a missing file, is logged, and a recorder is built instead with a
     * null path, run id 0 and fixed sizes; as the log says, no coverage data will be gathered
     * then.
     */
    public static CoverageRecorder loadRecorder(String pathname, long testRunId, int version) {

        CoverageRecorder recorder;
        LineNumberReader reader = null;
        try {
            File dbFile = resolveFile(pathname);

            reader = new LineNumberReader(new InputStreamReader(openGzipStream(dbFile)));
            CoverageDatabase.ElementCounts counts = readCounts(reader);
            reader.close();
            recorder = new CoverageRecorder(dbFile.getAbsolutePath(), testRunId, counts.methods, counts.statements, counts.conditionals, version);
        } catch (IOException e) {
            log.error("CLOVER: Unable to load coverage database.");
            log.error("CLOVER: No coverage data will be gathered.");
            log.error("CLOVER: " + e.getClass().getName());
            log.error("CLOVER: " + e.getMessage());
            recorder = new CoverageRecorder(null, 0, 100000, 300000, 100000);
        } finally {
            if (reader != null) {
                try {
                    reader.close();
                } catch (IOException e) {
                    // ignore
                }
            }
        }
        return recorder;
    }

    /**
     * Resolves the database file, honouring the clover.initstring and
     * clover.initstring.basedir system properties.
     */
    private static File resolveFile(String original) {
        try {
            // A non-empty clover.initstring replaces the path outright. Otherwise a non-empty
            // clover.initstring.basedir keeps only the file name and moves it into that directory,
            // e.g. /build/cov.db with basedir /tmp becomes /tmp/cov.db.
            String initstring = System.getProperty("clover.initstring");
            if (initstring != null && initstring.length() > 0) {
                log.verbose("overriding initstring: " + initstring);
                return new File(initstring);
            } else {
                String parent = System.getProperty("clover.initstring.basedir");
                if (parent != null && parent.length() > 0) {
                    log.verbose("overriding initstring basedir: " + parent);
                    File original2 = new File(original);
                    return new File(parent, original2.getName());
                }
            }
        } catch (SecurityException e) {
            // ignore it
        }
        // Reached when neither property is set or when a security manager refused to read them.
        return new File(original);
    }

    /**
     * Replaces the in-memory registry with the file's contents and returns true, or returns false
     * and leaves it empty when nothing exists at path. The counts change but the hit arrays do
     * not; they are rebuilt only by mergeDataFiles, so hits must be merged again after a load. Any
     * read or parse failure is logged with the reader's line number and rethrown.
     */
    public boolean load() throws IOException {
        LineNumberReader reader = null;
        try {
            fileInfos.clear();
            fileIds.clear();
            fileInfos = new HashMap();
            fileIds = new HashMap();
            File file = new File(path);
            if (file.exists()) {

                this.dbLastModified = file.lastModified();
                reader = new LineNumberReader(new InputStreamReader(openGzipStream(file)));
                CoverageDatabase.ElementCounts counts = readCounts(reader);
                methodCount = counts.methods;
                statementCount = counts.statements;
                conditionalCount = counts.conditionals;
                // The fourth line is the start time of the session that saved the registry; it
                // becomes baseVersion.
                String sVersion = reader.readLine();
                try {
                    this.baseVersion = Long.parseLong(sVersion);
                    log.debug("Base version = " + this.baseVersion);
                } catch (NumberFormatException nfe) {
                    log.debug("Expecting Database version, got '" + sVersion + "'");
                    throw new IOException(corruptMessage);
                }
                readFileInfos(reader);
                return true;
            } else {
                return false;
            }
        } catch (IOException e) {
            log.debug("Error occured at " + path + ":" + (reader != null ? reader.getLineNumber() + "" : "?"));
            log.error("IOException while loading coverage database: " + e.getMessage());
            throw e;
        } finally {
            if (reader != null)
                reader.close();
        }
    }

    /**
     * True only when the database file exists and either its modification time differs from the
     * one seen at the last load or hasChangedDataFiles reports different recordings in the window
     * that the merges use.
     */
    public boolean isEmpty() {
        File f = new File(path);
        return f.exists() && (f.lastModified() != dbLastModified || hasChangedDataFiles(baseVersion - span, Long.MAX_VALUE));
    }

    /**
     * Reloads the registry and merges recordings again, starting progress at 0, and throws
     * IOException when the database file is gone.
     */
    public void close() throws IOException {
        progress = 0.0f;
        loaded = load();
        if (loaded) {
            log.info("Reading data for database at '" + path + "'");
            mergeDataFiles(baseVersion - span, Long.MAX_VALUE);
        } else {
            throw new IOException("Unable to load database at '" + path + "'");
        }
    }

    public long getStartTime() {
        return startTime;
    }

    public String getFileName() {
        return path;
    }

    /**
     * The database itself serves as the run view of the latest merge.
     */
    public RunInfo getLatestRun() {
        return this;
    }

    /**
     * The full mask returns this instance; any other mask is wrapped in a FilteredRunInfo.
     */
    public RunInfo getRunFiltered(ContextFilter filter) {
        if (filter.getMask() == ContextFilter.ALL) { // unfiltered coverage
            return this;
        } else {
            return new FilteredRunInfo(this, filter.getMask());
        }
    }

    public int getFileCount() {
        return fileInfos.size();
    }

    /**
     * Newest merged recording timestamp, or baseVersion when no recording was included.
     */
    public long getTimestamp() {
        return latestTime;
    }

    /**
     * Registry files are gzip, while recordings read by mergeFile go through a plain zlib
     * InflaterInputStream, so the two formats are not interchangeable.
     */
    static OutputStream createOutputStream(String fileName) throws IOException {
        return new BufferedOutputStream(new GZIPOutputStream(new BufferedOutputStream(new FileOutputStream(fileName))));
    }

    static InputStream openInflaterStream(File input) throws FileNotFoundException {
        return new BufferedInputStream(new InflaterInputStream(new BufferedInputStream(new FileInputStream(input))));
    }

    static InputStream openGzipStream(File input) throws IOException {
        return new BufferedInputStream(new GZIPInputStream(new BufferedInputStream(new FileInputStream(input))));
    }

    /**
     * Lists recordings with the same filter as mergeDataFiles but with a no-op visit, and compares
     * the result with dataFileTimes. With none found it reports a change only if the last merge
     * saw some, and a different count is a change. Otherwise any name not seen before, or any file
     * modified after its recorded time, is a change. The parent comes from the path as given, so a
     * path with no directory part reports no change.
     */
    private boolean hasChangedDataFiles(long minVersion, long maxVersion) {
        File file = new File(path);
        File parent = file.getParentFile();
        if (parent == null) {
            return false;
        }

        final String name = file.getName();

        String[] list = parent.list(new DataFileFilter(name, minVersion, maxVersion) {
            public void visitFile(File dir, String filename, long timestamp) {
            }
        });

        if (list == null || list.length <= 0) {
            return dataFileTimes.size() != 0;
        } else if (list.length != dataFileTimes.size()) {
            return true;
        }

        for (int i = 0; i < list.length; i++) {
            Long ts = (Long) dataFileTimes.get(list[i]);
            if (ts == null || ts.longValue() < new File(parent, list[i]).lastModified()) {
                return true;
            }
        }

        return false;
    }

    /**
     * Rebuilds the hit arrays at the current counts and sums into them every recording in the
     * parent directory whose name-encoded timestamp lies in [minVersion, maxVersion]. It returns
     * how many recordings matched at least one file. The listing itself drives the filter's
     * visitFile, which updates latestTime and dataFileTimes before any recording is read. Throws
     * IllegalStateException unless the registry was loaded, and IOException when the directory
     * cannot be listed.
     */
    private int mergeDataFiles(long minVersion, long maxVersion) throws IOException {
        if (loaded) {
            this.latestTime = 0;
            // Fresh zeroed arrays, so repeated merges do not count the same recording twice.
            methodHits = new int[methodCount];
            statementHits = new int[statementCount];
            conditionalTrueHits = new int[conditionalCount];
            conditionalFalseHits = new int[conditionalCount];
            dataFileTimes = new HashMap();
            File file = new File(path);
            // The absolute form gives a bare name such as cov.db the working directory as its
            // parent.
            File parent = file.getAbsoluteFile().getParentFile();
            if (parent == null) {
                log.debug("unable to obtain parent directory");
                log.error("problem reading coverage db '" + path + "'.");
                log.error("please check that the coverage db is specified correctly");
                throw new IOException("problem reading coverage db '" + path + "'.");
            }
            final String name = file.getName();

            String[] list = parent.list(new DataFileFilter(name, minVersion, maxVersion) {
                public void visitFile(File dir, String filename, long timestamp) {
                    log.debug("including db file: " + filename + ", ts in range " + minVersion + "-" + maxVersion);
                    if (timestamp > latestTime) {
                        latestTime = timestamp;
                    }
                    dataFileTimes.put(filename, new Long(new File(dir, filename).lastModified()));
                }
            });
            if (list != null) {
                int fileCount = 0;
                // Example: from 0.2 this reaches 0.3, and with 7 recordings each step is (1 - 0.3)
                // / 7 = 0.1; each report shows the progress before that recording is merged.
                progress += .1f; // data files listed
                float increment = 1f - progress;
                if (list.length > 0) {
                    increment /= list.length;
                }

                for (int i = 0; i < list.length; i++) {
                    listener.onProgress("merging coverage data (" + (i + 1) + " of " + list.length + ")", progress);
                    progress += increment;
                    if (mergeFile(new File(parent, list[i]))) {
                        fileCount++;
                    }
                }

                // With no recording in range, the timestamp falls back to the registry's own
                // version.
                if (latestTime == 0) {
                    latestTime = baseVersion;
                }

                progress = 1.0f; //complete

                listener.onProgress("completed", progress);
                return fileCount;
            } else {
                log.error("unable to find recordings for coverage db '" + path + "'.");
                log.error("please check that the initstring is specified correctly");
                throw new IOException("Problem finding recordings for coverage db '" + path + "'.");
            }
        } else {
            throw new IllegalStateException("Can't load coverage data because base data has not been sucessfully loaded.");
        }
    }

    /**
     * Reads one recording: a version long, three sizes, then the method, statement, true-branch
     * and false-branch hit ints, in that order. For each registered file that has offsets for that
     * version, it adds the file's hits from the recording's offsets onto the file's current
     * offsets. Example: a file now at methodOffset 10 with 3 methods, and version offset 4, adds
     * mHits[4..6] into methodHits[10..12]. Returns true if any file matched; a short or
     * inconsistent recording is logged as corrupt and yields false.
     */
    private boolean mergeFile(File recordingFile) {
        DataInputStream dis = null;
        try {
            boolean result = false;

            dis = new DataInputStream(openInflaterStream(recordingFile));
            final long version = dis.readLong();
            log.debug("loading data for db version = " + version + " file = " + recordingFile.getName());
            final int methodSize = dis.readInt();
            final int statementSize = dis.readInt();
            final int conditionalSize = dis.readInt();

            final int[] mHits = new int[methodSize];
            final int[] sHits = new int[statementSize];
            final int[] cTrueHits = new int[conditionalSize];
            final int[] cFalseHits = new int[conditionalSize];

            // The arrays are new, so += here acts as plain assignment.
            for (int i = 0; i < methodSize; i++) {
                mHits[i] += dis.readInt();
            }

            for (int i = 0; i < statementSize; i++) {
                sHits[i] += dis.readInt();
            }

            for (int i = 0; i < conditionalSize; i++) {
                cTrueHits[i] += dis.readInt();
            }

            for (int i = 0; i < conditionalSize; i++) {
                cFalseHits[i] += dis.readInt();
            }

            Collection files = fileInfos.values();
            for (Iterator itf = files.iterator(); itf.hasNext();) {
                InMemoryFileInfo file = (InMemoryFileInfo) itf.next();

                FileVersionInfo vInfo = file.getVersionInfo(version);

                if (vInfo != null) {
                    result = true;
                    // The file's current counts are used on both sides, so the recording's layout
                    // of this file must hold as many elements as the current one.
                    for (int i = 0; i < file.methodCount; i++) {
                        methodHits[i + file.methodOffset] += mHits[i + vInfo.methodOffset];
                    }
                    for (int i = 0; i < file.statementCount; i++) {
                        statementHits[i + file.statementOffset] += sHits[i + vInfo.statementOffset];
                    }
                    for (int i = 0; i < file.conditionalCount; i++) {
                        conditionalTrueHits[i + file.conditionalOffset] += cTrueHits[i + vInfo.conditionalOffset];
                        conditionalFalseHits[i + file.conditionalOffset] += cFalseHits[i + vInfo.conditionalOffset];
                    }
                }
            }
            dis.close();
            return result;
        } catch (ArrayIndexOutOfBoundsException e) {
            log.debug("ArrayIndexOutOfBoundsException reading " + recordingFile);
            log.debug(e.getMessage());
            log.error("Coverage recording file '" + recordingFile + "' corrupt. skipped");
        } catch (IOException e) {
            log.debug("IOException reading " + recordingFile);
            log.debug(e.getMessage());
            log.error("Coverage recording file '" + recordingFile + "' corrupt. skipped");
        } finally {
            if (dis != null) {
                try {
                    dis.close();
                } catch (IOException e) {
                    // ignore
                }
            }
        }
        return false;
    }

    /**
     * Reads file entries until end of input. Each entry gets baseVersion as its timestamp, so
     * recordings of that version map to its current offsets. nextFileId ends one above the highest
     * id, e.g. ids 0, 3 and 5 leave it at 6, and no entries leave it at 0.
     */
    private void readFileInfos(BufferedReader reader) throws IOException {
        nextFileId = -1;

        InMemoryFileInfo fileInfo = readFileInfo(reader);
        while (fileInfo != null) {
            fileInfo.setTimestamp(baseVersion);
            Integer fkey = new Integer(fileInfo.getFileId());
            fileIds.put(fileInfo.getName(), fkey);
            fileInfos.put(fkey, fileInfo);
            if (fkey.intValue() > nextFileId) {
                nextFileId = fkey.intValue();
            }

            fileInfo = readFileInfo(reader);
        }

        nextFileId++;
    }

    /**
     * Entries come out in map iteration order; readFileInfos restores ids from the entries
     * themselves, not from their position.
     */
    private void writeFileInfos(PrintWriter writer) throws IOException {
        Collection files = fileInfos.values();
        for (Iterator itf = files.iterator(); itf.hasNext();) {
            InMemoryFileInfo file = (InMemoryFileInfo) itf.next();

            file.writeTo(writer);
        }
    }

    /**
     * Stores each loaded file's current offsets under its timestamp, the loaded base version,
     * before registerFile can reset them.
     */
    private void recordVersions() {
        Collection files = fileInfos.values();
        for (Iterator itf = files.iterator(); itf.hasNext();) {
            InMemoryFileInfo file = (InMemoryFileInfo) itf.next();
            file.recordVersion();
        }
    }

    /**
     * An entry starts with its path line; end of input returns null, which ends readFileInfos.
     */
    public InMemoryFileInfo readFileInfo(BufferedReader reader) throws IOException {
        InMemoryFileInfo fileInfo = null;
        String s = reader.readLine();
        if (s == null) {
            return null;
        } else {
            fileInfo = new InMemoryFileInfo(s);
            fileInfo.readFrom(reader);
        }
        return fileInfo;
    }

    /**
     * The layout is a package name line, a name line, "start|isInterface" with an optional flag that
     * defaults to false, and a context line. After these come method, statement and conditional
     * lines, in the order written by InMemoryClassInfo.writeTo.
     */
    public InMemoryClassInfo readClassInfo(BufferedReader reader) throws IOException {
        String packageName = null;
        String className = null;
        try {

            packageName = reader.readLine();

            className = reader.readLine();

            String s = reader.readLine();


            StringTokenizer tok = new StringTokenizer(s, "|");
            final int startLine = Integer.parseInt(tok.nextToken());
            boolean isInterface = false;
            String sInterface = tok.hasMoreTokens() ? tok.nextToken() : null;
            if (sInterface != null) {
                isInterface = Boolean.valueOf(sInterface).booleanValue();
            }

            InMemoryClassInfo classInfo = new InMemoryClassInfo(packageName, className, isInterface, startLine);

            classInfo.setContext(Integer.parseInt(reader.readLine()));

            s = reader.readLine();
            // The delimiters [ ] : split "[0:5:17][0:9:18]" into 0,5,17,0,9,18, taken three at a
            // time as context, line and index; an empty line yields no methods.
            StringTokenizer t = new StringTokenizer(s, "[]:");

            while (t.hasMoreTokens()) {
                classInfo.addMethod(Integer.parseInt(t.nextToken()), Integer.parseInt(t.nextToken()), Integer.parseInt(t.nextToken()));
            }

            s = reader.readLine();
            // Statements come in groups of four: context, column, line, index.
            t = new StringTokenizer(s, "[]:");

            while (t.hasMoreTokens()) {
                classInfo.addStatement(Integer.parseInt(t.nextToken()), Integer.parseInt(t.nextToken()), Integer.parseInt(t.nextToken()), Integer.parseInt(t.nextToken()));
            }

            s = reader.readLine();
            // Conditionals come in groups of five: context, line, column, the evaluated flag,
            // index.
            t = new StringTokenizer(s, "[]:");

            while (t.hasMoreTokens()) {
                classInfo.addConditional(Integer.parseInt(t.nextToken()), Integer.parseInt(t.nextToken()), Integer.parseInt(t.nextToken()), Boolean.valueOf(t.nextToken()).booleanValue(), Integer.parseInt(t.nextToken()));
            }

            return classInfo;
        } catch (NoSuchElementException nsee) {
            log.debug("Problem reading database. Attempting to read class info for '" + packageName + className + "' but got ", nsee);
            throw new IOException(corruptMessage);
        } catch (NumberFormatException nfe) {
            log.debug("Problem reading database. Attempting to read class info for '" + packageName + className + "' but got ", nfe);
            throw new IOException(corruptMessage);
        }
    }

    /**
     * One class of a source file, holding its methods, statements and conditionals in insertion
     * order. The n-based getters index these lists, and the hit getters read the outer hit arrays
     * through each entry's global index; index is the class's position in its file's class list.
     */
    class InMemoryClassInfo implements ClassInfo {
        private final String packageName;
        private final String name;
        private final int startLine;
        private int index;
        private int context;
        private boolean isInterface;

        private final List statements = new ArrayList();
        private final List methods = new ArrayList();
        private final List conditionals = new ArrayList();

        InMemoryClassInfo(int context, int index, String packageName, String name, boolean isInterface, int startLine) {
            this.packageName = packageName;
            this.name = name;
            this.startLine = startLine;
            this.context = context;
            this.index = index;
            this.isInterface = isInterface;
        }

        /**
         * Used when reading: context and index start at 0, readClassInfo then sets the context and
         * readFrom sets the index.
         */
        InMemoryClassInfo(String packageName, String name, boolean isInterface, int startLine) {
            this(0, 0, packageName, name, isInterface, startLine);
        }

        public String getPackageName() {
            return packageName;
        }

        public String getFullName() {
            return name;
        }

        public boolean isInterface() {
            return isInterface;
        }

        public int getStartLine() {
            return startLine;
        }

        public int getIndex() {
            return index;
        }

        public void setIndex(int index) {
            this.index = index;
        }

        public void setContext(int context) {
            this.context = context;
        }

        public int getStatementTotal() {
            return statements.size();
        }

        public int getMethodTotal() {
            return methods.size();
        }

        public int getMethodContext(int n) {
            return ((MethodEntry) methods.get(n)).context;
        }

        public int getMethodLine(int n) {
            return ((MethodEntry) methods.get(n)).line;
        }

        public int getMethodHits(int n) {
            return ((MethodEntry) methods.get(n)).getHits();
        }

        public int getStatementContext(int n) {
            return ((Statement) statements.get(n)).context;
        }

        public int getStatementColumn(int n) {
            return ((Statement) statements.get(n)).column;
        }

        public int getStatementLine(int n) {
            return ((Statement) statements.get(n)).line;
        }

        public int getStatementHits(int n) {
            return ((Statement) statements.get(n)).getHits();
        }

        public int getConditionalTotal() {
            return conditionals.size();
        }

        public int getConditionalContext(int n) {
            return ((Conditional) conditionals.get(n)).context;
        }

        public int getConditionalLine(int n) {
            return ((Conditional) conditionals.get(n)).line;
        }

        public int getConditionalColumn(int n) {
            return ((Conditional) conditionals.get(n)).column;
        }

        public int getConditionalHits(int n) {
            return ((Conditional) conditionals.get(n)).getTotalHits();
        }

        public int getConditionalTrueHits(int n) {
            return ((Conditional) conditionals.get(n)).getTrueHits();
        }

        public int getConditionalFalseHits(int n) {
            return ((Conditional) conditionals.get(n)).getFalseHits();
        }

        public boolean isConditionalEvaluated(int n) {
            return ((Conditional) conditionals.get(n)).evaluated;
        }

        public Statement getStatement(int n) {
            return (Statement) statements.get(n);
        }

        public MethodEntry getMethod(int n) {
            return (MethodEntry) methods.get(n);
        }

        public void addMethod(int context, int line, int index) {
            MethodEntry me = new MethodEntry(context, line, index);
            methods.add(me);
        }

        public void addStatement(int context, int column, int line, int index) {
            Statement s = new Statement(context, column, line, index);
            statements.add(s);
        }

        public void addConditional(int context, int line, int column, boolean evaluated, int index) {
            Conditional c = new Conditional(context, line, column, evaluated, index);
            conditionals.add(c);
        }

        public String toString() {
            StringBuffer buf = new StringBuffer();
            buf.append("ClassInfo[");
            buf.append("name=" + name + ";");
            buf.append("start=" + startLine + ";");
            buf.append("context=" + context + "");
            buf.append("]");
            return buf.toString();
        }

        /**
         * Writes the layout readClassInfo expects: four header lines, then one line each for
         * methods, statements and conditionals, which may be empty but always end with a line
         * break.
         */
        public void writeTo(PrintWriter writer) throws IOException {
            writer.println(packageName);
            writer.println(name);
            writer.println(startLine + "|" + isInterface);
            writer.println(context);

            for (Iterator it = methods.iterator(); it.hasNext();) {
                MethodEntry element = (MethodEntry) it.next();
                element.writeTo(writer);
            }
            writer.println();

            for (Iterator it = statements.iterator(); it.hasNext();) {
                Statement element = (Statement) it.next();
                element.writeTo(writer);
            }
            writer.println();

            for (Iterator it = conditionals.iterator(); it.hasNext();) {
                Conditional element = (Conditional) it.next();
                element.writeTo(writer);
            }
            writer.println();
        }
    }

    /**
     * Hits come from statementHits at the global index, so they reflect the most recent
     * mergeDataFiles.
     */
    class Statement {
        public int context;
        public int column;
        public int line;
        public int index;

        public Statement(int context, int column, int line, int index) {
            this.context = context;
            this.column = column;
            this.line = line;
            this.index = index;
        }

        public int getHits() {
            return statementHits[index];
        }

        public void writeTo(PrintWriter writer) throws IOException {
            // The field order, column before line, must match how readClassInfo parses statements.
            writer.print("[" + context + ":" + column + ":" + line + ":" + index + "]");
        }
    }

    /**
     * Hits come from methodHits at the global index, so they reflect the most recent
     * mergeDataFiles.
     */
    class MethodEntry {
        public int context;
        public int line;
        public int index;

        public MethodEntry(int context, int line, int index) {
            this.context = context;
            this.line = line;
            this.index = index;
        }

        public int getHits() {
            return methodHits[index];
        }

        public void writeTo(PrintWriter writer) throws IOException {
            writer.print("[" + context + ":" + line + ":" + index + "]");
        }
    }

    /**
     * Branch hits come from the two conditional arrays at the global index, filled by
     * mergeDataFiles.
     */
    class Conditional {
        public int context;
        public int line;
        public int column;
        public boolean evaluated;
        public int index;

        public Conditional(int context, int line, int column, boolean evaluated, int index) {
            this.context = context;
            this.line = line;
            this.column = column;
            this.evaluated = evaluated;
            this.index = index;
        }

        /**
         * Sum of both branch counts, e.g. 3 true and 2 false give 5.
         */
        public int getTotalHits() {
            return getTrueHits() + getFalseHits();
        }

        public int getTrueHits() {
            return conditionalTrueHits[index];
        }

        public int getFalseHits() {
            return conditionalFalseHits[index];
        }

        public void writeTo(PrintWriter writer) throws IOException {
            writer.print("[" + context + ":" + line + ":" + column + ":" + evaluated + ":" + index + "]");
        }
    }

    /**
     * Registry entry for one source file: its identity (path, modification time, length,
     * encoding), line counts, classes, and where its elements sit in the global index space. An
     * offset of -1 means no element of that kind yet. versions maps earlier base versions to the
     * offsets this file had then, and timestamp is the version whose layout the current offsets
     * describe.
     */
    class InMemoryFileInfo implements FileInfo {
        private String path;
        private String sourceName;
        private long lastModified;
        private long length;
        private int fileId;
        private int classCount;
        private int loc;
        private int ncloc;
        private String encoding;

        public int methodOffset;
        public int statementOffset;
        public int conditionalOffset;

        public int methodCount;
        public int statementCount;
        public int conditionalCount;
        private List classes;
        private long timestamp;

        /**
         * reset leaves this map alone, so a file re-registered unchanged keeps its history.
         */
        private final Map versions = new HashMap();

        /**
         * Used when reading; readFrom fills in everything after the path.
         */
        InMemoryFileInfo(String path) {
            this.path = path;
            reset();
        }

        InMemoryFileInfo(String path, long lastModified, long length) {
            this.path = path;
            this.lastModified = lastModified;
            this.length = length;
            reset();
        }

        /**
         * Reads the lines after the path: "lastModified[|encoding]", length, a version list such
         * as "1000:0:0:-1|", file id, loc, ncloc, a summary such as "C=2:M=4|3:S=9|12:B=-1|0",
         * then that many classes. Every letter, '=', ':' and '|' in the summary is a delimiter,
         * which leaves 2,4,3,9,12,-1,0; the '-' of -1 survives.
         */
        public void readFrom(BufferedReader reader) throws IOException {
            try {
                String s = reader.readLine();

                StringTokenizer tok = new StringTokenizer(s, "|");
                lastModified = Long.parseLong(tok.nextToken());
                encoding = tok.hasMoreTokens() ? tok.nextToken() : null;

                s = reader.readLine();
                length = Long.parseLong(s);

                s = reader.readLine();

                tok = new StringTokenizer(s, ":|");
                // An empty version line adds no versions.
                while (tok.hasMoreElements()) {
                    putVersion(
                            Long.parseLong(tok.nextToken()),
                            new FileVersionInfo(Integer.parseInt(tok.nextToken()), Integer.parseInt(tok.nextToken()), Integer.parseInt(tok.nextToken())));
                }

                fileId = Integer.parseInt(reader.readLine());
                loc = Integer.parseInt(reader.readLine());
                ncloc = Integer.parseInt(reader.readLine());
                s = reader.readLine();

                tok = new StringTokenizer(s, "CMBS=:|");
                final int totalClasses = Integer.parseInt(tok.nextToken());

                methodOffset = Integer.parseInt(tok.nextToken());
                methodCount = Integer.parseInt(tok.nextToken());

                statementOffset = Integer.parseInt(tok.nextToken());
                statementCount = Integer.parseInt(tok.nextToken());

                conditionalOffset = Integer.parseInt(tok.nextToken());
                conditionalCount = Integer.parseInt(tok.nextToken());

                for (int i = 0; i < totalClasses; i++) {
                    InMemoryClassInfo classInfo = readClassInfo(reader);

                    // Classes read this way start with index 0, so each takes its position from
                    // addClassInfo.
                    classInfo.setIndex(addClassInfo(classInfo));
                }
            } catch (NoSuchElementException nsee) {
                log.debug("Problem reading database. Attempting to read file  info for '" + path + "' but got ", nsee);
                throw new IOException(corruptMessage);
            } catch (NumberFormatException nfe) {
                log.debug("Problem reading database. Attempting to read file info for '" + path + "' but got ", nfe);
                throw new IOException(corruptMessage);
            }
        }

        public void setEncoding(String encoding) {
            this.encoding = encoding;
        }

        public String getEncoding() {
            return encoding;
        }

        public String getName() {
            return path;
        }

        public String getSourcePath() {
            return sourceName;
        }

        public long getLastModified() {
            return lastModified;
        }

        public long getLength() {
            return length;
        }

        public void setTimestamp(long timestamp) {
            this.timestamp = timestamp;
        }

        public void setLoc(int loc) {
            this.loc = loc;
        }

        public int getLineCount() {
            return loc;
        }

        public void setNcLoc(int ncloc) {
            this.ncloc = ncloc;
        }

        public int getNcLineCount() {
            return ncloc;
        }

        public int getFileId() {
            return fileId;
        }

        public void setFileId(int fileId) {
            this.fileId = fileId;
        }

        /**
         * The index is classCount before the add, the same value that addClassInfo returns.
         */
        public int addClass(int context, String packageName, String className, boolean isInterface, int startLine) {
            InMemoryClassInfo classInfo = new InMemoryClassInfo(context, classCount, packageName, className, isInterface, startLine);
            return addClassInfo(classInfo);
        }

        /**
         * The first method added fixes methodOffset at its global index and later ones only raise
         * the count, so offset to offset + count - 1 covers them only if this file's indexes were
         * handed out contiguously.
         */
        public void addMethod(int classId, int context, int line, int index) {
            ((InMemoryClassInfo) getClassInfo(classId)).addMethod(context, line, index);
            methodCount++;
            if (methodOffset < 0)
                methodOffset = index;

        }

        /**
         * Same offset rule as addMethod, applied to conditionals.
         */
        public void addConditional(int classId, int context, int line, int column, boolean evaluated, int index) {
            ((InMemoryClassInfo) getClassInfo(classId)).addConditional(context, line, column, evaluated, index);
            conditionalCount++;
            if (conditionalOffset < 0)
                conditionalOffset = index;

        }

        /**
         * Same offset rule as addMethod, applied to statements.
         */
        public void addStatement(int classId, int context, int column, int line, int index) {
            ((InMemoryClassInfo) getClassInfo(classId)).addStatement(context, column, line, index);
            statementCount++;
            if (statementOffset < 0)
                statementOffset = index;

        }

        /**
         * The source path comes from the first class's package, e.g. com.acme.util becomes
         * com/acme/util with '/' as separator.
         */
        public int addClassInfo(InMemoryClassInfo classInfo) {
            classCount++;

            // the source path is taken from the first class added
            if (sourceName == null) {
                sourceName = classInfo.getPackageName().replace('.', File.separatorChar);
            }

            classes.add(classInfo);
            return classCount - 1;
        }

        public int getClassCount() {
            return classCount;
        }

        /**
         * Throws IndexOutOfBoundsException for an id not returned by addClass or readFrom.
         */
        public ClassInfo getClassInfo(int classId) {
            return (ClassInfo) classes.get(classId);
        }

        public void putVersion(long version, FileVersionInfo versionInfo) {
            versions.put(new Long(version), versionInfo);
        }

        /**
         * Snapshots the current offsets under timestamp; the writable constructor calls it once
         * per loaded file, before re-registration.
         */
        public void recordVersion() {
            FileVersionInfo versionInfo = new FileVersionInfo(methodOffset, statementOffset, conditionalOffset);
            putVersion(timestamp, versionInfo);

        }

        /**
         * Clears layout, counts and classes for re-registration, but leaves path, modification
         * time, length, encoding, sourceName, timestamp and versions as they are.
         */
        private void reset() {
            methodOffset = -1;
            statementOffset = -1;
            conditionalOffset = -1;
            methodCount = 0;
            statementCount = 0;
            conditionalCount = 0;
            classCount = 0;
            fileId = 0;
            loc = 0;
            ncloc = 0;
            classes = new ArrayList();
        }

        /**
         * The current timestamp maps to the live offsets, and any other version must have been
         * recorded, else null makes mergeFile skip this file. Example: timestamp 2000 with
         * versions {1000} answers 2000 and 1000, but null for 1500.
         */
        public FileVersionInfo getVersionInfo(long version) {
            if (version == timestamp) {
                return new FileVersionInfo(methodOffset, statementOffset, conditionalOffset);
            } else {
                return (FileVersionInfo) versions.get(new Long(version));
            }
        }

        public String toString() {
            StringBuffer buf = new StringBuffer();
            buf.append("FileInfo[");
            buf.append("name=" + path + ";");
            buf.append("loc=" + loc + ";");
            buf.append("ncloc=" + ncloc + ";");
            buf.append("classes=" + classCount + "]");
            return buf.toString();
        }

        /**
         * Writes the layout readFrom expects after the path line that readFileInfo consumes. The
         * encoding is appended to the modification time only when set, and the version line has
         * '|' after each entry.
         */
        public void writeTo(PrintWriter writer) throws IOException {
            writer.println(path);

            if (encoding == null) {
                writer.println(lastModified);
            } else {
                writer.println(lastModified + "|" + encoding);
            }
            writer.println(length);

            for (Iterator it = versions.keySet().iterator(); it.hasNext();) {
                Long version = (Long) it.next();
                FileVersionInfo versionInfo = (FileVersionInfo) versions.get(version);
                writer.print(version.longValue() + ":");
                writer.print(versionInfo.methodOffset + ":");
                writer.print(versionInfo.statementOffset + ":");
                writer.print(versionInfo.conditionalOffset + "|");
            }

            writer.println();

            writer.println(fileId);
            writer.println(loc);
            writer.println(ncloc);
            writer.print("C=" + classCount);
            writer.print(":M=" + methodOffset + "|" + methodCount);
            writer.print(":S=" + statementOffset + "|" + statementCount);
            writer.println(":B=" + conditionalOffset + "|" + conditionalCount);

            for (Iterator it = classes.iterator(); it.hasNext();) {
                InMemoryClassInfo element = (InMemoryClassInfo) it.next();
                element.writeTo(writer);
            }

        }

        /**
         * True only while the file on disk still has the recorded modification time and length.
         */
        public boolean isIncluded() {
            File file = new File(path);
            if (!file.exists()) {
                return false;
            } else {
                return file.lastModified() == lastModified && file.length() == length;
            }
        }
    }

    /**
     * Offsets of one file's first method, statement and conditional in the global index space of
     * one version.
     */
    static class FileVersionInfo {
        public long timestamp;
        public int methodOffset;
        public int statementOffset;
        public int conditionalOffset;

        public FileVersionInfo(int methodOffset, int statementOffset, int conditionalOffset) {
            this.methodOffset = methodOffset;
            this.statementOffset = statementOffset;
            this.conditionalOffset = conditionalOffset;
        }
    }

    /**
     * Accepts recordings of the database: names that start with the database name, are longer than
     * it, and end in '_' plus a hex timestamp within [fromTime, toTime]. Each accepted name goes
     * to visitFile during the listing. Example: with base cov.db, cov.db_1a is version 26, while
     * cov.db.tmp, cov.db_ and cov.db_xyz are refused.
     */
    abstract class DataFileFilter implements FilenameFilter {
        private String baseName;
        private long fromTime;
        private long toTime;

        public DataFileFilter(String baseName, long fromTime, long toTime) {
            this.baseName = baseName;
            this.fromTime = fromTime;
            this.toTime = toTime;
        }

        public abstract void visitFile(File dir, String filename, long timestamp);

        public boolean accept(File dir, String name) {
            boolean include = name.startsWith(baseName) && !name.equals(baseName);
            if (include) {
                try {
                    int i = name.lastIndexOf("_");
                    // The underscore must come after the base name, so an underscore inside the
                    // database name is never read as the separator.
                    if (i >= baseName.length() && i != name.length() - 1) {
                        long timestamp = Long.parseLong(name.substring(i + 1), 16);
                        include = timestamp >= fromTime && timestamp <= toTime;
                        if (!include) {
                            log.debug("ignoring out of date db file: " + name + ", ts not in range " + fromTime + "-" + toTime);
                        } else {
                            visitFile(dir, name, timestamp);
                        }
                    } else {
                        return false;
                    }
                } catch (NumberFormatException e) {
                    return false;
                }
            }
            return include;
        }
    }

    /**
     * Holder for the three counts at the head of the registry.
     */
    static class ElementCounts {
        public int methods = 0;
        public int statements = 0;
        public int conditionals = 0;
    }
}
