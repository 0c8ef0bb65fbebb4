/*
 * Shows one source file's name and a status message above a row of first/prev/next/last buttons
 * and three filter check boxes, and moves the viewer between highlighted lines of that file.
 * showClass loads a SourceCoverage, pushes the current filter into it, and computes the first and
 * last matching lines. The buttons search the coverage arrays from currentLine and hand the found
 * line to gotoLine, which asks the SourceViewer to scroll or highlight. Toggling a box changes the
 * filter, repaints both views and recomputes the bounds, so showClass must run before any button
 * or box is used.
 */
package com.norralio.tools.clover.reporters.jfc;

import com.norralio.tools.clover.SourceCoverage;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.FlowLayout;
import java.awt.Font;
import java.awt.Insets;
import java.awt.ItemSelectable;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;

import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JPanel;
import javax.swing.JTextArea;
import javax.swing.SwingUtilities;

/**
 * The source navigation panel is a panel that is part of the source viewer.  This
 * panel contains buttons that allow navigation to the first/prev/next/last *uncovered*
 * lines of the source being viewed.
 */
public class SourceNavigationPanel extends JPanel implements ActionListener, ItemListener {
    private JTextArea fileNameArea;
    private JTextArea messageArea;

    private JPanel buttonPanel;

    /**
     * Receives the scroll, highlight and highlight-refresh requests; this panel never moves the
     * text itself.
     */
    private final SourceViewer controller;
    /**
     * Stays null until setDetailView is called, yet itemStateChanged repaints it, so it must be
     * set before a box is toggled.
     */
    private MinimapPanel detailView;
    private final CoverageGutter sourceView;

    /**
     * Null until showClass; its methods, stmts and conds arrays are indexed by zero-based line and
     * read directly by both searches.
     */
    private SourceCoverage fileCoverage;

    private JButton firstButton;
    /**
     * Each command string only has to differ from the other three, since actionPerformed tells the
     * buttons apart by it.
     */
    private final static String CMD_FIRST = "f";
    private JButton prevButton;
    private final static String CMD_PREV = "p";
    private JButton nextButton;
    private final static String CMD_NEXT = "n";
    private JButton lastButton;
    private final static String CMD_LAST = "l";

    private JCheckBox methodsBox;
    private JCheckBox statementsBox;
    private JCheckBox conditionalsBox;

    /**
     * A one-based line number, unlike the zero-based array indexes; -1 until showClass sets it.
     */
    private int currentLine = -1;
    private int lineCount = 0;

    /**
     * Both bounds are one-based, and each is -1 when no line passes the current filter.
     */
    private int firstUncoveredLine = -1;
    private int lastUncoveredLine = -1;

    /**
     * These flags and the check boxes must agree: buildButtons seeds each box from its flag, and
     * itemStateChanged copies each box back.
     */
    private boolean showMethods = true;
    private boolean showStatements = true;
    private boolean showConditionals = true;

    private String className;

    /**
     * Creates new SourceNavigationPanel
     *
     * @param sourceViewer The parent controller.
     * @param sourceView   the view repainted when the filter changes.
     */
    public SourceNavigationPanel(SourceViewer sourceViewer, CoverageGutter sourceView) {
        this.controller = sourceViewer;
        this.sourceView = sourceView;

        setLayout(new BorderLayout());

        fileNameArea = new JTextArea();
        fileNameArea.setEditable(false);
        fileNameArea.setMargin(new Insets(0, 5, 0, 0));

        messageArea = new JTextArea();
        messageArea.setEditable(false);
        messageArea.setBackground(new Color(255, 255, 90));
        messageArea.setFont(messageArea.getFont().deriveFont(Font.BOLD));
        messageArea.setMargin(new Insets(0, 5, 0, 0));

        buttonPanel = new JPanel();
        buildButtons();

        add(fileNameArea, BorderLayout.NORTH);
        add(buttonPanel, BorderLayout.CENTER);
        add(messageArea, BorderLayout.SOUTH);
    }

