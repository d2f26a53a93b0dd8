package com.adventnet.snmp.snmp2;

import java.io.Serializable;

/**
 * The value of a variable binding. Each type writes its own BER encoding, and decode reads any of
 * them back.
 */
public abstract class SnmpVar implements Serializable {

    /** The value as a Java object: Integer, Long, String, int[] or an address. */
    public abstract Object toValue();

    public abstract byte getType();

    abstract void encode(ASN1Parser asn);

    /**
     * Makes a variable of the given type from its text: numbers for the integer types, dotted
     * arcs for an OID, a dotted address for an IpAddress, anything for a string.
     */
    public static SnmpVar createVariable(String value, byte type) throws SnmpException {
        try {
            switch (type) {
                case ASNTypes.INTEGER: return new SnmpInt(Integer.parseInt(value.trim()));
                case ASNTypes.OCTETSTRING: return new SnmpString(value);
                case ASNTypes.OPAQUE: return new SnmpOpaque(value.getBytes());
                case ASNTypes.NULL: return new SnmpNull();
                case ASNTypes.OBJID: return new SnmpOID(value);
                case ASNTypes.IPADDRESS: return new SnmpIpAddress(value);
                case ASNTypes.COUNTER: return new SnmpCounter(unsigned32(value));
                case ASNTypes.GAUGE: return new SnmpGauge(unsigned32(value));
                case ASNTypes.TIMETICKS: return new SnmpTimeticks(unsigned32(value));
                case ASNTypes.COUNTER64: return new SnmpCounter64(Long.parseLong(value.trim()));
            }
        } catch (NumberFormatException e) {
            throw new SnmpException("Cannot convert " + value + ": " + e.getMessage());
        }
        throw new SnmpException("Unknown type " + type);
    }

    private static long unsigned32(String value) {
        long v = Long.parseLong(value.trim());
        if (v < 0 || v > 0xffffffffL)
            throw new NumberFormatException("out of range");
        return v;
    }

    /** Reads one encoded value at the decoder's index. */
    static SnmpVar decode(ASN1Parser asn) throws SnmpException {
        byte tag = asn.data[asn.index++];
        byte[] c = asn.take(asn.decodeLength());
        switch (tag) {
            case ASNTypes.INTEGER: return new SnmpInt((int) ASN1Parser.toLong(c, true));
            case ASNTypes.OCTETSTRING: return new SnmpString(c);
            case ASNTypes.OPAQUE: return new SnmpOpaque(c);
            case ASNTypes.OBJID: return SnmpOID.decode(c);
            case ASNTypes.IPADDRESS: return new SnmpIpAddress(c);
            case ASNTypes.COUNTER: return new SnmpCounter(ASN1Parser.toLong(c, false));
            case ASNTypes.GAUGE: return new SnmpGauge(ASN1Parser.toLong(c, false));
            case ASNTypes.TIMETICKS: return new SnmpTimeticks(ASN1Parser.toLong(c, false));
            case ASNTypes.COUNTER64: return new SnmpCounter64(ASN1Parser.toLong(c, false));
            case ASNTypes.NULL:
            case ASNTypes.NOSUCHOBJECT:
            case ASNTypes.NOSUCHINSTANCE:
            case ASNTypes.ENDOFMIBVIEW: return new SnmpNull(tag);
        }
        throw new SnmpException("Parse Error: unknown type " + tag);
    }
}
