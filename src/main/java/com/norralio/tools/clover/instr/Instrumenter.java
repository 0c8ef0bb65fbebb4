/*
 * Instruments one source stream. Parsing pulls tokens through the instrumenting parser and fills
 * the marker list. Configured contexts then tag the matching token ranges. After that, instrument
 * registers counters with the recorder, writeTo emits the modified source, and the lexer's method
 * and statement totals are recorded. The order matters: markers exist only after parsing, and
 * nodes receive their code during instrument, so writeTo must follow it.
 */
package com.norralio.tools.clover.instr;

import com.norralio.tools.clover.CoverageRecorder;
import com.norralio.tools.clover.FileConfig;
import com.norralio.tools.clover.Log;
import com.norralio.tools.clover.context.ContextEntry;
import com.norralio.tools.clover.context.ContextRegistry;

import java.io.IOException;
import java.io.Reader;
import java.io.Writer;

import org.apache.oro.text.regex.Perl5Matcher;

/**
 * Instruments Java source streams.
 */
public class Instrumenter {

    private static final Log log = Log.getInstance();

    private final CoverageRecorder recorder;

    public Instrumenter(CoverageRecorder recorder) {
        this.recorder = recorder;
    }

    /**
     * Instruments a single compilation unit read from the reader, writes the result
     * to the writer and closes both.
     */
    public void instrumentStream(String name, int fileIdx, Reader in, Writer out, FileConfig config)
            throws IOException, antlr.RecognitionException, antlr.TokenStreamException
    {
        CloverLexer lex = new CloverLexer(in, config);
        InstrumentingParser parser = new InstrumentingParser(name, lex);
        MarkerList markers = new MarkerList();
        // Parsing consumes the whole stream through the instrumenting parser, which links the
        // tokens and fills the marker list.
        new CloverParser(parser, config, markers).parse();
        applyContexts(markers, config.getContexts());
        parser.instrument(markers, fileIdx, recorder, config);
        parser.writeTo(out);
        // These totals are read only after the lexer has consumed the entire stream.
        recorder.recordMethods(fileIdx, lex.getMethods());
        recorder.recordStatements(fileIdx, lex.getStatements());
        // The streams are closed only when every step above succeeds; an exception leaves both
        // open for the caller.
        in.close();
        out.close();
    }

    /**
     * Apply any context information available to nodes in this file.
     */
    private void applyContexts(MarkerList markers, ContextRegistry contextRegistry) {
        Perl5Matcher regex = new Perl5Matcher();
        // Every method marker is tested against every method context pattern using its signature
        // text. A marker that matches several contexts receives each index in turn, so the last
        // match is the one applied last.
        for (int i = 0, ilen = markers.methodMarkerCount(); i < ilen; i++) {
            MarkerList.MethodMarker marker = markers.getMethodMarker(i);
            for (String id : contextRegistry.getMethodIds()) {
                ContextEntry context = contextRegistry.getMethodContext(id);
                if (regex.matches(marker.getSignature(), context.getPattern())) {
                    markRange(context.getIndex(), marker);
                    log.debug("Method context match, line " + marker.getStartToken().getLine() +
                            ", id=" + context.getId());
                }
            }
        }

        // Statement markers are matched on their full joined text rather than on a signature.
        for (int i = 0, ilen = markers.markerCount(); i < ilen; i++) {
            MarkerList.Marker marker = markers.getMarker(i);
            for (String id : contextRegistry.getStatementIds()) {
                ContextEntry context = contextRegistry.getStatementContext(id);
                if (regex.matches(marker.getText(), context.getPattern())) {
                    markRange(context.getIndex(), marker);
                    log.debug("Statement context match, line " + marker.getStartToken().getLine() +
                            ", id=" + context.getId());
                }
            }
        }
    }

    /**
     * Walks forward via getPrev from the start token up to and including the end token, giving
     * each token's nodes the index. If the end token is never reached, the walk stops at the end
     * of the list; a null start token marks nothing.
     */
    private void markRange(int index, MarkerList.Marker marker) {
        InstrumentedToken nextToken = marker.getStartToken();
        InstrumentedToken lastToken = marker.getEndToken();

        // have to cope for linked list ends being null
        while (nextToken != null && nextToken != lastToken) {
            nextToken.propagateIndex(index);
            nextToken = nextToken.getPrev();
        }
        if (nextToken != null) {
            // The loop stops before the end token, so the end token is marked here.
            nextToken.propagateIndex(index);
        }
    }
}
