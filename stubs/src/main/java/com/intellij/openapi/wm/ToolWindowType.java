package com.intellij.openapi.wm;

/**
 * Stand-in for the IDE's tool window kinds (the IDE is not available here).
 */
public class ToolWindowType {
    public static final ToolWindowType DOCKED = new ToolWindowType();

    private ToolWindowType() {
    }
}
