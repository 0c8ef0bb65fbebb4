/*
 * Shows coverage details for one package or class node: a bold name label on top, a table built
 * from the ViewModel's coverage-info table model in the middle, and a total-coverage bar at the
 * bottom. setNode first hands the node to the shared ViewModel, then sets the label text and the
 * total bar's fraction, and finally makes all three parts visible. PercentRenderer does two jobs.
 * It renders percentage-bar cells in the table, and a separate instance is the standalone total
 * bar; both draw the percentage text followed by a green/red bar split by the fraction.
 */
package com.norralio.tools.clover.reporters.jfc;

import com.norralio.tools.clover.CoverageModel;
import com.norralio.tools.clover.reporters.util.Formatting;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics;

import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.table.TableCellRenderer;

public class CoverageInfo extends JPanel
{
    private final ViewModel mModel;
    private final JLabel mNodeName;
    private final JTable mInfoTable;
    private final JPanel mTotalBar;
    private final PercentRenderer mPercentBar;
    private final JScrollPane mInfoContainer;

    private static final Color green = Colours.BAR_GREEN;
    private static final Color red = Colours.BAR_RED;

    public CoverageInfo(ViewModel aModel)
    {
        setLayout(new BorderLayout());
        mModel      = aModel;
        mNodeName   = new JLabel();
        mNodeName.setForeground(Color.black);
        mNodeName.setFont(mNodeName.getFont().deriveFont(Font.BOLD));
        // The table reads rows from the same ViewModel that setNode later points at a node through
        // setCoverageInfoNode.
        mInfoTable  = new JTable(mModel.getCoverageInfoTableModel());
        PercentRenderer pcr = new PercentRenderer(this);
        pcr.setBackground(Color.white);
        // Cells whose column class is ViewModel.PercentBar are drawn as percentage bars.
        mInfoTable.setDefaultRenderer(ViewModel.PercentBar.class, pcr);
        mInfoTable.getTableHeader().setReorderingAllowed(false);
        mInfoTable.getTableHeader().setResizingAllowed(false);
        // These widths assume the table model has at least four columns; under
        // AUTO_RESIZE_ALL_COLUMNS they act as starting proportions when the viewport is wider or
        // narrower.
        mInfoTable.getColumnModel().getColumn(0).setPreferredWidth(250);
        mInfoTable.getColumnModel().getColumn(1).setPreferredWidth(110);
        mInfoTable.getColumnModel().getColumn(2).setPreferredWidth(100);
        mInfoTable.getColumnModel().getColumn(3).setPreferredWidth(400);
        mInfoTable.setAutoResizeMode(JTable.AUTO_RESIZE_ALL_COLUMNS);
        mTotalBar = new JPanel();
        mTotalBar.setLayout(new BorderLayout());
        JLabel totalLabel = new JLabel(" Total Coverage: ");
        totalLabel.setForeground(Color.black);
        mTotalBar.add(totalLabel, BorderLayout.WEST);
        // A second instance from the table's renderer, so table cell rendering, which overwrites
        // percent on each call, never disturbs the total shown here.
        mPercentBar = new PercentRenderer(this);
        mTotalBar.add(mPercentBar, BorderLayout.CENTER);
        mInfoContainer = new JScrollPane(mInfoTable);

        // Add components
        add(mNodeName, BorderLayout.NORTH);
        add(mTotalBar, BorderLayout.SOUTH);
        add(mInfoContainer, BorderLayout.CENTER);
        // Hidden until a node is set
        mNodeName.setVisible(false);
        mTotalBar.setVisible(false);
        mInfoContainer.setVisible(false);
    }

