/*
 * IDEA project component and settings page that fronts CloverProjectComponent. The constructor
 * logs plugin and library versions and warns if the running Clover library is older than the one
 * the plugin was built against; only then does it create the delegate. After a linkage error the
 * delegate stays null and disabledReason records why. Each lifecycle, settings and persistence
 * method forwards to the delegate when there is one. Otherwise it does nothing or returns a
 * fallback, such as false, null, or a panel that shows the reason.
 */
package com.norralio.tools.clover.idea;

import com.norralio.tools.clover.BuildInfo;
import com.intellij.openapi.components.ProjectComponent;
import com.intellij.openapi.diagnostic.Logger;
import com.intellij.openapi.options.Configurable;
import com.intellij.openapi.options.ConfigurationException;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.ui.Messages;
import com.intellij.openapi.util.InvalidDataException;
import com.intellij.openapi.util.JDOMExternalizable;
import com.intellij.openapi.util.WriteExternalException;

import java.awt.BorderLayout;

import javax.swing.Icon;
import javax.swing.ImageIcon;
import javax.swing.JComponent;
import javax.swing.JPanel;
import javax.swing.JTextArea;

import org.jdom.Element;

/**
 * Idea component that links Clover with the IntelliJ IDEA
 * environment.  This is a thin wrapper that catches the NoSuchMethodError
 * or NoClassDefFoundError that the real CloverProjectComponent throws if it uses any Clover API
 * entry point that has changed, or if Clover is not present.
 *
 */
public class CloverPluginStub implements ProjectComponent, Configurable, JDOMExternalizable {

    private static final Logger log = Logger.getInstance(CloverPluginStub.class.getName());
    private static final ImageIcon icon = new ImageIcon(CloverPluginStub.class.getResource("/icons/clover_lge.png"));

    /**
     * Null means the plugin is disabled, and every forwarding method checks for it.
     */
    private CloverProjectComponent delegate = null;
    /**
     * Set only in the catch blocks; it stays null whenever a delegate exists.
     */
    private String disabledReason;

    public CloverPluginStub(Project project) {
        try {
            // Compared by version number, then by build number, each part as a number. A running
            // "1.2-build-339" is older and triggers the warning; "1.10" or an equal version does
            // not. The warning does not stop setup.
            String builtVersion = "1.2" + "-" + "build-340";
            // The joined string is only for the log and the dialog; the check below compares the
            // two parts separately.
            String runningVersion = BuildInfo.getVersion() + "-" + BuildInfo.getBuildNumber();

            log.info("Clover IDEA Plugin " + VersionInfo.VERSION);
            log.info(VersionInfo.BUILD_TYPE + ", " + VersionInfo.BUILD_DATE);
            log.info("  Built against Clover Version " + builtVersion);
            log.info("Running against Clover Version " + runningVersion);
            // The build number matters only when the versions are equal. For example, with 1.3
            // running, any build number passes.
            int versionOrder = compareVersions("1.2", BuildInfo.getVersion());
            if (versionOrder > 0 || (versionOrder == 0 && compareVersions("build-340", BuildInfo.getBuildNumber()) > 0)) {
                log.info("Clover Plugin was built with a newer version of the Clover library.");
                Messages.showMessageDialog(project,
                        "Clover Plugin was built against Clover Version " + builtVersion + ".\n" +
                        " You are running against Clover Version " + runningVersion + ". The Clover Plugin may not function" +
                        " correctly.",
                        "Out of date Clover Libary",
                        Messages.getWarningIcon());
            }

            // Created last so that a linkage error from BuildInfo or from the delegate's
            // construction lands in the catch blocks, leaving delegate null.
            delegate = new CloverProjectComponent(project);
        }
        catch (NoSuchMethodError e) {
            // one of the key Clover API methods has changed
            disabledReason = "Incompatible Clover Library version.";
            log.info(disabledReason + " Clover Plugin disabled.");
            Messages.showMessageDialog(project,
                    "The version of Clover you have installed is too old for the Clover Plugin to function. " +
                    "The Clover Plugin has been disabled.",
                    "Incompatible Clover Library",
                    Messages.getErrorIcon());
        }
        catch (NoClassDefFoundError e) {
            // Clover code is missing
            disabledReason = "Clover Library not found.";
            log.info(disabledReason + " Clover Plugin disabled.");
            Messages.showMessageDialog(project,
                    "Can't find the Clover library. Please check to ensure it is installed in the Clover Plugin " +
                    "lib directory. " +
                    "The Clover Plugin has been disabled.",
                    "Can't find Clover library",
                    Messages.getErrorIcon());
        }
    }

