/*
 * Builds a Swing tree of coverage data and a small table model that shows the counts of one
 * selected element. The constructor and refresh each make a CoverageModel view over the shared
 * CoverageData. rebuild then replaces the root with a Project node whose children are either one
 * node per package, or, in package mode, a chain of nodes per dotted name segment, with classes
 * added as leaves under the package's node. Every node's user object is a NodeWrapper, and its
 * toString is what the tree shows. createTableModel must run before showElement, since showElement
 * writes into the model it stores.
 */
package com.norralio.tools.clover.reporters.jfc;

import com.norralio.tools.clover.ConsoleLog;
import com.norralio.tools.clover.ContextFilter;
import com.norralio.tools.clover.CoverageData;
import com.norralio.tools.clover.CoverageModel;
import com.norralio.tools.clover.CoverageStats;
import com.norralio.tools.clover.Metrics;
import com.norralio.tools.clover.SourceCoverage;
import com.norralio.tools.clover.reporters.util.Formatter;

import java.io.IOException;
import java.util.StringTokenizer;

import javax.swing.table.AbstractTableModel;
import javax.swing.tree.DefaultMutableTreeNode;
import javax.swing.tree.TreeNode;

public class CoverageTree {
    private static final ConsoleLog log = ConsoleLog.getInstance();
    private CoverageData database;
    /**
     * Replaced wholesale by refresh; findFile and rebuild read whichever view is current.
     */
    private CoverageModel view;
    /**
     * A new node object after every rebuild, so references to an earlier root no longer reflect
     * the tree.
     */
    private DefaultMutableTreeNode root;
    /**
     * Null until createTableModel is called; showElement depends on it.
     */
    private CoverageInfoTableModel tableModel;
    private boolean packageMode;
    /**
     * Only refresh hands this to ContextFilter, so the first view built in the constructor is
     * unfiltered.
     */
    private int mask = ContextFilter.ALL;
    
    /**
     * Pairs a coverage element with optional metrics and a display label; metrics is null for
     * segment nodes made in package mode.
     */
    public static class NodeWrapper {
        private final CoverageStats element;
        private final String label;
        private final Metrics metrics;
        public NodeWrapper(CoverageStats element, Metrics metrics) {
            // Class elements are labelled by their name, all others by their package name.
            this(element, metrics, element.isClass() ? element.getName()
                    : element.getPackage());
        }

        public NodeWrapper(CoverageStats element, Metrics metrics, String label) {
            this.element = element;
            this.label = label;
            this.metrics = metrics;
        }

        public Metrics getMetrics() {
            return this.metrics;
        }

        public CoverageStats getElement() {
            return this.element;
        }

        public String getLabel() {
            return this.label;
        }

        /**
         * A JTree renders a DefaultMutableTreeNode through its user object's toString, so this is
         * the node's visible text: the label followed by the formatted covered share in
         * parentheses.
         */
        public String toString() {
            return this.label + " ("
                    + Formatter.formatPercent(element.getPcElementsCovered()) + ")";
        }
    }
    
    /**
     * Builds the first view without a ContextFilter; an IOException from CoverageModel goes to the
     * caller and no tree is built.
     */
    public CoverageTree(CoverageData database, boolean packageMode) throws IOException {
        this.database = database;
        this.packageMode = packageMode;
        this.view = new CoverageModel(database);
        rebuild();
    }
    
    public SourceCoverage findFile(String file) {
        return view.getFileByName(file);
    }
    
    /**
     * Only a changed mask triggers a refresh, so setting the same value again does no work.
     */
    public void setMask(int mask) {
        if (mask != this.mask) {
            this.mask = mask;
            refresh();
        }
    }
    
    public void refresh() {
        try {
            // The database is closed and a new CoverageModel is then built over it, filtered by
            // the current mask.
            database.close();
            view = new CoverageModel(database, new ContextFilter(mask));
        } catch (IOException e) {
            // On failure rebuild is skipped, so the previous view and tree stay in place while the
            // mask field already holds the new value.
            log.debug("Got IOException while refreshing", e);
            log.error("IOException while refreshing coverage database: "
                + e.getMessage());
            return;
        }
        rebuild();
    }
    
