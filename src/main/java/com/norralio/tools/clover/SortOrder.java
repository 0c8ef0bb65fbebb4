package com.norralio.tools.clover;

import java.util.Comparator;

/**
 * Used to define how lists of coverage data model objects (such as classes, files and packages)
 * are sorted.
 */
public interface SortOrder extends Comparator {
    public String getKey();
    public String getLabel();
}
