package com.intellij.openapi.actionSystem;

import javax.swing.JComponent;

/**
 * Stand-in for the IDE's toolbar (the IDE is not available here).
 */
public interface ActionToolbar {
    JComponent getComponent();
}
