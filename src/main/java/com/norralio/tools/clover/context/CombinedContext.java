/*
 * Pairs a keyword-flag filter with a registry-index filter and answers each Context query by
 * joining the two: an element or name matches when either side matches it, setEnabled goes to both
 * sides, and isAll needs both sides unfiltered. The registry side may be null, either because null
 * was passed in or because the path constructor failed to load it, and every method then works on
 * the flags alone.
 */
package com.norralio.tools.clover.context;

import com.norralio.tools.clover.CloverException;

import java.util.ArrayList;
import java.util.List;

/**
 * Combines a FlagContext with an optional RegistryContext.
 */
public class CombinedContext implements Context {

	private FlagContext flagContext;

	private RegistryContext bitSetContext;

	public CombinedContext(FlagContext flagContext,
			RegistryContext bitSetContext) {
		this.flagContext = flagContext;
		this.bitSetContext = bitSetContext;
	}

	/**
	 * This constructor never throws, because FlagContext() starts with every flag set and only the
	 * registry load can fail.
	 */
	public CombinedContext(String dbPath) {
		try {
			this.flagContext = new FlagContext();
 			bitSetContext = new RegistryContext(dbPath);
		} catch (CloverException e) {
			// the registry context stays unset if loading fails
		}
	}

	/**
	 * Both sides parse the same filter string: keyword tokens clear flag bits, registry ids clear
	 * index bits, and each side skips the other's tokens. A load failure propagates from here
	 * instead of leaving the registry null.
	 */
	public CombinedContext(String dbPath, String commandLineContext)
			throws CloverException {
		this(new FlagContext(commandLineContext), new RegistryContext(
				dbPath, commandLineContext));
	}

	public FlagContext getFlagContext() {
		return flagContext;
	}

	public void setFlagContext(FlagContext flagContext) {
		this.flagContext = flagContext;
	}

	public RegistryContext getBitSetContext() {
		return bitSetContext;
	}

	public void setBitSetContext(RegistryContext bitSetContext) {
		this.bitSetContext = bitSetContext;
	}

	public boolean matchesInfo(ContextInfo info) {
		return flagContext.matchesInfo(info)
				|| (bitSetContext != null && bitSetContext.matchesInfo(info));
	}

	public boolean matchesName(String name) {
		return flagContext.matchesName(name)
				|| (bitSetContext != null && bitSetContext.matchesName(name));
	}

   public void setEnabled(String name, boolean isEnabled) {
       // always set
        flagContext.setEnabled(name,isEnabled);
 
        //only set it if we have it
       if (bitSetContext != null) {
           bitSetContext.setEnabled(name,isEnabled);
       }
    }

    /**
     * A null registry counts as unfiltered, so the result then rests on the flags alone.
     */
    public boolean isAll() {
        return flagContext.isAll() && (bitSetContext == null || bitSetContext.isAll());
	}
    
    /**
     * Keywords come first, then registry ids, in a new list that callers may change.
     */
    public List<String> getNames() {
        final List<String> names = new ArrayList<>(flagContext.getNames());
        if (bitSetContext!=null) {
            names.addAll(bitSetContext.getNames());
        }
        return names;
    }
        
    public boolean equals(Object o) {
    	if (o==this) {
    		return true;
    	}
    	if (!(o instanceof CombinedContext)) {
    		return false;
    	}
    	final CombinedContext cc = (CombinedContext)o;
    	// Two null registries count as equal; otherwise both registries must be present and equal.
    	return cc.getFlagContext().equals(getFlagContext()) &&
    	       ((cc.getBitSetContext() == null && getBitSetContext() == null) || (cc.getBitSetContext() != null && cc.getBitSetContext().equals(getBitSetContext())));
    }
    
    public int hashCode() {
    	return flagContext.hashCode() + (bitSetContext != null ? bitSetContext.hashCode() : 0);
    }

   
}
