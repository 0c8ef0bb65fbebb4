package com.norralio.tools.clover.instr;

/**
 * Wraps a node's code in a check of a boolean flag, so that it runs only until the flag is set.
 */
public class GuardedNode extends InstrumentationNode {
    private BooleanVarDeclarer flag;
    private InstrumentationNode body;
    private String guardPrefix = "";
    private String guardSuffix = "";

    /**
     * The flag declarer takes this node as its body, and this node takes the given body.
     */
    public GuardedNode(BooleanVarDeclarer flag, InstrumentationNode body) {
        flag.setBody(this);
        setBody(body);
        this.flag = flag;
        this.body = body;
    }

    /**
     * The body is instrumented first. The guard is added only if instrumentation is enabled at
     * this point; otherwise the body is written unguarded. The flag must already be instrumented,
     * since that is where its name is set. Example: for flag __CLOVER_bool3 the output is if
     * (!__CLOVER_bool3) {...__CLOVER_bool3=true;}
     */
    public void instrument(InstrumentationState state) {
        body.instrument(state);
        if (state.isEnabled()) {
            guardPrefix = "if (!" + flag.getVarName() + ") {";
            guardSuffix = flag.getVarName() + "=true;}";
        }
    }

    public String toCode() {
        return guardPrefix + body.toCode() + guardSuffix;
    }
}
