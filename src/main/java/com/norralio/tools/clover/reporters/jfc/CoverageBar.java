package com.norralio.tools.clover.reporters.jfc;

import java.awt.Color;
import java.awt.Component;
import java.awt.FontMetrics;
import java.awt.Graphics;

import com.norralio.tools.clover.reporters.util.Formatter;

/**
 * A reusable helper that renders a colour-coded bar showing the proportion of
 * elements that are covered. Example: 60% of methods covered.
 *
 */
public class CoverageBar {

    /**
     * The color of a green in coverage
     */
    public static final Color coveredColor = new Color(0, 220, 0);
    /**
     * The color of a red in coverage
     */
    public static final Color uncoveredColor =new Color(220, 0, 0);

    /**
     * Renders the coverage bar with a percentage label, at the origin.
     *
     * @param target
     * @param g
     * @param pc
     * @param width
     * @param height
     */
    public void paintBar(Component target, Graphics g, float pc, int width, int height) {
        paintBar(target, g, pc, true, 0,0, width, height);
    }

    /**
     * Renders the coverage bar.
     *
     * @param target
     * @param g
     * @param pc          The covered fraction; negative when undefined.
     * @param withPercent
     * @param xpos        The x position on which to render this
     * @param ypos        The y position to render on.
     * @param width
     * @param height
     */
    public void paintBar(Component target, Graphics g, float pc, boolean withPercent,
                         int xpos, int ypos, int width, int height) {
        Color savedColor = g.getColor();
        boolean defined = pc >= 0;
        int textWidth = 0;

        int barWidth = 0;
        int barHeight = 0;

        if (withPercent) {
            FontMetrics fm = target.getFontMetrics(target.getFont());
            // Space is reserved for the widest expected label, not the actual one, so bars in
            // different rows start at the same x whatever their percentage.
            textWidth = fm.stringWidth(" 999.9% ");

            int ascent = fm.getAscent();
            String pcStr = " " + Formatter.formatPercent(pc) + " ";
            int labelWidth = fm.stringWidth(pcStr);

            g.setColor(Color.black);
            // Right-aligns the label inside the reserved space and vertically centres it by
            // ascent; e.g. height 20, ascent 12 puts the baseline at y 15.
            g.drawString(pcStr, xpos + (textWidth - labelWidth), ypos + ((height + ascent) / 2 - 1));
        }

        // Leaves a 4 pixel right margin. Too small a width makes this negative.
        barWidth = width - textWidth - 4;
        // The bar starts a quarter of the way down and is 2 + 2 * (height / 4) tall; e.g. height
        // 20 gives y 5 and 12 pixels.
        barHeight = height / 4;

        if (defined) {
            // Truncates towards zero; e.g. pc 0.6 of a 96 pixel bar gives 57 covered pixels.
            int coveredWidth = (int)(barWidth * pc);

            g.setColor(coveredColor);
            g.fillRect(xpos + textWidth, ypos + barHeight, coveredWidth, 2 + barHeight * 2);
            g.setColor(uncoveredColor);
            g.fillRect(xpos + textWidth +  coveredWidth, ypos + barHeight, barWidth - coveredWidth, 2 + barHeight * 2);
        } else {
            g.setColor(new Color(230, 230, 230));
            g.fillRect(xpos + textWidth, ypos + barHeight, barWidth, 2 + barHeight * 2);
        }
        g.setColor(new Color(120, 120, 120));
        // The outline is drawn after the fill so it sits on top.
        g.drawRect(xpos + textWidth, ypos + barHeight, barWidth, 2 + barHeight * 2);

        // Restores the caller's colour so the Graphics state is left as it was found.
        g.setColor(savedColor);
    }
}
