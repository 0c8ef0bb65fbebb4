/*
 * A project component wraps a CloverProjectState and forwards the IDE lifecycle, settings-page and
 * persistence calls to it, but only when that delegate could be built. The constructor logs the
 * built and running Clover versions, shows a warning dialog when the running library is older, and
 * then creates the delegate. If the Clover library lacks a method or class, the error is caught
 * there: the delegate stays null and a reason is recorded. With no delegate, forwarded calls do
 * nothing, isModified returns false, getHelpTopic returns null, and the settings page becomes a
 * read-only panel showing the reason.
 */
package com.norralio.tools.clover.idea;

import com.norralio.tools.clover.CloverVersion;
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
 * This provides a stub to prevent errors when opening projects that have had the Clover plugin
 * installed but where Clover itself is no longer installed.
 */
public class CloverPluginStub implements
        ProjectComponent,
        Configurable,
        JDOMExternalizable {

    private final static Logger LOG = Logger.getInstance(CloverPluginStub.class.getName());
    /**
     * Loaded once from the classpath when the class loads, and shared by every instance.
     */
    private final static ImageIcon ICON = new ImageIcon(CloverPluginStub.class.getResource("/icons/clover_lge.png"));

    /**
     * Stays null when the constructor caught a linkage error; every forwarding method checks it
     * before calling through.
     */
    private CloverProjectState delegate = null;
    /**
     * Set only in the constructor's catch blocks, so it is null whenever a delegate exists; the
     * disabled settings panel shows it.
     */
    private String disabledReason;

    public CloverPluginStub(Project project) {
        try {
            String builtVersion = "1.2" + "-build-" + "dev";
            // The first use of the Clover library happens inside the try, so an absent or too-old
            // library shows up as one of the two errors caught below.
            String runningVersion = CloverVersion.getVersionNumber() + "-" + CloverVersion.getBuildTag();
            LOG.info("Clover IDEA Plugin " + "0.5");
            LOG.info("build-" + "dev" + ", " + "June 02 2003");
            LOG.info("  Built against Clover Version " + builtVersion);
            LOG.info("Running against Clover Version " + runningVersion);

            // The version numbers are compared part by part as numbers; the build tag "dev" is no
            // number and is not compared. The warning shows only when the running version number
            // is the lower.
            if (compareVersions("1.2", CloverVersion.getVersionNumber()) > 0) {
                LOG.info("Clover Plugin was built with a newer version of the Clover library.");

                Messages.showMessageDialog(project,
                        "Clover Plugin was built against Clover Version " + builtVersion +
                        ".\n You are running against Clover Version " + runningVersion + ". The Clover Plugin may not function" +
                        " correctly.", "Out of date Clover Libary", Messages.getWarningIcon());
            }

            // Reached only if nothing above threw; a linkage error while building the state also
            // leaves the delegate null.
            this.delegate = new CloverProjectState(project);
        } catch (NoSuchMethodError e) {
            disabledReason = "Incompatible Clover Library version.";
            LOG.info(disabledReason + " Clover Plugin disabled.");
            Messages.showMessageDialog(project,
                    "The version of Clover you have installed is too old for the Clover Plugin to function." +
                    " The Clover Plugin has been disabled.", "Incompatible Clover Library", Messages.getErrorIcon());
        } catch (NoClassDefFoundError e) {
            disabledReason = "Clover Library not found.";
            LOG.info(disabledReason + " Clover Plugin disabled.");
            Messages.showMessageDialog(project,
                    "Can't find the Clover library. Please check to ensure it is installed in the Clover Plugin lib directory. " +
                    "The Clover Plugin has been disabled.", "Can't find Clover library", Messages.getErrorIcon());
        }

    }

    /**
     * Compares version strings such as "1.2", "1.10", "1.2.4_02" or "build-340" by their runs of
     * digits, each as a number; a missing run counts as 0.
     */
    private static int compareVersions(String a, String b) {
        // A leading non-digit prefix gives an empty first element, for example "build-340" splits
        // to "" and "340", which is why empty runs count as 0 below.
        String[] as = a.split("[^0-9]+");
        String[] bs = b.split("[^0-9]+");
        for (int i = 0; i < Math.max(as.length, bs.length); i++) {
            int x = i < as.length && as[i].length() > 0 ? Integer.parseInt(as[i]) : 0;
            int y = i < bs.length && bs[i].length() > 0 ? Integer.parseInt(bs[i]) : 0;
            // Runs compare as numbers, not text: "1.2" against "1.10" splits to 1,2 and 1,10 and
            // returns -1 at the second run, since 2 < 10.
            if (x != y) {
                return x < y ? -1 : 1;
            }
        }
        return 0;
    }

    /**
     * Looks the state up directly rather than through this stub's delegate field, so it does not
     * check whether the plugin was disabled.
     */
    public static CloverProjectState getInstance(Project project) {
        return CloverProjectState.getInstance(project);
    }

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

    public String getDisplayName() {
        return "Clover";
    }

    public Icon getIcon() {
        return ICON;
    }

    public String getHelpTopic() {
        if (delegate != null) {
            return delegate.getHelpTopic();
        }
        return null;
    }

    public JComponent createComponent() {
        if (delegate != null) {
            return delegate.createComponent();
        } else {
            // The text area takes the panel's background and font and is read-only, so the reason
            // reads as plain text rather than an input field.
            JPanel panel = new JPanel(new BorderLayout());
            // disabledReason is non-null here because the delegate is null only after one of the
            // catch blocks set it.
            JTextArea textArea = new JTextArea("\n\nThe Clover Plugin has been disabled. \n\n" + disabledReason);
            textArea.setLineWrap(true);
            textArea.setWrapStyleWord(true);
            textArea.setBackground(panel.getBackground());
            textArea.setFont(panel.getFont());
            textArea.setEditable(false);
            panel.add(textArea, BorderLayout.CENTER);

            return panel;
        }
    }

    public boolean isModified() {
        if (delegate != null) {
            return delegate.isModified();
        }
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

    /**
     * With no delegate, stored settings are neither read nor written.
     */
    public void readExternal(Element element) throws InvalidDataException {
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
