/*
 * Builds a Swing tree of coverage results: a project root, package nodes beneath it, and one leaf
 * per class that carries its file's metrics. A CoverageModel made from the CoverageData supplies
 * the packages, classes and metrics, and buildTree replaces rootNode from it on each call. If no
 * model exists, the root is a bare node labelled with the project name and has no children.
 * Changing the limit, the project or the flat-packages flag rebuilds the tree. NodeWrapper is
 * every node's user object and pairs a key, used to match nodes across trees, with stats, metrics
 * and a label.
 */
package com.norralio.tools.clover.idea;

import com.norralio.tools.clover.ConsoleLog;
import com.norralio.tools.clover.ContextFilter;
import com.norralio.tools.clover.CoverageData;
import com.norralio.tools.clover.CoverageModel;
import com.norralio.tools.clover.CoverageStats;
import com.norralio.tools.clover.Metrics;
import com.norralio.tools.clover.SourceCoverage;
import com.norralio.tools.clover.reporters.util.Formatter;

import java.io.File;
import java.io.IOException;
import java.util.Enumeration;
import java.util.StringTokenizer;

import javax.swing.tree.DefaultMutableTreeNode;
import javax.swing.tree.TreeNode;
import javax.swing.tree.TreePath;

public class CoverageTree {

    private static final ConsoleLog log = ConsoleLog.getInstance();

    private CoverageData coverageData;
    private CoverageModel provider;
    private DefaultMutableTreeNode rootNode;
    private boolean flatPackages;
    /**
     * Passed to a new ContextFilter on each reload; the constructors build their model without it,
     * so a changed limit takes effect only after setLimit, setProject or refresh.
     */
    private int limit = 32767;
    private String projectName;

    public CoverageTree(String projectName) {
        this.projectName = projectName;
        buildTree();
    }

    public CoverageTree(CoverageData coverageData, boolean flatPackages) {
        this("Project", coverageData, flatPackages);
    }

    public CoverageTree(final String projectName, CoverageData coverageData, boolean flatPackages) {
        this.projectName = projectName;
        this.coverageData = coverageData;
        this.flatPackages = flatPackages;
        try {
            // If this throws, provider stays null, so getFileInfo returns null and buildTree makes
            // only the bare root.
            this.provider = new CoverageModel(this.coverageData);
        } catch (IOException ioe) {
            log.error("IOException while loading coverage database: " + ioe.getMessage());
        }
        buildTree();
    }

    public SourceCoverage getFileInfo(final String fileName) {
        return provider != null ? provider.getFileByName(fileName) : null;
    }

    public SourceCoverage getFileInfo(final File file) throws IOException {
        return provider != null ? provider.getFileByName(file.getCanonicalPath()) : null;
    }

    public void setLimit(final int newLimit) {
        if (newLimit != limit) {
            limit = newLimit;
            // Has no effect while coverageData is null, because refresh skips the reload then.
            refresh();
        }
    }

    public void setProject(final String projectName, final CoverageData coverageData) throws IOException {
        this.coverageData = coverageData;
        this.projectName = projectName;

        // If the new model throws, projectName and coverageData are already replaced but provider
        // and rootNode keep their previous values.
        reload();
    }

    public void refresh() {
        try {
            if (coverageData != null) {
                // The same CoverageData object that was just closed is then handed to a new
                // CoverageModel in reload.
                coverageData.close();
                reload();
            }
        } catch (IOException ioe) {
            log.debug("Got IOException while refreshing", ioe);
            log.error("IOException while refreshing coverage database: " + ioe.getMessage());
        }
    }

    private void reload() throws IOException {
        // The constructors build the model without a ContextFilter. Every reload applies the
        // current limit.
        provider = new CoverageModel(coverageData, new ContextFilter(limit));
        buildTree();
    }

    /**
     * Unless in flatPackages mode the package name is split on dots and one node is made per
     * segment, so the tree is nested by package. A package with no segments (the default package)
     * yields no tokens and returns rootNode, so its classes attach to the root.
     */
    private DefaultMutableTreeNode addPackageNode(CoverageStats pkg) {
        if (!flatPackages) {
            //prepare path
            DefaultMutableTreeNode currentNode = rootNode;
            StringTokenizer st = new StringTokenizer(pkg.getPackage(), ".");
            String packageKey = "";

            while (st.hasMoreTokens()) {
                boolean found = false;
                String packPart = st.nextToken();
                // The key is the dotted prefix with a trailing dot, e.g. for "a.b" the nodes get
                // keys "a." and "a.b.", while labels are the bare segments "a" and "b".
                packageKey = packageKey + packPart + ".";

                //check if already created
                int maxCount = currentNode.getChildCount();
                for (int i = 0; i < maxCount; i++) {
                    DefaultMutableTreeNode child =
                            (DefaultMutableTreeNode) currentNode.getChildAt(i);

                    NodeWrapper user = (NodeWrapper) child.getUserObject();
                    // An existing child whose label equals the segment is reused, and this package's
                    // metrics are added to it with plus.
                    if (packPart.equals(user.getLabel())) {
                        found = true;
                        // Example: packages a.b then a.c; node "a" is created from a.b's stats,
                        // and when a.c arrives it is reused and a.c is added to it, so shared
                        // ancestors accumulate every package below them.
                        user.getElement().plus(pkg);
                        currentNode = child;
                        break;
                    }
                }

                if (!found) {
                    DefaultMutableTreeNode child = new DefaultMutableTreeNode(
                            new NodeWrapper(packageKey, new CoverageStats(packPart, pkg), null));

                    currentNode.add(child);
                    currentNode = child;
                }
            }
            return currentNode;
        } else {
            // In flat mode each package becomes one child of the root, keyed and labelled by its
            // full name, so package names are never merged.
            Metrics packageCoverage = provider.getPackageMetrics(pkg);

            DefaultMutableTreeNode node =
                    new DefaultMutableTreeNode(
                            new NodeWrapper(pkg.getPackage(), pkg, packageCoverage));
            rootNode.add(node);
            return node;
        }
    }

