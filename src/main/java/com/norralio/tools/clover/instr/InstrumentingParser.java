package com.norralio.tools.clover.instr;

import antlr.CharScanner;
import antlr.CommonHiddenStreamToken;
import antlr.Token;
import antlr.TokenStreamException;
import antlr.TokenStreamHiddenTokenFilter;

import com.norralio.tools.clover.CoverageRecorder;
import com.norralio.tools.clover.FileConfig;
import com.norralio.tools.clover.Log;

import java.io.IOException;
import java.io.PrintWriter;
import java.io.Writer;

/**
 * Parser that links every token it reads into a list, so the list can be instrumented and written
 * back out later.
 */
public class InstrumentingParser extends TokenStreamHiddenTokenFilter {

    private static final Log log = Log.getInstance();

    public static final String INSTRUMENTED_MARKER = "/* $$ Clover has instrumented this file $$ */";

    private static final String DIRECTIVE_PREFIX = "///CLOVER:";
    private static final String ON_DIRECTIVE = "ON";
    private static final String OFF_DIRECTIVE = "OFF";
    private static final String FLUSH_DIRECTIVE = "FLUSH";
    private static final String USECLASS_DIRECTIVE = "USECLASS";

    private InstrumentedToken tail = null;
    private InstrumentedToken head = null;

    private String fileName;

    /**
     * Count how many line breaks a bit of text contains.
     * Allow for just-cr, just-lf, or crlf
     */
    private int countNewlines(String text) {
        // Example: "a\r\nb\rc\nd" counts 3.
        int newlines = 0;
        for (int i = 0; i < text.length(); i++) {
            if (i < (text.length() - 1) &&
                    text.charAt(i) == '\r' &&
                    text.charAt(i + 1) == '\n') {
                // CRLF
                newlines++;
                // skip the next char
                i++;
            } else if (
                    text.charAt(i) == '\r' ||
                    text.charAt(i) == '\n') {
                // CR  or LF
                newlines++;
            }
        }
        return newlines;
    }

    /**
     * Scan for directives and handle them.
     */
    private void processDirectives(Token token, InstrumentationState state) {
        String text = token.getText();
        if (text == null) return;
        // A comment may hold several directives. They are handled in order, so a later ON or OFF
        // overrides an earlier one.
        int directiveStart = text.indexOf(DIRECTIVE_PREFIX);
        // line number of text before first directive
        int lineNumber = token.getLine();
        // The text is trimmed after each directive, so each count covers only the span since the
        // previous one and the line number accumulates.
        while (directiveStart >= 0) {
            // compute line number of the directive
            lineNumber += countNewlines(text.substring(0, directiveStart));
            // trim off before the directive starts
            text = text.substring(directiveStart + DIRECTIVE_PREFIX.length());
            // Matching is by prefix, so text following a directive word is ignored.
            if (text.startsWith(ON_DIRECTIVE)) {
                log.info(fileName + ":" + lineNumber + ": switching Clover instrumentation ON as per directive");
                state.setEnabled(true);
            } else if (text.startsWith(OFF_DIRECTIVE)) {
                log.info(fileName + ":" + lineNumber + ": switching Clover instrumentation OFF as per directive");
                state.setEnabled(false);
            } else if (text.startsWith(FLUSH_DIRECTIVE)) {
                log.info(fileName + ":" + lineNumber + ": inserting flush as per directive");
                state.setFlushPending(true);
            } else if (text.startsWith(USECLASS_DIRECTIVE)) {
                log.info(fileName + ":" + lineNumber + ": using static inner holder class for instrumentation var as per directive");
                // This sets a field on the file's config rather than on this state, and no
                // directive turns it back off.
                state.getConfig().useHolderClass = true;
            } else {
                log.warn(fileName + ":" + lineNumber + ": ignoring unknown Clover directive");
            }
            directiveStart = text.indexOf(DIRECTIVE_PREFIX);
        }
    }

    public InstrumentingParser(String fileName, CharScanner lexer) {
        super(lexer);

        this.fileName = fileName;
        // The lexer must produce InstrumentedToken instances, because nextToken() casts every token to
        // that type.
        lexer.setTokenObjectClass(InstrumentedToken.class.getName());

        // ensure that we get comment tokens and directives
        hide(147);
        hide(148);
        hide(149);
    }

    /**
     * Each new token is linked in as the prev of the last one. Starting from head and following
     * getPrev therefore walks forward through the file, and getNext walks backward.
     */
    public Token nextToken() throws TokenStreamException {
        InstrumentedToken token = (InstrumentedToken) super.nextToken();
        token.setParser(this);
        // link it up
        if (tail != null) {
            // Moves tail to the newest linked token in case it is not already at the end of the
            // chain.
            while (tail.getPrev() != null) {
                tail = tail.getPrev();
            }
            token.setNext(tail);
            tail.setPrev(token);
        } else {
            head = token;
        }
        tail = token;
        return token;
    }

    /**
     * Runs the instrumentation nodes of every token. If any token carries nodes,
     * the root marker token is enabled only when a counter was registered.
     */
    public void instrument(
            MarkerList markers,
            int fileNumber,
            CoverageRecorder recorder,
            FileConfig fileConfig) {
        InstrumentationState state = new InstrumentationState();
        state.setConfig(fileConfig);
        state.setRecorder(recorder);
        // The file number is stored as the state's line number, and the counters pass it on to the
        // recorder.
        state.setLineNumber(fileNumber);

        // directives in the hidden tokens before the first token
        processDirectiveNodes(getInitialHiddenToken(), state);

        InstrumentedToken node = head;
        boolean anyNodes = false;
        // Directives in the hidden tokens after a token are processed after that token's nodes, so
        // they affect only later tokens.
        while (node != null) {
            if (node.hasNodes()) {
                anyNodes = true;
                node.instrument(state);
            }
            processDirectiveNodes(node.getHiddenAfter(), state);
            node = node.getPrev();
        }
        // A file with no nodes at all leaves the root marker's flag untouched.
        if (anyNodes) {
            markers.getRoot().setEnabled(state.isCounted());
        }
    }

    /**
     * Writes the tokens in file order. Each token's prefix code comes before its text and its
     * suffix code after, followed by its hidden tokens.
     */
    public void writeTo(Writer writer) throws IOException {
        PrintWriter out = new PrintWriter(writer);
        // always print the marker comment
        out.print(INSTRUMENTED_MARKER);

        // hidden tokens before the first token
        writeNodes(out, getInitialHiddenToken());

        InstrumentedToken node = head;
        while (node != null) {
            node.writePrefix(out);
            final String text = node.getText();
            // A token with null text contributes only its instrumentation code.
            if (text != null) out.print(text);
            node.writeSuffix(out);
            writeNodes(out, node.getHiddenAfter());
            node = node.getPrev();
        }
        // PrintWriter keeps write errors to itself; a file cut short must not pass as written.
        if (out.checkError()) {
            throw new IOException("Failed to write instrumented source " + fileName);
        }
    }

    private void writeNodes(PrintWriter out, CommonHiddenStreamToken node) {
        while (node != null) {
            out.print(node.getText());
            node = node.getHiddenAfter();
        }
    }

    private void processDirectiveNodes(CommonHiddenStreamToken node, InstrumentationState state) {
        while (node != null) {
            final int type = node.getType();
            if (148 == type || 149 == type) {
                processDirectives(node, state);
            }
            node = node.getHiddenAfter();
        }
    }
}
