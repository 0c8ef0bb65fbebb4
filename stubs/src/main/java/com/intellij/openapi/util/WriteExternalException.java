package com.intellij.openapi.util;

/**
 * Stand-in for the IDE's settings write error (the IDE is not available here).
 */
public class WriteExternalException extends Exception {
    public WriteExternalException(String message) {
        super(message);
    }
}
