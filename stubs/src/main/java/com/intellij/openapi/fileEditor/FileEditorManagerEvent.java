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
