/*
 * Static Swing helpers for placing windows, building a text field with a browse button, and
 * loading icons from the classpath.
 */
package com.norralio.tools.clover.reporters.jfc;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JFileChooser;
import javax.swing.JPanel;
import javax.swing.JTextField;

public class UiUtils {
    public static void centerOver(Component parent, Component child) {
        int x = (parent.getWidth() - child.getWidth()) / 2 + parent.getX();
        int y = (parent.getHeight() - child.getHeight()) / 2 + parent.getY();
        // Clamping to zero keeps the child from getting negative coordinates when it is larger
        // than the parent or the parent sits near the top left.
        child.setLocation(Math.max(0, x), Math.max(0, y));
    }

    public static Component createFileChooserField(final Component parent, final JTextField field, final int selectionMode) {
        JPanel panel = new JPanel(new BorderLayout());
        JButton button = new JButton("...");
        panel.add(field, BorderLayout.CENTER);
        panel.add(button, BorderLayout.EAST);

        button.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent ae) {
                // The chooser opens at the path already typed in the field, and the field is
                // rewritten with the absolute path only when a selection is approved.
                JFileChooser chooser = new JFileChooser(field.getText());
                chooser.setFileSelectionMode(selectionMode);
                if (chooser.showDialog(parent, "Select") == JFileChooser.APPROVE_OPTION) {
                    field.setText(chooser.getSelectedFile().getAbsolutePath());
                }
            }
        });
        return panel;
    }

    public static ImageIcon loadIcon(String name, String description) {
        // The leading slash makes getResource look the name up from the classpath root rather than
        // from this class's package.
        String path = "/jfc_res/" + name;
        return new ImageIcon(UiUtils.class.getResource(path), description);
    }
}
