package com.norralio.tools.clover.reporters.util;

/**
 * A class whose total coverage moved between two history points: its qualified name, and its
 * coverage percentage (0 to 100) at the earlier and at the later point.
 */
public class CoverageMover {
    private String name;
    private float prevPc;
    private float pc;

    public CoverageMover(String name, float prevPc, float pc) {
        this.name = name;
        this.prevPc = prevPc;
        this.pc = pc;
    }

    public String getName() {
        return name;
    }

    public float getPc() {
        return pc;
    }

    /** @return the change in percentage points; negative for a loss */
    public float getPcDiff() {
        return pc - prevPc;
    }
}
