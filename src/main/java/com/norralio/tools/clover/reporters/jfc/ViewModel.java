/*
 * Turns one coverage run into Swing models: a tree of package and class nodes for the viewer, and
 * a three-row table of method, statement and conditional figures. The constructor builds a
 * CoverageModel from the run and immediately builds the tree. getClassTree rebuilds the tree only
 * when the requested layout differs from the current one, so repeated calls with the same flag
 * return the same root. In the flat layout each package is a direct child of the root; in the
 * fragmented layout package names are split on dots, and shared prefixes merge into one node whose
 * unit accumulates the figures of the packages below it. getCoverageInfoTableModel must be called
 * before setCoverageInfoNode, which writes into the model it stored.
 */
package com.norralio.tools.clover.reporters.jfc;

import com.norralio.tools.clover.CoverageBrowser;
import com.norralio.tools.clover.CoverageModel;
import com.norralio.tools.clover.FileCoverageInfo;
import com.norralio.tools.clover.reporters.util.Formatting;

import java.util.StringTokenizer;

import javax.swing.table.AbstractTableModel;
import javax.swing.tree.DefaultMutableTreeNode;
import javax.swing.tree.TreeNode;

/**
 * This class provides the various information that is required by the
 * <code>Viewer</code> objects through consolidation of information harvesting from
 * <code>CoverageBrowser</code> objects.
 */
public class ViewModel {
    private final CoverageBrowser.RunInfo mRun;
    private final CoverageModel mModel;
    /**
     * Root of the class tree, replaced as a whole by each createTree call.
     */
    private DefaultMutableTreeNode mTree;
    /**
     * Stays null until getCoverageInfoTableModel is first called.
     */
    private CoverageInfoTableModel mCoverageInfoModel;
    /**
     * Layout that mTree was last built with; getClassTree compares requests against it.
     */
    private boolean mFragmented;



    public ViewModel(CoverageBrowser.RunInfo aRun, boolean aFrag) {
        mRun            = aRun;
        mModel          = new CoverageModel(mRun);
        mFragmented     = aFrag;

        createTree();
    }

    /**
     * Delegates to CoverageModel, looking the file up by the name the viewer passes in.
     */
    public FileCoverageInfo getFileCoverage(String aName) {
        return mModel.getFileCoverage(aName);
    }

    /**
     * Returns the node that the package's classes should be added under: the new package node in
     * the flat layout, or the deepest fragment node in the fragmented one.
     */
    private DefaultMutableTreeNode addPackageToTree(CoverageModel.CoverageUnit aUnit) {
        if (mFragmented) {
            DefaultMutableTreeNode node = mTree;

            // add the package to the tree fragment by fragment

            StringTokenizer st = new StringTokenizer(aUnit.getPackage(), ".");
            // Each dot-separated fragment descends one level. For packages "a.b" then "a.c", the
            // first creates a and b; the second finds a, adds a.c's figures into a's unit, then
            // creates c under a.
            while (st.hasMoreTokens()) {
                boolean found = false;
                String frag = st.nextToken();

                int kidcount = node.getChildCount();
                for (int i = 0; i < kidcount; i++) {
                    DefaultMutableTreeNode kid = (DefaultMutableTreeNode) node.getChildAt(i);
                    NodeWrapper wrapper = (NodeWrapper) kid.getUserObject();
                    if (frag.equals(wrapper.getID())) {
                        found = true;
                        // Merging here is how a shared fragment node comes to show totals for
                        // every package beneath it.
                        wrapper.getUnit().plus(aUnit);
                        node = kid;
                        break;
                    }
                }

                if (!found) {
                    // An unmatched fragment gets a new node and the walk continues beneath it, so
                    // any remaining fragments of this package are also created fresh.
                    DefaultMutableTreeNode kid = new DefaultMutableTreeNode(new NodeWrapper(new CoverageModel.CoverageUnit(frag, aUnit)));
                    node.add(kid);
                    node = kid;
                }
            }
            return node;
        } else {
            // The flat layout adds one node per package directly under the root, without searching
            // or merging.
            DefaultMutableTreeNode pkgNode = new DefaultMutableTreeNode(new NodeWrapper(aUnit));
            mTree.add(pkgNode);
            return pkgNode;
        }
    }

