/*
 * Filters code elements by keyword flags, where a cleared bit marks that keyword as filtered. An
 * element or name matches when it carries a cleared bit: with flags 0xFEFF (if cleared), info
 * flags 0x100 give 0xFFFF, which differs from 0xFEFF, so the element matches.
 */
package com.norralio.tools.clover.context;

import java.util.List;

public class FlagContext implements Context {

	private int flags;

	public FlagContext() {
		this.flags = ContextFlags.ALL;
	}

	public FlagContext(int flags) {
		this.flags = flags;
	}

	public FlagContext(String flags) {
		this.flags = ContextFlags.computeFlags(flags);
	}

	public FlagContext(FlagContext context) {
		this.flags = context.flags;
	}

	@Override
	public boolean matchesInfo(ContextInfo info) {
		return ((info.getFlags() | flags) != flags);
	}

	@Override
	public boolean matchesName(String name) {
		return ((ContextFlags.getFlag(name) | flags) != flags);
	}

	public int getFlags() {
		return this.flags;
	}

	public void setFlags(int flags) {
		this.flags = flags;
	}
	
    /**
     * Changes flags only when the bit's state differs from the request, so a repeated call never
     * subtracts or adds twice. Enabling "if" from ALL gives 0xFEFF, and an unknown name has flag 0
     * and changes nothing.
     */
    public void setEnabled(String name, boolean isEnabled) {
        boolean matched = matchesName(name);
        int flag = ContextFlags.getFlag(name);
        if (isEnabled != matched) {
            if (isEnabled) {
                flags -= flag;
            } else {
                flags += flag;
            }
        }
    }
    
    public boolean isAll() {
        return flags == ContextFlags.ALL;
    }
    
    public List<String> getNames() {
        return ContextFlags.getKeywords();
    }
    
    public boolean equals(Object o) {
    	if (o==this) {
    		return true;
    	}
    	if (!(o instanceof FlagContext)) {
    		return false;
    	}
    	return ((FlagContext)o).getFlags() == getFlags();
    }
    public int hashCode() {
    	return getFlags();
    }
}
