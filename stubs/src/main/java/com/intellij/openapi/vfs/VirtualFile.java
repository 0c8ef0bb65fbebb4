// Stand-in: the IDE that loads the plug-in is not available here; this plain replacement holds only
// the members the plug-in calls (README, IDE plug-in).
package com.intellij.openapi.vfs;

import java.io.File;

/**
 * Stand-in for the IDE's file handle (the IDE is not available here): a file on the local disk.
 */
public class VirtualFile {
    private final File file;

    public VirtualFile(File file) {
        this.file = file.getAbsoluteFile();
    }

    public String getName() {
        return file.getName();
    }

    public String getPresentableUrl() {
        return file.getPath();
    }

    public File getFile() {
        return file;
    }

    public boolean equals(Object o) {
        return o instanceof VirtualFile && ((VirtualFile) o).file.equals(file);
    }

    public int hashCode() {
        return file.hashCode();
    }

    public String toString() {
        return getPresentableUrl();
    }
}
