package com.norralio.tools.clover.idea.actions;

import com.norralio.tools.clover.idea.CloverPluginStub;
import com.norralio.tools.clover.idea.CloverProjectComponent;
import com.intellij.openapi.actionSystem.AnActionEvent;
import com.intellij.openapi.actionSystem.Presentation;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.wm.ToolWindow;
import com.intellij.openapi.wm.ToolWindowManager;

/**
 * What the Clover actions share: finding the plug-in component of the event's project, and
 * showing an action only while the Clover tool window is registered, as CloverViewRefreshAction
 * does.
 */
class ActionSupport {

    /**
     * @return the component of the event's project, or null without a project
     */
    static CloverProjectComponent getPlugin(AnActionEvent e) {
        Project project = (Project) e.getDataContext().getData("project");
        return project == null ? null : CloverPluginStub.forProject(project);
    }

    static void updateForToolWindow(AnActionEvent e) {
        Presentation presentation = e.getPresentation();
        Project project = (Project) e.getDataContext().getData("project");
        ToolWindow toolWindow = project == null ? null : ToolWindowManager.getInstance(project).getToolWindow("Clover");
        presentation.setVisible(toolWindow != null);
        presentation.setEnabled(toolWindow != null && toolWindow.isAvailable());
    }
}
