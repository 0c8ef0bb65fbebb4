// Stand-in: the IDE that loads the plug-in is not available here; this plain replacement holds only
// the members the plug-in calls (README, IDE plug-in).
package com.intellij.openapi.projectRoots;

import com.intellij.openapi.project.Project;
import com.intellij.openapi.vfs.VirtualFile;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Stand-in for the IDE's project roots (the IDE is not available here). The project's base
 * directory is its project root; the host adds the source and class roots and the output folder.
 */
public class ProjectRootManager {
    private final Map roots = new HashMap();
    private VirtualFile compilerOutput;

    public ProjectRootManager(Project project) {
        addRoot(ProjectRootType.PROJECT, new VirtualFile(project.getBaseDir()));
        compilerOutput = new VirtualFile(new File(project.getBaseDir(), "classes"));
    }

    public static ProjectRootManager getInstance(Project project) {
        return (ProjectRootManager) project.getService(ProjectRootManager.class);
    }

    public void addRoot(ProjectRootType type, VirtualFile root) {
        List list = (List) roots.get(type);
        if (list == null) {
            list = new ArrayList();
            roots.put(type, list);
        }
        list.add(root);
    }

    public VirtualFile[] getRootFiles(ProjectRootType type) {
        List list = (List) roots.get(type);
        return list == null ? new VirtualFile[0] : (VirtualFile[]) list.toArray(new VirtualFile[list.size()]);
    }

    public VirtualFile getCompilerOutput() {
        return compilerOutput;
    }

    public void setCompilerOutput(VirtualFile dir) {
        compilerOutput = dir;
    }
}
