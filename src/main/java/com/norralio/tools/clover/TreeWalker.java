/*
 * Drains the DirectiveInstrumenter's token stream first, keying each token by line and column and
 * noting where flush directives fell. It then rebuilds the text from the processed tokens with
 * their hidden whitespace and comments, and parses that text again. The walk over the parse tree
 * finds the token for any node through that key, so the added text lands on the tokens the
 * DirectiveInstrumenter handed out. Class index, class name and recorder expression are shared
 * state, saved and restored around each nested type, and the database indexes returned by sink go
 * straight into the generated array subscripts.
 */
package com.norralio.tools.clover;

import antlr.RecognitionException;
import antlr.Token;
import antlr.TokenStreamException;

import com.github.javaparser.JavaToken;
import com.github.javaparser.ParseResult;
import com.github.javaparser.Position;
import com.github.javaparser.ast.CompilationUnit;
import com.github.javaparser.ast.Node;
import com.github.javaparser.ast.NodeList;
import com.github.javaparser.ast.body.BodyDeclaration;
import com.github.javaparser.ast.body.ClassOrInterfaceDeclaration;
import com.github.javaparser.ast.body.ConstructorDeclaration;
import com.github.javaparser.ast.body.InitializerDeclaration;
import com.github.javaparser.ast.body.MethodDeclaration;
import com.github.javaparser.ast.expr.AssignExpr;
import com.github.javaparser.ast.expr.BooleanLiteralExpr;
import com.github.javaparser.ast.expr.ConditionalExpr;
import com.github.javaparser.ast.expr.EnclosedExpr;
import com.github.javaparser.ast.expr.Expression;
import com.github.javaparser.ast.stmt.AssertStmt;
import com.github.javaparser.ast.stmt.BlockStmt;
import com.github.javaparser.ast.stmt.BreakStmt;
import com.github.javaparser.ast.stmt.CatchClause;
import com.github.javaparser.ast.stmt.ContinueStmt;
import com.github.javaparser.ast.stmt.DoStmt;
import com.github.javaparser.ast.stmt.EmptyStmt;
import com.github.javaparser.ast.stmt.ExplicitConstructorInvocationStmt;
import com.github.javaparser.ast.stmt.ForStmt;
import com.github.javaparser.ast.stmt.IfStmt;
import com.github.javaparser.ast.stmt.LabeledStmt;
import com.github.javaparser.ast.stmt.LocalClassDeclarationStmt;
import com.github.javaparser.ast.stmt.ReturnStmt;
import com.github.javaparser.ast.stmt.Statement;
import com.github.javaparser.ast.stmt.SwitchEntry;
import com.github.javaparser.ast.stmt.SwitchStmt;
import com.github.javaparser.ast.stmt.SynchronizedStmt;
import com.github.javaparser.ast.stmt.ThrowStmt;
import com.github.javaparser.ast.stmt.TryStmt;
import com.github.javaparser.ast.stmt.WhileStmt;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * Instruments one source file. It reads every token through the DirectiveInstrumenter, parses
 * the file, registers each class, method, statement and condition in the coverage database and
 * adds to the tokens the code that counts them at run time: a recorder in each top-level class
 * (or in a holder class inside it, for USECLASS), a count at each method entry and before each
 * statement, and a true and a false count around each condition.
 */
public class TreeWalker {
    /**
     * Names of the generated recorder field and of the holder class that wraps it when a holder is
     * used; both are written into the instrumented source.
     */
    private static final String RECORDER_FIELD = "__CLR";
    private static final String HOLDER_CLASS = "__CLR_H";

    private final int fileId;
    private final DirectiveInstrumenter di;
    private final CoverageDb sink;
    private final CoverageOptions options;

    /** Code tokens by the "line:column" where they start */
    private final Map tokens = new HashMap();
    /** Positions of the tokens that a ///CLOVER:FLUSH directive follows */
    private final List flushes = new ArrayList();

