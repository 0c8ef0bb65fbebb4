/*
 * Logger writes leveled messages either to standard error or, after useAntLogging has stored a
 * project, to that Ant project's log. getInstance picks between the two when each logger is
 * created. The static sDebug and sVerbose flags filter only the standard-error path, because
 * AntLogger replaces log and hands every level to Ant.
 */
package com.norralio.tools.clover;

import org.apache.tools.ant.Project;
import org.apache.tools.ant.Task;

/**
 * A simple wrapper for logging.
 */
public class Logger {

  /**
   * The project
   */
  private static Project PROJECT = null;

  /**
   * The current task
   */
  private static Task TASK = null;
  
  /**
   * The class that we are operating in (for messages)
   */
  private String mName;
  
  // static flags
  private static boolean sDebug = false;
  private static boolean sVerbose = false;

  // log level constants
  public static final int LOG_ERR     = 0;
  public static final int LOG_WARN    = 1;
  public static final int LOG_INFO    = 2;
  public static final int LOG_VERBOSE = 3;
  public static final int LOG_DEBUG   = 4;
  
  private Logger(String aName) {
    mName = aName;
  }

  /**
   * Indexed by the LOG_* constants, so its order must match them; for example LOG_WARN (1) maps to
   * Project.MSG_WARN.
   */
  private static int[] ANT_LOG_LEVELS = new int[] {
    Project.MSG_ERR,
    Project.MSG_WARN,
    Project.MSG_INFO,
    Project.MSG_VERBOSE,
    Project.MSG_DEBUG
  };
  
  private static String[] LOG_LEVEL_STR = new String[] {
    "ERROR",
    "WARN",
    "INFO",
    "VERBOSE",
    "DEBUG"
  };
  
  static class AntLogger extends Logger {
    private Project mProj;
    private Task mTask;
    
    AntLogger(String aName, Project aProj, Task aTask) {
      super(aName);
      mProj = aProj;
      mTask = aTask;
    }
    
    public void log(int level, String aMsg, Throwable t) {
      if (t != null) {
        // The throwable's toString is appended with no separator, and no stack trace is logged on
        // this path.
        aMsg = aMsg+t;
      }
      // A level outside 0 to 4 throws ArrayIndexOutOfBoundsException here.
      mProj.log(mTask, aMsg, ANT_LOG_LEVELS[level]);
    }
  }
  
  public static void setDebug(boolean aDebug) {
    sDebug = aDebug;
  }
  
  public static void setVerbose(boolean aVerbose) {
    sVerbose = aVerbose;
  }
  
  public static void useAntLogging(Project aProj, Task aTask) {
    PROJECT = aProj;
    TASK = aTask;
  }
  
  /**
   * The choice is fixed per instance, so a logger obtained before useAntLogging keeps writing to
   * standard error.
   */
  public static Logger getInstance(String aName) {
    if (PROJECT == null) {
      return new Logger(aName);
    }
    else {
      return new AntLogger(aName, PROJECT, TASK);
    }
  }
  
  public void error(String aMsg) { log(LOG_ERR, aMsg, null); }
  
  public void error(String aMsg, Throwable t) { log(LOG_ERR, aMsg, t); }
  
  public void warn(String aMsg) { log(LOG_WARN, aMsg, null); }
  
  public void warn(String aMsg, Throwable t) { log(LOG_WARN, aMsg, t); }
  
  public void info(String aMsg) { log(LOG_INFO, aMsg, null); }
  
  public void info(String aMsg, Throwable t) { log(LOG_INFO, aMsg, t); }
  
  public void verbose(String aMsg) { log(LOG_VERBOSE, aMsg, null); }
  
  public void verbose(String aMsg, Throwable t) { log(LOG_VERBOSE, aMsg, t); }
  
  public void debug(String aMsg) { log(LOG_DEBUG, aMsg, null); }
  
  public void debug(String aMsg, Throwable t) { log(LOG_DEBUG, aMsg, t); }
  
  public void log(int level, String aMsg, Throwable t) {
    // Debug needs sDebug, while verbose passes when either flag is set, so debug mode also shows
    // verbose output.
    if (!sDebug && (level == LOG_DEBUG)) return;
    if (!sVerbose && !sDebug && (level == LOG_VERBOSE)) return;

    // Info is printed bare; other levels get a prefix such as "WARN: name: msg".
    if (level == LOG_INFO) {
      System.err.print(aMsg);
    }
    else {
      System.err.print("" + LOG_LEVEL_STR[level] + ": "+mName+": "+aMsg);
    }
    // Each message ends with exactly one newline, after the throwable's message or on its own.
    if (t != null) {
      System.err.println(": "+t.getMessage());
      t.printStackTrace();
    }
    else {
      System.err.println();
    }
  }
}
