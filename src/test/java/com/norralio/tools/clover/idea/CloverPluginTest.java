/*
 * Drives the plug-in's project component in process: buildDatabase writes one source file and a
 * database with two methods and two statements, then flushes one hit for one method and one
 * statement. Every view therefore starts at 2 of 4 elements, 50%. Each test makes a new Project on
 * the shared temporary root and mostly starts it through open(). It then checks the tool window's
 * Swing tree and labels, found by a walk over the component hierarchy, along with editor
 * highlighters, action presentations and stored settings. recorder and unenteredMethod are shared
 * across tests. The one test that raises that method's hit puts it back and flushes again, so the
 * later tests still see 50%.
 */
package com.norralio.tools.clover.idea;

import com.norralio.tools.clover.CoverageDatabase;
import com.norralio.tools.clover.CoverageDb;
import com.norralio.tools.clover.CoverageDbLoader;
import com.norralio.tools.clover.CoverageRecorder;
import com.norralio.tools.clover.builder.BuildEvent;
import com.norralio.tools.clover.builder.BuildListener;
import com.norralio.tools.clover.builder.CloverBuilder;
import com.norralio.tools.clover.idea.actions.CloverCoverageSummaryAction;
import com.norralio.tools.clover.idea.actions.CloverViewAutoscrollToggleAction;
import com.norralio.tools.clover.idea.actions.CloverViewCollapseAllAction;
import com.norralio.tools.clover.idea.actions.CloverViewCoverageToggleAction;
import com.norralio.tools.clover.idea.actions.CloverViewExpandAllAction;
import com.norralio.tools.clover.idea.actions.CloverViewFilterToggleAction;
import com.norralio.tools.clover.idea.actions.CloverViewPkgFlattenToggleAction;
import com.norralio.tools.clover.idea.actions.CloverViewRefreshAction;
import com.norralio.tools.clover.idea.config.Settings;
import com.norralio.tools.clover.idea.dialogs.BuildProgressDialog;
import com.norralio.tools.clover.idea.dialogs.ContextFilterDialog;
import com.intellij.openapi.actionSystem.AnAction;
import com.intellij.openapi.actionSystem.AnActionEvent;
import com.intellij.openapi.actionSystem.DataContext;
import com.intellij.openapi.actionSystem.Presentation;
import com.intellij.openapi.editor.Editor;
import com.intellij.openapi.editor.ScrollType;
import com.intellij.openapi.editor.markup.RangeHighlighter;
import com.intellij.openapi.fileEditor.FileEditorManager;
import com.intellij.openapi.fileEditor.OpenFileDescriptor;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.ui.DialogWrapper;
import com.intellij.openapi.vfs.VirtualFile;
import com.intellij.openapi.wm.ToolWindowManager;

import java.awt.Component;
import java.awt.Container;
import java.io.File;
import java.io.FileWriter;
import java.util.ArrayList;
import java.util.List;

import javax.swing.AbstractButton;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JTree;
import javax.swing.RepaintManager;
import javax.swing.SwingUtilities;
import javax.swing.tree.TreeNode;
import javax.swing.tree.TreePath;

import org.jdom.Element;
import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

/**
 * The plug-in in the stand-in IDE, on a project whose database holds com.acme.Foo: methods on
 * lines 2 (entered) and 6 (never entered), statements on lines 3 (run) and 7 (never run). Apart
 * from the first test, each starts behind the licence step (createToolWindowUi).
 */
public class CloverPluginTest {

    /**
     * A single folder for the whole class, holding the source and the database that buildDatabase
     * makes once. Every Project made by newProject uses it as its root.
     */
    @ClassRule
    public static TemporaryFolder tmp = new TemporaryFolder();

    private static File source;
    /**
     * Kept so a test can change hits and flush them into the same run's recording.
     */
    private static CoverageRecorder recorder;
    /**
     * The index addMethod returned for the method that starts with no hits.
     */
    private static int unenteredMethod;

