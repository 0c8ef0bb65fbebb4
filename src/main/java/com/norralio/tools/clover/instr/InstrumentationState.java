/*
 * Holds the mutable state shared by every instrumentation node while one file is processed. This
 * covers the enabled switch set by directives, the id and counter values, the recorder and its
 * generated name, a pending flush request and whether anything was counted. Nodes read and change
 * it in token order, so a change made by one node or directive affects every node after it.
 */
package com.norralio.tools.clover.instr;

import com.norralio.tools.clover.CoverageRecorder;
import com.norralio.tools.clover.FileConfig;

import java.util.LinkedList;

public class InstrumentationState {
    /**
     * InstrumentingParser.instrument stores the file index here, and the counters pass it to the
     * recorder as their first argument.
     */
    private int lineNumber;
    private int counter;
    private String prefix;
    private int idCounter;
    private CoverageRecorder recorder;
    private String recorderName;
    private boolean flushPending = false;
    private boolean counted = false;
    /**
     * Stack of saved counter values, used only by pushCounter and popCounter.
     */
    private LinkedList savedCounters = new LinkedList();
    private FileConfig config;
    private boolean enabled = true;

    public boolean isEnabled() {
        return enabled;
    }

    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }

    public int getLineNumber() {
        return lineNumber;
    }

    public void setLineNumber(int lineNumber) {
        this.lineNumber = lineNumber;
    }

    /**
     * Saves the current counter on the stack and then switches to the replacement.
     */
    public void pushCounter(int replacement) {
        savedCounters.addLast(new Integer(getCounter()));
        setCounter(replacement);
    }

    /**
     * Restores in last-in, first-out order. It throws NoSuchElementException when nothing was
     * pushed.
     */
    public int popCounter() {
        setCounter(((Integer) savedCounters.removeLast()).intValue());
        return getCounter();
    }

    public int getCounter() {
        return counter;
    }

    public void setCounter(int counter) {
        this.counter = counter;
    }

    public String getPrefix() {
        return prefix;
    }

    public void setPrefix(String prefix) {
        this.prefix = prefix;
    }

    public int getIdCounter() {
        return idCounter;
    }

    public void setIdCounter(int idCounter) {
        this.idCounter = idCounter;
    }

    /**
     * Post-increment: with idCounter at 0, the first call returns 0 and the second returns 1.
     */
    public int nextId() {
        return idCounter++;
    }

    public CoverageRecorder getRecorder() {
        return recorder;
    }

    public void setRecorder(CoverageRecorder recorder) {
        this.recorder = recorder;
    }

    public String getRecorderName() {
        return recorderName;
    }

    public void setRecorderName(String recorderName) {
        this.recorderName = recorderName;
    }

    public boolean isFlushPending() {
        return flushPending;
    }

    public void setFlushPending(boolean flushPending) {
        this.flushPending = flushPending;
    }

    public boolean isCounted() {
        return counted;
    }

    /**
     * Only ever set, never cleared, so it tells whether any counter was registered for the file.
     */
    public void markCounted() {
        this.counted = true;
    }

    public FileConfig getConfig() {
        return config;
    }

    public void setConfig(FileConfig config) {
        this.config = config;
    }
}
