/*
 * Wraps a JTree mirroring a MibNode tree: one DefaultMutableTreeNode per MibNode, or a lone
 * "MIB" node when nothing is loaded.
 */
package com.adventnet.snmp.ui;

import com.adventnet.snmp.mibs.MibNode;

import java.util.Vector;
import javax.swing.JTree;
import javax.swing.tree.DefaultMutableTreeNode;

public class MibTree {
    public JTree tree;

    public MibTree(MibNode root) {
        tree = new JTree(root == null ? new DefaultMutableTreeNode("MIB") : build(root));
    }

    private static DefaultMutableTreeNode build(MibNode node) {
        DefaultMutableTreeNode t = new DefaultMutableTreeNode(node);
        Vector<?> kids = node.getChildList();
        if (kids != null)
            for (Object k : kids)
                if (k instanceof MibNode)
                    t.add(build((MibNode) k));
        return t;
    }
}
