/*
 * Shows the project's total coverage as the text of a toolbar action, and brings up the Clover
 * tool window when picked. update first applies the shared tool-window rule from ActionSupport,
 * then hides the action again when there is no component or the summary setting is off, so both
 * checks must pass for it to appear.
 */
package com.norralio.tools.clover.idea.actions;

import com.norralio.tools.clover.idea.CloverProjectComponent;
import com.norralio.tools.clover.reporters.util.Formatter;
import com.intellij.openapi.actionSystem.AnAction;
import com.intellij.openapi.actionSystem.AnActionEvent;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.wm.ToolWindowManager;

/**
 * The project's total coverage in the main toolbar, when the settings ask for it. Picking it
 * shows the Clover tool window.
 */
public class CloverCoverageSummaryAction extends AnAction {
    public CloverCoverageSummaryAction() {
        super("Coverage", "Total coverage of the project", null);
    }

    public void actionPerformed(AnActionEvent e) {
        Project project = (Project) e.getDataContext().getData("project");
        // The window is looked up under the same name "Clover" that ActionSupport checks; when it
        // is not registered, picking the action does nothing.
        if (project != null && ToolWindowManager.getInstance(project).getToolWindow("Clover") != null) {
            ToolWindowManager.getInstance(project).getToolWindow("Clover").show(null);
        }
    }

    public void update(AnActionEvent e) {
        ActionSupport.updateForToolWindow(e);
        CloverProjectComponent plugin = ActionSupport.getPlugin(e);
        // Returning here leaves the text as it was, which does not matter while the action is
        // hidden.
        if (plugin == null || !plugin.isShowSummaryInToolbar()) {
            e.getPresentation().setVisible(false);
            return;
        }
        // A negative percent prints as a dash, so -1 gives "Coverage: -"; any other value goes
        // through Formatter.formatPercent.
        float percent = plugin.getCoveragePercent();
        e.getPresentation().setText("Coverage: " + (percent < 0 ? "-" : Formatter.formatPercent(percent)));
    }
}
