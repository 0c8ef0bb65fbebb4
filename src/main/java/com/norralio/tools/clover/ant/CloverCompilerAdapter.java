package com.norralio.tools.clover.ant;

import com.norralio.tools.clover.AntLog;
import com.norralio.tools.clover.Assertions;
import com.norralio.tools.clover.ConsoleLog;
import com.norralio.tools.clover.InstrumentationException;
import com.norralio.tools.clover.SourceInstrumenter;

import java.util.Arrays;
import java.util.HashSet;

import org.apache.tools.ant.BuildException;
import org.apache.tools.ant.DirectoryScanner;
import org.apache.tools.ant.Project;
import org.apache.tools.ant.taskdefs.Javac;
import org.apache.tools.ant.taskdefs.compilers.CompilerAdapter;
import org.apache.tools.ant.taskdefs.compilers.CompilerAdapterFactory;
import org.apache.tools.ant.types.Path;
import org.apache.tools.ant.types.PatternSet;

/**
 * Compiler adapter that instruments the sources with Clover and then delegates the
 * compilation to the underlying compiler implementation.
 */
public class CloverCompilerAdapter implements CompilerAdapter {

	private String compilerName;
	private boolean enabled;
	private boolean hasUseClassPatterns = false;
	private boolean hasPatterns = false;
	private boolean hasAnyPatterns = false;
	private Javac javac;
	private CompilerAdapter delegate;
	private Project project;
	private ConsoleLog logger;
	private InstrumentationException instrumentationError;
	private PatternSet instrumentFiles;
	private PatternSet useClassFiles;
	private String savedCompilerSetting;
	private SourceInstrumenter instrumenter;
	private CompilerVersionFiddler versionFiddler = new CompilerVersionFiddler();

	private static final String TRUE_VALUE = "true";
	private static final String FALSE_VALUE = "false";
	private static final String FLUSH_POLICY_DIRECTED = "directed";
	private static final String FLUSH_POLICY_INTERVAL = "interval";

	/**
	 * Each call overwrites savedCompilerSetting, so every enable must be followed by
	 * restoreCompiler before the next enable. Otherwise "clover" would be saved as the original
	 * setting and restored later.
	 */
	private void enableCloverCompiler() {
		this.savedCompilerSetting = this.javac.getTaskName();
		this.javac.setTaskName("clover");
	}

	private void restoreCompiler() {
		this.javac.setTaskName(savedCompilerSetting);
	}

