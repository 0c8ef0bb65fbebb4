// Stand-in: the IDE that loads the plug-in is not available here; this plain replacement holds only
// the members the plug-in calls (README, IDE plug-in).
package com.intellij.openapi.editor;

import com.intellij.openapi.editor.event.EditorMouseEvent;
import com.intellij.openapi.editor.event.EditorMouseMotionListener;
import com.intellij.openapi.editor.markup.MarkupModel;
import com.intellij.openapi.editor.markup.RangeHighlighter;

import java.awt.Dimension;
import java.awt.Font;
import java.awt.Graphics;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.event.MouseEvent;
import java.awt.event.MouseMotionListener;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.io.Reader;
import java.util.HashMap;
import java.util.Map;

import javax.swing.JComponent;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.text.BadLocationException;

/**
 * Stand-in for the IDE's text editor (the IDE is not available here): a Swing text area over a
 * file, with a gutter on its left that paints the highlighters' line markers.
 */
public class Editor {
    private final JTextArea textArea = new JTextArea();
    private final JScrollPane component = new JScrollPane(textArea);
    private final Document document;
    private final MarkupModel markupModel;
    private final ScrollingModel scrollingModel = new ScrollingModel(textArea);
    private final Map mouseListeners = new HashMap();

    /**
     * The IDE's Editor is an interface that the IDE implements and plug-ins never construct; this
     * stub is instead a class built from a file, which the constructor reads at once into a Swing
     * text area shown in a scroll pane.
     */
    public Editor(File file) throws IOException {
        Reader in = new FileReader(file);
        try {
            textArea.read(in, file);
        } finally {
            in.close();
        }
        textArea.setFont(new Font("Monospaced", Font.PLAIN, 12));
        JComponent gutter = new Gutter();
        component.setRowHeaderView(gutter);
        document = new Document(textArea);
        markupModel = new MarkupModel(textArea, gutter);
    }

    public Document getDocument() {
        return document;
    }

    public MarkupModel getMarkupModel() {
        return markupModel;
    }

    public ScrollingModel getScrollingModel() {
        return scrollingModel;
    }

    public JComponent getContentComponent() {
        return textArea;
    }

    public JComponent getComponent() {
        return component;
    }

    public LogicalPosition xyToLogicalPosition(Point p) {
        int offset = textArea.viewToModel(p);
        try {
            int line = textArea.getLineOfOffset(offset);
            return new LogicalPosition(line, offset - textArea.getLineStartOffset(line));
        } catch (BadLocationException e) {
            return new LogicalPosition(0, 0);
        }
    }

    public void addEditorMouseMotionListener(final EditorMouseMotionListener listener) {
        MouseMotionListener swingListener = new MouseMotionListener() {
            public void mouseMoved(MouseEvent e) {
                listener.mouseMoved(new EditorMouseEvent(Editor.this, e));
            }

            public void mouseDragged(MouseEvent e) {
                listener.mouseDragged(new EditorMouseEvent(Editor.this, e));
            }
        };
        mouseListeners.put(listener, swingListener);
        textArea.addMouseMotionListener(swingListener);
    }

    public void removeEditorMouseMotionListener(EditorMouseMotionListener listener) {
        MouseMotionListener swingListener = (MouseMotionListener) mouseListeners.remove(listener);
        if (swingListener != null) {
            textArea.removeMouseMotionListener(swingListener);
        }
    }

    private class Gutter extends JComponent {
        public Dimension getPreferredSize() {
            return new Dimension(12, textArea.getPreferredSize().height);
        }

        protected void paintComponent(Graphics g) {
            RangeHighlighter[] all = markupModel.getAllHighlighters();
            for (int i = 0; i < all.length; i++) {
                if (all[i].getLineMarkerRenderer() == null) {
                    continue;
                }
                try {
                    Rectangle line = textArea.modelToView(all[i].getStartOffset());
                    if (line != null) {
                        all[i].getLineMarkerRenderer().drawGutter(Editor.this, g,
                                new Rectangle(0, line.y, getWidth(), line.height));
                    }
                } catch (BadLocationException e) {
                }
            }
        }
    }
}
