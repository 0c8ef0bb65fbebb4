/*
 * Loads coverage data for a data directory, snapshot time, context and options, and turns it into
 * a Swing tree of project, package or class, and method nodes. Setting a different context or
 * options, or calling reload, rebuilds the tree. Changing the data directory or snapshot time only
 * drops the data, which is rebuilt at the next reload. Node filters prune the tree after it is
 * built. Adding or removing a filter clears the root, so the next getTree call rebuilds and
 * refilters. Each node holds a NodeWrapper whose key lets paths be matched across rebuilds.
 */
package com.norralio.tools.clover.reporting.jfc;

import com.norralio.tools.clover.CoverageData;
import com.norralio.tools.clover.CoverageDatabase;
import com.norralio.tools.clover.CoverageElement;
import com.norralio.tools.clover.CoverageOptions;
import com.norralio.tools.clover.ExtraStats;
import com.norralio.tools.clover.FileCoverage;
import com.norralio.tools.clover.Log;
import com.norralio.tools.clover.context.Context;
import com.norralio.tools.clover.context.FlagContext;
import com.norralio.tools.clover.filter.DataFilters;
import com.norralio.tools.clover.model.ModelNode;
import com.norralio.tools.clover.reporting.util.NumberUtil;

import java.io.File;
import java.io.IOException;
import java.util.Enumeration;
import java.util.LinkedList;
import java.util.StringTokenizer;

import javax.swing.tree.DefaultMutableTreeNode;
import javax.swing.tree.TreePath;

public class CoverageTree {

  private static final Log logger = Log.getInstance();

  private CoverageData coverageData;
  /**
   * This filter reaches only a newly built CoverageData; a refresh of existing data keeps the
   * filter it was made with.
   */
  private DataFilters filter = DataFilters.identity;

  private DefaultMutableTreeNode root;
  private boolean groupByPackage;
  private Context context = Context.NONE;

  private String title;
  private String dataDir;
  private long snapshotTime;
  private CoverageOptions options;
  /**
   * False after a failed load, which makes buildTree produce a single leaf holding the error
   * title.
   */
  private boolean loaded = false;

  /**
   * Holds NodeFilters, applied in list order; the first one that rejects a node removes it.
   */
  private LinkedList nodeFilters = new LinkedList();


  public CoverageTree(String title, String dataDir, long snapshotTime, int flags, boolean groupByPackage, CoverageOptions options) {
      this(title, dataDir, snapshotTime, flags, groupByPackage, options, true);
  }

  public CoverageTree(String title, String dataDir, long snapshotTime, int flags, boolean groupByPackage, CoverageOptions options, boolean load) {
      this(title, dataDir, snapshotTime, new FlagContext(flags), groupByPackage, options, load);
  }

  public CoverageTree(String title, String dataDir, long snapshotTime, Context context, boolean groupByPackage, CoverageOptions options) {
     this(title, dataDir, snapshotTime, context, groupByPackage, options, true);
  }

  public CoverageTree(String title, String dataDir, long snapshotTime, Context context, boolean groupByPackage, CoverageOptions options, boolean load) {
    this.title = title;
    this.dataDir = dataDir;
    this.snapshotTime = snapshotTime;
    this.context = context;
    this.groupByPackage = groupByPackage;
    this.options = options;
    if (load) {
        reload();
    }
  }

  public CoverageTree(CoverageDatabase database, boolean groupByPackage) {
    this("Project", database, groupByPackage);
  }

  public CoverageTree(String title, CoverageDatabase database, boolean groupByPackage) {
   this.title = title;
    this.dataDir = database.getDataPath();
    this.groupByPackage = groupByPackage;
    reload();
  }


  /**
   * Looks the file up by canonical path; this returns null when no data is loaded and throws if
   * the path cannot be resolved.
   */
  public FileCoverage getCoverageForFile(File f) throws IOException {
      return coverageData != null ? coverageData.getFileCoverage(f.getCanonicalPath()) : null;
  }

    public void setFilter(DataFilters filter) {
        this.filter = filter;
    }

