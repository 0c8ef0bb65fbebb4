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
