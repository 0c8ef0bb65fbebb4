package com.norralio.tools.clover;

import antlr.RecognitionException;
import antlr.TokenStreamException;

import java.io.IOException;
import java.io.Reader;
import java.io.Writer;

/**
 * Instruments a single source file and records its line counts in the
 * coverage database.
 */

public class Instrumenter {
    private final static ConsoleLog logger = ConsoleLog.getInstance();

    private final CoverageDb sink;

    public Instrumenter(CoverageDb sink) {
        this.sink = sink;
    }

    public void instrument(String fileName, int fileId, Reader in, Writer out, CoverageOptions options)
            throws IOException, RecognitionException, TokenStreamException {

        try {
            SourceLexer lexer = new SourceLexer(in, options);
            DirectiveInstrumenter directiveInstrumenter = new DirectiveInstrumenter(fileName, lexer);
            TreeWalker walker = new TreeWalker(fileId, directiveInstrumenter, sink, options);
            // The walk runs before write so every directive is in place; line counts are read from
            // the lexer afterwards.
            walker.walk();
            directiveInstrumenter.write(out);
            sink.setFileLoc(fileId, lexer.getLineCount());
            sink.setFileNcLoc(fileId, lexer.getNCLineCount());
        } finally {
            // This method closes both streams, even when it fails, so callers must not reuse them.
            try {
                in.close();
            } finally {
                out.close();
            }
        }
    }
}
