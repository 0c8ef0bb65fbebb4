package com.intellij.openapi.editor;

/**
 * Stand-in for the IDE's ways of scrolling to a position (the IDE is not available here).
 */
public class ScrollType {
    public static final ScrollType CENTER = new ScrollType();

    private ScrollType() {
    }
}
