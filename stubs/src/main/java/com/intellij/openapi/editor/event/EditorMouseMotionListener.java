package com.intellij.openapi.editor.event;

/**
 * Stand-in for the IDE's editor mouse motion listener (the IDE is not available here).
 */
public interface EditorMouseMotionListener {
    void mouseMoved(EditorMouseEvent event);

    void mouseDragged(EditorMouseEvent event);
}
