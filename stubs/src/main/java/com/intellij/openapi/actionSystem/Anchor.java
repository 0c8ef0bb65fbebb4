// Stand-in: the IDE that loads the plug-in is not available here; this plain replacement holds only
// the members the plug-in calls (README, IDE plug-in).
package com.intellij.openapi.actionSystem;

/**
 * Stand-in for the IDE's placement of an action in a group (the IDE is not available here).
 */
public class Anchor {
    public static final Anchor BEFORE = new Anchor();
    public static final Anchor AFTER = new Anchor();

    private Anchor() {
    }
}
