/*
 * Builds, from one coverage run, a Swing tree of package and class nodes and a three-row table
 * model that summarises one selected node. The constructor walks every class of every file in the
 * run and counts its uncovered methods, statements and branch outcomes. It adds those counts to
 * each node on the class's dotted path, so a package node holds the sums of everything below it.
 * PkgNode keeps these counters and derives truncated percentages as they are added.
 * getCoverageInfoTableModel creates the table model, and setCoverageInfoNode then refills it from
 * whichever PkgNode is passed in.
 */
package com.norralio.tools.clover.reporters.jfc;

import com.norralio.tools.clover.CoverageBrowser;

import java.util.StringTokenizer;

import javax.swing.table.AbstractTableModel;
import javax.swing.tree.DefaultMutableTreeNode;
import javax.swing.tree.TreeNode;

/**
 * Represents the model of the data for one run.
 */
public class RunModel {
	private final CoverageBrowser.RunInfo mRun;
	/**
	 * Root of the class tree. Its user object is a label string, while every node below it holds a
	 * PkgNode.
	 */
	private DefaultMutableTreeNode mTree;
	/**
	 * Set only by getCoverageInfoTableModel. setCoverageInfoNode updates the most recently created
	 * model.
	 */
	private CoverageInfoTableModel mCoverageInfoModel;

	/**
	 * Counters for one tree node, either a package segment or a class, summed over all classes
	 * added beneath it. Each percentage is -1 until its total is positive, and it is recomputed
	 * only when the matching total is added. Callers therefore add the uncovered count before the
	 * total, as addClassToTree does.
	 */
	static class PkgNode {
		private boolean mIsClass;
		private String mPkg;
		private String mPkgFragment;
		private int    mFileIndex;
		private int    mClassIndex;
		private String mContainingFile;
		private int    mStartLine;
		private int    mStmtsUncovered = 0;
		private int    mStmtsTotal = 0;
		private int    mPercentStmtsCovered = -1;
		private int    mMethodsUncovered = 0;
		private int    mMethodsTotal = 0;
		private int    mPercentMethodsCovered = -1;
		private int    mConditionalsTotal = 0;
		private int    mConditionalsUncovered = 0;
		private int    mPercentConditionalsCovered = -1;
		private int    mPercentElementsCovered = -1;

		public PkgNode(boolean aIsClass, String aPkg,
				String aPkgFragment, int aFileIndex, int aClassIndex,
				int aStartLine, String aContainingFile) {
			mIsClass = aIsClass;
			mPkg = aPkg;
			mPkgFragment = aPkgFragment;
			mContainingFile = aContainingFile;
			mStartLine = aStartLine;

			mFileIndex = aFileIndex;
			mClassIndex = aClassIndex;
		}

		public boolean isClass() {return mIsClass;}

		public String getPkg() {return mPkg;}
		public String getPkgFragment() {return mPkgFragment;}
		public String getFilename() {return mContainingFile;}
		public int getFileIndex() {return mFileIndex;}
		public int getClassIndex() {return mClassIndex;}

		public int getStartLine() {return mStartLine;}

		/**
		 * Label shown in the tree, for example "Foo (70%)", or "Foo ( - )" while the node counts
		 * no elements.
		 */
		public String toString() {
			return "" + mPkgFragment +
				((mPercentElementsCovered >= 0) ?
				 (" (" + mPercentElementsCovered + "%)") : " ( - )");
		}

		public int getUncoveredStatements() {return mStmtsUncovered;}
		public int getTotalStatements() {return mStmtsTotal;}
		public void addUncoveredStatements(int aVal) {mStmtsUncovered += aVal;calcSummary();}
		public void addTotalStatements(int aVal) {
			mStmtsTotal += aVal;
			if (mStmtsTotal > 0) {
				// Integer division truncates: 3 statements with 1 uncovered give 200/3 = 66.
				mPercentStmtsCovered = (100*(mStmtsTotal - mStmtsUncovered))/mStmtsTotal;
			}
			else {
				mPercentStmtsCovered = -1;
			}
			calcSummary();
		}
		public int getPercentCoveredStmts() {return mPercentStmtsCovered;}

