/*
 * Declares the filter queries that every context type answers. NONE is a filter that matches
 * nothing, ignores setEnabled, has no names and still reports isAll as true.
 */
package com.norralio.tools.clover.context;

import java.util.Collections;
import java.util.List;

/**
 * Context filter.
 */
public interface Context {

    boolean matchesInfo(ContextInfo info);

    boolean matchesName(String name);

    void setEnabled(String name, boolean isEnabled);

    boolean isAll();
    
    List<String> getNames();
    
    Context NONE = new Context() {
        public boolean matchesInfo(ContextInfo info) {
            return false;
        }
        public boolean matchesName(String name) {
            return false;
        }
        public void setEnabled(String name, boolean isEnabled) {            
        }
        public boolean isAll() {
            return true;
        }
        public List<String> getNames() {
            return Collections.emptyList();
        }
    };
}
