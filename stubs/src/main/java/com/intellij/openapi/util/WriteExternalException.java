// Stand-in: the IDE that loads the plug-in is not available here; this plain replacement holds only
// the members the plug-in calls (README, IDE plug-in).
package com.intellij.openapi.util;

/**
 * Stand-in for the IDE's settings write error (the IDE is not available here).
 */
public class WriteExternalException extends Exception {
    public WriteExternalException(String message) {
        super(message);
    }
}
