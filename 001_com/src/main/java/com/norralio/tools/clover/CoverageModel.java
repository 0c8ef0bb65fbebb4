/*
 * Builds an in-memory coverage summary from one recorded run. Each source file's classes become
 * class-level units, which are rolled up into one unit per package, and files are grouped under
 * packages. The constructor does all the work through buildCoverageModel, filling four maps that
 * the query methods then only read. Package units serve as keys in the class and file maps, so
 * callers must pass the same package instances that getPackages returns. ExtraStats sums line,
 * file, class and method counts for project, package or file views, while the comparators order
 * units by name or by fraction of elements covered.
 */
package com.norralio.tools.clover;

import java.util.Collection;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

public class CoverageModel {

	private static final Logger LOG = Logger.getInstance(CoverageModel.class.getName());

	/**
	 * Orders units by name, with nulls first. Package units built from a package name and a class
	 * unit have no name, so when the first unit's name is null both units are compared by package
	 * instead.
	 */
	public static final Comparator LEX_COMP = new Comparator() {
		public int compare(final Object o1, final Object o2) {
			if (o1 == null && o2 == null) {
				return 0;
			}
			if (o1 == null) {
				return -1;
			}
			if (o2 == null) {
				return 1;
			}
			String n1 = ((CoverageUnit) o1).getName();
			String n2 = ((CoverageUnit) o2).getName();
			if (n1 == null) {
				n1 = ((CoverageUnit) o1).getPackage();
				n2 = ((CoverageUnit) o2).getPackage();
			}
			return n1.compareTo(n2);
		}
	};

	/**
	 * Sorts by covered fraction, lowest first; see CoverageComparator for ties and for units with
	 * no elements.
	 */
	public static final Comparator PC_ASCENDING_COMP = new CoverageComparator(1);

	/**
	 * Sorts by covered fraction, highest first.
	 */
	public static final Comparator PC_DESCENDING_COMP = new CoverageComparator(-1);

	/**
	 * Maps a package name to its package unit; it is the only map keyed by a string, and
	 * getPackages reads its values.
	 */
	private final Map mPkgCoverage = new HashMap();

	/**
	 * Maps a package unit to the set of its class units.
	 */
	private final Map mClassCoverage = new HashMap();

	/**
	 * Maps a package unit to the set of FileCoverageInfo objects whose last class lies in that
	 * package.
	 */
	private final Map mPkgFilesCoverage = new HashMap();

	/**
	 * Maps a filename to its FileCoverageInfo, filled for every file, including those with no
	 * classes.
	 */
	private final Map mFileCoverage = new HashMap();

	public CoverageModel(final CoverageBrowser.RunInfo aRun) {
		buildCoverageModel(aRun);
	}

	/**
	 * The order follows the HashMap and is not sorted; callers sort the result with the
	 * comparators above.
	 */
	public CoverageUnit[] getPackages() {
		return (CoverageUnit[]) mPkgCoverage.values().toArray(COVERAGE_UNIT_TMPL);
	}

	/**
	 * Adds up each package's stats, so packages counts one per package and files, lines, classes
	 * and methods are totals over the package files.
	 */
	public ExtraStats getOverviewStats() {
		final CoverageUnit[] pkgs = getPackages();
		final ExtraStats result = new ExtraStats("project");

		for (int i = 0; i < pkgs.length; i++) {
			result.plus(getPackageStats(pkgs[i]));
		}

		return result;
	}

	/**
	 * Looks the package up by instance, so a unit not taken from getPackages, or a package that
	 * got no file set during the build, is rejected with IllegalArgumentException.
	 */
	public ExtraStats getPackageStats(final CoverageUnit aPackage) {
		final Collection files = (Collection) mPkgFilesCoverage.get(aPackage);
		if (files == null) {
			throw new IllegalArgumentException("invalid package name: " + aPackage.getName());
		}
		final ExtraStats result = new ExtraStats("package");
		for (final Iterator i = files.iterator(); i.hasNext();) {
			result.plus((FileCoverageInfo) i.next());
		}

		return result;
	}

	/**
	 * Each call builds a new file-typed ExtraStats whose files and packages counts stay zero.
	 */
	public ExtraStats getFileStats(final FileCoverageInfo aFile) {
		return new ExtraStats(aFile);
	}

	public FileCoverageInfo[] getPkgFilesCoverage(final CoverageUnit aPackage) {
		final Collection files = (Collection) mPkgFilesCoverage.get(aPackage);
		if (files == null) {
			throw new IllegalArgumentException("invalid package name: " + aPackage.getName());
		}

		return (FileCoverageInfo[]) files.toArray(FILE_COVERAGE_TMPL);
	}

