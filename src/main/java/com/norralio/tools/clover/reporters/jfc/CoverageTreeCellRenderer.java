/*
 * Draws each coverage tree cell by letting DefaultTreeCellRenderer set up the label first, then
 * replacing its icon and text when the node's user object is a CoverageTree.NodeWrapper. The icon
 * depends on where the node sits: the root icon, an interface or class icon for leaves, or an
 * expanded or collapsed icon for inner nodes. The five icons are given once at construction and
 * shared by every cell.
 */
package com.norralio.tools.clover.reporters.jfc;

import com.norralio.tools.clover.idea.CoverageTree;

import java.awt.Component;

import javax.swing.ImageIcon;
import javax.swing.JTree;
import javax.swing.tree.DefaultMutableTreeNode;
import javax.swing.tree.DefaultTreeCellRenderer;
import javax.swing.tree.TreeCellRenderer;

public class CoverageTreeCellRenderer extends DefaultTreeCellRenderer implements TreeCellRenderer {

    private ImageIcon rootIcon;
    private ImageIcon expandedIcon;
    private ImageIcon collapsedIcon;
    private ImageIcon classIcon;
    private ImageIcon interfaceIcon;
    public CoverageTreeCellRenderer(ImageIcon rootIcon,
                                    ImageIcon expandedIcon, ImageIcon collapsedIcon, ImageIcon classIcon, ImageIcon interfaceIcon) {
        this.rootIcon = rootIcon;
        this.expandedIcon = expandedIcon;
        this.collapsedIcon = collapsedIcon;
        this.classIcon = classIcon;
        this.interfaceIcon = interfaceIcon;
    }

    public Component getTreeCellRendererComponent(JTree tree, Object value, boolean sel,
                                                  boolean expanded, boolean leaf, int row, boolean hasFocus) {
        // The superclass call comes first so the selection colours and defaults are set before the
        // icon and text below overwrite them.
        super.getTreeCellRendererComponent(tree, value, sel, expanded, leaf, row, hasFocus);

        DefaultMutableTreeNode node = (DefaultMutableTreeNode)value;
        try {
            // A user object of another type throws ClassCastException here; the catch clears the
            // icon and keeps the text the superclass set.
            CoverageTree.NodeWrapper wrapper = (CoverageTree.NodeWrapper)node.getUserObject();
            // A node with no parent gets the root icon even when it is also a leaf.
            if (node.getParent() == null) {
                setIcon(rootIcon);
            } else if (leaf) {
                if (wrapper.getElement().isInterface()) {
                    setIcon(interfaceIcon);
                } else {
                    setIcon(classIcon);
                }
            } else {
                if (expanded) {
                    setIcon(expandedIcon);
                } else {
                    setIcon(collapsedIcon);
                }
            }
            // The label text is whatever the wrapper's toString returns.
            setText(wrapper.toString());
        } catch (ClassCastException e) {
            // node object was not a coverage object ... ignored
            setIcon(null);
        }
        // One renderer instance serves as the label for every cell.
        return this;
    }
}
