// Stand-in: the IDE that loads the plug-in is not available here; this plain replacement holds only
// the members the plug-in calls (README, IDE plug-in).
package com.intellij.openapi.editor.markup;

import java.util.ArrayList;
import java.util.List;

import javax.swing.JComponent;
import javax.swing.JTextArea;
import javax.swing.text.BadLocationException;
import javax.swing.text.DefaultHighlighter;

/**
 * Stand-in for the IDE's editor highlights (the IDE is not available here): a range with a
 * background is painted by the text area's highlighter; the gutter paints the line markers.
 */
public class MarkupModel {
    private final JTextArea textArea;
    private final JComponent gutter;
    private final List highlighters = new ArrayList();

    public MarkupModel(JTextArea textArea, JComponent gutter) {
        this.textArea = textArea;
        this.gutter = gutter;
    }

    public RangeHighlighter addRangeHighlighter(int startOffset, int endOffset, int layer,
                                                TextAttributes attributes, HighlighterTargetArea area) {
        RangeHighlighter highlighter = new RangeHighlighter(startOffset, endOffset, layer, attributes);
        if (attributes.getBackgroundColor() != null) {
            try {
                highlighter.tag = textArea.getHighlighter().addHighlight(startOffset, endOffset,
                        new DefaultHighlighter.DefaultHighlightPainter(attributes.getBackgroundColor()));
            } catch (BadLocationException e) {
                throw new IndexOutOfBoundsException(e.getMessage());
            }
        }
        highlighters.add(highlighter);
        gutter.repaint();
        return highlighter;
    }

    public void removeHighlighter(RangeHighlighter highlighter) {
        if (highlighter.tag != null) {
            textArea.getHighlighter().removeHighlight(highlighter.tag);
        }
        highlighters.remove(highlighter);
        gutter.repaint();
    }

    public RangeHighlighter[] getAllHighlighters() {
        return (RangeHighlighter[]) highlighters.toArray(new RangeHighlighter[highlighters.size()]);
    }
}
