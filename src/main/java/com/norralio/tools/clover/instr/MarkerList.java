/*
 * Collects the token ranges found by parsing: plain markers for statements, and method markers
 * that also record where the signature ends. It also holds the root token and a source string.
 * Instrumenter matches context patterns against the text of these ranges, which is built lazily by
 * joining the tokens from start to end.
 */
package com.norralio.tools.clover.instr;

import java.util.LinkedList;
import java.util.List;

public class MarkerList {
    /**
     * Starts as an empty string rather than null.
     */
    private String source = "";
    private InstrumentedToken root;
    private List markers;
    private List methodMarkers;

    public MarkerList() {
        markers = new LinkedList();
        methodMarkers = new LinkedList();
    }

    public String getSource() {
        return source;
    }

    public void setSource(String source) {
        this.source = source;
    }

    public InstrumentedToken getRoot() {
        return root;
    }

    /**
     * After instrumentation, InstrumentingParser enables this token only if some counter was
     * registered, provided any token carried nodes.
     */
    public void setRoot(InstrumentedToken root) {
        this.root = root;
    }

    /**
     * Indexes follow insertion order for both method markers and statement markers.
     */
    public void addMethodMarker(InstrumentedToken start, InstrumentedToken signatureEnd, InstrumentedToken end) {
        methodMarkers.add(new MethodMarker(start, signatureEnd, end));
    }

    public int methodMarkerCount() {
        return methodMarkers.size();
    }

    public MethodMarker getMethodMarker(int index) {
        return (MethodMarker) methodMarkers.get(index);
    }

    public int markerCount() {
        return markers.size();
    }

    public Marker getMarker(int index) {
        return (Marker) markers.get(index);
    }

    public void addMarker(InstrumentedToken start, InstrumentedToken end) {
        markers.add(new Marker(start, end));
    }

    /**
     * The signature runs from the start token to signatureEnd, while the full range runs from the
     * start token to end.
     */
    public static class MethodMarker extends Marker {
        private InstrumentedToken signatureEnd;
        private String signature;

        public MethodMarker(InstrumentedToken start, InstrumentedToken signatureEnd, InstrumentedToken end) {
            super(start, end);
            this.signatureEnd = signatureEnd;
        }

        public InstrumentedToken getSignatureEnd() {
            return signatureEnd;
        }

        public void setSignatureEnd(InstrumentedToken signatureEnd) {
            this.signatureEnd = signatureEnd;
        }

        /**
         * Computed on the first call and cached, so a later setStartToken or setSignatureEnd does
         * not change the returned signature.
         */
        public String getSignature() {
            if (signature == null) {
                signature = InstrUtil.joinTokens(getStartToken(), getSignatureEnd());
            }
            return signature;
        }
    }

    public static class Marker {
        private InstrumentedToken startToken;
        private InstrumentedToken endToken;
        private String text;

        public Marker(InstrumentedToken start, InstrumentedToken end) {
            startToken = start;
            endToken = end;
        }

        public InstrumentedToken getStartToken() {
            return startToken;
        }

        public void setStartToken(InstrumentedToken startToken) {
            this.startToken = startToken;
        }

        public InstrumentedToken getEndToken() {
            return endToken;
        }

        public void setEndToken(InstrumentedToken endToken) {
            this.endToken = endToken;
        }

        /**
         * Cached after the first call, just like the signature, so later changes to the start or
         * end token are not reflected.
         */
        public String getText() {
            if (text == null) {
                text = InstrUtil.joinTokens(getStartToken(), getEndToken());
            }
            return text;
        }
    }
}
