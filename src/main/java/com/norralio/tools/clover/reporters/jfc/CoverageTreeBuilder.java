package com.norralio.tools.clover.reporters.jfc;

import com.norralio.tools.clover.CoverageData;

import java.util.StringTokenizer;

import javax.swing.table.AbstractTableModel;
import javax.swing.tree.DefaultMutableTreeNode;
import javax.swing.tree.TreeNode;

/**
 * Builds a tree of package and class nodes from coverage run data.
 */
public class CoverageTreeBuilder {

    private final CoverageData.RunInfo runInfo;

    private DefaultMutableTreeNode rootNode;

    private CoverageInfoTableModel tableModel;

    /**
     * Loaded by name on first use in getColumnClass and cached here, shared by every builder since
     * the fields are static.
     */
    static Class percentBarClass;
    static Class numberClass;

    /**
     * Creates new CoverageTreeBuilder
     *
     * @param runInfo the coverage run data to build the tree from.
     */
    public CoverageTreeBuilder(CoverageData.RunInfo runInfo) {
        this.runInfo = runInfo;

        // Must exist before buildTree runs, because every class path is attached beneath it. The
        // root holds a plain String rather than a PkgNode, and nothing reads it as one.
        rootNode = new DefaultMutableTreeNode("classes");

        buildTree();
    }

    /**
     * Scans the list of ClassInfo objects and adds them to the tree.  The ClassInfo objects
     * are given the fully qualified class name (i.e <package>.<classname>)
     */
    private void buildTree() {
        // The loop indexes i and j become each node's file and class indexes, so a node can be
        // traced back to its FileInfo and ClassInfo.
        int srcCount = runInfo.getFileCount();

        for (int i = 0; i < srcCount; i++) {
            CoverageData.FileInfo finfo = runInfo.getFileInfo(i);
            String sourceFile = finfo.getSourceFile();

            int classCount = finfo.getClassCount();

            for (int j = 0; j < classCount; j++) {
                CoverageData.ClassInfo classInfo = finfo.getClassInfo(j);
                String pkg = classInfo.getPackage();
                String className = classInfo.getName();

                int methods = classInfo.getMethodCount();
                int uncoveredMethods = countUncoveredMethods(classInfo);
                int statements = classInfo.getStatementCount();
                int uncoveredStatements = countUncoveredStatements(classInfo);
                // each conditional has two branches
                int conditionals = classInfo.getConditionalCount() * 2;
                // True and false sides are counted separately, so this figure is in the same
                // branch units as the doubled total above. Example: 3 conditionals give a total of
                // 6, and one never true plus one never false gives 2 uncovered.
                int uncoveredConditionals = countUncoveredBranches(classInfo);

                addClassNode(pkg, className, sourceFile, i, j, classInfo.getDataIndex(), uncoveredMethods,
                        methods, uncoveredStatements, statements, uncoveredConditionals, conditionals);
            }
        }
    }

    /**
     * Counts methods with zero hits, over indexes 0 to getMethodCount - 1.
     */
    private int countUncoveredMethods(CoverageData.ClassInfo info) {
        int count = info.getMethodCount();
        int ret = 0;
        for (int i = 0; i < count; i++) {
            if (info.getMethodHits(i) == 0) {
                ret++;
            }
        }

        return ret;
    }

    /**
     * A conditional adds up to 2: one if its true side never ran and one if its false side never
     * ran.
     */
    private int countUncoveredBranches(CoverageData.ClassInfo info) {
        int count = info.getConditionalCount();
        int ret = 0;

        for (int i = 0; i < count; i++) {
            if (info.getTrueHits(i) == 0) {
                ret++;
            }
            if (info.getFalseHits(i) == 0) {
                ret++;
            }
        }

        return ret;
    }


    private int countUncoveredStatements(CoverageData.ClassInfo info) {
        int count = info.getStatementCount();
        int ret = 0;
        for (int i = 0; i < count; i++) {
            if (info.getStatementHits(i) == 0) {
                ret++;
            }
        }

        return ret;
    }