    /**
     * Splits the given size among the parts: the total bar gets the full width and 30 pixels of
     * height, its percent bar 80% of the width, and the table's scroll pane 80% of the height;
     * e.g. 500x400 gives a 400-pixel-wide bar and a 320-pixel-high table.
     */
    public void setPreferredSize(Dimension d)
    {
        super.setPreferredSize(d);
        mTotalBar.setPreferredSize(new Dimension(d.width, 30));
        mPercentBar.setPreferredSize(new Dimension((int) (d.width * 0.8), 30));
        mInfoContainer.setPreferredSize(new Dimension(d.width, (int)(d.height * 0.8)));
    }

    /**
     * aNode must be non-null, as its methods are called directly; a class node is labelled
     * "package.name", any other node with its package alone.
     */
    public void setNode(CoverageModel.CoverageUnit aNode)
    {
        mModel.setCoverageInfoNode(aNode);
        String text;
        if (aNode.isClass())
            text = " Class: " + aNode.getPackage()+"."+aNode.getName();
        else
            text = " Pkg: " + aNode.getPackage();
        mNodeName.setText(text);
        // The value is treated as a fraction, since paint multiplies it by the bar width: 0.75
        // fills three quarters green, and a negative value draws an empty grey bar.
        mPercentBar.setPercent(aNode.getPcElementsCovered());
        mInfoContainer.setVisible(true);
        mNodeName.setVisible(true);
        mTotalBar.setVisible(true);
    }

    /** Draws a percentage as text followed by a coverage bar. */
    static class PercentRenderer
        extends JPanel
        implements TableCellRenderer
    {
        /**
         * Fraction covered, expected in 0..1; any negative value means no figure and is drawn as a
         * grey bar.
         */
        private float percent;

        private final CoverageInfo owner;

        PercentRenderer(CoverageInfo owner) 
        {
            this.owner = owner;
        }

        public void paint(Graphics g)
        {
            super.paint(g);
            Color oldColor = g.getColor();
            int height = getHeight();
            int width = getWidth();
            boolean drawpc = percent >= 0;
            FontMetrics metrics = getFontMetrics(getFont());

            // Paint the percentage in a right aligned fashion
            int maxTextWidth = metrics.stringWidth(" 100% ");
            int textHeight = metrics.getAscent();
            int barWidth = width - maxTextWidth - 4;
            String pc = " " + Formatting.getPercentStr(percent) + " ";
            int textWidth = metrics.stringWidth(pc);
            g.setColor(Color.black);
            g.drawString(pc, maxTextWidth - textWidth, (height+textHeight)/2 - 1);

            // From here height is a quarter of the component height: the bar starts a quarter down
            // and is half the height plus 2 tall, e.g. a 20-pixel cell gives a bar at y=5, 12
            // pixels high.
            height /= 4;
            if (drawpc) {
                // Green width truncates toward zero and red fills the remainder, so together they
                // span barWidth exactly; e.g. barWidth 200 at 0.333 gives 66 green and 134 red.
                int greenW = (int) (barWidth * percent);
                g.setColor(green);
                g.fillRect(maxTextWidth, height, greenW, 2+height*2);
                g.setColor(red);
                g.fillRect(maxTextWidth + greenW, height, barWidth - greenW, 2+height*2);
            } else {
                g.setColor(new Color(230, 230, 230));
                g.fillRect(maxTextWidth, height, barWidth, 2+height*2);
            }
            // The outline is drawn over the fill in both cases.
            g.setColor(new Color(120, 120, 120));
            g.drawRect(maxTextWidth, height, barWidth, 2+height*2);
            g.setColor(oldColor);
        }

        /**
         * Used for the standalone total bar; repaint schedules a redraw with the new value.
         */
        public void setPercent(float pc)
        {
            percent = pc;
            repaint();
        }

        /**
         * The same component is returned for every cell, so percent is set right before that cell
         * is painted; a value of another type sets -1 and the cell shows the grey bar.
         */
        public Component getTableCellRendererComponent(JTable table, Object value,
                                                       boolean isSelected, boolean hasFocus,
                                                       int row, int column) {
            try {
                percent = (Float) value;
            } catch (ClassCastException e) {
                percent = -1;
            }
            return this;
        }

    }

}
