/*
 * Restores the counter saved by the last push and sets the state's prefix. It throws if nothing
 * was pushed.
 */
package com.norralio.tools.clover.instr;

public class PrefixNode extends InstrumentationNode {

    private String prefix;

    public PrefixNode(String prefix) {
        this.prefix = prefix;
    }

    public void instrument(InstrumentationState state) {
        state.popCounter();
        state.setPrefix(prefix);
    }
}
