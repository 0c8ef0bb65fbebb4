// Stand-in: the IDE that loads the plug-in is not available here; this plain replacement holds only
// the members the plug-in calls (README, IDE plug-in).
package com.intellij.openapi.editor.event;

import com.intellij.openapi.editor.Editor;

import java.awt.event.MouseEvent;

/**
 * Stand-in for the IDE's editor mouse event (the IDE is not available here).
 */
public class EditorMouseEvent {
    private final Editor editor;
    private final MouseEvent mouseEvent;

    public EditorMouseEvent(Editor editor, MouseEvent mouseEvent) {
        this.editor = editor;
        this.mouseEvent = mouseEvent;
    }

    public Editor getEditor() {
        return editor;
    }

    public MouseEvent getMouseEvent() {
        return mouseEvent;
    }
}
