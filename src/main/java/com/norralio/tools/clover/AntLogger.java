package com.norralio.tools.clover;

import org.apache.tools.ant.Project;
import org.apache.tools.ant.Task;

/**
 * Logger2 implementation that delegates to an ant task
 */
public class AntLogger extends Logger2 {
    private Project project;
    private Task task;

    private static final int[] ANT_LEVELS = {
        Project.MSG_ERR, // error
        Project.MSG_WARN, // warn
        Project.MSG_INFO, // info
        Project.MSG_VERBOSE, // verbose
        Project.MSG_DEBUG, // debug
    };

    public AntLogger(Project project, Task task) {
        this.project = project;
        this.task = task;
    }

    public void log(int level, String message, Throwable t) {
        if (t != null) {
            message += t;
        }
        project.log(task, message, ANT_LEVELS[level]);
    }
}
