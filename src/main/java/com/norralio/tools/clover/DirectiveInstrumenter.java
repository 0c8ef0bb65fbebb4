package com.norralio.tools.clover;

import antlr.CharScanner;
import antlr.CommonHiddenStreamToken;
import antlr.Token;
import antlr.TokenStreamException;
import antlr.TokenStreamHiddenTokenFilter;

import java.io.IOException;
import java.io.PrintWriter;
import java.io.Writer;
import java.util.Iterator;
import java.util.LinkedList;

/**
 * A token filter that processes Clover directives found in comments:
 * ///CLOVER:ON and ///CLOVER:OFF switch instrumentation, ///CLOVER:FLUSH
 * requests a flush and ///CLOVER:USECLASS asks for an inner holder class
 * for the instrumentation var.  Doc comments with an @deprecated tag are
 * noted as well.  Directive names are case-sensitive, and one comment
 * may hold several directives.  Every token returned by {@link #nextToken()} is
 * remembered so the file can be written out again by {@link #write(Writer)}.
 */
public class DirectiveInstrumenter extends TokenStreamHiddenTokenFilter {
    /**
     * Fetched once when the class loads, so a logger set later through ConsoleLog.setInstance is
     * not used here.
     */
    private static final ConsoleLog log = ConsoleLog.getInstance();

    /** Header written at the top of every instrumented file */
    public final static String instrumentedHeader =
            "/* $$ Clover has instrumented this file $$ */";

    /**
     * Names are matched with startsWith on the text after the prefix. "///CLOVER:ONCE" counts as
     * ON, and anything after the name is ignored.
     */
    private static final String
            directivePrefix = "///CLOVER:",
            directiveOn = "ON",
            directiveOff = "OFF",
            directiveFlush = "FLUSH",
            directiveUseClass = "USECLASS";

    //@deprecated annotation in doc comment
    private static final String deprecatedTag = "@deprecated";

    /**
     * A linked list that remembers every token returned by the filter.
     * It is used when writing the file back out.
     */
    public final LinkedList processedNodes = new LinkedList();

    /** Instrumentation state given to each returned token */
    public boolean instrumentationOn = true;

    /**
     * Delays applying an ON/OFF until the next call of nextToken(). The token whose hidden comments held
     * the directive keeps the old state.
     */
    private boolean directiveSeen = false;

    /**
     * State requested by the last ON/OFF directive; it is copied into
     * instrumentationOn on the call after the directive was seen.
     */
    public boolean instrumentationEnabled = true;

    /**
     * Set when a FLUSH directive has been seen.
     */
    public boolean flushRequested = false;

    /**
     * Set when a USECLASS directive has been seen, asking for a static
     * inner holder class for the instrumentation var.
     */
    public boolean useClassHolder = false;

    /** True if the scanner has seen the top-level type declaration */
    public boolean classStarted = false;

    /** True until the first token has been returned */
    public boolean atFileStart = true;

    /** Source file name, used in log messages */
    private String fileName;


    private boolean deprecated = false;


    public DirectiveInstrumenter(String fileName, CharScanner lexer) {
        super(lexer);
        this.fileName = fileName;

        // the lexer gets the class name of our token type
        lexer.setTokenObjectClass(InstrumentedToken.class.getName());

        // hide these token types; they stay reachable as hidden tokens
        hide(TokenTypes.WS);
        hide(TokenTypes.SL_COMMENT);
        hide(TokenTypes.ML_COMMENT);
    }


    public boolean isDeprecated() {
        return deprecated;
    }
    
    public void clearDeprecated() {
      deprecated = false;
    }

    /**
     * Counts line breaks, with "\r\n" counted as one. Example: "a\r\nb\nc\r" gives 3.
     */
    private int countLines(String s) {
        int counter = 0;
        for (int i = 0; i < s.length(); i++) {
            if (i < s.length() - 1 &&
                    s.charAt(i) == '\r' && s.charAt(i + 1) == '\n') {
                counter++;
                i++;
            }
            else if (s.charAt(i) == '\r' ||
                    s.charAt(i) == '\n') {
                counter++;
            }
        }
        return counter;
    }