    public static class NodeWrapper {
        private CoverageModel.CoverageUnit mUnit;
        private String mId;


        public NodeWrapper(CoverageModel.CoverageUnit aUnit) {
            mUnit = aUnit;
            // Classes are identified by their name and package units by their package string; this
            // ID is what fragment matching compares against.
            mId   = mUnit.isClass() ? mUnit.getName() : mUnit.getPackage();
        }

        public CoverageModel.CoverageUnit getUnit() {
            return mUnit;
        }

        /**
         * Classes have an ID that is the class name
         * Packages have an ID that is the package name, or the name of this level of fragment
         */
        public String getID() { return mId; }

        /**
         * Return the class name / package name / package fragment
         */
        public String toString() {
            // Builds the label JTree displays: the ID followed by the formatted element coverage
            // percentage in parentheses.
            return new StringBuffer()
                .append(mId)
                .append(" (")
                .append(Formatting.getPercentStr(mUnit.getPcElementsCovered()))
                .append(")")
                .toString();
        }
    }

    // create the top-level of the tree
    private void createTree() {
        // The root holds a plain String rather than a NodeWrapper, so the viewer's selection
        // listener treats it as a non-coverage node.
        mTree = new DefaultMutableTreeNode("project");

        // add packages
        CoverageModel.CoverageUnit pkgs[] = mModel.getPackages();
        // Classes are attached under whatever node addPackageToTree returns, which in the
        // fragmented layout is the node for the package's last fragment.
        for (int i=0; i < pkgs.length; i++) {
            DefaultMutableTreeNode pkgNode = addPackageToTree(pkgs[i]);
            CoverageModel.CoverageUnit classes[] = mModel.getClasses(pkgs[i]);
            for (int j = 0; j < classes.length; j++) {
                pkgNode.add(new DefaultMutableTreeNode(new NodeWrapper(classes[j])));
            }
        }

    }

    /**
     * Return the root of the class tree to be used in the viewer.
     * Change state to fragged or unfragged.
     */
    public TreeNode getClassTree(boolean frag) {
        // A rebuild produces a new root object, which is why the viewer wraps the result in a
        // fresh DefaultTreeModel after switching layouts.
        if (frag != mFragmented) {
            mFragmented = frag;
            createTree();
        }

        return mTree;
    }

    /**
     * Passes the index straight to the run without checking it.
     */
    public CoverageBrowser.FileInfo getFileInfo(int aFileIndex) {
        return mRun.getFileInfo(aFileIndex);
    }


    /**
     * This class is used to model a bar chart.
     */
    class PercentBar {
    }

    /**
     * Model to use for statistics table.
     */
    static class CoverageInfoTableModel extends AbstractTableModel {
        /**
         * Column indices follow the order of mColumnNames: label, covered count, total and
         * percentage.
         */
        private final int DESC_COL    = 0;
        private final int UNCOVERED_COL = 1;
        private final int TOTAL_COL     = 2;
        private final int PERCENT_COL   = 3;

        private final int METHODS_ROW = 0;
        private final int STMTS_ROW   = 1;
        private final int CONDS_ROW   = 2;

        /**
         * Placeholder text shown for negative counts, and in every count cell before any node has
         * been set.
         */
        private final String NO_VAL = " - ";

        private String mMethodsCovered;
        private String mStmtsCovered;
        private String mCondsCovered;

        private String mMethodsTotal;
        private String mStmtsTotal;
        private String mCondsTotal;

        private Float mPcStmts;
        private Float mPcMethods;
        private Float mPcConds;



        public CoverageInfoTableModel() {
            this(null);
        }