    /**
     * Creates new Icons by locating the specified .gif in the builtin
     * resources.
     *
     * @param file    the resource file name
     * @param altText the icon description
     */
    private ImageIcon createIcon(String file, String altText) {
        // The leading slash makes getResource look from the classpath root rather than this
        // class's package.
        String location = "/jfc_res/" + file;
        return new ImageIcon(getClass().getResource(location), altText);
    }

    /**
     * Builds the scroller buttons for the panel.
     */
    private void buildButtons() {
        firstButton = new JButton(createIcon("nav_first_live.gif", "first"));
        firstButton.setDisabledIcon(createIcon("nav_first_dead.gif", "first"));
        firstButton.addActionListener(this);
        firstButton.setActionCommand(CMD_FIRST);
        firstButton.setFocusPainted(false);
        firstButton.setMargin(new Insets(0, 0, 0, 0));


        prevButton = new JButton(createIcon("nav_prev_live.gif", "prev"));
        prevButton.setDisabledIcon(createIcon("nav_prev_dead.gif", "prev"));
        prevButton.addActionListener(this);
        prevButton.setActionCommand(CMD_PREV);
        prevButton.setFocusPainted(false);
        prevButton.setMargin(new Insets(0, 0, 0, 0));

        nextButton = new JButton(createIcon("nav_next_live.gif", "next"));
        nextButton.setDisabledIcon(createIcon("nav_next_dead.gif", "next"));
        nextButton.addActionListener(this);
        nextButton.setActionCommand(CMD_NEXT);
        nextButton.setFocusPainted(false);
        nextButton.setMargin(new Insets(0, 0, 0, 0));

        lastButton = new JButton(createIcon("nav_last_live.gif", "last"));
        lastButton.setDisabledIcon(createIcon("nav_last_dead.gif", "last"));
        lastButton.addActionListener(this);
        lastButton.setActionCommand(CMD_LAST);
        lastButton.setFocusPainted(false);
        lastButton.setMargin(new Insets(0, 0, 0, 0));

        methodsBox = new JCheckBox("methods", showMethods);
        methodsBox.addItemListener(this);
        statementsBox = new JCheckBox("statements", showStatements);
        statementsBox.addItemListener(this);
        conditionalsBox = new JCheckBox("conditionals", showConditionals);
        conditionalsBox.addItemListener(this);

        buttonPanel.setLayout(new FlowLayout(FlowLayout.LEFT));
        buttonPanel.add(firstButton);
        buttonPanel.add(prevButton);
        buttonPanel.add(nextButton);
        buttonPanel.add(lastButton);

        buttonPanel.add(methodsBox);
        buttonPanel.add(statementsBox);
        buttonPanel.add(conditionalsBox);
    }

    /**
     * Display the coverage for the class with the requested name.
     *
     * @param fc   a <code>SourceCoverage</code> value
     * @param name a <code>String</code> value
     */
    public void showClass(SourceCoverage fc, String name, int lineno) {
        // currentLine is set directly here, not through gotoLine, so the message area keeps the
        // class name instead of that line's message.
        fileCoverage = fc;
        fileNameArea.setText(fileCoverage.getFilename());
        messageArea.setText("Class: " + name);

        lineCount = fileCoverage.getLineCount();
        currentLine = lineno;
        // The switches apply to the new file too, and the bounds and buttons depend on it.
        fileCoverage.setBrowseFilter(showMethods, showStatements, showConditionals);
        refreshLineBounds();
        updateButtonStates();
    }

    public void actionPerformed(ActionEvent e) {
        // Starting from currentLine leaves the position unchanged for any unrecognised command.
        int target = currentLine;

        if (e.getActionCommand().equals(CMD_FIRST)) {
            target = firstUncoveredLine;
        } else if (e.getActionCommand().equals(CMD_PREV)) {
            target = findPreviousUncoveredLine(currentLine);
        } else if (e.getActionCommand().equals(CMD_NEXT)) {
            target = findNextUncoveredLine(currentLine);
        } else if (e.getActionCommand().equals(CMD_LAST)) {
            target = lastUncoveredLine;
        }

        // A search that finds nothing returns -1, and then neither the position nor the buttons
        // change.
        if (target >= 0) {
            gotoLine(target, true);
            currentLine = target;
            updateButtonStates();
        }
    }

