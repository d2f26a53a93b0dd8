/*
 * Signed 32-bit INTEGER, written in the fewest two's complement bytes under the INTEGER tag.
 */
package com.adventnet.snmp.snmp2;

/** An INTEGER. */
public class SnmpInt extends SnmpVar {
    int value;

    public SnmpInt(int value) {
        this.value = value;
    }

    public Object toValue() { return Integer.valueOf(value); }
    public byte getType() { return ASNTypes.INTEGER; }
    void encode(ASN1Parser asn) { asn.encodeInteger(value, ASNTypes.INTEGER); }
    public String toString() { return String.valueOf(value); }
}
