/*
 * Main window of the coverage browser: a package tree, a summary panel and a source viewer in
 * split panes, all fed from one CoverageData and one CoverageTree builder. Selecting a tree node
 * hands its NodeWrapper to showSource, which updates the summary and, for classes, loads the file
 * into the source viewer. The toolbar switches package mode, applies a context filter mask or
 * refreshes, and each of these rebuilds the tree model from treeBuilder. Closing either exits the
 * JVM or wakes threads waiting on the frame, depending on exitOnClose.
 */
package com.norralio.tools.clover.reporters.jfc;

import com.norralio.tools.clover.ConsoleLog;
import com.norralio.tools.clover.ContextFilter;
import com.norralio.tools.clover.CoverageData;
import com.norralio.tools.clover.CoverageDbLoader;
import com.norralio.tools.clover.CoverageInit;
import com.norralio.tools.clover.CoverageStats;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Point;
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
import javax.swing.JButton;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JMenu;
import javax.swing.JMenuBar;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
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

public class Viewer extends JFrame {
    private static final ConsoleLog LOG = ConsoleLog.getInstance();
    private static final int DEFAULT_WIDTH = 1000;
    private static final int DEFAULT_HEIGHT = 700;

    private boolean exitOnClose = true;

    private SourceViewer sourcePanel;
    private CoveragePanel summaryPanel;
    private JTree tree;
    private final CoverageTree treeBuilder;
    private final CoverageData database;

    /**
     * Both dialogs are created on first use and reused afterwards.
     */
    private ReportDialog reportGenerator = null;
    private AboutDialog aboutDialog = null;

    /**
     * This is the current context filter; the filter button compares each new choice against it,
     * so the tree is rebuilt only on a real change.
     */
    private int filterMask = ContextFilter.ALL;

    public Viewer(final CoverageData database, boolean exitOnClose) throws IOException {
        CoverageInit.requireFeature(1);

        this.exitOnClose = exitOnClose;
        this.database = database;

        // Field initializers run before the constructor body, so fragmented is already false here
        // even though it is declared further down.
        treeBuilder = new CoverageTree(database, fragmented);

        createMenuBar();
        setIconImage(UiUtils.loadIcon("logo32px.gif", "icon").getImage());

        final JPanel panel = new JPanel();
        this.addWindowListener(new WindowAdapter() {
            public void windowClosing(WindowEvent e) {
                exit();
            }
        });
        panel.setLayout(new BorderLayout());


        panel.setPreferredSize(new Dimension(DEFAULT_WIDTH, DEFAULT_HEIGHT));

        // The three create methods run in argument order, which sets tree, summaryPanel and
        // sourcePanel before the deferred row selection can fire listeners that use them.
        JSplitPane splitter = new JSplitPane(JSplitPane.VERTICAL_SPLIT,
                createTreePanel(), createSummaryPanel());
        final JSplitPane mainSplitter = new JSplitPane(JSplitPane.HORIZONTAL_SPLIT,
                splitter, createSourcePanel());

        final JSplitPane leftSplitter = splitter;

        splitter.setPreferredSize(new Dimension(400, 700));
        panel.add(mainSplitter, BorderLayout.CENTER);

        // The window is assembled and shown later on the event thread; the constructor returns as
        // soon as this work is queued.
        SwingUtilities.invokeLater(new Runnable() {
            public void run() {
                setTitle(" Clover Code Coverage Viewer");
                getContentPane().add(panel, BorderLayout.CENTER);
                pack();
                Dimension d = Toolkit.getDefaultToolkit().getScreenSize();
                // Centers the packed window on screen: for example, a 1920-pixel-wide screen and a
                // 1000-pixel frame give x = 460.
                setLocation(d.width / 2 - getSize().width / 2, d.height / 2 - getSize().height / 2);
                show();
                // Proportional divider positions are set after show, once the split panes have a
                // real size to divide.
                mainSplitter.setDividerLocation(.4);
                leftSplitter.setDividerLocation(.6);
                // Selecting row 0 fires the tree selection listener, so the root's summary appears
                // at startup.
                tree.setSelectionRow(0);
            }
        });
    }

