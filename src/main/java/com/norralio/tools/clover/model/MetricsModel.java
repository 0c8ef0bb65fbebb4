package com.norralio.tools.clover.model;

import com.norralio.tools.clover.CoverageStats;
import com.norralio.tools.clover.Metrics;

import java.util.HashMap;
import java.util.Map;

/**
 * The metrics of a project, package, file or class, by the names the XML report gives them:
 * packages, files, classes, loc, ncloc, and the totals methods, elements, statements,
 * conditionals with their covered counts coveredmethods, coveredelements, coveredstatements,
 * coveredconditionals. A metric that was never set reads as 0.
 */
public class MetricsModel {
    private Map values = new HashMap();

    public MetricsModel() {
    }

    public MetricsModel(int elements, int coveredElements) {
        set("elements", elements);
        set("coveredelements", coveredElements);
    }

    public MetricsModel(CoverageStats coverage) {
        set("methods", coverage.getTotalMethods());
        set("elements", coverage.getTotalElements());
        set("statements", coverage.getTotalStmts());
        set("conditionals", coverage.getTotalConds());
        set("coveredmethods", coverage.getMethodsCovered());
        set("coveredelements", coverage.getElementsCovered());
        set("coveredstatements", coverage.getStmtsCovered());
        set("coveredconditionals", coverage.getCondsCovered());
    }

    public MetricsModel(CoverageStats coverage, Metrics metrics) {
        this(coverage);
        set("packages", metrics.getNumPackages());
        set("files", metrics.getNumFiles());
        set("classes", metrics.getNumClasses());
        set("loc", metrics.getLOC());
        set("ncloc", metrics.getNCLOC());
    }

    public int get(String name) {
        Integer value = (Integer) values.get(name);
        return value == null ? 0 : value.intValue();
    }

    public void set(String name, int value) {
        values.put(name, new Integer(value));
    }
}
