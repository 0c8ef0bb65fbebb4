// Stand-in: the IDE that loads the plug-in is not available here; this plain replacement holds only
// the members the plug-in calls (README, IDE plug-in).
package com.intellij.openapi.vfs;

import java.io.File;

/**
 * Stand-in for the IDE's local file system (the IDE is not available here).
 */
public class LocalFileSystem {
    private static final LocalFileSystem instance = new LocalFileSystem();

    public static LocalFileSystem getInstance() {
        return instance;
    }

    /**
     * @return the file at this '/'-separated path, or null when there is none
     */
    public VirtualFile findFileByPath(String path) {
        File file = new File(path.replace('/', File.separatorChar));
        return file.exists() ? new VirtualFile(file) : null;
    }
}
