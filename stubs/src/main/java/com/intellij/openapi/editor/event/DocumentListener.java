package com.intellij.openapi.editor.event;

/**
 * Stand-in for the IDE's edit listener (the IDE is not available here).
 */
public interface DocumentListener {
    void beforeDocumentChange(DocumentEvent event);

    void documentChanged(DocumentEvent event);
}