	/**
	 * Names must match FileCoverageInfo.getFilename exactly; an unknown name throws rather than
	 * returning null.
	 */
	public FileCoverageInfo getFileCoverage(final String aName) {
		final FileCoverageInfo finfo = (FileCoverageInfo) mFileCoverage.get(aName);
		if (finfo == null) {
			throw new IllegalArgumentException("invalid filename: " + aName);
		}

		return finfo;
	}

	public CoverageUnit[] getClasses(final CoverageUnit aPackage) {
		final Collection classes = (Collection) mClassCoverage.get(aPackage);
		if (classes == null) {
			throw new IllegalArgumentException("invalid package name: " + aPackage.getName());
		}

		return (CoverageUnit[]) classes.toArray(COVERAGE_UNIT_TMPL);
	}

	/**
	 * For each file, every class becomes a unit that is added to its file, to its package unit
	 * (created on first sight or summed into) and to that package's class set; after the class
	 * loop the file joins the file set of the package of its last class.
	 */
	private void buildCoverageModel(final CoverageBrowser.RunInfo aRun) {
		final int numFiles = aRun.getNumFiles();
		LOG.debug("Num src files = " + numFiles);

		for (int i = 0; i < numFiles; i++) {
			final CoverageBrowser.FileInfo finfo = aRun.getFileInfo(i);
			LOG.debug("Processing file " + i + ":" + finfo);

			final FileCoverageInfo fileCoverage = new FileCoverageInfo(finfo);
			mFileCoverage.put(fileCoverage.getFilename(), fileCoverage);

			// The current pkgCoverage for this finfo.
			CoverageUnit pkgCoverage = null;

			final int numClasses = finfo.getNumClasses();
			for (int j = 0; j < numClasses; j++) {
				final CoverageBrowser.ClassInfo cinfo = finfo.getClassInfo(j);

				final CoverageUnit classCoverage = new CoverageUnit(finfo.getFilename(), cinfo);

				String pname = cinfo.getPackage();

				// A class with an empty package name is filed under default-pkg; the unit already
				// copied the empty name from cinfo, so it is reset here to keep the class and its
				// package key in agreement.
				if (pname.length() == 0) {
					pname = "default-pkg";
					classCoverage.setPackage(pname);
				}

				fileCoverage.addClassCoverage(classCoverage);

				// pkgCoverage is overwritten for each class, so after the loop it refers to the
				// package of the last class in the file.
				pkgCoverage = (CoverageUnit) mPkgCoverage.get(pname);
				if (pkgCoverage == null) {
					// The first class seen seeds the new package unit's totals; later classes are
					// added through plus, which recomputes the fractions.
					pkgCoverage = new CoverageUnit(pname, classCoverage);
					mPkgCoverage.put(pname, pkgCoverage);
				} else {
					pkgCoverage.plus(classCoverage);
				}

				Set classSet = (Set) mClassCoverage.get(pkgCoverage);
				if (classSet == null) {
					classSet = new HashSet();
					mClassCoverage.put(pkgCoverage, classSet);
				}
				classSet.add(classCoverage);
			}

			// A file with zero classes leaves pkgCoverage null, so it stays reachable by filename
			// but belongs to no package.
			if (pkgCoverage != null) {
				Set fileSet = (Set) mPkgFilesCoverage.get(pkgCoverage);
				if (fileSet == null) {
					fileSet = new HashSet();
					mPkgFilesCoverage.put(pkgCoverage, fileSet);
				}
				fileSet.add(fileCoverage);
			} else {
				LOG.warn("ignoring empty source file: " + finfo.getFilename());
			}
		}
	}

	/**
	 * Size counters for a project, package or file. plus(FileCoverageInfo) builds a package total
	 * one file at a time, and plus(ExtraStats) builds a project total one package at a time.
	 */
	public static class ExtraStats {
		private int loc = 0;

		private int ncloc = 0;

		private int packages = 0;

		private int files = 0;

		private int classes = 0;

		private int methods = 0;

		// one of: {project|package|file}
		private String mType;

		public ExtraStats(final String aType) {
			mType = aType;
		}

		public ExtraStats(final FileCoverageInfo aInfo) {
			mType = "file";
			loc = aInfo.getLineCount();
			ncloc = aInfo.getNCLineCount();
			classes = aInfo.getNumClasses();
			methods = aInfo.getNumMethods();
		}

		/**
		 * Counts one more file; for example, files with 100 and 50 lines give loc 150 and files 2.
		 */
		public void plus(final FileCoverageInfo aInfo) {
			++files;
			loc += aInfo.getLineCount();
			ncloc += aInfo.getNCLineCount();
			classes += aInfo.getNumClasses();
			methods += aInfo.getNumMethods();
		}

