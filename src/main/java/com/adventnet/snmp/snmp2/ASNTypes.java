package com.adventnet.snmp.snmp2;

/**
 * BER tags of the SNMP data types and PDUs, and byte helpers used by the codec.
 */
public class ASNTypes {
    public static final byte INTEGER = 0x02;
    public static final byte OCTETSTRING = 0x04;
    public static final byte NULL = 0x05;
    public static final byte OBJID = 0x06;
    public static final byte SEQUENCE = 0x30;
    public static final byte IPADDRESS = 0x40;
    public static final byte COUNTER = 0x41;
    public static final byte GAUGE = 0x42;
    public static final byte TIMETICKS = 0x43;
    public static final byte OPAQUE = 0x44;
    public static final byte COUNTER64 = 0x46;
    /** SNMPv2 exception values carried in place of a variable. */
    public static final byte NOSUCHOBJECT = (byte) 0x80;
    public static final byte NOSUCHINSTANCE = (byte) 0x81;
    public static final byte ENDOFMIBVIEW = (byte) 0x82;

    /** The unsigned value of a byte: (byte)0xff gives 255. */
    public static int byteToInt(byte b) {
        return b & 0xff;
    }
}
