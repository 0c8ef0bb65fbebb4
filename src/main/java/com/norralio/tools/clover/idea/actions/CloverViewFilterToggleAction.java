package com.norralio.tools.clover.idea.actions;

import com.norralio.tools.clover.idea.CloverProjectComponent;
import com.norralio.tools.clover.idea.dialogs.ContextFilterDialog;
import com.intellij.openapi.actionSystem.AnActionEvent;
import com.intellij.openapi.actionSystem.ToggleAction;
import com.intellij.openapi.project.Project;

/**
 * Selected while a context filter hides some elements. Either way it opens the context filter
 * dialog: Apply sets the filter, Reset shows every context again.
 */
public class CloverViewFilterToggleAction extends ToggleAction {
    /**
     * Every context shown; the component's and the settings page's starting value.
     */
    private static final int NO_FILTER = 0x7FFF;

    public CloverViewFilterToggleAction() {
        super("Context Filter", "Choose the contexts the coverage counts", null);
    }

    public boolean isSelected(AnActionEvent e) {
        CloverProjectComponent plugin = ActionSupport.getPlugin(e);
        return plugin != null && plugin.getContextFilter() != NO_FILTER;
    }

    public void setSelected(AnActionEvent e, boolean state) {
        CloverProjectComponent plugin = ActionSupport.getPlugin(e);
        if (plugin == null) {
            return;
        }
        ContextFilterDialog dialog = ContextFilterDialog.create((Project) e.getDataContext().getData("project"),
                plugin.getContextFilter());
        dialog.show();
        if (dialog.getExitCode() == ContextFilterDialog.APPLY_EXIT_CODE) {
            plugin.setContextFilter(dialog.getValue());
        } else if (dialog.getExitCode() == ContextFilterDialog.RESET_EXIT_CODE) {
            plugin.setContextFilter(NO_FILTER);
        }
    }

    public void update(AnActionEvent e) {
        ActionSupport.updateForToolWindow(e);
    }
}
