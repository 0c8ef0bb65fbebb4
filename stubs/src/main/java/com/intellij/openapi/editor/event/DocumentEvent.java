// Stand-in: the IDE that loads the plug-in is not available here; this plain replacement holds only
// the members the plug-in calls (README, IDE plug-in).
package com.intellij.openapi.editor.event;

import com.intellij.openapi.editor.Document;

/**
 * Stand-in for the IDE's edit event (the IDE is not available here).
 */
public class DocumentEvent {
    private final Document document;

    public DocumentEvent(Document document) {
        this.document = document;
    }

    public Document getDocument() {
        return document;
    }
}