    public CoverageData getCoverageData() {
        return coverageData;
    }

    public Context getContext() {
        return context;
    }

    public void setContext(Context context) {
       // An equal context keeps the current data and tree, with no reload.
       if (!this.context.equals(context)) {
            this.context = context;
            coverageData = null;
            reload();
        }
    }

    public void setDataDir(String dataDir) {
        this.dataDir = dataDir;
        // Only drops the data; a new CoverageData is made from the new directory at the next
        // reload.
        coverageData = null;
    }

    public void setSnapshotTime(long snapshotTime) {
        this.snapshotTime = snapshotTime;
        coverageData = null;
    }

    /**
     * Clears coverageData as setContext does, so reload() builds new data with these options.
     */
    public void updateOptions(CoverageOptions options) {
      this.options = options;
      coverageData = null;
      reload();
    }

    public void reload() {
        try {
            // Existing data is refreshed in place; data is made anew only after a setter or
            // setContext has cleared it.
            if (coverageData != null) {
                coverageData.refresh();
            } else {
                coverageData = new CoverageData(filter, dataDir, snapshotTime, context, options);
            }
            loaded = true;
        } catch (IOException e) {
            loaded = false;
            // The title becomes the error text, which buildTree shows as the root's label.
            this.title = "Problem loading Coverage Data";
            logger.error("Problem loading Coverage Data, IOException: " + e.getMessage());
        }
        buildTree();
   }

  /**
   * Before any data is loaded, this asks whether data exists in the directory; after that, it asks
   * the loaded data.
   */
  public boolean hasData() {
      if (coverageData == null) {
          return CoverageData.dataExists(dataDir);
      } else {
          return coverageData.hasData();
      }
  }
                                                                    
  /**
   * Returns the node that the class's methods hang under: in grouped mode this is the deepest
   * package node and no class node is made, so a class with an empty package puts its methods
   * straight under the root.
   */
  private DefaultMutableTreeNode addClassNode(CoverageElement coverageUnit) {

    ExtraStats stats = coverageData.getExtraStats(coverageUnit);
    
    if (groupByPackage ) {
      DefaultMutableTreeNode node = root;
      StringTokenizer tkn = new StringTokenizer(coverageUnit.getPackage(), ".");
      String tkPath = "";

      while (tkn.hasMoreTokens()) {
        boolean match = false;
        String segment = tkn.nextToken();

        // For package "a.b.c" the keys built are "a.", "a.b." and "a.b.c.", so package nodes with
        // the same segment name under different parents get different keys.
        tkPath += segment + ".";
        int childCount = node.getChildCount();
        for (int i = 0; i < childCount; i++) {
          DefaultMutableTreeNode childNode = (DefaultMutableTreeNode)node.getChildAt(i);
          NodeWrapper userObj = (NodeWrapper)childNode.getUserObject();
          if (segment.equals(userObj.getName())) {
            match = true;
            // Every existing package node on the class's path takes in its coverage and stats, so
            // each package shows totals for the classes beneath it.
            userObj.getCoverageUnit().plus(coverageUnit);
            userObj.getExtraStats().plus(stats);
            node = childNode;
            break;
          }
        }

        if (!match) {
          // A new package node starts from this class's coverage and stats; the classes added
          // after it are merged in by the branch above.
          DefaultMutableTreeNode childPackageNode =
            new DefaultMutableTreeNode(new NodeWrapper(tkPath, new CoverageElement(segment, coverageUnit), stats));
          node.add(childPackageNode);
          node = childPackageNode;
        }
      }

      return node;
    } else {
      // Flat mode keys each class by its package and name, so classes in one package differ.
      DefaultMutableTreeNode classNode =
          new DefaultMutableTreeNode(new NodeWrapper(coverageUnit.getPackage() + "." + coverageUnit.getName(), coverageUnit, stats));
      root.add(classNode);
      return classNode;
    }
  }

