/*
 * Toggle bound to the component's flatten-packages flag. Both methods look the component up from
 * each event, so the toggle holds no state itself.
 */
package com.norralio.tools.clover.idea.actions;

import com.norralio.tools.clover.idea.CloverProjectComponent;
import com.intellij.openapi.actionSystem.AnActionEvent;
import com.intellij.openapi.actionSystem.ToggleAction;

/**
 * Shows the coverage tree with or without flattened packages.
 */
public class CloverViewPkgFlattenToggleAction extends ToggleAction {
    public CloverViewPkgFlattenToggleAction() {
        super("Flatten Packages", "Show packages as a flat list", null);
    }

    /**
     * Without a project, this reads as unselected.
     */
    public boolean isSelected(AnActionEvent e) {
        CloverProjectComponent plugin = ActionSupport.getPlugin(e);
        return plugin != null && plugin.isFlattenPackages();
    }

    /**
     * A change made without a component is dropped.
     */
    public void setSelected(AnActionEvent e, boolean state) {
        CloverProjectComponent plugin = ActionSupport.getPlugin(e);
        if (plugin != null) {
            plugin.setFlattenPackages(state);
        }
    }

    /**
     * Visible while the Clover tool window is registered, and enabled only while it is available.
     */
    public void update(AnActionEvent e) {
        ActionSupport.updateForToolWindow(e);
    }
}
