package com.norralio.tools.clover;

import java.util.LinkedList;

/**
 * Encapsulation of coverage info for a single source file.
 */
public class FileCoverageInfo {
  // instance data
  private static final Logger LOG = 
    Logger.getInstance(CoverageModel.class.getName());
  private CoverageBrowser.FileInfo mInfo;
  private CoverageModel.CoverageUnit mFileCoverage;
  private LinkedList mClasses = new LinkedList();
  private int mNumMethods;
  /**
   * The four arrays share one layout: length equals the file's line count, the index is the
   * zero-based line, and a null slot means no element of that kind starts on that line.
   */
  public StmtInfo[] stmtCoverage;
  public MethodInfo[] methodCoverage;
  public CondInfo[] condCoverage;
  public ClassInfo[] classStarts;
  /**
   * These filters only affect the lookups below; every kind of coverage is gathered in the
   * constructor regardless of them.
   */
  private boolean mIncMethods = true;
  private boolean mIncStmts = true;
  private boolean mIncConds = true;

  /**
   * Information held about a hit count at a source line.
   */ 
  public class LineInfo {
    // instance data
    protected int mLine = -1;
    /**
     * Both mLine and this count stay -1 until a subclass constructor assigns them; subclasses
     * store one-based lines.
     */
    protected int mCoverage = -1;
    protected boolean mHilight = false;
    
    /**
     * Get the line number for this element.
     *
     * @return line number, 1-based, -1 if no info retrieved.
     */
    public int getLine() {
      return mLine;
    }

    /**
     * Get the coverage count for this line.
     *
     * @return a hit count.
     */
    public int getCoverage() {
      return mCoverage;
    }

    /**
     * Get an annotation message for this line.
     *
     * @return a message.
     */
    public String getStatusMsg() {
      return "";
    }

    /**
     * Does this line need to be highlit?
     *
     * @return true if this is a problem, false if not.
     */
    public boolean hilight() { return mHilight; }
  }
  
  public class ClassInfo {
    private String mName;
    private int mLine;
    
    ClassInfo(String name, int linenum) {
      mName = name;
      mLine = linenum;
    }
    
    public int getLine() {
      return mLine;
    }
    
    public String getName() {
      return mName;
    }
  }

  /**
   * Information held about statement coverage at a source line.
   */
  public class StmtInfo extends LineInfo {
    StmtInfo(int line, int coverage) {
      super();
      mLine = line;
      mCoverage = coverage;
      // Only a statement that never ran is flagged; a negative count is not.
      mHilight = coverage == 0;
    }
    
    /**
     * Get an annotation message for this line.
     *
     * @return a message.
     */
    public String getStatusMsg() {
      String statusText = "Line "+mLine+": ";
      // A negative count leaves just the "Line n: " prefix. For example, a count of 3 on line 12
      // gives "Line 12: statement executed 3 times."
      if (mCoverage == 0) {
        statusText = statusText + "statement not executed.";
      }
      else if (mCoverage > 0) {
        statusText = statusText 
          + "statement executed " + mCoverage + " time" 
          + (mCoverage != 1 ? "s" : "") + ".";
      }
      return statusText;
    }
  }

  /**
   * Information held about conditional coverage at a source line.
   */
  public class CondInfo extends LineInfo {
    // instance data.
    private int mTrueCoverage;
    private int mFalseCoverage;
    private boolean mWasInstrumented;
    
    CondInfo(int line, int trueCoverage, int falseCoverage, 
      boolean wasInstrumented) 
    {
      super();
      mLine = line;
      // Total of both outcomes, e.g. 4 true and 0 false gives 4.
      mCoverage = trueCoverage + falseCoverage;
      // Flagged when either outcome never occurred or no counts were gathered, so 4 true and 0
      // false is still flagged.
      mHilight = ((trueCoverage == 0) || (falseCoverage == 0) ||
        !wasInstrumented);
      mTrueCoverage = trueCoverage;
      mFalseCoverage = falseCoverage;
      mWasInstrumented = wasInstrumented;
    }
    /**
     * Get an annotation message for this line.
     *
     * @return a message.
     */
    public String getStatusMsg() {
      String statusText = "Line "+mLine+": ";
      if (mWasInstrumented) {
        statusText = 
          statusText 
          + "expression evaluated to true "
          + mTrueCoverage + " time"
          + (mTrueCoverage != 1 ? "s" : "")
          + ", false "
          + mFalseCoverage + " time"
          + (mFalseCoverage != 1 ? "s" : "")
          + ".";
      }
      else {
        statusText = statusText + "no coverage info gathered for expression.";
      }
      return statusText;
    }
    
