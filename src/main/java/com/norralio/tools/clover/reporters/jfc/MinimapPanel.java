/*
 * Draws a narrow strip that maps the whole file onto the panel height and marks lines that need
 * highlighting, and turns a click into a jump to the matching line. The constructor registers the
 * panel with the navigator as its detail view, and clicks go back through navigator.gotoLine.
 * paint reads the SourceCoverage given to setCoverage, which also resets lineCount from that
 * coverage.
 */
package com.norralio.tools.clover.reporters.jfc;

import com.norralio.tools.clover.SourceCoverage;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;

import javax.swing.JPanel;
import javax.swing.SwingUtilities;

class MinimapPanel extends JPanel {
    private SourceCoverage coverage;
    private int lineCount;
    private boolean enabled = true;
    private boolean visible = true;
    private boolean interactive = true;

    private boolean showCovered = true;
    private static int topMargin = 15;
    private static int WIDTH = 10;

    public MinimapPanel(final SourceNavigationPanel navigator, int lineCount) {
        this.lineCount = lineCount;
        navigator.setDetailView(this);
        setPreferredSize(new Dimension(WIDTH, getHeight()));

        addMouseListener(new MouseAdapter() {
            public void mousePressed(MouseEvent event) {
                // Inverts the paint mapping. With 15-pixel margins, a 545-pixel-high panel and
                // 1000 lines, a press at y 265 gives 1 + 250*1000/500 = 501.
                final int line = 1 + (event.getY() - topMargin) * MinimapPanel.this.lineCount / (getHeight() - topMargin * 3);
                // Lines outside 1 to lineCount - 1 are ignored, and the jump is queued on the
                // event thread instead of running inside the listener.
                if (line > 0 && line < MinimapPanel.this.lineCount)
                    SwingUtilities.invokeLater(new Runnable() {
                        public void run() {
                            navigator.gotoLine(line, true);
                        }
                    });
            }
        });
    }

    public void paint(Graphics g) {
        super.paint(g);

        int width = getWidth();
        int height = getHeight() - topMargin * 3;

        Color oldColor = g.getColor();

        // thicker markers when each line gets more than two pixels of height
        int markerHeight = (lineCount * 2 < height) ? 3 : 1;

        for (int line = 1; line < lineCount; line++) {
            String coverage = this.coverage.getCoverage(line);
            Color color;
            if (coverage.length() > 0) {
                boolean highlight = this.coverage.needsHilight(line);
                color = CoverageColors.coveredColor.darker();

                if (highlight) {
                    color = CoverageColors.uncoveredColor;
                }
                // With showCovered true, only highlighted lines get a mark; other covered lines
                // are drawn in dark green only when showCovered is false.
                if (highlight || !showCovered) {
                    g.setColor(color);
                    g.fillRect(0, line * height / lineCount + topMargin, width, markerHeight);
                }
            }
        }
        g.setColor(oldColor);
    }

    public void setCoverage(SourceCoverage coverage) {
        this.coverage = coverage;
        this.lineCount = this.coverage.getLineCount();
        repaint();
    }

    public void setLineCount(int lineCount) {
        this.lineCount = lineCount;
        repaint();
    }

}
