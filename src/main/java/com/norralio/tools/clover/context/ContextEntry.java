/*
 * Holds one user context: its kind, its bit index, its id, its regexp and the compiled pattern.
 * fromString reads back lines in the form that ContextRegistry.saveTo writes, where the M: or S:
 * prefix carries the kind that toString leaves out.
 */
package com.norralio.tools.clover.context;

import org.apache.oro.text.regex.Pattern;

/**
 * Represents a custom context that should appear in the context filter
 */
public class ContextEntry {

	public static final int TYPE_METHOD = 0;
	public static final int TYPE_STATEMENT = 1;
	
	private int type;
	private int index;
	private String id;
	private String regexp;
	/**
	 * Null until ContextRegistry validates the entry and compiles the regexp into it.
	 */
	private Pattern pattern;
	
	public ContextEntry() {
	}
	
	public ContextEntry(int type, int index, String id, String regexp) {
		this.type = type;
		this.index = index;
		this.id = id;
		this.regexp = regexp;
	}

	public int getType() {
		return type;
	}
	
	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}

	public int getIndex() {
		return index;
	}

	public void setIndex(int index) {
		this.index = index;
	}

	public String getRegexp() {
		return regexp;
	}

	public void setRegexp(String regexp) {
		this.regexp = regexp;
	}

	public Pattern getPattern() {
		return pattern;
	}

	public void setPattern(Pattern pattern) {
		this.pattern = pattern;
	}

    /**
     * Compares only id and regexp, so an entry reloaded with another index or kind still counts as
     * unchanged.
     */
    public boolean isEquivalent(ContextEntry other) {
        return this.getRegexp().equals(other.getRegexp()) &&
               this.getId().equals(other.getId());
    }

    public String toString() {
        return id + ":" + index + ":" + regexp; 
    }
    
    /**
     * Example: "M:private:1:(.* )?private .*" gives a method entry with id private, index 1 and
     * regexp "(.* )?private .*". Only the first two colons after the prefix split fields, so the
     * regexp may hold colons. Returns null on an unknown kind letter, a missing colon, an empty
     * regexp or a non-numeric index.
     */
    public static ContextEntry fromString(String line) {
        ContextEntry context = null;
        int type = -1;
        if (line.charAt(0) == 'M') {
            type = ContextEntry.TYPE_METHOD;
        } else if (line.charAt(0) == 'S') {
            type = ContextEntry.TYPE_STATEMENT;
        }
        if (type >= 0) {
            int idPos = line.indexOf(":", 2);
            if (idPos > 0) {
                String id = line.substring(2, idPos);
                int indexPos = line.indexOf(":", idPos + 1);
                if (indexPos > 0 && indexPos + 1 < line.length()) {
                    try {
                        String indexStr = line.substring(idPos + 1, indexPos);
                        String regexp = line.substring(indexPos + 1);
                        int index = Integer.parseInt(indexStr);
                        context = new ContextEntry(type, index, id, regexp);
                    } catch (NumberFormatException e) {
                        // ignore invalid context entries;
                    }
                }
            }
        }
        return context;
    }
}
