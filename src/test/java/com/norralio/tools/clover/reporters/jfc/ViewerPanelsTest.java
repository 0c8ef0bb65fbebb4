/*
 * Builds a small coverage database the way an instrumented build does, with a structure saved
 * through CoverageDb and hits written through a CoverageRecorder, then exercises the viewer's
 * panels over it. The tree is checked in flat and package modes, then the summary table, the
 * context-filter checkboxes, and the source viewer's navigation between uncovered lines and its
 * per-kind switches. createDatabase and find are static so ReportDialogTest can reuse them.
 * Controls are picked by their position in a depth-first walk of the component tree, so the tests
 * depend on the panels' component order.
 */
package com.norralio.tools.clover.reporters.jfc;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.norralio.tools.clover.ContextFilter;
import com.norralio.tools.clover.CoverageData;
import com.norralio.tools.clover.CoverageDb;
import com.norralio.tools.clover.CoverageDatabase;
import com.norralio.tools.clover.CoverageDbLoader;
import com.norralio.tools.clover.CoverageRecorder;
import com.norralio.tools.clover.SourceCoverage;
import com.norralio.tools.clover.reporters.util.Formatter;

import java.awt.Component;
import java.awt.Container;
import java.io.File;
import java.io.FileWriter;
import java.util.ArrayList;
import java.util.List;

import javax.swing.AbstractButton;
import javax.swing.JCheckBox;
import javax.swing.JTable;
import javax.swing.JTextArea;
import javax.swing.tree.DefaultMutableTreeNode;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * The viewer's panels, built directly (the Viewer frame itself starts with the licence check),
 * over a database written and recorded the way an instrumented build does it.
 */
