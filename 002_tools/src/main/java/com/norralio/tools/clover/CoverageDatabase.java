/*
 * Keeps a coverage database: a gzip text file that describes each instrumented source file, its
 * classes, and the global indices of their methods, statements and conditionals, together with
 * binary recordings that hold hit counts for those indices. During instrumentation, addFile and
 * the register methods hand out consecutive global indices per file, and save writes the counts, a
 * timestamp and every file's layout. For reporting, the constructor or loadData reads the layout
 * back with loadBase. It then merges each recording file named after the database with a hex
 * timestamp suffix into shared hit arrays. Each file's version table maps a recording's array
 * positions onto the current layout, and the inner entry classes read their hits from those shared
 * arrays by global index.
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
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.NoSuchElementException;
import java.util.StringTokenizer;
import java.util.zip.GZIPInputStream;
import java.util.zip.GZIPOutputStream;
import java.util.zip.InflaterInputStream;

/**
 * Acts as both the coverage source and its only run info: getRunInfo and the unfiltered
 * getFilteredRunInfo return this same object, so hit data is shared by all files.
 */
public class CoverageDatabase implements CoverageSource, CoverageData, CoverageData.RunInfo {
    private static final Logger LOG = Logger.getLogger("");
    /**
     * Message for each IOException raised when a database line fails to parse, so callers get the
     * same hint whichever field broke.
     */
    private static final String corruptMessage = "The Clover database is corrupt. Try deleting it to force Clover to rebuild it.";

    /**
     * Timestamp of the first recording accepted by the merge filter; it stays 0 until one is
     * accepted and is not overwritten by later ones.
     */
    private long recordingTimestamp;
    /**
     * Version read from the saved database's fourth line, which is the save timestamp of the run
     * that wrote the file; every loaded file gets it as its current version.
     */
    private long baseVersion = 0;
    /**
     * Written into the database on save; set to the current time only when a new base is being
     * created, otherwise left at 0.
     */
    private long saveTimestamp = 0;

    /**
     * Map from file id to InMemoryFileInfo, kept in step with fileIdsByPath, which maps a
     * canonical path to the same Integer id so an unchanged file keeps its id across runs.
     */
    private Map fileInfos = new HashMap();
    private Map fileIdsByPath = new HashMap();
    /**
     * Next unused file id; after loading it is one more than the largest stored id.
     */
    private int nextFileId = 0;
    private String path;
    /**
     * True only when the database file existed and parsed; merging refuses to run otherwise.
     */
    private boolean baseLoaded = false;

    /**
     * Global element counters shared by every file: each registration takes the current value as
     * its index and then increments it, and the final values size the hit arrays.
     */
    private int statementCount = 0;
    private int conditionalCount = 0;
    private int methodCount = 0;

    /**
     * Hit arrays indexed by global element index; they are null until a merge allocates them, and
     * each merge replaces them with fresh zeroed arrays.
     */
    private int[] methodHits;
    private int[] statementHits;
    private int[] conditionalHits;
    private int[] conditionalMisses;
    /**
     * Cache of recorders keyed by path, base version and interval, created lazily and guarded by
     * the synchronized getRecorder methods.
     */
    private static HashMap recorders;

    /**
     * Parses one file record in the layout written by InMemoryFileInfo.writeTo and returns null
     * when the first line is end of input, so the caller can loop until the input runs out.
     * Missing tokens or bad numbers become an IOException with the corrupt message, and the path
     * read so far is logged to help locate the bad record.
     */
    public InMemoryFileInfo readFileInfo(BufferedReader in) throws IOException {
        String path = null;
        try {

            path = in.readLine();

            if (path == null) {
                return null;
            }
            long lastModified = Long.parseLong(in.readLine());

            long length = Long.parseLong(in.readLine());
            InMemoryFileInfo fi = new InMemoryFileInfo(path, lastModified, length);

            // Parse the offsets string.
            String offsetsString = in.readLine();
            // Each version entry is four tokens, version:method:statement:conditional followed by
            // '|', so '7:4:10:2|' gives version 7 with offsets 4, 10 and 2; an empty line gives no
            // entries.
            StringTokenizer st = new StringTokenizer(offsetsString, ":|");
            while (st.hasMoreElements()) {
                fi.putVersion(Long.parseLong(st.nextToken()),
                    new FileVersionInfo(Integer.parseInt(st.nextToken()),
                        Integer.parseInt(st.nextToken()),
                        Integer.parseInt(st.nextToken())));
            }


            fi.setFileId(Integer.parseInt(in.readLine()));

            fi.setLoc(Integer.parseInt(in.readLine()));
            fi.setNcloc(Integer.parseInt(in.readLine()));

            String counts = in.readLine();
            // The letters C, M, B and S and '=' are delimiters too, so 'C=2:M=0|3:S=5|10:B=-1|0'
            // yields 2, 0, 3, 5, 10, -1, 0; '-' is not a delimiter, so a first index of -1 for a
            // file with none of that element survives.
            StringTokenizer t = new StringTokenizer(counts, "CMBS=:|");

            int classCount = Integer.parseInt(t.nextToken());

            fi.firstMethodIndex = Integer.parseInt(t.nextToken());
            fi.methodTotal = Integer.parseInt(t.nextToken());

            fi.firstStatementIndex = Integer.parseInt(t.nextToken());
            fi.statementTotal = Integer.parseInt(t.nextToken());

            fi.firstConditionalIndex = Integer.parseInt(t.nextToken());
            fi.conditionalTotal = Integer.parseInt(t.nextToken());


            // Class records follow the counts line directly, one per counted class, and each gets
            // its position in the file as its class index, so lookups by class id line up after
            // reloading.
            for (int j = 0; j < classCount; j++) {
                InMemoryClassInfo ci = readClassInfo(in);
                int cid = fi.addClassInfo(ci);
                ci.setClassIndex(cid);
            }
            return fi;
        } catch (NoSuchElementException e) {
            LOG.debug("Problem reading database. Attempting to read file info for '" + path + "' but got ", e);
            throw new IOException(corruptMessage);
        } catch (NumberFormatException f) {
            LOG.debug("Problem reading database. Attempting to read file info for '" + path + "' but got ", f);
            throw new IOException(corruptMessage);
        }
    }

