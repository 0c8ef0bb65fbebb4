/*
 * Draws a coverage bar in a table cell, or as a standalone panel, by handing its stored value and
 * current size to a CoverageBar on each paint.
 */
package com.norralio.tools.clover.reporting.jfc;

import java.awt.Component;
import java.awt.Graphics;

import javax.swing.JPanel;
import javax.swing.JTable;
import javax.swing.table.TableCellRenderer;

import com.norralio.tools.clover.reporters.jfc.CoverageBar;

public class BarCellRenderer extends JPanel implements TableCellRenderer {
    private float value;
    private CoverageBar painter;

    public BarCellRenderer() {
      painter = new CoverageBar();
    }

    public void paint(Graphics g) {
      super.paint(g);

      int h = getHeight();
      int w = getWidth();

      // The bar fills the whole panel, because the width and height are read at paint time.
      painter.paintBar(this, g, value, w, h);
    }

    public void setValue(float value) {
      this.value = value;
      // Standalone callers need this repaint; table rendering does not.
      repaint();
    }

    /**
     * One instance renders every cell: it stores the cell's value and returns itself, and the
     * table paints it in place.
     */
    public Component getTableCellRendererComponent(JTable table, Object value, boolean isSelected, boolean hasFocus, int row, int column) {
      float f;
      try {
        f = ((Float)value).floatValue();
      } catch (ClassCastException e) {
        // A cell value that is not a Float is painted as -1.
        f = -1;
      }
      this.value = f;
      return this;
    }
}
