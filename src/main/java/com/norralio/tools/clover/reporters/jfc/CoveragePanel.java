/*
 * Shows coverage for one selected tree node: a bold header naming the class or package, a table
 * from the tree's model, a stats legend and a total-coverage bar. Everything stays hidden until
 * showNode first runs. showNode then passes the element to the tree and updates the header, legend
 * and total. PercentRenderer serves both as the renderer for the table's PercentBar column and as
 * the standalone total bar, drawing a label and a green/red bar from a fraction.
 */
package com.norralio.tools.clover.reporters.jfc;

import com.norralio.tools.clover.CoverageStats;
import com.norralio.tools.clover.Metrics;
import com.norralio.tools.clover.reporters.util.Formatter;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics;

import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.table.TableCellRenderer;

public class CoveragePanel extends JPanel {
	/**
	 * Supplies the table model and receives each element that is shown.
	 */
	private final CoverageTree tree;
	private final JLabel statusLabel;
    private final JTable table;
    private final JPanel totalPanel;
    private final PercentRenderer totalRenderer;
    private final StatsPanel legend = new StatsPanel();

	private final JComponent scrollPane;
	
    private final static Color COVERED_COLOR = new Color(0,220,0);
    private final static Color UNCOVERED_COLOR = new Color(220,0,0);

    public CoveragePanel(CoverageTree tree) {
        super();
		this.setLayout(new BorderLayout());
        
		this.tree = tree;
		
		statusLabel = new JLabel();
		statusLabel.setForeground(Color.black);
		statusLabel.setFont(statusLabel.getFont().deriveFont(Font.BOLD));
		
		
		table = new JTable(this.tree.createTableModel());
        PercentRenderer r = new PercentRenderer();
        r.setBackground(Color.white);
        // The percent column class is looked up by name once and cached in the static field. If it is
        // missing, construction fails with NoClassDefFoundError.
        table.setDefaultRenderer(percentBarClass == null ? (percentBarClass = loadClass("com.norralio.tools.clover.reporters.jfc.PercentBar")) : percentBarClass, r);
        table.getTableHeader().setReorderingAllowed(false);
        table.getTableHeader().setResizingAllowed(false);
        // These widths are only preferred. AUTO_RESIZE_ALL_COLUMNS rescales all four to fit the
        // viewport.
        table.getColumnModel().getColumn(0).setPreferredWidth(250);
        table.getColumnModel().getColumn(1).setPreferredWidth(110);
        table.getColumnModel().getColumn(2).setPreferredWidth(100);
        table.getColumnModel().getColumn(3).setPreferredWidth(400);
        table.setAutoResizeMode(JTable.AUTO_RESIZE_ALL_COLUMNS);
		
        totalPanel = new JPanel();
		totalPanel.setLayout(new BorderLayout());
        JLabel totalLabel = new JLabel(" Total Coverage: ");
        totalLabel.setForeground(Color.black);
		totalPanel.add(totalLabel, BorderLayout.WEST);	
        totalRenderer = new PercentRenderer();
		totalPanel.add(totalRenderer, BorderLayout.CENTER);
        
        scrollPane = createScrollPane();
		
		add(statusLabel, BorderLayout.NORTH);
		add(createHeaderPanel(), BorderLayout.SOUTH);
		add(scrollPane, BorderLayout.CENTER);
		
		// hidden until a node is shown
		statusLabel.setVisible(false);
		totalPanel.setVisible(false);
		scrollPane.setVisible(false);
    }
	
    /**
     * Shared by all instances and set by the first construction.
     */
    static Class percentBarClass;
    static Class loadClass(String classname) {
      // The checked exception is turned into an Error so constructors need no throws clause.
      try { return Class.forName(classname); }
      catch (ClassNotFoundException e) { throw new NoClassDefFoundError(e.getMessage()); }
    }
    
	private JPanel createHeaderPanel() {
		JPanel p = new JPanel(new BorderLayout());
		p.add(legend.getPanel(), BorderLayout.NORTH);
		p.add(totalPanel, BorderLayout.SOUTH);
		return p;
	}
	
	private JComponent createScrollPane() {
		return new JScrollPane(table);
	}
	