    /**
     * Reads one class record: name, source name, start line and context, then one line each of
     * method, statement and conditional entries as written by writeTo. The token count per entry
     * must match exactly; a NoSuchElementException from a short entry is turned into the corrupt
     * IOException.
     */
    public InMemoryClassInfo readClassInfo(BufferedReader in) throws IOException {
        String name = null;
        String sourceName = null;
        try {
            name = in.readLine();
            sourceName = in.readLine();
            int start = Integer.parseInt(in.readLine());
            // Passing the two names in read order through this constructor leaves the fields such
            // that writeTo emits them back in the same order, keeping a save and load round trip
            // stable.
            InMemoryClassInfo ci = new InMemoryClassInfo(name, sourceName, start);
            ci.setContext(Integer.parseInt(in.readLine()));


            String methodDef = in.readLine();
            // Each method entry '[start:end:index]' gives three tokens; brackets and colons are
            // all delimiters, so adjacent entries split cleanly.
            StringTokenizer st = new StringTokenizer(methodDef, "[]:");
            while (st.hasMoreTokens()) {
                ci.addMethod(
                    Integer.parseInt(st.nextToken()),
                    Integer.parseInt(st.nextToken()),
                    Integer.parseInt(st.nextToken()));
            }

            String statementDef = in.readLine();
            // Statement entries carry four tokens: start line, start column, end line and global
            // index.
            st = new StringTokenizer(statementDef, "[]:");
            while (st.hasMoreTokens()) {
                ci.addStatement(
                    Integer.parseInt(st.nextToken()),
                    Integer.parseInt(st.nextToken()),
                    Integer.parseInt(st.nextToken()),
                    Integer.parseInt(st.nextToken()));
            }

            String conditionalDef = in.readLine();
            st = new StringTokenizer(conditionalDef, "[]:");
            while (st.hasMoreTokens()) {
                // Conditional entries carry five tokens; the fourth is the printed boolean, parsed
                // back with Boolean, where anything but 'true' ignoring case becomes false.
                ci.addConditional(Integer.parseInt(st.nextToken()),
                    Integer.parseInt(st.nextToken()),
                    Integer.parseInt(st.nextToken()),
                    new Boolean(st.nextToken()).booleanValue(),
                    Integer.parseInt(st.nextToken()));
            }

            return ci;
        } catch (NoSuchElementException e) {
            LOG.debug("Problem reading database. Attempting to read class info for '" + name + sourceName + "' but got ", e);
            throw new IOException(corruptMessage);
        } catch (NumberFormatException f) {
            LOG.debug("Problem reading database. Attempting to read class info for '" + name + sourceName + "' but got ", f);
            throw new IOException(corruptMessage);
        }
    }

    /**
     * With createNewBase, the database is opened for instrumentation: an existing base is loaded
     * and each file's current offsets are snapshotted before new registrations change them.
     * Without it, the base must exist, and recordings are merged whose hex timestamp is at least
     * baseVersion minus span. For example, base 5000 and span 1000 accept recordings stamped 4000
     * or later. Finding none is an error rather than an empty report.
     */
    public CoverageDatabase(String coverageDbName, boolean createNewBase, long span) throws IOException {
        if (coverageDbName.startsWith("net://")) {
            path = NetPaths.resolvePath(coverageDbName);
        } else {
            path = coverageDbName;
        }

        // loadBase returns false only when the file is absent; a corrupt file throws instead.
        baseLoaded = loadBase();

        if (createNewBase) {
            saveTimestamp = System.currentTimeMillis();
            if (baseLoaded) {
                LOG.info("Updating database at '" + path + "'");
                // Must run before any addFile call resets file infos, so recordings made against
                // the previous layout can still be mapped.
                recordCurrentVersion();
            } else {
                LOG.info("No coverage database '" + path + "' found. Creating a fresh one.");
            }
        } else {
            if (!baseLoaded) {
                throw new IOException("Unable to load database at '" + path + "'");
            } else {
                LOG.debug("span = " + span);
                int mergedDBs = mergeRecordingsInRange(baseVersion - span, Long.MAX_VALUE);
                if (mergedDBs > 0) {
                    LOG.info("Merged results from " + mergedDBs + " coverage recording" + (mergedDBs != 1 ? "s" : "") + ".");
                } else {
                    throw new IOException("No coverage data found for '" + path + "'. Please check that the initstring was specified correctly");
                }
            }
        }
    }

    public CoverageDatabase(String coverageDbName, long span) throws IOException {
        this(coverageDbName, false, span);
    }

    /**
     * Returns null for an id that was never added or loaded.
     */
    public CoverageData.FileInfo getFileInfo(int id) {
        return (CoverageData.FileInfo) fileInfos.get(new Integer(id));
    }

