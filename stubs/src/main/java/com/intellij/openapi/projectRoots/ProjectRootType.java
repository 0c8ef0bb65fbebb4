// Stand-in: the IDE that loads the plug-in is not available here; this plain replacement holds only
// the members the plug-in calls (README, IDE plug-in).
package com.intellij.openapi.projectRoots;

/**
 * Stand-in for the IDE's kinds of project roots (the IDE is not available here).
 */
public class ProjectRootType {
    public static final ProjectRootType PROJECT = new ProjectRootType("PROJECT");
    public static final ProjectRootType SOURCE = new ProjectRootType("SOURCE");
    public static final ProjectRootType CLASS = new ProjectRootType("CLASS");

    private final String name;

    private ProjectRootType(String name) {
        this.name = name;
    }

    public String toString() {
        return name;
    }
}