  /**
   * Finds the node in the current tree whose key equals the key of the given path's last node, for
   * example to restore a selection after a rebuild; breadth-first order returns the shallowest
   * match.
   */
  public TreePath findEquivalentPath(TreePath tp) {
    try {
      Object lastObj = ((DefaultMutableTreeNode)tp.getPathComponent(tp.getPathCount()-1)).getUserObject();
      NodeWrapper nw = (NodeWrapper)lastObj;
     
      Enumeration e = root.breadthFirstEnumeration();
      while (e.hasMoreElements()) {
        DefaultMutableTreeNode node = (DefaultMutableTreeNode)e.nextElement();
        NodeWrapper cmp = (NodeWrapper)node.getUserObject();
        if (nw.getKey().equals(cmp.getKey())) {
          return new TreePath(node.getPath());
        }
      }

    } catch (ClassCastException e) {
      // a node without a NodeWrapper means there is no equivalent path
    }
    return null;
  }

  /**
   * Returns the first node in breadth-first order whose element's file has the same canonical
   * path, or null if none matches or a path cannot be resolved.
   */
  public TreePath findPathForFile(File file) {
    if (file == null) {
        return null;
    }
    try {
        file = file.getCanonicalFile();
    } catch (IOException e) {
        return null;
    }

    Enumeration e = root.breadthFirstEnumeration();

    while (e.hasMoreElements()) {
      DefaultMutableTreeNode node = (DefaultMutableTreeNode)e.nextElement();
      // After a failed load the root holds a plain string and has no file.
      Object userObj = node.getUserObject();
      File cmp = userObj instanceof NodeWrapper ? ((NodeWrapper)userObj).getCoverageUnit().getContainingFile() : null;

      if (cmp != null) {
          try {
              if (cmp.getCanonicalFile().compareTo(file) == 0) {
                return new TreePath(node.getPath());
              }
          } catch (IOException e1) {
              // One file that cannot be resolved ends the whole search.
              return null;
          }
      }
    }
    return null;
  }

  /**
   * Replaces the root on every call; it does not apply node filters, which getTree does after
   * building.
   */
  private void buildTree() {
      if (!loaded) {
          root = new DefaultMutableTreeNode(title, false);
          return;
      }
    try {
      root = new DefaultMutableTreeNode(new NodeWrapper(title,
          coverageData.getProjectCoverage(),
          coverageData.getProjectStats(),
          title));

      // In flat mode each class becomes a child of the root; in grouped mode the classes are
      // merged into package nodes by addClassNode.
      CoverageElement[] classes = coverageData.getClasses(CoverageData.DEFAULT_FILTER);

      for (int i = 0; i < classes.length; i++) {
        CoverageElement klass = classes[i];
        DefaultMutableTreeNode classNode = addClassNode(klass);

        CoverageElement[] methods = coverageData.getMethods(klass, CoverageData.DEFAULT_FILTER);
        for (int j = 0; j < methods.length; j++) {
          CoverageElement method = methods[j];

          FileCoverage fileCoverage = coverageData.getFileCoverage(method.getContainingFile().getCanonicalPath());
          // Method nodes carry the stats of their whole file, not stats of their own.
          ExtraStats stats = coverageData.getFileStats(fileCoverage);

          // Method keys are the file path plus ":" plus the method name; the node shows the name.
          NodeWrapper nw = new NodeWrapper(method.getContainingFile() + ":" +  method.getName(), method, stats, method.getName());
          DefaultMutableTreeNode methodNode = new DefaultMutableTreeNode(nw);
          classNode.add(methodNode);
        }
      }
    } catch (IOException e) {
      logger.error("Problem creating tree model, IOException: " + e.getMessage(), e);
      // A failure partway through drops the partly built tree for a single leaf holding the error
      // message.
      root = new DefaultMutableTreeNode("Problem loading coverage data.", false);
    }
  }

  /**
   * Rebuilds and refilters only when the grouping changes or the root was cleared; otherwise the
   * tree built last is returned as it is.
   */
  public DefaultMutableTreeNode getTree(boolean groupByPackage) {
    if (groupByPackage != this.groupByPackage ||
        root == null) {
      this.groupByPackage = groupByPackage;
      buildTree();
      applyFilters();
    }

    return root;
  }