    @BeforeClass
    public static void buildDatabase() throws Exception {
        source = new File(tmp.newFolder("src", "com", "acme"), "Foo.java");
        FileWriter w = new FileWriter(source);
        w.write("package com.acme;\nclass Foo {\n  void a() {\n  }\n\n  void b() {\n    a();\n  }\n}\n");
        w.close();
        // The database goes under CLOVER_DIR_NAME in the project root, at the same path that
        // flatPackageViewListsWholePackageNames rebuilds.
        File dir = new File(tmp.getRoot(), CloverProjectComponent.CLOVER_DIR_NAME);
        dir.mkdirs();
        String db = new File(dir, "clover_coverage.db").getAbsolutePath();
        CoverageDb cdb = CoverageDbLoader.openDefaultDb(db);
        int foo = cdb.registerFile(source);
        int cls = cdb.addClass(foo, 1, "com.acme", "Foo", false, 2);
        // Every element is given the context value 8.
        // contextFilterChosenBeforeLoadingAppliesToTheTree filters out exactly that bit.
        int m1 = cdb.addMethod(foo, cls, 8, 2);
        unenteredMethod = cdb.addMethod(foo, cls, 8, 6);
        int s1 = cdb.addStatement(foo, cls, 8, 5, 3);
        cdb.addStatement(foo, cls, 8, 5, 7);
        cdb.setFileLoc(foo, 9);
        cdb.save();
        // The recorder is tied to this database and its start time, and it is indexed by the ids
        // returned above. One method and one statement are marked as hit.
        recorder = CoverageDatabase.getRecorder(db.toCharArray(), cdb.getStartTime());
        recorder.methodHits[m1] = 1;
        recorder.stmtHits[s1] = 1;
        recorder.flush();
    }

    private static Project newProject() {
        return new Project("test", tmp.getRoot());
    }

    /** The IDE's start of the component, then the part of projectOpened after the licence step. */
    private static CloverProjectComponent open(Project project, Element stored) throws Exception {
        // Settings are read before initComponent, and the project root is found before the tool
        // window is built, as in the IDE's order.
        CloverPluginStub stub = new CloverPluginStub(project);
        stub.readExternal(stored);
        stub.initComponent();
        CloverProjectComponent plugin = CloverPluginStub.forProject(project);
        plugin.findProjectRoot();
        plugin.createToolWindowUi();
        return plugin;
    }

    /**
     * The data context answers only "project", which is how each action finds the project; any
     * other key gets null.
     */
    private static AnActionEvent event(final Project project) {
        return new AnActionEvent(new DataContext() {
            public Object getData(String id) {
                return "project".equals(id) ? project : null;
            }
        }, new Presentation());
    }

    /**
     * A depth-first walk that adds a parent before its children, so tree() takes the first JTree
     * in display order.
     */
    private static void find(Component c, Class type, List found) {
        if (type.isInstance(c)) {
            found.add(c);
        }
        if (c instanceof Container) {
            Component[] children = ((Container) c).getComponents();
            for (int i = 0; i < children.length; i++) {
                find(children[i], type, found);
            }
        }
    }

    private static JTree tree(Project project) {
        List trees = new ArrayList();
        find(ToolWindowManager.getInstance(project).getToolWindow("Clover").getComponent(), JTree.class, trees);
        return (JTree) trees.get(0);
    }

    /**
     * A '|' follows each label's text, so neighbouring labels such as "Methods:" and "50.0% (1/2)"
     * can be matched as one substring.
     */
    private static String labels(Project project) {
        List labels = new ArrayList();
        find(ToolWindowManager.getInstance(project).getToolWindow("Clover").getComponent(), JLabel.class, labels);
        StringBuffer text = new StringBuffer();
        for (int i = 0; i < labels.size(); i++) {
            text.append(((JLabel) labels.get(i)).getText()).append('|');
        }
        return text.toString();
    }

    @Test
    public void licenceRefusalDisablesThePlugin() throws Exception {
        Project project = newProject();
        CloverPluginStub stub = new CloverPluginStub(project);
        stub.readExternal(new Element("component"));
        stub.initComponent();
        // projectOpened reaches the licence step, which refuses here, so no tool window is
        // registered.
        stub.projectOpened();
        assertNull(ToolWindowManager.getInstance(project).getToolWindow("Clover"));
        // Applying the settings page afterwards leaves it disabled.
        stub.createComponent();
        stub.apply();
        assertNull(ToolWindowManager.getInstance(project).getToolWindow("Clover"));
    }

