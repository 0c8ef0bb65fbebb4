package com.norralio.tools.clover.model;

/**
 * One coverage report as a tree of models: the report holds its project, the project its
 * packages, each package its files and each file its classes and lines. Built from a coverage
 * model or read back from an XML report by {@link ReportModelBuilder}.
 */
public class ReportModel {
    private String version;
    private long generated;
    private ProjectModel project;

    public void setVersion(String version) {
        this.version = version;
    }

    public void setGenerated(long generated) {
        this.generated = generated;
    }

    public void setProject(ProjectModel project) {
        this.project = project;
    }

    /** @return the project, or null when the report held none */
    public ProjectModel getProject() {
        return project;
    }
}
