// Stand-in: the IDE that loads the plug-in is not available here; this plain replacement holds only
// the members the plug-in calls (README, IDE plug-in).
package com.intellij.openapi.actionSystem;

import javax.swing.JComponent;

/**
 * Stand-in for the IDE's toolbar (the IDE is not available here).
 */
public interface ActionToolbar {
    JComponent getComponent();
}