    /**
     * Returns the id for a source file, reusing the id stored under its canonical path. If the
     * stored info's modification time and length both match, that info is reset in place and keeps
     * its version table. If either differs, a fresh info replaces it, so older version offsets for
     * that file are not carried over. An unknown path takes nextFileId. Returns -1 when the
     * canonical path cannot be resolved.
     */
    public int addFile(File file) {
        try {
            Assertions.checkAssertion(file.exists() && file.isFile());

            String path = file.getCanonicalPath();
            long lastModified = file.lastModified();
            long length = file.length();

            Integer id = (Integer) fileIdsByPath.get(path);
            InMemoryFileInfo fi = null;
            if (id != null) {
                fi = (InMemoryFileInfo) fileInfos.get(id);
                if (fi != null) {
                    // Any change in timestamp or size counts as a different file, even if the
                    // content is the same.
                    if ((lastModified != (fi.getLastModified())) ||
                        (length != (fi.getLength()))) {
                        fi = null;
                    } else {
                        InMemoryFileInfo.resetInfo(fi);
                    }
                }
            } else {
                id = new Integer(nextFileId);
                fileIdsByPath.put(path, id);
                nextFileId++;
            }

            if (fi == null) {
                fi = new InMemoryFileInfo(path, lastModified, length);
            }

            // Set again because reset clears fileId to 0, and a fresh info also starts at 0.
            fi.setFileId(id.intValue());
            fileInfos.put(id, fi);
            return fi.getFileId();
        } catch (IOException e) {
            LOG.debug("IOException: ", e);
            LOG.error("Unable to read file '" + file + "'");
            return -1;
        }
    }

    /**
     * Appends a class to the file's info and returns its position within that file, which later
     * register calls pass as classId; throws NullPointerException if the file id was never added.
     */
    public int registerClass(int id, int context, String sourceName, String className, int line) {
        InMemoryFileInfo fi = (InMemoryFileInfo) fileInfos.get(new Integer(id));
        return fi.addClass(context, sourceName, className, line);
    }

    /**
     * Records a method range for the given class and returns the method's global index. Elements
     * of one file must be registered together, because merging treats a file's elements as one
     * contiguous block starting at its first index.
     */
    public int registerFile(int id, int classId, int startLine, int endLine) {
        InMemoryFileInfo fi = (InMemoryFileInfo) fileInfos.get(new Integer(id));
        fi.addMethod(classId, startLine, endLine, methodCount);
        methodCount++;
        return methodCount - 1;
    }

    /**
     * Assigns the next global conditional index; the returned value is where this conditional's
     * true and false counts land in the hit arrays.
     */
    public int registerCondition(int id, int classId, int line, int col, int startCol, boolean trueFalseType) {
        InMemoryFileInfo fi = (InMemoryFileInfo) fileInfos.get(new Integer(id));
        fi.addConditional(classId, line, col, startCol, trueFalseType, conditionalCount);
        conditionalCount++;
        return conditionalCount - 1;
    }

    /**
     * Assigns the next global statement index the same way; the file's first statement index is
     * fixed by its first registration.
     */
    public int registerStatement(int id, int classId, int start, int startCol, int endLine) {
        InMemoryFileInfo fi = (InMemoryFileInfo) fileInfos.get(new Integer(id));
        fi.addStatement(classId, start, startCol, endLine, statementCount);
        statementCount++;
        return statementCount - 1;
    }


    /**
     * Stores the count as the file's loc value.
     */
    public void setLineCount(int id, int count) {
        InMemoryFileInfo fi = (InMemoryFileInfo) fileInfos.get(new Integer(id));
        fi.setLoc(count);
    }

    /**
     * Stores the count as the file's ncloc value.
     */
    public void setHitCount(int id, int count) {
        InMemoryFileInfo fi = (InMemoryFileInfo) fileInfos.get(new Integer(id));
        fi.setNcloc(count);
    }

    /**
     * Writes the gzip text database in the order loadBase reads it: three element counts, then the
     * save timestamp, which becomes the next load's base version, then every file record. Any
     * existing file at path is overwritten.
     */
    public void save() throws IOException {
        PrintWriter out = new PrintWriter(openGzipOutput(path));
        writeCounts(out);
        out.println(saveTimestamp);
        writeFileInfos(out);
        out.close();
    }

    private void writeCounts(PrintWriter out) {
        out.println(methodCount);
        out.println(statementCount);
        out.println(conditionalCount);
    }

    /**
     * Reads the three counts in the order writeCounts emits them; a missing line gives null, which
     * parseInt also rejects with NumberFormatException.
     */
    private static ElementCounts readCounts(LineNumberReader in) throws IOException {
        ElementCounts c = new ElementCounts();
        try {
            c.methodCount = Integer.parseInt(in.readLine());
            c.statementCount = Integer.parseInt(in.readLine());
            c.conditionalCount = Integer.parseInt(in.readLine());
        } catch (NumberFormatException e) {
            LOG.debug("Problem reading database. Attempting to read element counts but got ", e);
            throw new IOException(corruptMessage);
        }
        return c;
    }

    /**
     * Uses an interval of -1, so it shares a cache entry only with calls that pass -1 explicitly.
     */
    public static synchronized Recorder getRecorder(char[] path, long baseDBVersion) {
        return getRecorder(path, baseDBVersion, -1);
    }

    /**
     * Returns the cached recorder for this path, base version and interval, or else creates one,
     * caches it and starts its run. For path 'cov.db', version 1000 and interval -1 the key is
     * 'cov.db_1000_-1'. The method is synchronized on the class, so concurrent first calls create
     * only one recorder per key.
     */
    public static synchronized Recorder getRecorder(char[] path, long baseDBVersion, int interval) {
        String dbPath = new String(path);
        String dbId = dbPath + "_" + baseDBVersion + "_" + interval;

        if (recorders == null) {
            recorders = new HashMap();
        } else {
            Recorder r = (Recorder) recorders.get(dbId);
            if (r != null) {
                return r;
            }
        }

        Recorder rc = createRecorder(dbPath, baseDBVersion, interval);
        recorders.put(dbId, rc);
        rc.startRun();

        return rc;
    }

