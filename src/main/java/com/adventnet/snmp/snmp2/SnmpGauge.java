/*
 * Gauge32 value whose getType reports the GAUGE tag, 0x42.
 */
package com.adventnet.snmp.snmp2;

/** A Gauge32. */
public class SnmpGauge extends SnmpUnsignedInteger {
    public SnmpGauge(long value) {
        super(value);
    }

    public byte getType() { return ASNTypes.GAUGE; }
}
