/*
 * OBJECT IDENTIFIER kept as an int array of arcs. The string constructor parses dotted text,
 * decode rebuilds the arcs from BER content bytes, and encode hands them to the parser's
 * encodeOID. toString prints each arc as unsigned 32-bit, and equality and hashing compare the arc
 * arrays.
 */
package com.adventnet.snmp.snmp2;

/**
 * An OBJECT IDENTIFIER, held as its arcs; the text form has a leading dot: ".1.3.6.1.2.1.1.1.0".
 */
public class SnmpOID extends SnmpVar {
    int[] arcs;

    /** Dotted arcs, with or without the leading dot. */
    public SnmpOID(String oid) {
        String s = oid.trim();
        if (s.startsWith("."))
            s = s.substring(1);
        String[] parts = s.length() == 0 ? new String[0] : s.split("\\.");
        arcs = new int[parts.length];
        for (int i = 0; i < parts.length; i++)
            arcs[i] = (int) Long.parseLong(parts[i]);
    }

    public SnmpOID(int[] arcs) {
        this.arcs = (int[]) arcs.clone();
    }

    static SnmpOID decode(byte[] c) {
        // Each byte with the high bit clear ends a sub-identifier; the first sub-identifier holds
        // two arcs, hence n + 1.
        int n = 0;
        for (int i = 0; i < c.length; i++)
            if ((c[i] & 0x80) == 0)
                n++;
        int[] a = new int[c.length == 0 ? 0 : n + 1];
        long v = 0;
        int k = 0;
        for (int i = 0; i < c.length; i++) {
            v = (v << 7) | (c[i] & 0x7f);
            if ((c[i] & 0x80) == 0) {
                if (k == 0) {
                    // The first sub-identifier is 40 times arc 0 plus arc 1, with arc 0 at most 2:
                    // 43 gives 1.3, and 120 gives 2.40 because the minimum caps arc 0.
                    a[k++] = (int) Math.min(v / 40, 2);
                    a[k++] = (int) (v - a[0] * 40L);
                } else
                    a[k++] = (int) v;
                v = 0;
            }
        }
        SnmpOID oid = new SnmpOID(new int[0]);
        oid.arcs = a;
        return oid;
    }

    public int[] toIntArray() { return (int[]) arcs.clone(); }
    public Object toValue() { return toIntArray(); }
    public byte getType() { return ASNTypes.OBJID; }
    void encode(ASN1Parser asn) { asn.encodeOID(arcs); }

    public String toString() {
        StringBuffer s = new StringBuffer();
        for (int i = 0; i < arcs.length; i++)
            s.append('.').append(arcs[i] & 0xffffffffL);
        return s.toString();
    }

    public boolean equals(Object o) {
        return o instanceof SnmpOID && java.util.Arrays.equals(arcs, ((SnmpOID) o).arcs);
    }

    public int hashCode() {
        return java.util.Arrays.hashCode(arcs);
    }
}
