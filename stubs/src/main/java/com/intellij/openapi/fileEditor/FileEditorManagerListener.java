package com.intellij.openapi.fileEditor;

/**
 * Stand-in for the IDE's editor selection listener (the IDE is not available here).
 */
public interface FileEditorManagerListener {
    void selectedFileChanged(FileEditorManagerEvent event);
}