    private String packageName = "";
    /** Expression naming the recorder of the current top-level class; null in an interface */
    private String recorder;
    /**
     * Index that sink returned for the class being walked; every method, statement and conditional
     * is registered against it.
     */
    private int classIndex;
    /** Name of the class being walked, with the names of the classes around it */
    private String className;

    public TreeWalker(int fileId, DirectiveInstrumenter di, CoverageDb sink, CoverageOptions options) {
        this.fileId = fileId;
        this.di = di;
        this.sink = sink;
        this.options = options;
    }

    /**
     * Consumes the whole token stream before any parsing, so the token map is complete when the
     * tree walk looks tokens up.
     */
    public void walk() throws RecognitionException, TokenStreamException {
        for (Token t = di.nextToken(); t.getType() != Token.EOF_TYPE; t = di.nextToken()) {
            tokens.put(t.getLine() + ":" + t.getColumn(), t);
            // A flush request is tied to the next token read and then cleared, so each directive
            // is recorded once, at the position of the token after it.
            if (di.flushRequested) {
                flushes.add(new Position(t.getLine(), t.getColumn()));
                di.flushRequested = false;
            }
            // Marks on the DirectiveInstrumenter that a class or interface keyword has been read.
            if ("class".equals(t.getText()) || "interface".equals(t.getText())) {
                di.classStarted = true;
            }
        }
        // Rebuilds the source from the initial hidden tokens, then each processed token followed
        // by its hidden chain; tokenOf works only if this text puts each token at the line and
        // column it was keyed under.
        StringBuffer source = new StringBuffer();
        appendHidden(source, di.getInitialHiddenToken());
        for (Iterator it = di.processedNodes.iterator(); it.hasNext();) {
            InstrumentedToken t = (InstrumentedToken) it.next();
            if (t.getText() != null) {
                source.append(t.getText());
            }
            appendHidden(source, t.getHiddenAfter());
        }
        // A parse failure here is raised as a RecognitionException carrying the first problem's
        // text and no position.
        ParseResult result = SourceLexer.parse(source.toString());
        if (!result.isSuccessful()) {
            throw new RecognitionException(result.getProblems().get(0).toString());
        }
        CompilationUnit unit = (CompilationUnit) result.getResult().get();
        if (unit.getPackageDeclaration().isPresent()) {
            packageName = unit.getPackageDeclaration().get().getNameAsString();
        }
        // Only class and interface declarations are walked; other top-level type kinds are passed
        // over.
        for (int i = 0; i < unit.getTypes().size(); i++) {
            if (unit.getType(i) instanceof ClassOrInterfaceDeclaration) {
                walkType((ClassOrInterfaceDeclaration) unit.getType(i), null);
            }
        }
    }

    /**
     * Follows the hidden-after links from t until null, appending each text; a null start appends
     * nothing.
     */
    private void appendHidden(StringBuffer source, antlr.CommonHiddenStreamToken t) {
        for (; t != null; t = t.getHiddenAfter()) {
            source.append(t.getText());
        }
    }

    private InstrumentedToken first(Node n) {
        return tokenOf(n.getTokenRange().get().getBegin());
    }

    private InstrumentedToken last(Node n) {
        return tokenOf(n.getTokenRange().get().getEnd());
    }

    /**
     * Looks up the lexer token that starts at the parser token's begin position; the result is
     * null if no token was keyed there.
     */
    private InstrumentedToken tokenOf(JavaToken t) {
        Position p = t.getRange().get().begin;
        return (InstrumentedToken) tokens.get(p.line + ":" + p.column);
    }

    private static Position begin(Node n) {
        return n.getRange().get().begin;
    }

    private static Position end(Node n) {
        return n.getRange().get().end;
    }

