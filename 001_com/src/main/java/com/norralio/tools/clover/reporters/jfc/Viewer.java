/*
 * Builds and shows a Swing window for browsing the coverage of one recorded run. main opens a
 * coverage database from the first argument, takes the last run and hands it to the constructor.
 * The constructor wraps the run in a ViewModel and lays out a class tree above a statistics pane
 * on the left, with a source view on the right. Selecting a class node in the tree sends its file
 * coverage and start line to the source view and its figures to the statistics pane; selecting any
 * other coverage node updates only the statistics. Radio buttons below the tree switch between a
 * tree nested by package fragment and a flat list of packages.
 */
package com.norralio.tools.clover.reporters.jfc;

import com.norralio.tools.clover.Clover;
import com.norralio.tools.clover.CloverDbFactory;
import com.norralio.tools.clover.CloverVersionInfo;
import com.norralio.tools.clover.CoverageBrowser;
import com.norralio.tools.clover.CoverageModel;
import com.norralio.tools.clover.Logger;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Toolkit;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.io.IOException;

import javax.swing.ButtonGroup;
import javax.swing.ImageIcon;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JRadioButton;
import javax.swing.JScrollPane;
import javax.swing.JSplitPane;
import javax.swing.JTree;
import javax.swing.SwingConstants;
import javax.swing.SwingUtilities;
import javax.swing.event.TreeSelectionEvent;
import javax.swing.event.TreeSelectionListener;
import javax.swing.tree.DefaultMutableTreeNode;
import javax.swing.tree.DefaultTreeModel;

public class Viewer extends JFrame
{
    private static final Logger LOG = Logger.getInstance(Viewer.class.getName());

    private static final int PREFERRED_WIDTH  = 1000;
    private static final int PREFERRED_HEIGHT = 700;

    private SourceView         srcView;
    private CoverageInfo       infoView;

    private ViewModel  mModel;

    /**
     * Current tree layout flag. It starts false, so the tree first shows one flat node per
     * package, and the toggle listener compares against it so that clicking the already chosen
     * button does nothing.
     */
    private boolean                  mFragment = false;

    public Viewer(CoverageBrowser.RunInfo aInfo)
    {
        // The model must exist before any pane is built, because getClassTreePane and
        // getCoverageInfoPane both read mModel.
        mModel = new ViewModel(aInfo, mFragment);

        setIconImage(createImageIcon("buttons/logo32px.gif", "icon").getImage());


        final JPanel          panel = new JPanel();

        // Closing the window ends the whole JVM, since the viewer runs as a standalone program
        // started from main.
        addWindowListener(new WindowAdapter(){
            public void windowClosing(WindowEvent aEvent) {
                System.exit(0);
            }
        });



        panel.setLayout(new BorderLayout());
        panel.setPreferredSize(new Dimension(PREFERRED_WIDTH, PREFERRED_HEIGHT));

        // The three pane getters create the panes and set srcView and infoView as a side effect.
        // The tree's selection listener relies on both fields being set before the window is shown
        // and a node can be picked.
        final JSplitPane left = new JSplitPane(JSplitPane.VERTICAL_SPLIT, getClassTreePane(), getCoverageInfoPane());
        final JSplitPane theLot = new JSplitPane(JSplitPane.HORIZONTAL_SPLIT, left, getSourceViewPane());
        left.setPreferredSize(new Dimension(400, PREFERRED_HEIGHT));

        panel.add(theLot, BorderLayout.CENTER);


        // Title, packing, centring and showing run on the event dispatch thread. The divider
        // positions are set after show, because proportional locations depend on the split panes
        // already having a size.
        SwingUtilities.invokeLater(new Runnable() {
            public void run() {
                setTitle(" Clover Code Coverage Viewer");

                getContentPane().add(panel, BorderLayout.CENTER);
                pack();

                Dimension screenSize = Toolkit.getDefaultToolkit().getScreenSize();
                // Centres the packed frame on the screen; for example, a 1000x700 frame on a
                // 1920x1080 screen is placed at (460, 190).
                setLocation(screenSize.width/2 - getSize().width/2, screenSize.height/2 - getSize().height/2);


                show();

                // 0.4 gives the left column 40% of the width, and 0.6 gives the tree 60% of that
                // column's height, leaving the rest to the statistics pane.
                theLot.setDividerLocation(0.4);
                left.setDividerLocation(0.6);
            }
        });
    }

    private CoverageInfo getCoverageInfoPane() {
        infoView = new CoverageInfo(mModel);
        infoView.setPreferredSize(new Dimension(400, 280));

        return infoView;
    }