	public void setJavac(Javac javac) {
		Assertions.requirePrecondition(javac != null);
		this.javac = javac;
		this.project = javac.getProject();
		ConsoleLog.setInstance(new AntLog(project, javac));
		this.logger = ConsoleLog.getInstance();
		enableCloverCompiler();
		this.instrumenter = new SourceInstrumenter();
		String sourceVersion = this.javac.getSource();
		instrumenter.setRecordMethods(
						sourceVersion != null &&
						(sourceVersion.equals("1.4") || sourceVersion.equals("1.5")));

		// decide which compiler to use
		this.compilerName = project.getProperty("clover.compiler");
		// A forked compile always uses extJavac, whatever clover.compiler says. Fork is checked
		// before the null default below, so the JVM-version choice never applies when forked.
		if (javac.isForkedJavac()) {
			logger.info("Fork is set to true and will be respected (ignore any warnings from Ant).");
			if (compilerName != null && !"extJavac".equals(compilerName)) {
				logger.warn("Ignoring clover.compiler setting because fork is true. Using 'extJavac' compiler.");
			}
			compilerName = "extJavac";
		}
		if (compilerName == null) {
			if (Project.getJavaVersion() == "1.1" ||
							Project.getJavaVersion() == "1.2") {
				compilerName = "classic";
			}
			else {
				compilerName = "modern";
			}
		}

		// set up flush policy
		boolean useIntervalFlush =
						getPropertyOrDefault("clover.flushpolicy",
						FLUSH_POLICY_DIRECTED).equalsIgnoreCase(FLUSH_POLICY_INTERVAL);
		int flushInterval = 0;
		if (useIntervalFlush) {
			try {
				// When the property is absent, "not set" is parsed and throws. Zero and negative
				// values are turned into the same exception. All three cases fall back to
				// 'directed' with an interval of 0.
				flushInterval = Integer.parseInt(
								getPropertyOrDefault("clover.flushpolicy.interval", "not set"));
				if (flushInterval <= 0) {
					throw new NumberFormatException("shouldn't be negative");
				}
			}
			catch (NumberFormatException e) {
				logger.info("problem parsing flush interval value: ", e);
				logger.warn("Flush policy is 'interval' but value of 'clover.flushpolicy.interval' isn't a positive integer value");
				logger.warn("Switching flush policy to 'directed'.");
				useIntervalFlush = false;
			}
		}
		instrumenter.setFlushing(useIntervalFlush, flushInterval);

		// find config properties - start with Clover switches
		this.enabled = Project.toBoolean(
						getPropertyOrDefault("clover.enable", TRUE_VALUE));
		instrumenter.setVerbose(Project.toBoolean(
						getPropertyOrDefault("clover.preserve", FALSE_VALUE)));

		// with pattern matching, respect useclass includes, includes, excludes
		String useclassIncludes = getPropertyOrDefault("clover.useclass.includes", "");
		// An empty property counts the same as an absent one.
		this.hasUseClassPatterns = useclassIncludes.length() > 0;

		String includesPatterns = getPropertyOrDefault("clover.includes", "");
		this.hasPatterns = includesPatterns.length() > 0;
		String excludesPatterns = getPropertyOrDefault("clover.excludes", "");
		// Either includes or excludes turns on filtering of the instrumented files. "|=" keeps a
		// true value from the includes check.
		this.hasPatterns |= excludesPatterns.length() > 0;

		this.instrumentFiles = new PatternSet();
		this.useClassFiles = new PatternSet();

		if (this.hasPatterns) {
			instrumentFiles.setIncludes(includesPatterns);
			instrumentFiles.setExcludes(excludesPatterns);
		}

		if (this.hasUseClassPatterns) {
			useClassFiles.setIncludes(useclassIncludes);
		}

		// include/exclude can also be specified via PatternSet element;
		// nested fileset elements take precedence over "static" patterns
		// defined using properties
		Object filesObj = project.getReferences().get("clover.files");
		// A value of any other type under this key is ignored without a warning.
		if (filesObj != null) {
			if (filesObj instanceof PatternSet) {
				if (this.hasPatterns) {
					logger.warn(
									"Sub-element <files> of <clover-setup> overrides clover.includes/excludes properties.");
				}
				instrumentFiles = (PatternSet) filesObj;
				this.hasPatterns = true;
			}
		}

		// same, for useclass files
		filesObj = project.getReferences().get("clover.useclass.files");
		if (filesObj != null) {
			if (filesObj instanceof PatternSet) {
				if (this.hasUseClassPatterns) {
					logger.warn(
									"Sub-element <useclass> of <clover-setup> overrides clover.useclass.includes/excludes properties.");
				}
				useClassFiles = (PatternSet) filesObj;
				this.hasUseClassPatterns = true;
			}
		}

		this.hasAnyPatterns = this.hasPatterns || this.hasUseClassPatterns;

		String tmpDir = getPropertyOrDefault("clover.tmpdir", "");

		Assertions.requirePrecondition(compilerName != null);
		logger.info("using underlying compiler '" + compilerName + "'");

		// Create the delegate compiler implementation
		this.delegate = CompilerAdapterFactory.getCompiler(compilerName, javac);

		logger.info("underlying compiler instance is " + delegate.getClass().getName());

		String antHome = project.getProperty("ant.home");
		// clover.jar is added even when Clover is disabled, but only if ant.home is set.
		if (antHome != null) {
			// always add ant.home/lib/clover.jar to the classpath
			Path cloverLib =
							new Path(project,
							antHome + "/lib/clover.jar");
			javac.setClasspath(cloverLib);
		}

		// When disabled, nothing is instrumented, but the delegate below still compiles.
		if (enabled) {
			try {
				// initialize the instrumenter
				String initString = getRequiredProperty("clover.initstring");
				this.instrumenter.initTempDirs(initString, tmpDir);
				this.instrumenter.setEncoding(javac.getEncoding());

				String[] sources = javac.getSrcdir().list();
				instrumenter.instrumentFiles(
								sources, javac.getFileList(), !hasAnyPatterns);

				HashSet includedUseClassPaths = new HashSet();
				// This stays null when no patterns exist, so reinstrumentFiles is skipped.
				// instrumentFiles above got the full list and true as its last argument in that
				// case.
				String[] includedSourcePaths = null;
				if (this.hasAnyPatterns) {
					logger.info("applying patterns");
					// applying pattern matching to include only a subset
					// of the sources in the instrumentation run
					DirectoryScanner filter = new DirectoryScanner();
					// set context for file/classpath determination
					filter.setBasedir(instrumenter.getOutputDir());
					// copy include/exclude patterns from config
					filter.setIncludes(instrumentFiles.getIncludePatterns(project));
					filter.setExcludes(instrumentFiles.getExcludePatterns(project));
					// apply patterns to source file list
					filter.scan();

					if (this.hasUseClassPatterns) {
						// same for useclass patterns
						DirectoryScanner useClassFilter = new DirectoryScanner();
						useClassFilter.setBasedir(instrumenter.getOutputDir());
						useClassFilter.setIncludes(useClassFiles.getIncludePatterns(project));
						useClassFilter.scan();
						// Useclass selection takes includes only. Without useclass patterns this
						// set stays empty.
						includedUseClassPaths = new HashSet(Arrays.asList(useClassFilter.getIncludedFiles()));
					}

					// log which files were excluded
					String[] excluded = filter.getExcludedFiles();
					if (excluded.length > 0) {
						logger.verbose("The following files have been excluded:");
						for (int i = 0; i < excluded.length; i++) {
							logger.verbose(excluded[i]);
						}
					}
					else {
						logger.verbose("No files have been excluded.");
					}

					includedSourcePaths = filter.getIncludedFiles();
				}

				if (includedSourcePaths != null) {
					instrumenter.reinstrumentFiles(includedSourcePaths,
							includedUseClassPaths);
				}

				int instrCount = instrumenter.flushSession();
				if (instrCount >= 0) {
					logger.info("Clover all over."+
							" Instrumented " + instrCount +
                            (instrCount != 1?" files.":" file."));
				}
			} catch (InstrumentationException e) {
				// The error is kept rather than thrown, so compile still runs the delegate.
				// execute() then reports it as a BuildException before delegating.
				this.instrumentationError = e;
				logger.error(this.instrumentationError.getMessage());
				logger.error(
								"** Error(s) occurred and the instrumentation process can't continue.");
			}
		}
		else {
			logger.info("** Clover is disabled. " +
							"Delegating straight to the compiler.");
		}

		// The version override brackets only the delegate call. restoreVersion clears the saved
		// value, so a second restore does nothing.
		versionFiddler.applyVersionOverride();

		delegate.setJavac(javac);

		versionFiddler.restoreVersion();

		restoreCompiler();
	}

