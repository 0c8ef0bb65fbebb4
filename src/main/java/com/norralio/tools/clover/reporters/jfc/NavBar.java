/*
 * Builds a panel with the source file name on top, first/previous/next/last buttons and three
 * filter check boxes in the middle, and a status message below. setSource loads a FileCoverageInfo
 * and works out the first and last lines that need highlighting under the current filter. The
 * buttons step currentLine between those lines, and each move goes through moveFocusLine, which
 * updates the status text and tells the SourceView to scroll or move its pointer. Toggling a box
 * changes the filter on the shared coverage info, redraws the views and recomputes the limits.
 * setSource, and setOverviewCol for filter changes, must run before any button or box is used.
 */
package com.norralio.tools.clover.reporters.jfc;

import com.norralio.tools.clover.FileCoverageInfo;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.FlowLayout;
import java.awt.Font;
import java.awt.Insets;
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
 * The nav bar. Really its also the status bar too.
 */
public class NavBar extends JPanel implements ActionListener, ItemListener {
    private JTextArea sourceName;
    /**
     * Shows the class name after setSource, then the message of each focused line.
     */
    private JTextArea statusMsg;
    private JPanel nav;

    /**
     * The views redrawn on a filter change; srcView also receives each focus move.
     */
    private final SourceView srcView;
    private OverviewColumn overView;
    private final LineInfoView lineView;
    /**
     * Null until setSource runs.
     */
    private FileCoverageInfo mInfo;

    // the nav buttons
    private JButton firstB;
    /**
     * Action commands that let actionPerformed tell the four buttons apart.
     */
    private final static String FIRST = "f";
    private JButton prevB;
    private final static String PREV = "p";
    private JButton nextB;
    private final static String NEXT = "n";
    private JButton lastB;
    private final static String LAST = "l";

    // the items to show
    private JCheckBox methodsB;
    private JCheckBox stmtsB;
    private JCheckBox condsB;

    /**
     * 1-based focused line; -1 until setSource gives a start line.
     */
    private int currentLine = -1;
    private int lineCount = 0;
    /**
     * 1-based first and last lines that need highlighting under the current filter, or -1 when
     * none do.
     */
    private int min = -1;
    private int max = -1;
    private boolean showMethods = true;
    private boolean showStatements = true;
    private boolean showConditionals = true;

    private String statusText;

    /**
     * Builds the widgets but loads no file.
     */
    public NavBar(SourceView aSrc, LineInfoView aLineView) {
        srcView = aSrc;
        lineView = aLineView;
        setLayout(new BorderLayout());

        sourceName = new JTextArea();
        sourceName.setEditable(false);
        sourceName.setMargin(new Insets(0, 5, 0, 0));
        statusMsg = new JTextArea();
        statusMsg.setEditable(false);
        statusMsg.setBackground(new Color(255, 255, 90));
        statusMsg.setFont(statusMsg.getFont().deriveFont(Font.BOLD));
        statusMsg.setMargin(new Insets(0, 5, 0, 0));
        nav = new JPanel();
        setupButtons();
        add(sourceName, BorderLayout.NORTH);
        add(nav, BorderLayout.CENTER);
        add(statusMsg, BorderLayout.SOUTH);
    }

    private ImageIcon createImageIcon(String filename, String description) {
        String path = "/images/" + filename;
        // The leading slash makes the path relative to the classpath root.
        return new ImageIcon(getClass().getResource(path), description);
    }

    private void setupButtons() {
        // Each button gets a live icon and a dimmed one that Swing shows while it is disabled.
        firstB = new JButton(createImageIcon("buttons/nav_first_live.gif", "first"));
        firstB.setDisabledIcon(createImageIcon("buttons/nav_first_dead.gif", "first"));
        firstB.addActionListener(this);
        firstB.setActionCommand(FIRST);
        firstB.setFocusPainted(false);
        firstB.setMargin(new Insets(0, 0, 0, 0));

        prevB = new JButton(createImageIcon("buttons/nav_prev_live.gif", "prev"));
        prevB.setDisabledIcon(createImageIcon("buttons/nav_prev_dead.gif", "prev"));
        prevB.addActionListener(this);
        prevB.setActionCommand(PREV);
        prevB.setFocusPainted(false);
        prevB.setMargin(new Insets(0, 0, 0, 0));

        nextB = new JButton(createImageIcon("buttons/nav_next_live.gif", "next"));
        nextB.setDisabledIcon(createImageIcon("buttons/nav_next_dead.gif", "next"));
        nextB.addActionListener(this);
        nextB.setActionCommand(NEXT);
        nextB.setFocusPainted(false);
        nextB.setMargin(new Insets(0, 0, 0, 0));

        lastB = new JButton(createImageIcon("buttons/nav_last_live.gif", "last"));
        lastB.setDisabledIcon(createImageIcon("buttons/nav_last_dead.gif", "last"));
        lastB.addActionListener(this);
        lastB.setActionCommand(LAST);
        lastB.setFocusPainted(false);
        lastB.setMargin(new Insets(0, 0, 0, 0));

        // The boxes start in the state of the filter flags and report to itemStateChanged.
        methodsB = new JCheckBox("methods", showMethods);
        methodsB.addItemListener(this);
        stmtsB = new JCheckBox("statements", showStatements);
        stmtsB.addItemListener(this);
        condsB = new JCheckBox("conditionals", showConditionals);
        condsB.addItemListener(this);
        nav.setLayout(new FlowLayout(FlowLayout.LEFT));
        nav.add(firstB);
        nav.add(prevB);
        nav.add(nextB);
        nav.add(lastB);
        nav.add(methodsB);
        nav.add(stmtsB);
        nav.add(condsB);
    }

