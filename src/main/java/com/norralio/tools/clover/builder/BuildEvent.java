/*
 * Event handed to a builder BuildListener. The source and builder are the CloverBuilder, fixed at
 * construction. Message, throwable and level are set afterwards, one by one, by
 * BuildEventForwarder from each Ant event.
 */
package com.norralio.tools.clover.builder;

import java.util.EventObject;

public class BuildEvent extends EventObject {

    /**
     * Levels run from 0, most severe, to 4, least severe. BuildEventForwarder copies the Ant
     * priority into the level unchanged, so these values line up with Ant's message priorities. An
     * event whose level is never set reads as LEVEL_ERROR.
     */
    public final static int LEVEL_ERROR = 0;

    public final static int LEVEL_WARNING = 1;

    public final static int LEVEL_INFO = 2;

    public final static int LEVEL_VERBOSE = 3;

    public final static int LEVEL_DEBUG = 4;

    private final CloverBuilder builder;
    private String message;
    private Throwable throwable;
    private int level;

    public BuildEvent(CloverBuilder builder) {
        super(builder);

        this.builder = builder;
    }

    public CloverBuilder getBuilder() {
        return builder;
    }

    public String getMessage() {
        return message;
    }

    public void setMessage(String message) {
        this.message = message;
    }

    public Throwable getThrowable() {
        return throwable;
    }

    public void setThrowable(Throwable throwable) {
        this.throwable = throwable;
    }

    public int getLevel() {
        return level;
    }

    public void setLevel(int level) {
        this.level = level;
    }
}