        public CoverageInfoTableModel(CoverageModel.CoverageUnit aNode) {
            if (aNode != null) {
                setNode(aNode);
            } else {


                mMethodsCovered = NO_VAL;
                mStmtsCovered   = NO_VAL;
                mCondsCovered   = NO_VAL;

                mMethodsTotal = NO_VAL;
                mStmtsTotal   = NO_VAL;
                mCondsTotal   = NO_VAL;

                // A percentage of -1 marks that no node has been chosen yet.
                mPcStmts = new Float(-1);
                mPcMethods = new Float(-1);
                mPcConds = new Float(-1);
            }
        }

        /**
         * Counts are converted to strings once, here, rather than on every cell read, and
         * fireTableDataChanged makes any attached table redraw all its cells.
         */
        public void setNode(CoverageModel.CoverageUnit aNode) {
            mMethodsCovered = getStrRep(aNode.getMethodsCovered());
            mStmtsCovered   = getStrRep(aNode.getStmtsCovered());
            mCondsCovered   = getStrRep(aNode.getCondsCovered());

            mMethodsTotal = getStrRep(aNode.getTotalMethods());
            mStmtsTotal   = getStrRep(aNode.getTotalStmts());
            mCondsTotal   = getStrRep(aNode.getTotalConds());

            mPcMethods = new Float(aNode.getPcMethodsCovered());
            mPcStmts = new Float(aNode.getPcStmtsCovered());
            mPcConds = new Float(aNode.getPcCondsCovered());

            fireTableDataChanged();
        }

        private String getStrRep(int val) {
            // For example, 12 becomes "12" and -1 becomes " - ".
            return val < 0 ? NO_VAL : "" + val;
        }

        final String[] mColumnNames = new String [] {"","Covered","Total","%"};

        public int getRowCount()    { return 3; }
        public int getColumnCount() { return 4; }

        public String getColumnName(int col) { return mColumnNames[col]; }

        /**
         * The percent column is shown as a bar chart, the count columns as numbers.
         */
        public Class getColumnClass(int column) {
            // Reporting PercentBar for the percent column lets a table select a renderer
            // registered for that type, while the count columns report Number.
            if (column == PERCENT_COL) {
                // bar chart
                return PercentBar.class;
            } else if (column == UNCOVERED_COL || column == TOTAL_COL) {
                // numbers
                return Number.class;
            } else {
                return super.getColumnClass(column);
            }
        }

        /**
         * The row selects the measure (methods, statements or conditionals), and the column
         * selects its label, covered count, total or percentage.
         */
        public Object getValueAt(int row, int column) {
            switch (row) {
                case METHODS_ROW:
                    switch (column) {
                        case DESC_COL:
                            return "Methods";
                        case UNCOVERED_COL:
                            return mMethodsCovered;
                        case TOTAL_COL:
                            return mMethodsTotal;
                        case PERCENT_COL:
                            return mPcMethods;
                    }
                case STMTS_ROW:
                    switch (column) {
                        case DESC_COL:
                            return "Statements";
                        case UNCOVERED_COL:
                            return mStmtsCovered;
                        case TOTAL_COL:
                            return mStmtsTotal;
                        case PERCENT_COL:
                            return mPcStmts;
                    }
                case CONDS_ROW:
                    switch (column) {
                        case DESC_COL:
                            return "Conditionals";
                        case UNCOVERED_COL:
                            return mCondsCovered;
                        case TOTAL_COL:
                            return mCondsTotal;
                        case PERCENT_COL:
                            return mPcConds;
                    }

            }

            // Returned for a row index outside 0 to 2.
            return "xx";
        }
    }



    /**
     * Each call creates and stores a new model, so setCoverageInfoNode only updates the model
     * returned most recently.
     */
    public CoverageInfoTableModel getCoverageInfoTableModel() {
        mCoverageInfoModel = new CoverageInfoTableModel();
        return mCoverageInfoModel;
    }

    public void setCoverageInfoNode(CoverageModel.CoverageUnit aNode) {
        mCoverageInfoModel.setNode(aNode);
    }

}