public class ViewerPanelsTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    private static final String A_SRC = "package a.b;\npublic class A {\n  void m1() {\n    int x = 1;\n"
            + "    if (x > 0) {\n      x++;\n    }\n  }\n  void m2() {\n    x = 2;\n  }\n}\n";
    private static final String C_SRC = "package a.c;\npublic class C {\n  void run() {\n    go();\n"
            + "    assert ok();\n  }\n}\n";

    /**
     * a.b.A: m1 entered, m2 not; statements at 4 (run), 6 (run, inside the if) and 10 (not run);
     * the condition at 5 true once, never false. a.c.C: run entered twice, its statement run
     * twice and an assert statement run once.
     */
    private CoverageData createDatabase() throws Exception {
        return createDatabase(tmp);
    }

    /**
     * Takes the folder as a parameter so another test class can build the same data in its own
     * folder.
     */
    static CoverageData createDatabase(TemporaryFolder tmp) throws Exception {
        // The same absolute path is given to the recorder, as a char array, and to the loader,
        // which is what ties the hits to the structure.
        String path = new File(tmp.getRoot(), "clover.db").getAbsolutePath();
        CoverageDb db = CoverageDbLoader.openDefaultDb(path);
        // Ids returned by the add calls index the recorder's hit arrays below, so each id is kept
        // only where a hit is recorded.
        int a = db.registerFile(write(tmp, "A.java", A_SRC));
        int ca = db.addClass(a, ContextFilter.INSTANCE, "a.b", "A", false, 2);
        int m1 = db.addMethod(a, ca, ContextFilter.METHOD, 3);
        db.addMethod(a, ca, ContextFilter.METHOD, 9);
        int s4 = db.addStatement(a, ca, ContextFilter.METHOD, 5, 4);
        // Registered with the IF context; this is the statement that masking "if" removes in
        // filterMaskChangesTheFigures.
        int s6 = db.addStatement(a, ca, ContextFilter.IF, 7, 6);
        db.addStatement(a, ca, ContextFilter.METHOD, 5, 10);
        int c5 = db.addConditional(a, ca, ContextFilter.METHOD, 5, 9, true);
        // Read back as the class node's LOC, which is asserted to be 12.
        db.setFileLoc(a, 12);
        db.setFileNcLoc(a, 9);
        int c = db.registerFile(write(tmp, "C.java", C_SRC));
        int cc = db.addClass(c, ContextFilter.INSTANCE, "a.c", "C", false, 2);
        int run = db.addMethod(c, cc, ContextFilter.METHOD, 3);
        int go = db.addStatement(c, cc, ContextFilter.METHOD, 5, 4);
        // Registered with the ASSERT context; it is counted unless "assert" is masked.
        int as = db.addStatement(c, cc, ContextFilter.ASSERT, 5, 5);
        db.setFileLoc(c, 7);
        db.setFileNcLoc(c, 5);
        // Saved before recording; the recorder is opened with the database's start time.
        db.save();

        CoverageRecorder rec = CoverageDatabase.getRecorder(path.toCharArray(), db.getStartTime());
        rec.methodHits[m1] = 1;
        rec.stmtHits[s4] = 1;
        rec.stmtHits[s6] = 1;
        rec.condTrueHits[c5] = 1;
        rec.methodHits[run] = 2;
        rec.stmtHits[go] = 2;
        rec.stmtHits[as] = 1;
        // Hits must be flushed before loadCoverage, or the loaded data shows no coverage.
        rec.flush();
        return CoverageDbLoader.loadCoverage(path);
    }

    /**
     * The source must exist on disk, because the viewer reads it and its canonical path is
     * compared to the element's file.
     */
    private static File write(TemporaryFolder tmp, String name, String text) throws Exception {
        File f = new File(tmp.getRoot(), name);
        FileWriter w = new FileWriter(f);
        w.write(text);
        w.close();
        return f;
    }

    /**
     * Tree nodes are DefaultMutableTreeNodes whose user object is the NodeWrapper carrying the
     * label and the coverage element.
     */
    private static CoverageTree.NodeWrapper wrapper(Object node) {
        return (CoverageTree.NodeWrapper) ((DefaultMutableTreeNode) node).getUserObject();
    }

    /**
     * Checks three things: the label, the covered fraction within 0.0001, and the display text,
     * which is the label followed by the formatted percentage in parentheses.
     */
    private static void assertNode(String label, float pc, Object node) {
        CoverageTree.NodeWrapper w = wrapper(node);
        assertEquals(label, w.getLabel());
        assertEquals(label, pc, w.getElement().getPcElementsCovered(), 0.0001f);
        assertEquals(label + " (" + Formatter.formatPercent(pc) + ")", w.toString());
    }

    /**
     * Recursive depth-first walk that appends every match in component order and returns the same
     * list, so index 0 is the first match found.
     */
    static List find(Container c, Class type, List found) {
        for (int i = 0; i < c.getComponentCount(); i++) {
            Component child = c.getComponent(i);
            if (type.isInstance(child)) found.add(child);
            if (child instanceof Container) find((Container) child, type, found);
        }
        return found;
    }

    @Test
    public void treeShowsPackagesAndClassesWithPercentagesInBothModes() throws Exception {
        CoverageTree tree = new CoverageTree(createDatabase(), false);

        // flat: one node per package; A has 4 of 7 elements covered, C 3 of 3 (assert kept)
        DefaultMutableTreeNode root = (DefaultMutableTreeNode) tree.setPackageMode(false);
        // A has methods 1 of 2, statements 2 of 3 and condition outcomes 1 of 2, which gives 4 of
        // 7. C has 3 of 3. The project therefore has 7 of 10.
        assertNode("Project", 7f / 10, root);
        assertEquals(2, root.getChildCount());
        assertNode("a.b", 4f / 7, root.getChildAt(0));
        assertNode("A", 4f / 7, root.getChildAt(0).getChildAt(0));
        assertNode("a.c", 1f, root.getChildAt(1));
        assertNode("C", 1f, root.getChildAt(1).getChildAt(0));

        // package mode: the shared "a" segment adds up both packages
        root = (DefaultMutableTreeNode) tree.setPackageMode(true);
        assertEquals(1, root.getChildCount());
        assertNode("a", 7f / 10, root.getChildAt(0));
        assertNode("b", 4f / 7, root.getChildAt(0).getChildAt(0));
        assertNode("A", 4f / 7, root.getChildAt(0).getChildAt(0).getChildAt(0));
        assertNode("c", 1f, root.getChildAt(0).getChildAt(1));

        // summary of the class node: heading, counts table and file figures
        CoveragePanel summary = new CoveragePanel(tree);
        // The A class node is reached through a → b → A in package mode.
        summary.showNode(wrapper(root.getChildAt(0).getChildAt(0).getChildAt(0)));
        JTable table = (JTable) find(summary, JTable.class, new ArrayList()).get(0);
        // Rows are methods, statements and conditionals; columns 1 and 2 are covered and total.
        // That gives 1/2, 2/3 and 1/2, which matches the 4 of 7 above.
        assertEquals("1", table.getValueAt(0, 1));
        assertEquals("2", table.getValueAt(0, 2));
        assertEquals("2", table.getValueAt(1, 1));
        assertEquals("3", table.getValueAt(1, 2));
        assertEquals("1", table.getValueAt(2, 1));
        assertEquals("2", table.getValueAt(2, 2));
        // The stored path is canonical even though the file was registered through the temporary
        // folder's path.
        assertEquals(new File(tmp.getRoot(), "A.java").getCanonicalPath(),
                wrapper(root.getChildAt(0).getChildAt(0).getChildAt(0)).getElement().getContainingFile().getPath());
        assertEquals(12, wrapper(root.getChildAt(0).getChildAt(0).getChildAt(0)).getMetrics().getLOC());
    }

    @Test
    public void filterMaskChangesTheFigures() throws Exception {
        CoverageTree tree = new CoverageTree(createDatabase(), false);
        // the default mask selects no context to ignore and keeps every element (assert included)
        BlockContextPanel panel = new BlockContextPanel(ContextFilter.ALL);
        assertEquals(ContextFilter.ALL, panel.getCoverageMask());
        tree.refresh();
        // The unchanged mask leaves the project at 7 of 10.
        assertNode("Project", 7f / 10, tree.setPackageMode(false));

        List boxes = find(panel, JCheckBox.class, new ArrayList());
        // One checkbox per context keyword, and each starts unselected under the ALL mask.
        assertEquals(ContextFilter.getKeywords().size(), boxes.size());
        for (int i = 0; i < boxes.size(); i++) {
            JCheckBox box = (JCheckBox) boxes.get(i);
            assertFalse(box.getText(), box.isSelected());
            box.setSelected(box.getText().equals("if") || box.getText().equals("assert"));
        }
        int mask = panel.getCoverageMask();
        // Each checked box clears its context's bit from ALL.
        assertEquals(ContextFilter.ALL & ~ContextFilter.IF & ~ContextFilter.ASSERT, mask);

        // the statement inside the if and the assert statement drop out: A 3 of 6, C 2 of 2
        tree.setMask(mask);
        DefaultMutableTreeNode root = (DefaultMutableTreeNode) tree.setPackageMode(false);
        assertNode("Project", 5f / 8, root);
        assertNode("A", 3f / 6, root.getChildAt(0).getChildAt(0));
        assertNode("C", 1f, root.getChildAt(1).getChildAt(0));

        // Setting the mask ticks the boxes so that getCoverageMask gives the same value back.
        panel.setSelectedMask(ContextFilter.ALL & ~ContextFilter.IF);
        assertEquals(ContextFilter.ALL & ~ContextFilter.IF, panel.getCoverageMask());
    }

    @Test
    public void navigationVisitsUncoveredLinesInOrder() throws Exception {
        CoverageTree tree = new CoverageTree(createDatabase(), false);
        CoverageTree.NodeWrapper a = wrapper(tree.setPackageMode(false).getChildAt(0).getChildAt(0));
        SourceViewer viewer = new SourceViewer();
        viewer.displayFile(tree.findFile(a.getElement().getContainingFile().getPath()), "a.b.A",
                a.getElement().getStartLine());

        // Buttons by position: 0 first, 1 previous, 2 next, 3 last, 4 methods switch. Text areas:
        // 0 file name, 1 message.
        List buttons = find(viewer, AbstractButton.class, new ArrayList());
        AbstractButton first = (AbstractButton) buttons.get(0);
        AbstractButton prev = (AbstractButton) buttons.get(1);
        AbstractButton next = (AbstractButton) buttons.get(2);
        AbstractButton last = (AbstractButton) buttons.get(3);
        AbstractButton methods = (AbstractButton) buttons.get(4);
        List areas = find(viewer, JTextArea.class, new ArrayList());
        JTextArea fileName = (JTextArea) areas.get(0);
        JTextArea message = (JTextArea) areas.get(1);
        assertEquals(new File(tmp.getRoot(), "A.java").getCanonicalPath(), fileName.getText());
        // Before any navigation the message names the displayed class.
        assertEquals("Class: a.b.A", message.getText());

        // uncovered: condition at 5 (never false), method at 9, statement at 10
        next.doClick();
        assertEquals("Line 5: expression evaluated to true 1 time, false 0 times.", message.getText());
        // At the first uncovered line the "first" button is disabled.
        assertFalse(first.isEnabled());
        next.doClick();
        assertEquals("Line 9: method not entered.", message.getText());
        next.doClick();
        assertEquals("Line 10: statement not executed.", message.getText());
        // At the last uncovered line "next" is disabled.
        assertFalse(next.isEnabled());
        prev.doClick();
        assertEquals("Line 9: method not entered.", message.getText());
        first.doClick();
        assertTrue(message.getText().startsWith("Line 5:"));
        last.doClick();
        assertTrue(message.getText().startsWith("Line 10:"));

        // without methods, line 9 is skipped
        methods.doClick();
        prev.doClick();
        assertTrue(message.getText().startsWith("Line 5:"));
        next.doClick();
        assertTrue(message.getText().startsWith("Line 10:"));
    }

    @Test
    public void anotherClassGetsLiveButtonsAndTheSwitches() throws Exception {
        CoverageTree tree = new CoverageTree(createDatabase(), false);
        DefaultMutableTreeNode root = (DefaultMutableTreeNode) tree.setPackageMode(false);
        SourceCoverage a = tree.findFile(wrapper(root.getChildAt(0).getChildAt(0)).getElement().getContainingFile().getPath());
        SourceCoverage c = tree.findFile(wrapper(root.getChildAt(1).getChildAt(0)).getElement().getContainingFile().getPath());
        SourceViewer viewer = new SourceViewer();
        List buttons = find(viewer, AbstractButton.class, new ArrayList());
        AbstractButton next = (AbstractButton) buttons.get(2);
        JTextArea message = (JTextArea) find(viewer, JTextArea.class, new ArrayList()).get(1);

        // Jumping to the last uncovered line leaves "next" disabled.
        viewer.displayFile(a, "a.b.A", 2);
        ((AbstractButton) buttons.get(3)).doClick();
        assertFalse(next.isEnabled());
        // methods switched off while C shows stay off for A: line 9 is neither shaded nor visited
        viewer.displayFile(c, "a.c.C", 2);
        ((AbstractButton) buttons.get(4)).doClick();
        viewer.displayFile(a, "a.b.A", 2);
        assertFalse(a.needsHilight(8));
        next.doClick();
        assertTrue(message.getText().startsWith("Line 5:"));
        next.doClick();
        assertTrue(message.getText().startsWith("Line 10:"));
        // with conditionals off too, line 10 is the only uncovered line: both pairs are dead
        ((AbstractButton) buttons.get(6)).doClick();
        assertFalse(next.isEnabled());
        assertFalse(((AbstractButton) buttons.get(0)).isEnabled());
    }
}
