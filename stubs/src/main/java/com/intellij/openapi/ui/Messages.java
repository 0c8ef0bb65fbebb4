// Stand-in: the IDE that loads the plug-in is not available here; this plain replacement holds only
// the members the plug-in calls (README, IDE plug-in).
package com.intellij.openapi.ui;

import com.intellij.openapi.project.Project;

import java.awt.GraphicsEnvironment;

import javax.swing.Icon;
import javax.swing.JOptionPane;
import javax.swing.UIManager;

/**
 * Stand-in for the IDE's message boxes (the IDE is not available here): a Swing message box, or
 * a line on System.err when there is no screen.
 */
public class Messages {
    public static void showMessageDialog(Project project, String message, String title, Icon icon) {
        if (GraphicsEnvironment.isHeadless()) {
            System.err.println(title + ": " + message);
        } else {
            JOptionPane.showMessageDialog(null, message, title, JOptionPane.PLAIN_MESSAGE, icon);
        }
    }

    public static Icon getWarningIcon() {
        return UIManager.getIcon("OptionPane.warningIcon");
    }

    public static Icon getErrorIcon() {
        return UIManager.getIcon("OptionPane.errorIcon");
    }
}
