package com.norralio.tools.clover;

/**
 * Looks up coverage objects by name.
 */
interface Finder {

    public CoverageDb findFile(String path);

    public EventListener findClassInfo(String classname);

    public CoverageData findDatabase(String path);
}