		public int getUncoveredMethods() {return mMethodsUncovered;}
		public int getTotalMethods() {return mMethodsTotal;}
		public void addUncoveredMethods(int aVal) {mMethodsUncovered += aVal;calcSummary();}
		public void addTotalMethods(int aVal) {
			mMethodsTotal += aVal;
			if (mMethodsTotal > 0) {
				mPercentMethodsCovered = (100*(mMethodsTotal - mMethodsUncovered))/mMethodsTotal;
			}
			else {
				mPercentMethodsCovered = -1;
			}
			calcSummary();
		}
		public int getPercentCoveredMethods() {return mPercentMethodsCovered;}

		public int getUncoveredConditionals() {return mConditionalsUncovered;}
		public int getTotalConditionals() {return mConditionalsTotal;}
		public int getPercentCoveredConditionals() {return mPercentConditionalsCovered;}
		public void addUncoveredConditionals(int aVal) {mConditionalsUncovered += aVal;calcSummary();}
		public void addTotalConditionals(int aVal) {
			mConditionalsTotal += aVal;
			if (mConditionalsTotal > 0) {
				mPercentConditionalsCovered = (100*(mConditionalsTotal - mConditionalsUncovered))/mConditionalsTotal;
			}
			else {
				mPercentConditionalsCovered = -1;
			}
			calcSummary();
		}

		/**
		 * Combines all three kinds into the single percentage used by the label. Example: 10
		 * statements with 2 uncovered, 4 methods with 1 uncovered and 6 branch outcomes with 3
		 * uncovered give 100*(20-6)/20 = 70.
		 */
		private void calcSummary() {
			int total = mConditionalsTotal + mStmtsTotal + mMethodsTotal;
			if (total > 0) {
				int uncovered = mConditionalsUncovered + mStmtsUncovered + mMethodsUncovered;
				mPercentElementsCovered = (100 * (total - uncovered))/total;
			}
			else {
				mPercentElementsCovered = -1;
			}
		}
	}

	public RunModel(CoverageBrowser.RunInfo aRun) {
		mRun = aRun;
		mTree = new DefaultMutableTreeNode("classes");
		createClassTree();
	}

	/**
	 * Visits files and their classes in index order and passes the indices i and j, so each node
	 * can lead back to its FileInfo and ClassInfo.
	 */
	private void createClassTree() {
		int numFiles = mRun.getNumFiles();
		for (int i = 0; i < numFiles; i++) {
			CoverageBrowser.FileInfo finfo = mRun.getFileInfo(i);
			String fname = finfo.getFilename();
			int numClasses = finfo.getNumClasses();
			for (int j = 0; j < numClasses; j++) {
				CoverageBrowser.ClassInfo cinfo = finfo.getClassInfo(j);
				String pname = cinfo.getPackage();
				String cname = cinfo.getClassname();
				int totalmethods = cinfo.getNumMethods();
				int uncoveredmethods = getNumUncoveredMethods(cinfo);
				int totalstatements = cinfo.getNumStatements();
				int uncoveredstatements = getNumUncoveredStatements(cinfo);
				// Each conditional counts twice, once for its true outcome and once for its false
				// outcome, matching how getNumUncoveredConditionals counts.
				int totalconditionals =  2 * cinfo.getNumConditionals();
				int uncoveredconditionals = getNumUncoveredConditionals(cinfo);
				int startline = cinfo.getStartLine();
				addClassToTree(pname, cname, fname, i, j,
						startline,
						uncoveredmethods, totalmethods,
						uncoveredstatements, totalstatements,
						uncoveredconditionals, totalconditionals);
			}

		}
	}

	private int getNumUncoveredMethods(CoverageBrowser.ClassInfo aInfo) {
		int total = aInfo.getNumMethods();
		int result = 0;
		for (int i = 0; i < total; i++) {
			if (aInfo.getMethodEntryCount(i) == 0) {
				result++;
			}
		}
		return result;
	}

	/**
	 * Counts missing branch outcomes, so a conditional with both counts zero adds 2. Example:
	 * three conditionals, one never false and one with both counts zero, give 1 + 2 = 3 uncovered
	 * out of 6.
	 */
	private int getNumUncoveredConditionals(CoverageBrowser.ClassInfo aInfo) {
		int total = aInfo.getNumConditionals();
		int result = 0;
		for (int i = 0; i < total; i++) {
			if (aInfo.getConditionalTrueCount(i) == 0) result++;
			if (aInfo.getConditionalFalseCount(i) == 0) result++;
		}
		return result;
	}