    public static Recorder createRecorder(String dbPath, long baseDBVersion, int interval) {
        if (!dbPath.startsWith("net://")) {
            LineNumberReader fin = null;
            try {
                File db = new File(dbPath);
                fin = new LineNumberReader(new InputStreamReader(openGzipInput(db)));
                ElementCounts c = readCounts(fin);
                return new FileRecorder(dbPath, baseDBVersion, c.methodCount, c.statementCount, c.conditionalCount, interval);
            } catch (IOException e) {
                LOG.error("CLOVER: Unable to load coverage database.");
                LOG.error("CLOVER: No coverage data will be gathered.");
                LOG.error("CLOVER: " + e.getClass().getName());
                LOG.error("CLOVER: " + e.getMessage());
                return new FileRecorder(null, 0, 100000, 300000, 100000);
            } finally {
                if (fin != null) {
                    try {
                        fin.close();
                    } catch (IOException e) {
                    }
                }
            }
        } else {
            return new NetRecorder(dbPath, baseDBVersion, interval);
        }
    }

    /**
     * Reads the header counts, the base version and all file records into this object's maps and
     * counters. Returns false when the file is missing; parse errors are logged with the reader's
     * line number and rethrown. The reader is closed in every case.
     */
    public boolean loadBase() throws IOException {
        LineNumberReader fin = null;
        try {
            File db = new File(path);
            if (!db.exists()) {
                return false;
            }

            fin = new LineNumberReader(new InputStreamReader(openGzipInput(db)));
            ElementCounts c = readCounts(fin);

            methodCount = c.methodCount;
            statementCount = c.statementCount;
            conditionalCount = c.conditionalCount;


            String v = fin.readLine();
            try {
                baseVersion = Long.parseLong(v);
                LOG.debug("Base version = " + baseVersion);
            } catch (NumberFormatException e) {
                LOG.debug("Expecting Database version, got '" + v + "'");
                throw new IOException(corruptMessage);
            }

            loadFileInfos(fin);

            return true;
        } catch (IOException ie) {
            LOG.debug("Error occured at " + path + ":" + (fin == null ? "?" : "" + fin.getLineNumber()));
            LOG.error("IOException while loading coverage database: " + ie.getMessage());
            throw ie;
        } finally {
            if (fin != null) {
                try {
                    fin.close();
                } catch (IOException e) {
                }
            }
        }

    }

    /**
     * Merges every recording whatever its timestamp.
     */
    private int mergeRecordings() {
        return mergeRecordingsInRange(0, Long.MAX_VALUE);
    }

    /**
     * Allocates zeroed hit arrays sized from the base counts, then lists sibling files whose names
     * extend the database name with an underscore and a hex timestamp inside the inclusive range.
     * Returns how many of those contributed data for at least one file. A path with no parent
     * directory, an unlistable directory and no matching files all return 0.
     */
    private int mergeRecordingsInRange(long minVersion, long maxVersion) {
        if (!baseLoaded) {
            throw new IllegalStateException("Can't load coverage data because base data has not been sucessfully loaded.");
        }
        methodHits = new int[methodCount];
        statementHits = new int[statementCount];
        conditionalHits = new int[conditionalCount];
        conditionalMisses = new int[conditionalCount];

        final File cdb = new File(path);
        final File parent = cdb.getParentFile();
        if (parent == null) {
            LOG.debug("unable to obtain parent directory");
            LOG.error("problem reading coverage db '" + this.path + "'.");
            LOG.error("please check that the coverage db is specified correctly");
            return 0;
        }
        final String name = cdb.getName();
        final long minTime = minVersion;
        final long maxTime = maxVersion;
        // For database 'cov.db', 'cov.db_3e8' has hex suffix 3e8, which is 1000, and is accepted
        // for a range of 0 to 1000. 'cov.db_' and a non-hex suffix are rejected. Any prefix match
        // counts, so 'cov.dbx_3e8' is accepted too.
        String recordings[] = parent.list(new FilenameFilter() {
                public boolean accept(File dir, String s) {
                    boolean statVal = false;
                    statVal = s.startsWith(name) && (!s.equals(name));
                    if (statVal) {
                        try {
                            int ix = s.lastIndexOf("_");
                            // The last underscore must lie after the database name and must not
                            // end the name, so there is a non-empty suffix to parse.
                            if (ix < name.length() || ix == s.length() - 1) {
                                return false;
                            }
                            String strValue = s.substring(ix + 1);
                            long timestamp = Long.parseLong(strValue, 16);
                            statVal = timestamp >= minTime && timestamp <= maxTime;
                            if (!statVal) {
                                CoverageDatabase.getLogger().debug("ignoring out of date db file: " + s + ", ts not in range " + minTime + "-" + maxTime);
                            } else {
                                // Only the first accepted file sets the recording time; File.list
                                // gives no order, so which recording that is is not fixed.
                                if (CoverageDatabase.getRecordingTimestamp(CoverageDatabase.this) == 0) {
                                    setRecordingTimestamp(CoverageDatabase.this, timestamp);
                                }
                                CoverageDatabase.getLogger().debug("including db file: " + s + ", ts in range " + minTime + "-" + maxTime);
                            }
                        } catch (NumberFormatException nfe) {
                            statVal = false;
                        }
                    }
                    return statVal;
                }
            }
        );
        // File.list returns null when the parent is not a readable directory.
        if (recordings == null) {
            LOG.error("unable to find recordings for coverage db '" + this.path + "'.");
            LOG.error("please check that the initstring is specified correctly");
            return 0;
        }
        if (recordings.length == 0) {
            LOG.error("no coverage recordings found for coverage db '" + this.path + "'.");
            return 0;
        }
        int loadedFiles = 0;
        for (int i = 0; i < recordings.length; i++) {
            if (mergeRecordingFile(new File(parent, recordings[i]))) {
                loadedFiles++;
            }
        }
        return loadedFiles;
    }