    /**
     * Package mode walks the dotted package name from the root, reusing a child whose label
     * matches each segment and creating one otherwise. For example, "a.b" on an empty root creates
     * "a" and then "b" under it, and returns "b". A later "a.c" finds "a", adds its stats into a's
     * element through plus, and then creates "c". An empty package name has no tokens, so the root
     * itself is returned.
     */
    private DefaultMutableTreeNode addNode(CoverageStats element) {
        if (packageMode) {
            DefaultMutableTreeNode parent = root;
            StringTokenizer st = new StringTokenizer(element.getPackage(), ".");
            while (st.hasMoreTokens()) {
                boolean found = false;
                String tok = st.nextToken();
                for (int j = 0, jLen = parent.getChildCount(); j < jLen; j++) {
                    DefaultMutableTreeNode node = (DefaultMutableTreeNode)parent.getChildAt(j);
                    NodeWrapper wrapper = (NodeWrapper)node.getUserObject();
                    if (tok.equals(wrapper.getLabel())) {
                        found = true;
                        wrapper.getElement().plus(element);
                        parent = node;
                        break;
                    }
                }

                if (!found) {
                    // A new segment node gets a CoverageStats made from the segment and the
                    // element, and no metrics.
                    DefaultMutableTreeNode newNode = new DefaultMutableTreeNode(new NodeWrapper(new CoverageStats(tok, element), null));
                    parent.add(newNode);
                    parent = newNode;
                }
            }
            return parent;
        } else {
            // Flat mode: one root child per package, carrying that package's metrics.
            Metrics typeMetrics = view.getPackageMetrics(element);
            DefaultMutableTreeNode parent = new DefaultMutableTreeNode(new NodeWrapper(element, typeMetrics));
            root.add(parent);
            return parent;
        }
    }
    
    /**
     * Packages and classes are read in alphabetical order. In flat mode siblings therefore come
     * out sorted, and in package mode segment nodes keep the order in which they are first met.
     */
    private void rebuild() {
        root = new DefaultMutableTreeNode(
            new NodeWrapper(view.getProjectPackage(), view.getProjectMetrics(), "Project"));

        final CoverageStats[] packages = view.getPackages(CoverageModel.ALPHA_ORDER);
        DefaultMutableTreeNode packageNode;
        CoverageStats pkg;
        SourceCoverage file;
        Metrics metrics;
        NodeWrapper wrapper;
        for (int i = 0; i < packages.length; i++) {
            pkg = packages[i];
            packageNode = addNode(pkg);
            // add all classes in the same package
            final CoverageStats[] classes = view.getClassesOf(pkg, CoverageModel.ALPHA_ORDER);
            for (int j = 0; j < classes.length; j++) {
                // pkg is reused for each class; only packageNode is still needed from the package
                // step.
                pkg = classes[j];
                // Each class leaf carries the metrics of its containing file, looked up by that
                // file's path through the current view.
                file = view.getFileByName(pkg.getContainingFile().getPath());
                metrics = view.getFileMetrics(file);
                wrapper = new NodeWrapper(pkg, metrics);
                packageNode.add(new DefaultMutableTreeNode(wrapper));
            }
        }
    }
    
    /**
     * Callers should install the returned root. After a mode change it is the new node from
     * rebuild; with an unchanged mode it is the existing root.
     */
    public TreeNode setPackageMode(boolean packageMode) {
        if (packageMode != this.packageMode) {
            this.packageMode = packageMode;
            rebuild();
        }
        return this.root;
    }
    
    /**
     * Reads from the latest run, not from the filtered view.
     */
    public CoverageData.FileInfo getFileInfo(int i) {
        return this.database.getLatestRun().getFileInfo(i);
    }
    
    /**
     * Each call makes a fresh model and replaces the one that showElement writes to, so only the
     * latest returned model gets updates.
     */
    public CoverageInfoTableModel createTableModel() {
        tableModel = new CoverageInfoTableModel();
        return tableModel;
    }

    /**
     * tableModel is null until createTableModel has run.
     */
    public void showElement(CoverageStats c) {
        tableModel.setCoverage(c);
    }
    
    /**
     * A fixed three-by-four grid: rows for methods, statements and conditionals, and columns for
     * name, covered, total and percent.
     */
    class CoverageInfoTableModel extends AbstractTableModel {
        private final int nameColumn = 0;
        private final int coveredColumn = 1;
        private final int totalColumn = 2;
        private final int percentColumn = 3;
        private final int methodsRow = 0;
        private final int statementsRow = 1;
        private final int conditionalsRow = 2;
        /**
         * Shown for unknown counts; formatCount maps any negative count to it.
         */
        private final String emptyText = " - ";
        