    /**
     * Compares version strings such as "1.2", "1.10", "1.2.4_02" or "build-340" by their runs of
     * digits, each as a number; a missing run counts as 0.
     */
    private static int compareVersions(String a, String b) {
        // Splitting on non-digit runs gives an empty first element for a leading prefix. For
        // example, "build-340" becomes ["", "340"], and the empty part counts as 0.
        String[] as = a.split("[^0-9]+");
        String[] bs = b.split("[^0-9]+");
        // Traced for "1.2" against "1.10": 1 equals 1, then 2 is less than 10, so the result is
        // -1. "1.2" against "1.2.0" pads the shorter one with 0 and returns 0.
        for (int i = 0; i < Math.max(as.length, bs.length); i++) {
            int x = i < as.length && as[i].length() > 0 ? Integer.parseInt(as[i]) : 0;
            int y = i < bs.length && bs[i].length() > 0 ? Integer.parseInt(bs[i]) : 0;
            if (x != y) {
                // Only -1, 0 or 1 is returned.
                return x < y ? -1 : 1;
            }
        }
        return 0;
    }

    /**
     * Goes straight to CloverProjectComponent.getInstance, without the stub's null check on its
     * delegate.
     */
    public static CloverProjectComponent forProject(Project project) {
        return CloverProjectComponent.getInstance(project);
    }

    // Component impl

    public void projectOpened() {
        if (delegate != null) {
            delegate.projectOpened();
        }
    }

    public void projectClosed() {
        if (delegate != null) {
            delegate.projectClosed();
        }
    }

    public String getComponentName() {
        // The name is fixed, so it is the same whether or not the plugin is disabled.
        return "Clover";
    }

    public void initComponent() {
        if (delegate != null) {
            delegate.initComponent();
        }
    }

    public void disposeComponent() {
        if (delegate != null) {
            delegate.disposeComponent();
        }
    }

    // Begin Configurable impl

    public String getDisplayName() {
        return "Clover";
    }

    public Icon getIcon() {
        return icon;
    }

    public String getHelpTopic() {
        if (delegate != null) {
            return delegate.getHelpTopic();
        }
        // No help topic when the plugin is disabled.
        return null;
    }

    public JComponent createComponent() {
        if (delegate != null) {
            return delegate.createComponent();
        }
        // Fallback page: a read-only, word-wrapped text area given the panel's background and
        // font, so the reason reads like a label.
        JPanel textPanel = new JPanel(new BorderLayout());
        JTextArea errorTextArea = new JTextArea("\n\nThe Clover Plugin has been disabled. \n\n" + disabledReason);
        errorTextArea.setLineWrap(true);
        errorTextArea.setWrapStyleWord(true);
        errorTextArea.setBackground(textPanel.getBackground());
        errorTextArea.setFont(textPanel.getFont());
        errorTextArea.setEditable(false);
        textPanel.add(errorTextArea, BorderLayout.CENTER);
        return textPanel;
    }

    public boolean isModified() {
        if (delegate != null) {
            return delegate.isModified();
        }
        // When disabled, the page never reports changes.
        return false;
    }

    public void apply() throws ConfigurationException {
        if (delegate != null) {
            delegate.apply();
        }
    }

    public void reset() {
        if (delegate != null) {
            delegate.reset();
        }
    }

    public void disposeUIResources() {
        if (delegate != null) {
            delegate.disposeUIResources();
        }
    }

    public void readExternal(Element element) throws InvalidDataException {
        // When disabled, nothing is read from or written to the element.
        if (delegate != null) {
            delegate.readExternal(element);
        }
    }

    public void writeExternal(Element element) throws WriteExternalException {
        if (delegate != null) {
            delegate.writeExternal(element);
        }
    }
}
