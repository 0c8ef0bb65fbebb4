// Stand-in: the IDE that loads the plug-in is not available here; this plain replacement holds only
// the members the plug-in calls (README, IDE plug-in).
package com.intellij.openapi.editor.event;

/**
 * Stand-in for the IDE's editor mouse motion listener (the IDE is not available here).
 */
public interface EditorMouseMotionListener {
    void mouseMoved(EditorMouseEvent event);

    void mouseDragged(EditorMouseEvent event);
}
