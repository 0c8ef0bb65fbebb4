// Stand-in: the IDE that loads the plug-in is not available here; this plain replacement holds only
// the members the plug-in calls (README, IDE plug-in).
package com.intellij.openapi.ui;

import com.intellij.openapi.project.Project;

import java.awt.BorderLayout;
import java.awt.FlowLayout;
import java.awt.GraphicsEnvironment;
import java.awt.event.ActionEvent;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JPanel;

/**
 * Stand-in for the IDE's dialog base class (the IDE is not available here): a Swing dialog with
 * the subclass's center panel above a row of buttons, one per action (the one whose
 * "DefaultAction" value is true answers Enter). With no screen, show()
 * closes at once with the exit code the host set for that case (cancel unless set).
 */
public abstract class DialogWrapper {
    public static final int OK_EXIT_CODE = 0;
    public static final int CANCEL_EXIT_CODE = 1;

    private static int headlessExitCode = CANCEL_EXIT_CODE;

    private final JPanel content = new JPanel(new BorderLayout());
    private JDialog dialog;
    private JButton defaultButton;
    private String title = "";
    private boolean modal = true;
    private int exitCode = CANCEL_EXIT_CODE;
    private final Action cancelAction = new AbstractAction("Cancel") {
        public void actionPerformed(ActionEvent e) {
            close(CANCEL_EXIT_CODE);
        }
    };

    protected DialogWrapper(Project project, boolean canBeParent) {
    }

    /**
     * The exit code a dialog shown without a screen closes with.
     */
    public static void setHeadlessExitCode(int code) {
        headlessExitCode = code;
    }

    protected void init() {
        JComponent center = createCenterPanel();
        if (center != null) {
            content.add(center, BorderLayout.CENTER);
        }
        JPanel buttons = new JPanel(new FlowLayout(FlowLayout.RIGHT));
        Action[] actions = createActions();
        for (int i = 0; i < actions.length; i++) {
            JButton button = new JButton(actions[i]);
            if (Boolean.TRUE.equals(actions[i].getValue("DefaultAction"))) {
                defaultButton = button;
            }
            buttons.add(button);
        }
        content.add(buttons, BorderLayout.SOUTH);
    }

    protected abstract JComponent createCenterPanel();

    protected Action[] createActions() {
        return new Action[] {getCancelAction()};
    }

    protected Action getCancelAction() {
        return cancelAction;
    }

    public void setModal(boolean modal) {
        this.modal = modal;
    }

    public void setTitle(String title) {
        this.title = title;
        if (dialog != null) {
            dialog.setTitle(title);
        }
    }

    public void pack() {
        if (dialog != null) {
            dialog.pack();
        }
    }

    public void repaint() {
        content.repaint();
    }

    public void show() {
        if (GraphicsEnvironment.isHeadless()) {
            close(headlessExitCode);
            return;
        }
        dialog = new JDialog((java.awt.Frame) null, title, modal);
        dialog.setDefaultCloseOperation(JDialog.DO_NOTHING_ON_CLOSE);
        dialog.addWindowListener(new java.awt.event.WindowAdapter() {
            public void windowClosing(java.awt.event.WindowEvent e) {
                close(CANCEL_EXIT_CODE);
            }
        });
        dialog.getContentPane().add(content);
        dialog.getRootPane().setDefaultButton(defaultButton);
        dialog.pack();
        dialog.setLocationRelativeTo(null);
        dialog.setVisible(true);
    }

    public void close(int exitCode) {
        this.exitCode = exitCode;
        if (dialog != null) {
            dialog.dispose();
        }
    }

    public int getExitCode() {
        return exitCode;
    }
}