    /**
     * Walks the dotted name one segment at a time, reusing a child with a matching name or
     * creating one. This class's counts are added to every node on the way, so each package node
     * sums all classes below it. Example: com.foo.Bar reuses or creates nodes with paths "com.",
     * "com.foo." and "com.foo.Bar".
     */
    private void addClassNode(String pkg, String name, String sourceFile, int fileIndex, int classIndex, int dataIndex, int uncoveredMethods,
                              int totalMethods, int uncoveredStatements, int totalStatements, int uncoveredConditionals, int totalConditionals) {
        // A class in the default package has an empty package name and hangs directly off the
        // root.
        if (pkg.length() > 0) {
            name = pkg + "." + name;
        }

        // With no dot in the name, lastIndexOf gives -1 and the whole name is kept.
        String classStr = name.substring(name.lastIndexOf(".") + 1);
        String path = "";
        StringTokenizer tok = new StringTokenizer(name, ".");
        DefaultMutableTreeNode parent = rootNode;

        while (tok.hasMoreTokens()) {
            boolean found = false;
            String segment = tok.nextToken();
            boolean isLeaf = classStr.equals(segment);
            path = path + segment + (tok.hasMoreTokens() ? "." : "");
            int childCount = parent.getChildCount();


            for (int i = 0; i < childCount; i++) {
                DefaultMutableTreeNode child = (DefaultMutableTreeNode) parent.getChildAt(i);
                // Every node below the root is created with a PkgNode, so this cast holds for all
                // children.
                PkgNode pkgNode = (PkgNode) child.getUserObject();
                String childName = pkgNode.getName();

                if (childName.equals(segment)) {
                    parent = child;
                    found = true;

                    pkgNode.addUncoveredMethods(uncoveredMethods); // added before the total, which computes the percentage
                    pkgNode.addTotalMethods(totalMethods);

                    pkgNode.addUncoveredStatements(uncoveredStatements);
                    pkgNode.addTotalStatements(totalStatements);

                    pkgNode.addUncoveredConditionals(uncoveredConditionals);
                    pkgNode.addTotalConditionals(totalConditionals);
                    break;
                }
            }

            if (!found) {
                // A new package node takes the indexes and source file of the first class that
                // reaches it. On a leaf they belong to that class itself.
                PkgNode node = new PkgNode(isLeaf, path, segment, fileIndex, classIndex, dataIndex, sourceFile);
                // Uncovered counts go in before totals here too, so the percentages use both.
                node.addUncoveredMethods(uncoveredMethods);
                node.addTotalMethods(totalMethods);

                node.addUncoveredStatements(uncoveredStatements);
                node.addTotalStatements(totalStatements);

                node.addUncoveredConditionals(uncoveredConditionals);
                node.addTotalConditionals(totalConditionals);
                DefaultMutableTreeNode newNode = new DefaultMutableTreeNode(node);
                parent.add(newNode);
                parent = newNode;
            }
        }
    }

    /**
     * Gets the root node of the tree model.
     *
     * @return The root node of the tree model.
     */
    public TreeNode getRoot() {
        return rootNode;
    }

    /**
     * Get a FileInfo for viewing.
     *
     * @param index the index of the file info to get from the runinfo object.
     * @return the FileInfo object.
     */
    public CoverageData.FileInfo getFileInfo(int index) {
        return runInfo.getFileInfo(index);
    }

    /**
     * Replaces any earlier model, and showNode updates only the latest one.
     */
    public CoverageInfoTableModel createTableModel() {
        tableModel = new CoverageInfoTableModel();
        return tableModel;
    }

    /**
     * Updates the table data for the given node.
     */
    public void showNode(PkgNode node) {
        // tableModel stays null until createTableModel has been called, so this needs that call
        // first.
        tableModel.update(node);
    }

    /**
     * Three rows (methods, statements, conditionals) by four columns. The row and column constants
     * must stay in step with getRowCount, getColumnCount and columnNames.
     */
    class CoverageInfoTableModel extends AbstractTableModel {
        private final int labelColumn = 0;
        private final int coveredColumn = 1;
        private final int totalColumn = 2;
        private final int percentColumn = 3;

        private final int methodRow = 0;
        private final int statementRow = 1;
        private final int conditionalRow = 2;

        private final String dashText = " - ";

        private String methodsCoveredText;
        private String statementsCoveredText;
        private String conditionalsCoveredText;

        private String methodsTotalText;
        private String statementsTotalText;
        private String conditionalsTotalText;

        private Integer statementsPercent;
        private Integer methodsPercent;
        private Integer conditionalsPercent;

        final String[] columnNames = {"",
                                      "Covered", "Total", "%"};

        public CoverageInfoTableModel() {
            this(null);
        }

        /**
         * With a null node every cell shows the dash text and the percents are -1, meaning no
         * data.
         */
        public CoverageInfoTableModel(PkgNode node) {
            if (node != null) {
                update(node);
            } else {
                methodsCoveredText = dashText;
                statementsCoveredText = dashText;
                conditionalsCoveredText = dashText;
                methodsTotalText = dashText;
                statementsTotalText = dashText;
                conditionalsTotalText = dashText;
                statementsPercent = new Integer(-1);
                methodsPercent = new Integer(-1);
                conditionalsPercent = new Integer(-1);
            }
        }

