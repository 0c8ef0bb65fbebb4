package com.norralio.tools.clover;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.NoSuchElementException;
import java.util.StringTokenizer;

/**
 * A filter that selects certain context types for processing.  Context
 * types are selected at time of construction, and cannot be changed after.
 */
public class ContextFilter {
    /**
     * One bit per context type, so masks combine with | and &. ALL covers the low 16 bits,
     * including RESERVED, which has no keyword.
     */
    public static final int
        STATIC      = 0x00000001,
        INSTANCE    = 0x00000002,
        CONSTRUCTOR = 0x00000004,
        METHOD      = 0x00000008,
        SWITCH      = 0x00000010,
        WHILE       = 0x00000020,
        DO          = 0x00000040,
        FOR         = 0x00000080,
        IF          = 0x00000100,
        ELSE        = 0x00000200,
        TRY         = 0x00000400,
        CATCH       = 0x00000800,
        FINALLY     = 0x00001000,
        SYNC        = 0x00002000,
        ASSERT      = 0x00004000,
        RESERVED    = 0x00008000,
        ALL         = 0xffff;

      private static final List keywords;
      private static final HashMap keywordFlags = new HashMap();

    static {
        // Keys are lowercase and flagFor lowercases its argument, so keyword lookup ignores case.
        keywordFlags.put("static", new Integer(STATIC));
        keywordFlags.put("instance", new Integer(INSTANCE));
        keywordFlags.put("constructor", new Integer(CONSTRUCTOR));
        keywordFlags.put("method", new Integer(METHOD));
        keywordFlags.put("switch", new Integer(SWITCH));
        keywordFlags.put("while", new Integer(WHILE));
        keywordFlags.put("do", new Integer(DO));
        keywordFlags.put("for", new Integer(FOR));
        keywordFlags.put("if", new Integer(IF));
        keywordFlags.put("else", new Integer(ELSE));
        keywordFlags.put("try", new Integer(TRY));
        keywordFlags.put("catch", new Integer(CATCH));
        keywordFlags.put("finally", new Integer(FINALLY));
        keywordFlags.put("sync", new Integer(SYNC));
        keywordFlags.put("assert", new Integer(ASSERT));
        // getKeywords returns the keys in alphabetical order, and the list cannot be modified.
        List keys = new ArrayList(keywordFlags.keySet());
        Collections.sort(keys);
        keywords = Collections.unmodifiableList(keys);
    }

    /** Returns a sorted list of the supported contextpoint types */
    public static List getKeywords() {
        return keywords;
    }

    /** Returns the flag corresponding to the given keyword, or 0 if not found  */
    public static int flagFor(String keyword) {
        // An unknown keyword gives 0, which leaves a mask unchanged when cleared. A null keyword
        // throws NullPointerException.
        Integer i = (Integer) keywordFlags.get(keyword.toLowerCase());
        return (i != null) ? i.intValue() : 0;
    }

      
    /**
     * Shared default filter that excludes no context type.
     */
    public static final ContextFilter
        DEFAULT = new ContextFilter(ALL);

    private int mask = ALL;


    /**
     * The mask is stored as given, including any bits above ALL.
     */
    public ContextFilter(int mask) {
        this.mask = mask;
    }


    /** 
     * Creates a filter that excludes the context types named in the given
     * space- or comma-separated list of keywords.
     */
    public ContextFilter(String keywordList) {
        mask = ALL;
        try {
            if (keywordList != null) {
                // Spaces and commas separate keywords, and empty tokens are skipped. Example: "if,
                // else" gives 0xffff & ~0x100 & ~0x200 = 0xfcff. A null list keeps ALL.
                StringTokenizer st = new StringTokenizer(keywordList, " ,");
                while (st.hasMoreTokens()) {
                    mask &= ~flagFor(st.nextToken());
                }
            }
        }
        catch (NoSuchElementException e) {
            mask = ALL;
        }
    }

    public int getMask() {
        return mask;
    }

}