        private String methodsCovered;
        private String statementsCovered;
        private String conditionalsCovered;
        private String totalMethods;
        private String totalStatements;
        private String totalConditionals;
        /**
         * Percent cells hold Floats; -1 marks that no element has been set yet.
         */
        private Float statementsPercent;
        private Float methodsPercent;
        private Float conditionalsPercent;
        final String[] columnNames;
        
        public CoverageInfoTableModel() {
            this(null);
        }
        
        /**
         * With no stats every count cell shows the dash and every percent is -1, so the table can
         * be shown before any selection.
         */
        public CoverageInfoTableModel(CoverageStats stats) {
            columnNames = new String[] {"", "Covered", "Total", "%"};
            
            if (stats != null) {
                setCoverage(stats);
            } else {
                methodsCovered = emptyText;
                statementsCovered = emptyText;
                conditionalsCovered = emptyText;
                totalMethods = emptyText;
                totalStatements = emptyText;
                totalConditionals = emptyText;
                statementsPercent = new Float(-1.0);
                methodsPercent = new Float(-1.0);
                conditionalsPercent = new Float(-1.0);
            }
        }
        
        /**
         * Counts become strings through formatCount and percents are boxed as Floats.
         * fireTableDataChanged then tells any attached JTable to redraw every cell.
         */
        public void setCoverage(CoverageStats stats) {
            methodsCovered = formatCount(stats.getMethodsCovered());
            statementsCovered = formatCount(stats.getStmtsCovered());
            conditionalsCovered = formatCount(stats.getCondsCovered());
            totalMethods = formatCount(stats.getTotalMethods());
            totalStatements = formatCount(stats.getTotalStmts());
            totalConditionals = formatCount(stats.getTotalConds());
            methodsPercent = new Float(stats.getPcMethodsCovered());
            statementsPercent = new Float(stats.getPcStmtsCovered());
            conditionalsPercent = new Float(stats.getPcCondsCovered());

            this.fireTableDataChanged();
        }
        
        private String formatCount(int value) {
            // For example, -1 becomes " - " and 42 becomes "42".
            return value < 0 ? emptyText : value + "";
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
        
        /**
         * The percent column reports the PercentBar class and the count columns report Number,
         * which lets a JTable pick the renderer registered for that class. The name column falls
         * back to AbstractTableModel's default. Both classes are loaded once and cached in the
         * static fields.
         */
        public Class getColumnClass(int column) {
            if (column == percentColumn) {
                return percentBarClass == null ?
                    (percentBarClass = loadClass("com.norralio.tools.clover.reporters.jfc.PercentBar"))
                  : percentBarClass;
            } else if (column == coveredColumn || column == totalColumn) {
                return numberClass == null ?
                    (numberClass = loadClass("java.lang.Number"))
                  : numberClass;
            }
            return super.getColumnClass(column);
        }
        
        public Object getValueAt(int row, int column) {
            switch (row) {
                case methodsRow:
                    switch (column) {
                        case nameColumn:
                            return "Methods";
                        case coveredColumn:
                            return methodsCovered;
                        case totalColumn:
                            return totalMethods;
                        case percentColumn:
                            return methodsPercent;
                    }
                    break;
                case statementsRow:
                    switch (column) {
                        case nameColumn:
                            return "Statements";
                        case coveredColumn:
                            return statementsCovered;
                        case totalColumn:
                            return totalStatements;
                        case percentColumn:
                            return statementsPercent;
                    }
                    break;
                case conditionalsRow:
                    switch (column) {
                        case nameColumn:
                            return "Conditionals";
                        case coveredColumn:
                            return conditionalsCovered;
                        case totalColumn:
                            return totalConditionals;
                        case percentColumn:
                            return conditionalsPercent;
                    }
                    break;
            }
            // Reached only for a row or column outside the three-by-four grid.
            return "xx";
        }

    }

    /**
     * Shared by all table models and filled on the first getColumnClass call that needs them.
     */
    static Class percentBarClass;
    static Class numberClass;
    /**
     * Turns a missing class into an Error rather than a checked exception, so getColumnClass need
     * not declare one.
     */
    static Class loadClass(String name) {
        try {
            return Class.forName(name);
        } catch (ClassNotFoundException e) {
            throw new NoClassDefFoundError(e.getMessage());
        }
    }

}
