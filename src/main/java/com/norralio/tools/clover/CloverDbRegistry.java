/*
 * Keeps a Clover coverage database: a text file that lists each instrumented source file with its
 * classes and the methods, statements and conditionals inside them, and adds binary hit-count
 * recordings onto it. During instrumentation the register methods hand out file indexes, per-file
 * class indexes and global element indexes, and store writes the element counts followed by every
 * file record; loadBase reads that same layout back. The element counts and hit-count arrays are
 * static, so every registry and recorder in the VM shares them, and MethodEntry, Statement and
 * Conditional read their hit counts from those arrays by global index. loadAll must follow a
 * successful loadBase and come before any hit count is read. getRecorder and createRecorder size a
 * CloverDbRecorder from the counts at the head of the database.
 */
package com.norralio.tools.clover;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.DataInputStream;
import java.io.EOFException;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.FilenameFilter;
import java.io.IOException;
import java.io.LineNumberReader;
import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.NoSuchElementException;
import java.util.StringTokenizer;

public class CloverDbRegistry implements CoverageRegistry, 
                                         CoverageBrowser,
                                         CoverageBrowser.RunInfo {
  private static final Logger LOG = Logger.getInstance(CloverDbRegistry.class.getName());

  private static final String ERR_CORRUPT_DATABASE =
    "The Clover database is corrupt. Try deleting it to force Clover to rebuild it.";

  /**
   * Timestamp parsed from the first recording name that loadAll accepts; stays 0 when none is
   * accepted.
   */
  private long mTimestamp;
  /**
   * File index (as Integer) to its InMemoryFileInfo; kept the same size as mFileIndexMap.
   */
  private Map mFileMap;
  /**
   * Filename to file index, one entry per distinct filename.
   */
  private Map mFileIndexMap;
  /**
   * Next file index to hand out; readFileList sets it to one past the highest index loaded.
   */
  private int mFileIndex;
  private String mDbFile;
  private boolean mLoadedBase;

  /**
   * Global element counters: each register call uses the current value as the element's index.
   * readElementCounts overwrites them from a database header, and being static they are shared by
   * all instances.
   */
  private static int mTotalStmts = 0;
  private static int mTotalConds = 0;
  private static int mTotalMethods = 0;

  /**
   * Hit counts indexed by global element index; loadAll allocates them and sums recordings into
   * them.
   */
  private static int[] mMethods; // hit count
  private static int[] mStmts;  // hit count
  /**
   * mCondsTrue and mCondsFalse hold, per conditional, how often it came out true and false.
   */
  private static int[] mCondsTrue;
  private static int[] mCondsFalse;

  /**
   * Recorders keyed by database filename; the map is created on the first getRecorder call.
   */
  private static HashMap sRecorders;

  /**
   * The database is loaded at once. When instrumenting, a missing file is accepted and the
   * registry starts empty; when only reading, a missing file throws IOException. Read errors from
   * loadBase propagate in both modes.
   */
  public CloverDbRegistry(String aCoverageFile, boolean aIsInstrumenting) throws IOException {
    mFileMap = new HashMap();
    mFileIndexMap = new HashMap();
    mFileIndex = 0;
    mLoadedBase = false;

    mDbFile = aCoverageFile;

    mLoadedBase = loadBase();
    if (aIsInstrumenting) {
      if (mLoadedBase) {
        LOG.info("Updating database at '" +  mDbFile + "'");
      } else {
        LOG.info("No coverage database '" + mDbFile + "' found. Creating a fresh one.");
      }
    } else {
      if (!mLoadedBase) {
        throw new IOException("Unable to load database at '" + mDbFile + "'");
      }
      LOG.info("Reading data for database at '" +  mDbFile + "'");
    }
  }

  public CloverDbRegistry(String aCoverageFile) throws IOException {
    this(aCoverageFile, false);
  }

  public FileInfo getFileInfo(int aIndex) {
    // An index that was never registered or loaded yields null from the map lookup.
    return (FileInfo) mFileMap.get(new Integer(aIndex));
  }

  /**
   * A known filename keeps its index but gets a new empty info object, replacing the old one and
   * the classes registered on it. Example: registering "A.java", "B.java", "A.java" returns 0, 1,
   * 0, leaving both maps at size 2 as the postcondition demands.
   */
  public int registerFile(String aFilename) {
    Integer index = (Integer) mFileIndexMap.get(aFilename);
    InMemoryFileInfo info = new InMemoryFileInfo(aFilename);

    if (index == null) {
      index = new Integer(mFileIndex);
      mFileIndexMap.put(aFilename, index);
      mFileIndex++;
    }

    info.setFileIndex(index.intValue());
    mFileMap.put(index, info);

    Assertions.ensurePostcondition(mFileMap.size() == mFileIndexMap.size());
    return info.getFileIndex();
  }

  /**
   * The returned class index is the class's position in that file's class list.
   */
  public int registerClass(int aFileIndex, int aContext, String aPkg, String aClassname, int aStartLine) {
    InMemoryFileInfo info = (InMemoryFileInfo) mFileMap.get(new Integer(aFileIndex));
    return info.registerClass(aContext, aPkg, aClassname, aStartLine);
  }

  /**
   * The method index is global across all files, not per class. Example: with mTotalMethods at 7
   * the entry stores 7, the counter becomes 8 and 7 is returned; that number selects the slot in
   * mMethods and in a recording.
   */
  public int registerMethod(int aFileIndex, int aClassIndex, int aContext, int aStartLine) {
    InMemoryFileInfo info = (InMemoryFileInfo) mFileMap.get(new Integer(aFileIndex));
    InMemoryClassInfo cls = (InMemoryClassInfo) info.getClassInfo(aClassIndex);
    cls.registerMethod(aContext, aStartLine, mTotalMethods);
    mTotalMethods++;
    return mTotalMethods - 1;
  }

  /**
   * Same numbering as registerMethod, drawn from the separate conditional counter.
   */
  public int registerConditional(int aFileIndex, int aClassIndex, int aContext, int aStartLine, int aStartColumn, boolean aWasInstr) {
    InMemoryFileInfo info = (InMemoryFileInfo) mFileMap.get(new Integer(aFileIndex));
    InMemoryClassInfo cls = (InMemoryClassInfo) info.getClassInfo(aClassIndex);
    cls.registerConditional(aContext, aStartLine, aStartColumn, aWasInstr, mTotalConds);
    mTotalConds++;
    return mTotalConds - 1;
  }

  /**
   * Same numbering as registerMethod, drawn from the separate statement counter.
   */
  public int registerStatement(int aFileIndex, int aClassIndex, int aContext, int aStartLine, int aStartColumn) {
    InMemoryFileInfo info = (InMemoryFileInfo) mFileMap.get(new Integer(aFileIndex));
    InMemoryClassInfo cls = (InMemoryClassInfo) info.getClassInfo(aClassIndex);
    cls.registerStatement(aContext, aStartLine, aStartColumn, mTotalStmts);
    mTotalStmts++;
    return mTotalStmts - 1;
  }

  public void setLineCount(int aFileIndex, int aLineCount) {
    InMemoryFileInfo info = (InMemoryFileInfo) mFileMap.get(new Integer(aFileIndex));
    info.setLineCount(aLineCount);
  }

  public void setNCLineCount(int aFileIndex, int aLineCount) {
    InMemoryFileInfo info = (InMemoryFileInfo) mFileMap.get(new Integer(aFileIndex));
    info.setNCLineCount(aLineCount);
  }

  /**
   * The element counts must come before the file list, because loadBase reads them in that order.
   * A file that cannot be opened or written throws IOException, so the caller knows the database
   * was not saved.
   */
  public void store() throws IOException {
    PrintWriter out;

    // FileWriter replaces any existing database file rather than appending.
    out = new PrintWriter(new BufferedWriter(new FileWriter(mDbFile)));
    try {
      writeElementCounts(out);
      writeFileList(out);
    } finally {
      out.close();
    }
    // PrintWriter keeps write errors to itself; checkError reports them.
    if (out.checkError()) {
      throw new IOException("Unable to write database '" + mDbFile + "'");
    }
  }

  private void writeElementCounts(PrintWriter out) throws IOException {
    // write out the number of methods, stmts, and conds that
    // are in the registry.
    out.println(mTotalMethods);
    out.println(mTotalStmts);
    out.println(mTotalConds);
  }

  /**
   * readLine returns null at end of stream and Integer.parseInt(null) throws
   * NumberFormatException, so an empty or truncated header is also reported as a corrupt database.
   * The static counters are overwritten for every instance.
   */
  private static void readElementCounts(BufferedReader in) throws IOException {
    try {
      mTotalMethods = Integer.parseInt(in.readLine());
      mTotalStmts = Integer.parseInt(in.readLine());
      mTotalConds = Integer.parseInt(in.readLine());
    }
    catch (NumberFormatException nfe) {
      LOG.debug("Problem reading database. Attempting to read element counts but got ", nfe);
      throw new IOException(ERR_CORRUPT_DATABASE);
    }
  }

  /**
   * Return a CloverDbRecorder for the given name. If a CloverDbRecorder 
   * for that name has already been created, this method will return 
   * that same recorder.
   *
   * During the lifetime of a VM, there should only be one recorder per 
   * database file.
   *
   * @param aInitChars the filename of the database file to write recorded data to.
   *  This filename is used as a unique identifier key for initializing the 
   *  recorder only the first time it is called; subsequent calls simply return the
   *  previously created recorder associated with this key.
   *
   * @return the CloverDbRecorder associated with aInitChars.
   */
  public static synchronized CloverDbRecorder getRecorder(char[] aInitChars) {
    return getRecorder(aInitChars, -1);
  }

  /**
   * Synchronized on the class so concurrent callers for one name share a recorder. startRun is
   * called only on a newly created recorder; a cached one is returned as is and aInterval is then
   * ignored.
   */
  public static synchronized CloverDbRecorder getRecorder(char[] aInitChars, int aInterval) {
    String initStr = new String(aInitChars);
    CloverDbRecorder recorder;
    if (sRecorders == null) {
      sRecorders = new HashMap();
    } else {
      recorder = (CloverDbRecorder) sRecorders.get(initStr);
      if (recorder != null) {
        return recorder;
      }
    }
    recorder = createRecorder(initStr, aInterval);

    sRecorders.put(initStr, recorder);
    recorder.startRun();
    return recorder;
  }

  /**
   * Creates a new recorder (doesn't use any internal lookup table)
   */
  public static CloverDbRecorder createRecorder(String aDbName, int aInterval) {
    // Only the three count lines are read, which is all the recorder needs to size its arrays.
    try {
      // count the elements; initialize the arrays
      File infile = new File(aDbName);
      BufferedReader in = new BufferedReader(new FileReader(infile));
      try {
        readElementCounts(in);
      } finally {
        in.close();
      }

      return new CloverDbRecorder(aDbName, 
                                  mTotalMethods,
                                  mTotalStmts,
                                  mTotalConds,
                                  aInterval);
    } catch (IOException ioe) {
      LOG.error("*** Unable to load coverage database.");
      LOG.error("*** No coverage data will be gathered.");
      LOG.error("*** Error is ", ioe);
    }
    // Any IOException, including a missing file, ends here after logging, and a recorder with no
    // database name and fixed sizes is returned, so callers always get a recorder.
    return new CloverDbRecorder(null, 100000, 300000, 100000);
  }

  /**
   * Returns false without error when the file is absent; a present file must hold the counts
   * followed by the file list.
   */
  public boolean loadBase() throws IOException {
    LineNumberReader in = null;
    try {
      File infile = new File(mDbFile);
      if (infile.exists()) {
        in = new LineNumberReader(new BufferedReader(new FileReader(infile)));
        readElementCounts(in);
        readFileList(in);
        return true;
      } else {
        return false;
      }
    } catch (IOException ioe) {
      // The LineNumberReader gives the line reached when reading failed, which points at the bad
      // record; "?" is logged when the reader was never opened.
      LOG.debug("Error occured at " + mDbFile + ":" +
          (in == null ? "?" : "" + in.getLineNumber()) + "");
      throw ioe;
    } finally {
      if (in != null) {
        in.close();
      }
    }
  }

  public void loadAll() throws IOException {
    /**
     * Merges in all relevant recorded coverage data.
     */

    if (!mLoadedBase) {
      throw new IllegalStateException("Can't load coverage data because base data has not been sucessfully loaded.");
    }

    // Fresh zeroed arrays on each call, so calling loadAll again recomputes the totals rather than
    // adding onto earlier ones.
    mMethods = new int[mTotalMethods];
    mStmts = new int[mTotalStmts];
    mCondsTrue = new int[mTotalConds];
    mCondsFalse = new int[mTotalConds];
    
    File infile = new File(mDbFile);
    final long lastmod = infile.lastModified();
    File dir = infile.getAbsoluteFile().getParentFile();
    final String basename = infile.getName();

    // A recording is named after the database plus a numeric suffix read as a timestamp, and is
    // accepted only if that is newer than the database's last change. Example: for "cov.db"
    // modified at 5000, "cov.db6000" is accepted, "cov.db4000" is skipped with a warning,
    // "cov.db.tmp" fails to parse and is rejected, and "cov.db" itself is excluded.
    String[] files = dir.list(new FilenameFilter() {
      public boolean accept(File dir, String name) {
        boolean accept =
          name.startsWith(basename) && !name.equals(basename);
        if (accept) {
          //check the filename of the recording matches a timestamp ext
          //and is newer than the last modification of the given db
          try {
            long timestamp = Long.parseLong(name.substring(basename.length()));
            accept = timestamp > lastmod;
            if (!accept) {
              LOG.warn("ignoring out of date db file: " + name);
            } else if (mTimestamp == 0L) {
              mTimestamp = timestamp;
            }
          } catch (NumberFormatException nfe) {
            accept = false;
          }
        }
        return accept;
      }
    });

    if (files.length == 0) {
      LOG.warn("no coverage recordings found for coverage db '" + mDbFile + "'.");
    }

    // Every accepted recording is added onto the same arrays, so counts from several runs sum.
    for (int i = 0; i < files.length; i++) {
      mergeDataFromFile(new File(dir, files[i]));
    }
  }

  /**
   * A recording is a run of big-endian ints as DataInputStream reads them: method hits, statement
   * hits, conditional true counts, then conditional false counts, with lengths taken from the
   * current counters. An early end of file stops the merge, keeping whatever was already added.
   */
  private void mergeDataFromFile(File inf) throws IOException {
    DataInputStream in = new DataInputStream(new BufferedInputStream(new FileInputStream(inf)));
    // if the file is corrupt then it may end prematurely
    try {
      for (int i = 0; i < mTotalMethods; i++) {
        mMethods[i] += in.readInt();
      }
      for (int i = 0; i < mTotalStmts; i++) {
        mStmts[i] += in.readInt();
      }
      for (int i = 0; i < mTotalConds; i++) {
        mCondsTrue[i] += in.readInt();
      }
      for (int i = 0; i < mTotalConds; i++) {
        mCondsFalse[i] += in.readInt();
      }
    } catch (EOFException e) {
      LOG.warn("database file is corrupt. partial results merged.");
    }
    in.close();
  }

  /**
   * Reads file records until InMemoryFileInfo.read returns null at end of stream.
   */
  private void readFileList(BufferedReader in) throws IOException {
    // Starting at -1 and incrementing after the loop leaves mFileIndex one past the highest index
    // read: indices 0 and 3 give 4, and an empty list gives 0, so registerFile never reuses a
    // loaded index.
    mFileIndex = -1;
    InMemoryFileInfo fileInfo = InMemoryFileInfo.read(in);
    while(fileInfo != null) {
      Integer findex = new Integer(fileInfo.getFileIndex());
      mFileIndexMap.put(fileInfo.getFilename(), findex);
      mFileMap.put(findex, fileInfo);
      if (findex.intValue() > mFileIndex) {
        mFileIndex = findex.intValue();
      }

      fileInfo = InMemoryFileInfo.read(in);
    }
    mFileIndex++;
  }

  private void writeFileList(PrintWriter out) throws IOException {
    // HashMap order is arbitrary; each record carries its own index, so readFileList does not
    // depend on the order.
    Iterator files = mFileMap.values().iterator();
    while (files.hasNext()) {
      InMemoryFileInfo fileInfo = (InMemoryFileInfo) files.next();
      fileInfo.write(out);
    }
  }

  /**
   * The registry serves as the only run; getRunInfo returns this whatever index is passed.
   */
  public int getNumRuns() {
    return 1;
  }

  public RunInfo getRunInfo(int aRunIndex) {
    return this;
  }

  public int getNumFiles() {
    return mFileMap.size();
  }

  public long getTimestamp() {
    return mTimestamp;
  }

  /**
   * Holds one class's elements in registration order: the list position is the per-class index the
   * getters take, while each entry keeps its global index into the static hit arrays.
   */
  static class InMemoryClassInfo implements ClassInfo {
    private final String mClassname;
    private final String mPkg;
    private final int mStartLine;

    private int mClassIndex;
    private int mContext;

    private int mStmtIndex;
    private int mMethodIndex;
    private int mCondIndex;

    private final List mStmtList = new ArrayList();
    private final List mMethodList = new ArrayList();
    private final List mCondList = new ArrayList();

    InMemoryClassInfo(int aContext, int aIndex, String aPkg, String aClassname, int aStartLine) {
      mPkg = aPkg;
      mClassname = aClassname;
      mStartLine = aStartLine;
      mContext = aContext;

      mClassIndex = aIndex;
      mStmtIndex = 0;
      mMethodIndex = 0;
      mCondIndex = 0;
    }

    /**
     * Used by read; context and class index start at 0 and are set afterwards through setContext
     * and setClassIndex.
     */
    InMemoryClassInfo(String aPkg, String aClassname, int aStartLine) {
      this(0, 0, aPkg, aClassname, aStartLine);
    }

    public String getPackage() {
      return mPkg;
    }

    public String getClassname() {
      return mClassname;
    }

    public int getStartLine() {
      return mStartLine;
    }

    public int getClassIndex() {
      return mClassIndex;
    }

    public void setClassIndex(int aIndex) {
      mClassIndex = aIndex;
    }

    public void setContext(int aContext) {
      mContext = aContext;
    }

    public int getNumStatements() {
      return mStmtList.size();
    }

    public int getNumMethods() {
      return mMethodList.size();
    }

    public int getMethodContext(int aMethodIndex) {
      return ((MethodEntry) mMethodList.get(aMethodIndex)).context;
    }

    public int getMethodLine(int aMethodIndex) {
      return ((MethodEntry) mMethodList.get(aMethodIndex)).startLine;
    }

    /**
     * Hit-count getters read the static arrays, so they give results only after loadAll has filled
     * them.
     */
    public int getMethodEntryCount(int aMethodIndex) {
      return ((MethodEntry) mMethodList.get(aMethodIndex)).hitCount();
    }

    public int getStatementContext(int aStmtIndex) {
      return ((Statement) mStmtList.get(aStmtIndex)).context;
    }

    public int getStatementLine(int aStmtIndex) {
      return ((Statement) mStmtList.get(aStmtIndex)).startLine;
    }

    public int getStatementColumn(int aStmtIndex) {
      return ((Statement) mStmtList.get(aStmtIndex)).startColumn;
    }

    public int getStatementHitCount(int aStmtIndex) {
      return ((Statement) mStmtList.get(aStmtIndex)).hitCount();
    }

    public int getNumConditionals() {
      return mCondList.size();
    }

    public int getConditionalContext(int aCondIndex) {
      return ((Conditional) mCondList.get(aCondIndex)).context;
    }

    public int getConditionalLine(int aCondIndex) {
      return ((Conditional) mCondList.get(aCondIndex)).startLine;
    }

    public int getConditionalColumn(int aCondIndex) {
      return ((Conditional) mCondList.get(aCondIndex)).startColumn;
    }

    public int getConditionalHitCount(int aCondIndex) {
      return ((Conditional) mCondList.get(aCondIndex)).hitCount();
    }

    public int getConditionalTrueCount(int aCondIndex) {
      return ((Conditional) mCondList.get(aCondIndex)).trueCount();
    }

    public int getConditionalFalseCount(int aCondIndex) {
      return ((Conditional) mCondList.get(aCondIndex)).falseCount();
    }

    public boolean getConditionalWasInstr(int aCondIndex) {
      return ((Conditional) mCondList.get(aCondIndex)).wasInstr;
    }

    public Statement getStatement(int aStmtIndex) {
      return (Statement) mStmtList.get(aStmtIndex);
    }

    public MethodEntry getMethod(int aMethodIndex) {
      return (MethodEntry) mMethodList.get(aMethodIndex);
    }

    public void registerMethod(int aContext, int aStartLine, int aIndex) {
      mMethodList.add(new MethodEntry(aContext, aStartLine, aIndex));
    }

    public void registerStatement(int aContext, int aStartLine, int aStartColumn, int aIndex) {
      mStmtList.add(new Statement(aContext, aStartLine, aStartColumn, aIndex));
    }

    public void registerConditional(int aContext, int aStartLine, int aStartColumn, boolean aWasInstr, int aIndex) {
      mCondList.add(new Conditional(aContext, aStartLine, aStartColumn, aWasInstr, aIndex));
    }

    public String toString() {
      StringBuffer res = new StringBuffer();
      res.append("ClassInfo[name=");
      res.append(mClassname + ";");
      res.append("start=" + mStartLine + ";");
      res.append("context=" + mContext + "");
      res.append("]");
      return res.toString();
    }

    /**
     * Each element group is a header line followed by all its entries printed on one line and
     * ended by println; an empty group leaves a blank line. read depends on this
     * two-lines-per-group layout.
     */
    public void write(PrintWriter out) throws IOException {
      out.println(mPkg);
      out.println(mClassname);
      out.println(mStartLine);
      out.println(mContext);

      Iterator els = mMethodList.iterator();

      out.println("Methods: " + mMethodIndex);
      while (els.hasNext()) {
        MethodEntry el = (MethodEntry) els.next();
        el.write(out);
      }
      out.println();

      els = mStmtList.iterator();
      out.println("Statements: " + mStmtIndex);
      while (els.hasNext()) {
        Statement el = (Statement) els.next();
        el.write(out);
      }
      out.println();

      els = mCondList.iterator();
      out.println("Conditionals: " + mCondIndex);
      while (els.hasNext()) {
        Conditional el = (Conditional) els.next();
        el.write(out);
      }
      out.println();
    }

    /**
     * Expects exactly the layout written by write: four header lines, then a header and an entry
     * line for methods, statements and conditionals in that order.
     */
    public static InMemoryClassInfo read(BufferedReader in) throws IOException {
      String pkg = null;
      String cname = null;

      try {
        pkg = in.readLine();
        cname = in.readLine();
        int startline = Integer.parseInt(in.readLine());
        InMemoryClassInfo cls = new InMemoryClassInfo(pkg, cname, startline);
        cls.setContext(Integer.parseInt(in.readLine()));

        in.readLine(); // skip over count of methods
        String methods = in.readLine();
        // Splitting on brackets and colons turns "[3:10:5][3:12:6]" into 3, 10, 5, 3, 12, 6,
        // consumed three at a time as context, start line and global index; a blank line yields no
        // tokens and no methods.
        StringTokenizer st = new StringTokenizer(methods, "[]:");
        while (st.hasMoreTokens()) {
          cls.registerMethod(Integer.parseInt(st.nextToken()),
              Integer.parseInt(st.nextToken()),
              Integer.parseInt(st.nextToken()));
        }

        // Skips the statement header line.
        in.readLine();
        String stmts = in.readLine();
        // Statements take four tokens each: context, line, column, global index.
        st = new StringTokenizer(stmts, "[]:");
        while (st.hasMoreTokens()) {
          cls.registerStatement(Integer.parseInt(st.nextToken()),
              Integer.parseInt(st.nextToken()),
              Integer.parseInt(st.nextToken()),
              Integer.parseInt(st.nextToken()));
        }

        // Skips the conditional header line.
        in.readLine();
        String conds = in.readLine();
        // Conditionals take five tokens; the fourth is the "true" or "false" written by
        // Conditional.write, parsed with Boolean.valueOf.
        st = new StringTokenizer(conds, "[]:");
        while (st.hasMoreTokens()) {
          cls.registerConditional(Integer.parseInt(st.nextToken()),
              Integer.parseInt(st.nextToken()),
              Integer.parseInt(st.nextToken()),
              Boolean.valueOf(st.nextToken()).booleanValue(),
              Integer.parseInt(st.nextToken()));
        }
        return cls;
      } catch (NoSuchElementException e) {
        LOG.debug("Problem reading database. Attempting to read class info for '" +
            pkg + cname + "' but got ", e);
        throw new IOException(ERR_CORRUPT_DATABASE);
      } catch (NumberFormatException e) {
        LOG.debug("Problem reading database. Attempting to read class info for '" +
            pkg + cname + "' but got ", e);
        throw new IOException(ERR_CORRUPT_DATABASE);
      }
    }
  }

  /**
   * mClassIndex counts the classes added and doubles as the next class's index, so each class's
   * index equals its position in mClassList.
   */
  static class InMemoryFileInfo implements FileInfo {
    private String mFilename;
    private int mFileIndex;
    private int mClassIndex;
    private int mLineCount;
    private int mNCLineCount;
    private final List mClassList = new ArrayList();

    InMemoryFileInfo(String aFilename) {
      mFilename = aFilename;
      mClassIndex = 0;
      mFileIndex = 0;
      mLineCount = 0;
      mNCLineCount = 0;
    }

    public String getFilename() {
      return mFilename;
    }

    public void setLineCount(int aLineCount) {
        mLineCount = aLineCount;
    }

    public int getLineCount() {
        return mLineCount;
    }

    public void setNCLineCount(int aLineCount) {
        mNCLineCount = aLineCount;
    }

    public int getNCLineCount() {
        return mNCLineCount;
    }

    public int getFileIndex() {
      return mFileIndex;
    }

    public void setFileIndex(int aIndex) {
      mFileIndex = aIndex;
    }
    
    public int registerClass(int aContext, String aPkg, String aClassname, int aStartLine) {
      // The index is taken before addClass increments the count, so it equals the class's list
      // position.
      return addClass(new InMemoryClassInfo(aContext, mClassIndex, aPkg, aClassname, aStartLine));
    }

    public int addClass(InMemoryClassInfo aInfo) {
      mClassIndex++;
      mClassList.add(aInfo);
      return mClassIndex - 1;
    }
    
    public int getNumClasses() {
      return mClassIndex;
    }

    public ClassInfo getClassInfo(int aClassIndex) {
      return (ClassInfo) mClassList.get(aClassIndex);
    }

    public String toString() {
      StringBuffer res = new StringBuffer();
      res.append("FileInfo[name=");
      res.append(mFilename + ";");
      res.append("loc=" + mLineCount + ";");
      res.append("ncloc=" + mNCLineCount + ";");
      res.append("classes=" + mClassIndex + "]");
      return res.toString();
    }

    public void write(PrintWriter out) throws IOException {
      out.println(mFilename);
      out.println(mFileIndex);
      out.println(mLineCount);
      out.println(mNCLineCount);
      out.println("Classes: " + mClassIndex);

      Iterator classes = mClassList.iterator();
      while (classes.hasNext()) {
        InMemoryClassInfo info = (InMemoryClassInfo) classes.next();
        info.write(out);
      }
    }

    /**
     * Returns null when the first line is already end of stream; readFileList treats that as the
     * end of the file list.
     */
    public static InMemoryFileInfo read(BufferedReader in) throws IOException {
      String fname = null;
      try {
        fname = in.readLine();
        if (fname == null) {
          return null;
        }
        InMemoryFileInfo fileInfo = new InMemoryFileInfo(fname);
        fileInfo.setFileIndex(Integer.parseInt(in.readLine()));
        fileInfo.setLineCount(Integer.parseInt(in.readLine()));
        fileInfo.setNCLineCount(Integer.parseInt(in.readLine()));
        String classes = in.readLine();
        // For "Classes: 2" the text after the colon and its following space is "2"; the +2 skips
        // both characters.
        int numclasses = Integer.parseInt(classes.substring(classes.indexOf(":") + 2));
        for (int i = 0; i < numclasses; i++) {
          InMemoryClassInfo cls = InMemoryClassInfo.read(in);
          // The class index is reset to its position in this file, replacing the 0 set by the
          // three-argument constructor.
          cls.setClassIndex(fileInfo.addClass(cls));
        }
        return fileInfo;
      } catch (NoSuchElementException e) {
        LOG.debug("Problem reading database. Attempting to read file info for '" +
            fname + "' but got ", e);
        throw new IOException(ERR_CORRUPT_DATABASE);
      } catch (NumberFormatException e) {
        LOG.debug("Problem reading database. Attempting to read file info for '" +
            fname + "' but got ", e);
        throw new IOException(ERR_CORRUPT_DATABASE);
      }
    }
  }

  /**
   * index is the global method index used to look up mMethods.
   */
  static class MethodEntry {
    public int context;
    public int startLine;
    public int index;

    public MethodEntry(int aContext, int aStartLine, int aIndex) {
      context = aContext;
      startLine = aStartLine;
      index = aIndex;
    }

    public void write(PrintWriter out) throws IOException {
      // Entries print as "[context:line:index]" with no separator between them, matching the
      // tokenizer in InMemoryClassInfo.read.
      out.print("[" + context +
        ":" + startLine +
        ":" + index + "]");
    }

    public int hitCount() {
      return mMethods[index];
    }
  }

  static class Conditional {
    public int context;
    public int startLine;
    public int startColumn;
    public boolean wasInstr;
    public int index;

    public Conditional(int aContext, int aStartLine, int aStartColumn, boolean aWasInstr, int aIndex) {
      context = aContext;
      startLine = aStartLine;
      startColumn = aStartColumn;
      wasInstr = aWasInstr;
      index = aIndex;
    }

    /**
     * Total evaluations: true 3 times and false 2 times gives 5.
     */
    public int hitCount() {
      return trueCount() + falseCount();
    }

    public int trueCount() {
      return mCondsTrue[index];
    }

    public int falseCount() {
      return mCondsFalse[index];
    }

    public void write(PrintWriter out) throws IOException {
      // The boolean prints as "true" or "false", which read turns back into wasInstr.
      out.print("[" + context +
        ":" + startLine +
        ":" + startColumn +
        ":" + wasInstr +
        ":" + index + "]");
    }
  }

  static class Statement {
    public int context;
    public int startLine;
    public int startColumn;
    public int index;

    public Statement(int aContext, int aStartLine, int aStartColumn, int aIndex) {
      context = aContext;
      startLine = aStartLine;
      startColumn = aStartColumn;
      index = aIndex;
    }

    /**
     * Reads mStmts at this statement's global index, filled by loadAll.
     */
    public int hitCount() {
      return mStmts[index];
    }

    public void write(PrintWriter out) throws IOException {
      out.print("[" + context +
        ":" + startLine +
        ":" + startColumn +
        ":" + index + "]");
    }
  }
}
