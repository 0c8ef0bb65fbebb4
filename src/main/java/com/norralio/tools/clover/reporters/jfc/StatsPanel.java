/*
 * Holds a JPanel of labels that the constructor lays out once. showStats fills them from a Metrics
 * object with line, method, file, class and package counts for a class, a package or another
 * element. The value labels are fields kept for the object's whole life; showStats only changes
 * their text, and getPanel gives callers the panel to place in a window.
 */
package com.norralio.tools.clover.reporters.jfc;

import com.norralio.tools.clover.CoverageStats;
import com.norralio.tools.clover.Metrics;
import com.norralio.tools.clover.reporters.util.Formatter;

import java.awt.Font;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;

import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.SwingConstants;

public class StatsPanel {
    /**
     * Value labels; the caption labels beside them are made locally in buildLayout.
     */
    private final JLabel nameLabel = createEmptyLabel();
    private final JLabel locLabel = createEmptyLabel();
    private final JLabel ncLocLabel = createEmptyLabel();
    private final JLabel filesLabel = createEmptyLabel();
    private final JLabel methodsLabel = createEmptyLabel();
    private final JLabel classesLabel = createEmptyLabel();
    private final JLabel packagesLabel = createEmptyLabel();
    /**
     * Set bold on each showStats call that has metrics; calls without metrics leave its text
     * unchanged.
     */
    private final JLabel titleLabel = createEmptyLabel();
    private final JPanel panel = new JPanel();
    /**
     * The last metrics passed to showStats: null before the first call, or after showing an
     * element without metrics.
     */
    private Metrics metrics;

    

    public StatsPanel() {
        buildLayout();
    }
    public Metrics getMetrics() {
        return metrics;
    }
    
    /**
     * With metrics, the title and name depend on the element. A class shows its file path under
     * "File Stats:", an element with a package shows the package name under "Package Stats:", and
     * anything else shows its own name under "Stats:".
     */
    public void showStats(Metrics metrics, CoverageStats element) {
        this.metrics = metrics;
        String na = " - ";
        // Without metrics every value label shows " - ", and element is not read.
        if (this.metrics != null) {
            String name, prefix;
            if (element.isClass()) {
                prefix = "File Stats:";
                name = element.getContainingFile().getPath();
            } else {
                if (element.getPackage() != null) {
                    prefix = "Package Stats:";
                    name = element.getPackage();
                } else {
                    prefix = "Stats:";
                    name = element.getName();
                }
            }
            // Deriving a bold font from an already bold one leaves it bold, so repeated calls
            // don't compound.
            titleLabel.setFont(titleLabel.getFont().deriveFont(Font.BOLD));
            nameLabel.setText(name);
            titleLabel.setText(prefix);
            locLabel.setText(Formatter.formatInteger(metrics.getLOC()));
            ncLocLabel.setText(Formatter.formatInteger(metrics.getNCLOC()));
            methodsLabel.setText(Formatter.formatInteger(metrics.getNumMethods()));
            // For a class only LOC, NCLOC and methods come from the metrics; the file, class and
            // package counts show dashes.
            if (element.isClass()) {
                filesLabel.setText(na);
                classesLabel.setText(na);
                packagesLabel.setText(na);
            } else {
                filesLabel.setText(Formatter.formatInteger(metrics.getNumFiles()));
                classesLabel.setText(Formatter.formatInteger(metrics.getNumClasses()));
                packagesLabel.setText(Formatter.formatInteger(metrics.getNumPackages()));
            }
        } else {
            nameLabel.setText(na);
            locLabel.setText(na);
            ncLocLabel.setText(na);
            filesLabel.setText(na);
            methodsLabel.setText(na);
            classesLabel.setText(na);
            packagesLabel.setText(na);
        }
        // Marks the panel for a fresh layout, since the new texts can change label widths.
        panel.invalidate();
    }
    

    public JPanel getPanel() {
        return panel;
    }
    
    private static JLabel createEmptyLabel() {
        return createLabel(null);
    }
    
    /**
     * A null font and foreground make the label take both from its container, so every label
     * follows the panel's look.
     */
    private static JLabel createLabel(String caption) {
        JLabel res = caption != null ? new JLabel(caption) : new JLabel();
        res.setFont(null);
        res.setForeground(null);
        return res;
    }

