// Stand-in: the IDE that loads the plug-in is not available here; this plain replacement holds only
// the members the plug-in calls (README, IDE plug-in).
package com.intellij.openapi.options;

import javax.swing.Icon;
import javax.swing.JComponent;

/**
 * Stand-in for the IDE's settings page type (the IDE is not available here): the members the
 * plug-in implements only.
 */
public interface Configurable {
    String getDisplayName();

    Icon getIcon();

    String getHelpTopic();

    JComponent createComponent();

    boolean isModified();

    void apply() throws ConfigurationException;

    void reset();

    void disposeUIResources();
}
