/*
 * Wraps a context filter panel in a modal dialog, starting from the given int filter value. Apply
 * and Reset close it with their own exit codes and Cancel closes it with the standard one. After
 * it closes, the caller reads the chosen filter with getValue.
 */
package com.norralio.tools.clover.idea.dialogs;

import com.norralio.tools.clover.reporters.jfc.ContextFilterPanel;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.ui.DialogWrapper;

import java.awt.event.ActionEvent;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.JComponent;

public class ContextFilterDialog extends DialogWrapper {


    /**
     * Callers compare the exit code with these values to tell Apply and Reset apart from Cancel.
     */
    public static final int APPLY_EXIT_CODE=2;
    public static final int RESET_EXIT_CODE=3;

    private ContextFilterPanel panel;

    private ContextFilterDialog(Project project ,int initValue) {
        super(project, false);
        // The panel is built before init() because init requests the center panel, which returns
        // this instance.
        this.panel = new ContextFilterPanel(initValue);
        init();
        setModal(true);
    }

    public static ContextFilterDialog create(Project project,int initValue) {
        return new ContextFilterDialog(project,initValue);
    }

   protected Action[] createActions() {
       final Action cancel = getCancelAction();
       // Clearing Cancel's default flag leaves Apply as the button triggered by Enter.
       cancel.putValue("DefaultAction", null);
       return new Action[] { new ApplyAction(), new ResetAction(), cancel };
    }

    protected JComponent createCenterPanel() {
        this.setTitle("Set Context Filter");
        return panel;
    }

    public int getValue() {
          // Reads straight from the panel, so it still returns the chosen filter after the dialog
          // has closed.
          return panel.getFilter();
    }

    public void setValue(int value) {
        panel.setFilter(value);
    }

    class ResetAction extends AbstractAction {
        public ResetAction() {
            super("Reset");
            putValue("DefaultAction", null);
        }
        public void actionPerformed(ActionEvent e) {
            // Only reports the reset through the exit code; the panel's value is left unchanged.
            close(RESET_EXIT_CODE);
        }
    }


    class ApplyAction extends AbstractAction {
        public ApplyAction() {
            super("Apply");
            putValue("DefaultAction", Boolean.TRUE);
        }
        public void actionPerformed(ActionEvent e) {
            close(APPLY_EXIT_CODE);
        }
    }


}
