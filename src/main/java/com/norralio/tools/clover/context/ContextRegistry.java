package com.norralio.tools.clover.context;

import com.norralio.tools.clover.Assertions;
import com.norralio.tools.clover.CloverException;
import com.norralio.tools.clover.ConsoleLog;

import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.LineNumberReader;
import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.BitSet;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.NoSuchElementException;
import java.util.StringTokenizer;

import org.apache.oro.text.regex.MalformedPatternException;
import org.apache.oro.text.regex.PatternCompiler;
import org.apache.oro.text.regex.Perl5Compiler;

public class ContextRegistry {

    private static final ConsoleLog log = ConsoleLog.getInstance();

    /** Shared compiler; only used from the synchronized compilePattern. */
    private static final PatternCompiler regexCompiler = new Perl5Compiler();

    /** Mapping from method context ID to ContextEntry */
    private Map<String, ContextEntry> methodContexts = new HashMap<>();

    /** Mapping from statement context ID to ContextEntry */
    private Map<String, ContextEntry> statementContexts = new HashMap<>();

    /** Next index to use for storing a context */
    private int nextIndex = 0;

    public ContextRegistry() {
        registerDefaults();
    }

    /** 
     * Registers default contexts
     */
    private void registerDefaults() {
        try {
            addMethodContext("property", "(.* )?public .*(get|set|is)[A-Z0-9].*");
            addMethodContext("private", "(.* )?private .*");
        } catch (CloverException e) {
            Assertions.assertTrue(false, "Failed to add pre-defined method context: " + e.getMessage());
        }
    }

    /**
     * Adds a method context with the given ID and regexp
     * 
     * @param id the context ID. Allowed idenitifier characters same as java
     * @param regexp the method context regexp
     * @throws CloverException if invalid ID, dupe ID or context regexp not syntactically valid
     */
    public void addMethodContext(String id, String regexp) throws CloverException {
        if (putMethodContext(new ContextEntry(ContextEntry.TYPE_METHOD, nextIndex, id, regexp))) {
            nextIndex++;
        } 
    }

    /**
     * Adds a statement context with the given ID and regexp
     * 
     * @param id the context ID. Only java identifier characters allowed
     * @param regexp the statement context regexp
     * @throws CloverException if invalid ID, dupe ID or context regexp not valid
     */
    public void addStatementContext(String id, String regexp) throws CloverException {
        if (putStatementContext(new ContextEntry(ContextEntry.TYPE_STATEMENT, nextIndex, id, regexp))) {
            nextIndex++;
        } 
    }

    /**
     * Adds a method context with the given ID, regexp and index, and overwrites any existing contexts with the
     * same id.
     * 
     * @param context the context to add
     * @return true if added correctly, false if this id has previously been added and this entry represents an
     * unchanged version of the previous entry
     * @throws CloverException if the context is not valid
     */
    private boolean putMethodContext(ContextEntry context) throws CloverException {
        validate(context);
        ContextEntry previousEntry = methodContexts.get(context.getId());
        if (previousEntry != null && previousEntry.isEquivalent(context)) {
            return false;
        }
        if (statementContexts.get(context.getId()) != null) {
            statementContexts.remove(context.getId());
        }
        methodContexts.put(context.getId(), context);
        return true;
    }

    /**
     * Adds a statement context with the given ID, regexp and index, and overwrites any existing contexts with the
     * same id.
     * 
     * @param context the context to add
     * @return true if added correctly, false if this id has previously been added and this entry represents an
     * unchanged version of the previous entry
     * @throws CloverException if the context is not valid
     */
    private boolean putStatementContext(ContextEntry context) throws CloverException {
        validate(context);
        ContextEntry previousEntry = statementContexts.get(context.getId());
        if (previousEntry != null && previousEntry.isEquivalent(context)) {
            return false;
        }
        if (methodContexts.get(context.getId()) != null) {
            methodContexts.remove(context.getId());
        }
        statementContexts.put(context.getId(), context);
        return true;
    }

    /**
     * Validates the given context
     * @throws CloverException if the context is not valid
     */
    private void validate(ContextEntry context) throws CloverException {
        if (!isJavaIdentifier(context.getId())) {
            throw new CloverException("Invalid context name '" + context.getId() + 
                                             "'. Context ids must be valid java identifiers." );
        }
        if (!isAvailableName(context.getId())) {
            throw new CloverException("Duplicate context name '" + context.getId() + "'");
        }
        try {
            compilePattern(context);
        } catch (MalformedPatternException e) {
            throw new CloverException("Invalid context regexp '" + context.getRegexp() + "' : " + e.getMessage());
        }
    }

    /**
     * @return unmodifiable list of all Ids with method contexts in this registry
     */
    public List<String> getMethodIds() {
        return Collections.unmodifiableList(new ArrayList<>(methodContexts.keySet()));
    }

    /**
     * Returns the method context with the given id, or null if no such context is registered.
     * 
     * NOTE: for full resolution semantics, use findMethodContext()
     * 
     * @see #findMethodContext(String)
     */
    public ContextEntry getMethodContext(String id) {
        return methodContexts.get(id);
    }

    /**
     * Returns the method context for the given id, taking method/statement resolution semantics
     * into account.
     * 
     * This means:
     * - Return method context with the given id, if any
     * - Return statement context with the given id, if any
     * - return null
     * 
     */
    public ContextEntry findMethodContext(String id) {
        ContextEntry context = methodContexts.get(id);
        if (context == null) {
            context = statementContexts.get(id);
        }
        return context;
    }

