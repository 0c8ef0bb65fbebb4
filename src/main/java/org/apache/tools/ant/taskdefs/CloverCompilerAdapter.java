package org.apache.tools.ant.taskdefs;

import antlr.RecognitionException;
import antlr.TokenStreamException;

import com.norralio.tools.clover.Clover;
import com.norralio.tools.clover.CloverConfig;
import com.norralio.tools.clover.CloverVersionInfo;
import com.norralio.tools.clover.Contract;
import com.norralio.tools.clover.CoverageRegistry;
import com.norralio.tools.clover.Logger;
import com.norralio.tools.clover.PreProcessor;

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

import org.apache.tools.ant.BuildException;
import org.apache.tools.ant.DirectoryScanner;
import org.apache.tools.ant.Project;
import org.apache.tools.ant.taskdefs.compilers.CompilerAdapter;
import org.apache.tools.ant.taskdefs.compilers.CompilerAdapterFactory;
import org.apache.tools.ant.types.PatternSet;

/**
 * Compiler adapter that wraps the real javac adapter: setJavac copies the compile list into a temp
 * directory, instruments the copies and points javac at them, and execute compiles them and then
 * removes the temp directory.
 */
public class CloverCompilerAdapter implements CompilerAdapter
{
	/*
	 * todo: refactor to remove complicated choreography necessary because javac
	 * task is re-used by means of taskname manipulation. this involves setting
	 * up most of the environment in setJavac(). a less *ugly* way of doing this
	 * might be to delay instrumentation until execute() and avoid picking at
	 * the javac task ourselves.
	 * todo: don't instrument if 1) rebuilding and 2) source hasn't changed
	 * character encoding of source files not taken into account
	 */

	//----------------------------------------------------------- public methods

	/**
	 * sets the javac tasks that will be performed by this adapter, does
	 * HEAPS of setup/initialization stuff that must be completed before
	 * actual compilation can be performed. also tweaks the compilation list
	 * to reference the instrumented source (this relies on javac's
	 * compilelist property).
	 */
	public void setJavac(Javac aJavac) {
		Contract.pre(aJavac != null);
		CloverConfig cfg = new CloverConfig();

		mJavac = aJavac;
		mProj = mJavac.getProject();

		// Logging must be bound to the project before LOG is fetched, because every later step
		// logs through it.
		Logger.useAntLogging(mProj, mJavac);
		LOG = Logger.getInstance("");

		// Resolve the javac task name and the compiler we'll be using.
		// The javac task is temporarily renamed to "clover" while we set up.

		mJavacName = mJavac.getTaskName();
		mJavac.setTaskName("clover");
		CloverVersionInfo.logStartupMessages(LOG);
		mCompilerStr = mProj.getProperty("clover.compiler");
		if (mCompilerStr == null) {
			// Without clover.compiler, Java 1.1 and 1.2 use "classic" and later versions use
			// "modern".
			mCompilerStr = (Project.getJavaVersion() == Project.JAVA_1_1 ||
				Project.getJavaVersion() == Project.JAVA_1_2)
				? "classic"
				: "modern";
		}

		// Retrieve the initstring
		mInitStr = getRequiredProp("clover.initstring");

		// Retrieve the Factory
		mFactory = getProp("clover.dbfactory", DEFAULT_FACTORY);

		// Retrieve the flush policy
		String _flushPolicy = getProp("clover.flushpolicy", DEFAULT_FLUSH_POLICY);

		// The interval must parse as a positive integer; "0", "-5" or an unset value fall back to
		// directed flushing with a warning.
		cfg.intervalFlushing = _flushPolicy.equalsIgnoreCase(INTERVAL_FLUSH_POLICY);
		if (cfg.intervalFlushing) {
			try {
				cfg.flushInterval = Integer.parseInt(getProp("clover.flushpolicy.interval", "not set"));
				if (cfg.flushInterval <= 0)
					throw new NumberFormatException("shouldn't be negative");
			}
			catch (NumberFormatException e) {
				LOG.debug("problem parsing flush interval value: ", e);
				LOG.warn("flush policy is 'interval' but value of " +
					  "'clover.flushpolicy.interval' isn't an integer value");
				LOG.warn("switching flush policy to 'directed'.");
				cfg.intervalFlushing = false;
			}
		}

		// Retrieve the enable and preserve props
		mEnabled = Boolean.valueOf(getProp("clover.enable", DEFAULT_ENABLE)).booleanValue();
		mPreserve = Boolean.valueOf(getProp("clover.preserve", DEFAULT_PRESERVE)).booleanValue();

		// Retrieve include/exclude patterns. If either are defined we need to
		// scan the sources to add the instrumented sources to the compilelist.
		// If neither are defined we can add the instrumented sources without
		// scanning. We store the user-supplied include/exclude for later use.

		mIncludes = getProp("clover.includes", "");
		mRequireScanning = mIncludes.length() > 0;
		mExcludes = getProp("clover.excludes", DEFAULT_EXCLUDES);
		if (mExcludes.length() > 0) {
			if (!mRequireScanning)
				mIncludes = DEFAULT_INCLUDES; // use default default because we're scanning
			mRequireScanning = true;
		}
		if (mRequireScanning) {
			LOG.debug("clover.includes = " + mIncludes);
			LOG.debug("clover.excludes = " + mExcludes);
		}

		// optional base directory for the temporary instrumented source
		String _tmpdir = getProp("clover.tmpdir", "");
 
		// Create the real compiler
		Contract.assert_(mCompilerStr != null);
		// The real compiler is created even when Clover is disabled, because execute always
		// delegates to it.
		mCompiler = CompilerAdapterFactory.getCompiler(mCompilerStr, mJavac);

		// Now we perform any clover intialisation needed to instrument source

		if (mEnabled) {
			// pre-instrumentation initialisation
			if (!mErrors)
				cloverInit(_tmpdir, cfg);

			// Instrument the source to a temporary location.

			if (!mErrors) {
				// -1 means instrumentation failed and mError already holds the cause; 0 is a valid
				// count for an empty compile list.
				int numfiles = instrumentCompileList();
				if (numfiles >= 0) {
					LOG.info("Clover all over. Instrumented " + numfiles
										+ " file" + (numfiles!=1 ? "s." : "."));
				}
			}

			if (mErrors) {
				LOG.error("** Error(s) occurred and the instrumentation process can't continue.");
			}
		}
		else {
			LOG.info("** Clover is disabled. Delegating straight to the compiler.");
		}

		// Restore the javac task name and set up compilation process
		mJavac.setTaskName(mJavacName);
		// Runs after the task name is restored, so the real compiler sees the original javac task
		// name, not "clover".
		mCompiler.setJavac(mJavac);
	}