	/**
	 * Overridden so the children follow the panel's size: the total row is 30 px high, its bar
	 * takes 80% of the width, and the table takes 80% of the height. A 500x400 panel gives a
	 * 400-px bar and a 320-px-tall table.
	 */
	public void setPreferredSize(Dimension d) {
		super.setPreferredSize(d);
		
		totalPanel.setPreferredSize(new Dimension(d.width, 30));
		totalRenderer.setPreferredSize(new Dimension((int) (d.width*0.8), 30));
		scrollPane.setPreferredSize(new Dimension(d.width, (int) (d.height*0.8)));
	}
	
	/**
	 * The header depends on the element: a class gives "Class: pkg.Name", an element with a
	 * package gives "Pkg: pkg", and any other element gives its bare name.
	 */
	public void showNode(CoverageTree.NodeWrapper wrapper) {
		CoverageStats element = wrapper.getElement();
        Metrics metrics = wrapper.getMetrics();
		tree.showElement(element);
		String type;
		if (element.isClass()) {
			type = "Class: "+element.getPackage()+"."+element.getName();
		} 
		else {
			if (element.getPackage() != null) {
				type = "Pkg: "+element.getPackage();
			}
			else {
				type = element.getName();
			}
		}
		legend.showStats(metrics, element);
		statusLabel.setText(" "+type);
        totalRenderer.setPercent(element.getPcElementsCovered());
		scrollPane.setVisible(true);
		statusLabel.setVisible(true);
		totalPanel.setVisible(true);
	}
	
    static Color getCoveredColor() {
        return COVERED_COLOR;
    }

    static Color getUncoveredColor() {
        return UNCOVERED_COLOR;
    }

	class PercentRenderer extends JPanel implements TableCellRenderer {
	
		/**
		 * A fraction from 0 to 1. A negative value means no value and is drawn as a grey bar.
		 */
		private float percent;

	    public void paint(Graphics g) {
	    	super.paint(g);
	        Color oldCol = g.getColor();
	        int h = getHeight();
	        int w = getWidth();
	        boolean valid = percent >= 0;
            FontMetrics fm = getFontMetrics(getFont());
            // The label area is sized for the widest text, " 100% ", and the percent text is
            // right-aligned inside it. The bar takes the remaining width minus 4 px: a width of
            // 300 with a 40-px label gives a 256-px bar.
            int labelW = fm.stringWidth(" 100% ");
            int textH = fm.getAscent();
            int barW = w - labelW - 4;
            
            String percentStr = " "+ Formatter.formatPercent(percent)+" ";
            int percentW = fm.stringWidth(percentStr);
            
            g.setColor(Color.black);
            // A baseline of (h+textH)/2-1 centres the ascent vertically.
            g.drawString(percentStr, labelW - percentW, (h+textH)/2-1);
            // The bar starts a quarter of the way down and is barH*2+2 tall. For h=20: barH is 5,
            // y is 5 and the height is 12.
            int barH = h/4;
            if (valid) {
      	        // Truncated: with barW 256 and percent 0.25, 64 px are green and 192 px are red.
      	        int coveredW = (int) (barW * percent);
      	        g.setColor(CoveragePanel.getCoveredColor());
      	        g.fillRect(labelW, barH, coveredW, barH*2+2);
      	        g.setColor(CoveragePanel.getUncoveredColor());
      	        g.fillRect(labelW + coveredW, barH, barW-coveredW, barH*2+2);
	        } else {
	            g.setColor(new Color(230, 230, 230));
	            g.fillRect(labelW, barH, barW, barH*2+2);
	        }
	        g.setColor(new Color(120,120,120));
	        g.drawRect(labelW, barH, barW, barH*2+2);
	        g.setColor(oldCol);
        }

	    public void setPercent(float f) {
	    	percent = f;
	    	repaint();
	    }
	
	    // TableCellRenderer implementation
	    public Component getTableCellRendererComponent(JTable table,
	                                                   Object value,
	                                                   boolean isSelected,
	                                                   boolean hasFocus,
	                                                   int row, int column) {
          try {
          	// The same instance is returned for every cell, so percent is overwritten for each
          	// cell before it paints. A non-Float value falls back to -1, which draws the grey bar.
          	percent = ((Float) value).floatValue();
          } catch (ClassCastException e) {
            percent = -1;
          }
          return this;
        }
		
	}
	
	

	
}