    /**
     * startLine becomes the focused line without scrolling to it, and min and max are recomputed
     * for the new line count.
     */
    public void setSource(FileCoverageInfo aInfo, String aClassname, int startLine) {
        mInfo = aInfo;
        sourceName.setText(mInfo.getFilename());
        statusMsg.setText("Class: " + aClassname);
        lineCount = mInfo.getLineCount();
        currentLine = startLine;
        calcMinMax();
    }

    /**
     * A move happens only if the target is not negative, so a search that finds nothing, or
     * First/Last when no line needs highlighting, leaves focus where it is.
     */
    public void actionPerformed(ActionEvent e) {
        int newLine = currentLine;
        if (e.getActionCommand().equals(FIRST)) {
            newLine = min;
        } else if (e.getActionCommand().equals(PREV)) {
            newLine = findPrev(currentLine);
        } else if (e.getActionCommand().equals(NEXT)) {
            newLine = findNext(currentLine);
        } else if (e.getActionCommand().equals(LAST)) {
            newLine = max;
        }
        if (newLine >= 0) {
            moveFocusLine(newLine, true);
            // Set again because moveFocusLine skips a line outside 1..lineCount or equal to the
            // current one.
            currentLine = newLine;
            changeButtonStates();
        }
    }

    private int findNext(int start) {
        for (int ind = start; ind >= 0 && ind < lineCount; ind++) {
            if (showMethods && mInfo.methodCoverage[ind] != null &&
                    mInfo.methodCoverage[ind].hilight()) {
                return ind + 1;
            }
            if (showStatements && mInfo.stmtCoverage[ind] != null &&
                    mInfo.stmtCoverage[ind].hilight()) {
                return ind + 1;
            }
            if (showConditionals && mInfo.condCoverage[ind] != null &&
                    mInfo.condCoverage[ind].hilight()) {
                return ind + 1;
            }
        }
        return -1;
    }

    private int findPrev(int start) {
        for (int ind = start - 2; ind >= 0; ind--) {
            if (showMethods && mInfo.methodCoverage[ind] != null &&
                    mInfo.methodCoverage[ind].hilight()) {
                return ind + 1;
            }
            if (showStatements && mInfo.stmtCoverage[ind] != null &&
                    mInfo.stmtCoverage[ind].hilight()) {
                return ind + 1;
            }
            if (showConditionals && mInfo.condCoverage[ind] != null &&
                    mInfo.condCoverage[ind].hilight()) {
                return ind + 1;
            }
        }
        return -1;
    }

    private void calcMinMax() {
        // findPrev scans from the line before the one it is given, so lineCount + 1 includes
        // the last line.
        max = findPrev(lineCount + 1);
        min = findNext(0);
    }

    public void setOverviewCol(OverviewColumn aOver) {
        overView = aOver;
    }

    public void moveFocusLine(final int newLine, final boolean scroll) {
        // The status text changes at once while the source view update is queued on the Swing
        // event thread.
        if (newLine != currentLine && newLine > 0 && newLine <= lineCount) {
            statusMsg.setText(mInfo.getMsg(newLine - 1));
            SwingUtilities.invokeLater(new Runnable() {
                public void run() {
                    if (scroll) {
                        srcView.showLine(newLine);
                    } else {
                        srcView.movePointer(newLine);
                    }
                }
            });
            currentLine = newLine;
        }
    }

    /**
     * Enables all four buttons, then disables First and Previous when focus is at or before min,
     * or else Last and Next when it is at or after max. With min = max = 12 and focus on 12, First
     * and Previous go grey while Next and Last stay enabled.
     */
    private void changeButtonStates() {
        lastB.setEnabled(true);
        nextB.setEnabled(true);
        firstB.setEnabled(true);
        prevB.setEnabled(true);
        if (currentLine <= min) {
            firstB.setEnabled(false);
            prevB.setEnabled(false);
        } else if (currentLine >= max) {
            lastB.setEnabled(false);
            nextB.setEnabled(false);
        }
    }

    // a filter checkbox was toggled: update the filter and refresh all views
    public void itemStateChanged(ItemEvent e) {
        Object source = e.getItemSelectable();
        boolean selected = e.getStateChange() == ItemEvent.SELECTED;
        if (source == methodsB) {
            showMethods = selected;
        } else if (source == stmtsB) {
            showStatements = selected;
        } else if (source == condsB) {
            showConditionals = selected;
        }
        // Stored in the shared coverage info so every view reads the same filter when it redraws.
        mInfo.setBrowseFilter(showMethods, showStatements, showConditionals);
        srcView.doHilighting();
        lineView.repaint();
        overView.repaint();
        // A line that no longer passes the filter may have been min or max.
        calcMinMax();
        changeButtonStates();
    }
}