	/**
	 * Deletes depth first and stops at the first file that cannot be deleted, leaving the rest in
	 * place.
	 */
	private boolean deltree(File aFile) {
		if (aFile.isDirectory()) {
			String[] files = aFile.list();
			for (int i=0; i<files.length; i++) {
				if (!deltree(new File(aFile, files[i]))) {
					return false;
				}
			}
		}
		return aFile.delete(); // same method works for files and empty dirs
	}

	/**
	 * Errors found during setJavac are thrown only here, so a bad setup fails the build at compile
	 * time rather than while the adapter is being configured.
	 */
	public boolean execute() throws BuildException {

		// if there have been any errors during setup, bail out here.

		if (mErrors) {
			// The throw sits outside the try so the finally block never runs with a temp directory
			// that cloverInit may not have created.
			Contract.assert_(mError != null);
			throw mError;
		}

		// execute the compiler then delete the tmp files
		try {
			return mCompiler.execute();
		}
		finally {
			// Cleanup runs even when compilation throws; it is skipped when instrumentation is
			// disabled or clover.preserve is true.
			if (mEnabled && !mPreserve && !deltree(mTmpDir)) {
				LOG.warn("failed to delete tmp dir \"" + mTmpDir + "\"");
			}
		}

	}

	//---------------------------------------------------------- private methods

	/*
	 * Gets a required property, setting any error message to be
	 * reported later. The error, if set, is a fatal error, and
	 * compilation will be aborted after this object is constructed.
	 *
	 * If the property isn't set, then null is returned (and the error is
	 * recorded).
	 */
	private String getRequiredProp (String aKey) throws BuildException {
		// A missing property yields null and records a fatal error instead of throwing, so setup
		// goes on and the error surfaces in execute.
		Contract.pre (aKey != null);
		String ret = mProj.getProperty (aKey);
		if (ret == null) {
			mErrors = true;
			mError = new BuildException ("the property \"" + aKey + "\""
														+ " must be set.");
		}
		return ret;
	}

     /**
      * Return given property value or specified default value. This is a
      * non-fatal operation.
      */
	private String getProp (String aKey, String aDefault) {
		Contract.pre (aKey != null);
		String ret = mProj.getProperty (aKey);
		if (ret == null) ret = aDefault;
		return ret;
	}


