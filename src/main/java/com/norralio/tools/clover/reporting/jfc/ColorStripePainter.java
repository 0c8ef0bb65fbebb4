/*
 * Paints a thin vertical stripe of one fixed color along the right edge of a visible rectangle,
 * leaving the Graphics color as it found it.
 */
package com.norralio.tools.clover.reporting.jfc;

import java.awt.Color;
import java.awt.Component;
import java.awt.Graphics;
import java.awt.Rectangle;

public class ColorStripePainter {

    private Color color = null;

    public ColorStripePainter(Color color) {
        this.color = color;
    }

    public void paintStripe(Component src, Graphics g, Rectangle visibleRect) {
        Color c = g.getColor();

        // With a null color nothing is drawn.
        if (color != null){
            g.setColor(color);
            // For a rectangle at x=0 and width 300, this fills columns 298 and 299, from one pixel
            // below the top edge.
            g.fillRect((int)(visibleRect.getX()+visibleRect.getWidth()) - 2, (int)visibleRect.getY() + 1,
            2, (int)visibleRect.getHeight() - 1);
        }

        g.setColor(c);
    }
}
