/*
 * Refreshes Clover coverage results for the project of the current action event. update shows the
 * action only when the event carries a project and the tool window manager knows a "Clover" tool
 * window, and enables it only while that window is available. actionPerformed then asks the
 * project's Clover component to reload coverage.
 */
package com.norralio.tools.clover.idea.actions;

import com.norralio.tools.clover.idea.CloverPluginStub;
import com.norralio.tools.clover.idea.CloverProjectComponent;
import com.intellij.openapi.actionSystem.AnAction;
import com.intellij.openapi.actionSystem.AnActionEvent;
import com.intellij.openapi.actionSystem.Presentation;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.wm.ToolWindow;
import com.intellij.openapi.wm.ToolWindowManager;

import javax.swing.ImageIcon;

public class CloverViewRefreshAction extends AnAction {
    public CloverViewRefreshAction() {
        super("Refresh Coverage", "Refresh Coverage Results",
                new ImageIcon(AnAction.class.getResource("/actions/sync.png")));
    }

    public void actionPerformed(AnActionEvent e) {
        // Both methods read the project from the data context under the key "project"; with no
        // project the action does nothing.
        Project project = (Project)e.getDataContext().getData("project");
        if (project != null) {
            CloverProjectComponent plugin = CloverPluginStub.forProject(project);

            plugin.reloadCoverage();
        }
    }

    public void update(AnActionEvent e) {
        Presentation presentation = e.getPresentation();

        Project project = (Project)e.getDataContext().getData("project");
        if (project == null) {
            presentation.setEnabled(false);
            presentation.setVisible(false);
            return;
        }

        // A missing "Clover" tool window hides and disables the action, just as a missing project
        // does.
        ToolWindow toolWindow = ToolWindowManager.getInstance(project).getToolWindow("Clover");
        if (toolWindow == null) {
            presentation.setEnabled(false);
            presentation.setVisible(false);
            return;
        }

        // A registered but unavailable window leaves the action visible yet greyed out.
        presentation.setEnabled(toolWindow.isAvailable());
        presentation.setVisible(true);
    }
}