		/**
		 * Counts the argument as one package and adds its file count, so a project built from
		 * packages of 3 and 2 files reports 2 packages and 5 files.
		 */
		public void plus(final ExtraStats aPkg) {
			++packages;
			loc += aPkg.getLOC();
			ncloc += aPkg.getNCLOC();
			files += aPkg.getNumFiles();
			classes += aPkg.getNumClasses();
			methods += aPkg.getNumMethods();
		}

		public String getType() {
			return mType;
		}

		public int getLOC() {
			return loc;
		}

		public int getNCLOC() {
			return ncloc;
		}

		public int getNumPackages() {
			return packages;
		}

		public int getNumFiles() {
			return files;
		}

		public int getNumClasses() {
			return classes;
		}

		public int getNumMethods() {
			return methods;
		}
	}

	/**
	 * Coverage totals for one class or one package. Each total counts elements, each uncovered
	 * count is the subset never hit, and the covered counts are the difference between the two.
	 */
	public static class CoverageUnit {
		private int mTotalMethods = 0;

		private int mTotalStmts = 0;

		private int mTotalConds = 0;

		private int mMethodsUncovered = 0;

		private int mStmtsUncovered = 0;

		private int mCondsUncovered = 0;

		/**
		 * Covered fractions run from 0 to 1, not 0 to 100; -1 means there is nothing to measure
		 * yet, as for a package unit made by the name-only constructor.
		 */
		private float mPcMethodsCovered = -1;

		private float mPcStmtsCovered = -1;

		private float mPcCondsCovered = -1;

		private float mPcElementsCovered = -1;

		private String mPkg;

		private String mName;

		private String mFile;

		private boolean mIsClass;

		// only used if a class
		private int mStartLine = -1;

		public CoverageUnit(final String aName) {
			// applicable only to packages
			mName = aName;
			mIsClass = false;
		}

		/**
		 * Starts from zero totals and adds the first class unit; mName stays null, which is why
		 * LEX_COMP falls back to the package.
		 */
		public CoverageUnit(final String aPkg, final CoverageUnit aUnit) {
			// applicable only to packages
			mPkg = aPkg;
			mIsClass = false;

			plus(aUnit);
		}

		public CoverageUnit(final String aFile, final CoverageBrowser.ClassInfo aClass) {
			// applicable only to classes
			mFile = aFile;
			mPkg = aClass.getPackage();
			mName = aClass.getClassname();

			mTotalMethods = aClass.getNumMethods();
			mTotalStmts = aClass.getNumStatements();
			// a conditional counts as 2 logical elements - (true, false)
			mTotalConds = aClass.getNumConditionals() * 2;

			// Uncovered conditionals are counted per branch, matching the doubled total above:
			// three conditionals give 6 elements, and one that was never true adds 1 to the
			// uncovered count.
			mMethodsUncovered = getNumUncoveredMethods(aClass);
			mStmtsUncovered = getNumUncoveredStatements(aClass);
			mCondsUncovered = getNumUncoveredConditionals(aClass);
			mIsClass = true;
			mStartLine = aClass.getStartLine();

			calcPercentages();
		}

		/**
		 * Sums raw counts rather than fractions, so a package's fraction is weighted by size, then
		 * recalculates all four fractions.
		 */
		public void plus(final CoverageUnit aUnit) {
			mTotalMethods += aUnit.getTotalMethods();
			mTotalStmts += aUnit.getTotalStmts();
			mTotalConds += aUnit.getTotalConds();
			mMethodsUncovered += aUnit.getMethodsUncovered();
			mStmtsUncovered += aUnit.getStmtsUncovered();
			mCondsUncovered += aUnit.getCondsUncovered();

			calcPercentages();
		}

		public float getPcMethodsCovered() {
			return mPcMethodsCovered;
		}

		public float getPcStmtsCovered() {
			return mPcStmtsCovered;
		}

		public float getPcCondsCovered() {
			return mPcCondsCovered;
		}

		public float getPcElementsCovered() {
			return mPcElementsCovered;
		}

		public String getPackage() {
			return mPkg;
		}

		public void setPackage(final String aPkg) {
			mPkg = aPkg;
		}

		public String getContainingFile() {
			// will be null for packages
			return mFile;
		}

		public String getName() {
			return mName;
		}

		public boolean isClass() {
			return mIsClass;
		}

		public String toString() {
			return (isClass() ? mName : mPkg) + " (" + getPcElementsCovered() + " )";
		}

		/**
		 * True when the unit has no methods, statements or conditional branches, which is the same
		 * case in which every fraction is -1.
		 */
		public boolean isEmpty() {
			return 0 == getTotalElements();
		}

		public int getTotalMethods() {
			return mTotalMethods;
		}

		public int getTotalStmts() {
			return mTotalStmts;
		}

