package com.norralio.tools.clover;

import cloverantlr.F;
import cloverantlr.b;
import cloverantlr.g;
import cloverantlr.l;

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
 * may hold several directives.  Every token returned by {@link #b()} is
 * remembered so the file can be written out again by {@link #write(Writer)}.
 */
public class DirectiveInstrumenter extends F {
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
     * Delays applying an ON/OFF until the next call of b(). The token whose hidden comments held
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


    public DirectiveInstrumenter(String fileName, b lexer) {
        super(lexer);
        this.fileName = fileName;

        // the lexer gets the class name of our token type
        lexer.a((zClass == null ? (zClass = loadClass("com.norralio.tools.clover.z")) : zClass).getName());

        // hide these token types; they stay reachable as hidden tokens
        c(146);
        c(147);
        c(148);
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
    private void processDirectives(z t) {
        String data = t.a();
        if (data == null) return;

        if (t.c() == 148 && data.startsWith("/**") &&
            data.indexOf(deprecatedTag) >= 0) {
          deprecated = true;
        }

        int beginIndex = data.indexOf(directivePrefix);
        int lines = t.i();  //start counting lines from comment start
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
     * Processes directives in comment tokens of the type 147 or 148.  If scan
     * is true, the hidden tokens from the start of the stream up to the one
     * before t are processed first; then t and the hidden tokens after it.
     */
    private void processTree(z t, boolean scan) {
        // The scan runs from e() up to and including stop, compared by identity. If t.g() is null,
        // nothing is scanned.
        if (scan) {
            if (t != null) {
                z stop = (z) t.g();
                z ptr = (z) e();
                //scan until the hidden token just before t
                boolean inTree = (stop != null);
                while (inTree) {
                    if (ptr == stop) {
                        inTree = false;
                    }
                    int tokenType = ptr.c();
                    if (147 == tokenType ||
                            148 == tokenType) {
                        processDirectives(ptr);
                    }
                    ptr = (z) ptr.h();
                }
            }
        }

        // Walks t itself and then every token reached through h(). The returned token's own type
        // is therefore checked too.
        boolean inTree = true;
        while (inTree) {
            if (t == null) {
                inTree = false;
            }
            else {
                int tokenType = t.c();
                if (147 == tokenType ||
                        148 == tokenType) {
                    processDirectives(t);
                }
                t = (z) t.h();
            }
        }
    }


    /** Processes the next token out of the input stream */
    public l b() throws g {
        // A directive found during this call only affects tokens returned by later calls.
        if (directiveSeen) {
            //don't turn instrumentation on till *after* the directive atom
            instrumentationOn = instrumentationEnabled;
            directiveSeen = false;
        }
        final l n = super.b();

        ((z) n).setInstrumented(instrumentationOn);
        // Tokens are stored in the order they are returned, and write() emits them in that order.
        processedNodes.add(n);

        // atFileStart is true only on the first call, so the leading hidden tokens are scanned
        // exactly once.
        processTree((z) n, atFileStart);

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
        writeHiddenTokens(pw, e());
        for (Iterator it = processedNodes.iterator(); it.hasNext();) {
            z token = (z) it.next();
            pw.print(token.getPrefix());
            String text = token.a();
            // Null text is skipped, not printed as "null". Prefix and suffix are still written.
            if (text != null) {
                pw.print(text);
            }
            pw.print(token.getSuffix());
            writeHiddenTokens(pw, token.h());
        }
    }


    private void writeHiddenTokens(PrintWriter pw, cloverantlr.M t) throws IOException {
        for (; t != null; t = t.h()) {
            pw.print(t.a());
        }
    }


    /**
     * Loaded on first use and then reused. loadClass turns ClassNotFoundException into
     * NoClassDefFoundError.
     */
    static Class zClass;

    static Class loadClass(String className) {
        try {
            return Class.forName(className);
        } catch (ClassNotFoundException e) {
            throw new NoClassDefFoundError(e.getMessage());
        }
    }

}
