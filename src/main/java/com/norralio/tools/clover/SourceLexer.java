package com.norralio.tools.clover;

import antlr.CharScanner;
import antlr.LexerSharedInputState;
import antlr.RecognitionException;
import antlr.Token;
import antlr.TokenStreamException;

import com.github.javaparser.JavaParser;
import com.github.javaparser.JavaToken;
import com.github.javaparser.ParseResult;
import com.github.javaparser.ParserConfiguration;
import com.github.javaparser.Problem;
import com.github.javaparser.Range;
import com.github.javaparser.ast.CompilationUnit;

import java.io.IOException;
import java.io.Reader;
import java.io.StringReader;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * Splits a Java source file into tokens for the instrumenter. Whitespace (type 146), line
 * comments (147) and block comments (148) come out as tokens too, so the file can be written
 * back unchanged from the token stream. The source is read with the Java 1.4 grammar of
 * javaparser, so a file that does not parse is refused here.
 */
public class SourceLexer extends CharScanner {

    /** Token type of every token that is not whitespace or a comment */
    private static final int CODE = 4;

    private final List tokens = new ArrayList();
    private int next = 0;
    private int lineCount = 0;
    private int ncLineCount = 0;

    public SourceLexer(Reader in, CoverageOptions options) throws IOException, RecognitionException {
        super(new LexerSharedInputState(new StringReader("")));
        StringBuffer text = new StringBuffer();
        char[] buf = new char[8192];
        for (int n = in.read(buf); n >= 0; n = in.read(buf)) {
            text.append(buf, 0, n);
        }
        ParseResult result = parse(text.toString());
        if (!result.isSuccessful()) {
            Problem problem = (Problem) result.getProblems().get(0);
            int line = 0, column = 0;
            if (problem.getLocation().isPresent()) {
                Range r = problem.getLocation().get().toRange().orElse(null);
                if (r != null) {
                    line = r.begin.line;
                    column = r.begin.column;
                }
            }
            throw new RecognitionException(problem.getMessage(), null, line, column);
        }
        CompilationUnit unit = (CompilationUnit) result.getResult().get();
        Set codeLines = new HashSet();
        if (unit.getTokenRange().isPresent()) {
            for (JavaToken t = unit.getTokenRange().get().getBegin(); t != null;
                 t = t.getNextToken().orElse(null)) {
                if (t.getKind() != 0 && t.getRange().isPresent()) { // kind 0 is the end of file
                    tokens.add(t);
                    if (!t.getCategory().isWhitespaceOrComment()) {
                        codeLines.add(new Integer(t.getRange().get().begin.line));
                    }
                }
            }
        }
        lineCount = countLines(text.toString());
        ncLineCount = codeLines.size();
    }

    /** Parses a source with the Java 1.4 grammar, keeping its tokens */
    static ParseResult parse(String source) {
        ParserConfiguration config = new ParserConfiguration();
        config.setLanguageLevel(ParserConfiguration.LanguageLevel.JAVA_1_4);
        config.setStoreTokens(true);
        return new JavaParser(config).parse(source);
    }

    /** A last line without a line break counts as a line too */
    private static int countLines(String s) {
        int lines = 0;
        for (int i = 0; i < s.length(); i++) {
            char c = s.charAt(i);
            if (c == '\n' || c == '\r' && (i + 1 == s.length() || s.charAt(i + 1) != '\n')) {
                lines++;
            }
        }
        if (s.length() > 0 && s.charAt(s.length() - 1) != '\n' && s.charAt(s.length() - 1) != '\r') {
            lines++;
        }
        return lines;
    }

    /**
     * Tokens are made here rather than in the constructor, so they are of the class that
     * setTokenObjectClass names.
     */
    public Token nextToken() throws TokenStreamException {
        if (next >= tokens.size()) {
            return makeToken(Token.EOF_TYPE);
        }
        JavaToken t = (JavaToken) tokens.get(next++);
        Range r = t.getRange().get();
        int type = CODE;
        if (t.getCategory().isWhitespace()) {
            type = TokenTypes.WS;
        } else if (t.getCategory().isComment()) {
            type = t.getText().startsWith("//") ? TokenTypes.SL_COMMENT : TokenTypes.ML_COMMENT;
        }
        Token token = makeToken(type);
        token.setText(t.getText());
        token.setLine(r.begin.line);
        token.setColumn(r.begin.column);
        return token;
    }

    public int getLineCount() {
        return lineCount;
    }

    public int getNCLineCount() {
        return ncLineCount;
    }
}
