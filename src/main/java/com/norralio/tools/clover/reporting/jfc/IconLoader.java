/*
 * Static Swing helpers for dialogs and panels: centering one component over another, a text field
 * with a file chooser button, icons loaded from the classpath, padded titled borders, and a
 * read-only wrapped text area that serves as a multi-line label.
 */
package com.norralio.tools.clover.reporting.jfc;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Font;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.BorderFactory;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JFileChooser;
import javax.swing.JPanel;
import javax.swing.JTextArea;
import javax.swing.JTextField;
import javax.swing.border.Border;
import javax.swing.border.TitledBorder;

public class IconLoader {
    /**
     * Centers the given component in the other component.
     *
     * @param src    component that is center of attention
     * @param target component to translate so that it's centered
     */
    public static void centerComponent(Component src, Component target) {
        // For a source at x=100 with width 400 and a target of width 200, x is (400-200)/2+100 =
        // 200.
        int x = (src.getWidth() - target.getWidth()) / 2 + src.getX();
        int y = (src.getHeight() - target.getHeight()) / 2 + src.getY();
        // Clamping at zero keeps a target larger than its source from being placed at negative
        // coordinates.
        target.setLocation(Math.max(0,x), Math.max(0,y));
    }

    /**
     * Puts the text field in the center and the button on the east. Each call adds one more
     * listener to the button, so reusing a button opens the chooser once per call.
     */
    public static Component createBrowsePanel(final Component root, final JTextField textField, JButton button, final int selectionMode) {
        JPanel panel = new JPanel(new BorderLayout());
        panel.add(textField, BorderLayout.CENTER);
        panel.add(button, BorderLayout.EAST);
        button.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                // The chooser opens at the path currently in the field, and the chosen path is
                // written back only when the user approves.
                JFileChooser chooser = new JFileChooser(textField.getText());
                // The selection mode is a JFileChooser mode, such as files only or directories
                // only.
                chooser.setFileSelectionMode(selectionMode);
                int result = chooser.showDialog(root, "Select");
                if (result == JFileChooser.APPROVE_OPTION) {
                    textField.setText(chooser.getSelectedFile().getAbsolutePath());
                }
            }
        });
        return panel;
    }


    public static Component createDefaultBrowsePanel(Component root, JTextField tf, int selectionMode) {
        JButton button = new JButton("...");
        return createBrowsePanel(root, tf, button, selectionMode);
    }

    public static ImageIcon loadIcon(String name, String title) {
        // Icons are looked up under jfc_res at the classpath root, and the title becomes the
        // icon's description.
        String rn = "/jfc_res/" + name;
        // The leading slash resolves from the classpath root.
        java.net.URL imgURL = IconLoader.class.getResource(rn);
        return new ImageIcon(imgURL, title);
    }


    public static Border createTitledBorder(String title) {
        // Layers a 3-pixel outer margin, a titled border, and 2 pixels of inner padding.
        return BorderFactory.createCompoundBorder(
                BorderFactory.createEmptyBorder(3,3,3,3),
                BorderFactory.createCompoundBorder(BorderFactory.createTitledBorder(title),
                BorderFactory.createEmptyBorder(2,2,2,2))
        );
    }


    public static Border createGrayTitledBorder(String title) {
        return BorderFactory.createCompoundBorder(
                BorderFactory.createEmptyBorder(3,3,3,3),
                BorderFactory.createCompoundBorder(BorderFactory.createTitledBorder(null, title, TitledBorder.DEFAULT_JUSTIFICATION, TitledBorder.DEFAULT_POSITION, null, Color.gray),
                BorderFactory.createEmptyBorder(2,2,2,2))
        );
    }

    public static JTextArea createWrappedTextArea(String s, Color bgColor, Font labelFont) {
        JTextArea textArea = new JTextArea(s);
        textArea.setLineWrap(true);
        textArea.setWrapStyleWord(true);
        textArea.setBackground(bgColor);
        textArea.setFont(labelFont);
        // The area is read-only and wraps at word boundaries, so with a matching background it
        // reads as a label.
        textArea.setEditable(false);
        return textArea;
    }
}
