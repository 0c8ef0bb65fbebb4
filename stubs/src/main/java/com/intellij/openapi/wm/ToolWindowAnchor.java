package com.intellij.openapi.wm;

/**
 * Stand-in for the IDE's tool window sides (the IDE is not available here).
 */
public class ToolWindowAnchor {
    public static final ToolWindowAnchor LEFT = new ToolWindowAnchor();

    private ToolWindowAnchor() {
    }
}
