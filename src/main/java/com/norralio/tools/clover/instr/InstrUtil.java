package com.norralio.tools.clover.instr;

import cloverantlr.M;

public class InstrUtil {

    private static final String DEPRECATED_TAG = "@deprecated";

    /**
     * Return the text of the tokens from start to end inclusive, with a space
     * after each token that has a hidden token of type 147 following it.
     */
    public static String joinTokens(InstrumentedToken start, InstrumentedToken end) {
        StringBuffer out = new StringBuffer();
        InstrumentedToken last = null;
        InstrumentedToken current = start;
        // Walks forward through getPrev, and if end is never reached the join runs to the last
        // token.
        while (current != null) {
            // A space goes only between tokens, never before the first or after the last.
            if (last != null && hasMarkerToken(last)) out.append(" ");
            out.append(current.b());
            if (current == end) break;
            last = current;
            current = current.getPrev();
        }
        return out.toString();
    }

    /**
     * @return true if any hidden token following this token has type 147.
     */
    public static boolean hasMarkerToken(InstrumentedToken token) {
        M next = token.i();
        while (next != null) {
            if (next.d() == 147) return true;
            next = next.i();
        }
        return false;
    }

    public static boolean isDeprecated(InstrumentedToken entity) {
        InstrumentedToken next = entity.getNext();
        M node = next != null ? next.i() : entity.getParser().d();
        while (node != null) {
            if (149 == node.d() && node.b().startsWith("/**")) {
                if (node.b().indexOf(DEPRECATED_TAG) >= 0) return true;
            }
            node = node.i();
        }
        return false;
    }
}
