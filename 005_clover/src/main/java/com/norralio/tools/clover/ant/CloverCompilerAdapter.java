package com.norralio.tools.clover.ant;

import com.norralio.tools.clover.CommandLineReportOptions;
import com.norralio.tools.clover.CoverageRegistry;
import com.norralio.tools.clover.Preconditions;
import com.norralio.tools.clover.ReportException;

import java.util.Arrays;
import java.util.HashSet;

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
	private AntProject antProject;
	private CompilerAdapter delegate;
	private PropertyHelper properties;
	private CoverageRegistry logger;
	private ReportException instrumentationError;
	private FileSelection instrumentFiles;
	private FileSelection useClassFiles;
	private String savedCompilerSetting;
	private CommandLineReportOptions instrumenter;
	private CompilerVersionFiddler versionFiddler = new CompilerVersionFiddler();

	private static final String TRUE_VALUE = "true";
	private static final String FALSE_VALUE = "false";
	private static final String FLUSH_POLICY_DIRECTED = "directed";
	private static final String FLUSH_POLICY_INTERVAL = "interval";

	public void flush() {
		if (delegate != null) {
			delegate.flush();
		}
	}

	/**
	 * Each call overwrites savedCompilerSetting, so every enable must be followed by
	 * restoreCompiler before the next enable. Otherwise "clover" would be saved as the original
	 * setting and restored later.
	 */
	private void enableCloverCompiler() {
		this.savedCompilerSetting = this.antProject.getCompiler();
		this.antProject.setCompiler("clover");
	}

	private void restoreCompiler() {
		this.antProject.setCompiler(savedCompilerSetting);
	}

	public void compile(AntProject project) {
		Preconditions.checkArgument(project != null);
		this.antProject = project;
		this.properties = antProject.getPropertyHelper();
		CoverageRegistry.register(new CoverageInitializer(properties, antProject));
		this.logger = CoverageRegistry.getInstance();
		enableCloverCompiler();
		this.instrumenter = new CommandLineReportOptions();
		String sourceVersion = this.antProject.getSourceVersion();
		instrumenter.setJava14(
						sourceVersion != null &&
						(sourceVersion.equals("1.4") || sourceVersion.equals("1.5")));

		// decide which compiler to use
		this.compilerName = properties.getProperty("clover.compiler");
		// A forked compile always uses extJavac, whatever clover.compiler says. Fork is checked
		// before the null default below, so the JVM-version choice never applies when forked.
		if (antProject.isForked()) {
			logger.info("Fork is set to true and will be respected (ignore any warnings from Ant).");
			if (compilerName != null && !"extJavac".equals(compilerName)) {
				logger.warn("Ignoring clover.compiler setting because fork is true. Using 'extJavac' compiler.");
			}
			compilerName = "extJavac";
		}
		if (compilerName == null) {
			if (PropertyHelper.getJavaVersion() == "1.1" ||
							PropertyHelper.getJavaVersion() == "1.2") {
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
		instrumenter.setFlushPolicy(useIntervalFlush, flushInterval);

		// find config properties - start with Clover switches
		this.enabled = PropertyHelper.parseBoolean(
						getPropertyOrDefault("clover.enable", TRUE_VALUE));
		instrumenter.setPreserve(PropertyHelper.parseBoolean(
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

		this.instrumentFiles = new FileSelection();
		this.useClassFiles = new FileSelection();

		if (this.hasPatterns) {
			instrumentFiles.setIncludes(includesPatterns);
			instrumentFiles.setExcludes(excludesPatterns);
		}

		if (this.hasUseClassPatterns) {
			useClassFiles.setIncludes(useclassIncludes);
		}

		// include/exclude can also be specified via FileSelection element;
		// nested fileset elements take precedence over "static" patterns
		// defined using properties
		Object filesObj = properties.getProperties().get("clover.files");
		// A value of any other type under this key is ignored without a warning.
		if (filesObj != null) {
			if (filesObj instanceof FileSelection) {
				if (this.hasPatterns) {
					logger.warn(
									"Sub-element <files> of <clover-setup> overrides clover.includes/excludes properties.");
				}
				instrumentFiles = (FileSelection) filesObj;
				this.hasPatterns = true;
			}
		}

		// same, for useclass files
		filesObj = properties.getProperties().get("clover.useclass.files");
		if (filesObj != null) {
			if (filesObj instanceof FileSelection) {
				if (this.hasUseClassPatterns) {
					logger.warn(
									"Sub-element <useclass> of <clover-setup> overrides clover.useclass.includes/excludes properties.");
				}
				useClassFiles = (FileSelection) filesObj;
				this.hasUseClassPatterns = true;
			}
		}

		this.hasAnyPatterns = this.hasPatterns || this.hasUseClassPatterns;

		String tmpDir = getPropertyOrDefault("clover.tmpdir", "");

		Preconditions.checkState(compilerName != null);
		logger.info("using underlying compiler '" + compilerName + "'");

		// Create the delegate compiler implementation
		this.delegate = CompilerFactory.create(compilerName, antProject);

		logger.info("underlying compiler instance is " + delegate.getClass().getName());

		String antHome = properties.getProperty("ant.home");
		// clover.jar is added even when Clover is disabled, but only if ant.home is set.
		if (antHome != null) {
			// always add ant.home/lib/clover.jar to the classpath
			CloverLibraryPath cloverLib =
							new CloverLibraryPath(properties,
							antHome + "/lib/clover.jar");
			antProject.addClasspathEntry(cloverLib);
		}

		// When disabled, nothing is instrumented, but the delegate below still compiles.
		if (enabled) {
			try {
				// initialize the instrumenter
				String initString = getRequiredProperty("clover.initstring");
				this.instrumenter.initialize(initString, tmpDir);
				this.instrumenter.setOutputDir(antProject.getOutputDirectory());

				String[] sources = antProject.getFileScanner().getSourceFiles();
				instrumenter.prepareSources(
								sources, antProject.baseDirectory, !hasAnyPatterns);

				HashSet includedUseClassPaths = new HashSet();
				// This stays null when no patterns exist, so instrumentSources is skipped.
				// prepareSources above got the full list and true as its last argument in that
				// case.
				String[] includedSourcePaths = null;
				if (this.hasAnyPatterns) {
					logger.info("applying patterns");
					// applying pattern matching to include only a subset
					// of the sources in the instrumentation run
					PatternFilter filter = new PatternFilter();
					// set context for file/classpath determination
					filter.setContext(instrumenter.getInstrumentation());
					// copy include/exclude patterns from config
					filter.setIncludes(instrumentFiles.getIncludedFiles(properties));
					filter.setExcludes(instrumentFiles.getExcludedFiles(properties));
					// apply patterns to source file list
					filter.apply();

					if (this.hasUseClassPatterns) {
						// same for useclass patterns
						PatternFilter uc_filter = new PatternFilter();
						uc_filter.setContext(instrumenter.getInstrumentation());
						uc_filter.setIncludes(useClassFiles.getIncludedFiles(properties));
						uc_filter.apply();
						// Useclass selection takes includes only. Without useclass patterns this
						// set stays empty.
						includedUseClassPaths = new HashSet(Arrays.asList(uc_filter.getIncludedFiles()));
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
					instrumenter.instrumentSources(includedSourcePaths,
							includedUseClassPaths);
				}

				int instrCount = instrumenter.getInstrumentedCount();
				if (instrCount >= 0) {
					logger.notice("Clover all over."+
							" Instrumented " + instrCount +
                            (instrCount != 1?" files.":" file."));
				}
			} catch (ReportException e) {
				// The error is kept rather than thrown, so compile still runs the delegate.
				// execute() then reports it as a CompilationException before delegating.
				this.instrumentationError = e;
				logger.error(this.instrumentationError.getMessage());
				logger.error(
								"** Error(s) occurred and the instrumentation process can't continue.");
			}
		}
		else {
			logger.notice("** Clover is disabled. " +
							"Delegating straight to the compiler.");
		}

		// The version override brackets only the delegate call. restoreVersion clears the saved
		// value, so a second restore does nothing.
		versionFiddler.applyVersionOverride();

		delegate.compile(antProject);

		versionFiddler.restoreVersion();

		restoreCompiler();
	}

	public boolean execute() throws CompilationException {
		enableCloverCompiler();
		// The cause is unwrapped when present, so the build shows the underlying failure rather
		// than the ReportException wrapper.
		if (this.instrumentationError != null) {
			Throwable reportedException = this.instrumentationError;
			if (this.instrumentationError.getCause() != null) {
				reportedException = this.instrumentationError.getCause();
			}
			throw new CompilationException(reportedException);
		}
		else {
			try {
				logger.info("delegating to compiler impl: " +
								delegate.getClass().getName());
				// The project's own compiler setting is back in place only while the delegate
				// runs. The finally block below sets "clover" again so that finish() runs under
				// it, then restores the setting.
				restoreCompiler();
				versionFiddler.applyVersionOverride();
				boolean b = delegate.execute();
				versionFiddler.restoreVersion();
				return b;
			}
			finally {
				enableCloverCompiler();
				// finish clean up
				if (enabled && instrumenter != null) {
					instrumenter.finish();
				}
				restoreCompiler();
			}
		}
	}

	private String getRequiredProperty(String name)
					throws ReportException {
		Preconditions.checkArgument(name != null);
		String prop = properties.getProperty(name);
		if (prop == null) {
			throw new ReportException("the property \"" + name +
							"\" must be set.");
		}
		return prop;
	}

	private String getPropertyOrDefault(String name, String defaultValue) {
		Preconditions.checkArgument(name != null);
		String value = properties.getProperty(name);
		if (value == null) value = defaultValue;
		return value;
	}

	/**
	 * Temporarily sets the project's compiler version to the underlying compiler name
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
				savedVersion = antProject.getCompilerVersion();
				antProject.setCompilerVersion(compilerName);
			}
			catch (NoSuchMethodError ex) {
				// silently ignore
			}
		}

		void restoreVersion() {
			// A null previous version is not written back.
			if (savedVersion != null) {
				try {
					antProject.setCompilerVersion(savedVersion);
				}
				catch (NoSuchMethodError es) {
					// silently ignore
				}
			}
			savedVersion = null;
		}
	}
}
