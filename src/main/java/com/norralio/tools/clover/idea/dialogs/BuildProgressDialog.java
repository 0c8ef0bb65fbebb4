/*
 * Shows a modal dialog that listens to build events and reports them in a status label and a
 * styled, non-wrapping console. The build calls buildStarted, messageLogged and buildFinished, and
 * appendToLog sends every widget change to the Swing event thread with invokeLater. buildStarted
 * records the CloverBuilder so Cancel can stop it. buildFinished records success or failure, opens
 * the console on failure and relabels the Background button to OK. The console can be shown or
 * hidden at any time, and each toggle repacks the dialog. Cancel stops a running build, and closes
 * the dialog once nothing is running.
 */
package com.norralio.tools.clover.idea.dialogs;

import com.norralio.tools.clover.builder.BuildEvent;
import com.norralio.tools.clover.builder.BuildListener;
import com.norralio.tools.clover.builder.CloverBuilder;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.ui.DialogWrapper;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.PrintWriter;
import java.io.StringWriter;

import javax.swing.Action;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextPane;
import javax.swing.SwingUtilities;
import javax.swing.text.BadLocationException;
import javax.swing.text.Style;
import javax.swing.text.StyleConstants;
import javax.swing.text.StyleContext;
import javax.swing.text.StyledDocument;

