/*
 * Panel showing the tree of all MIBs loaded so far, with a label giving the OID of the
 * selected node.
 */
package com.adventnet.snmp.ui;

import com.adventnet.snmp.mibs.MibNode;
import com.adventnet.snmp.mibs.MibOperations;

import java.awt.BorderLayout;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.tree.DefaultMutableTreeNode;

public class MibBrowser extends JPanel {
    private final MibTree mibTree;
    private final JLabel oidLabel = new JLabel(" ");
    /**
     * Dotted OID of the current selection, or null when the selection is cleared or its node has
     * no OID.
     */
    private String selectedOID;

    public MibBrowser() {
        super(new BorderLayout());
        // The tree is built once from whatever MIBs are loaded now; a null root gives a single
        // placeholder node.
        mibTree = new MibTree(new MibOperations().getRootNode());
        mibTree.tree.addTreeSelectionListener(e -> {
            selectedOID = null;
            // A deselection or a null path clears the OID, as does a node whose user object is not
            // a MibNode or has no OID.
            Object last = e.getPath() == null || !e.isAddedPath() ? null
                    : ((DefaultMutableTreeNode) e.getPath().getLastPathComponent()).getUserObject();
            if (last instanceof MibNode) {
                int[] oid = ((MibNode) last).getOID();
                if (oid != null) {
                    StringBuilder sb = new StringBuilder();
                    // Each arc gets a leading dot, so {1,3,6} becomes ".1.3.6".
                    for (int i : oid)
                        sb.append('.').append(i);
                    selectedOID = sb.toString();
                }
            }
            // A single space keeps the label's height when there is no OID to show.
            oidLabel.setText(selectedOID == null ? " " : selectedOID);
        });
        add(new JScrollPane(mibTree.tree), BorderLayout.CENTER);
        add(oidLabel, BorderLayout.SOUTH);
    }

    public MibTree getMibTree() {
        return mibTree;
    }

    public String getSelectedOID() {
        return selectedOID;
    }
}