    @Test
    public void toolWindowShowsTreeAndSummaryAndEditorHighlights() throws Exception {
        Project project = newProject();
        CloverProjectComponent plugin = open(project, new Element("component"));
        // Until coverage is enabled, the tree holds only a placeholder root; trim drops
        // surrounding spaces.
        assertEquals("Coverage database not loaded.", tree(project).getModel().getRoot().toString().trim());
        plugin.setCoverageEnabled(true);

        TreeNode root = (TreeNode) tree(project).getModel().getRoot();
        // 2 of the 4 elements are covered, and the class and its package show the same 50%.
        assertEquals("Project (50.0%)", root.toString());
        assertEquals("com.acme (50.0%)/Foo (50.0%)", root.getChildAt(0) + "/" + root.getChildAt(0).getChildAt(0));
        String summary = labels(project);
        assertTrue(summary, summary.contains("Methods:|50.0% (1/2)|Statements:|50.0% (1/2)|"));
        assertTrue(summary, summary.contains("LOC:|9|"));

        VirtualFile file = new VirtualFile(source);
        Editor editor = FileEditorManager.getInstance(project).openFile(new OpenFileDescriptor(file, 0, 0), ScrollType.CENTER, true);
        RangeHighlighter[] all = editor.getMarkupModel().getAllHighlighters();
        String layers = "";
        for (int i = 0; i < all.length; i++) {
            // Each highlighter is encoded as its layer, prefixed by "2:" when it starts at the
            // second line and followed by "bg" when it has a background colour. The expected
            // string fixes their order, layers and backgrounds.
            layers += editor.getDocument().getLineStartOffset(1) == all[i].getStartOffset() ? "2:" : "";
            layers += all[i].getLayer() + (all[i].getTextAttributes().getBackgroundColor() != null ? "bg " : " ");
        }
        assertEquals("2:1000 1000 4000bg 4000bg ", layers);
        // The first edit clears the highlights.
        ((javax.swing.JTextArea) editor.getContentComponent()).insert("// edited\n", 0);
        assertEquals(0, editor.getMarkupModel().getAllHighlighters().length);
    }

    private static void perform(AnAction action, Project project) {
        action.actionPerformed(event(project));
    }

    @Test
    public void actionsChangeTheComponent() throws Exception {
        Project project = newProject();
        CloverProjectComponent plugin = open(project, new Element("component"));
        // Turning coverage on loads the database, which the later tree checks rely on.
        perform(new CloverViewCoverageToggleAction(), project);
        assertTrue(plugin.isCoverageEnabled());

        // The first toggle turns the nested view on, so the top node becomes "com". The second
        // toggle restores the whole name "com.acme", matching getTree(false) and getTree(true) in
        // flatPackageViewListsWholePackageNames.
        perform(new CloverViewPkgFlattenToggleAction(), project);
        assertEquals("com (50.0%)", ((TreeNode) tree(project).getModel().getRoot()).getChildAt(0).toString());
        perform(new CloverViewPkgFlattenToggleAction(), project);
        assertEquals("com.acme (50.0%)", ((TreeNode) tree(project).getModel().getRoot()).getChildAt(0).toString());

        perform(new CloverViewAutoscrollToggleAction(), project);
        assertFalse(plugin.isAutoScroll());

        TreeNode root = (TreeNode) tree(project).getModel().getRoot();
        // A path from the root to the package node; expand-all must open it and collapse-all must
        // close it.
        TreePath pkg = new TreePath(new Object[] {root, root.getChildAt(0)});
        perform(new CloverViewExpandAllAction(), project);
        assertTrue(tree(project).isExpanded(pkg));
        perform(new CloverViewCollapseAllAction(), project);
        assertFalse(tree(project).isExpanded(pkg));

        plugin.setContextFilter(0x100);
        // The headless exit code is static, so the dialog opened by the filter action closes with
        // reset, which turns 0x100 into 0x7FFF. The code is set back to cancel at once so later
        // dialogs are not reset too.
        DialogWrapper.setHeadlessExitCode(ContextFilterDialog.RESET_EXIT_CODE);
        perform(new CloverViewFilterToggleAction(), project);
        DialogWrapper.setHeadlessExitCode(DialogWrapper.CANCEL_EXIT_CODE);
        assertEquals(0x7FFF, plugin.getContextFilter());

        AnActionEvent summary = event(project);
        new CloverCoverageSummaryAction().update(summary);
        assertEquals("Coverage: 50.0%", summary.getPresentation().getText());
        // Marking the second method as hit gives 3 of 4 elements, 75%, once the refresh action
        // reloads the data.
        recorder.methodHits[unenteredMethod] = 1;
        recorder.flush();
        perform(new CloverViewRefreshAction(), project);
        new CloverCoverageSummaryAction().update(summary);
        assertEquals("Coverage: 75.0%", summary.getPresentation().getText());
        // Restores the original hits in the shared recording, which the tests that follow expect
        // at 50%.
        recorder.methodHits[unenteredMethod] = 0;
        recorder.flush();

        perform(new CloverViewCoverageToggleAction(), project);
        assertFalse(plugin.isCoverageEnabled());
    }

