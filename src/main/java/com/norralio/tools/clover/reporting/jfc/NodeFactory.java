/*
 * Wraps a coverage element and its stats in metrics and puts them in a model node whose type comes
 * from the element.
 */
package com.norralio.tools.clover.reporting.jfc;

import com.norralio.tools.clover.CoverageElement;
import com.norralio.tools.clover.ExtraStats;
import com.norralio.tools.clover.model.ClassNode;
import com.norralio.tools.clover.model.ElementMetrics;
import com.norralio.tools.clover.model.ModelNode;
import com.norralio.tools.clover.model.PackageNode;
import com.norralio.tools.clover.model.RootNode;

public class NodeFactory {
    
    public static final ModelNode createNode(CoverageElement unit, ExtraStats stats) {
        ElementMetrics metrics = new ElementMetrics(unit, stats);
        ModelNode node;
        // Classes and interfaces become class nodes, elements with a package become package nodes,
        // and any other element becomes a root node, each with the same metrics.
        if (unit.isClass() || unit.isInterface()) {
            node = new ClassNode();
            node.setMetrics(metrics);
        } else if (unit.getPackage() != null) {
            node = new PackageNode();
            node.setMetrics(metrics);
        } else {
            node = new RootNode();
            node.setMetrics(metrics);
        }
        return node;
    }
}
