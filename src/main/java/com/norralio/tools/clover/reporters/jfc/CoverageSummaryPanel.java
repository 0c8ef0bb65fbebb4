/*
 * Builds a fixed two-column grid of label and value pairs once; setCoverage then rewrites the
 * values for one node, and clear resets them to placeholders. The panel is held rather than
 * extended, so callers place the Component from getPanel.
 */
package com.norralio.tools.clover.reporters.jfc;

import com.norralio.tools.clover.CoverageStats;
import com.norralio.tools.clover.Metrics;
import com.norralio.tools.clover.reporters.util.Formatter;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.GridLayout;

import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.border.EmptyBorder;

/**
 * Summary of the selected tree node: its coverage by kind of element, then its size when the
 * node has metrics (project, package and file nodes).
 */
public class CoverageSummaryPanel {

    /**
     * setCoverage writes values by index, so the first four entries must stay the coverage kinds
     * and the last four the size figures.
     */
    private static final String[] LABELS = new String[] {
        "Methods", "Statements", "Conditionals", "Total", "LOC", "NCLOC", "Files", "Classes"
    };

    private final JPanel panel = new JPanel(new BorderLayout());
    private final JLabel title = new JLabel();
    private final JLabel[] values = new JLabel[LABELS.length];

    public CoverageSummaryPanel() {
        // Zero rows with two columns lets the grid grow by row, so each label and its value share
        // a line.
        JPanel grid = new JPanel(new GridLayout(0, 2));
        for (int i = 0; i < LABELS.length; i++) {
            values[i] = new JLabel();
            grid.add(new JLabel(LABELS[i] + ":"));
            grid.add(values[i]);
        }
        panel.setBorder(new EmptyBorder(4, 2, 2, 2));
        panel.add(title, BorderLayout.NORTH);
        panel.add(grid, BorderLayout.CENTER);
        // Starts with placeholders so the grid shows "-" before any node is chosen.
        clear();
    }

    public Component getPanel() {
        return panel;
    }

    /**
     * @param metrics the node's size, or null when it has none
     * @param coverage the node's coverage
     */
    public void setCoverage(Metrics metrics, CoverageStats coverage) {
        // Class nodes are titled by class name, all others by package name.
        title.setText(coverage.isClass() ? coverage.getName() : coverage.getPackage());
        values[0].setText(format(coverage.getPcMethodsCovered(), coverage.getMethodsCovered(), coverage.getTotalMethods()));
        values[1].setText(format(coverage.getPcStmtsCovered(), coverage.getStmtsCovered(), coverage.getTotalStmts()));
        values[2].setText(format(coverage.getPcCondsCovered(), coverage.getCondsCovered(), coverage.getTotalConds()));
        values[3].setText(format(coverage.getPcElementsCovered(), coverage.getElementsCovered(), coverage.getTotalElements()));
        if (metrics != null) {
            values[4].setText("" + metrics.getLOC());
            values[5].setText("" + metrics.getNCLOC());
            values[6].setText("" + metrics.getNumFiles());
            values[7].setText("" + metrics.getNumClasses());
        } else {
            // Resets the size values so figures from a previously shown node do not remain.
            for (int i = 4; i < values.length; i++) {
                values[i].setText("-");
            }
        }
    }

    public void clear() {
        // A space rather than empty text keeps the title label from collapsing to no height.
        title.setText(" ");
        for (int i = 0; i < values.length; i++) {
            values[i].setText("-");
        }
    }

    private static String format(float percent, int covered, int total) {
        // For 3 covered of 4 total the result is the Formatter's percent text followed by "
        // (3/4)".
        return Formatter.formatPercent(percent) + " (" + covered + "/" + total + ")";
    }
}
