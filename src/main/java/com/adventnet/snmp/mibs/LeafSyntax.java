package com.adventnet.snmp.mibs;

import com.adventnet.snmp.snmp2.SnmpException;
import com.adventnet.snmp.snmp2.SnmpVar;

/** The SYNTAX of a MIB leaf: its ASN.1 base type and optional enumerations. */
public class LeafSyntax {
    final String name;
    final byte type; // 0 while the named type is still unresolved
    final int[] enumint;
    final String[] enumlabels;

    LeafSyntax(String name, byte type, int[] enumint, String[] enumlabels) {
        this.name = name;
        this.type = type;
        this.enumint = enumint;
        this.enumlabels = enumlabels;
    }

    /** The ASN type tag (one of the ASNTypes constants). */
    public byte getType() { return type; }

    /** The enumeration numbers, or null if the syntax has none. */
    public int[] getEnumint() { return enumint; }

    /** The enumeration labels matching getEnumint(), or null. */
    public String[] getEnumlabels() { return enumlabels; }

    /** The label for an enumeration number, or null. */
    String label(int v) {
        if (enumint != null)
            for (int i = 0; i < enumint.length; i++)
                if (enumint[i] == v) return enumlabels[i];
        return null;
    }

    /** Turns text into a variable of this syntax; enumerations accept "2", "down" or "down(2)". */
    public SnmpVar createVariable(String value) throws SnmpException {
        if (value == null) throw new SnmpException("No value given");
        if (enumint != null) {
            String v = value.trim();
            int p = v.indexOf('(');
            if (p > 0 && v.endsWith(")")) v = v.substring(p + 1, v.length() - 1).trim();
            else if (!v.matches("-?\\d+")) {
                int i = enumlabels.length;
                while (--i >= 0 && !enumlabels[i].equals(v)) ;
                if (i < 0) throw new SnmpException("Unknown enumeration label: " + value);
                v = String.valueOf(enumint[i]);
            }
            value = v;
        }
        return SnmpVar.createVariable(value, type);
    }

    public String toString() { return name; }
}
