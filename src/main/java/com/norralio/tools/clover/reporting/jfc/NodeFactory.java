package com.norralio.tools.clover.reporting.jfc;

import com.norralio.tools.clover.CoverageElement;
import com.norralio.tools.clover.ExtraStats;
import com.norralio.tools.clover.model.ClassNode;
import com.norralio.tools.clover.model.ElementMetrics;
import com.norralio.tools.clover.model.ModelNode;
import com.norralio.tools.clover.model.PackageNode;
import com.norralio.tools.clover.model.RootNode;

public class NodeFactory {
    
    /**
     * Classes and interfaces become ClassNode, anything else with a package becomes PackageNode,
     * and the rest RootNode. Each gets metrics built from the unit and stats.
     */
    public static final ModelNode createNode(CoverageElement unit, ExtraStats stats) {
        ElementMetrics metrics = new ElementMetrics(unit, stats);
        ModelNode n;
        if (unit.isClass() || unit.isInterface()) {
            n = new ClassNode();
            n.setMetrics(metrics);
        } else if (unit.getPackage() != null) {
            n = new PackageNode();
            n.setMetrics(metrics);
        } else {
            n = new RootNode();
            n.setMetrics(metrics);
        }
        return n;
    }
}
