package com.norralio.tools.clover;

import java.io.PrintStream;
import java.io.PrintWriter;

/**
 * Subclass of Exception which can contain nested exceptions.
 *
 */
public class InstrumentationException extends Exception {
    private Throwable nested;

    /**
     * Pass message to super class
     */
    public InstrumentationException(String message) {
        super(message);
    }

    /**
     * Set nested exception
     * @param nested Nested exception.
     */
    public InstrumentationException(Throwable nested) {
        super(nested.toString() != null ? nested.toString() : nested.getClass().getName());
        this.nested = nested;
    }

    /**
     * @return Returns this exception's nested exception.
     */
    public Throwable getNestedException() {
        return nested;
    }

    /** Overriden to print the nested stack trace (if any) */
    public void printStackTrace(){
        printStackTrace(System.err);
    }

    /** Overriden to print the nested stack trace (if any) */
    public void printStackTrace(PrintStream ps) {
        synchronized(ps) {
            super.printStackTrace(ps);
            if(nested != null) {
                ps.println("--- Nested Exception ---");
                nested.printStackTrace(ps);
            }
        }
    }

    /** Overriden to print the nested stack trace (if any) */
    public void printStackTrace(PrintWriter pw) {
        synchronized(pw) {
            super.printStackTrace(pw);
            if(nested != null) {
                pw.println("--- Nested Exception ---");
                nested.printStackTrace(pw);
            }
        }
    }
}
