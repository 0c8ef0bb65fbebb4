// Stand-in: the IDE that loads the plug-in is not available here; this plain replacement holds only
// the members the plug-in calls (README, IDE plug-in).
package com.intellij.openapi.actionSystem;

/**
 * Stand-in for the IDE's action group (the IDE is not available here). A null child stands for a
 * separator.
 */
public abstract class ActionGroup extends AnAction {
    public ActionGroup(String text, boolean popup) {
        super(text, null, null);
    }

    public abstract AnAction[] getChildren(AnActionEvent e);

    public void actionPerformed(AnActionEvent e) {
    }
}
