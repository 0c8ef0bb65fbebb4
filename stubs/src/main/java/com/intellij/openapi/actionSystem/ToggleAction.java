// Stand-in: the IDE that loads the plug-in is not available here; this plain replacement holds only
// the members the plug-in calls (README, IDE plug-in).
package com.intellij.openapi.actionSystem;

import javax.swing.Icon;

/**
 * Stand-in for the IDE's on/off action (the IDE is not available here): performing it flips
 * the state.
 */
public abstract class ToggleAction extends AnAction {
    public ToggleAction(String text, String description, Icon icon) {
        super(text, description, icon);
    }

    public abstract boolean isSelected(AnActionEvent e);

    public abstract void setSelected(AnActionEvent e, boolean state);

    public final void actionPerformed(AnActionEvent e) {
        setSelected(e, !isSelected(e));
    }
}
