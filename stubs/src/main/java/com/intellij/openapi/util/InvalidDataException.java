package com.intellij.openapi.util;

/**
 * Stand-in for the IDE's settings read error (the IDE is not available here).
 */
public class InvalidDataException extends Exception {
    public InvalidDataException(String message) {
        super(message);
    }
}
