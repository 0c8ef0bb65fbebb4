package com.norralio.tools.clover.model;

/**
 * A class of a report model: its name within its package, the package and its metrics.
 */
public class ClassModel {
    private String name;
    private String pkg;
    private MetricsModel metrics;

    public void setName(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }

    public void setPkg(String pkg) {
        this.pkg = pkg;
    }

    public String getPkg() {
        return pkg;
    }

    public void setMetrics(MetricsModel metrics) {
        this.metrics = metrics;
    }

    public MetricsModel getMetrics() {
        return metrics;
    }
}