    /**
     * Reads one deflate-compressed recording: its database version and three counts, then method
     * hits, statement hits, conditional true counts and false counts, in that order. For each file
     * known at that version, the slice starting at that version's offset is added into the global
     * arrays starting at the file's current first index. Returns true only if some file matched
     * the version; a short or malformed recording is logged and skipped.
     */
    private boolean mergeRecordingFile(File recordingFile) {
        DataInputStream dis = null;
        try {
            boolean foundFile = false;
            dis = new DataInputStream(openInflaterInput(recordingFile));
            long version = dis.readLong();

            LOG.debug("loading data for db version = " + version + " file = " + recordingFile.getName());

            int mc = dis.readInt();
            int sc = dis.readInt();
            int bc = dis.readInt();

            // Arrays are sized from the recording's own counts, which may differ from the current
            // layout's totals.
            int[] rawMethodHits = new int[mc];
            int[] rawStatementHits = new int[sc];
            int[] rawConditionalHits = new int[bc];
            int[] rawConditionalMisses = new int[bc];

            int i;
            for (i = 0; i < mc; i++) {
                rawMethodHits[i] += dis.readInt();
            }
            for (i = 0; i < sc; i++) {
                rawStatementHits[i] += dis.readInt();
            }
            for (i = 0; i < bc; i++) {
                rawConditionalHits[i] += dis.readInt();
            }
            for (i = 0; i < bc; i++) {
                rawConditionalMisses[i] += dis.readInt();
            }

            Iterator allFileInfos = fileInfos.values().iterator();
            while (allFileInfos.hasNext()) {
                InMemoryFileInfo entry = (InMemoryFileInfo) allFileInfos.next();
                // Null means this file had no entry for the version the recording was made
                // against, so its hits are skipped.
                FileVersionInfo cv = entry.getVersion(version);
                if (cv != null) {
                    LOG.debug(" IN this version: " + entry.getPath());
                    foundFile = true;

                    for (i = 0; i < entry.methodTotal; i++) {
                        // With firstMethodIndex 10, methodTotal 3 and offset 4, recorded hits 4 to
                        // 6 are added to global entries 10 to 12.
                        methodHits[i + entry.firstMethodIndex] += rawMethodHits[i + cv.methodOffset];
                    }

                    for (i = 0; i < entry.statementTotal; i++) {
                        statementHits[i + entry.firstStatementIndex] += rawStatementHits[i + cv.statementOffset];
                    }

                    for (i = 0; i < entry.conditionalTotal; i++) {
                        conditionalHits[i + entry.firstConditionalIndex] += rawConditionalHits[i + cv.conditionalOffset];
                        conditionalMisses[i + entry.firstConditionalIndex] += rawConditionalMisses[i + cv.conditionalOffset];
                    }
                } else {
                    LOG.debug("NOT this version: " + entry.getPath());
                }
            }
            return foundFile;
        } catch (ArrayIndexOutOfBoundsException aie) {
            LOG.debug("ArrayIndexOutOfBoundsException reading " + recordingFile);
            LOG.debug(aie.getMessage());
            LOG.error("Coverage recording file '" + recordingFile + "' corrupt. skipped");
        } catch (IOException e) {
            LOG.debug("IOException reading " + recordingFile);
            LOG.debug(e.getMessage());
            LOG.error("Coverage recording file '" + recordingFile + "' corrupt. skipped");
        } finally {
            if (dis != null) {
                try {
                    dis.close();
                } catch (IOException e) {
                }
            }
        }
        return false;
    }

    /**
     * Loads records until readFileInfo returns null, indexing each by id and by path. Each record
     * gets the base version as its current version, so recordings of that version map through the
     * live first indices. nextFileId ends one past the largest id: ids 0, 3 and 1 give 4, and an
     * empty database gives 0 because it starts at -1.
     */
    private void loadFileInfos(BufferedReader fin) throws IOException {
        nextFileId = -1;

        InMemoryFileInfo fi = readFileInfo(fin);
        while (fi != null) {
            fi.setCurrentVersion(baseVersion);

            Integer id = new Integer(fi.getFileId());
            fileIdsByPath.put(fi.getPath(), id);
            fileInfos.put(id, fi);
            if (id > nextFileId) {
                nextFileId = id.intValue();
            }
            fi = readFileInfo(fin);
        }
        nextFileId++;
    }

    /**
     * Records are written in HashMap order, not by file id; loading restores each id from its
     * record, so the order does not matter.
     */
    private void writeFileInfos(PrintWriter out) throws IOException {
        Iterator allFileInfos = fileInfos.values().iterator();
        while (allFileInfos.hasNext()) {
            InMemoryFileInfo fi = (InMemoryFileInfo) allFileInfos.next();
            fi.writeTo(out);
        }
    }

    /**
     * Snapshots each file's present first indices under its current version, so recordings taken
     * against the old layout still resolve after new registrations reset the file.
     */
    private void recordCurrentVersion() {
        Iterator allFileInfos = fileInfos.values().iterator();
        while (allFileInfos.hasNext()) {
            ((InMemoryFileInfo) allFileInfos.next()).recordVersion();
        }
    }

    /**
     * Reloads the base from disk and merges all recordings with no lower time bound; the count of
     * merged recordings is not checked.
     */
    public void loadData() throws IOException {
        if (loadBase()) {
            LOG.info("Reading data for database at '" + path + "'");
            mergeRecordings();
        } else {
            throw new IOException("Unable to load database at '" + path + "'");
        }
    }

    public long getTimestamp() {
        return saveTimestamp;
    }

