package com.norralio.tools.clover.tasks;

import org.apache.tools.ant.Project;

/**
 * A little interface that indicates an Ant task can be resolved.
 */
public interface Resolvable {
    /**
     * Indicates that the Ant Task, in essence, needs to make concrete
     * anything that is by default Ant data type-ish.
     * @param project The Ant project reference in case resolution is dependent on it.
     */
    void resolve (Project project);
}