    /**
     * Nested and local types register as separate classes named like Outer.Inner, but only a
     * top-level type sets the recorder; nested ones keep using the one their top-level class
     * declared.
     */
    private void walkType(ClassOrInterfaceDeclaration type, String outer) {
        String name = outer == null ? type.getNameAsString() : outer + "." + type.getNameAsString();
        // Saved here and restored after the members are walked, so the enclosing class resumes
        // with its own index, name and recorder.
        int savedClass = classIndex;
        String savedName = className;
        String savedRecorder = recorder;
        className = name;
        // Every type is registered, interfaces included; the second argument is always 0 in this
        // class.
        classIndex = sink.addClass(fileId, 0, packageName, name, type.isInterface(), begin(type).line);
        if (outer == null) {
            // A top-level interface gets no recorder, so nothing inside it, nested classes
            // included, is counted or flushed.
            recorder = type.isInterface() ? null : declareRecorder(type);
        }
        walkMembers(type.getMembers());
        classIndex = savedClass;
        className = savedName;
        recorder = savedRecorder;
    }

    /** Declares the recorder after the opening brace of a top-level class */
    private String declareRecorder(ClassOrInterfaceDeclaration type) {
        // Writes the database file name as comma-separated character codes for a char array
        // literal, so no character needs escaping in the generated code; the name "ab" becomes
        // "97,98".
        StringBuffer path = new StringBuffer();
        String fileName = sink.getFileName();
        for (int i = 0; i < fileName.length(); i++) {
            path.append(i > 0 ? "," : "").append((int) fileName.charAt(i));
        }
        // The optional third argument, the flush interval, is added only when interval flushing is
        // on.
        String init = "com.norralio.tools.clover.CoverageDatabase.getRecorder(new char[]{" + path + "},"
                + sink.getStartTime() + "L" + (options.intervalFlush ? "," + options.flushInterval : "") + ")";
        String field = "public static final com.norralio.tools.clover.CoverageRecorder ";
        // Steps token by token from the start of the declaration to the first "{", which is taken
        // as the opening brace of the class body.
        JavaToken open = type.getTokenRange().get().getBegin();
        while (!"{".equals(open.getText())) {
            open = open.getNextToken().get();
        }
        // The holder form is used when either the directive instrumenter or the options ask for
        // it; the returned expression then reaches the field through the holder, as in
        // Foo.__CLR_H.R.
        if (di.useClassHolder || options.useClass) {
            tokenOf(open).appendRight("public static class " + HOLDER_CLASS + "{" + field + "R=" + init + ";}", true);
            return type.getNameAsString() + "." + HOLDER_CLASS + ".R";
        }
        // The append is forced, so the field is declared even when the brace token is disabled;
        // the returned expression Foo.__CLR is qualified so that nested and anonymous classes can
        // use it too.
        tokenOf(open).appendRight(field + RECORDER_FIELD + "=" + init + ";", true);
        return type.getNameAsString() + "." + RECORDER_FIELD;
    }

    private void walkMembers(NodeList members) {
        for (int i = 0; i < members.size(); i++) {
            walkMember(members.get(i));
        }
    }

    /**
     * Anonymous class members arrive here too, from walkExpression, and are registered against the
     * class currently being walked.
     */
    private void walkMember(Node member) {
        if (member instanceof ClassOrInterfaceDeclaration) {
            walkType((ClassOrInterfaceDeclaration) member, className);
        } else if (member instanceof MethodDeclaration) {
            MethodDeclaration m = (MethodDeclaration) member;
            // A method without a body, such as an abstract or interface method, is neither
            // registered nor walked.
            if (m.getBody().isPresent()) {
                walkBody(m, m.getBody().get(), ContextFilter.METHOD);
            }
        } else if (member instanceof ConstructorDeclaration) {
            walkBody(member, ((ConstructorDeclaration) member).getBody(), ContextFilter.CONSTRUCTOR);
        } else if (member instanceof InitializerDeclaration) {
            InitializerDeclaration init = (InitializerDeclaration) member;
            // An initializer block is walked like a statement, with a context of STATIC or
            // INSTANCE and no entry count.
            walkStatement(init.getBody(), init.isStatic() ? ContextFilter.STATIC : ContextFilter.INSTANCE, false);
        } else {
            // field initializers: only the classes declared in them are instrumented
            walkExpression(member, 0, false);
        }
    }

