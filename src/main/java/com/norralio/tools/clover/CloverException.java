package com.norralio.tools.clover;

/**
 * Checked exception for Clover failures that the caller is expected to handle.
 */
public class CloverException extends Exception {
    public CloverException(String message) {
        super(message);
    }
}
