/*
 * Connects a code coverage tool to the IDE for one project: it adds menu and toolbar actions,
 * builds a tool window with a coverage tree and a summary panel, and paints per-line coverage into
 * editors. Settings arrive through readExternal or the settings page, and applySettings copies
 * them into fields; it also registers or removes the tool window. When the project opens,
 * findProjectRoot fixes the root that getCoverageDbPath builds on. initToolWindowUi then runs the
 * licence checks before createToolWindowUi loads the database into a CoverageTree and wires the
 * tree and editor listeners. Tree selections and editor switches both end in applyHighlightsAt or
 * clearEditorHighlights, which keep each editor's highlighters and mouse listener in maps so they
 * can be removed later.
 */
package com.norralio.tools.clover.idea;

import com.norralio.tools.clover.BuildOptions;
import com.norralio.tools.clover.ConsoleLog;
import com.norralio.tools.clover.CoverageData;
import com.norralio.tools.clover.CoverageDbLoader;
import com.norralio.tools.clover.CoverageInit;
import com.norralio.tools.clover.CoverageStats;
import com.norralio.tools.clover.SourceCoverage;
import com.norralio.tools.clover.idea.actions.CloverCoverageSummaryAction;
import com.norralio.tools.clover.idea.actions.CloverInitBuildAction;
import com.norralio.tools.clover.idea.actions.CloverViewAutoscrollToggleAction;
import com.norralio.tools.clover.idea.actions.CloverViewCollapseAllAction;
import com.norralio.tools.clover.idea.actions.CloverViewCoverageToggleAction;
import com.norralio.tools.clover.idea.actions.CloverViewExpandAllAction;
import com.norralio.tools.clover.idea.actions.CloverViewFilterToggleAction;
import com.norralio.tools.clover.idea.actions.CloverViewPkgFlattenToggleAction;
import com.norralio.tools.clover.idea.actions.CloverViewRefreshAction;
import com.norralio.tools.clover.idea.config.CloverConfigPanel;
import com.norralio.tools.clover.idea.config.ConfigPanel;
import com.norralio.tools.clover.idea.config.Settings;
import com.norralio.tools.clover.reporters.jfc.CoverageSummaryPanel;
import com.norralio.tools.clover.reporters.jfc.CoverageTreeCellRenderer;
import com.norralio.tools.clover.util.format.TextFormatter;
import com.intellij.openapi.actionSystem.ActionManager;
import com.intellij.openapi.actionSystem.ActionToolbar;
import com.intellij.openapi.actionSystem.Anchor;
import com.intellij.openapi.actionSystem.Constraints;
import com.intellij.openapi.actionSystem.DefaultActionGroup;
import com.intellij.openapi.components.ProjectComponent;
import com.intellij.openapi.diagnostic.Logger;
import com.intellij.openapi.editor.Document;
import com.intellij.openapi.editor.Editor;
import com.intellij.openapi.editor.LogicalPosition;
import com.intellij.openapi.editor.ScrollType;
import com.intellij.openapi.editor.event.DocumentEvent;
import com.intellij.openapi.editor.event.DocumentListener;
import com.intellij.openapi.editor.event.EditorMouseEvent;
import com.intellij.openapi.editor.event.EditorMouseMotionListener;
import com.intellij.openapi.editor.markup.HighlighterTargetArea;
import com.intellij.openapi.editor.markup.LineMarkerRenderer;
import com.intellij.openapi.editor.markup.MarkupModel;
import com.intellij.openapi.editor.markup.RangeHighlighter;
import com.intellij.openapi.editor.markup.TextAttributes;
import com.intellij.openapi.fileEditor.FileEditorManager;
import com.intellij.openapi.fileEditor.FileEditorManagerEvent;
import com.intellij.openapi.fileEditor.FileEditorManagerListener;
import com.intellij.openapi.fileEditor.OpenFileDescriptor;
import com.intellij.openapi.options.Configurable;
import com.intellij.openapi.options.ConfigurationException;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.projectRoots.ProjectRootManager;
import com.intellij.openapi.projectRoots.ProjectRootType;
import com.intellij.openapi.ui.Messages;
import com.intellij.openapi.util.InvalidDataException;
import com.intellij.openapi.util.JDOMExternalizable;
import com.intellij.openapi.util.WriteExternalException;
import com.intellij.openapi.vfs.LocalFileSystem;
import com.intellij.openapi.vfs.VirtualFile;
import com.intellij.openapi.wm.ToolWindow;
import com.intellij.openapi.wm.ToolWindowAnchor;
import com.intellij.openapi.wm.ToolWindowManager;
import com.intellij.openapi.wm.ToolWindowType;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Graphics;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.io.File;
import java.io.IOException;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import javax.swing.Icon;
import javax.swing.ImageIcon;
import javax.swing.JComponent;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTree;
import javax.swing.border.EmptyBorder;
import javax.swing.event.TreeSelectionEvent;
import javax.swing.event.TreeSelectionListener;
import javax.swing.tree.DefaultMutableTreeNode;
import javax.swing.tree.DefaultTreeModel;
import javax.swing.tree.TreeNode;
import javax.swing.tree.TreePath;

import org.jdom.Element;

/**
 * Main plugin logic. Connects the various plugin pieces together.
 */