    /** Counts the entry of a method or constructor, then walks its statements */
    private void walkBody(Node decl, BlockStmt body, int context) {
        // By default the entry count goes right after the body's opening brace.
        InstrumentedToken entry = first(body);
        NodeList stmts = body.getStatements();
        int from = 0;
        if (stmts.size() > 0 && stmts.get(0) instanceof ExplicitConstructorInvocationStmt) {
            // this(..) or super(..) must stay the first statement
            walkExpression(stmts.get(0), context, true);
            // With this(..) or super(..) first, the count goes after that call's last token
            // instead, so in "{ super(x); f(); }" it follows the semicolon of super(x).
            entry = last(stmts.get(0));
            from = 1;
        }
        // The method is registered only when its count can be written: a recorder exists, method
        // counting is on and the entry token is enabled; the database index becomes the array
        // subscript.
        if (recorder != null && options.methodsEnabled && entry.isEnabled()) {
            int index = sink.addMethod(fileId, classIndex, context, begin(decl).line);
            entry.appendRight(recorder + ".methodHits[" + index + "]++;"
                    + (options.intervalFlush ? recorder + ".maybeFlush();" : ""));
        }
        // Starting at from skips the explicit constructor call, so it is never counted as a
        // statement.
        walkStatements(stmts, from, context, body);
    }

    /**
     * Walks the statements of a block or a switch case, and puts a flush where a ///CLOVER:FLUSH
     * directive stands between them.
     */
    private void walkStatements(NodeList stmts, int from, int context, BlockStmt block) {
        for (int i = from; i < stmts.size(); i++) {
            // The gap searched for a directive starts at the end of the previous statement, or at
            // the block's start for the first one; in a switch case, where block is null, no gap
            // is checked before the first statement.
            Position after = i > 0 ? end(stmts.get(i - 1)) : block != null ? begin(block) : null;
            if (after != null && takeFlush(after, begin(stmts.get(i)))) {
                first(stmts.get(i)).appendLeft(recorder + ".flush();", true);
            }
            walkStatement((Statement) stmts.get(i), context, false);
        }
        // A directive after the last statement, or anywhere in an empty block, yields a flush
        // before the closing brace.
        if (block != null && takeFlush(stmts.size() > 0 ? end(stmts.get(stmts.size() - 1)) : begin(block), end(block))) {
            Node lastStmt = stmts.size() > 0 ? stmts.get(stmts.size() - 1) : null;
            if (lastStmt instanceof ReturnStmt || lastStmt instanceof ThrowStmt
                    || lastStmt instanceof BreakStmt || lastStmt instanceof ContinueStmt) {
                // nothing may follow a jump, so the flush goes before it
                first(lastStmt).appendLeft(recorder + ".flush();", true);
            } else {
                last(block).appendLeft(recorder + ".flush();", true);
            }
        }
    }

    /** Removes a flush directive that stands at or after from and before to; true if one did */
    private boolean takeFlush(Position from, Position to) {
        // With no recorder no flush can be written, and the directive is left in the list.
        if (recorder == null) {
            return false;
        }
        for (int i = 0; i < flushes.size(); i++) {
            Position p = (Position) flushes.get(i);
            // The range is half-open: a directive at from is taken and one at to is not; only the
            // first match is removed, so one directive gives at most one flush.
            if (p.compareTo(from) >= 0 && p.compareTo(to) < 0) {
                flushes.remove(i);
                return true;
            }
        }
        return false;
    }

