/*
 * Counter64 value kept in a signed long, whose bits encode and toString both treat as unsigned.
 */
package com.adventnet.snmp.snmp2;

/** A Counter64; toValue gives a Long. */
public class SnmpCounter64 extends SnmpVar {
    long value;

    public SnmpCounter64(long value) {
        this.value = value;
    }

    public Object toValue() { return Long.valueOf(value); }
    public byte getType() { return ASNTypes.COUNTER64; }
    void encode(ASN1Parser asn) { asn.encodeUnsigned(value, ASNTypes.COUNTER64); }
    /**
     * A value with the top bit set prints as a large positive number, not a negative one.
     */
    public String toString() { return Long.toUnsignedString(value); }
}