	public boolean execute() throws BuildException {
		enableCloverCompiler();
		// The cause is unwrapped when present, so the build shows the underlying failure rather
		// than the InstrumentationException wrapper.
		if (this.instrumentationError != null) {
			Throwable reportedException = this.instrumentationError;
			if (this.instrumentationError.getNestedException() != null) {
				reportedException = this.instrumentationError.getNestedException();
			}
			restoreCompiler();
			throw new BuildException(reportedException);
		}
		else {
			try {
				logger.info("delegating to compiler impl: " +
								delegate.getClass().getName());
				// The task's own compiler setting is back in place only while the delegate
				// runs. The finally block below sets "clover" again so that cleanUp() runs under
				// it, then restores the setting.
				restoreCompiler();
				versionFiddler.applyVersionOverride();
				boolean succeeded = delegate.execute();
				versionFiddler.restoreVersion();
				return succeeded;
			}
			finally {
				enableCloverCompiler();
				// finish clean up
				if (enabled && instrumenter != null) {
					instrumenter.cleanUp();
				}
				restoreCompiler();
			}
		}
	}

	private String getRequiredProperty(String name)
					throws InstrumentationException {
		Assertions.requirePrecondition(name != null);
		String prop = project.getProperty(name);
		if (prop == null) {
			throw new InstrumentationException("the property \"" + name +
							"\" must be set.");
		}
		return prop;
	}

	private String getPropertyOrDefault(String name, String defaultValue) {
		Assertions.requirePrecondition(name != null);
		String value = project.getProperty(name);
		if (value == null) value = defaultValue;
		return value;
	}

	/**
	 * Temporarily sets the javac task's compiler version to the underlying compiler name
	 * and restores the previous value afterwards.
	 * <p/>
	 * Older versions of ant don't support compiler versions; in that case the
	 * resulting NoSuchMethodError is ignored.
	 */
	class CompilerVersionFiddler {
		private String savedVersion;

		CompilerVersionFiddler() {
			this.savedVersion = null;
		}

		void applyVersionOverride() {
			try {
				// If the getter throws, savedVersion keeps its old value, normally null, and
				// restoreVersion writes nothing.
				savedVersion = javac.getCompilerVersion();
				javac.setCompiler(compilerName);
			}
			catch (NoSuchMethodError ex) {
				// silently ignore
			}
		}

		void restoreVersion() {
			// A null previous version is not written back.
			if (savedVersion != null) {
				try {
					javac.setCompiler(savedVersion);
				}
				catch (NoSuchMethodError es) {
					// silently ignore
				}
			}
			savedVersion = null;
		}
	}
}
