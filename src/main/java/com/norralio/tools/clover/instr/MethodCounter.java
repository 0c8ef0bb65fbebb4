/*
 * Registers a method with the recorder when instrumentation is on, marks the file as counted and
 * emits code that increments that method's hit count.
 */
package com.norralio.tools.clover.instr;

public class MethodCounter extends InstrumentationNode {

    public MethodCounter(int startLine, int endLine) {
        // The start column passed on is always 0.
        super(startLine, endLine, 0);
    }

    public void instrument(InstrumentationState state) {
        if (state.isEnabled()) {
            state.markCounted();
            int index = state.getRecorder().registerMethod(
                    state.getLineNumber(),
                    state.getCounter(),
                    getStartLine(),
                    getEndLine(),
                    getStartColumn());
            this.addCode(state.getRecorderName() + ".M[" + index + "]++;");
        }
    }
}
