/*
 * Provides the main window of a coverage viewer: a frame with a menu bar, a left side that stacks
 * a project tree (with mode and expansion buttons) above a summary panel, and a source panel on
 * the right. The constructor builds a ProjectModel for the named database and creates every
 * component, then leaves packing, centring, showing and selecting the first row to the event
 * thread. Selecting a tree node records selectedPath and opens the node: class nodes load their
 * source coverage into the SourcePanel, and every opened node updates the summary. Switching
 * fragmented mode rebuilds the tree model from the ProjectModel and selects the previously chosen
 * path again. Closing the window either ends the JVM or wakes threads waiting on this frame's
 * monitor.
 */
package com.norralio.tools.clover.reporters.jfc;

import com.norralio.tools.clover.ConsoleLog;
import com.norralio.tools.clover.CoverageInit;
import com.norralio.tools.clover.CoverageStats;
import com.norralio.tools.clover.SourceCoverage;
import com.norralio.tools.clover.reporters.jfc.actions.CollapseAllAction;
import com.norralio.tools.clover.reporters.jfc.actions.ExpandAllAction;
import com.norralio.tools.clover.reporting.jfc.IconLoader;
import com.norralio.tools.clover.reporting.jfc.ProjectModel;
import com.norralio.tools.clover.reporting.jfc.SummaryPanel;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.Event;
import java.awt.FlowLayout;
import java.awt.Toolkit;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.io.IOException;

import javax.swing.ButtonGroup;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JMenu;
import javax.swing.JMenuBar;
import javax.swing.JMenuItem;
import javax.swing.JPanel;
import javax.swing.JRadioButton;
import javax.swing.JScrollPane;
import javax.swing.JSplitPane;
import javax.swing.JTree;
import javax.swing.KeyStroke;
import javax.swing.SwingConstants;
import javax.swing.SwingUtilities;
import javax.swing.event.TreeSelectionEvent;
import javax.swing.event.TreeSelectionListener;
import javax.swing.tree.DefaultMutableTreeNode;
import javax.swing.tree.DefaultTreeModel;
import javax.swing.tree.TreeModel;
import javax.swing.tree.TreePath;

/**
 * A graphical viewer for Clover code coverage data. It shows the project
 * in a tree, together with a summary panel for the selected node and a
 * source panel for the selected class.
 */
public class Viewer extends JFrame {
    /*
    ----------------------------- STATIC MEMBERS ----------------------------------  
    */
    private static final ConsoleLog LOG = ConsoleLog.getInstance();

    /**
     * The preferred width of the viewer window is 1000 pixels
     */
    private static final int PREFERRED_WIDTH = 1000;

    /**
     * The preferred height of the viewer window is 700 pixels.
     */
    private static final int PREFERRED_HEIGHT = 700;

    /*
    ----------------------------- INSTANCE MEMBERS --------------------------------  
    */

    private boolean closeExits = true;

    /**
     * Assigned by createSourcePanel while the constructor runs, and used later by openSource on
     * the event thread.
     */
    private SourcePanel sourcePanel;

    private SummaryPanel summaryPanel;

    /**
     * Assigned by buildTreePanel; refreshTree replaces its model but keeps the same JTree.
     */
    private JTree tree;

    private final ProjectModel projectModel;

    private String projectName;

    /** Icon for the filter-off state */
    private final ImageIcon filterOffIcon = IconLoader.loadIcon("sqoff.gif", "filter off");

    /** Icon for the filter-on state */
    private final ImageIcon filterOnIcon = IconLoader.loadIcon("sqblue.gif", "filter on");

    /**
     * Holds the last path added to the selection, or null before the first selection; refreshTree
     * maps it into a rebuilt tree.
     */
    private TreePath selectedPath;

    /**
     * Created on first use by showReports and reused for later calls, as aboutDialog is by
     * showAbout.
     */
    private ReportsDialog reportsDialog = null;

    private AboutDialog aboutDialog = null;

    /**
     * Starts at 65535, the same value the ProjectModel is built with, so setFilterMask(65535) at
     * start does nothing.
     */
    private int filterMask = 65535;

    /**
     * Selects which tree shape ProjectModel.buildTree produces; false at start, and changed only
     * by the mode radio buttons.
     */
    private boolean fragmented = false;

    private long timestamp = 0;

