/*
 * Declares a boolean local in the generated code, named from the state's next id, with the chosen
 * initial value.
 */
package com.norralio.tools.clover.instr;

public class BooleanVarDeclarer extends InstrumentationNode {
    private String varName;
    private boolean initialValue;

    public BooleanVarDeclarer() {
        this(false);
    }

    public BooleanVarDeclarer(boolean value) {
        initialValue = value;
    }

    public void instrument(InstrumentationState state) {
        // The id is taken even when instrumentation is off, so ids stay in step and the variable
        // name is set after instrument.
        varName = "__CLOVER_bool" + state.nextId();
        if (state.isEnabled()) {
            addCode("boolean " + varName + "=" +initialValue+";");
        } else {
            setEnabled(false);
        }
    }

    public String getVarName() {
        return varName;
    }
}