	/*
	 * Does all one-time initialisation tasks.
	 */
	private void cloverInit(String aTmpStr, CloverConfig aCfg) {


		// create temp dir
		try {
			// A given clover.tmpdir must already exist; it is not created.
			if (aTmpStr.length() > 0) {
				File basedir = new File(aTmpStr);
				if (! basedir.isDirectory()) 
				{
					mErrors = true;
					mError = new BuildException("Failed to create temp directory: directory '"+basedir+"' does not exist");
					return;
				}

				// createTempFile only reserves a unique name as a file; it is deleted and
				// recreated as a directory just below.
				mTmpDir = File.createTempFile("clover", null, basedir);
			}
			else
				mTmpDir = File.createTempFile("clover", null);

			String logmsg = "Writing instrumented source to '" + mTmpDir + "'";
			if (mPreserve)
				LOG.info(logmsg);
			else
				LOG.debug(logmsg);
		}
		catch (IOException e) {
			mErrors = true;
			mError = new BuildException("Failed to create temp directory");
			return;
		}
		mTmpDir.delete();

		// A failed mkdirs is accepted if the directory already exists.
		if (!mTmpDir.mkdirs()) {
			// it isn't an error if the directory already exists
			if (!mTmpDir.isDirectory()) {
				mErrors = true;
				mError = new BuildException("Failed to create temp directory");
				return;
			}
		}

		// Create database handle
		try {
			mRegistry = Clover.getRegistry(mFactory, mInitStr);
		}
		catch (IOException e) {
			mErrors = true;
			mError = new BuildException(e);
			return;
		}
		
		mProc = new PreProcessor(mFactory, mInitStr, mRegistry, aCfg);
	}


	/*
	 * Instruments each of the files to be compiled to a separate temporary
	 * location. This first determines where each file will be placed, then
	 * instruments the contents of each file.
	 */
	private int instrumentCompileList() {
		int filesInstrumented = 0;

		// getPkgPath depends on these source directories being set before the compile list is
		// walked.
		mSrcDirs = mJavac.getSrcdir().list();
		Map origPathMap = new HashMap();

		// The compile list array is changed in place below, which is how javac ends up compiling
		// the instrumented copies instead of the originals.
		File[] instrList = mJavac.compileList;
		int numfiles = instrList.length;
		if (numfiles > 0) {
			try {
				// Same reserve-delete-mkdir pattern, giving a fresh source root inside the temp
				// directory.
				File instrDir = File.createTempFile("src", null, mTmpDir);
				instrDir.delete();
				if (! instrDir.mkdir()) {
					mErrors = true;
					mError = new BuildException("Failed to create temp directory");
					return -1;
				}

				// instrument each file in compilelist

				for (int f=0; f<numfiles; f++) {
					File instrfile = new File(instrDir, getPkgPath(instrList[f].getAbsolutePath()));

					File parent = instrfile.getParentFile();
					if (!parent.exists() && !parent.mkdirs()) {
						mErrors = true;
						mError = new BuildException("Failed to create a subdirectory for " + instrfile);
						return -1;
					}

					// With patterns, files are only copied now, and the canonical path of each
					// copy is mapped back to its source, so the registry records original paths.
					if (mRequireScanning) {
						// we're going to have to scan again, so we're only going to
						// copy the file into the temporary location.
						fileCopy(instrList[f], instrfile);
						origPathMap.put (instrfile.getCanonicalPath(), instrList[f].getCanonicalPath());
					}
					else {
						// no scanning is required so we can instrument as we scan
						// and add the instrfile to the compilelist.
						LOG.debug("processing " + instrList[f]);
						try {
							mProc.process (mRegistry.registerFile(instrList[f].getCanonicalPath()),
														 new BufferedReader(new FileReader(instrList[f])),
														 new BufferedWriter(new FileWriter(instrfile)));
							filesInstrumented++;
						}
						catch (RecognitionException e) {
							mErrors = true;
							mError = new BuildException(e);
							LOG.error(instrList[f] + ":" + e.getLine() + ":" + e.getColumn() +
								":" + e.getMessage());
							return -1;
						}
						catch (TokenStreamException e) {
							mErrors = true;
							mError = new BuildException(e);
							LOG.error("Error processing " + instrList[f]);
							LOG.error(e.getMessage());
							return -1;
						}
						catch (IOException e) {
							mErrors = true;
							mError = new BuildException(e);
							LOG.error("Error processing " + instrList[f]);
							LOG.error(e.getMessage()); 
							return -1;
						}
						
					}
					// The entry is replaced even when scanning, so files the patterns leave out
					// are still compiled from their plain copy in the temp tree.
					instrList[f] = instrfile;
				}

				// scan again; use include and exclude patterns to filter out requested files

				if (mRequireScanning) {
					LOG.debug("applying patterns");

					PatternSet ps = new PatternSet();
					ps.setIncludes(mIncludes);
					ps.setExcludes(mExcludes);

					DirectoryScanner ds = new DirectoryScanner();
					ds.setBasedir(instrDir);
					ds.setIncludes(ps.getIncludePatterns (mProj));
					ds.setExcludes(ps.getExcludePatterns (mProj));

					ds.scan();
					String[] included = ds.getIncludedFiles();
					// Each included copy is moved aside to a .tmp file and instrumented back under
					// its own name; the .tmp file is removed only on success.
					for (int i=0; i<included.length; i++) {
						File srcfile = new File(instrDir, included[i]);
						File tmpfile = new File(instrDir, included[i] + ".tmp");
						String origpath = (String)origPathMap.get (srcfile.getCanonicalPath());

						Contract.assert_(origpath != null);
						fileCopy(srcfile, tmpfile); 
						LOG.debug("processing " + origpath);
						try {
							mProc.process (mRegistry.registerFile(origpath),
														 new BufferedReader(new FileReader(tmpfile)),
														 new BufferedWriter(new FileWriter(srcfile)));
							filesInstrumented++;
							tmpfile.delete();
						}
						catch (RecognitionException e) {
							mErrors = true;
							mError = new BuildException(e);
							LOG.error(origpath + ":" + e.getLine() + ":" + e.getColumn()
								+ ":" + e.getMessage());
							return -1;
						}
						catch (TokenStreamException e) {
							mErrors = true;
							mError = new BuildException(e);
							LOG.error("Error processing " + origpath);
							LOG.error(e.getMessage());
							return -1;
						}
						catch (IOException e) {
							mErrors = true;
							mError = new BuildException(e);
							LOG.error("Error processing " + origpath);
							LOG.error(e.getMessage());
							return -1;
						}
					}
				}
			}
			catch (IOException e) {
				mErrors = true;
				mError = new BuildException(e);
				return -1;
			}
		}

		// persist the registry
		try {
			mRegistry.store();
		}
		catch (IOException e) {
			mErrors = true;
			mError = new BuildException(e);
			return -1;
		}
		return filesInstrumented;
	}

