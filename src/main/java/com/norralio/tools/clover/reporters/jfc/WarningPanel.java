/*
 * Draws a bold "Warning" title over a message area that wraps at word boundaries, both on yellow
 * backgrounds inside a black line border. setMessage replaces the body text, so a long notice such
 * as SourceViewPanel's stale-coverage message wraps to fit the panel width while the title stays
 * the same.
 */
package com.norralio.tools.clover.reporters.jfc;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Font;
import java.awt.Insets;

import javax.swing.BorderFactory;
import javax.swing.JPanel;
import javax.swing.JTextArea;

public class WarningPanel extends JPanel {

    private JTextArea titleArea;
    private JTextArea messageArea;
    public WarningPanel() {
        super();
        setLayout(new BorderLayout());
        setBorder(BorderFactory.createLineBorder(Color.black));
        titleArea = new JTextArea("Warning");

        titleArea.setBackground(new Color(255, 255, 96));
        titleArea.setFont(titleArea.getFont().deriveFont(Font.BOLD));
        titleArea.setMargin(new Insets(1, 5, 1, 0));

        messageArea = new JTextArea();
        // Lines wrap at word boundaries instead of growing the panel's width, so long messages
        // flow over several lines.
        messageArea.setLineWrap(true);
        messageArea.setWrapStyleWord(true);
        messageArea.setEditable(false);
        messageArea.setBackground(new Color(255, 255, 224));
        messageArea.setMargin(new Insets(5, 30, 5, 30));

        add(titleArea, BorderLayout.NORTH);
        add(messageArea, BorderLayout.CENTER);
    }

    public void setMessage(String msg) {
        messageArea.setText(msg);
    }
}
