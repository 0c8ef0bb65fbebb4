/*
 * Closes a branch condition in the generated code. For two-way branches, when instrumentation is
 * on, it also records how often the condition was true and how often it was false.
 */
package com.norralio.tools.clover.instr;

public class BranchCounter extends InstrumentationNode {

    private boolean twoWay;

    public BranchCounter(int startLine, int endLine, int startCol, boolean twoWay) {
        super(startLine, endLine, startCol);
        this.twoWay = twoWay;
        this.addCode(")))");
    }

    public void instrument(InstrumentationState state) {
        if (state.isEnabled()) {

            int index = state.getRecorder().registerBranch(
                        state.getLineNumber(),
                        state.getCounter(),
                        getStartLine(),
                        getEndLine(),
                        getStartColumn(),
                        getEndColumn(),
                        twoWay);
            if (twoWay) {
                state.markCounted();
                // The result is the condition's own value. If the condition is true, ++CT runs and
                // "!=0|true" gives true. If it is false, the && short-circuits and ++CF runs, and
                // "==0&false" gives false, so the || returns false.
                this.addCode(") && (++" + state.getRecorderName() + ".CT[" + index + "]!=0|true)" +
                        ") || (++" + state.getRecorderName() + ".CF[" + index + "]==0&false))");
            }
        }
    }
}
