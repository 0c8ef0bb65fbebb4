/*
 * Accumulates size counts (lines, non-comment lines, packages, files, classes, methods) under a
 * type label. A file's counts come straight from a SourceCoverage. A package sums its files
 * through plus(SourceCoverage), and a project sums packages through plus(Metrics); each call adds
 * one to the file count or the package count respectively.
 */
package com.norralio.tools.clover;

public class Metrics {
    private String type;
    private int loc = 0;
    private int ncloc = 0;
    private int numPackages = 0;
    private int numFiles = 0;
    private int numClasses = 0;
    private int numMethods = 0;

    public Metrics() {}

    /**
     * Copies every counter and the type label from another instance.
     */
    public Metrics(Metrics metrics) {
        this.type = metrics.type;
        this.loc = metrics.loc;
        this.ncloc = metrics.ncloc;
        this.numPackages = metrics.numPackages;
        this.numFiles = metrics.numFiles;
        this.numClasses = metrics.numClasses;
        this.numMethods = metrics.numMethods;
    }

    public Metrics(String type) {
        this.type = type;
    }

    /**
     * Leaves numFiles and numPackages at zero; only plus(SourceCoverage) counts files.
     */
    public Metrics(SourceCoverage coverage) {
        this.type = "file";
        this.loc = coverage.getLineCount();
        this.ncloc = coverage.getNCLineCount();
        this.numClasses = coverage.getNumClasses();
        this.numMethods = coverage.getNumMethods();
    }

    public void plus(SourceCoverage coverage) {
        this.numFiles++;
        this.loc += coverage.getLineCount();
        this.ncloc += coverage.getNCLineCount();
        this.numClasses += coverage.getNumClasses();
        this.numMethods += coverage.getNumMethods();
    }

    /**
     * Treats the argument as one package: numPackages rises by one per call while the argument's
     * own numPackages is ignored, and its file count is added. For example, adding package metrics
     * with 3 and 4 files gives 2 packages and 7 files.
     */
    public void plus(Metrics metrics) {
        this.numPackages++;
        this.loc += metrics.getLOC();
        this.ncloc += metrics.getNCLOC();
        this.numFiles += metrics.getNumFiles();
        this.numClasses += metrics.getNumClasses();
        this.numMethods += metrics.getNumMethods();
    }

    public String getType() {
        return this.type;
    }

    public int getLOC() {
        return loc;
    }

    public void setLOC(int loc) {
        this.loc = loc;
    }

    public int getNCLOC() {
        return ncloc;
    }

    public void setNCLOC(int ncloc) {
        this.ncloc = ncloc;
    }

    public int getNumPackages() {
        return numPackages;
    }

    public void setNumPackages(int numPackages) {
        this.numPackages = numPackages;
    }

    public int getNumFiles() {
        return numFiles;
    }

    public void setNumFiles(int numFiles) {
        this.numFiles = numFiles;
    }

    public int getNumClasses() {
        return numClasses;
    }

    public void setNumClasses(int numClasses) {
        this.numClasses = numClasses;
    }

    public int getNumMethods() {
        return numMethods;
    }

    public void setNumMethods(int numMethods) {
        this.numMethods = numMethods;
    }
}