public class CloverProjectComponent
        implements ProjectComponent, Configurable, JDOMExternalizable {
    /**
     * Places the menu group directly after the IDE's build menu entry in the main menu.
     */
    private static final Constraints BUILD_MENU_CONSTRAINTS =
            new Constraints(Anchor.AFTER, "BuildMenu");

    /**
     * Places the toolbar group directly before the project-properties entry of the main toolbar.
     */
    private static final Constraints TOOLBAR_CONSTRAINTS =
            new Constraints(Anchor.BEFORE, "ProjectProperties");

    public static final String PLUGIN_NAME = "Clover";

    private static final Logger LOG =
            Logger.getInstance(CloverProjectComponent.class.getName());

    public static final String CLOVER_DIR_NAME = ".clover";

    // maps a Project to its plugin component
    private static Map instances = new HashMap();

    /**
     * Shown on the tool window, which registerToolWindow2 sets it on.
     */
    private static final ImageIcon smallIcon = new ImageIcon(
            CloverProjectComponent.class
                    .getResource("/icons/clover_tny.png"));

    /**
     * Returned by getIcon for the settings page.
     */
    private static final ImageIcon largeIcon = new ImageIcon(
            CloverProjectComponent.class
                    .getResource("/icons/clover_lge.png"));

    /**
     * Static, so one flag is shared by the components of every open project; initComponent uses it
     * to add the global menu and toolbar groups once per loaded class rather than once per
     * project.
     */
    private static boolean actionsRegistered = false;

    /**
     * The same adapter is passed to CoverageInit.init and installed as the ConsoleLog instance.
     */
    private IdeaLogAdapter viewState;
    /**
     * A single attributes object is shared by every poor-coverage highlighter; applySettings
     * changes its background in place, and highlighters created later reuse it.
     */
    private final TextAttributes highlightAttributes = new TextAttributes();
    private Settings settings;
    private Color errorStripeColor = Color.red;
    private boolean showGutterCoverage = true;
    /**
     * Passed to CoverageTree.setLimit on every model; it holds the constructor's starting value
     * until a stored CONTEXT_FILTER replaces it.
     */
    private int contextFilter;
    private boolean loadCoverageAtStartup = false;
    private boolean autoScroll = true;
    private boolean flattenPackages = true;
    /**
     * Gates whether editors get coverage highlights; applySettings resets it to
     * loadCoverageAtStartup each time settings are applied, and selectNode turns it on.
     */
    private boolean coverageEnabled = loadCoverageAtStartup;
    private boolean showSummaryInToolbar = true;
    private Project project;
    private ToolWindow toolWindow;
    private ActionToolbar toolbar;
    /**
     * Absolute path of the first project root; it stays null until findProjectRoot finds a root.
     */
    private String projectRoot;
    private CoverageData coverageData;
    /**
     * Either built from a loaded database or, when none is loaded, a tree that only carries a
     * message.
     */
    private CoverageTree treeModel;
    private ConfigPanel configPanel;
    private JPanel mainPanel;
    private CoverageSummaryPanel summaryPanel;
    private JTree tree;
    private final CoverageTreeCellRenderer treeRenderer;
    /**
     * True until coverage is first requested; while it is true and startup loading is off,
     * loadCoverageData does not read the database.
     */
    private boolean dbNotLoaded = true;
    /**
     * Kept across tree rebuilds; refreshView maps it into the new tree with findTreePath.
     */
    private TreePath selectedPath;
    /**
     * These maps are keyed by Editor and hold that editor's highlighter list and its mouse motion
     * listener; they are created in createToolWindowUi, so the highlight methods need the tool
     * window UI to be built first.
     */
    private Map highlightsByEditor;
    private Map listenersByEditor;
    private Map editorMarkers;
    /**
     * Turned off by a failed licence check or by the PLUGIN_ENABLED setting; most behaviour
     * methods return early while it is false.
     */
    private boolean pluginEnabled = true;
    private boolean toolWindowRegistered = false;

    /**
     * The tree renderer's icons are loaded as resources relative to Configurable, so they come
     * from the IDE's own resource path, not from this plugin's icons folder.
     */
    public CloverProjectComponent(Project project) {
        this.project = project;
        treeRenderer = new CoverageTreeCellRenderer(
                new ImageIcon(
                        Configurable.class
                                .getResource("/icon_small.png")),
                new ImageIcon(
                        Configurable.class
                                .getResource("/nodes/packageOpen.png")),
                new ImageIcon(
                        Configurable.class
                                .getResource("/nodes/packageClosed.png")),
                new ImageIcon(
                        Configurable.class
                                .getResource("/nodes/class.png")),
                new ImageIcon(
                        Configurable.class
                                .getResource("/nodes/interface.png")));
        viewState = new IdeaLogAdapter(LOG);
        this.settings = new Settings();
        // Starting filter value; applySettings keeps it only when the settings hold no
        // CONTEXT_FILTER.
        contextFilter = 32767;
        // ConsoleLog holds a single global instance, so the most recently constructed component's
        // adapter receives all log output.
        ConsoleLog.setInstance(viewState);
        // Registers the component so that getInstance can find it by project.
        instances.put(project, this);
    }

    /**
     * Returns null for a project that has no component, or after disposeComponent has removed it.
     */
    public static CloverProjectComponent getInstance(Project project) {
        return (CloverProjectComponent) instances.get(project);
    }
    
    // =================================================================== //
    // ==== ProjectComponent API ========================================= //
    // =================================================================== //

    public void projectOpened() {
        // The root must be found first, because createToolWindowUi loads the database from
        // getCoverageDbPath, which prefixes the path with projectRoot.
        findProjectRoot();
        initToolWindowUi();
    }

    public void projectClosed() {
        // The null check skips projects whose tool window was never built, such as after a refused
        // licence.
        if (toolWindow != null) {
            unregisterToolWindow2();
        }
    }

    public String getComponentName() {
        return "CloverPlugin";
    }

    public void initComponent() {
        // Both groups are added to global IDE action groups, so a second project must not add them
        // again.
        if (!actionsRegistered) {
            final DefaultActionGroup buildActionGroup =
                    new DefaultActionGroup("Clover", false);

            // The same two action objects are placed in both the menu group and the toolbar group.
            final CloverInitBuildAction buildAction =
                    new CloverInitBuildAction();
            final CloverViewCoverageToggleAction coverageToggleAction =
                    new CloverViewCoverageToggleAction();
            buildActionGroup.add(buildAction);
            buildActionGroup.add(coverageToggleAction);
            ((DefaultActionGroup) ActionManager.getInstance().getAction("MainMenu"))
                    .add(buildActionGroup, BUILD_MENU_CONSTRAINTS);

            final DefaultActionGroup toolbarActionGroup = new DefaultActionGroup("Clover", false);
            toolbarActionGroup.add(buildAction);
            toolbarActionGroup.add(coverageToggleAction);
            toolbarActionGroup.add(new CloverCoverageSummaryAction());
            toolbarActionGroup.addSeparator();

            ((DefaultActionGroup) ActionManager.getInstance().getAction("MainToolBar"))
                    .add(toolbarActionGroup, TOOLBAR_CONSTRAINTS);

            actionsRegistered = true;
        }
    }

    public void disposeComponent() {
        // The project is gone, so the map no longer keeps it and this component alive.
        instances.remove(project);
    }

    // =================================================================== //
    // ==== Configurable API ============================================= //
    // =================================================================== //

    public String getDisplayName() {
        return "Clover";
    }

    public Icon getIcon() {
        return largeIcon;
    }

    public String getHelpTopic() {
        return null;
    }

    /**
     * A fresh panel is built each time the settings page opens and is filled from the current
     * settings.
     */
    public JComponent createComponent() {
        this.configPanel = new CloverConfigPanel();
        if (settings != null) {
            this.configPanel.loadConfig(settings);
        }
        return this.configPanel;
    }

    /**
     * configPanel is only set between createComponent and disposeUIResources, so the IDE must call
     * this inside that window.
     */
    public boolean isModified() {
        return this.configPanel.isChanged();
    }

    /**
     * saveConfig returns the settings object to keep; the fields are then updated from it, and the
     * tree is rebuilt so filter and layout changes show.
     */
    public void apply() throws ConfigurationException {
        this.settings = this.configPanel.saveConfig(this.settings);
        applySettings();
        refreshView();
    }

    private void applySettings() {
        // The plugin flag is handled first, so the tool window is registered or removed before the
        // other values change. registerToolWindow2 does nothing while mainPanel is null, so a
        // readExternal that runs before the project opens leaves registration to
        // createToolWindowUi.
        pluginEnabled = settings.getBoolean("PLUGIN_ENABLED", pluginEnabled);
        if (pluginEnabled && !toolWindowRegistered) {
            registerToolWindow2();
        } else if (!pluginEnabled && toolWindowRegistered) {
            unregisterToolWindow2();
        }

        // The second argument to each getter is the fallback used when the key is absent from the
        // stored settings.
        highlightAttributes.setBackgroundColor(
                new Color(settings.getInt("SRC_HILIGHT_RGB",
                        0xfac8c8)));

        errorStripeColor = new Color(settings.getInt("ERROR_STRIPE_RGB",
                0xff0000));
        int oldContextFilter = contextFilter;
        contextFilter = settings.getInt("CONTEXT_FILTER", contextFilter);

        // An existing model is only told of a changed filter; a model built later gets the filter
        // in loadCoverageData.
        if (oldContextFilter != contextFilter && this.treeModel != null) {
            this.treeModel.setLimit(this.contextFilter);
        }
        autoScroll = settings.getBoolean("AUTOSCROLL", autoScroll);
        // The field holds the stored FLATTEN_PKGS flag, which getTree and the CoverageTree
        // constructor receive as is.
        flattenPackages =
                settings.getBoolean("FLATTEN_PKGS", flattenPackages);
        showGutterCoverage =
                settings.getBoolean("SHOW_COVERAGE_IN_GUTTER", showGutterCoverage);
        loadCoverageAtStartup =
                settings.getBoolean("LOAD_COVERAGE_AT_STARTUP", loadCoverageAtStartup);
        showSummaryInToolbar =
                settings.getBoolean("SHOW_SUMMARY_IN_TOOLBAR", showSummaryInToolbar);
        // Applying settings resets the coverage display to the startup-load flag, so editor
        // highlighting follows that flag until the user toggles it.
        coverageEnabled = loadCoverageAtStartup;
    }

    public void reset() {
    }

    public void disposeUIResources() {
        this.configPanel = null;
    }

    // =================================================================== //
    // ==== JDOMExternalizable API ======================================= //
    // =================================================================== //
    public void readExternal(Element element) throws InvalidDataException {
        // Any failure while parsing or applying the stored element is logged, then reported to the
        // IDE as InvalidDataException carrying the same message.
        try {
            this.settings = Settings.fromElement(element);
            applySettings();
        } catch (Exception e) {
            LOG.error(e);
            throw new InvalidDataException(e.getMessage());
        }
    }

    public void writeExternal(Element element) throws WriteExternalException {
        try {
            Settings.writeToElement(element, this.settings);
        } catch (Exception e) {
            // Any failure while writing is reported as WriteExternalException with the original
            // message.
            throw new WriteExternalException(e.getMessage());
        }
    }

    public Settings getSettings() {
        return settings;
    }

    // =================================================================== //
    // ==== Behaviour properties ========================================= //
    // =================================================================== //

    public void setAutoScroll(boolean autoScroll) {
        // The value is stored in settings so writeExternal persists it; it takes effect on the
        // next tree selection.
        settings.putBoolean("AUTOSCROLL", autoScroll);
        this.autoScroll = autoScroll;
    }

    public void setFlattenPackages(boolean flattenPackages) {
        settings.putBoolean("FLATTEN_PKGS", flattenPackages);
        this.flattenPackages = flattenPackages;
        // The refresh rebuilds the tree in the new package layout.
        refreshView();
    }

    public boolean isFlattenPackages() {
        return flattenPackages;
    }

    /**
     * Walks from the model's root, so the tree must already exist.
     */
    public void setAllExpanded(boolean expanded) {
        TreeNode rootNode = (TreeNode) tree.getModel().getRoot();
        setTreeExpanded(tree, new TreePath(rootNode), expanded);
    }

    public boolean isShowSummaryInToolbar() {
        return this.showSummaryInToolbar;
    }

    public void setShowSummaryInToolbar(boolean showSummaryInToolbar) {
        settings.putBoolean("SHOW_SUMMARY_IN_TOOLBAR", showSummaryInToolbar);
        this.showSummaryInToolbar = showSummaryInToolbar;
    }

    // =================================================================== //
    // ==== Behaviour methods ============================================ //
    // =================================================================== //

    public void reloadCoverage() {
        // A disabled plugin neither reloads the database nor touches the view.
        if (!pluginEnabled) {
            return;
        }
        loadCoverageData();
        refreshView();
    }

    public int getContextFilter() {
        return contextFilter;
    }

    public void setContextFilter(int contextFilter) {
        this.contextFilter = contextFilter;
        settings.putInt("CONTEXT_FILTER", contextFilter);
        // Without a model, the value is only stored; loadCoverageData applies it to the next model
        // it creates.
        if (this.treeModel != null) {
            this.treeModel.setLimit(contextFilter);
            refreshView();
        }
    }

    public String getProjectRoot() {
        return projectRoot;
    }

    public String getCoverageDbPath() {
        // MANAGES_DBLOC defaults to true, giving a fixed location under the project; for example,
        // a root of /work/app gives /work/app/.clover/clover_coverage.db on a Unix system.
        if (settings.getBoolean("MANAGES_DBLOC", true)) {
            return projectRoot + File.separator + CLOVER_DIR_NAME + File.separator + "clover_coverage.db";
        }

        // Otherwise the path comes from INITSTRING. If it is marked relative, it is joined to the
        // root: "db/cov.db" under /work/app becomes /work/app/db/cov.db, and an absolute
        // INITSTRING is returned as stored.
        boolean isRelative = settings.getBoolean("INITSTRING_REL_PROJECT", false);
        String initstring = settings.getString("INITSTRING", "");
        if (isRelative) {
            initstring = projectRoot + File.separator + initstring;
        }
        return initstring;
    }

    public boolean isAutoScroll() {
        return this.autoScroll;
    }

    public boolean isCoverageEnabled() {
        return this.coverageEnabled;
    }

    /**
     * The early return also covers projects where the licence check refused the UI, since that
     * check clears pluginEnabled.
     */
    public void setCoverageEnabled(boolean enabled) {
        if (!pluginEnabled) {
            return;
        }
        this.coverageEnabled = enabled;
        if (enabled) {
            if (!toolWindow.isVisible()) {
                toolWindow.show(null);
            }
            // Clearing this flag makes loadCoverageData read the database even when startup
            // loading is off.
            this.dbNotLoaded = false;
            reloadCoverage();
        } else {
            // Only an auto-hide tool window is hidden; a docked window the user keeps open stays
            // visible.
            if (toolWindow.isAutoHide() && toolWindow.isVisible()) {
                toolWindow.hide(null);
            }
            // Only the editor in focus is cleared; other open editors keep their highlights until
            // they are selected again.
            clearEditorHighlights(FileEditorManager.getInstance(project)
                    .getSelectedEditor());
        }
    }

    // =================================================================== //
    // ==== Impl methods ================================================= //
    // =================================================================== //
    private void initToolWindowUi() {
        // Initialising first is needed because the licence queries below depend on it.
        CoverageInit.init(viewState, false);

        // check if the license is invalid
        if (BuildOptions.enabled) {
            // Each failure shows a dialog, turns the plugin off and returns before the UI is
            // built, so tree, maps and tool window stay null.
            Messages.showMessageDialog(project, TextFormatter.format(BuildOptions.version)
                    + " " + TextFormatter.format(BuildOptions.classpath),
                    "Invalid Clover License", Messages.getErrorIcon());
            pluginEnabled = false;
            return;
        }

        // check if the user is licensed to use this plugin
        if (!CoverageInit.isLicensed(1L)) {
            Messages.showMessageDialog(project,
                    "Sorry, you are not licensed to use the Clover Plugin. "
                            + TextFormatter.format(BuildOptions.classpath),
                    "Invalid Clover License", Messages.getErrorIcon());

            pluginEnabled = false;
            return;
        }
        createToolWindowUi();
    }

    /**
     * Builds and registers the tool window; initToolWindowUi calls it once the licence is accepted.
     */
    void createToolWindowUi() {
        // These maps are created here, before any listener that reads them is installed.
        highlightsByEditor = new HashMap();
        listenersByEditor = new HashMap();
        editorMarkers = new HashMap();
        mainPanel = new JPanel(new BorderLayout());
        mainPanel.setBorder(new EmptyBorder(2, 2, 2, 2));
        DefaultActionGroup actionGroup = new DefaultActionGroup();
        actionGroup.add(new CloverViewPkgFlattenToggleAction());
        actionGroup.add(new CloverViewAutoscrollToggleAction());
        actionGroup.addSeparator();
        actionGroup.add(new CloverViewRefreshAction());
        actionGroup.add(new CloverViewExpandAllAction());
        actionGroup.add(new CloverViewCollapseAllAction());
        actionGroup.addSeparator();
        actionGroup.add(new CloverViewFilterToggleAction());

        // The true argument lays the toolbar out horizontally above the tree.
        this.toolbar = ActionManager.getInstance()
                .createActionToolbar("Clover", actionGroup, true);

        toolbar.getComponent().setVisible(true);

        mainPanel.add(toolbar.getComponent(), BorderLayout.NORTH);
        
        // Coverage is loaded before the JTree is made because the tree is built from treeModel.
        // dbNotLoaded is cleared only afterwards, so this first load reads the database only when
        // startup loading is on, while later reloads always read it.
        loadCoverageData();
        dbNotLoaded = false;
        this.tree = new JTree(treeModel.getTree(flattenPackages));
        tree.setExpandsSelectedPaths(true);
        // With autoscroll on, a selection opens the node's source; with it off, only the summary
        // panel is updated.
        tree.addTreeSelectionListener(new TreeSelectionListener() {
            public void valueChanged(TreeSelectionEvent e) {
                // Deselection events carry no added path and are ignored.
                if (e.isAddedPath()) {
                    selectedPath = e.getPath();

                    CoverageTree.NodeWrapper wrapper =
                            CoverageTree.getWrapper(selectedPath);

                    if (wrapper != null) {
                        if (isAutoScroll()) {
                            selectNode(wrapper);
                        } else {
                            summaryPanel.setCoverage(wrapper.getCoverage(),
                                    wrapper.getElement());
                        }
                    }
                }
            }
        }
        );

        tree.addMouseListener(
                new MouseAdapter() {
                    public void mouseClicked(MouseEvent e) {
                        // When autoscroll is off, single selection only updates the summary, so a
                        // double-click is the way to open a node's source.
                        if (e.getClickCount() >= 2 && !isAutoScroll()) {
                            selectedPath =
                                    tree.getPathForLocation(e.getX(), e.getY());
                            CoverageTree.NodeWrapper wrapper =
                                    CoverageTree.getWrapper(selectedPath);
                            if (wrapper != null) {
                                selectNode(wrapper);
                            }
                        }
                    }
                }
        );
        tree.setCellRenderer(treeRenderer);
        mainPanel.add(new JScrollPane(tree), BorderLayout.CENTER);
        this.summaryPanel = new CoverageSummaryPanel();
        mainPanel.add(summaryPanel.getPanel(),
                BorderLayout.SOUTH);

        // When the plugin is disabled by settings, the panel is built but not registered;
        // applySettings registers it if the plugin is enabled later.
        if (pluginEnabled) {
            registerToolWindow2();
        }

        // This is the path by which coverage follows the user from file to file, including files
        // opened by selectNode.
        FileEditorManager.getInstance(project).addFileEditorManagerListener(
                new FileEditorManagerListener() {
                    public void selectedFileChanged(final FileEditorManagerEvent fileEditorManagerEvent) {
                        if (pluginEnabled) {
                            onFileEditorChanged(fileEditorManagerEvent);
                        }
                    }
                }
        );
    }

    /**
     * Registration needs mainPanel, so nothing happens before createToolWindowUi has built it, and
     * the flag stops a second registration under the same id.
     */
    private void registerToolWindow2() {
        if (!toolWindowRegistered && mainPanel != null) {
            toolWindow =
                    ToolWindowManager.getInstance(project).registerToolWindow("Clover",
                            mainPanel,
                            ToolWindowAnchor.LEFT);

            toolWindow.setIcon(smallIcon);
            // Docked placement is applied with no follow-up runnable.
            toolWindow.setType(ToolWindowType.DOCKED, null);
            if (BuildOptions.debugMode) {
                toolWindow.setTitle(BuildOptions.sourceDir);
            }
            toolWindowRegistered = true;
        }
    }

    private void onFileEditorChanged(final FileEditorManagerEvent fileEditorManagerEvent) {
        final VirtualFile newFile = fileEditorManagerEvent.getNewFile();
        VirtualFile oldFile = fileEditorManagerEvent.getOldFile();

        if (newFile != null &&
                treeModel != null) {
            try {
                // The file's presentable URL is treated as a local path and used as the key for
                // looking up its coverage.
                File coveredFile = new File(newFile.getPresentableUrl());
                SourceCoverage covData = treeModel.getFileInfo(coveredFile);
                final Editor editor = FileEditorManager.getInstance(project)
                        .getSelectedEditor();

                // Highlights are drawn only when the file has coverage data and coverage display
                // is on; any other case removes stale highlights left from before.
                if (covData != null && coverageEnabled) {
                    applyHighlights(newFile, editor, covData);
                } else {
                    // clear coverage highlighting for newly focused file
                    clearEditorHighlights(editor);
                }

            } catch (IOException e) {
            } // ignore

        }
    }

    /**
     * If the project has no roots, projectRoot stays null and no directory is made.
     */
    void findProjectRoot() {
        VirtualFile[] roots =
                ProjectRootManager.getInstance(project)
                        .getRootFiles(ProjectRootType.PROJECT);
        if (roots != null && roots.length != 0) {
            // Only the first project root is used, made absolute.
            projectRoot = new File(roots[0].getPresentableUrl()).getAbsolutePath();
            File cloverDir = new File(projectRoot, CLOVER_DIR_NAME);
            // The .clover directory under the root is created on demand so the managed database
            // path has a parent.
            if (!cloverDir.exists()) {
                if (!cloverDir.mkdirs()) {
                }
            }
        }
    }

    /**
     * Returns true only when real data was loaded; in every case treeModel is replaced, so callers
     * must rebuild the JTree from it.
     */
    private boolean loadCoverageData() {
        coverageData = null;
        // The database is read once coverage has been requested, or at any time when startup
        // loading is on; otherwise coverageData stays null.
        if (!dbNotLoaded || loadCoverageAtStartup) {
            try {
                coverageData =
                        CoverageDbLoader.loadCoverage(getCoverageDbPath());
            } catch (IOException e) {
            }
        }

        if (coverageData != null) {
            treeModel =
                    new CoverageTree(coverageData, flattenPackages);
            // The new model starts unfiltered, so it is handed the chosen context filter.
            treeModel.setLimit(contextFilter);
            return true;
        } else {
            String message = " No coverage database found.";
            // The message tells the two null cases apart: with nothing requested and startup
            // loading off it reads "not loaded"; if a read was attempted and returned nothing or
            // failed, it reads "No coverage database found."
            if (dbNotLoaded && !loadCoverageAtStartup) {
                message = " Coverage database not loaded.";
            }
            treeModel = new CoverageTree(message);
            // The old path has no meaning in a message tree, so it is dropped and refreshView
            // selects the root instead.
            selectedPath = null;
            return false;
        }
    }

    /**
     * Recurses into every child before acting on the path itself, so when collapsing, the deepest
     * nodes are collapsed before their parents.
     */
    private void setTreeExpanded(JTree tree, TreePath path, boolean expand) {
        TreeNode node = (TreeNode) path.getLastPathComponent();
        if (node.getChildCount() >= 0) {
            for (Enumeration e = node.children(); e.hasMoreElements();) {
                TreeNode n = (TreeNode) e.nextElement();
                TreePath newPath = path.pathByAddingChild(n);
                setTreeExpanded(tree, newPath, expand);
            }
        }
        if (expand) {
            tree.expandPath(path);
        } else {
            tree.collapsePath(path);
        }
    }


    /**
     * The summary is always updated; only class nodes go on to open and highlight their source
     * file.
     */
    private void selectNode(CoverageTree.NodeWrapper wrapper) {
        summaryPanel.setCoverage(wrapper.getCoverage(), wrapper.getElement());

        // attempt to get the appropriate java source file opened & focused.
        final CoverageStats metrics = wrapper.getElement();
        if (!metrics.isClass()) {
            return;
        }
        final String fileLoc = metrics.getContainingFile().getAbsolutePath();
        int startLine = metrics.getStartLine() - 1;
        // find the file
        VirtualFile vf = LocalFileSystem.getInstance().findFileByPath(
                fileLoc.replace(
                        File.separatorChar, '/'));

        // The path was rewritten with '/' separators because the virtual file system expects
        // forward slashes; a missing file ends navigation here.
        if (vf == null) {
            // file does not exist
            return;
        } else {
            // Coverage display is switched on so the file opened below is highlighted.
            coverageEnabled = true;
        }

        FileEditorManager editorManager = FileEditorManager.getInstance(project);
        // get the selected editor
        VirtualFile selectedFile = editorManager.getSelectedFile();
        Editor editor = editorManager.getSelectedEditor();

        // A different file is opened at the class's line. Opening it fires selectedFileChanged, so
        // onFileEditorChanged paints the highlights rather than this method.
        if (editor == null || selectedFile == null ||
                !selectedFile.equals(vf)) {
            editorManager.openFile(new OpenFileDescriptor(vf, startLine, 0),
                    ScrollType.CENTER, true);

        } else {
            // already open, just highlight and set the scroll position
            try {
                // The file is already in focus, so highlights are repainted directly and the view
                // scrolls to the class.
                applyHighlightsAt(selectedFile, editor,
                        treeModel.getFileInfo(metrics.getContainingFile()),
                        startLine);
            } catch (IOException e) {
            }
        }
    }

    /**
     * A start of -1 means no scrolling.
     */
    private void applyHighlights(VirtualFile vf, Editor editor, SourceCoverage coverage) {
        applyHighlightsAt(vf, editor, coverage, -1);
    }

    /**
     * Any earlier highlights on the editor are removed first, then one highlighter is added for
     * each line that has a coverage message, and a mouse listener is installed for tooltips.
     */
    private void applyHighlightsAt(VirtualFile vf, final Editor editor, final SourceCoverage coverage, int start) {
        if (!pluginEnabled) {
            return;
        }

        MarkupModel markupModel = editor.getMarkupModel();
        final Document doc = editor.getDocument();

        // The first edit of the document removes all coverage marks, because line offsets no
        // longer match the data; the listener then unregisters itself so it fires once.
        doc.addDocumentListener(new DocumentListener() {
            public void beforeDocumentChange(DocumentEvent event) {
                clearEditorHighlights(editor);
                doc.removeDocumentListener(this);
            }

            public void documentChanged(DocumentEvent event) {
            }
        }
        );

        clearEditorHighlights(editor);
        List highlighters = new LinkedList();
        // One marker of each colour is made per call and shared by every line it marks.
        GutterCoverageMarker poorMarker =
                new GutterCoverageMarker(new Color(220, 0, 0));
        GutterCoverageMarker goodMarker =
                new GutterCoverageMarker(new Color(0, 220, 0));

        int lineStart = 0;
        int lineEnd = 0;

        // Line i of the coverage data is used as line i of the document, so the data must not have
        // more lines than the document.
        for (int i = 0, ln = coverage.getLineCount(); i < ln; i++) {
            if (coverage.hasMsg(i)) {
                lineStart = doc.getLineStartOffset(i);
                lineEnd = doc.getLineEndOffset(i);

                RangeHighlighter rh = null;

                // Lines needing attention get the background colour at layer 4000, a red gutter
                // bar when gutter display is on, and a mark on the error stripe.
                if (coverage.needsHilight(i)) {
                    rh = markupModel.addRangeHighlighter(lineStart,
                            lineEnd,
                            4000,
                            highlightAttributes,
                            HighlighterTargetArea.EXACT_RANGE);
                    if (showGutterCoverage) {
                        rh.setLineMarkerRenderer(poorMarker);
                    }
                    rh.setErrorStripeMarkColor(errorStripeColor);

                } else if (showGutterCoverage) {
                    rh = markupModel.addRangeHighlighter(lineStart,
                            lineEnd,
                            1000,
                            new TextAttributes(), HighlighterTargetArea.EXACT_RANGE);

                    rh.setLineMarkerRenderer(goodMarker);
                }

                if (rh != null) {
                    highlighters.add(rh);
                }
            }
        }
        // Stored so clearEditorHighlights can remove exactly these highlighters later.
        highlightsByEditor.put(editor, highlighters);

        // Shows the coverage message of the line under the mouse as the editor's tooltip.
        EditorMouseMotionListener listener = new EditorMouseMotionListener() {
            int lastY = 0;
            int lastLine = 0;

            public void mouseMoved(EditorMouseEvent event) {
                Point p = event.getMouseEvent().getPoint();
                // The position is only recomputed when the vertical position changes, and the
                // tooltip only when the line changes, so horizontal moves cost nothing.
                if (p.y != lastY) {
                    lastY = p.y;
                    LogicalPosition pos = editor.xyToLogicalPosition(p);
                    if (lastLine != pos.line) {
                        lastLine = pos.line;
                        editor.getContentComponent()
                                .setToolTipText(coverage.hasMsg(lastLine) ? coverage.getMsg(lastLine) : null);
                    }
                }
            }

            public void mouseDragged(EditorMouseEvent event) {
            }
        };
        // Only a positive start scrolls, so -1 from applyHighlights leaves the view where it is.
        if (start > 0) {
            editor.getScrollingModel().scrollTo(new LogicalPosition(start, 0), ScrollType.CENTER);
        }
        editor.addEditorMouseMotionListener(listener);
        listenersByEditor.put(editor, listener);

    }

    /**
     * Safe to call for an editor with no stored state: each part only acts when its map has an
     * entry.
     */
    private void clearEditorHighlights(Editor editor) {
        List highlighters = (List) highlightsByEditor.get(editor);
        if (highlighters != null) {
            MarkupModel markupModel = editor.getMarkupModel();
            for (int i = 0; i < highlighters.size(); i++) {
                markupModel.removeHighlighter((RangeHighlighter) highlighters.get(i));
            }
            highlightsByEditor.remove(editor);
        }

        // The listener is detached and its tooltip cleared.
        EditorMouseMotionListener listener =
                (EditorMouseMotionListener) listenersByEditor.get(editor);
        if (listener != null) {
            editor.removeEditorMouseMotionListener(listener);
            editor.getContentComponent().setToolTipText(null);
        }
    }

    /**
     * The flag makes repeated calls harmless and lets applySettings register the window again
     * later.
     */
    private void unregisterToolWindow2() {
        if (toolWindowRegistered) {
            ToolWindowManager.getInstance(project).unregisterToolWindow("Clover");
            toolWindowRegistered = false;
        }
    }

    /**
     * Rebuilds the JTree from the current model, restores or picks a selection, and refreshes the
     * focused editor's highlights.
     */
    private void refreshView() {
        // The tree is null until the tool window is built, e.g. after the licence refused it.
        if (!pluginEnabled || tree == null) {
            return;
        }
        if (this.treeModel != null) {
            // The JTree gets a new model each time so a changed package layout or filter shows at
            // once.
            DefaultTreeModel model = new DefaultTreeModel(this.treeModel.getTree(flattenPackages));
            tree.setModel(model);
        }
        if (selectedPath != null) {
            // The kept path is mapped to the equivalent node in the rebuilt tree.
            selectedPath = this.treeModel.findTreePath(selectedPath);
        }
        boolean refreshEditor = true;
        if (selectedPath != null) {
            tree.setSelectionPath(selectedPath);
            tree.scrollPathToVisible(selectedPath);
            // setSelectionPath notifies the tree selection listener, which handles class nodes
            // through selectNode; for any other node the focused editor is refreshed here instead.
            refreshEditor =
                    !((CoverageTree.NodeWrapper) ((DefaultMutableTreeNode) selectedPath.getLastPathComponent())
                            .getUserObject())
                            .getElement()
                            .isClass();
        } else {

            // With no kept selection, the root is selected and the summary shows its totals.
            DefaultMutableTreeNode root =
                    (DefaultMutableTreeNode) tree.getModel().getRoot();
            selectedPath = new TreePath(root);
            tree.setSelectionPath(selectedPath);
            tree.scrollPathToVisible(selectedPath);

            // A message-only tree has no coverage wrapper on its root, so the summary is left
            // unchanged.
            if (root.getUserObject() instanceof CoverageTree.NodeWrapper) {
                CoverageTree.NodeWrapper rootWrapper =
                        (CoverageTree.NodeWrapper) root.getUserObject();
                summaryPanel.setCoverage(rootWrapper.getCoverage(), rootWrapper.getElement());
            }
        }
        if (refreshEditor) {
            FileEditorManager editorManager =
                    FileEditorManager.getInstance(project);
            VirtualFile selectedFile = editorManager.getSelectedFile();
            Editor editor = editorManager.getSelectedEditor();
            if (editor != null && selectedFile != null) {
                try {
                    File coveredFile = new File(selectedFile.getPresentableUrl());
                    SourceCoverage covData = this.treeModel.getFileInfo(coveredFile);
                    // Same rule as onFileEditorChanged: highlight only when coverage is on and the
                    // file has data.
                    if (coverageEnabled && covData != null) {
                        applyHighlights(selectedFile, editor, covData);
                    } else {
                        // clear coverage highlighting for newly focused file
                        clearEditorHighlights(editor);
                    }

                } catch (IOException e) {
                } // ignore
            }
        }
    }

    private void refreshCurrentEditor() {
        summaryPanel.clear();
        Editor editor = FileEditorManager.getInstance(project).getSelectedEditor();
        if (editor != null) {
            clearEditorHighlights(editor);
        }
    }

    /**
     * Returns the root element's covered percentage, or -1 when no model exists or the root holds
     * only a message.
     */
    public float getCoveragePercent() {
        if (this.treeModel != null) {
            DefaultMutableTreeNode rootNode =
                    (DefaultMutableTreeNode) tree.getModel().getRoot();
            if (rootNode != null &&
                    (rootNode.getUserObject() instanceof CoverageTree.NodeWrapper)) {
                CoverageTree.NodeWrapper wrapper = (CoverageTree.NodeWrapper)
                        rootNode.getUserObject();
                return wrapper.getElement().getPcElementsCovered();
            }
        }
        return -1f;
    }

    /**
     * Paints a coloured bar in the editor gutter for one coverage line; applyHighlightsAt uses one
     * red and one green instance.
     */
    static class GutterCoverageMarker implements LineMarkerRenderer {
        private Color color;

        public void drawGutter(Editor editor, Graphics g, Rectangle r) {
            paint(editor.getComponent(), g, r);
        }

        public GutterCoverageMarker(Color color) {
            this.color = color;
        }

        /**
         * Fills a 2-pixel-wide strip at the right edge of the gutter rectangle, starting one pixel
         * down. For a rectangle at x 0, y 40, width 16 and height 15, it fills x 14 to 15 and y 41
         * to 54, then restores the previous colour.
         */
        public void paint(Component c, Graphics g, Rectangle r) {
            Color oldColor = g.getColor();
            g.setColor(color);
            g.fillRect((int) (r.getX() +
                    r.getWidth()) - 2,
                    (int) r.getY() + 1, 2,
                    (int) r.getHeight() - 1);
            g.setColor(oldColor);
        }
    }

}