    /**
     * Create a GUI instance of the Clover viewer.
     * @param projectName The coverage database to load.
     */
    public Viewer(String projectName, long timestamp, boolean closeExits) {
        CoverageInit.init(1L);

        this.closeExits = closeExits;
        this.projectName = projectName;
        this.timestamp = timestamp;

        // Field initialisers have already run, so fragmented is false here and the model is built
        // in unfragmented mode.
        projectModel = new ProjectModel("project",
                                        this.projectName,
                                        this.timestamp,
                                        65535,
                                        fragmented, null);

        buildMenuBar();
        setIconImage(IconLoader.loadIcon("logo32px.gif", "icon").getImage());
        final JPanel panel = new JPanel();

        // Closing the window goes through exitOnClose; the default close operation is not changed,
        // so the frame itself is only hidden.
        addWindowListener(new WindowAdapter() {
            public void windowClosing(WindowEvent evt) {
                exitOnClose();
            }
        });

        panel.setLayout(new BorderLayout());
        panel.setPreferredSize(new Dimension(PREFERRED_WIDTH, PREFERRED_HEIGHT));

        final JSplitPane outerSplit;

        // Building the children here assigns the tree and summaryPanel fields, which the deferred
        // task below and the tree listeners rely on.
        final JSplitPane treeSplit = new JSplitPane(JSplitPane.VERTICAL_SPLIT,
                                                    buildTreePanel(),
                                                    createSummaryPanel().getPanel());

        outerSplit = new JSplitPane(JSplitPane.HORIZONTAL_SPLIT,
                                    treeSplit,
                                    createSourcePanel());

        treeSplit.setPreferredSize(new Dimension(400, 700));
        treeSplit.setMinimumSize(new Dimension(0, 0));

        panel.add(outerSplit, BorderLayout.CENTER);

        // The proportional setDividerLocation calls have no effect until the split panes are
        // realised and sized, so they come after pack and show. Selecting row 0 fires the tree
        // listener, which fills the summary for the root.
        SwingUtilities.invokeLater(new Runnable() {
            public void run() {
                setTitle(" Clover Code Coverage Viewer");
                getContentPane().add(panel, BorderLayout.CENTER);
                pack();
                java.awt.Dimension screenSize = Toolkit.getDefaultToolkit().getScreenSize();
                // Centres the packed frame; for example, a 1920x1080 screen and a 1000x760 frame
                // give the location (460, 160).
                setLocation(screenSize.width / 2 - getSize().width / 2,
                            screenSize.height / 2 - getSize().height / 2);
                show();
                outerSplit.setDividerLocation(.4);
                treeSplit.setDividerLocation(.6);
                tree.setSelectionRow(0);
            }
        });
    }

    /**
     * When closeExits is false, threads blocked in wait() on this Viewer are woken. The
     * synchronized block is required, because notifyAll without holding the monitor throws
     * IllegalMonitorStateException.
     */
    private void exitOnClose() {
        if (closeExits) {
            System.exit(0);
        } else {
            synchronized (this) {
                notifyAll();    
            }
        }
    }

