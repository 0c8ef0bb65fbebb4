/*
 * Toggle bound to the component's autoscroll flag. isSelected reads the flag and setSelected
 * writes it, and each call looks the component up again from the event, so the action keeps no
 * state of its own.
 */
package com.norralio.tools.clover.idea.actions;

import com.norralio.tools.clover.idea.CloverProjectComponent;
import com.intellij.openapi.actionSystem.AnActionEvent;
import com.intellij.openapi.actionSystem.ToggleAction;

/**
 * Whether selecting a class in the coverage tree opens its source.
 */
public class CloverViewAutoscrollToggleAction extends ToggleAction {
    public CloverViewAutoscrollToggleAction() {
        super("Autoscroll to Source", "Open the source of the selected class", null);
    }

    /**
     * With no project, this reads as unselected.
     */
    public boolean isSelected(AnActionEvent e) {
        CloverProjectComponent plugin = ActionSupport.getPlugin(e);
        return plugin != null && plugin.isAutoScroll();
    }

    /**
     * A change made without a component is dropped.
     */
    public void setSelected(AnActionEvent e, boolean state) {
        CloverProjectComponent plugin = ActionSupport.getPlugin(e);
        if (plugin != null) {
            plugin.setAutoScroll(state);
        }
    }

    /**
     * Visible while the Clover tool window is registered, and enabled only while it is available.
     */
    public void update(AnActionEvent e) {
        ActionSupport.updateForToolWindow(e);
    }
}
