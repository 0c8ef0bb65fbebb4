package com.norralio.tools.clover.model;

import java.util.List;

/**
 * A package of a report model: its name, metrics and files (a List of FileModel).
 */
public class PackageModel {
    private String name;
    private MetricsModel metrics;
    private List files;

    public void setName(String name) {
        this.name = name;
    }

    public void setMetrics(MetricsModel metrics) {
        this.metrics = metrics;
    }

    public void setFiles(List files) {
        this.files = files;
    }

    public List getFiles() {
        return files;
    }
}