    /**
     * Constant 1, whatever the database contents.
     */
    public int getVersion() {
        return 1;
    }

    public String getPath() {
        return path;
    }

    /**
     * The same object serves every file id, since the hit arrays are global.
     */
    public CoverageData.RunInfo getRunInfo(int fileId) {

        return this;
    }

    public CoverageData.RunInfo getFilteredRunInfo(int fileId, MetricFilter filter) {
        // 16383 has every filter flag set, so the unfiltered data is returned
        if (filter.getFlags() == 16383) {
            return this;
        }
        return new FilteredRunInfo(this, filter.getFlags());
    }

    public int getFileCount() {
        return fileInfos.size();
    }

    public long getRecordingTime() {
        return recordingTimestamp;
    }

    /**
     * The database is written as gzip text, while recordings are read as raw zlib deflate streams
     * through openInflaterInput, so the two formats are not interchangeable.
     */
    static OutputStream openGzipOutput(String path) throws IOException {
        GZIPOutputStream fos = new GZIPOutputStream(new BufferedOutputStream(new FileOutputStream(path)));
        return new BufferedOutputStream(fos);
    }

    static InputStream openInflaterInput(File f) throws FileNotFoundException {
        FileInputStream fis = new FileInputStream(f);
        InflaterInputStream iis = new InflaterInputStream(new BufferedInputStream(fis));
        return new BufferedInputStream(iis);
    }

    static InputStream openGzipInput(File f) throws IOException {
        FileInputStream fis = new FileInputStream(f);
        GZIPInputStream iis = new GZIPInputStream(new BufferedInputStream(fis));
        return new BufferedInputStream(iis);
    }

    /**
     * Used by the merge filter and the inner entry classes to read and set the outer instance's
     * fields.
     */
    static int[] getStatementHits(CoverageDatabase coverageDatabase) {
        return coverageDatabase.statementHits;
    }

    static int[] getConditionalHits(CoverageDatabase coverageDatabase) {
        return coverageDatabase.conditionalHits;
    }

    static int[] getConditionalMisses(CoverageDatabase coverageDatabase) {
        return coverageDatabase.conditionalMisses;
    }


    static int[] getMethodHits(CoverageDatabase coverageDatabase) {
        return coverageDatabase.methodHits;
    }

    static Logger getLogger() {
        return LOG;
    }

    static long getRecordingTimestamp(CoverageDatabase coverageDatabase) {
        return coverageDatabase.recordingTimestamp;
    }

    static long setRecordingTimestamp(CoverageDatabase coverageDatabase, long recordingTimestamp) {
        return coverageDatabase.recordingTimestamp = recordingTimestamp;
    }

    /**
     * Holder for the three header counts returned by readCounts.
     */
    static class ElementCounts {
        public int methodCount = 0;
        public int statementCount = 0;
        public int conditionalCount = 0;

        ElementCounts() {
        }
    }

    /**
     * Class record within a file. Its entries store global indices, and their hit getters read the
     * outer database's arrays, so they may be called only after a merge has allocated those
     * arrays, or a NullPointerException results.
     */
    class InMemoryClassInfo implements CoverageData.ClassInfo {
        private final String sourceName;
        private final String name;
        private final int start;
        private int classIndex;
        private int context;
        private final List statements = new ArrayList();
        private final List methods = new ArrayList();
        private final List conditionals = new ArrayList();

        InMemoryClassInfo(int context, int classIndex, String sourceName, String name, int start) {
            this.name = sourceName;
            this.sourceName = name;
            this.start = start;
            this.context = context;
            this.classIndex = classIndex;
        }

        InMemoryClassInfo(String sourceName, String name, int start) {
            this(0, 0, sourceName, name, start);
        }

        public String getName2() {
            return name;
        }

        public String getSourceName() {
            return sourceName;
        }

        public int getStart() {
            return start;
        }

        public int getClassIndex() {
            return classIndex;
        }

        public void setClassIndex(int i) {
            this.classIndex = i;
        }

        public void setContext(int i) {
            this.context = i;
        }

        public int getStatementCount() {
            return statements.size();
        }

        public int getMethodCount() {
            return methods.size();
        }

        /**
         * These getters index the class's own lists by position, not by global index, and throw
         * IndexOutOfBoundsException for a position past the list size.
         */
        public int getMethodStart(int i) {
            return ((MethodEntry) methods.get(i)).lineStart;
        }

        public int getMethodEnd(int i) {
            return ((MethodEntry) methods.get(i)).lineEnd;
        }

        public int getMethodHits(int i) {
            return ((MethodEntry) methods.get(i)).getHits();
        }

        public int getStatementStartLine(int i) {
            return ((Statement) statements.get(i)).startLine;
        }

        public int getStatementStartCol(int i) {
            return ((Statement) statements.get(i)).startCol;
        }

        public int getStatementEndLine(int i) {
            return ((Statement) statements.get(i)).endLine;
        }

        public int getStatementHits(int i) {
            return ((Statement) statements.get(i)).getHits();
        }

        public int getConditionalCount() {
            return conditionals.size();
        }

        public int getConditionalStartLine(int i) {
            return ((Conditional) conditionals.get(i)).startLine;
        }

        public int getConditionalStartCol(int i) {
            return ((Conditional) conditionals.get(i)).startCol;
        }

        public int getConditionalEndLine(int i) {
            return ((Conditional) conditionals.get(i)).endLine;
        }

        public int getConditionalHits(int i) {
            return ((Conditional) conditionals.get(i)).getHits();
        }

        public int getConditionalTrueHits(int i) {
            return ((Conditional) conditionals.get(i)).getTrueHits();
        }

        public int getConditionalFalseHits(int i) {
            return ((Conditional) conditionals.get(i)).getFalseHits();
        }

