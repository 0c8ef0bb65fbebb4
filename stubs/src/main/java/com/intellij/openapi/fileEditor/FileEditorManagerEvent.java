// Stand-in: the IDE that loads the plug-in is not available here; this plain replacement holds only
// the members the plug-in calls (README, IDE plug-in).
package com.intellij.openapi.fileEditor;

import com.intellij.openapi.vfs.VirtualFile;

/**
 * Stand-in for the IDE's editor selection event (the IDE is not available here).
 */
public class FileEditorManagerEvent {
    private final VirtualFile oldFile;
    private final VirtualFile newFile;

    public FileEditorManagerEvent(VirtualFile oldFile, VirtualFile newFile) {
        this.oldFile = oldFile;
        this.newFile = newFile;
    }

    public VirtualFile getOldFile() {
        return oldFile;
    }

    public VirtualFile getNewFile() {
        return newFile;
    }
}