        public void update(PkgNode node) {
            // Covered is total minus uncovered.
            methodsCoveredText = formatCount(node.getTotalMethods() - node.getUncoveredMethods());
            statementsCoveredText = formatCount(node.getTotalStatements() - node.getUncoveredStatements());
            conditionalsCoveredText = formatCount(node.getTotalConditionals() - node.getUncoveredConditionals());

            methodsTotalText = formatCount(node.getTotalMethods());
            statementsTotalText = formatCount(node.getTotalStatements());
            conditionalsTotalText = formatCount(node.getTotalConditionals());

            methodsPercent = new Integer(node.getMethodPercent());
            statementsPercent = new Integer(node.getStatementPercent());
            conditionalsPercent = new Integer(node.getConditionalPercent());

            // Tells any table on this model to redraw every cell.
            fireTableDataChanged();
        }

        /**
         * A negative count is shown as the dash text, the same as missing data.
         */
        private String formatCount(int count) {
            if (count >= 0) {
                return "" + count;
            }
            return dashText;
        }

        public int getRowCount() {
            return 3;
        }


        public int getColumnCount() {
            return 4;
        }


        public String getColumnName(int column) {
            return columnNames[column];
        }

        public Class getColumnClass(int column) {
            // Each class is loaded only once and then cached. A missing class surfaces as
            // NoClassDefFoundError from loadClass.
            if (column == percentColumn) {
                return percentBarClass == null ?
                        (percentBarClass = loadClass("com.norralio.tools.clover.reporters.jfc.L")) : percentBarClass;
            } else if (column == coveredColumn || column == totalColumn) {
                return numberClass == null ? (numberClass = loadClass("java.lang.Number")) : numberClass;
            } else {
                return super.getColumnClass(column);
            }
        }

        public Object getValueAt(int rowIndex, int columnIndex) {
            switch (rowIndex) {
                case methodRow:
                    switch (columnIndex) {
                        case labelColumn:
                            return "Methods";
                        case coveredColumn:
                            return methodsCoveredText;
                        case totalColumn:
                            return methodsTotalText;
                        case percentColumn:
                            return methodsPercent;
                        default:
                            return "xx";
                    }
                case statementRow:
                    switch (columnIndex) {
                        case labelColumn:
                            return "Statements";
                        case coveredColumn:
                            return statementsCoveredText;
                        case totalColumn:
                            return statementsTotalText;
                        case percentColumn:
                            return statementsPercent;
                        default:
                            return "xx";
                    }
                case conditionalRow:
                    switch (columnIndex) {
                        case labelColumn:
                            return "Conditionals";
                        case coveredColumn:
                            return conditionalsCoveredText;
                        case totalColumn:
                            return conditionalsTotalText;
                        case percentColumn:
                            return conditionalsPercent;
                        default:
                            return "xx";
                    }

            }

            // "xx" is returned for any cell outside the 3 by 4 grid.
            return "xx";
        }

    }

    class PercentBar {

    }

    /**
     * A package or class node for the tree, holding the coverage
     * totals of everything below it.
     */
    static class PkgNode {
        private boolean leaf;

        private String path;

        private String name;

        private int dataIndex;

        private int fileIndex;

        private int classIndex;

        private String sourceFile;

        /**
         * Each percent stays -1 until its total is positive. toString prints " ( - )" while
         * overallPercent is -1.
         */
        private int uncoveredStatements = 0;
        private int totalStatements = 0;
        private int statementPercent = -1;

        private int uncoveredMethods = 0;
        private int totalMethods = 0;
        private int methodPercent = -1;

        private int totalConditionals = 0;
        private int uncoveredConditionals = 0;
        private int conditionalPercent = -1;

        private int overallPercent = -1;

        /**
         * Creates a new node with indexes into the current
         * coverage report data.
         *
         * @param isLeaf     specify the node as a leaf or not.
         * @param path       the fully qualified dot-separated path to the node.
         * @param name       name of the node.
         * @param fileIndex  index of the file in the RunInfo
         * @param classIndex index of the class in the FileInfo
         * @param dataIndex  the index of the ClassInfo in the coverage
         *                   data.
         */
        public PkgNode(boolean isLeaf, String path, String name, int fileIndex, int classIndex, int dataIndex, String sourceFile) {
            this.leaf = isLeaf;
            this.path = path;
            this.name = name;
            this.sourceFile = sourceFile;

            this.dataIndex = dataIndex;
            this.fileIndex = fileIndex;
            this.classIndex = classIndex;
        }


