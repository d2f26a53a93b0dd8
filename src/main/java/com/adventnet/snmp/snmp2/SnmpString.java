/*
 * Wraps OCTET STRING bytes: toString shows them as text when every byte is printable and as
 * trimmed hex otherwise, and encode writes all of them under this type's tag.
 */
package com.adventnet.snmp.snmp2;

/** An OCTET STRING. */
public class SnmpString extends SnmpVar {
    byte[] value;

    public SnmpString(String value) {
        this(value.getBytes());
    }

    public SnmpString(byte[] value) {
        this.value = value;
    }

    public byte[] toBytes() { return value; }
    public Object toValue() { return toString(); }
    public byte getType() { return ASNTypes.OCTETSTRING; }
    void encode(ASN1Parser asn) { asn.encodeOctets(value, value.length, getType()); }

    /** Printable text as it is; other bytes in hex, such as "00 1a 2b". */
    public String toString() {
        boolean printable = true;
        // Any byte outside 32..126 forces hex unless it is tab, CR, LF or a zero in the last
        // position, so {'o','k',0} still prints as text.
        for (int i = 0; i < value.length; i++)
            if ((value[i] < 32 || value[i] > 126) && value[i] != '\n' && value[i] != '\r' && value[i] != '\t' && !(value[i] == 0 && i == value.length - 1))
                printable = false;
        if (printable)
            return new String(value);
        return USMUtils.printOctets(value, value.length).trim();
    }
}
