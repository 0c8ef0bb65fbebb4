// Stand-in: the IDE that loads the plug-in is not available here; this plain replacement holds only
// the members the plug-in calls (README, IDE plug-in).
package com.intellij.openapi.components;

/**
 * Stand-in for the IDE's project component type (the IDE is not available here): the members the
 * plug-in calls and implements only.
 */
public interface ProjectComponent {
    String getComponentName();

    void initComponent();

    void disposeComponent();

    void projectOpened();

    void projectClosed();
}
