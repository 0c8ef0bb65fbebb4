package com.norralio.tools.clover.model;

import java.util.List;

/**
 * The project of a report model: its name, the timestamp of its coverage, its metrics and its
 * packages (a List of PackageModel).
 */
public class ProjectModel {
    private String name;
    private long timestamp;
    private MetricsModel metrics;
    private List packages;

    public void setName(String name) {
        this.name = name;
    }

    public void setTimestamp(long timestamp) {
        this.timestamp = timestamp;
    }

    public long getTimestamp() {
        return timestamp;
    }

    public void setMetrics(MetricsModel metrics) {
        this.metrics = metrics;
    }

    public MetricsModel getMetrics() {
        return metrics;
    }

    public void setPackages(List packages) {
        this.packages = packages;
    }

    public List getPackages() {
        return packages;
    }
}