    /**
     * Lays out a stretching filler row, a title row, a name row and three rows of two
     * caption/value pairs: LOC with Methods, NCLOC with Classes, and Files with Packages.
     */
    private void buildLayout() {
        final GridBagLayout layout = new GridBagLayout();
        panel.setLayout(layout);

        int y = 0;

        GridBagConstraints c;

        // Only the filler has a vertical weight, so all spare height goes to it and the rows below
        // sit at the bottom of the panel.
        c = new GridBagConstraints();
        c.weighty = 1.0;
        c.weightx = 1.0;
        c.fill = GridBagConstraints.BOTH;
        c.gridx = 0;
        c.gridy = y++;
        c.gridwidth = 6;
        JLabel filler = new JLabel();
        layout.setConstraints(filler, c);
        panel.add(filler);


        // One constraints object per column is reused for every row, with only gridy changing.
        // This works because GridBagLayout.setConstraints stores a copy of the constraints it is
        // given.
        GridBagConstraints titleConstraints = new GridBagConstraints();
        titleConstraints.gridx = 0;
        GridBagConstraints firstLabelConstraints = new GridBagConstraints();
        firstLabelConstraints.gridx = 1;
        GridBagConstraints firstValueConstraints = new GridBagConstraints();
        firstValueConstraints.gridx = 2;
        GridBagConstraints secondLabelConstraints = new GridBagConstraints();
        secondLabelConstraints.gridx = 3;
        GridBagConstraints secondValueConstraints = new GridBagConstraints();
        secondValueConstraints.gridx = 4;

        secondValueConstraints.gridy = y;
        secondLabelConstraints.gridy = y;
        firstValueConstraints.gridy = y;
        firstLabelConstraints.gridy = y;
        titleConstraints.gridy = y;

        titleConstraints.anchor = GridBagConstraints.NORTHWEST;
        secondValueConstraints.anchor = GridBagConstraints.NORTHEAST;
        secondLabelConstraints.anchor = GridBagConstraints.NORTHEAST;
        firstValueConstraints.anchor = GridBagConstraints.NORTHEAST;
        firstLabelConstraints.anchor = GridBagConstraints.NORTHEAST;
        // A 20-pixel inset left of the first caption and right of the first value separates the
        // first pair from the title column and from the second pair.
        firstLabelConstraints.insets.left = 20;
        firstValueConstraints.insets.right = 20;

        y++;
        // The title and the name each span from column 0 to the end of their row.
        titleConstraints.gridwidth = GridBagConstraints.REMAINDER;
        layout.setConstraints(titleLabel, titleConstraints);
        panel.add(titleLabel);

        secondValueConstraints.gridy = y;
        secondLabelConstraints.gridy = y;
        firstValueConstraints.gridy = y;
        firstLabelConstraints.gridy = y;
        titleConstraints.gridy = y;

        y++;
        layout.setConstraints(nameLabel, titleConstraints);
        panel.add(nameLabel);

        secondValueConstraints.gridy = y;
        secondLabelConstraints.gridy = y;
        firstValueConstraints.gridy = y;
        firstLabelConstraints.gridy = y;
        titleConstraints.gridy = y;

        y++;
        // Local caption labels shadow the value fields of the same name; "this." marks the value
        // label.
        final JLabel locLabel = createLabel("LOC:");
        layout.setConstraints(locLabel, firstLabelConstraints);
        panel.add(locLabel);
        layout.setConstraints(this.locLabel, firstValueConstraints);
        // Value labels are right-aligned so that numbers of different widths line up at their last
        // digit.
        this.locLabel.setHorizontalAlignment(SwingConstants.RIGHT);
        panel.add(this.locLabel);
        final JLabel methodsLabel = createLabel("Methods:");
        layout.setConstraints(methodsLabel, secondLabelConstraints);
        panel.add(methodsLabel);
        layout.setConstraints(this.methodsLabel, secondValueConstraints);
        this.methodsLabel.setHorizontalAlignment(SwingConstants.RIGHT);
        panel.add(this.methodsLabel);

        secondValueConstraints.gridy = y;
        secondLabelConstraints.gridy = y;
        firstValueConstraints.gridy = y;
        firstLabelConstraints.gridy = y;
        titleConstraints.gridy = y;

        y++;
        final JLabel ncLocLabel = createLabel("NCLOC:");
        layout.setConstraints(ncLocLabel, firstLabelConstraints);
        panel.add(ncLocLabel);
        layout.setConstraints(this.ncLocLabel, firstValueConstraints);
        this.ncLocLabel.setHorizontalAlignment(SwingConstants.RIGHT);
        panel.add(this.ncLocLabel);
        final JLabel classesLabel = createLabel("Classes:");
        layout.setConstraints(classesLabel, secondLabelConstraints);
        panel.add(classesLabel);
        layout.setConstraints(this.classesLabel, secondValueConstraints);
        this.classesLabel.setHorizontalAlignment(SwingConstants.RIGHT);
        panel.add(this.classesLabel);

        secondValueConstraints.gridy = y;
        secondLabelConstraints.gridy = y;
        firstValueConstraints.gridy = y;
        firstLabelConstraints.gridy = y;
        titleConstraints.gridy = y;
        y++;
        final JLabel filesLabel = createLabel("Files:");
        layout.setConstraints(filesLabel, firstLabelConstraints);
        panel.add(filesLabel);
        layout.setConstraints(this.filesLabel, firstValueConstraints);
        this.filesLabel.setHorizontalAlignment(SwingConstants.RIGHT);
        panel.add(this.filesLabel);
        final JLabel packagesLabel = createLabel("Packages:");
        layout.setConstraints(packagesLabel, secondLabelConstraints);
        panel.add(packagesLabel);
        layout.setConstraints(this.packagesLabel, secondValueConstraints);
        this.packagesLabel.setHorizontalAlignment(SwingConstants.RIGHT);
        panel.add(this.packagesLabel);
    }

}