/*
* Builds a Dialog showing build progress via BuildEvents
*/
public class BuildProgressDialog extends DialogWrapper
    implements BuildListener {

  private int messageCount = 0;
  private boolean consoleVisible = true;
  private boolean showStackTraces = true;
  private boolean keepOpen = true; // keep dialog visible if no errors occurred

  private JLabel statusLabel;
  private JTextPane textPane;
  private StyledDocument document;
  private JScrollPane scrollPane;
  /**
   * Its label is set by updateConsoleButton to match the console state.
   */
  private JButton consoleToggleButton = new JButton();
  private JButton backgroundButton = new JButton("Background");
  private JButton cancelButton = new JButton("Cancel");

  /**
   * Set only when a finished event carries a throwable.
   */
  private boolean buildFailed = false;
  /**
   * Starts true and is cleared by cancelBuild or by the first buildFinished, so a finish after a
   * cancel logs nothing more.
   */
  private boolean buildRunning = true;

  /**
   * Stays null unless buildStarted's event source is a CloverBuilder; with it null, Cancel just
   * closes the dialog.
   */
  private CloverBuilder builder;

  /**
   * Width of main dialog panel
   */
  private static final int PANEL_WIDTH = 500;

  /**
   * Height of console panel
   */
  private static final int CONSOLE_HEIGHT = 300;

  /**
   * Height of the upper section of main panel that holds the status label and the buttons
   */
  private static final int PANEL_HEIGHT = 80;

  private static final String STYLE_PLAIN = "plain";
  private static final String STYLE_INFO = "info";
  private static final String STYLE_WARN = "warn";
  private static final String STYLE_ERROR = "error";
  private static final String STYLE_VERBOSE = "verbose";
  private static final String STYLE_TRACE = "verbose";

  // style names indexed by event level
  private static final String[] STYLE_BY_LEVEL = new String[5];

  static {
    // Indexed by event level, and the verbose and debug levels both resolve to the "verbose" style.
    // Any other level throws in appendToLog.
    STYLE_BY_LEVEL[BuildEvent.LEVEL_DEBUG] = STYLE_TRACE;
    STYLE_BY_LEVEL[BuildEvent.LEVEL_VERBOSE] = STYLE_VERBOSE;
    STYLE_BY_LEVEL[BuildEvent.LEVEL_INFO] = STYLE_INFO;
    STYLE_BY_LEVEL[BuildEvent.LEVEL_WARNING] = STYLE_WARN;
    STYLE_BY_LEVEL[BuildEvent.LEVEL_ERROR] = STYLE_ERROR;
  }

  private JPanel centerPanel;

  /**
   * @param consoleVisible true if the console should be visible at startup
   * @param showStackTraces true to show stack traces when logging Throwables
   */
  private BuildProgressDialog(Project project, boolean consoleVisible, boolean showStackTraces) {
    super(project, false);
    init();
    setModal(true);
    setTitle("Build project with Clover");
    // Called after init(), so scrollPane already exists and the dialog repacks; before init only
    // the flag would be stored.
    setConsoleVisible(consoleVisible);
    this.showStackTraces = showStackTraces;
  }

  /**
   * Each style inherits from the previous one, so all are monospaced 12 point and differ only in
   * foreground. Must run after textPane exists and before any log text looks up a style by name.
   */
  private void defineStyles() {
    //define styles
    Style defaultStyle = StyleContext.getDefaultStyleContext().getStyle(StyleContext.DEFAULT_STYLE);

    Style plainStyle = textPane.addStyle(STYLE_PLAIN, defaultStyle);
    StyleConstants.setFontFamily(plainStyle, "monospaced");
    StyleConstants.setFontSize(plainStyle, 12);

    Style infoStyle = textPane.addStyle(STYLE_INFO, plainStyle);
    StyleConstants.setForeground(infoStyle, Color.blue.darker());

    Style warnStyle = textPane.addStyle(STYLE_WARN, infoStyle);
    StyleConstants.setForeground(warnStyle, Color.red.darker());

    Style errorStyle = textPane.addStyle(STYLE_ERROR, warnStyle);
    StyleConstants.setForeground(errorStyle, Color.red.darker());

    Style verboseStyle = textPane.addStyle(STYLE_VERBOSE, errorStyle);
    StyleConstants.setForeground(verboseStyle, Color.green.darker());
  }

  private static String stackTraceToString(Throwable t) {
    StringWriter sw = new StringWriter();
    PrintWriter writer = new PrintWriter(sw);
    // Writes the full trace, including causes, into the StringWriter so it can go into the
    // console.
    t.printStackTrace(writer);
    return sw.toString();
  }

  public static BuildProgressDialog create(Project project, boolean consoleVisible, boolean showStackTraces) {
    return new BuildProgressDialog(project, consoleVisible, showStackTraces);
  }

  protected Action[] createActions() {
    // No standard buttons; the dialog's own Background, Cancel and console buttons sit in the
    // center panel.
    return new Action[0];
  }

  protected JComponent createCenterPanel() {
    centerPanel = new JPanel();
    JPanel labelPanel = new JPanel();
    JPanel buttonPanel = new JPanel();

    centerPanel.setLayout(new BorderLayout());

    GridBagLayout buttonPanelLayout = new GridBagLayout();
    GridBagConstraints buttonPanelConstraints = new GridBagConstraints();

    // gridy rises after each button, so the three buttons stack in one column and stretch to a
    // shared width.
    int gridy = 0;
    int gridx = 0;
    buttonPanelConstraints.gridx = gridx;
    buttonPanelConstraints.weightx = 1.0;
    buttonPanelConstraints.fill = GridBagConstraints.HORIZONTAL;

    buttonPanel.setLayout(buttonPanelLayout);
    buttonPanelConstraints.gridy = gridy++;
    buttonPanelLayout.setConstraints(backgroundButton, buttonPanelConstraints);
    buttonPanel.add(backgroundButton);

    buttonPanelConstraints.gridy = gridy++;
    buttonPanelLayout.setConstraints(cancelButton, buttonPanelConstraints);
    buttonPanel.add(cancelButton);

    buttonPanelConstraints.gridy = gridy++;
    buttonPanelLayout.setConstraints(consoleToggleButton, buttonPanelConstraints);
    buttonPanel.add(consoleToggleButton);


    JPanel progressPanel = new JPanel();
    progressPanel.setLayout(new BorderLayout());
    progressPanel.setPreferredSize(new Dimension(PANEL_WIDTH, PANEL_HEIGHT));

    statusLabel = new JLabel("Initialising Clover...");
    textPane = new NoWrapTextPane();
    textPane.setEditable(false);
    defineStyles();

    document = textPane.getStyledDocument();
    scrollPane = new JScrollPane(textPane);
    // Keeps the console slightly narrower than the panel width of 500, at 490 pixels.
    scrollPane.setPreferredSize(new Dimension(PANEL_WIDTH - 10, CONSOLE_HEIGHT));
    // Uses the current flag; the constructor's setConsoleVisible call later applies the caller's
    // choice.
    scrollPane.setVisible(consoleVisible);

    labelPanel.add(statusLabel);

    progressPanel.add(buttonPanel, BorderLayout.EAST);
    progressPanel.add(labelPanel, BorderLayout.WEST);


    centerPanel.add(progressPanel, BorderLayout.NORTH);
    centerPanel.add(scrollPane, BorderLayout.CENTER);

    consoleToggleButton.addActionListener(new ActionListener() {
      public void actionPerformed(ActionEvent actionEvent) {
        setConsoleVisible(!isConsoleVisible());
      }
    });

    backgroundButton.addActionListener(new ActionListener() {
      public void actionPerformed(ActionEvent actionEvent) {
        // Closes the dialog without stopping the builder.
        close(OK_EXIT_CODE);
      }
    });

    cancelButton.addActionListener(new ActionListener() {
      public void actionPerformed(ActionEvent actionEvent) {
        // Cancel first stops a running build; a second press, or a press when no builder is known,
        // closes the dialog.
        if (buildRunning && builder != null) {
          cancelBuild();
        }
        else {
          close(OK_EXIT_CODE);
        }
      }
    });


    updateConsoleButton();
    return centerPanel;
  }

  private void cancelBuild() {
    logMessage("Cancelling build");
    // Both messages go through appendToLog at info level, so each also replaces the status label
    // text.
    builder.stop();
    logMessage("Build cancelled");
    // With this false, a later buildFinished call skips its end-of-build message.
    buildRunning = false;
  }

  private void updateConsoleButton() {
    if (!consoleVisible) {
      consoleToggleButton.setText("show console >>");
    }
    else {
      consoleToggleButton.setText(" << hide console");
    }
  }

  public boolean isConsoleVisible() {
    return consoleVisible;
  }

  public void setConsoleVisible(boolean consoleVisible) {
    this.consoleVisible = consoleVisible;
    // scrollPane is null until createCenterPanel runs; before that only the flag is kept.
    if (scrollPane != null) {
      scrollPane.setVisible(consoleVisible);
      updateConsoleButton();
      this.pack();
    }
  }

  public void buildStarted(final BuildEvent event) {
    Object source = event.getSource();
    // Any other source cannot be stopped from here, so Cancel is disabled on the event thread.
    if (source instanceof CloverBuilder) {
      builder = (CloverBuilder) source;
    }
    else {
      SwingUtilities.invokeLater(new Runnable() {
        public void run() {
          cancelButton.setEnabled(false);
        }
      });

    }
    // Passing a message sets the status label, while the event contributes only a stack trace when
    // it has a throwable.
    appendToLog("Build started", event, BuildEvent.LEVEL_INFO);
  }

  public void messageLogged(BuildEvent event) {
    // Info events also set the status label. Other levels go to the console only, and verbose and
    // debug events are dropped unless stack traces are shown.
    if (event.getLevel() == BuildEvent.LEVEL_INFO) {
      logBuildEvent(event);
    }
    else if (showStackTraces || !(event.getLevel() == BuildEvent.LEVEL_VERBOSE || event.getLevel() == BuildEvent.LEVEL_DEBUG)) {
      // don't log extraneous messages
      logEvent(null, event);
    }
  }

  public void buildFinished(BuildEvent event) {
    if (buildRunning) {
      buildRunning = false;
      if (event.getThrowable() != null) {
        // Forces the console open so the failure is visible, on the Swing event thread.
        SwingUtilities.invokeLater(new Runnable() {
          public void run() {
            setConsoleVisible(true);
          }
        });
        buildFailed = true;
        appendToLog("Build failed", event, BuildEvent.LEVEL_ERROR);
      }
      else {
        appendToLog("Build finished", event, BuildEvent.LEVEL_INFO);
      }
    }

    SwingUtilities.invokeLater(new Runnable() {
      public void run() {
        // Runs whether the build succeeded, failed or was cancelled, signalling that the button
        // now just dismisses.
        backgroundButton.setText("OK");
      }
    });

    if (!buildFailed && !keepOpen) {
      try {
        Thread.sleep(2000);
      }
      catch (InterruptedException e) {
        // don't care much
      }

      SwingUtilities.invokeLater(new Runnable() {
        public void run() {
          close(OK_EXIT_CODE);
        }
      });
    }
  }

  private void appendToLog(final String message, BuildEvent event, int level) {
    // A non-null message also sets the status label, with the event adding only its stack trace. A
    // null message logs the event text to the console alone. If both are null, nothing visible is
    // appended. Build events arrive on the build thread, so the widgets change on the Swing event
    // thread.
    String msg = "";

    if (message != null) {
      msg = message + "\n";
      if (showStackTraces && event != null && event.getThrowable() != null) {
        msg += stackTraceToString(event.getThrowable());
      }
    }
    else if (event != null) {
      msg = event.getMessage() + "\n";
      if (showStackTraces && event.getThrowable() != null) {
        msg += stackTraceToString(event.getThrowable());
      }
    }

    final String text = msg;
    // The level indexes STYLE_BY_LEVEL; for example, a warning event gets the "warn" style, drawn
    // in dark red.
    final String style = STYLE_BY_LEVEL[level];
    SwingUtilities.invokeLater(new Runnable() {
      public void run() {
        if (message != null) {
          statusLabel.setText(message);
        }
        try {
          // Appends at the end and then moves the caret there, so the scroll pane follows the
          // newest line.
          document.insertString(document.getLength(), text, textPane.getStyle(style));
          textPane.setCaretPosition(document.getLength());
        }
        catch (BadLocationException ex) {
        }
        repaint();
      }
    });
  }

  private void logEvent(String message, BuildEvent event) {
    // With no event the message logs at info level.
    appendToLog(message, event, event != null ? event.getLevel() : BuildEvent.LEVEL_INFO);
  }

  private void logBuildEvent(BuildEvent event) {
    // Passing the event text as the message puts it in both the status label and the console,
    // followed by any stack trace.
    appendToLog(event.getMessage(), event, event.getLevel());
  }

  private void logMessage(String message) {
    logEvent(message, null);
  }

  /**
   * Returning false from getScrollableTracksViewportWidth keeps long lines unwrapped so they
   * scroll horizontally. setSize never lets the pane become narrower than its parent, so short
   * text still fills the viewport; for example, with a parent 490 wide, a width of 300 becomes
   * 490.
   */
  static class NoWrapTextPane extends JTextPane {
    public NoWrapTextPane() {
    }

    public boolean getScrollableTracksViewportWidth() {
      return false;
    }

    public void setSize(Dimension d) {
      if (d.width < getParent().getSize().width) {
        d.width = getParent().getSize().width;
      }
      super.setSize(d);
    }
  }
}
