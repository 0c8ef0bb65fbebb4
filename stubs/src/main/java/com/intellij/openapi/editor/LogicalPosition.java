// Stand-in: the IDE that loads the plug-in is not available here; this plain replacement holds only
// the members the plug-in calls (README, IDE plug-in).
package com.intellij.openapi.editor;

/**
 * Stand-in for the IDE's editor position (the IDE is not available here): zero-based line and
 * column.
 */
public class LogicalPosition {
    public final int line;
    public final int column;

    public LogicalPosition(int line, int column) {
        this.line = line;
        this.column = column;
    }
}
