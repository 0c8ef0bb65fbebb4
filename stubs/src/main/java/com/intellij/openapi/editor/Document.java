// Stand-in: the IDE that loads the plug-in is not available here; this plain replacement holds only
// the members the plug-in calls (README, IDE plug-in).
package com.intellij.openapi.editor;

import com.intellij.openapi.editor.event.DocumentEvent;
import com.intellij.openapi.editor.event.DocumentListener;

import java.util.ArrayList;
import java.util.List;

import javax.swing.JTextArea;
import javax.swing.text.AbstractDocument;
import javax.swing.text.AttributeSet;
import javax.swing.text.BadLocationException;
import javax.swing.text.DocumentFilter;

/**
 * Stand-in for the IDE's editor text (the IDE is not available here): the text of a Swing text
 * area. Listeners hear of each edit before and after it is made; line numbers are zero-based and
 * a line's end offset leaves out its line break.
 */
public class Document {
    private final JTextArea textArea;
    private final List listeners = new ArrayList();

    Document(JTextArea textArea) {
        this.textArea = textArea;
        ((AbstractDocument) textArea.getDocument()).setDocumentFilter(new DocumentFilter() {
            public void insertString(FilterBypass fb, int offset, String text, AttributeSet attr) throws BadLocationException {
                fire(true);
                super.insertString(fb, offset, text, attr);
                fire(false);
            }

            public void remove(FilterBypass fb, int offset, int length) throws BadLocationException {
                fire(true);
                super.remove(fb, offset, length);
                fire(false);
            }

            public void replace(FilterBypass fb, int offset, int length, String text, AttributeSet attrs) throws BadLocationException {
                fire(true);
                super.replace(fb, offset, length, text, attrs);
                fire(false);
            }
        });
    }

    private void fire(boolean before) {
        DocumentEvent event = new DocumentEvent(this);
        // A listener may remove itself while it is told.
        Object[] all = listeners.toArray();
        for (int i = 0; i < all.length; i++) {
            if (before) {
                ((DocumentListener) all[i]).beforeDocumentChange(event);
            } else {
                ((DocumentListener) all[i]).documentChanged(event);
            }
        }
    }

    public void addDocumentListener(DocumentListener listener) {
        listeners.add(listener);
    }

    public void removeDocumentListener(DocumentListener listener) {
        listeners.remove(listener);
    }

    public String getText() {
        return textArea.getText();
    }

    public int getLineCount() {
        return textArea.getLineCount();
    }

    public int getLineStartOffset(int line) {
        try {
            return textArea.getLineStartOffset(line);
        } catch (BadLocationException e) {
            throw new IndexOutOfBoundsException(e.getMessage());
        }
    }

    public int getLineEndOffset(int line) {
        try {
            int end = textArea.getLineEndOffset(line);
            return line < textArea.getLineCount() - 1 ? end - 1 : end;
        } catch (BadLocationException e) {
            throw new IndexOutOfBoundsException(e.getMessage());
        }
    }
}
