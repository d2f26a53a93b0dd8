package com.adventnet.snmp.snmp2;

/**
 * NULL, the value of a binding in a request; also the SNMPv2 exceptions noSuchObject,
 * noSuchInstance and endOfMibView, kept by their tag.
 */
public class SnmpNull extends SnmpVar {
    byte tag = ASNTypes.NULL;

    public SnmpNull() {}

    SnmpNull(byte tag) {
        this.tag = tag;
    }

    public Object toValue() { return null; }
    public byte getType() { return tag; }
    void encode(ASN1Parser asn) { asn.encodeOctets(null, 0, tag); }

    public String toString() {
        return tag == ASNTypes.NULL ? "NULL" : SnmpException.exceptionString(tag);
    }
}