    private JPanel getTreeControlPane(final JTree aTree) {
        final JPanel    pane = new JPanel();
        pane.setLayout(new BorderLayout());

        JPanel butpane = new JPanel();
        butpane.setLayout(new FlowLayout(FlowLayout.LEFT));

        // One listener serves both radio buttons. Command "f" asks for the fragmented layout, "u"
        // for the flat one, and anything else keeps the current layout. The tree model is replaced
        // only when the flag really changes, because getClassTree rebuilds the whole tree and
        // returns a new root in that case.
        ActionListener listener = new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                boolean frag = mFragment;

                if (e.getActionCommand().equals("f")) {
                    frag = true;
                } else if (e.getActionCommand().equals("u")) {
                    frag = false;
                }

                if (frag != mFragment) {
                    mFragment = frag;
                    aTree.setModel(new DefaultTreeModel(mModel.getClassTree(mFragment)));
                }
            }
        };

        // The button group makes the two buttons mutually exclusive, and each initial selection
        // mirrors mFragment so the pressed button matches the tree on show.
        ButtonGroup group = new ButtonGroup();
        JRadioButton fragged = new JRadioButton(createImageIcon("buttons/fragment.gif", "fragged"));
        fragged.setFocusPainted(false);
        fragged.setBorderPainted(true);
        fragged.setContentAreaFilled(false);
        fragged.setActionCommand("f");
        fragged.setSelected(mFragment);
        fragged.setHorizontalAlignment(SwingConstants.CENTER);
        fragged.addActionListener(listener);
        group.add(fragged);

        JRadioButton unfragged = new JRadioButton(createImageIcon("buttons/unfragment.gif", "unfragged"));
        unfragged.setFocusPainted(false);
        unfragged.setBorderPainted(true);
        unfragged.setContentAreaFilled(false);
        unfragged.setActionCommand("u");
        unfragged.setSelected(!mFragment);
        unfragged.setHorizontalAlignment(SwingConstants.CENTER);
        unfragged.addActionListener(listener);
        group.add(unfragged);

        butpane.add(fragged);
        butpane.add(unfragged);

        pane.add(butpane, BorderLayout.WEST);
        pane.add(new JLabel(createImageIcon("buttons/title.gif", "title")), BorderLayout.EAST);

        // preferred size used by the split pane layout
        pane.setPreferredSize(new Dimension(400, 40));

        return pane;
    }

    private ImageIcon createImageIcon(String filename, String description)
    {
        // The leading slash makes getResource resolve the image from the classpath root rather
        // than relative to this class's package.
        String path = "/images/" + filename;
        return new ImageIcon(getClass().getResource(path), description);
    }

    private JPanel getClassTreePane()
    {
        JPanel browsePane = new JPanel();
        browsePane.setLayout(new BorderLayout());

        final JTree tree = new JTree(mModel.getClassTree(mFragment));
        tree.addTreeSelectionListener(new TreeSelectionListener() {
            public void valueChanged(TreeSelectionEvent aEvent) {

                try {
                    DefaultMutableTreeNode selected = (DefaultMutableTreeNode) aEvent.getPath().getLastPathComponent();

                    // Only nodes built by ViewModel carry a NodeWrapper; the unwrapped unit
                    // decides below whether the source view is updated too.
                    final CoverageModel.CoverageUnit node = ((ViewModel.NodeWrapper) selected.getUserObject()).getUnit();
                    if (node.isClass()) {
                        // class node

                        SwingUtilities.invokeLater(new Runnable() {
                            public void run() {
                                // The displayed name is package plus "." plus class name, so
                                // package "a.b" and class "C" give "a.b.C", and the source view is
                                // positioned at the class's start line.
                                srcView.setSource(mModel.getFileCoverage(node.getContainingFile()), node.getPackage() + "." + node.getName(), node.getStartLine());
                                infoView.setNode(node);
                            }
                        });

                    } else {
                        SwingUtilities.invokeLater(new Runnable() {
                            public void run() {
                                infoView.setNode(node);
                            }
                        });
                    }

                } catch (ClassCastException cce) {
                    // not a coverage node (e.g. the root), ignore
                }
            }
        });

        browsePane.add(new JScrollPane(tree), BorderLayout.CENTER);
        browsePane.add(getTreeControlPane(tree), BorderLayout.SOUTH);
        browsePane.setPreferredSize(new Dimension(400, 420));

        return browsePane;
    }

    private SourceView getSourceViewPane()
    {
        srcView = new SourceView();
        srcView.setPreferredSize(new Dimension(600, PREFERRED_HEIGHT));

        return srcView;
    }

    public static void main(String[] aArgs)
    {
        CloverVersionInfo.logStartupMessages(LOG);

        try {
            // The first argument is passed as the database location, so at least one argument is
            // required. The index getNumRuns() - 1 picks the last run the browser holds.
            CoverageBrowser browser = Clover.getBrowser(CloverDbFactory.class.getName(), aArgs[0]);
            CoverageBrowser.RunInfo info = browser.getRunInfo(browser.getNumRuns() - 1);
            new Viewer(info);
        } catch (IOException ioe) {
            // If opening the database fails, the error is logged and main returns without creating
            // a window.
            LOG.error("failed to create a CoverageBrowser.");
            LOG.error("coverage reporting will not proceed.");
            LOG.error("error is ", ioe);
        }

    }
}