	private int getNumUncoveredStatements(CoverageBrowser.ClassInfo aInfo) {
		int total = aInfo.getNumStatements();
		int result = 0;
		for (int i = 0; i < total; i++) {
			if (aInfo.getStatementHitCount(i) == 0) result++;
		}
		return result;
	}


	/**
	 * Adds one class's counts to every node on its dotted path and creates any missing nodes.
	 * Example: class Foo in package a.b walks the tokens a, b and Foo. mPkg becomes "a.", "a.b."
	 * and "a.b.Foo" on the three nodes, and all three receive the counts.
	 */
	private void addClassToTree(String aPkg, String aClass,
			String aFilename, int aFileIndex, int aClassIndex,
			int startline,
			int uncoveredMeths, int totalMeths,
			int uncoveredStmts, int totalStmts,
			int uncoveredConds, int totalConds) {
		// In the default package the name stays bare, so lastIndexOf returns -1 and classname is
		// the whole name.
		if (aPkg.length() > 0) {
			aClass = aPkg + "." + aClass;
		}

		String classname = aClass.substring(aClass.lastIndexOf(".")+1);
		String pkg = "";

		StringTokenizer st = new StringTokenizer(aClass, ".");

		// Walk to correct place in tree, creating pkg/class nodes along the
		// way, if necessary.
		DefaultMutableTreeNode node = mTree;
		while (st.hasMoreTokens()) {
			boolean foundident = false;
			String ident = st.nextToken();
			boolean classnode = classname.equals(ident);
			pkg = pkg + ident + (st.hasMoreTokens() ? "." : "");
			// look for node with this name .. if not found, create it
			int kidcount = node.getChildCount();
			int i = 0;
			while (i < kidcount) {
				DefaultMutableTreeNode kid = (DefaultMutableTreeNode)node.getChildAt(i);
				PkgNode pkgNode = (PkgNode)kid.getUserObject();
				String id = pkgNode.getPkgFragment();
				// Children are matched by segment text alone, so a second class in the same
				// package reuses the package node and adds its counts to it.
				if (id.equals(ident)) {
					node = kid;
					foundident = true;
					// The uncovered count goes in before the total, so the percentages recomputed
					// in the addTotal methods see both values.
					pkgNode.addUncoveredMethods(uncoveredMeths);
					pkgNode.addTotalMethods(totalMeths);
					pkgNode.addUncoveredStatements(uncoveredStmts);
					pkgNode.addTotalStatements(totalStmts);
					pkgNode.addUncoveredConditionals(uncoveredConds);
					pkgNode.addTotalConditionals(totalConds);
					break;
				}
				i++;
			}
			if (!foundident) {
				// A new node keeps the file index, class index, start line and filename of the
				// class that creates it. Later classes passing through do not change these, so a
				// package node points at its first class.
				PkgNode pkgNode = new PkgNode(classnode, pkg, ident, aFileIndex, aClassIndex, startline, aFilename);
				pkgNode.addUncoveredMethods(uncoveredMeths);
				pkgNode.addTotalMethods(totalMeths);
				pkgNode.addUncoveredStatements(uncoveredStmts);
				pkgNode.addTotalStatements(totalStmts);
				pkgNode.addUncoveredConditionals(uncoveredConds);
				pkgNode.addTotalConditionals(totalConds);
				DefaultMutableTreeNode kid = new DefaultMutableTreeNode(pkgNode);
				node.add(kid);
				node = kid;
			}
		}
	}

	public TreeNode getClassTree() {
		return mTree;
	}

	public CoverageBrowser.FileInfo getFileInfo(int aFileIndex) {
		return mRun.getFileInfo(aFileIndex);
	}

	/**
	 * Column class of the `percent covered' column.
	 */
	class PercentBar {
	}

	/**
	 * Three rows (methods, statements, conditionals) by four columns (label, covered count, total,
	 * percent) for one PkgNode. Counts are stored as strings so that negative values show as " -
	 * ". Percentages are stored as Integers, with -1 standing for none.
	 */
	static class CoverageInfoTableModel extends AbstractTableModel {
		private final int DESC_COL = 0;
		private final int UNCOVERED_COL = 1;
		private final int TOTAL_COL = 2;
		private final int PERCENT_COL = 3;

		private final int METHODS_ROW = 0;
		private final int STMTS_ROW = 1;
		private final int CONDS_ROW = 2;

		private final String NO_VAL = " - ";

		private String mMethodsCovered;
		private String mStmtsCovered;
		private String mCondsCovered;
		private String mMethodsTotal;
		private String mStmtsTotal;
		private String mCondsTotal;

