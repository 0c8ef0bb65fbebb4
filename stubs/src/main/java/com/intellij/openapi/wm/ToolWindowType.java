// Stand-in: the IDE that loads the plug-in is not available here; this plain replacement holds only
// the members the plug-in calls (README, IDE plug-in).
package com.intellij.openapi.wm;

/**
 * Stand-in for the IDE's tool window kinds (the IDE is not available here).
 */
public class ToolWindowType {
    public static final ToolWindowType DOCKED = new ToolWindowType();

    private ToolWindowType() {
    }
}
