// Stand-in: the IDE that loads the plug-in is not available here; this plain replacement holds only
// the members the plug-in calls (README, IDE plug-in).
package com.intellij.openapi.options;

/**
 * Stand-in for the IDE's settings error (the IDE is not available here).
 */
public class ConfigurationException extends Exception {
    public ConfigurationException(String message) {
        super(message);
    }
}
