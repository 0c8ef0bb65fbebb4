/*
 * Checks that each tab of the report dialog hands its configuration to the reporter of its own
 * format, with the error stack trace as the evidence. The test builds a database through
 * ViewerPanelsTest and replaces the ConsoleLog so that logged throwables land in a buffer. It then
 * finds the dialog by its title and walks its component tree for the tabs, the sort combo and the
 * Generate button. For each tab it fills in the fields and clicks through clickAndClose, which
 * also dismisses the modal error message and returns its text.
 */
package com.norralio.tools.clover.reporters.jfc;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.norralio.tools.clover.ConsoleLog;
import com.norralio.tools.clover.CoverageData;
import com.norralio.tools.clover.reporters.html.HtmlReporter;

import java.awt.GraphicsEnvironment;
import java.awt.Window;
import java.io.File;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.ArrayList;
import java.util.List;

import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JDialog;
import javax.swing.JOptionPane;
import javax.swing.JTabbedPane;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;

import org.junit.Assume;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * "Generate other reports...": each tab builds its report configuration and hands it to the
 * reporter of its format, whose own licence check refuses it. A dialog needs a display, so this
 * runs only with one (README: under Xvfb).
 */
public class ReportDialogTest {
    /**
     * A fresh folder per test; the database and every report path are placed under it.
     */
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    /**
     * Collects the stack traces of logged errors; it is cleared before each click so each check
     * sees only that click's trace.
     */
    private final StringWriter logged = new StringWriter();

    @Test
    public void eachTabReachesTheReporterOfItsFormat() throws Exception {
        // A headless run is skipped rather than failed, since no dialog can be created there.
        Assume.assumeFalse(GraphicsEnvironment.isHeadless());
        CoverageData data = ViewerPanelsTest.createDatabase(tmp);
        // Only the throwable is kept, and the level and message are ignored, because the
        // reporter's class and method names appear only in the trace.
        ConsoleLog.setInstance(new ConsoleLog() {
            public void log(int level, String msg, Throwable t) {
                if (t != null) t.printStackTrace(new PrintWriter(logged, true));
            }
        });
        // The reference is dropped, so the dialog is located among all the application's windows
        // by its title. If none matches, dialog stays null and the lookup of the tabs throws.
        new ReportDialog(null, data);
        JDialog dialog = null;
        Window[] windows = Window.getWindows();
        for (int i = 0; i < windows.length; i++) {
            if (windows[i] instanceof JDialog && "Generate Reports".equals(((JDialog) windows[i]).getTitle()))
                dialog = (JDialog) windows[i];
        }
        // find searches depth-first, so this is the first tabbed pane in component order.
        JTabbedPane tabs = (JTabbedPane) ViewerPanelsTest.find(dialog.getContentPane(), JTabbedPane.class, new ArrayList()).get(0);
        // The first combo inside the tabs is taken as the sort order; it must offer exactly one
        // entry per HTML order label.
        JComboBox sort = (JComboBox) ViewerPanelsTest.find(tabs, JComboBox.class, new ArrayList()).get(0);
        assertEquals(HtmlReporter.ORDER_LABELS.length, sort.getItemCount());
        // If several buttons read "Generate", the last one found wins; if none does, generate
        // stays null and the click fails.
        JButton generate = null;
        List buttons = ViewerPanelsTest.find(dialog.getContentPane(), JButton.class, new ArrayList());
        for (int i = 0; i < buttons.size(); i++) {
            if ("Generate".equals(((JButton) buttons.get(i)).getText())) generate = (JButton) buttons.get(i);
        }

        // Order must match the tab order (0 XML, 1 PDF, 2 HTML); each entry is matched as a
        // substring of the trace after the prefix "clover.reporters.".
        String[] reporters = {"xml.XMLReporter.generateReport", "pdf.PdfReporter.generateReport",
                "html.HtmlReporter.generateCoverageReport"};
        for (int i = 0; i < 3; i++) {
            // the licence is refused, so every tab starts disabled; the test selects it anyway
            assertFalse(tabs.isEnabledAt(i));
            // setSelectedIndex selects a tab even while it is disabled, which a user click could
            // not do.
            tabs.setSelectedIndex(i);
            // Fields are taken by position: the first is the output path and the second is the
            // title. For tab 1 the path becomes <tmp>/report1 and the title "Title 1".
            List fields = ViewerPanelsTest.find((java.awt.Container) tabs.getComponentAt(i), JTextField.class, new ArrayList());
            ((JTextField) fields.get(0)).setText(new File(tmp.getRoot(), "report" + i).getPath());
            ((JTextField) fields.get(1)).setText("Title " + i);
            logged.getBuffer().setLength(0);
            // The returned text is the JOptionPane message. It is null if no message appeared
            // within the closer's ten-second wait.
            assertEquals("There was an error generating the report:\n"
                    + "Sorry, you are not licensed to use the requested feature.", clickAndClose(generate));
            // For i = 1 the trace must contain "clover.reporters.pdf.PdfReporter.generateReport",
            // which shows that the selected tab reached its own reporter.
            assertTrue(logged.toString(), logged.toString().contains("clover.reporters." + reporters[i]));
        }
        dialog.dispose();
    }

    /**
     * Clicks the button on the event thread and closes the message it shows, returning that
     * message. Clicked from another thread, the modal message could be closed before its wait
     * began, and the click would never return.
     */
    private static String clickAndClose(final JButton button) throws Exception {
        // Shared between the closer thread and the caller. It stays null until a message is seen,
        // and that also ends the closer's loop.
        final String[] message = new String[1];
        // Polls every 50 ms for a showing dialog that holds an option pane.
        Thread closer = new Thread() {
            public void run() {
                while (message[0] == null) {
                    Window[] windows = Window.getWindows();
                    for (int i = 0; i < windows.length; i++) {
                        // The Generate Reports dialog is itself a showing JDialog, but it holds no
                        // JOptionPane, so the check below skips it.
                        if (!windows[i].isShowing() || !(windows[i] instanceof JDialog)) continue;
                        List panes = ViewerPanelsTest.find(((JDialog) windows[i]).getContentPane(), JOptionPane.class, new ArrayList());
                        if (panes.isEmpty()) continue;
                        final JOptionPane pane = (JOptionPane) panes.get(0);
                        // String.valueOf turns a null message into "null", so the loop still ends.
                        message[0] = String.valueOf(pane.getMessage());
                        // Setting the value on the event thread closes the option pane's dialog,
                        // which ends the modal wait inside doClick.
                        SwingUtilities.invokeLater(new Runnable() {
                            public void run() {
                                pane.setValue(new Integer(JOptionPane.OK_OPTION));
                            }
                        });
                    }
                    // An interrupt ends the thread without recording a message.
                    try { Thread.sleep(50); } catch (InterruptedException e) { return; }
                }
            }
        };
        // Started before the click, because invokeAndWait does not return until the modal message
        // has been closed.
        closer.start();
        SwingUtilities.invokeAndWait(new Runnable() {
            public void run() {
                button.doClick();
            }
        });
        // Bounded wait. If the closer saw nothing, message[0] is still null and the caller's
        // assertion fails.
        closer.join(10000);
        return message[0];
    }
}
