package com.norralio.tools.clover;

import org.apache.tools.ant.Project;
import org.apache.tools.ant.Task;

/**
 * A ConsoleLog that sends messages to an Ant project on behalf of a task.
 */
public class AntLog extends ConsoleLog {
    private Project project;
    private Task task;


    public AntLog(Project project, Task task) {
        this.project = project;
        this.task = task;
    }


    /**
     * There is no suppression check here; every level is passed on to Ant. The throwable's
     * toString is appended directly, with no separator.
     */
    public void log(int level, String message, Throwable t) {
        if (t != null)
            message += t;
        project.log(task, message, antLevels[level]);
    }

    /**
     * Indexed by the ConsoleLog level, so the order must match errorLevel through debugLevel.
     */
    private static final int[] antLevels = {
        Project.MSG_ERR,
        Project.MSG_WARN,
        Project.MSG_INFO,
        Project.MSG_VERBOSE,
        Project.MSG_DEBUG
    };

}