    /**
     * Get the instrumentation status for this conditional.
     *
     * @return true if this conditional was instrumented, false if not.
     */
    public boolean wasInstrumented() {
      return mWasInstrumented;
    }
  }
  
  /**
   * Information held about method coverage at a source line.
   */
  public class MethodInfo extends LineInfo {
    MethodInfo(int line, int coverage) {
      super();
      mLine = line;
      mCoverage = coverage;
      // Only a method never entered is flagged.
      mHilight = coverage == 0;
    }
    /**
     * Get an annotation message for this line.
     *
     * @return a message.
     */
    public String getStatusMsg() {
      String statusText = "Line "+mLine+": ";
      if (mCoverage == 0) {
        statusText = statusText + "method not entered.";
      }
      else if (mCoverage > 0) {
        statusText = statusText 
          + "method entered " + mCoverage + " time" 
          + (mCoverage != 1 ? "s" : "") + ".";
      }
      return statusText;
    }
  }
  
  public FileCoverageInfo(CoverageBrowser.FileInfo aInfo) {
    mInfo = aInfo;
    mNumMethods = 0;
    // Needs mInfo set first for the file name; gatherCoverageInfo must run last because every
    // lookup indexes the arrays it allocates.
    mFileCoverage = new CoverageModel.CoverageUnit(mInfo.getFilename());
    gatherCoverageInfo(aInfo);
  }

  /**
   * Get coverage info about this file
   *
   * @return a CoverageUnit
   */
  public CoverageModel.CoverageUnit getFileCoverage() { 
    return mFileCoverage;
  }
  
  /**
   * Get coverage info about the classes in this file
   *
   * @return an array of CoverageUnits
   */
  public CoverageModel.CoverageUnit[] getClasses() {
    return (CoverageModel.CoverageUnit[])
      mClasses.toArray(CoverageModel.COVERAGE_UNIT_TMPL);
  }

  /**
   * Add class coverage info to this file
   *
   * @param aUnit a CoverageUnit
   */
  public void addClassCoverage(CoverageModel.CoverageUnit aUnit) {
    // The unit is added to the file totals as well as the list, so passing the same unit twice
    // counts it twice.
    mFileCoverage.plus(aUnit);
    mClasses.add(aUnit);
  }
  
  /**
   * Get the number of lines in this file
   *
   * @return line count
   */
  public int getLineCount() {
    return mInfo.getLineCount();
  }

  /**
   * Get the NC line count for this file
   *
   * @return line count
   */
  public int getNCLineCount() {
    return mInfo.getNCLineCount();
  }

  /**
   * Get the number of classes defined in this file
   *
   * @return class count
   */
  public int getNumClasses() {
    return mInfo.getNumClasses();
  }

  /**
   * Get the number of methods defined in this file
   *
   * @return method count
   */
  public int getNumMethods() {
    return mNumMethods;
  }

  /**
   * Get the filename associated with this file info.
   *
   * @return a path
   */
  public String getFilename() {
    return mInfo.getFilename();
  }

  /**
   * Set the browser filter so that info is fetched only for the specified
   * element types    
   */
  public void setBrowseFilter(boolean incMethods, 
    boolean incStmts, boolean incConds) {
    mIncMethods = incMethods;
    mIncStmts = incStmts;
    mIncConds = incConds;
  }
  
  /**
   * Set the method coverage inclusion option   
   */
  public void setIncludeMethods(boolean incMethods) {
    mIncMethods = incMethods;
  }
  
  /**
   * Set the statement coverage inclusion option   
   */
  public void setIncludeStmts(boolean incStmts) {
    mIncStmts = incStmts;
  }

  /**
   * Set the conditional coverage inclusion option   
   */
  public void setIncludeConds(boolean incConds) {
    mIncConds = incConds;
  }

  /**
   * Return the coverage info to show in the margin. 
   *
   * @param line zero based line identifier.
   * @return the string to show in the margin
   */
  public String getCoverage(int line) {
    StringBuffer covStr = new StringBuffer("");
    // Only one number is shown: the method count wins over the statement count, which wins over
    // the conditional total. An uninstrumented conditional shows "?", and a line with nothing
    // included gives an empty string. A line outside 0 to count-1 throws
    // ArrayIndexOutOfBoundsException.
    if (mIncMethods && methodCoverage[line] != null) {
      covStr = covStr.append(methodCoverage[line].getCoverage());
    }
    else if (mIncStmts && stmtCoverage[line] != null) {
      covStr = covStr.append(stmtCoverage[line].getCoverage());
    }
    else if (mIncConds && condCoverage[line] != null) {
      covStr = condCoverage[line].wasInstrumented() ? 
        covStr.append(condCoverage[line].getCoverage()) : covStr.append("?");
    }
    return covStr.toString();
  }