    @Test
    public void contextFilterChosenBeforeLoadingAppliesToTheTree() throws Exception {
        Element stored = new Element("component");
        Settings settings = new Settings();
        // Leaves out the method context, which every element of Foo has.
        settings.putInt(Settings.CONTEXT_FILTER, 0x7FF7);
        Settings.writeToElement(stored, settings);
        Project project = newProject();
        CloverProjectComponent plugin = open(project, stored);
        plugin.setCoverageEnabled(true);
        assertEquals("Project (-)", tree(project).getModel().getRoot().toString());

        // The same through the filter action's setter, before the data is loaded.
        Project other = newProject();
        CloverProjectComponent second = open(other, new Element("component"));
        // Set after the tool window exists but before the data is loaded; the loaded tree must
        // still apply it.
        second.setContextFilter(0x7FF7);
        second.setCoverageEnabled(true);
        assertEquals("Project (-)", tree(other).getModel().getRoot().toString());
    }

    @Test
    public void flatPackageViewListsWholePackageNames() throws Exception {
        String db = new File(new File(tmp.getRoot(), CloverProjectComponent.CLOVER_DIR_NAME), "clover_coverage.db").getPath();
        // The model is built from the database alone; getTree(true) keeps whole package names and
        // getTree(false) splits them into nested nodes.
        CoverageTree model = new CoverageTree(CoverageDbLoader.loadCoverage(db), true);
        assertEquals("com.acme (50.0%)", model.getTree(true).getChildAt(0).toString());
        assertEquals("com (50.0%)", model.getTree(false).getChildAt(0).toString());
    }

    @Test
    public void aClosedProjectIsReleased() throws Exception {
        Project project = newProject();
        CloverProjectComponent plugin = open(project, new Element("component"));
        plugin.projectClosed();
        plugin.disposeComponent();
        // Closing and disposing removes the component from the per-project lookup.
        assertNull(CloverPluginStub.forProject(project));
    }

    @Test
    public void buildEventsChangeTheProgressDialogOnTheEventThread() throws Exception {
        final BuildProgressDialog[] dialog = new BuildProgressDialog[1];
        SwingUtilities.invokeAndWait(new Runnable() {
            public void run() {
                // The dialog is made on the event thread, as Swing components should be.
                dialog[0] = BuildProgressDialog.create(newProject(), true, true);
            }
        });
        CloverBuilder builder = new CloverBuilder(dialog[0], new File(tmp.getRoot(), "build.db").getPath(), tmp.getRoot(), false);
        // An empty task queued after the builder is made returns only once earlier queued events
        // have run, so their repaints are not counted below.
        SwingUtilities.invokeAndWait(new Runnable() {
            public void run() {
            }
        });
        final List onEventThread = new ArrayList();
        final List elsewhere = new ArrayList();
        // Records, for each repaint request, whether it came from the event thread. Any request
        // from another thread means the dialog changed its components off the event thread.
        RepaintManager.setCurrentManager(new RepaintManager() {
            public void addDirtyRegion(JComponent c, int x, int y, int w, int h) {
                (SwingUtilities.isEventDispatchThread() ? onEventThread : elsewhere).add(c.getClass().getName());
                super.addDirtyRegion(c, x, y, w, h);
            }
        });
        try {
            // Called here as the build thread calls them.
            BuildEvent event = new BuildEvent(builder);
            event.setLevel(BuildEvent.LEVEL_INFO);
            event.setMessage("Compiling 1 source file");
            dialog[0].messageLogged(event);
            event.setThrowable(new RuntimeException("compile failed"));
            dialog[0].buildFinished(event);
            // Lets the updates queued by messageLogged and buildFinished run before the lists are
            // checked.
            SwingUtilities.invokeAndWait(new Runnable() {
                public void run() {
                }
            });
        } finally {
            // The repaint manager is global, so the default is restored even when a step fails.
            RepaintManager.setCurrentManager(null);
        }
        assertEquals("[]", elsewhere.toString());
        // At least one label was repainted, which shows that the calls changed the dialog at all.
        assertTrue(onEventThread.contains(JLabel.class.getName()));
    }