    /**
     * Counts a statement and walks what it holds. A statement that is the body of an if, else
     * or loop is wrapped in braces together with its count.
     */
    private void walkStatement(Statement s, int context, boolean body) {
        // A block itself is not counted; its statements are, with its braces as the range searched
        // for flush directives.
        if (s instanceof BlockStmt) {
            walkStatements(((BlockStmt) s).getStatements(), 0, context, (BlockStmt) s);
            return;
        }
        if (s instanceof EmptyStmt) {
            return;
        }
        // A local class is registered under the current class's name and keeps the current
        // recorder.
        if (s instanceof LocalClassDeclarationStmt) {
            walkType(((LocalClassDeclarationStmt) s).getClassDeclaration(), className);
            return;
        }
        // The ASSERT bit is added on top of whatever context the enclosing code passed.
        if (s instanceof AssertStmt) {
            context |= ContextFilter.ASSERT;
        }
        InstrumentedToken start = first(s);
        // Nothing is registered for a statement whose first token is disabled, so the database
        // holds only statements whose counts are written.
        boolean counted = recorder != null && options.stmtsEnabled && start.isEnabled();
        if (counted) {
            int index = sink.addStatement(fileId, classIndex, context, begin(s).column, begin(s).line);
            // With body set, "if (x) f();" becomes "if (x) {R.stmtHits[i]++;f();}" where R is the
            // recorder, so the count runs only when the body does.
            start.appendLeft((body ? "{" : "") + recorder + ".stmtHits[" + index + "]++;");
        }
        // For a labeled statement the count goes before the label, since first(s) is the label's
        // token, and the statement under all its labels is walked.
        Statement labeled = s;
        while (labeled instanceof LabeledStmt) {
            // the label must stay right before its statement
            labeled = ((LabeledStmt) labeled).getStatement();
        }
        walkParts(labeled, context);
        // The closing brace is forced so that it matches the opening brace added above, even if
        // the last token is disabled.
        if (counted && body) {
            last(s).appendRight("}", true);
        }
    }

    private void walkParts(Statement s, int context) {
        // The condition and the body carry the kind of construct as an extra context bit, and an
        // else branch carries ELSE instead of IF.
        if (s instanceof IfStmt) {
            IfStmt stmt = (IfStmt) s;
            walkCondition(stmt.getCondition(), context | ContextFilter.IF);
            walkStatement(stmt.getThenStmt(), context | ContextFilter.IF, true);
            if (stmt.getElseStmt().isPresent()) {
                walkStatement(stmt.getElseStmt().get(), context | ContextFilter.ELSE, true);
            }
        } else if (s instanceof WhileStmt) {
            WhileStmt stmt = (WhileStmt) s;
            walkCondition(stmt.getCondition(), context | ContextFilter.WHILE);
            walkStatement(stmt.getBody(), context | ContextFilter.WHILE, true);
        } else if (s instanceof DoStmt) {
            // The body is walked before the condition, matching their order in the source.
            DoStmt stmt = (DoStmt) s;
            walkStatement(stmt.getBody(), context | ContextFilter.DO, true);
            walkCondition(stmt.getCondition(), context | ContextFilter.DO);
        } else if (s instanceof ForStmt) {
            // Initialization and update expressions are not registered as statements or
            // conditions; they are only searched for ternaries and anonymous classes.
            ForStmt stmt = (ForStmt) s;
            for (int i = 0; i < stmt.getInitialization().size(); i++) {
                walkExpression(stmt.getInitialization().get(i), context, true);
            }
            if (stmt.getCompare().isPresent()) {
                walkCondition(stmt.getCompare().get(), context | ContextFilter.FOR);
            }
            for (int i = 0; i < stmt.getUpdate().size(); i++) {
                walkExpression(stmt.getUpdate().get(i), context, true);
            }
            walkStatement(stmt.getBody(), context | ContextFilter.FOR, true);
        } else if (s instanceof SwitchStmt) {
            SwitchStmt stmt = (SwitchStmt) s;
            walkExpression(stmt.getSelector(), context, true);
            for (int i = 0; i < stmt.getEntries().size(); i++) {
                SwitchEntry entry = stmt.getEntry(i);
                // Each case's statements are walked with no block, so a directive before a case's
                // first statement is not matched there.
                walkStatements(entry.getStatements(), 0, context | ContextFilter.SWITCH, null);
            }
        } else if (s instanceof TryStmt) {
            TryStmt stmt = (TryStmt) s;
            // Try, catch and finally bodies already have braces, so they are walked with body
            // false.
            walkStatement(stmt.getTryBlock(), context | ContextFilter.TRY, false);
            for (int i = 0; i < stmt.getCatchClauses().size(); i++) {
                CatchClause clause = stmt.getCatchClauses().get(i);
                walkStatement(clause.getBody(), context | ContextFilter.CATCH, false);
            }
            if (stmt.getFinallyBlock().isPresent()) {
                walkStatement(stmt.getFinallyBlock().get(), context | ContextFilter.FINALLY, false);
            }
        } else if (s instanceof SynchronizedStmt) {
            SynchronizedStmt stmt = (SynchronizedStmt) s;
            walkExpression(stmt.getExpression(), context, true);
            walkStatement(stmt.getBody(), context | ContextFilter.SYNC, false);
        } else if (s instanceof BlockStmt) {
            walkStatement(s, context, false);
        } else {
            // Expression statements, returns, throws and the rest are only searched for ternaries
            // and anonymous classes.
            walkExpression(s, context, true);
        }
    }

