/*
 * Registers a statement's location with the recorder when instrumentation is on, marks the file as
 * counted and emits code that increments that statement's hit count.
 */
package com.norralio.tools.clover.instr;

public class StatementCounter extends InstrumentationNode {
    public StatementCounter(int startLine, int endLine, int startCol) {
        super(startLine, endLine, startCol);
    }

    public void instrument(InstrumentationState state) {
        if (state.isEnabled()) {
            state.markCounted();
            int index = state.getRecorder().registerStatement(
                    state.getLineNumber(),
                    state.getCounter(),
                    getStartLine(),
                    getEndLine(),
                    getStartColumn(),
                    getEndColumn());
            // The S index is the one the recorder returned, which ties the runtime count to the
            // registered statement.
            this.addCode(state.getRecorderName() + ".S[" + index + "]++;");
        }
    }
}