		public int getTotalConds() {
			return mTotalConds;
		}

		public int getTotalElements() {
			return (getTotalMethods() + getTotalStmts() + getTotalConds());
		}

		public int getElementsUncovered() {
			return getMethodsUncovered() + getStmtsUncovered() + getCondsUncovered();
		}

		public int getMethodsUncovered() {
			return mMethodsUncovered;
		}

		public int getStmtsUncovered() {
			return mStmtsUncovered;
		}

		public int getCondsUncovered() {
			return mCondsUncovered;
		}

		public int getElementsCovered() {
			return (getMethodsCovered() + getStmtsCovered() + getCondsCovered());
		}

		public int getMethodsCovered() {
			return (mTotalMethods - mMethodsUncovered);
		}

		public int getStmtsCovered() {
			return (mTotalStmts - mStmtsUncovered);
		}

		public int getCondsCovered() {
			return (mTotalConds - mCondsUncovered);
		}

		public int getStartLine() {
			return mStartLine;
		}

		/**
		 * For example, 4 methods with 1 uncovered, 10 statements with 2 uncovered and 6 branches
		 * with 3 uncovered give 0.75, 0.8, 0.5 and 14/20 = 0.7 overall.
		 */
		private void calcPercentages() {
			mPcMethodsCovered = calcPc(mTotalMethods - mMethodsUncovered, mTotalMethods);
			mPcStmtsCovered = calcPc(mTotalStmts - mStmtsUncovered, mTotalStmts);
			mPcCondsCovered = calcPc(mTotalConds - mCondsUncovered, mTotalConds);
			mPcElementsCovered = calcPc(mTotalMethods + mTotalStmts + mTotalConds - (mMethodsUncovered + mStmtsUncovered
					+ mCondsUncovered), mTotalMethods + mTotalStmts + mTotalConds);
		}

		private float calcPc(final int aNum, final int aDen) {
			// A zero denominator yields -1 instead of dividing by zero.
			return (aDen == 0) ? -1.0f : ((float) aNum) / aDen;
		}

		private int getNumUncoveredMethods(final CoverageBrowser.ClassInfo aInfo) {
			final int total = aInfo.getNumMethods();
			int result = 0;

			for (int i = 0; i < total; i++) {
				// A method counts as uncovered only if its entry count is zero; any positive count
				// covers it.
				if (aInfo.getMethodEntryCount(i) == 0) {
					++result;
				}
			}
			return result;
		}

		private int getNumUncoveredConditionals(final CoverageBrowser.ClassInfo aInfo) {
			final int total = aInfo.getNumConditionals();
			int result = 0;

			for (int i = 0; i < total; i++) {
				// Each side of a conditional is checked separately, so one conditional can add 0,
				// 1 or 2 uncovered elements.
				if (aInfo.getConditionalTrueCount(i) == 0) {
					++result;
				}
				if (aInfo.getConditionalFalseCount(i) == 0) {
					++result;
				}
			}
			return result;
		}

		private int getNumUncoveredStatements(final CoverageBrowser.ClassInfo aInfo) {
			final int total = aInfo.getNumStatements();
			int result = 0;

			for (int i = 0; i < total; i++) {
				if (aInfo.getStatementHitCount(i) == 0) {
					++result;
				}
			}
			return result;
		}

	}

	/**
	 * Zero-length arrays passed to toArray so that the result has the right element type.
	 */
	public static final CoverageUnit[] COVERAGE_UNIT_TMPL = new CoverageUnit[0];

	private static final FileCoverageInfo[] FILE_COVERAGE_TMPL = new FileCoverageInfo[0];

	/**
	 * A direction of 1 sorts by covered fraction ascending and -1 descending; equal fractions,
	 * including two empty units, fall back to LEX_COMP.
	 */
	static class CoverageComparator implements Comparator {
		private int mDir;

		public CoverageComparator(final int dir) {
			mDir = dir;
		}

		public int compare(final Object o1, final Object o2) {
			if (o1 == null && o2 == null) {
				return 0;
			}
			if (o1 == null) {
				return -1;
			}
			if (o2 == null) {
				return 1;
			}

			final float s1 = ((CoverageUnit) o1).getPcElementsCovered();
			final float s2 = ((CoverageUnit) o2).getPcElementsCovered();

			if (s1 == s2) {
				return LEX_COMP.compare(o1, o2);
			}

			// -1 marks a unit with no elements; such units sort to one end
			// of the list depending on the sort direction.
			if (s1 == -1) {
				return mDir;
			}
			if (s2 == -1) {
				return -mDir;
			}

			// Returning mDir for the larger fraction puts it later when ascending and earlier when
			// descending.
			if (s1 > s2) {
				return mDir;
			} else {
				return -mDir;
			}
		}
	}

}
