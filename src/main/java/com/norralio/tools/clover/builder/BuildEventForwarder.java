/*
 * Bridges Ant build events to this package's BuildListener. For each forwarded callback it builds
 * a fresh builder event that copies the Ant event's message, exception and priority, with the
 * CloverBuilder as source. A null listener is allowed, and it turns every callback into a no-op.
 */
package com.norralio.tools.clover.builder;

import org.apache.tools.ant.BuildEvent;
import org.apache.tools.ant.BuildListener;

public class BuildEventForwarder implements BuildListener {

    private final CloverBuilder builder;
    /**
     * Written out in full because the imported Ant BuildListener and BuildEvent have the same
     * simple names in this file.
     */
    private final com.norralio.tools.clover.builder.BuildListener listener;

    public BuildEventForwarder(CloverBuilder builder, com.norralio.tools.clover.builder.BuildListener listener) {
        this.builder = builder;
        this.listener = listener;
    }

    /**
     * A new event is made per callback, so a listener may keep it. The Ant priority becomes the
     * level without any mapping.
     */
    private com.norralio.tools.clover.builder.BuildEvent createEvent(BuildEvent event) {
        com.norralio.tools.clover.builder.BuildEvent bEvent = new com.norralio.tools.clover.builder.BuildEvent(builder);
        bEvent.setMessage(event.getMessage());
        bEvent.setThrowable(event.getException());
        bEvent.setLevel(event.getPriority());
        return bEvent;
    }

    /**
     * Only messageLogged, buildStarted and buildFinished reach the listener; the target and task
     * callbacks are deliberately empty.
     */
    public void taskFinished(BuildEvent event) {
    }

    public void targetFinished(BuildEvent event) {
    }

    public void messageLogged(BuildEvent event) {
        if (listener != null) {
            listener.messageLogged(createEvent(event));
        }
    }

    public void targetStarted(BuildEvent event) {
    }

    public void taskStarted(BuildEvent event) {
    }

    public void buildStarted(BuildEvent event) {
        if (listener != null) {
            listener.buildStarted(createEvent(event));
        }
    }

    public void buildFinished(BuildEvent event) {
        if (listener != null) {
            listener.buildFinished(createEvent(event));
        }
    }
}