        /**
         * Specifies whether this node is a leaf.
         *
         * @return true if the node is a leaf, false otherwise.
         */
        public boolean isLeaf() {
            return leaf;
        }

        /**
         * Gets the fully qualified name of the node.
         *
         * @return the object name.
         */
        public String getPath() {
            return path;
        }

        /**
         * Gets the name of this node.
         *
         * @return the node name.
         */
        public String getName() {
            return name;
        }

        public String getSourceFile() {
            return sourceFile;
        }

        /**
         * Gets the file index of this node.
         *
         * @return the tree node's index.
         */
        public int getFileIndex() {
            return fileIndex;
        }

        /**
         * Gets the class index of this node.
         *
         * @return the tree node's index.
         */
        public int getClassIndex() {
            return classIndex;
        }

        /**
         * Gets the dataIndex of the class.
         *
         * @return the index of the class in the coverage data.
         */
        public int getDataIndex() {
            return dataIndex;
        }

        public String toString() {
            return name + (overallPercent >= 0 ? " (" + overallPercent + "%)" : " ( - )");
        }

        /**
         * get the number of uncovered statements
         */
        public int getUncoveredStatements() {
            return uncoveredStatements;
        }

        /**
         * get the total number of statements.
         */
        public int getTotalStatements() {
            return totalStatements;
        }

        /**
         * add to the number of uncovered statements.
         */
        public void addUncoveredStatements(int num) {
            uncoveredStatements += num;
            updatePercents();
        }

        /**
         * add to the total number of statements
         */
        public void addTotalStatements(int num) {
            totalStatements += num;

            if (totalStatements > 0) {
                // Integer division truncates: 2 of 3 covered gives 66. The result uses whatever
                // uncovered count has already been added.
                statementPercent = ((totalStatements - uncoveredStatements) * 100) / totalStatements;
            } else {
                statementPercent = -1;
            }

            updatePercents();
        }

        /**
         * Get the percentage of statements coverage
         */
        public int getStatementPercent() {
            return statementPercent;
        }

        /**
         * get the number of uncovered Methods
         */
        public int getUncoveredMethods() {
            return uncoveredMethods;
        }

        /**
         * get the total number of methods
         */
        public int getTotalMethods() {
            return totalMethods;
        }

        /**
         * add to the number of uncovered methods.
         */
        public void addUncoveredMethods(int num) {
            uncoveredMethods += num;
            updatePercents();
        }

        /**
         * add to the total number of methods
         */
        public void addTotalMethods(int num) {
            totalMethods += num;

            if (totalMethods > 0) {
                methodPercent = ((totalMethods - uncoveredMethods) * 100) / totalMethods;
            } else {
                methodPercent = -1;
            }


            updatePercents();
        }

        public int getUncoveredConditionals() {
            return uncoveredConditionals;
        }

        public int getTotalConditionals() {
            return totalConditionals;
        }

        public int getConditionalPercent() {
            return conditionalPercent;
        }

        public void addUncoveredConditionals(int num) {
            uncoveredConditionals += num;
            updatePercents();
        }

        public void addTotalConditionals(int num) {
            totalConditionals += num;

            if (totalConditionals > 0) {
                conditionalPercent = ((totalConditionals - uncoveredConditionals) * 100) / totalConditionals;
            } else {
                conditionalPercent = -1;
            }

            updatePercents();
        }

        private void updatePercents() {
            // All three kinds are pooled, so kinds with larger counts weigh more. Example: 3 of 10
            // methods, 10 of 50 statements and 7 of 20 branches uncovered gives (80 - 20) * 100 /
            // 80 = 75.
            int total = totalConditionals + totalStatements + totalMethods;

            if (total > 0) {
                overallPercent = ((total - (uncoveredConditionals + uncoveredStatements + uncoveredMethods)) * 100) / total;
            } else {
                overallPercent = -1;
            }
        }

        /**
         * Get the percentage of methods coverage
         */
        public int getMethodPercent() {
            return methodPercent;
        }


    }

    /**
     * Wraps ClassNotFoundException in an Error so callers need not declare it.
     */
    static Class loadClass(String className) {
        try {
            return java.lang.Class.forName(className);
        } catch (ClassNotFoundException e) {
            throw new NoClassDefFoundError(e.getMessage());
        }
    }
}
