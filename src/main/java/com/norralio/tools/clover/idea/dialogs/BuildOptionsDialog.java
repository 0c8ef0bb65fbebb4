/*
 * Shows a modal dialog of Clover build options and closes with a dedicated exit code when Compile
 * is pressed. The background-compile and show-console choices start from the project's Settings,
 * and their setters write straight back to those settings. Force-rebuild and delete-data are kept
 * only in fields and start at fixed defaults each time. Every checkbox reports to
 * itemStateChanged, which routes the new state to the matching setter. After the dialog closes,
 * the caller reads the choices through the getters.
 */
package com.norralio.tools.clover.idea.dialogs;

import com.norralio.tools.clover.idea.CloverPluginStub;
import com.norralio.tools.clover.idea.config.Settings;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.ui.DialogWrapper;

import java.awt.event.ActionEvent;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.BoxLayout;
import javax.swing.JCheckBox;
import javax.swing.JComponent;
import javax.swing.JPanel;

public class BuildOptionsDialog extends DialogWrapper implements ItemListener {
  /**
   * Value passed to close() by the Compile action, so callers can tell a compile request apart
   * from cancel.
   */
  public static final int COMPILE_EXIT_CODE = 2;

  private JCheckBox showConsoleBox;
  private JCheckBox forceRebuildBox;
  private JCheckBox deleteDataBox;
  private JCheckBox compileBgBox;

  /**
   * Not read from or written to settings, so this and forceRebuild reset on every new dialog.
   */
  private boolean deleteExisting = false;
  private boolean forceRebuild = true;
  private boolean compileInBackground;
  private boolean showConsole;

  private Settings settings;

  private BuildOptionsDialog(Project project) {
    super(project, false);

    // Fields are filled before init() because the center panel built during init takes its initial
    // check states from them.
    settings = CloverPluginStub.forProject(project).getSettings();
    compileInBackground = settings.getBoolean("COMPILE_BG", false);
    showConsole = settings.getBoolean("SHOW_CONSOLE", true);

    init();
    setModal(true);
  }

  public static BuildOptionsDialog create(Project project) {
    return new BuildOptionsDialog(project);
  }

  protected Action[] createActions() {
    final Action cancel = getCancelAction();
    // Removing the default flag from Cancel leaves Compile as the only default button.
    cancel.putValue("DefaultAction", null);
    return new Action[]{new CompileAction(), cancel};
  }

  protected JComponent createCenterPanel() {
    setTitle("Build Project with Clover");

    JPanel panel = new JPanel();
    panel.setLayout(new BoxLayout(panel, BoxLayout.Y_AXIS));

    forceRebuildBox = new JCheckBox("Force rebuild of Project", forceRebuild);
    deleteDataBox = new JCheckBox("Delete existing Coverage Data", deleteExisting);
    compileBgBox = new JCheckBox("Compile in Background", compileInBackground);
    showConsoleBox = new JCheckBox("Show compiler console", showConsole);

    forceRebuildBox.addItemListener(this);
    deleteDataBox.addItemListener(this);
    compileBgBox.addItemListener(this);
    showConsoleBox.addItemListener(this);

    panel.add(forceRebuildBox);
    panel.add(showConsoleBox);
    panel.add(deleteDataBox);
    panel.add(compileBgBox);
    return panel;
  }

  public void itemStateChanged(ItemEvent e) {
    boolean checked = (e.getStateChange() == ItemEvent.SELECTED);
    // For a checkbox the event item is the box itself, so it is compared with each field to find
    // which option changed.
    Object source = e.getItem();
    if (source.equals(compileBgBox)) setCompileInBackground(checked);
    else if (source.equals(forceRebuildBox)) setForceRebuild(checked);
    else if (source.equals(deleteDataBox)) setDeleteExisting(checked);
    else if (source.equals(showConsoleBox)) setShowConsole(checked);
  }

  public boolean isDeleteExisting() {
    return deleteExisting;
  }

  public void setDeleteExisting(boolean deleteExisting) {
    this.deleteExisting = deleteExisting;
  }

  public boolean isForceRebuild() {
    return forceRebuild;
  }

  public void setForceRebuild(boolean forceRebuild) {
    this.forceRebuild = forceRebuild;
  }

  public boolean isCompileInBackground() {
    return compileInBackground;
  }

  public void setCompileInBackground(boolean compileInBackground) {
    this.compileInBackground = compileInBackground;
    // Stored at once, so the choice persists even if the dialog is then cancelled.
    settings.putBoolean("COMPILE_BG", compileInBackground);
  }

  public boolean isShowConsole() {
    return showConsole;
  }

  public void setShowConsole(boolean showConsole) {
    this.showConsole = showConsole;
    // Persisted immediately in the same way as the background-compile flag.
    settings.putBoolean("SHOW_CONSOLE", showConsole);
  }

  class CompileAction extends AbstractAction {
    public CompileAction() {
      super("Compile");

      // Makes Compile the button triggered by Enter.
      putValue("DefaultAction", Boolean.TRUE);
    }

    public void actionPerformed(ActionEvent e) {
      close(COMPILE_EXIT_CODE);
    }
  }
}
