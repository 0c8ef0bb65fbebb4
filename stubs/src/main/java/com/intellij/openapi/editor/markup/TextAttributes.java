// Stand-in: the IDE that loads the plug-in is not available here; this plain replacement holds only
// the members the plug-in calls (README, IDE plug-in).
package com.intellij.openapi.editor.markup;

import java.awt.Color;

/**
 * Stand-in for the IDE's text look (the IDE is not available here): the background only.
 */
public class TextAttributes {
    private Color backgroundColor;

    public Color getBackgroundColor() {
        return backgroundColor;
    }

    public void setBackgroundColor(Color color) {
        backgroundColor = color;
    }
}
