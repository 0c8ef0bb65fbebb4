/*
 * Filters code elements by user-defined registry contexts. The bit at each registered context's
 * index is set, and clearing that bit marks the context as filtered. The path constructors load
 * the registry stored beside the database, and names resolve to indices through that registry.
 */
package com.norralio.tools.clover.context;

import com.norralio.tools.clover.CloverException;

import java.io.File;
import java.io.IOException;
import java.util.BitSet;
import java.util.LinkedList;
import java.util.List;

public class RegistryContext implements Context {
    private BitSet indices;

    private ContextRegistry registry;

    /**
     * Shares the BitSet and the registry with ctx instead of copying them, so setEnabled on either
     * object changes both.
     */
    public RegistryContext(RegistryContext ctx) {
        this.indices = ctx.getIndices();
        this.registry = ctx.getRegistry();
    }
    
    /**
     * Replaces the full set loaded by the other constructor with one that has each id named in the
     * filter string cleared.
     */
    public RegistryContext(String dbPath, String commandLineContext) throws CloverException {
        this(dbPath);
        this.indices = registry.getIndicesExcluding(commandLineContext);
    }

    public RegistryContext(String dbPath) throws CloverException {
        try {
            this.registry = new ContextRegistry();
            registry.loadFrom(new File(dbPath));
            this.indices = registry.getAllIndices();
        } catch (IOException e) {
            throw new CloverException("Unable to load contexts for database at " + dbPath);
        }
    }

    /**
     * Matches when info holds any index not set here, whether the filter cleared it or it was
     * never registered.
     */
    public boolean matchesInfo(ContextInfo info) {
        final BitSet union = (BitSet) info.getIndices().clone();
        union.or(this.indices);
        return !indices.equals(union);
    }

    public boolean matchesName(String name) {
        int index = registry.getIndex(name);
        return index >= 0 && !indices.get(index);
    }

    public void setEnabled(String name, boolean isEnabled) {
        int index = registry.getIndex(name);
        if (index >= 0) {
            if (isEnabled) {
                indices.clear(index);
            } else {
                indices.set(index);
            }
        }
    }

    /**
     * Compares against a newly built set of all registered indices.
     */
    public boolean isAll() {
        return indices.equals(registry.getAllIndices());
    }

    public List<String> getNames() {
        final List<String> names = new LinkedList<>(registry.getMethodIds());
        names.addAll(registry.getStatementIds());
        return names;
    }


    public BitSet getIndices() {
        return this.indices;
    }

    public void setIndices(BitSet indices) {
        this.indices = indices;
    }

    public ContextRegistry getRegistry() {
        return this.registry;
    }
    
    
    /**
     * Equality and hash use the indices alone; the registry is not compared.
     */
    public boolean equals(Object o) {
    	if (o==this) {
    		return true;
    	}
    	if (!(o instanceof RegistryContext)) {
    		return false;
    	}
    	return ((RegistryContext)o).getIndices().equals(getIndices());
    }
    
    public int hashCode() {
    	return indices.hashCode();
    }

}