    @Test
    public void settingsSurviveWriteAndReadAndThePageOpensUnchanged() throws Exception {
        Project project = newProject();
        CloverPluginStub stub = new CloverPluginStub(project);
        Element stored = new Element("component");
        Settings settings = new Settings();
        settings.putBoolean(Settings.INITSTRING_REL_PROJECT, true);
        settings.putBoolean(Settings.MANAGES_DBLOC, false);
        // A relative location, made relative to the project by INITSTRING_REL_PROJECT.
        settings.put(Settings.INITSTRING, "build/cov.db");
        Settings.writeToElement(stored, settings);
        stub.readExternal(stored);
        CloverProjectComponent plugin = CloverPluginStub.forProject(project);
        plugin.findProjectRoot();
        plugin.setAutoScroll(false);
        plugin.setContextFilter(0x300);
        stub.createComponent();
        // A page just created from the current settings must not report a change.
        assertFalse(stub.isModified());

        Element written = new Element("component");
        // The setters' changes, autoscroll off and filter 0x300, must be in what is written.
        stub.writeExternal(written);
        Project other = newProject();
        CloverPluginStub reread = new CloverPluginStub(other);
        reread.readExternal(written);
        CloverProjectComponent copy = CloverPluginStub.forProject(other);
        copy.findProjectRoot();
        assertFalse(copy.isAutoScroll());
        assertEquals(0x300, copy.getContextFilter());
        // The root, a separator and the stored text are joined as they are, so the forward slash
        // in "build/cov.db" stays.
        assertEquals(tmp.getRoot().getAbsolutePath() + File.separator + "build/cov.db", copy.getCoverageDbPath());
    }

    /**
     * Returns the first button whose text matches exactly, in walk order, or null when none does.
     */
    private static AbstractButton button(Component page, String text) {
        List buttons = new ArrayList();
        find(page, AbstractButton.class, buttons);
        for (int i = 0; i < buttons.size(); i++) {
            if (text.equals(((AbstractButton) buttons.get(i)).getText())) {
                return (AbstractButton) buttons.get(i);
            }
        }
        return null;
    }

    @Test
    public void aSecondApplyOfTheSettingsPageReachesTheComponent() throws Exception {
        CloverProjectComponent plugin = open(newProject(), new Element("component"));
        Component page = plugin.createComponent();
        // The first round switches to a user location and toggles startup loading; apply must
        // store MANAGES_DBLOC as false.
        button(page, "User Specified: ").doClick();
        button(page, "Load coverage data at startup").doClick();
        assertTrue(plugin.isModified());
        plugin.apply();
        assertFalse(plugin.getSettings().getBoolean(Settings.MANAGES_DBLOC, true));

        // The second round reverses the location choice, and toggling startup loading again must
        // leave it false. After apply, the page and the settings agree.
        button(page, "Automatic").doClick();
        button(page, "Load coverage data at startup").doClick();
        assertTrue(plugin.isModified());
        plugin.apply();
        assertTrue(plugin.getSettings().getBoolean(Settings.MANAGES_DBLOC, false));
        assertFalse(plugin.getSettings().getBoolean(Settings.LOAD_COVERAGE_AT_STARTUP, true));
        assertFalse(plugin.isModified());
    }

    @Test
    public void anEditAfterApplyShowsOnEitherPage() throws Exception {
        CloverProjectComponent plugin = open(newProject(), new Element("component"));
        Component page = plugin.createComponent();
        // After an apply, the next edit on the same page must show as modified, and again after a
        // second apply.
        plugin.apply();
        button(page, "User Specified: ").doClick();
        assertTrue(plugin.isModified());
        plugin.apply();
        button(page, "Load coverage data at startup").doClick();
        assertTrue(plugin.isModified());
    }

    @Test
    public void builderReportsStartMessagesAndEnd() throws Exception {
        final List events = new ArrayList();
        BuildListener listener = new BuildListener() {
            public void buildStarted(BuildEvent event) {
                events.add("started");
            }

            public void messageLogged(BuildEvent event) {
                events.add("message");
            }

            // synchronized so it can call notifyAll on the listener, which the test thread waits
            // on.
            public synchronized void buildFinished(BuildEvent event) {
                events.add("ended");
                notifyAll();
            }
        };
        File out = tmp.newFolder("classes");
        CloverBuilder builder = new CloverBuilder(listener, new File(tmp.getRoot(), "build.db").getPath(), tmp.getRoot(), false);
        builder.setJava14(false);
        builder.compile(new File[] {new File(tmp.getRoot(), "src")}, null, out, "");
        // The test holds the listener's monitor from before start until wait releases it, so
        // buildFinished cannot notify in between. The loop waits at most 60 times 1 s, and stops
        // early once "ended" is present.
        synchronized (listener) {
            builder.start();
            for (int i = 0; i < 60 && !events.contains("ended"); i++) {
                listener.wait(1000);
            }
        }
        // Messages from setting up Ant may come before the start.
        int started = events.indexOf("started");
        // There must be a start and at least one message after it, and the last event must be the
        // end.
        assertTrue(events.toString(), started >= 0 && events.subList(started, events.size()).contains("message"));
        assertEquals("ended", events.get(events.size() - 1));
    }
}
