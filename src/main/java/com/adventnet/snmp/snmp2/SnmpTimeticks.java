package com.adventnet.snmp.snmp2;

/** TimeTicks, hundredths of a second; the text form is the plain count. */
public class SnmpTimeticks extends SnmpUnsignedInteger {
    public SnmpTimeticks(long value) {
        super(value);
    }

    public byte getType() { return ASNTypes.TIMETICKS; }
}