    /**
     * Finds all directives preceded by the directivePrefix.  Directives
     * don't need to be alone in a comment: any following text is ignored.
     */
    private void processDirectives(InstrumentedToken t) {
        String data = t.getText();
        if (data == null) return;

        if (t.getType() == TokenTypes.ML_COMMENT && data.startsWith("/**") &&
            data.indexOf(deprecatedTag) >= 0) {
          deprecated = true;
        }

        int beginIndex = data.indexOf(directivePrefix);
        int lines = t.getLine();  //start counting lines from comment start
        while (beginIndex >= 0) {
            lines += countLines(data.substring(0, beginIndex));  //add lines up to directive
            String match = data.substring(beginIndex + directivePrefix.length());
            if (match.startsWith(directiveOn)) {
                log.debug(fileName + ":" + lines + ": switching Clover instrumentation ON as per directive");
                instrumentationEnabled = true;
                directiveSeen = true;
            }
            else if (match.startsWith(directiveOff)) {
                log.debug(fileName + ":" + lines + ": switching Clover instrumentation OFF as per directive");
                instrumentationEnabled = false;
                directiveSeen = true;
            }
            else if (match.startsWith(directiveFlush)) {
                log.debug(fileName + ":" + lines + ": inserting flush as per directive");
                flushRequested = true;
            }
            else if (match.startsWith(directiveUseClass)) {
                // USECLASS is only honoured while classStarted is false. Nothing in this class
                // sets classStarted.
                if (classStarted) {
                    log.warn(fileName + ":" + lines +
                            ": ignoring directive: must occur before class declaration");
                }
                else {
                    log.debug(fileName + ":" + lines +
                            ": using static inner holder class for instrumentation var as per directive");
                    useClassHolder = true;
                }
            }
            else {
                log.warn(fileName + ":" + lines + ": ignoring unknown Clover directive");
            }
            // Searching again from just past the prefix lets one comment hold several directives.
            // The loop ends when no prefix is left.
            data = match;
            beginIndex = data.indexOf(directivePrefix);
        }
    }


    /**
     * Processes directives in comment tokens of the type SL_COMMENT or ML_COMMENT.  If scan
     * is true, the hidden tokens from the start of the stream up to the one
     * before t are processed first; then t and the hidden tokens after it.
     */
    private void processTree(InstrumentedToken t, boolean scan) {
        // The scan runs from getInitialHiddenToken() up to and including stop, compared by
        // identity. If t.getHiddenBefore() is null,
        // nothing is scanned.
        if (scan) {
            if (t != null) {
                InstrumentedToken stop = (InstrumentedToken) t.getHiddenBefore();
                InstrumentedToken ptr = (InstrumentedToken) getInitialHiddenToken();
                //scan until the hidden token just before t
                boolean inTree = (stop != null);
                while (inTree) {
                    if (ptr == stop) {
                        inTree = false;
                    }
                    int tokenType = ptr.getType();
                    if (TokenTypes.SL_COMMENT == tokenType ||
                            TokenTypes.ML_COMMENT == tokenType) {
                        processDirectives(ptr);
                    }
                    ptr = (InstrumentedToken) ptr.getHiddenAfter();
                }
            }
        }

        // Walks t itself and then every token reached through getHiddenAfter(). The returned token's own type
        // is therefore checked too.
        boolean inTree = true;
        while (inTree) {
            if (t == null) {
                inTree = false;
            }
            else {
                int tokenType = t.getType();
                if (TokenTypes.SL_COMMENT == tokenType ||
                        TokenTypes.ML_COMMENT == tokenType) {
                    processDirectives(t);
                }
                t = (InstrumentedToken) t.getHiddenAfter();
            }
        }
    }


    /** Processes the next token out of the input stream */
    public Token nextToken() throws TokenStreamException {
        // A directive found during this call only affects tokens returned by later calls.
        if (directiveSeen) {
            //don't turn instrumentation on till *after* the directive atom
            instrumentationOn = instrumentationEnabled;
            directiveSeen = false;
        }
        final Token n = super.nextToken();

        ((InstrumentedToken) n).setEnabled(instrumentationOn);
        // Tokens are stored in the order they are returned, and write() emits them in that order.
        processedNodes.add(n);

        // atFileStart is true only on the first call, so the leading hidden tokens are scanned
        // exactly once.
        processTree((InstrumentedToken) n, atFileStart);

        //only the first token scans the leading comments
        if (atFileStart) atFileStart = false;

        return n;
    }


    /** Writes the header and every remembered token with its hidden tokens to the writer */
    public void write(Writer sink) throws IOException {
        // Nothing is flushed or closed here; the caller owns sink. PrintWriter records write
        // errors instead of throwing them.
        PrintWriter pw = new PrintWriter(sink);
        pw.print(DirectiveInstrumenter.instrumentedHeader);
        // The header has no line break, so the hidden tokens before the first token follow it on
        // the same line.
        writeHiddenTokens(pw, getInitialHiddenToken());
        for (Iterator it = processedNodes.iterator(); it.hasNext();) {
            InstrumentedToken token = (InstrumentedToken) it.next();
            pw.print(token.getLeft());
            String text = token.getText();
            // Null text is skipped, not printed as "null". Prefix and suffix are still written.
            if (text != null) {
                pw.print(text);
            }
            pw.print(token.getRight());
            writeHiddenTokens(pw, token.getHiddenAfter());
        }
    }


    private void writeHiddenTokens(PrintWriter pw, CommonHiddenStreamToken t) throws IOException {
        for (; t != null; t = t.getHiddenAfter()) {
            pw.print(t.getText());
        }
    }

}
