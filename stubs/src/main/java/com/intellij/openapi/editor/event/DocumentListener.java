// Stand-in: the IDE that loads the plug-in is not available here; this plain replacement holds only
// the members the plug-in calls (README, IDE plug-in).
package com.intellij.openapi.editor.event;

/**
 * Stand-in for the IDE's edit listener (the IDE is not available here).
 */
public interface DocumentListener {
    void beforeDocumentChange(DocumentEvent event);

    void documentChanged(DocumentEvent event);
}
