/*
 * Draws a narrow column mapping the whole file onto the panel height, with a strip for each line
 * that has coverage: red where it needs highlighting, dark green otherwise. A mouse press maps its
 * height back to a line and asks the NavBar to focus it; setCoverageInfo must run before the first
 * paint.
 */
package com.norralio.tools.clover.reporters.jfc;

import com.norralio.tools.clover.FileCoverageInfo;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;

import javax.swing.JPanel;
import javax.swing.SwingUtilities;

/**
 * This contains a graphical representation of the entire source file.
 */
class OverviewColumn extends JPanel {

    private FileCoverageInfo mInfo;
    int lineCount;
    private boolean showMethods = true;
    private boolean showStmts = true;
    private boolean showConds = true;
    static int TOP_BOTTOM_GAP = 15;
    private static int WIDTH = 10;

    public OverviewColumn(final NavBar nav, int lines) {
        lineCount = lines;
        nav.setOverviewCol(this);
        // A new component is still 0 high here, so only the width is a real preference.
        setPreferredSize(new Dimension(WIDTH, getHeight()));
        addMouseListener(new MouseAdapter() {
            public void mousePressed(MouseEvent e) {
                // Inverse of the paint mapping: height 345 gives a drawing height of 300, and with
                // 600 lines a press at y = 165 gives 1 + 150 * 600 / 300 = 301.
                final int line = 1 + (e.getY() - TOP_BOTTOM_GAP) * lineCount / (getHeight() - 3 * TOP_BOTTOM_GAP);
                if (line > 0 && line < lineCount) {
                    SwingUtilities.invokeLater(new Runnable() {
                        public void run() {
                            nav.moveFocusLine(line, true);
                        }
                    });
                }
            }
        });
    }

    public void paint(Graphics g) {
        super.paint(g);
        int width = getWidth();
        int drawHeight = getHeight() - TOP_BOTTOM_GAP * 3;
        Color oldColor = g.getColor();

        int depth = (lineCount * 2 < drawHeight) ? 3 : 1;

        for (int line = 1; line < lineCount; line++) {
            if (mInfo.getCoverage(line).length() > 0) {
                Color lineFg = Colours.BAR_GREEN.darker();
                if (mInfo.needsHilight(line)) {
                    lineFg = Colours.BAR_RED;
                }
                g.setColor(lineFg);
                g.fillRect(0, TOP_BOTTOM_GAP + (line * drawHeight / lineCount), width, depth);
            }
        }
        g.setColor(oldColor);
    }

    public void setCoverageInfo(FileCoverageInfo aInfo) {
        mInfo = aInfo;
        lineCount = mInfo.getLineCount();
        repaint();
    }

    public void xxxxsetRowCount(int count) {
        // Replaces the line count without changing the coverage data.
        lineCount = count;
        repaint();
    }
}
