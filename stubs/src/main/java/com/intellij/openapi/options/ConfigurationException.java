package com.intellij.openapi.options;

/**
 * Stand-in for the IDE's settings error (the IDE is not available here).
 */
public class ConfigurationException extends Exception {
    public ConfigurationException(String message) {
        super(message);
    }
}
