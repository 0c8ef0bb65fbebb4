// Stand-in: the IDE that loads the plug-in is not available here; this plain replacement holds only
// the members the plug-in calls (README, IDE plug-in).
package com.intellij.openapi.fileEditor;

import com.intellij.openapi.vfs.VirtualFile;

/**
 * Stand-in for the IDE's request to open a file at a position (the IDE is not available here).
 */
public class OpenFileDescriptor {
    private final VirtualFile file;
    private final int line;
    private final int column;

    public OpenFileDescriptor(VirtualFile file, int line, int column) {
        this.file = file;
        this.line = line;
        this.column = column;
    }

    public VirtualFile getFile() {
        return file;
    }

    public int getLine() {
        return line;
    }

    public int getColumn() {
        return column;
    }
}