  /**
   * Returns null when the last path element is not a tree node that holds a NodeWrapper, as with
   * the string root left by a failed load.
   */
  public static NodeWrapper getNodeWrapper(TreePath path) {
    try {
      DefaultMutableTreeNode node = (DefaultMutableTreeNode)path.getLastPathComponent();
      return (NodeWrapper)node.getUserObject();
    } catch (ClassCastException e) {
      return null;
    }
  }


  /**
   * Only stores the options; unlike updateOptions, it neither clears the data nor reloads.
   */
  public void setOptions(CoverageOptions optionsArg) {
    this.options = optionsArg;
  }

  /**
     * Adds a node filter at the head of the list, equivalent to prependFilter
     */
  public void insertFilter(NodeFilter f) {
    prependFilter(f);
  }

  /**
     * Adds a node filter at the head of the list
     */
  public void prependFilter(NodeFilter f) {
    nodeFilters.addFirst(f);
    // Clearing the root makes the next getTree call rebuild the tree and apply the new filter
    // list.
    root = null;
  }

  /**
     * Adds a node filter at the end of the list
     */
  public void appendFilter(NodeFilter f) {
    nodeFilters.addLast(f);
    root = null;
  }


  public void removeFilter(NodeFilter f) {
    nodeFilters.remove(f);
    root = null;
  }

  private void applyFilters() {
    filterNode(root);
  }

  /**
   * Works children first, so a filter sees a node only after its descendants have been pruned. The
   * next sibling is saved before recursing, because the child may remove itself from the parent.
   * The root has no parent, so removeFromParent leaves a rejected root in place.
   */
  private void filterNode(DefaultMutableTreeNode n) {
    int nrChildren = n.getChildCount();
    if (nrChildren > 0) {
      for (DefaultMutableTreeNode childNode = (DefaultMutableTreeNode)n.getFirstChild(); childNode != null;) {
        DefaultMutableTreeNode nextSibling = childNode.getNextSibling();
        filterNode(childNode);
        childNode = nextSibling;
      }
    }

    for (int i = 0; i < nodeFilters.size(); i++) {
      NodeFilter f = (NodeFilter) nodeFilters.get(i);
      if (!f.accept(n)) {
        n.removeFromParent();
        return;
      }
    }
  }


  /**
   * Pairs a key for matching nodes across rebuilds with a model node that holds the metrics and
   * the display name shown in the tree.
   */
  public static class NodeWrapper {
    private final String key;
    private final ModelNode model;

    public NodeWrapper(String key, CoverageElement unit, ExtraStats stats) {
        // The display name is the class name for classes, otherwise the package. Method nodes
        // pass their name to the four-argument constructor.
        this(key, unit, stats, unit.isClass() ? unit.getName() : unit.getPackage());
    }

    public NodeWrapper(String key, CoverageElement unit, ExtraStats stats, String displayName) {
        this(key, NodeFactory.createNode(unit, stats), displayName);
    }

    public NodeWrapper(String key, ModelNode model, String displayName) {
        this.key = key;
        this.model = model;
        // The display name is written into the model node, so getName reads it back from the
        // model.
        model.setName(displayName);
    }

    public String getKey() {
      return key;
    }

    /**
     * Returns the stats backing the model's metrics, the same object that package merging combines
     * into through plus.
     */
    public ExtraStats getExtraStats() {
      return model.getMetrics().getBackingExtraStats();
    }

    public CoverageElement getCoverageUnit() {
      return model.getMetrics().getBackingCoverageUnit();
    }

    public String getName() {
        return model.getName();
    }

    public ModelNode getModel() {
      return model;
    }

    /**
     * The tree shows this as the node's label, for example "util (75%)", with the percentage
     * formatted by NumberUtil.
     */
    public String toString() {
      return getName() + " (" + NumberUtil.formatPercent(getCoverageUnit().getPcElementsCovered()) + ")";
    }
  }
}