		private Integer mPcStmts;
		private Integer mPcMethods;
		private Integer mPcConds;

                final String[] mColumnNames = new String[] {
                  "", "Covered", "Total", "%" 
                };
              
                private final RunModel runModel;

		public CoverageInfoTableModel(RunModel runModel) {
                  this(runModel,null);
                }
		/**
		 * With a null node, every cell shows the empty marker until setNode is called.
		 */
		public CoverageInfoTableModel(RunModel runModel, PkgNode aNode) {
					super();
                  		this.runModel = runModel;

				if (aNode != null) {
					setNode(aNode);
				}
				else {
					mMethodsCovered = NO_VAL;
					mStmtsCovered = NO_VAL;
					mCondsCovered = NO_VAL;
					mMethodsTotal = NO_VAL;
					mStmtsTotal = NO_VAL;
					mCondsTotal = NO_VAL;

					mPcStmts = new Integer(-1);
					mPcMethods = new Integer(-1);
					mPcConds = new Integer(-1);
				}
			}

		/**
		 * Covered counts are derived as total minus uncovered. The full data-change event makes
		 * any attached table redraw every cell.
		 */
		public void setNode(PkgNode aNode) {
			mMethodsCovered = getStrRep(aNode.getTotalMethods() -
					aNode.getUncoveredMethods());
			mStmtsCovered = getStrRep(aNode.getTotalStatements() -
					aNode.getUncoveredStatements());
			mCondsCovered = getStrRep(aNode.getTotalConditionals() -
					aNode.getUncoveredConditionals());
			mMethodsTotal = getStrRep(aNode.getTotalMethods());
			mStmtsTotal = getStrRep(aNode.getTotalStatements());
			mCondsTotal = getStrRep(aNode.getTotalConditionals());

			mPcMethods = new Integer(aNode.getPercentCoveredMethods());
			mPcStmts = new Integer(aNode.getPercentCoveredStmts());
			mPcConds = new Integer(aNode.getPercentCoveredConditionals());
			fireTableDataChanged();
		}

		private String getStrRep(int val) {
			if (val < 0) {
				return NO_VAL;
			}
			else {
				return "" + val;
			}
		}

		public int getRowCount() {
			return 3;
		}
		public int getColumnCount() {
			return 4;
		}
		public String getColumnName(int col) {
			return mColumnNames[col];
		}

		/**
		 * JTable picks a default renderer by column class, so the percent column gets whatever is
		 * registered for PercentBar, and the count columns are declared numeric.
		 */
		public Class getColumnClass(int column) {
			if (column == PERCENT_COL) return PercentBar.class;
			else if (column == UNCOVERED_COL || column == TOTAL_COL) return Number.class;
			return super.getColumnClass(column);
		}

		/**
		 * Any row or column outside the 3x4 range falls through to "xx".
		 */
		public Object getValueAt(int row, int column) {
			switch (row) {
			   case METHODS_ROW:
				switch (column) {
					case DESC_COL:      return "Methods";
					case UNCOVERED_COL: return mMethodsCovered;
					case TOTAL_COL:     return mMethodsTotal;
					case PERCENT_COL:   return mPcMethods;
				}
				return "xx";
			  case STMTS_ROW:
				switch (column) {
					case DESC_COL:      return "Statements";
					case UNCOVERED_COL: return mStmtsCovered;
					case TOTAL_COL:     return mStmtsTotal;
					case PERCENT_COL:   return mPcStmts;
				}
				return "xx";
			   case CONDS_ROW:
				switch (column) {
					case DESC_COL:      return "Conditionals";
					case UNCOVERED_COL: return mCondsCovered;
					case TOTAL_COL:     return mCondsTotal;
					case PERCENT_COL:   return mPcConds;
				}
				return "xx";
			}

			return "xx";
		}
	}

	/**
	 * Each call creates a fresh model and replaces the stored one, so only the last returned model
	 * follows setCoverageInfoNode.
	 */
	public CoverageInfoTableModel getCoverageInfoTableModel() {
		mCoverageInfoModel = new CoverageInfoTableModel(this);
		return mCoverageInfoModel;
	}

	/**
	 * getCoverageInfoTableModel must have been called first, because until then the stored model
	 * is null.
	 */
	public void setCoverageInfoNode(PkgNode aNode) {
                mCoverageInfoModel.setNode(aNode);
	}
}