    /**
     * Registers a condition and counts its true and false outcomes. A literal true or false, and
     * a condition that assigns, are registered but left alone: wrapped, the first would change
     * what the compiler finds reachable and the second what it finds definitely assigned.
     */
    private void walkCondition(Expression cond, int context) {
        Expression inner = cond;
        while (inner instanceof EnclosedExpr) {
            inner = ((EnclosedExpr) inner).getInner();
        }
        // Parentheses are stripped before the literal check, so "((true))" counts as literal; an
        // assignment anywhere in the condition also counts.
        boolean literal = inner instanceof BooleanLiteralExpr || !cond.findAll(AssignExpr.class).isEmpty();
        InstrumentedToken start = first(cond);
        int index = -1;
        if (recorder != null && options.condsEnabled && start.isEnabled()) {
            // The last argument records whether the condition is wrapped; an index of -1 means it
            // was not registered, and then nothing is added.
            index = sink.addConditional(fileId, classIndex, context, begin(cond).line, begin(cond).column, !literal);
        }
        if (index >= 0 && !literal) {
            start.appendLeft("(((");
        }
        walkExpression(cond, context, true);
        if (index >= 0 && !literal) {
            // The wrap reads "(((c) && (++T[i] != 0 | true)) || (++F[i] == 0 & false))". When c is
            // true, the && side bumps T[i] and is true, so || stops; when c is false, && stops,
            // and the right side bumps F[i] and is false. The non-short-circuit | and & fix each
            // side's value while still doing the increment, and this closing part is forced so
            // that it matches the "(((" added above.
            last(cond).appendRight(") && (++" + recorder + ".condTrueHits[" + index + "] != 0 | true)) || (++"
                    + recorder + ".condFalseHits[" + index + "] == 0 & false))", true);
        }
    }

    /**
     * Looks through an expression for ternaries (only in code that runs in a method, constructor
     * or initializer) and for the members of anonymous classes.
     */
    private void walkExpression(Node n, int context, boolean inBody) {
        // Ternaries in field initializers are left alone, since inBody is false there; the
        // branches of a counted ternary are walked for nested ternaries.
        if (n instanceof ConditionalExpr && inBody) {
            ConditionalExpr c = (ConditionalExpr) n;
            walkCondition(c.getCondition(), context);
            walkExpression(c.getThenExpr(), context, true);
            walkExpression(c.getElseExpr(), context, true);
            return;
        }
        // Any other node is searched child by child, which reaches anonymous class bodies inside
        // calls and allocations.
        List children = n.getChildNodes();
        for (int i = 0; i < children.size(); i++) {
            Node child = (Node) children.get(i);
            if (child instanceof BodyDeclaration) {
                // a member of an anonymous class
                walkMember(child);
            } else {
                walkExpression(child, context, inBody);
            }
        }
    }
}
