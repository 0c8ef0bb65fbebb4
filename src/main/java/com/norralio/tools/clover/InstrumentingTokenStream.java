package com.norralio.tools.clover;

import antlr.CharScanner;
import antlr.CommonHiddenStreamToken;
import antlr.Token;
import antlr.TokenStreamException;
import antlr.TokenStreamHiddenTokenFilter;

import java.io.IOException;
import java.io.PrintWriter;
import java.io.Writer;
import java.util.LinkedList;
import java.util.ListIterator;

/**
 * A <code>InstrumentingTokenStream</code> acts as a wrapper for another
 * token stream, returning all the tokens of the underlying stream but
 * maintaining a list of tokens (including Clover comment tokens) for
 * later processing.
 */
public class InstrumentingTokenStream extends TokenStreamHiddenTokenFilter {
    private static final Logger2 LOG = Logger2.getInstance();

    final public static String INSTRUMENTED_HEADER = "/* $$ Clover has instrumented this file $$ */";

    private final static String DIRECTIVE_PREFIX = "///CLOVER:";
    private final static String ON = "";
    private final static String OFF = "OFF";
    private final static String FLUSH = "FLUSH";
    private final static String USECLASS = "USECLASS";

    public final LinkedList tokens = new LinkedList();
    public boolean instrumentationOn = true;
    private boolean directivePending = false;
    public boolean pendingInstrumentation = true;
    public boolean flushRequested = false;
    public boolean useClass = false;
    public boolean classDeclared = false;
    public boolean firstTokenPending = true;

    public InstrumentingTokenStream(CharScanner lexerInput) {
        super(lexerInput);

        lexerInput.setTokenObjectClass((innerHolderClass == null ? (innerHolderClass = classForName("com.norralio.tools.clover.ai")) : innerHolderClass).getName());
        // comment token types; 145 and 146 are scanned for Clover directives
        hide( 144 );
        hide( 145 );
        hide( 146 );

    }

    private void processDirectives(InstrumentedToken token) {
        String comment = token.getText();
        if (comment == null) {
            return;
        }

        int directiveIdx = -1;
        int directiveLen = DIRECTIVE_PREFIX.length();
        int commentLen = comment.length();
        for (directiveIdx = comment.indexOf(DIRECTIVE_PREFIX);
             directiveIdx >= 0;
             directiveIdx = comment.indexOf(DIRECTIVE_PREFIX)) {
            Assert.check(commentLen > directiveIdx + directiveLen);
            comment = comment.substring(directiveIdx + directiveLen);
            commentLen = comment.length();
            if (comment.startsWith(ON)) {
                LOG.debug("switching Clover instrumentation ON as per directive, line "
                        + token.getLine());
                pendingInstrumentation = true;
                directivePending = true;
            } else if (comment.startsWith(OFF)) {
                LOG.debug("switching Clover instrumentation OFF as per directive, line "
                        + token.getLine());
                pendingInstrumentation = false;
                directivePending = true;
            } else if (comment.startsWith(FLUSH)) {
                LOG.debug("inserting flush as per directive, line " + token.getLine());
                flushRequested = true;
            } else if (comment.startsWith(USECLASS)) {
                if (classDeclared) {
                    LOG.warn("ignoring directive on line " + token.getLine() + ": must occur before class declaration.");
                } else {
                    LOG.debug("using static inner holder class for instrumentation var as per directive, line " + token.getLine());
                    useClass = true;
                }
            } else {
                LOG.warn("ignoring unknown Clover directive on line " +
                         token.getLine());
            }
        }
    }

    private void processTokenDirectives(InstrumentedToken token, boolean firstToken) {
        // for the first token, also scan the hidden tokens that precede it
        if (firstToken && token != null) {
            InstrumentedToken firstTokenHidden = (InstrumentedToken) token.getHiddenBefore();
            InstrumentedToken hiddenCursor = (InstrumentedToken) getInitialHiddenToken();

            boolean scanMoreHiddens = firstTokenHidden != null;

            while (scanMoreHiddens) {
                if (hiddenCursor == firstTokenHidden) {
                    scanMoreHiddens = false;
                }

                int type = hiddenCursor.getType();
                if (145 == type ||
                    146 == type) {
                    processDirectives(hiddenCursor);
                }

                hiddenCursor = (InstrumentedToken) hiddenCursor.getHiddenAfter();
            }
        }

        while (token != null) {
            int type = token.getType();
            if (145 == type ||
                146 == type) {
                processDirectives(token);
            }

            token = (InstrumentedToken) token.getHiddenAfter();
        }
    }

    /**
     * @return the next Token from the token stream
     */
    public Token nextToken() throws TokenStreamException {
        if (directivePending) {
            instrumentationOn = pendingInstrumentation;
            directivePending = false;
        }

        Token token = super.nextToken();
        ((InstrumentedToken) token).setInstrumentationOn(instrumentationOn);

        tokens.add(token);

        processTokenDirectives((InstrumentedToken) token, firstTokenPending);
        if (firstTokenPending) {
            firstTokenPending = false;
        }

        return token;
    }

    public void writeInstrumented(Writer writer) throws IOException {
        PrintWriter out = new PrintWriter(writer);

        out.print(INSTRUMENTED_HEADER);
        writeTokenChain(out, getInitialHiddenToken());
        for (ListIterator iter = tokens.listIterator();
             iter.hasNext();) {
            InstrumentedToken token = (InstrumentedToken) iter.next();
            out.print(token.getPrefix());
            String comment = token.getText();
            if (comment != null) {
                out.print(comment);
            }
            out.print(token.getSuffix());
            writeTokenChain(out, token.getHiddenAfter());
        }
        // PrintWriter keeps write failures to itself; checkError flushes and reports them.
        if (out.checkError()) {
            throw new IOException("Failed to write the instrumented source");
        }
    }

    private void writeTokenChain(PrintWriter out, CommonHiddenStreamToken t) throws IOException {
        while (t != null) {
            out.print(t.getText());
            t = t.getHiddenAfter();
        }
    }

    static Class innerHolderClass;
    static Class classForName(String className) {
        try {
            return Class.forName(className);
        } catch (ClassNotFoundException ex) {
            throw new NoClassDefFoundError(ex.getMessage());
        }
    }

}