    /**
     * Finds the path in this tree to the first node (breadth first) whose key
     * equals the key of the last node of a path from another tree.
     * Returns null if there is no such node.
     */
    public TreePath findTreePath(final TreePath otherPath) {
        try {
            // Only the last node of the other path is compared; if it or any node here holds
            // something other than a NodeWrapper, such as the bare root's string, the cast fails
            // and null is returned.
            DefaultMutableTreeNode otherNode = (DefaultMutableTreeNode) otherPath.getPathComponent(otherPath.getPathCount() - 1);
            NodeWrapper nodeData = (NodeWrapper) otherNode.getUserObject();

            Enumeration enumeration = rootNode.breadthFirstEnumeration();
            while (enumeration.hasMoreElements()) {
                DefaultMutableTreeNode node = (DefaultMutableTreeNode) enumeration.nextElement();
                NodeWrapper wrapper = (NodeWrapper) node.getUserObject();

                if (nodeData.getKey().equals(wrapper.getKey())) {
                    return new TreePath(node.getPath());
                }
            }
        } catch (ClassCastException e) {
        }
        return null;
    }

    private void buildTree() {
        if (provider == null) {
            // The second argument false makes this root refuse children.
            rootNode = new DefaultMutableTreeNode(projectName, false);
            return;
        }
        // The root's key and label are both the project name, so it matches a root with the same
        // name in another tree.
        rootNode = new DefaultMutableTreeNode(new NodeWrapper(projectName,
                provider.getProjectPackage(),
                provider.getProjectMetrics(),
                projectName));


        CoverageStats packages[] = provider.getPackages();
        for (int j = 0; j < packages.length; j++) {
            CoverageStats pkg = packages[j];
            final DefaultMutableTreeNode packageNode = addPackageNode(pkg);

            final CoverageStats[] classInfos = provider.getClassesOf(pkg);
            for (int i = 0; i < classInfos.length; i++) {
                CoverageStats classInfo = classInfos[i];

                // Classes in the same source file look up the same file and so show identical
                // file-level metrics; their keys stay distinct as "path:ClassName".
                final SourceCoverage fileInfo = provider.getFileByName(classInfo.getContainingFile().getAbsolutePath());
                Metrics fileCoverage = provider.getFileMetrics(fileInfo);
                NodeWrapper wrapObject = new NodeWrapper(classInfo.getContainingFile() + ":" + classInfo.getName(), classInfo, fileCoverage);
                packageNode.add(new DefaultMutableTreeNode(wrapObject));
            }
        }
    }

    public TreeNode getTree(final boolean flatPackages) {
        // The tree is rebuilt only when the flag changes; otherwise the existing rootNode, with
        // any nodes a caller has added, is returned.
        if (flatPackages != this.flatPackages) {
            this.flatPackages = flatPackages;
            buildTree();
        }
        return rootNode;
    }

    public CoverageData.FileInfo getFileInfoAt(final int modelIndex) {
        // Reads from the latest run of the raw data, not from the model, so it works even when
        // building the model failed.
        return coverageData != null ? coverageData.getLatestRun().getFileInfo(modelIndex) : null;
    }

    public static NodeWrapper getWrapper(final TreePath tpath) {
        try {
            // Returns null instead of throwing when the last node's user object is not a
            // NodeWrapper, as with the bare root.
            return (NodeWrapper) ((DefaultMutableTreeNode) tpath.getLastPathComponent()).getUserObject();
        } catch (ClassCastException e) {
        }
        return null;
    }

    public static class NodeWrapper {

        private final CoverageStats element;
        private final String key;
        private final String label;
        private final Metrics coverage;

        public NodeWrapper(final String key, final CoverageStats element, final Metrics coverage) {
            // The label defaults to the class name for classes and the package name otherwise;
            // element must not be null here.
            this(key, element, coverage, element.isClass() ? element.getName() : element.getPackage());
        }

        public NodeWrapper(final String key, final CoverageStats element, final Metrics coverage, final String label) {
            super();
            this.key = key;
            this.element = element;
            this.coverage = coverage;
            this.label = label;
        }

        public String getKey() {
            return key;
        }

        public Metrics getCoverage() {
            return coverage;
        }

        public CoverageStats getElement() {
            return element;
        }

        public String getLabel() {
            return label;
        }

        public String toString() {
            // DefaultMutableTreeNode shows its user object's toString, so this is the text a JTree
            // displays, e.g. a label followed by the formatted percentage of covered elements in
            // parentheses.
            return label + " (" + (Formatter.formatPercent(element.getPcElementsCovered())) + ")";
        }
    }
}