    private void buildMenuBar() {
        JMenuBar mb = new JMenuBar();

        JMenu fileMenu = new JMenu("File");
        fileMenu.setMnemonic(KeyEvent.VK_F);

        JMenu helpMenu = new JMenu("Help");
        helpMenu.setMnemonic(KeyEvent.VK_H);

        JMenuItem quitItem = new JMenuItem("Exit", KeyEvent.VK_X);
        quitItem.setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_F4, Event.ALT_MASK));

        JMenuItem reportItem = new JMenuItem("Generate other reports...", KeyEvent.VK_G);

        JMenuItem aboutItem = new JMenuItem("About", KeyEvent.VK_A);

        fileMenu.add(reportItem);
        fileMenu.addSeparator();
        fileMenu.add(quitItem);

        helpMenu.add(aboutItem);

        mb.add(fileMenu);
        mb.add(helpMenu);

        setJMenuBar(mb);

        quitItem.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent evt) {
                // Disposing first means the window is already gone when the JVM exits or when
                // waiting threads resume.
                dispose();
                exitOnClose();
            }
        });

        reportItem.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent evt) {
                showReports();
            }
        });

        aboutItem.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent evt) {
                showAbout();
            }
        });

    }

    private void showAbout() {
        if (aboutDialog == null) {
            aboutDialog = new AboutDialog(this);
        }

        aboutDialog.display();
    }

    private void showReports() {
        if (reportsDialog == null) {
            reportsDialog = new ReportsDialog(this, this.projectName);
        }
        reportsDialog.display();
    }

    private SummaryPanel createSummaryPanel() {
        summaryPanel = new SummaryPanel();
        return summaryPanel;
    }

    /**
     * Both radio buttons share one listener that maps the action command "f" to fragmented and "u"
     * to unfragmented. The tree is rebuilt only when the value actually changes, so clicking the
     * button that is already selected does nothing. The ButtonGroup keeps only one of the two
     * buttons selected.
     */
    private JPanel buildFilterPanel() {
        final String FRAGMENTED_STR = "f";
        final String UNFRAGMENTED_STR = "u";

        JPanel out = new JPanel();
        out.setLayout(new BorderLayout());


        final JPanel filter = new JPanel();
        filter.setLayout(new FlowLayout(FlowLayout.LEFT));
        ActionListener sortListener = new ActionListener() {
            public void actionPerformed(ActionEvent evt) {
                boolean newFragVal = fragmented;

                if (evt.getActionCommand().equals(FRAGMENTED_STR)) {
                    newFragVal = true;
                } else if (evt.getActionCommand().equals(UNFRAGMENTED_STR)) {
                    newFragVal = false;
                }

                if (newFragVal != fragmented) {
                    fragmented = newFragVal;
                    refreshTree();
                }
            }
        };

        ButtonGroup sortGroup = new ButtonGroup();

        JRadioButton fragButton = new JRadioButton(IconLoader.loadIcon("fragment.gif", "fragged"));
        fragButton.setFocusPainted(false);
        fragButton.setBorderPainted(true);
        fragButton.setContentAreaFilled(false);
        fragButton.setActionCommand(FRAGMENTED_STR);
        fragButton.setSelected(fragmented);
        fragButton.setHorizontalAlignment(SwingConstants.CENTER);
        fragButton.addActionListener(sortListener);
        sortGroup.add(fragButton);

        JRadioButton unfragButton = new JRadioButton(IconLoader.loadIcon("unfragment.gif", "unfragged"));
        unfragButton.setFocusPainted(false);
        unfragButton.setBorderPainted(true);
        unfragButton.setContentAreaFilled(false);
        unfragButton.setActionCommand(UNFRAGMENTED_STR);
        unfragButton.setSelected(!fragmented);
        unfragButton.setHorizontalAlignment(SwingConstants.CENTER);
        unfragButton.addActionListener(sortListener);
        sortGroup.add(unfragButton);

        // The expand and collapse actions receive this viewer so they can act on its tree.
        JButton expandAllButton = new JButton(new ExpandAllAction(this));

        JButton collapseAllButton = new JButton(new CollapseAllAction(this));

        filter.add(fragButton);
        filter.add(unfragButton);
        filter.add(collapseAllButton);
        filter.add(expandAllButton);

        out.add(filter, BorderLayout.WEST);
        out.add(new JLabel(IconLoader.loadIcon("title.gif", "title")), BorderLayout.EAST);

        return out;
    }

    /**
     * Builds a new DefaultTreeModel in the current mode. If a path was selected, findPath maps it
     * into the new tree; if it is not found there, selectedPath becomes null and nothing is
     * selected. With no earlier selection, the summary shows the root's metrics instead.
     */
    public void refreshTree() {
        TreeModel tm = new DefaultTreeModel(projectModel.buildTree(fragmented));

        tree.setModel(tm);

        if (selectedPath != null) {
            selectedPath = projectModel.findPath(selectedPath);
            if (selectedPath != null) {
                tree.setSelectionPath(selectedPath);
                tree.scrollPathToVisible(selectedPath);
            }
        } else {
            ProjectModel.NodeWrapper nw =
                    (ProjectModel.NodeWrapper)((DefaultMutableTreeNode)tm.getRoot()).getUserObject();

            summaryPanel.showNode(nw.getMetrics(), nw.getInfo());
        }
    }

    /**
     * Only reloads the model's data; the tree is rebuilt when refreshTree is called.
     */
    public void reloadProject() {
        projectModel.reload();
    }

    public int getFilterMask() {
        return filterMask;
    }

    /**
     * The change is forwarded to the model only when the mask differs, so setting the same value
     * again costs nothing.
     */
    public void setFilterMask(int mask) {
        if (mask != filterMask) {
            filterMask = mask;
            projectModel.setFilter(filterMask);
        }
    }

    public ProjectModel getProjectModel() {
        return projectModel;
    }

    private JPanel buildTreePanel() {
        JPanel out = new JPanel();

        out.setLayout(new BorderLayout());

        // The initial tree uses the current fragmented value; setExpandsSelectedPaths makes
        // selecting a path expand its parent nodes.
        tree = new JTree(projectModel.buildTree(fragmented));
        tree.setExpandsSelectedPaths(true);
        tree.addTreeSelectionListener(new TreeSelectionListener() {
            public void valueChanged(TreeSelectionEvent e) {
                // Ignores events that only remove a path, so clearing or changing the selection
                // does not open anything for the removed node.
                if (e.isAddedPath()) {
                    selectedPath = e.getPath();
                    ProjectModel.NodeWrapper nw = ProjectModel.getNodeWrapper(selectedPath);

                    if (nw != null) {
                        openSource(nw);
                    }
                }
            }
        });

        // The popup trigger is checked on both press and release because platforms differ on which
        // of the two events reports it.
        tree.addMouseListener(new MouseAdapter() {
            public void mousePressed(MouseEvent evt) {
                if (evt.isPopupTrigger()) {
                    handlePopup(evt);
                }
            }

            public void mouseReleased(MouseEvent evt) {
                if (evt.isPopupTrigger()) {
                    handlePopup(evt);
                }
            }

            private void handlePopup(MouseEvent evt) {
                ProjectModel.NodeWrapper nw = nodeAt(evt.getPoint());

                if (nw != null) {
                    onNodePopup(nw);
                }
            }
        });

        out.add(new JScrollPane(tree), BorderLayout.CENTER);
        out.add(buildFilterPanel(), BorderLayout.SOUTH);

        return out;
    }

    /**
     * getClosestPathForLocation returns the nearest row even for points below the last row, and
     * null only when the tree has no rows.
     */
    private ProjectModel.NodeWrapper nodeAt(java.awt.Point pt) {
        TreePath tp = tree.getClosestPathForLocation((int)pt.getX(), (int)pt.getY());
        if (tp == null) {
            return null;
        }
        return ProjectModel.getNodeWrapper(tp);
    }

    private void onNodePopup(ProjectModel.NodeWrapper nw) {
    }

    /**
     * The work is deferred to the event thread. Only class nodes load source, under a name made of
     * package and class name, for example "a.b" and "C" give "a.b.C". When the file matches the
     * one already shown, updateSource refreshes it in place; otherwise showSource opens it at the
     * class's start line. An IOException leaves the source panel unchanged, and the summary is
     * updated in both cases.
     */
    private void openSource(final ProjectModel.NodeWrapper nw) {
        SwingUtilities.invokeLater(new Runnable() {
            public void run() {
                CoverageStats info = nw.getInfo();

                if (info.isClass()) {
                    try {
                        String fqName = info.getPackage() + "." + info.getName();
                        java.io.File f = info.getContainingFile();
                        java.io.File oldFile = sourcePanel.getCurrentFile();
                        SourceCoverage sc = projectModel.getSourceCoverage(f);
                        if (isSameFile(oldFile, f)) {
                            sourcePanel.updateSource(sc);
                        } else {
                            sourcePanel.showSource(sc, fqName, info.getStartLine());
                        }
                    } catch (IOException e) {
                        // source not readable; only the summary is updated
                    }
                }

                summaryPanel.showNode(nw.getMetrics(), nw.getInfo());
            }
        });
    }

    /**
     * Returns false if either file is null, so the first class opened always goes through
     * showSource; otherwise both absolute paths and both modification times must match.
     */
    private boolean isSameFile(java.io.File first, java.io.File second) {
        return (first != null &&
                second != null &&
                first.getAbsoluteFile().equals(second.getAbsoluteFile()) &&
                first.lastModified() == second.lastModified());
    }

    private SourcePanel createSourcePanel() {
        sourcePanel = new SourcePanel();
        sourcePanel.setPreferredSize(new Dimension(600, 700));
        // A zero minimum size lets the outer divider shrink the source panel completely.
        sourcePanel.setMinimumSize(new Dimension(0, 0));
        return sourcePanel;
    }

    /**
     * Expects the coverage database as the first argument and opens a viewer with timestamp 0 that
     * ends the JVM when closed.
     */
    public static void main(String[] args) {
        CoverageInit.setLog(LOG);

        // With no argument, an error is logged and no window is created.
        if (args.length < 1) {
            LOG.error("Coverage database not specified.");
            return;
        }

        new Viewer(args[0], 0, true);
    }
}