    public Viewer(CoverageData database) throws IOException {
        this(database, true);
    }

    /**
     * With exitOnClose false the JVM keeps running; notifyAll on this frame's monitor wakes any
     * thread waiting on the Viewer so it can continue once the window is closed.
     */
    private void exit() {
        if (exitOnClose) System.exit(0);
        else
            synchronized (this) {
                notifyAll();
            }
    }

    private void createMenuBar() {
        JMenuBar menu = new JMenuBar();

        JMenu fileMenu = new JMenu("File");
        fileMenu.setMnemonic('F');
        JMenu helpMenu = new JMenu("Help");
        helpMenu.setMnemonic('H');

        JMenuItem exit = new JMenuItem("Exit", 'X');
        exit.setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_F4, ActionEvent.ALT_MASK));

        JMenuItem generate = new JMenuItem("Generate other reports...", 'G');
        JMenuItem about = new JMenuItem("About", 'A');

        fileMenu.add(generate);
        fileMenu.addSeparator();
        fileMenu.add(exit);
        helpMenu.add(about);

        menu.add(fileMenu);
        menu.add(helpMenu);

        setJMenuBar(menu);

        exit.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent ae) {
                // Disposes the frame before exit, so with exitOnClose false the window is released
                // rather than left alive.
                dispose();
                exit();
            }
        });

        generate.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent event) {
                openReportGenerator();
            }
        });

        about.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent event) {
                showAbout();
            }
        });
    }

    private void showAbout() {
        if (aboutDialog == null) {
            aboutDialog = new AboutDialog(this);
        }
        aboutDialog.showDialog();
    }

    private void openReportGenerator() {
        if (reportGenerator == null) reportGenerator = new ReportDialog(this, database);
        reportGenerator.showDialog();
    }

    private CoveragePanel createSummaryPanel() {
        // Kept in summaryPanel so that the toolbar actions and showSource can update it later.
        summaryPanel = new CoveragePanel(treeBuilder);
        summaryPanel.setPreferredSize(new Dimension(400, 280));
        return summaryPanel;
    }

    /**
     * Chooses between the two package layouts passed to treeBuilder.setPackageMode; it starts
     * false, so the unfragmented button is selected at first.
     */
    private boolean fragmented = false;

    private JPanel createToolBar() {
        final String FRAGMENT = "f";
        final String UNFRAGMENT = "u";
        JPanel toolbar = new JPanel();
        toolbar.setLayout(new BorderLayout());

        JPanel layoutPanel = new JPanel();
        layoutPanel.setLayout(new FlowLayout(FlowLayout.LEFT));

        ActionListener viewSelect = new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                // The radio command picks the mode, and the model is rebuilt only when that mode
                // differs from the current one, so clicking the already selected button does
                // nothing.
                boolean vFragmented = fragmented;
                if (evt.getActionCommand().equals(FRAGMENT)) vFragmented = true;
                else if (evt.getActionCommand().equals(UNFRAGMENT)) vFragmented = false;

                if (vFragmented != fragmented) {
                    fragmented = vFragmented;
                    tree.setModel(new DefaultTreeModel(treeBuilder.setPackageMode(fragmented)));
                }
            }
        };

        //// Tree partition style controls - fragmented vs unfragmented
        ButtonGroup group = new ButtonGroup();
        //// fragmented controls
        final JRadioButton fragmentedButton = new JRadioButton(UiUtils.loadIcon("fragment.gif", "fragged"));
        fragmentedButton.setFocusPainted(false);
        fragmentedButton.setBorderPainted(true);
        fragmentedButton.setContentAreaFilled(false);
        fragmentedButton.setActionCommand(FRAGMENT);
        fragmentedButton.setSelected(this.fragmented);
        fragmentedButton.setHorizontalAlignment(SwingConstants.CENTER);
        fragmentedButton.addActionListener(viewSelect);
        group.add(fragmentedButton);

        //// unfragmented controls
        final JRadioButton unfragmented = new JRadioButton(UiUtils.loadIcon("unfragment.gif", "unfragged"));
        unfragmented.setFocusPainted(false);
        unfragmented.setBorderPainted(true);
        unfragmented.setContentAreaFilled(false);
        unfragmented.setActionCommand(UNFRAGMENT);
        unfragmented.setSelected(!this.fragmented);
        unfragmented.setHorizontalAlignment(SwingConstants.CENTER);
        unfragmented.addActionListener(viewSelect);
        group.add(unfragmented);

        final JButton filter = new JButton("filter...");
        filter.setActionCommand("filter");
        // One filter panel lives as long as the window and is seeded with the current mask, so
        // each dialog opens with the previous choice.
        final BlockContextPanel filterPanel = new BlockContextPanel(filterMask);

        filter.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent event) {
                if (event.getActionCommand().equals("filter")) {
                    // showOptionDialog returns the index of the chosen option: 0 for Apply
                    // (YES_OPTION), 1 for Reset (NO_OPTION), 2 for Cancel, and -1 if the dialog is
                    // closed.
                    int result = JOptionPane.showOptionDialog(getContentPane(),
                            new Object[]{filterPanel},
                            "Change the coverage context filter",
                            JOptionPane.DEFAULT_OPTION,
                            JOptionPane.PLAIN_MESSAGE,
                            null,
                            new String[]{"Apply", "Reset", "Cancel"},
                            "Apply");
                    if (result == JOptionPane.YES_OPTION || result == JOptionPane.NO_OPTION) {
                        // Reset restores ContextFilter.ALL. When the mask changes, the builder
                        // takes it, the tree gets a new model and the summary shows the new root.
                        int newMask = (result == JOptionPane.YES_OPTION) ? filterPanel.getCoverageMask() : ContextFilter.ALL;
                        if (newMask != filterMask) {
                            filterMask = newMask;
                            treeBuilder.setMask(filterMask);
                            TreeModel model = new DefaultTreeModel(treeBuilder.setPackageMode(fragmented));
                            tree.setModel(model);

                            DefaultMutableTreeNode rootNode = (DefaultMutableTreeNode) model.getRoot();
                            summaryPanel.showNode((CoverageTree.NodeWrapper) rootNode.getUserObject());
                        }
                    }
                    // Puts the panel back to the mask in force, so edits dropped by Cancel or by
                    // closing the dialog do not show up next time.
                    filterPanel.setSelectedMask(filterMask);
                }
            }
        });

        JButton refresh = new JButton("refresh");
        refresh.setActionCommand("refresh");
        refresh.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent event) {
                if (event.getActionCommand().equals("refresh")) {
                    // Unlike the filter, refresh always rebuilds the model after reloading the
                    // builder and resets the summary to the root.
                    treeBuilder.refresh();
                    TreeModel model = new DefaultTreeModel(treeBuilder.setPackageMode(fragmented));
                    tree.setModel(model);

                    DefaultMutableTreeNode rootNode = (DefaultMutableTreeNode) model.getRoot();
                    summaryPanel.showNode((CoverageTree.NodeWrapper) rootNode.getUserObject());
                }
            }
        });

        layoutPanel.add(fragmentedButton);
        layoutPanel.add(unfragmented);
        layoutPanel.add(refresh);
        layoutPanel.add(filter);

        toolbar.add(layoutPanel, BorderLayout.WEST);

        toolbar.add(new JLabel(UiUtils.loadIcon("title.gif", "title")), BorderLayout.EAST);

        toolbar.setPreferredSize(new Dimension(400, 40));

        return toolbar;
    }

    private JPanel createTreePanel() {
        JPanel treePanel = new JPanel();
        treePanel.setLayout(new BorderLayout());
        // The tree is stored in the field that the toolbar listeners and findWrapperAt use to swap
        // models and hit-test.
        tree = new JTree(treeBuilder.setPackageMode(fragmented));

        tree.addTreeSelectionListener(new TreeSelectionListener() {
            public void valueChanged(TreeSelectionEvent e) {
                // Only a selected path counts (a new model deselects the removed node). Nodes
                // whose user object is not a NodeWrapper are ignored.
                CoverageTree.NodeWrapper wrapper = findWrapper(e.getPath());
                if (wrapper != null && e.isAddedPath()) {
                    showSource(wrapper);
                }
            }
        });

        tree.addMouseListener(new MouseAdapter() {
            public void mousePressed(MouseEvent evt) {
                // Popup triggers are checked on both press and release because platforms differ in
                // which of the two reports the trigger.
                if (evt.isPopupTrigger()) selectNodeAt(evt);
            }

            public void mouseReleased(MouseEvent evt) {
                if (evt.isPopupTrigger()) selectNodeAt(evt);
            }

            private void selectNodeAt(MouseEvent evt) {
                CoverageTree.NodeWrapper wrapper = findWrapperAt(evt.getPoint());
                if (wrapper != null)
                    selectNode(wrapper);
            }
        });

        treePanel.add(new JScrollPane(tree), BorderLayout.CENTER);
        treePanel.add(createToolBar(), BorderLayout.SOUTH);
        treePanel.setPreferredSize(new Dimension(400, 420));
        return treePanel;
    }

    private CoverageTree.NodeWrapper findWrapper(TreePath path) {
        try {
            // Returns null when the last path element is not a DefaultMutableTreeNode holding a
            // NodeWrapper, which callers treat as nothing to show.
            return (CoverageTree.NodeWrapper) ((DefaultMutableTreeNode) path.getLastPathComponent()).getUserObject();
        } catch (ClassCastException ex) {
            return null;
        }
    }

    private CoverageTree.NodeWrapper findWrapperAt(Point p) {
        // getClosestPathForLocation picks the nearest row even when the point lies below the last
        // one; it gives null only when the tree has no rows.
        TreePath path = tree.getClosestPathForLocation(p.x, p.y);
        if (path == null) return null;
        return findWrapper(path);
    }

    private void selectNode(CoverageTree.NodeWrapper wrapper) {
        // popup selection currently has no action
    }


    private void showSource(final CoverageTree.NodeWrapper wrapper) {
        // Deferred onto the event thread. Every node updates the summary, and class nodes also
        // load their file into the source viewer along with the class's start line.
        SwingUtilities.invokeLater(new Runnable() {
            public void run() {
                CoverageStats element = wrapper.getElement();
                if (element.isClass()) {
                    sourcePanel.displayFile(treeBuilder.findFile(element.getContainingFile().getPath()),
                            element.getPackage() + "." + element.getName(),
                            element.getStartLine());
                    summaryPanel.showNode(wrapper);
                } else {
                    summaryPanel.showNode(wrapper);
                }
            }
        });
    }

    private SourceViewer createSourcePanel() {
        sourcePanel = new SourceViewer();
        sourcePanel.setPreferredSize(new Dimension(600, DEFAULT_HEIGHT));
        return sourcePanel;
    }

    public static void main(String args[]) {
        CoverageInit.init(LOG);

        // The first argument is the coverage database location; without it, only an error is
        // logged and no window opens.
        if (args.length < 1) {
            LOG.error("Coverage database not specified.");
            return;
        }

        try {
            CoverageData database = CoverageDbLoader.loadCoverage(args[0]);
            // The constructor queues the window on the event thread and returns, so main ends
            // while the window stays open; exitOnClose is true here, so closing the window exits
            // the JVM.
            new Viewer(database);
        } catch (IOException e) {
            // The stack trace goes only to the debug log, and the error line names the path that
            // failed to load.
            LOG.debug("failed to create a CoverageBrowser.", e);
            LOG.error("Unable to load the coverage database at '" + args[0] + "'");
        }
    }

}
