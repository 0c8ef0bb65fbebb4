// Stand-in: the IDE that loads the plug-in is not available here; this plain replacement holds only
// the members the plug-in calls (README, IDE plug-in).
package com.intellij.openapi.actionSystem;

/**
 * Stand-in for the IDE's placement of an action next to another (the IDE is not available here).
 */
public class Constraints {
    public final Anchor anchor;
    public final String relativeToActionId;

    public Constraints(Anchor anchor, String relativeToActionId) {
        this.anchor = anchor;
        this.relativeToActionId = relativeToActionId;
    }
}