        public boolean isConditionalTrueSide(int i) {
            return ((Conditional) conditionals.get(i)).isTrueSide;
        }

        public CoverageDatabase.Statement getStatement(int statIndex) {
            return (Statement) statements.get(statIndex);
        }

        public MethodEntry getMethod(int methodIndex) {
            return (MethodEntry) methods.get(methodIndex);
        }

        public void addMethod(int metStart, int metEnd, int index) {
            MethodEntry me = new MethodEntry(metStart, metEnd, index);
            methods.add(me);
        }

        public void addStatement(int statStart, int statCol, int statEnd, int index) {
            Statement stat = new Statement(statStart, statCol, statEnd, index);
            statements.add(stat);
        }

        public void addConditional(int lineStart, int lineEnd, int colStart, boolean conditionalType, int index) {
            Conditional condt = new Conditional(lineStart, lineEnd, colStart, conditionalType, index);
            conditionals.add(condt);
        }

        /**
         * Shows the sourceName field only, not name.
         */
        public String toString() {
            StringBuffer sb = new StringBuffer();
            sb.append("ClassInfo[name=");
            sb.append(sourceName + ";");
            sb.append("start=" + start + ";");
            sb.append("context=" + context + "");

            sb.append("]");
            return sb.toString();
        }

        /**
         * Writes the record that readClassInfo reads. Each entry list ends with a line break, so a
         * class with no methods still writes the empty line the reader expects.
         */
        public void writeTo(PrintWriter out) throws IOException {
            out.println(name);
            out.println(sourceName);
            out.println(start);
            out.println(context);

            for (int i = 0; i < methods.size(); i++) {
                ((MethodEntry) methods.get(i)).writeTo(out);
            }
            out.println();

            for (int i = 0; i < statements.size(); i++) {
                ((Statement) statements.get(i)).writeTo(out);
            }
            out.println();

            for (int i = 0; i < conditionals.size(); i++) {
                ((Conditional) conditionals.get(i)).writeTo(out);
            }

            out.println();
        }


    }

    /**
     * Per-file record. Path, timestamp and length identify the source state; the first indices and
     * totals describe the file's contiguous block in the global element arrays; versions maps
     * earlier database versions to the first indices the file had then.
     */
    class InMemoryFileInfo implements CoverageData.FileInfo {
        private String path;
        private long lastModified;
        private long length;
        private int fileId;
        private int classCount;
        private int loc;
        private int ncloc;

        /**
         * -1 until the first element of that kind is registered; the first registration's global
         * index is then kept.
         */
        public int firstMethodIndex;

        public int firstStatementIndex;
        public int firstConditionalIndex;

        public int methodTotal;
        public int statementTotal;
        public int conditionalTotal;

        private List classes;
        /**
         * Database version whose layout is described by the live first indices; getVersion answers
         * it without consulting the table.
         */
        private long currentVersion;
        private final Map versions = new HashMap();

        InMemoryFileInfo(String path, long lastModified, long length) {
            this.path = path;
            this.lastModified = lastModified;
            this.length = length;
            reset();
        }

        public String getPath() {
            return path;
        }

        public long getLastModified() {
            return lastModified;
        }

        public long getLength() {
            return length;
        }

        public void setCurrentVersion(long cv) {
            currentVersion = cv;
        }

        public void setLoc(int loc) {
            this.loc = loc;
        }

        public int getLoc() {
            return loc;
        }

        public void setNcloc(int ncloc) {
            this.ncloc = ncloc;
        }

        public int getNcloc() {
            return ncloc;
        }

        public int getFileId() {
            return fileId;
        }

        public void setFileId(int id) {
            fileId = id;
        }

        /**
         * The new class's index is classCount before the add, which matches the value addClassInfo
         * returns.
         */
        public int addClass(int context, String className, String sourceName, int start) {
            InMemoryClassInfo info = new InMemoryClassInfo(context, classCount, className, sourceName, start);
            return addClassInfo(info);
        }

        /**
         * Only the first call sets firstMethodIndex, and later ones just extend methodTotal, so
         * indices must arrive consecutively for the block to be right. An unknown class id throws
         * IndexOutOfBoundsException.
         */
        public void addMethod(int classId, int metStart, int metEnd, int index) {
            InMemoryClassInfo ci = (InMemoryClassInfo) getClass(classId);
            ci.addMethod(metStart, metEnd, index);
            methodTotal++;
            if (firstMethodIndex < 0) {
                firstMethodIndex = index;
            }
        }

        public void addConditional(int classId, int lineStart, int lineEnd, int colStart, boolean conditionalType, int index) {
            InMemoryClassInfo ci = (InMemoryClassInfo) getClass(classId);
            ci.addConditional(lineStart, lineEnd, colStart, conditionalType, index);
            conditionalTotal++;
            if (firstConditionalIndex < 0) {
                firstConditionalIndex = index;
            }
        }

        public void addStatement(int classId, int statStart, int statCol, int statEnd, int index) {
            InMemoryClassInfo ci = (InMemoryClassInfo) getClass(classId);
            ci.addStatement(statStart, statCol, statEnd, index);
            statementTotal++;
            if (firstStatementIndex < 0) {
                firstStatementIndex = index;
            }
        }


        /**
         * Returns the position of the appended class, which serves as its class id.
         */
        public int addClassInfo(InMemoryClassInfo info) {
            classCount++;
            classes.add(info);
            return classCount - 1;
        }

        public int getClassCount() {
            return classCount;
        }

        public CoverageData.ClassInfo getClass(int id) {
            return (CoverageData.ClassInfo) classes.get(id);
        }

        /**
         * A later put for the same version replaces the earlier offsets.
         */
        public void putVersion(long dbVersion, FileVersionInfo fvi) {
            versions.put(new Long(dbVersion), fvi);
        }

