/*
 * Emits one recorder flush call where a flush directive is pending, then clears the pending
 * request.
 */
package com.norralio.tools.clover.instr;

public class FlushInstrumenter extends InstrumentationNode{
    public void instrument(InstrumentationState state) {
        if (state.isFlushPending() && state.isEnabled()) {
            this.addCode( state.getRecorderName() + ".flush();");
            state.setFlushPending(false);
        }
    }
}
