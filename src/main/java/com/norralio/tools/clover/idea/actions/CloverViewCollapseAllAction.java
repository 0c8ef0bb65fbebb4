/*
 * Collapses the whole coverage tree by passing false to the component's setAllExpanded;
 * CloverViewExpandAllAction passes true.
 */
package com.norralio.tools.clover.idea.actions;

import com.norralio.tools.clover.idea.CloverProjectComponent;
import com.intellij.openapi.actionSystem.AnAction;
import com.intellij.openapi.actionSystem.AnActionEvent;

public class CloverViewCollapseAllAction extends AnAction {
    public CloverViewCollapseAllAction() {
        super("Collapse All", "Collapse every node of the coverage tree", null);
    }

    /**
     * Does nothing when the event has no project.
     */
    public void actionPerformed(AnActionEvent e) {
        CloverProjectComponent plugin = ActionSupport.getPlugin(e);
        if (plugin != null) {
            plugin.setAllExpanded(false);
        }
    }

    /**
     * Shown only while the Clover tool window is registered.
     */
    public void update(AnActionEvent e) {
        ActionSupport.updateForToolWindow(e);
    }
}
