// Stand-in: the IDE that loads the plug-in is not available here; this plain replacement holds only
// the members the plug-in calls (README, IDE plug-in).
package com.intellij.openapi.editor;

import java.awt.Rectangle;

import javax.swing.JTextArea;
import javax.swing.text.BadLocationException;

/**
 * Stand-in for the IDE's editor scrolling (the IDE is not available here).
 */
public class ScrollingModel {
    private final JTextArea textArea;

    ScrollingModel(JTextArea textArea) {
        this.textArea = textArea;
    }

    /**
     * Puts the caret at the position and scrolls it into view.
     */
    public void scrollTo(LogicalPosition pos, ScrollType scrollType) {
        try {
            int offset = textArea.getLineStartOffset(pos.line) + pos.column;
            textArea.setCaretPosition(offset);
            Rectangle r = textArea.modelToView(offset);
            if (r != null) {
                textArea.scrollRectToVisible(r);
            }
        } catch (BadLocationException e) {
        }
    }
}