  /**
   * Does this line require a highlight?
   *
   * @param line zero based line identifier.
   * @return true if a hilight needs to be applied.
   */
  public boolean needsHilight(int line) {
    // True if any included kind at this line is flagged, whereas getCoverage looks at only one
    // kind.
    return (mIncMethods && methodCoverage[line] != null && 
      methodCoverage[line].hilight()) ||
      (mIncStmts && stmtCoverage[line] != null && 
      stmtCoverage[line].hilight()) ||
      (mIncConds && condCoverage[line] != null && 
      condCoverage[line].hilight());
  }
  
  /**
   * Return the detailed annotation message for this line to show in localized
   * info.
   *
   * @param line zero based line identifier.
   * @return the string containing the message
   */
  public String getMsg(int line) {
    // set default as no info found.
    int coverage = -1;
    boolean hilightLine = false;
    // Fallback text for a line with no included element; it uses the index as passed in.
    String msg = "Line "+line;

    // methods take precedence
    if (mIncMethods && (methodCoverage[line] != null)) {
      msg = methodCoverage[line].getStatusMsg();
      coverage = methodCoverage[line].getCoverage();
      hilightLine = methodCoverage[line].hilight();
    }
    
    // if not hilight, look to statements ...
    if (!hilightLine && mIncStmts &&
      (stmtCoverage[line] != null) && 
      (coverage < 0 || stmtCoverage[line].hilight())) 
    {
      msg = stmtCoverage[line].getStatusMsg();
      coverage = stmtCoverage[line].getCoverage();
      hilightLine = stmtCoverage[line].hilight();
    }

    // if not hilight, look to conditions ...
    if (!hilightLine && mIncConds &&
      (condCoverage[line] != null) && 
      (coverage < 0 || condCoverage[line].hilight())) 
    {
      msg = condCoverage[line].getStatusMsg();
      coverage = condCoverage[line].getCoverage();
    }
    return msg;
  }
    
  /**
   * Gather coverage info 
   */
  private void gatherCoverageInfo(CoverageBrowser.FileInfo aInfo) {
    int lineCount = aInfo.getLineCount();
    stmtCoverage = new StmtInfo[lineCount];
    methodCoverage = new MethodInfo[lineCount];
    condCoverage = new CondInfo[lineCount];
    classStarts = new ClassInfo[lineCount];
    int numClasses = aInfo.getNumClasses();
    LOG.debug("Num classes = "+numClasses);
    for (int i=0; i < numClasses ; i++) {
      CoverageBrowser.ClassInfo cinfo = aInfo.getClassInfo(i);
      LOG.debug("Processing class "+i+":"+cinfo);

      // Line numbers from cinfo are one-based and stored at index line-1, so a line of 0 or past
      // the line count throws.
      int classStart = cinfo.getStartLine(); // 1 based.
      LOG.debug("startline="+classStart);
      classStarts[classStart-1] = new ClassInfo(cinfo.getClassname(), classStart);
      
      int numStmts = cinfo.getNumStatements();
      for (int j=0; j < numStmts ; j++) {
        // If several statements report the same line, the last one processed replaces the earlier
        // ones; the same holds for methods, conditionals and class starts.
        int line = cinfo.getStatementLine(j);
        int hits = cinfo.getStatementHitCount(j);

        // 0 based indices below
        stmtCoverage[line-1] = new StmtInfo(line, hits);
      }
      
      int numMethods = cinfo.getNumMethods();
      // Summed over every class, so getNumMethods covers all classes in the file.
      mNumMethods += numMethods;
      for (int j=0; j < numMethods ; j++) {
        int line = cinfo.getMethodLine(j);
        int hits = cinfo.getMethodEntryCount(j);
        
        // 0 based indices below
        methodCoverage[line-1] = new MethodInfo(line, hits);
      }

      int numConds = cinfo.getNumConditionals();
      for (int j=0; j < numConds ; j++) {
        int line = cinfo.getConditionalLine(j);
        int trueCount = cinfo.getConditionalTrueCount(j);
        int falseCount = cinfo.getConditionalFalseCount(j);

        // 0 based indices below
        condCoverage[line-1] = new CondInfo(line, trueCount, falseCount, 
          cinfo.getConditionalWasInstr(j));
      }
    }
  }
}
