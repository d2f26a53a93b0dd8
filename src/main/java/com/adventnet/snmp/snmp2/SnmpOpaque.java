package com.adventnet.snmp.snmp2;

/** Opaque: an octet string under its own tag. */
public class SnmpOpaque extends SnmpString {
    public SnmpOpaque(byte[] value) {
        super(value);
    }

    public byte getType() { return ASNTypes.OPAQUE; }
}
