package com.adventnet.snmp.mibs;

import java.util.TreeMap;
import java.util.Vector;

/** One node of the loaded MIB tree. */
public class MibNode {
    public static final int READ_ONLY = 43690, READ_WRITE = 43706, READ_CREATE = 43708,
            NOT_ACCESSIBLE = 43680, WRITE_ONLY = 43700, ACCESSIBLE_FOR_NOTIFY = 43710;

    String label, module;
    int[] oid;
    MibNode parent;
    final TreeMap<Integer, MibNode> kids = new TreeMap<>();
    int access = NOT_ACCESSIBLE;
    LeafSyntax syntax;
    boolean table;
    // while pending: parent label (null = from the top), sub-identifiers and their optional names
    String base;
    int[] arcs;
    String[] arcNames;

    public String getLabel() { return label; }

    public int[] getOID() { return oid.clone(); }

    public MibNode getParent() { return parent; }

    /** Child nodes in sub-identifier order. */
    public Vector getChildList() {
        synchronized (MibOperations.class) {
            return new Vector<>(kids.values());
        }
    }

    public int getAccess() { return access; }

    public boolean isWriteable() {
        return access == READ_WRITE || access == READ_CREATE || access == WRITE_ONLY;
    }

    /** The syntax, or null for groups, tables and entries. */
    public LeafSyntax getSyntax() { return syntax; }

    /** Column labels of a table or entry node in sub-identifier order; null for other nodes. */
    public Vector getTableItems() {
        MibNode e = this;
        synchronized (MibOperations.class) {
            if (table) e = kids.isEmpty() ? null : kids.firstEntry().getValue();
            else if (parent == null || !parent.table) return null;
            Vector<String> v = new Vector<>();
            if (e != null) for (MibNode c : e.kids.values()) v.add(c.label);
            return v;
        }
    }

    public String toString() { return label; }
}
