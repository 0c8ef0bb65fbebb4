/*
 * Filters code elements by keyword flags and registry context indices together, in one object. The
 * path constructor loads the registry stored beside the database and derives both filters from one
 * command-line string. The other constructors take the bits directly and keep no registry, so name
 * lookups by id never match. A match on either the flags or the indices counts as a match.
 */
package com.norralio.tools.clover.context;

import com.norralio.tools.clover.CloverException;

import java.io.File;
import java.io.IOException;
import java.util.BitSet;
import java.util.List;

/**
 * Combines keyword flags with registry context indices in a single context.
 */
public class DatabaseContext implements Context {
    private int flags;

    private BitSet indices;

    private ContextRegistry registry;

    /**
     * Creates a DatabaseContext from a database path and command-line filter
     */
    public DatabaseContext(String dbPath, String commandLineContext) throws CloverException {
        try {
            this.registry = new ContextRegistry();
            registry.loadFrom(new File(dbPath));
            this.flags = ContextFlags.computeFlags(commandLineContext);
            this.indices = registry.getIndicesExcluding(commandLineContext);
        } catch (IOException e) {
            throw new CloverException("Unable to load contexts for database at " + dbPath);
        }
    }

    public DatabaseContext(int flags, BitSet indices) {
        this.flags = flags;
        this.indices = indices;
    }

    /**
     * With an empty index set, any element carrying at least one index matches, since none of its
     * bits is in this set.
     */
    public DatabaseContext(int flags) {
        this(flags, new BitSet());
    }

    public boolean matchesInfo(ContextInfo info) {
        return matchesFlags(info) || matchesIndices(info);
    }

    public boolean matchesName(String name) {
        return matchesKeyword(name) || matchesIndex(name);
    }

    public void setEnabled(String name, boolean isEnabled) {
    }

    /**
     * The index part holds when the set bits run unbroken from zero: {0,1,2} has cardinality 3 and
     * length 3 and passes, but {0,2} has cardinality 2 and length 3 and fails. An empty set also
     * passes.
     */
    public boolean isAll() {
        return flags == ContextFlags.ALL && indices.cardinality() == indices.length();
    }

    public List<String> getNames() {
        return null;
    }

    public boolean matchesFlags(ContextInfo info) {
        return ((info.getFlags() | flags) != flags);
    }

    public boolean matchesKeyword(String keyword) {
        return ((ContextFlags.getFlag(keyword) | flags) != flags);
    }

    public boolean matchesIndices(ContextInfo info) {
        // The clone leaves the caller's BitSet unchanged. The union differs from this set only
        // when info holds an index that is not set here.
        BitSet unionBits = (BitSet) info.getIndices().clone();
        unionBits.or(this.indices);
        return !indices.equals(unionBits);
    }

    public boolean matchesIndex(String id) {
        // A cleared index marks that context as filtered, as in matchesIndices. A context built
        // from flags and indices has no registry to look the id up in.
        final int index = registry != null ? registry.getIndex(id) : -1;
        return index >= 0 && !indices.get(index);
    }

    public int getFlags() {
        return this.flags;
    }

    public BitSet getIndices() {
        return this.indices;
    }

    public void setFlags(int flags) {
        this.flags = flags;
    }

    public void setIndices(BitSet indices) {
        this.indices = indices;
    }

    public boolean equals(Object o) {
    	if (o==this) {
    		return true;
    	}
    	if (!(o instanceof DatabaseContext)) {
    		return false;
    	}
    	final DatabaseContext dc = (DatabaseContext)o;
    	return dc.getFlags() == getFlags() && dc.getIndices().equals(getIndices());
    }
    
    public int hashCode() {
    	return 37*flags + indices.hashCode();
    }
    
   

}
