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
