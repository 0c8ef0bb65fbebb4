package com.intellij.openapi.actionSystem;

/**
 * Stand-in for the IDE's data context (the IDE is not available here): "project" gives the open
 * project.
 */
public interface DataContext {
    Object getData(String dataId);
}
