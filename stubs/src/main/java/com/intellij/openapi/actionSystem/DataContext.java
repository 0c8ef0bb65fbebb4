// Stand-in: the IDE that loads the plug-in is not available here; this plain replacement holds only
// the members the plug-in calls (README, IDE plug-in).
package com.intellij.openapi.actionSystem;

/**
 * Stand-in for the IDE's data context (the IDE is not available here): "project" gives the open
 * project.
 */
public interface DataContext {
    Object getData(String dataId);
}
