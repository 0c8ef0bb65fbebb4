// Stand-in: the IDE that loads the plug-in is not available here; this plain replacement holds only
// the members the plug-in calls (README, IDE plug-in).
package com.intellij.openapi.fileEditor;

/**
 * Stand-in for the IDE's editor selection listener (the IDE is not available here).
 */
public interface FileEditorManagerListener {
    void selectedFileChanged(FileEditorManagerEvent event);
}