        /**
         * Stores the live first indices under currentVersion; reset does not touch the table, so
         * this snapshot outlives the reset done by addFile.
         */
        public void recordVersion() {
            FileVersionInfo fvi = new FileVersionInfo(firstMethodIndex, firstStatementIndex, firstConditionalIndex);
            putVersion(currentVersion, fvi);
        }

        /**
         * Clears counts and classes but leaves path, timestamps, current version and version table
         * untouched.
         */
        private void reset() {
            firstMethodIndex = -1;
            firstStatementIndex = -1;
            firstConditionalIndex = -1;

            methodTotal = 0;
            statementTotal = 0;
            conditionalTotal = 0;

            classCount = 0;
            fileId = 0;
            loc = 0;
            ncloc = 0;

            classes = new ArrayList();
        }

        /**
         * For the current version, the live first indices are returned in a new object; any other
         * version comes from the table, or null if it was never recorded.
         */
        public FileVersionInfo getVersion(long version) {
            if (version == currentVersion) {
                return new FileVersionInfo(firstMethodIndex, firstStatementIndex, firstConditionalIndex);
            } else {
                Long key = new Long(version);
                FileVersionInfo fvi = (FileVersionInfo) versions.get(key);
                return fvi;
            }
        }

        public String toString() {
            StringBuffer sb = new StringBuffer();
            sb.append("FileInfo[name=");
            sb.append(path + ";");
            sb.append("loc=" + loc + ";");
            sb.append("ncloc=" + ncloc + ";");
            sb.append("classes=" + classCount + "]");
            return sb.toString();
        }

        /**
         * Writes the record in the line order readFileInfo expects; the counts line, for example
         * 'C=1:M=0|2:S=2|5:B=-1|0', is parsed back by treating the letters and '=' as delimiters.
         */
        public void writeTo(PrintWriter out) throws IOException {
            out.println(path);
            out.println(lastModified);
            out.println(length);


            // Version entries are written in HashMap order, each ending with '|'; the order is
            // irrelevant because they are read back into a map.
            Iterator it = versions.keySet().iterator();
            while (it.hasNext()) {
                Long version = (Long) it.next();
                FileVersionInfo fvi = (FileVersionInfo) versions.get(version);

                out.print(version.longValue() + ":");
                out.print(fvi.methodOffset + ":");
                out.print(fvi.statementOffset + ":");
                out.print(fvi.conditionalOffset + "|");
            }
            out.println();

            out.println(fileId);
            out.println(loc);
            out.println(ncloc);
            out.print("C=" + classCount);
            out.print(":M=" + firstMethodIndex + "|" + methodTotal);
            out.print(":S=" + firstStatementIndex + "|" + statementTotal);
            out.println(":B=" + firstConditionalIndex + "|" + conditionalTotal);

            for (int i = 0; i < classes.size(); i++) {
                ((InMemoryClassInfo) classes.get(i)).writeTo(out);
            }
        }

        /**
         * Clears the counts and classes of the given file info.
         */
        static void resetInfo(InMemoryFileInfo fileInfo) {
            fileInfo.reset();
        }
    }

    /**
     * Offsets of a file's first method, statement and conditional within the arrays of a recording
     * made at one database version.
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
     * Method range with its global index into the method hit array.
     */
    class MethodEntry {
        public int lineStart;
        public int lineEnd;

        public int index;

        public MethodEntry(int lineStart, int lineEnd, int index) {
            this.lineStart = lineStart;
            this.lineEnd = lineEnd;
            this.index = index;
        }

        /**
         * Writes the three-token form that readClassInfo parses for methods.
         */
        public void writeTo(PrintWriter out) throws IOException {
            out.print("[" + lineStart + ":" + lineEnd + ":" + index + "]");
        }

        public int getHits() {
            return getMethodHits(CoverageDatabase.this)[index];
        }
    }

    /**
     * Statement range with its global index into the statement hit array.
     */
    class Statement {
        public int startLine;
        public int endLine;
        public int startCol;
        public int index;

        public Statement(int startLine, int startColumn, int endLine, int index) {
            this.startLine = startLine;
            this.startCol = startColumn;
            this.endLine = endLine;
            this.index = index;
        }

        public int getHits() {
            return getStatementHits(CoverageDatabase.this)[index];
        }

        /**
         * Four-token form: start line, start column, end line, index.
         */
        public void writeTo(PrintWriter out) throws IOException {
            out.print("[" + startLine + ":" + startCol + ":" + endLine + ":" + index + "]");
        }


    }

    /**
     * Conditional with one global index shared by the true-count and false-count arrays.
     */
    class Conditional {
        public int startLine;
        public int endLine;
        public int startCol;
        public boolean isTrueSide;
        public int index;

        public Conditional(int line, int charOffset, int endLine, boolean conditionType, int index) {
            this.startLine = line;
            this.startCol = charOffset;
            this.endLine = endLine;

            isTrueSide = conditionType;
            this.index = index;
        }

        /**
         * Total evaluations are the true count plus the false count at the same index; 3 true and
         * 2 false give 5.
         */
        public int getHits() {
            return getTrueHits() + getFalseHits();
        }

        public int getTrueHits() {
            return CoverageDatabase.getConditionalHits(CoverageDatabase.this)[index];
        }

        public int getFalseHits() {
            return getConditionalMisses(CoverageDatabase.this)[index];
        }

        public void writeTo(PrintWriter out) throws IOException {
            // The boolean prints as 'true' or 'false', which readClassInfo turns back into the
            // flag.
            out.print("[" + startLine + ":" + startCol + ":" + endLine + ":" + isTrueSide + ":" + index + "]");
        }


    }

}