    /**
     * @return unmodifiable list of all Ids with statement contexts in this registry
     */
    public List<String> getStatementIds() {
        return Collections.unmodifiableList(new ArrayList<>(statementContexts.keySet()));
    }

    /**
     * Returns the statement context with the given id, or null if no such context is registered.
     * 
     * NOTE: for full method/statement resolution semantics, use findMethodContext()
     * 
     * @see #findMethodContext(String)
     */
    public ContextEntry getStatementContext(String id) {
        return statementContexts.get(id);
    }

    /**
     * Returns true if the given context name is available.
     */
    public boolean isAvailableName(String id) {
        if (ContextFlags.isKeyword(id)) {
            return false;
        }
        return isJavaIdentifier(id);
    }

    /**
     * Returns true if the given string only contains java identifier characters
     */
    public static boolean isJavaIdentifier(String str) {
        for (int i = 0; i < str.length(); i++) {
            if (!Character.isJavaIdentifierPart(str.charAt(i))) {
                return false;
            }
        }
        return true;
    }

    /** 
     * Returns a BitSet representing all indices of defined contexts
     */
    public BitSet getAllIndices() {
        BitSet indices = new BitSet();
        for (Iterator<String> i = methodContexts.keySet().iterator(); i.hasNext();) {
            indices.set(methodContexts.get(i.next()).getIndex());
        }
        for (Iterator<String> i = statementContexts.keySet().iterator(); i.hasNext();) {
            indices.set(statementContexts.get(i.next()).getIndex());
        }
        return indices;
    }

    /**
     * Returns a BitSet with a 1 representing the index of each defined context,
     * except those given in the commandLine ContextFilter parameter
     */
    public BitSet getIndicesExcluding(String commandLineContext) {
        BitSet indices = getAllIndices();
        try {
            if (commandLineContext != null) {
                StringTokenizer st = new StringTokenizer(commandLineContext, " ,");
                while (st.hasMoreTokens()) {
                    int index = getIndex(st.nextToken());
                    if (index >= 0) {
                        indices.clear(index);
                    }
                }
            }
        } catch (NoSuchElementException e) {
            // ignore;             
        }
        return indices;
    }



    /**
     * Compiles the pattern for the given context, and stores it within the context.
     * 
     * NOTE: This is synchronized so we'll have to do a short block at worst.
     */
    private synchronized static void compilePattern(ContextEntry context) throws MalformedPatternException {
        context.setPattern(regexCompiler.compile(context.getRegexp()));
    }

    /**
     * Returns the context index for the named method or statement context.
     * 
     * @return the context index for the named context, or -1 if not found
     */
    public int getIndex(String id) {
        ContextEntry context = methodContexts.get(id);
        if (context != null) {
            return context.getIndex();
        }
        context = statementContexts.get(id);
        if (context != null) {
            return context.getIndex();
        }
        return -1;
    }

    /**
     * Given the coverage db file, generates the associated context file 
     */
    private File getContextFile(File coverageDb) {
        File dir = coverageDb.getAbsoluteFile().getParentFile();
        if (dir != null) {
            String name = coverageDb.getName();
            return new File(dir, name + ".ctx");
        } else {
            Assertions.assertTrue(false, "unable to resolve parent dir of db");
            return null;
        }
    }

    /**
     * Loads all contexts for the given coverage database from the context file next to it
     */
    public void loadFrom(File coverageDb) throws IOException {
        File file = getContextFile(coverageDb);
        if (file.exists()) {
            LineNumberReader reader = new LineNumberReader(new FileReader(file));
            try {
                String line = reader.readLine();
                while (line != null) {
                    if (line.startsWith("M:")) {
                        // it's a method context entry
                        ContextEntry context = ContextEntry.fromString(line);
                        if (context != null) {
                            if (context.getIndex() >= nextIndex) {
                                nextIndex = context.getIndex() + 1;
                            }
                            try {
                                putMethodContext(context);
                            } catch (CloverException e) {
                                log.warn("Failed to load stored context '" + context.getId() + "': " + e.getMessage());
                            }
                        }
                    } else if (line.startsWith("S:")) {
                        // it's a statement context entry
                        ContextEntry context = ContextEntry.fromString(line);
                        if (context != null) {
                            if (context.getIndex() >= nextIndex) {
                                nextIndex = context.getIndex() + 1;
                            }
                            try {
                                putStatementContext(context);
                            } catch (CloverException e) {
                                log.warn("Failed to load stored context '" + context.getId() + "': " + e.getMessage());
                            }
                        }
                    }
                    line = reader.readLine();
                }
            } finally {
                reader.close();
            }
        }
    }

    /**
     * Saves all contexts for the given coverage database to the context file next to it
     */
    public void saveTo(File coverageDb) throws IOException {
        File file = getContextFile(coverageDb);
        PrintWriter writer = new PrintWriter(new FileWriter(file));
        writer.println("# Registered user contexts for " + coverageDb.getAbsolutePath());
        writer.println("# This file is managed by Clover. DO NOT EDIT THIS FILE");
        for (Iterator<String> i = methodContexts.keySet().iterator(); i.hasNext();) {
            ContextEntry context = methodContexts.get(i.next());
            writer.println("M:" + context);
        }
        for (Iterator<String> i = statementContexts.keySet().iterator(); i.hasNext();) {
            ContextEntry context = statementContexts.get(i.next());
            writer.println("S:" + context);
        }
        writer.close();
        // PrintWriter keeps write errors to itself; a file cut short must not pass as saved.
        if (writer.checkError()) {
            throw new IOException("Failed to write context file " + file);
        }
    }

}
