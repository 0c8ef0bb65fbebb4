// Stand-in: the IDE that loads the plug-in is not available here; this plain replacement holds only
// the members the plug-in calls (README, IDE plug-in).
package com.intellij.openapi.editor.markup;

import com.intellij.openapi.editor.Editor;

import java.awt.Graphics;
import java.awt.Rectangle;

/**
 * Stand-in for the IDE's gutter painter (the IDE is not available here): the editor calls it
 * with the gutter area of the highlighter's first line.
 */
public interface LineMarkerRenderer {
    void drawGutter(Editor editor, Graphics g, Rectangle r);
}
