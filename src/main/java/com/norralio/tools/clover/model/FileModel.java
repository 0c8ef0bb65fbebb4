package com.norralio.tools.clover.model;

import java.util.List;

/**
 * A source file of a report model: its name, metrics, classes (a List of ClassModel) and
 * per-line coverage (a List of LineModel).
 */
public class FileModel {
    private String name;
    private MetricsModel metrics;
    private List classes;
    private List lines;

    public void setName(String name) {
        this.name = name;
    }

    public void setMetrics(MetricsModel metrics) {
        this.metrics = metrics;
    }

    public void setClasses(List classes) {
        this.classes = classes;
    }

    public List getClasses() {
        return classes;
    }

    public void setLines(List lines) {
        this.lines = lines;
    }
}
