package com.norralio.tools.clover.reporters.util;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.StringTokenizer;

/**
 * The series a chart includes, given as a comma separated list of names such as
 * "methods, branches, statements, total". Names are kept in the given order, trimmed and in
 * lower case; empty entries are dropped.
 */
public class CoverageInclusion {
    private List names = new ArrayList();

    public CoverageInclusion(String list) {
        StringTokenizer tokens = new StringTokenizer(list, ",");
        while (tokens.hasMoreTokens()) {
            String name = tokens.nextToken().trim().toLowerCase();
            if (name.length() > 0) {
                names.add(name);
            }
        }
    }

    /** @return the names, as Strings, in the given order */
    public Iterator iterator() {
        return names.iterator();
    }
}
