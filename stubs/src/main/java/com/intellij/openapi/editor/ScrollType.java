// Stand-in: the IDE that loads the plug-in is not available here; this plain replacement holds only
// the members the plug-in calls (README, IDE plug-in).
package com.intellij.openapi.editor;

/**
 * Stand-in for the IDE's ways of scrolling to a position (the IDE is not available here).
 */
public class ScrollType {
    public static final ScrollType CENTER = new ScrollType();

    private ScrollType() {
    }
}