    /**
     * Copies raw bytes, so the copy keeps the source's encoding unchanged.
     */
    private void fileCopy(File src, File dest) throws IOException {
        InputStream in = new BufferedInputStream(new FileInputStream(src));
        try {
            OutputStream out = new BufferedOutputStream(new FileOutputStream(dest));
            try {
                int b = in.read();
                while (b >= 0) {
                    out.write(b);
                    b = in.read();
                }
            } finally {
                out.close();
            }
        } finally {
            in.close();
        }
    }

	private String getPkgPath(String aPath) {

		// we're looking for a source directory that is a prefix of our path.
		// the path relative to that directory is returned.

		for (int i=0; i<mSrcDirs.length; i++) {
			// The first source directory that the path lies in wins (/p/src does not take
			// /p/src2/B.java); the +1 drops the separator, so /p/src plus /p/src/a/B.java gives a/B.java.
			if (aPath.startsWith(mSrcDirs[i] + File.separator)) {
				return aPath.substring(mSrcDirs[i].length() + 1); // skip the separator
			}
		}

		Contract.assert_(false); // shouldn't happen
		return aPath;
	}

	//---------------------------------------------------------------- Variables

	private String mCompilerStr;
	private String mInitStr;
	private String mFactory;
	private String mIncludes;
	private String mExcludes;
	private boolean mPreserve;
	private boolean mEnabled;
	private boolean mRequireScanning;
	private boolean mIntervalFlushing = false;
	private int mFlushInterval = 0;
	private Javac mJavac;
	private CompilerAdapter mCompiler;
	private CoverageRegistry mRegistry;
	private PreProcessor mProc;
	private File mTmpDir;
	private Project mProj;
	private BuildException mError;
	private boolean mErrors = false;
	private String[] mSrcDirs;
	private String mJavacName;
	private static final String DEFAULT_FACTORY =
		com.norralio.tools.clover.CloverDbFactory.class.getName();
	private static final String DEFAULT_ENABLE = "true";
	private static final String DEFAULT_PRESERVE = "false";
	private static final String DEFAULT_INCLUDES = "**/*.java";
	private static final String DEFAULT_EXCLUDES = "";
	private static final String DEFAULT_FLUSH_POLICY = "directed";
	private static final String INTERVAL_FLUSH_POLICY = "interval";

	private static Logger LOG;

}
