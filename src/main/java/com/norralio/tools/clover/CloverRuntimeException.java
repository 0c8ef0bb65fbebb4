package com.norralio.tools.clover;

/**
 * Unchecked exception for Clover failures.
 */
public class CloverRuntimeException extends RuntimeException {
    /**
     * Unchecked, so it can leave methods that declare no exceptions. It carries only a message, no
     * cause.
     */
    public CloverRuntimeException(String message) {
        super(message);
    }
}
