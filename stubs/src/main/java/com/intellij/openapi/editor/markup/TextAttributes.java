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
