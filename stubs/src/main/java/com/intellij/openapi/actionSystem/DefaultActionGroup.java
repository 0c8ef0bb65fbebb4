// Stand-in: the IDE that loads the plug-in is not available here; this plain replacement holds only
// the members the plug-in calls (README, IDE plug-in).
package com.intellij.openapi.actionSystem;

import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for the IDE's list of actions (the IDE is not available here). Constraints are taken
 * as given; the stand-in appends at the end.
 */
public class DefaultActionGroup extends ActionGroup {
    private final List children = new ArrayList();

    public DefaultActionGroup() {
        this(null, false);
    }

    public DefaultActionGroup(String name, boolean popup) {
        super(name, popup);
    }

    public void add(AnAction action) {
        children.add(action);
    }

    public void add(AnAction action, Constraints constraints) {
        add(action);
    }

    public void addSeparator() {
        children.add(null);
    }

    public AnAction[] getChildren(AnActionEvent e) {
        return (AnAction[]) children.toArray(new AnAction[children.size()]);
    }
}
