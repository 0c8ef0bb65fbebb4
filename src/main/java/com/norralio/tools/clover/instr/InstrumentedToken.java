/*
 * A lexer token that also forms a doubly linked list of the source and carries instrumentation
 * nodes to write before and after its text. The link names are reversed: InstrumentingParser makes
 * each new token the prev of the previous tail, so walkers move forward through the source with
 * getPrev. Prefix and suffix node lists are created lazily and keep insertion order. The same
 * order is used for instrumenting, for writing and for pushing down enabled flags and context
 * indexes.
 */
package com.norralio.tools.clover.instr;

import antlr.CommonHiddenStreamToken;

import java.io.IOException;
import java.io.Writer;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;

public class InstrumentedToken extends CommonHiddenStreamToken {

    /**
     * Points to the token that follows this one in the source.
     */
    private InstrumentedToken prev;
    /**
     * Points to the token that precedes this one in the source.
     */
    private InstrumentedToken next;

    /**
     * Stays null until addPrefix is first called; hasPrefix relies on that null check.
     */
    private List prefixNodes;

    /**
     * Stays null until addSuffix is first called; hasSuffix relies on that null check.
     */
    private List suffixNodes;

    private InstrumentingParser parser;

    private boolean enabled;

    public InstrumentedToken() {
        super();
    }

    public InstrumentedToken(int t, String txt) {
        super(t, txt);
    }

    public InstrumentedToken(String s) {
        super(s);
    }

    public InstrumentedToken getPrev() {
        return prev;
    }

    public void setPrev(InstrumentedToken prev) {
        this.prev = prev;
    }

    public InstrumentedToken getNext() {
        return next;
    }

    public void setNext(InstrumentedToken next) {
        this.next = next;
    }

    public boolean isEnabled() {
        return enabled;
    }

    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
        // propagate to any sub-nodes
        if (hasPrefix()) {
            Iterator i = prefixNodes.iterator();
            while (i.hasNext()) {
                ((InstrumentationNode) i.next()).setEnabled(enabled);
            }
        }
        if (hasSuffix()) {
            Iterator i = suffixNodes.iterator();
            while (i.hasNext()) {
                ((InstrumentationNode) i.next()).setEnabled(enabled);
            }
        }
    }

    /**
     * Gives every attached node the same context index. Instrumenter.markRange calls this on each
     * token in a matched range.
     */
    public void propagateIndex(int index) {
        // propagate to any sub-nodes
        if (hasPrefix()) {
            Iterator i = prefixNodes.iterator();
            while (i.hasNext()) {
                ((InstrumentationNode) i.next()).setIndex(index);
            }
        }
        if (hasSuffix()) {
            Iterator i = suffixNodes.iterator();
            while (i.hasNext()) {
                ((InstrumentationNode) i.next()).setIndex(index);
            }
        }
    }

    /**
     * A node added twice is kept twice, and so it is instrumented and written twice.
     */
    public void addPrefix(InstrumentationNode node) {
        if (prefixNodes == null) prefixNodes = new LinkedList();
        prefixNodes.add(node);
    }

    public boolean hasPrefix() {
        return prefixNodes != null;
    }

    /**
     * Writes nothing when no prefix node was added.
     */
    public void writePrefix(Writer out) throws IOException {
        if (hasPrefix()) {
            Iterator i = prefixNodes.iterator();
            while (i.hasNext()) {
                ((InstrumentationNode) i.next()).write(out);
            }
        }
    }

    public boolean hasSuffix() {
        return suffixNodes != null;
    }

    public void writeSuffix(Writer out) throws IOException {
        if (hasSuffix()) {
            Iterator i = suffixNodes.iterator();
            while (i.hasNext()) {
                ((InstrumentationNode) i.next()).write(out);
            }
        }
    }

    public void addSuffix(InstrumentationNode node) {
        if (suffixNodes == null) suffixNodes = new LinkedList();
        suffixNodes.add(node);
    }

    public void setParser(InstrumentingParser parser) {
        this.parser = parser;
    }

    public InstrumentingParser getParser() {
        return parser;
    }

    /**
     * InstrumentingParser calls instrument only on tokens where this is true. If any token has
     * nodes, the root marker token's enabled flag is then set.
     */
    public boolean hasNodes() {
        return hasPrefix() || hasSuffix();
    }

    /**
     * Every prefix node runs before any suffix node. State changes made by a prefix node, such as
     * a counter pop, are therefore seen by the suffix nodes.
     */
    public void instrument(InstrumentationState state) {
        if (hasPrefix()) {
            Iterator prefix = prefixNodes.iterator();
            while (prefix.hasNext()) {
                InstrumentationNode node = (InstrumentationNode) prefix.next();
                node.instrument(state);
            }
        }
        if (hasSuffix()) {
            Iterator suffix = suffixNodes.iterator();
            while (suffix.hasNext()) {
                InstrumentationNode node = (InstrumentationNode) suffix.next();
                node.instrument(state);
            }
        }
    }
}