    private int findNextUncoveredLine(int start) {
        for (int i = start; i < lineCount && i >= 0; i++) {

            // Any kind that is both switched on and highlighted on this index qualifies, and the
            // index is turned back into a one-based line.
            if (showMethods && fileCoverage.methods[i] != null && fileCoverage.methods[i].isHighlighted()) {
                return i + 1;
            } else if (showStatements && fileCoverage.stmts[i] != null && fileCoverage.stmts[i].isHighlighted()) {
                return i + 1;
            } else if (showConditionals && fileCoverage.conds[i] != null && fileCoverage.conds[i].isHighlighted()) {
                return i + 1;
            }
        }

        return -1;
    }

    private int findPreviousUncoveredLine(int start) {
        start -= 2;

        for (int i = start; i >= 0; i--) {

            if (showMethods && fileCoverage.methods[i] != null && fileCoverage.methods[i].isHighlighted()) {
                return i + 1;
            } else if (showStatements && fileCoverage.stmts[i] != null && fileCoverage.stmts[i].isHighlighted()) {
                return i + 1;
            } else if (showConditionals && fileCoverage.conds[i] != null && fileCoverage.conds[i].isHighlighted()) {
                return i + 1;
            }
        }

        return -1;
    }

    private void refreshLineBounds() {
        // One past the last line, so the backward search starts at the final line's index.
        lastUncoveredLine = findPreviousUncoveredLine(lineCount + 1);
        firstUncoveredLine = findNextUncoveredLine(0);
    }

    public void setDetailView(MinimapPanel detailView) {
        this.detailView = detailView;
    }

    public void gotoLine(final int lineno, final boolean scroll) {
        // Does nothing for the line already shown or for a line outside 1..lineCount; getMsg takes
        // the zero-based index.
        if ((lineno != currentLine) && (lineno > 0 && lineno <= lineCount)) {
            messageArea.setText(fileCoverage.getMsg(lineno - 1));

            // The scroll or highlight is queued on the event dispatch thread and runs after the
            // current event finishes, so it happens after this method has returned.
            SwingUtilities.invokeLater(new Runnable() {
                public void run() {
                    if (scroll) {
                        controller.scrollToLine(lineno);
                    } else {
                        controller.highlightLine(lineno);
                    }
                }
            });

            currentLine = lineno;
        }
    }

    private void updateButtonStates() {
        // Enabling all four first clears any state left over from the previous file or filter
        // before the two tests below.
        lastButton.setEnabled(true);
        nextButton.setEnabled(true);
        firstButton.setEnabled(true);
        prevButton.setEnabled(true);

        // All buttons are enabled first, then each pair is judged on its own: first and prev at or
        // before the first uncovered line, last and next at or after the last.
        if (currentLine <= firstUncoveredLine) {
            firstButton.setEnabled(false);
            prevButton.setEnabled(false);
        }
        if (currentLine >= lastUncoveredLine) {
            lastButton.setEnabled(false);
            nextButton.setEnabled(false);
        }
    }


    // this can only be generated by the checkboxes...
    public void itemStateChanged(ItemEvent e) {
        // Only the three check boxes register this listener, so the source is always one of them.
        ItemSelectable source = e.getItemSelectable();
        boolean checked = e.getStateChange() == ItemEvent.SELECTED;

        if (source == methodsBox) {
            showMethods = checked;
        } else if (source == statementsBox) {
            showStatements = checked;
        } else if (source == conditionalsBox) {
            showConditionals = checked;
        }

        // The new filter is pushed into the coverage data before the highlights are refreshed and
        // the views repainted, so they show the new choice.
        fileCoverage.setBrowseFilter(showMethods, showStatements, showConditionals);

        controller.refreshHighlights();
        sourceView.repaint();
        detailView.repaint();

        // Changing the filter changes which lines count as matches, so the first and last bounds
        // and the button states must be worked out again.
        refreshLineBounds();
        updateButtonStates();
    }

}
