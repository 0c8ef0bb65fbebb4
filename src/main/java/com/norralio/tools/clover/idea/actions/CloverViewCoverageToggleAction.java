/*
 * Toggle bound to the component's coverage-enabled flag. isSelected reads the flag and setSelected
 * writes it, and each call finds the component afresh from the event, so the action stores nothing
 * between calls.
 */
package com.norralio.tools.clover.idea.actions;

import com.norralio.tools.clover.idea.CloverProjectComponent;
import com.intellij.openapi.actionSystem.AnActionEvent;
import com.intellij.openapi.actionSystem.ToggleAction;

import javax.swing.ImageIcon;

/**
 * Turns the coverage display (tool window and editor highlights) on and off.
 */
public class CloverViewCoverageToggleAction extends ToggleAction {
    public CloverViewCoverageToggleAction() {
        super("View Coverage", "Show Clover coverage in the editor",
                new ImageIcon(CloverViewCoverageToggleAction.class.getResource("/icons/cloverview_sml.png")));
    }

    /**
     * Without a project, the toggle shows as off.
     */
    public boolean isSelected(AnActionEvent e) {
        CloverProjectComponent plugin = ActionSupport.getPlugin(e);
        return plugin != null && plugin.isCoverageEnabled();
    }

    /**
     * A change with no component is ignored.
     */
    public void setSelected(AnActionEvent e, boolean state) {
        CloverProjectComponent plugin = ActionSupport.getPlugin(e);
        if (plugin != null) {
            plugin.setCoverageEnabled(state);
        }
    }

    /**
     * Visible while the Clover tool window is registered, and enabled only while it is available.
     */
    public void update(AnActionEvent e) {
        ActionSupport.updateForToolWindow(e);
    }
}
