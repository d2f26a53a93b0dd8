/*
 * Counter32 value whose getType reports the COUNTER tag, 0x41.
 */
package com.adventnet.snmp.snmp2;

/** A Counter32. */
public class SnmpCounter extends SnmpUnsignedInteger {
    public SnmpCounter(long value) {
        super(value);
    }

    public byte getType() { return ASNTypes.COUNTER; }
}
