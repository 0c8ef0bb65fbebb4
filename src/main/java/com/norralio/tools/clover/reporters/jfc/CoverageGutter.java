/*
 * Paints a line-number gutter beside source text, one row per line at the font's height, with
 * per-line coverage text and an arrow at the current line. setFont and setCoverage both resize the
 * panel from the line count and font metrics, and setCurrentLine triggers a repaint. paint reads
 * the SourceCoverage passed to setCoverage, so setCoverage must run before the first paint. Each
 * row is split at half the panel width: the line number right-aligns against that divider, and the
 * coverage text right-aligns against the right edge.
 */
package com.norralio.tools.clover.reporters.jfc;

import com.norralio.tools.clover.SourceCoverage;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.Rectangle;

import javax.swing.JPanel;

class CoverageGutter extends JPanel {
    private SourceCoverage coverage;
    private int lineCount;
    private int currentLine = 0;

    private boolean showCoverage = true;
    private boolean showLineNumbers = true;
    private boolean showMarkers = true;

    public CoverageGutter(Font font, int lineCount) {
        this.lineCount = lineCount;
        // The overridden setFont runs updateSize, so setting the italic font here also sets the
        // initial preferred size.
        setFont(font.deriveFont(Font.ITALIC));
    }

    public void paint(Graphics g) {
        super.paint(g);
        int coverageLength = coverage.getLineCount();

        FontMetrics fm = getFontMetrics(getFont());

        int x = getX();
        int y;
        int arrow = fm.getMaxAscent();
        int width = getWidth();
        int covDivider = width / 2;
        int charHeight = fm.getHeight();

        Rectangle clipping = g.getClipBounds();

        // Only rows touching the clip are painted. With charHeight 15 and a clip at y 40 with
        // height 100, rows 2 through 9 are drawn (stopLine is 140/15+1 = 10, exclusive), capped at
        // the coverage line count.
        int startLine = (clipping.y / charHeight);
        int stopLine = (clipping.y + clipping.height) / charHeight + 1;
        if (stopLine > coverageLength) stopLine = coverageLength;

        Color oldColor = g.getColor();
        for (int line = startLine; line < stopLine; line++) {
            String coverage = (line < coverageLength) ? this.coverage.getCoverage(line) : "";
            Color leftColor;
            Color rightColor;
            // A line with coverage text gets a neutral left half, and its right half turns to the
            // highlight color only when needsHilight says so.
            if (coverage.length() > 0) {
                leftColor = CoverageColors.neutralColor;
                if (this.coverage.needsHilight(line)) {
                    rightColor = CoverageColors.highlightColor;
                } else rightColor = leftColor;
            } else {
                leftColor = CoverageColors.backgroundColor;
                rightColor = leftColor;
            }

            g.setColor(leftColor);
            g.fillRect(x, line * charHeight, covDivider, charHeight);
            g.setColor(rightColor);
            g.fillRect(x + covDivider, line * charHeight, covDivider, charHeight);

            g.setColor(oldColor);
            String num = Integer.toString(line + 1);
            int len = fm.stringWidth(num);

            // currentLine is one-based, hence the comparison with line + 1.
            if (line + 1 == currentLine) {
                g.setColor(CoverageColors.markerColor);
                y = line * charHeight + 1;
                g.fillPolygon(new int[]{1, 6, 1}, new int[]{y + 2, y + 1 + arrow / 2, y + arrow - 1}, 3);
            }

            g.setColor(CoverageColors.lineNumberColor);
            g.drawString(num, covDivider - len - 3, line * charHeight + fm.getMaxAscent());

            if (coverage.length() > 0) {
                g.drawString(coverage, width - fm.stringWidth(coverage) - 3, line * charHeight + fm.getMaxAscent());
            }
        }
        g.setColor(CoverageColors.backgroundColor);
        // Clears the part of the clip below the last painted row, so old pixels past the end of
        // the file are overwritten.
        g.fillRect(x, stopLine * charHeight, width, (clipping.y + clipping.height) - stopLine * charHeight);

        g.setColor(CoverageColors.borderColor);
        g.drawLine(x + covDivider, clipping.y, x + covDivider, clipping.y + clipping.height);
        g.drawLine(x + width - 1, clipping.y, x + width - 1, clipping.y + clipping.height);
        g.drawLine(x, clipping.y + clipping.height, x + width - 1, clipping.y + clipping.height);

        g.setColor(oldColor);
    }

    private void updateSize() {
        FontMetrics fm = getFontMetrics(getFont());
        // Width is twice the width of "WWW" plus the line count, for example "WWW250" for 250
        // lines, which leaves room for the number half and the coverage half.
        int textWidth = (fm.stringWidth("WWW" + lineCount));
        int charHeight = fm.getHeight();
        Dimension dim = new Dimension(textWidth * 2, charHeight * lineCount);
        setPreferredSize(dim);
        setSize(dim);
    }

    public void setFont(Font font) {
        super.setFont(font);
        updateSize();
    }


    public void setCoverage(SourceCoverage coverage) {
        this.coverage = coverage;
        updateSize();
    }

    public void setCurrentLine(int cursorLine) {
        this.currentLine = cursorLine;
        repaint();
    }
}
