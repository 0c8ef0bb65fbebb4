// Stand-in: the IDE that loads the plug-in is not available here; this plain replacement holds only
// the members the plug-in calls (README, IDE plug-in).
package com.intellij.openapi.editor.markup;

/**
 * Stand-in for the IDE's highlight extents (the IDE is not available here).
 */
public class HighlighterTargetArea {
    public static final HighlighterTargetArea EXACT_RANGE = new HighlighterTargetArea();

    private HighlighterTargetArea() {
    }
}
