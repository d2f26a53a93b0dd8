/*
 * Shared base for unsigned 32-bit values held in a long, so counts above Integer.MAX_VALUE stay
 * positive; each subclass supplies the tag that encode writes.
 */
package com.adventnet.snmp.snmp2;

/** The 32-bit unsigned types; toValue gives a Long. */
public abstract class SnmpUnsignedInteger extends SnmpVar {
    long value;

    SnmpUnsignedInteger(long value) {
        this.value = value;
    }

    public long longValue() { return value; }
    public Object toValue() { return Long.valueOf(value); }
    void encode(ASN1Parser asn) { asn.encodeUnsigned(value, getType()); }
    public String toString() { return String.valueOf(value); }
}
