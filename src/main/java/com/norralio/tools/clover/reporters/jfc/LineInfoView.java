/*
 * Draws a two-column gutter for source code: the left column shows 1-based line numbers and a
 * triangular pointer at the focused line, the right column shows each line's coverage text from a
 * FileCoverageInfo. Lines that have coverage text get a blue background, and their right column
 * turns red where the info asks for a highlight. setFont and setCoverageInfo both recompute the
 * preferred size from the font and lineCount, and movePointer moves the pointer and repaints.
 */
package com.norralio.tools.clover.reporters.jfc;

import com.norralio.tools.clover.FileCoverageInfo;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.Rectangle;

import javax.swing.JPanel;

/** Component that shows line numbers and coverage info by line. */
class LineInfoView
    extends JPanel
{
    private FileCoverageInfo mInfo;
    private int lineCount;
    /**
     * 1-based line the pointer marks; 0 matches no row, so no pointer is drawn.
     */
    private int focusLine;
    private boolean showMethods = true;
    private boolean showStmts = true;
    private boolean showConds = true;

    public LineInfoView(Font font, int lines) 
    {
        focusLine = 0;
        lineCount = lines;
        // lineCount is set first because setFont calls resetSize, which sizes the panel from it.
        setFont(font.deriveFont(Font.ITALIC));
    }

    public void paint(Graphics g) 
    {
        super.paint(g);
        // setCoverageInfo must run before the first paint, since mInfo is dereferenced here; this
        // local takes the info's count, not the field used for sizing.
        int lineCount = mInfo.getLineCount();
        FontMetrics metrics = getFontMetrics(getFont());
        final int minx = getX();
        int ascent = metrics.getMaxAscent();
        final int rowWidth = getWidth();
        final int oneCol = rowWidth/2;
        int rowHeight = metrics.getHeight();
        Rectangle clip = g.getClipBounds();
        // Only rows that meet the clip are drawn: a clip at y=100, 50 high, with 16-pixel rows
        // gives rows 6 to 9, capped at the line count.
        int top = clip.y/rowHeight;
        int bottom = Math.min(((clip.y + clip.height)/rowHeight)+1, lineCount);
        Color oldColor = g.getColor();
        for(int i=top; i<bottom; i++) {
            Color lineBg, coverBg;
            String coverage = i < lineCount ? mInfo.getCoverage(i) : "";
            if (coverage.length() > 0) {
                lineBg = Colours.BLUE_HILIGHT;
                coverBg = mInfo.needsHilight(i) ? Colours.RED_HILIGHT : lineBg;
            } else {
                lineBg = Colours.GREY_BG;
                coverBg = lineBg;
            }
            g.setColor(lineBg);
            g.fillRect(minx, i*rowHeight, oneCol, rowHeight);
            g.setColor(coverBg);
            g.fillRect(minx+oneCol, i*rowHeight, oneCol, rowHeight);
            g.setColor(oldColor);

            String str = Integer.toString(i+1);
            int w = metrics.stringWidth(str);
            if (i+1 == focusLine) {
                g.setColor(Colours.POINTER_FG);
                int y = (i*rowHeight)+1;
                // A small right-pointing triangle at x 1 to 6, spanning the row's ascent.
                g.fillPolygon(new int[] { 1,   6,       1                      },
                              new int[] { y+2, y+1+ascent/2, y+ascent-1 }, 3);
            }
            g.setColor(Colours.LINENUM_FG);
            g.drawString(str, oneCol-w-3, (i*rowHeight)+ascent);

            // Draw line coverage
            if (coverage.length() > 0) {
                w = metrics.stringWidth(coverage);
                g.drawString(coverage, rowWidth-w-3, (i*rowHeight)+ascent);
            }
        }
        // Fill in area below code with blank grey
        g.setColor(Colours.GREY_BG);
        int maxy = clip.y + clip.height;
        g.fillRect(minx, bottom*rowHeight, rowWidth, maxy - bottom*rowHeight);
        // Draw border around data
        g.setColor(Colours.BORDER);
        g.drawLine(minx + oneCol, clip.y, minx + oneCol, maxy);
        g.drawLine(minx + rowWidth - 1, clip.y, minx + rowWidth - 1, maxy);
        g.drawLine(minx, maxy, minx + rowWidth - 1, maxy);
        g.setColor(oldColor);
    }

    private void resetSize() 
    {
        FontMetrics metrics = getFontMetrics(getFont());
        // Each column fits "WWW" plus the line count's digits, leaving room for the widest number;
        // the panel is two such columns wide and one row per line tall.
        int width = metrics.stringWidth("WWW"+lineCount);
        int height = metrics.getHeight();
        Dimension dim = new Dimension(width*2, height * lineCount);
        setPreferredSize(dim);
        setSize(dim);
    }

    public void setFont(Font f) 
    {
        super.setFont(f);
        resetSize();
    }

    public void setCoverageInfo(FileCoverageInfo aInfo)
    {
        mInfo = aInfo;
        resetSize();
    }

    public void movePointer(int line)
    {
        focusLine = line;
        repaint();
    }

}
