/*
 * Callbacks from a CloverBuilder for build start, each logged message, and build end.
 */
package com.norralio.tools.clover.builder;

import java.util.EventListener;

public interface BuildListener extends EventListener {

    void buildStarted(BuildEvent event);

    void messageLogged(BuildEvent event);

    void buildFinished(BuildEvent event);
}
