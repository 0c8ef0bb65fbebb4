// Stand-in: the IDE that loads the plug-in is not available here; this plain replacement holds only
// the members the plug-in calls (README, IDE plug-in).
package com.intellij.openapi.editor.markup;

import java.awt.Color;

/**
 * Stand-in for the IDE's highlighted range (the IDE is not available here).
 */
public class RangeHighlighter {
    private final int startOffset;
    private final int endOffset;
    private final int layer;
    private final TextAttributes textAttributes;
    private LineMarkerRenderer lineMarkerRenderer;
    private Color errorStripeMarkColor;
    Object tag;

    RangeHighlighter(int startOffset, int endOffset, int layer, TextAttributes textAttributes) {
        this.startOffset = startOffset;
        this.endOffset = endOffset;
        this.layer = layer;
        this.textAttributes = textAttributes;
    }

    public int getStartOffset() {
        return startOffset;
    }

    public int getEndOffset() {
        return endOffset;
    }

    public int getLayer() {
        return layer;
    }

    public TextAttributes getTextAttributes() {
        return textAttributes;
    }

    public LineMarkerRenderer getLineMarkerRenderer() {
        return lineMarkerRenderer;
    }

    public void setLineMarkerRenderer(LineMarkerRenderer renderer) {
        lineMarkerRenderer = renderer;
    }

    public Color getErrorStripeMarkColor() {
        return errorStripeMarkColor;
    }

    public void setErrorStripeMarkColor(Color color) {
        errorStripeMarkColor = color;
    }
}
