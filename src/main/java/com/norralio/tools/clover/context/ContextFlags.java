package com.norralio.tools.clover.context;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.NoSuchElementException;
import java.util.StringTokenizer;

/**
 * represents an altered set of flags to apply to each context types.
 * Each flag has a name (keyword)
 */
public class ContextFlags {

	/**
	 * Each flag is one distinct bit. ALL is the union of all sixteen of them.
	 */
	public static final int STATIC =	0x00000001;
	public static final int INSTANCE =	0x00000002;
	public static final int CONSTRUCTOR=0x00000004;
	public static final int METHOD =	0x00000008;
    public static final int SWITCH =    0x00000010;    
	public static final int WHILE =		0x00000020;
	public static final int DO =		0x00000040;
	public static final int FOR =		0x00000080;
	public static final int IF =		0x00000100;
	public static final int ELSE =		0x00000200;
	public static final int TRY =		0x00000400;
	public static final int CATCH =		0x00000800;
	public static final int FINALLY =	0x00001000;
	public static final int SYNC =	    0x00002000;
	public static final int ASSERT =	0x00004000;
	public static final int DEPRECATED=	0x00008000;
	public static final int ALL =	    0x0000FFFF;

	/**
	 * Sorted alphabetically and read-only, so getKeywords can hand out the shared list.
	 */
	private static final List<String> KEYWORDS;
	private static final HashMap<String, Integer> KEYWORD_FLAGS = new HashMap<>();

  static {
    KEYWORD_FLAGS.put("static", new Integer(ContextFlags.STATIC));
    KEYWORD_FLAGS.put("instance", new Integer(ContextFlags.INSTANCE));
    KEYWORD_FLAGS.put("constructor", new Integer(ContextFlags.CONSTRUCTOR));
    KEYWORD_FLAGS.put("method", new Integer(ContextFlags.METHOD));
    KEYWORD_FLAGS.put("switch", new Integer(ContextFlags.SWITCH));
    KEYWORD_FLAGS.put("while", new Integer(ContextFlags.WHILE));
    KEYWORD_FLAGS.put("do", new Integer(ContextFlags.DO));
    KEYWORD_FLAGS.put("for", new Integer(ContextFlags.FOR));
    KEYWORD_FLAGS.put("if", new Integer(ContextFlags.IF));
    KEYWORD_FLAGS.put("else", new Integer(ContextFlags.ELSE));
    KEYWORD_FLAGS.put("try", new Integer(ContextFlags.TRY));
    KEYWORD_FLAGS.put("catch", new Integer(ContextFlags.CATCH));
    KEYWORD_FLAGS.put("finally", new Integer(ContextFlags.FINALLY));
    KEYWORD_FLAGS.put("sync", new Integer(ContextFlags.SYNC));
    KEYWORD_FLAGS.put("assert", new Integer(ContextFlags.ASSERT));
    KEYWORD_FLAGS.put("@deprecated", new Integer(ContextFlags.DEPRECATED));

    final ArrayList<String> list = new ArrayList<>(KEYWORD_FLAGS.keySet());
    Collections.sort(list);
    KEYWORDS = Collections.unmodifiableList(list);
  }

    /**
     * @return all supported context keywords
     */
    public static List<String> getKeywords() {
        return KEYWORDS;
    }

    /**
     * Matches a string keyword to a flag.
     *
     * @param keyword the string representation of the flag
     * @return the flag, if keyword was matched successfully. Returns 0 otherwise.
     */
    public static int getFlag(String keyword) {
        // Unknown keywords return 0, so clearing the result leaves flags unchanged.
        final Integer flagInt = KEYWORD_FLAGS.get(keyword);
        if (flagInt !=null) {
            return flagInt.intValue();
        }
        return 0;
    }

    /**
     * Determines whether keyword represents a valid context flag
     *
     * @param keyword the keyword in question
     * @return true if keyword represents a valid context flag, false otherwise
     */
  public static boolean isKeyword(String keyword) {
    return KEYWORD_FLAGS.get(keyword) != null;
  }

    /**
     * Set before any constructor body runs, so the String constructor clears bits from ALL.
     */
    private int flags = ContextFlags.ALL;

    /**
     * Filters nothing.
     */
    public static final ContextFlags DEFAULT = new ContextFlags(ContextFlags.ALL);

    public ContextFlags(int flags) {
        this.flags = flags;
    }

    /**
     * Parses the same way as computeFlags. A null string leaves every bit set.
     */
    public ContextFlags(String commandLineContext) {
        try {
            if (commandLineContext != null) {
                StringTokenizer st = new StringTokenizer(commandLineContext, " ,");
                while (st.hasMoreTokens()) {
                    flags &= ~getFlag(st.nextToken());
                }
            }
        } catch (NoSuchElementException e) {
            flags = ContextFlags.ALL;
            // no more elements? finish.
        }
    }

    /**
     * Computes and returns context flags based on the provided command-line context string.
     *
     * @param commandLineContext the command line context
     * @return the computed flags
     */
    public static int computeFlags(String commandLineContext) {
        // Starts with every bit set, and each known token clears its bit. For example, "if, else"
        // gives 0xFFFF & ~0x100 & ~0x200 = 0xFCFF, and a repeated token clears nothing more. Tokens
        // split on spaces or commas. Unknown tokens, such as registry context ids, clear nothing.
        int f = ContextFlags.ALL;
        try {
            if (commandLineContext != null) {
                StringTokenizer st = new StringTokenizer(commandLineContext, " ,");
                while (st.hasMoreTokens()) {
                    f &= ~getFlag(st.nextToken());
                }
            }
        } catch (NoSuchElementException e) {
            f = ContextFlags.ALL;
            // no more elements? finish.
        }
        return f;
    }

    public int getFlags() {
        return flags;
    }
}
