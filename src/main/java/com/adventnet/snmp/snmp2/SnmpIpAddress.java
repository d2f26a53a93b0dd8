/*
 * IpAddress value: parse turns dotted text into four bytes that the SnmpString superclass holds,
 * and toString turns them back, masking each byte to print it unsigned.
 */
package com.adventnet.snmp.snmp2;

/** An IpAddress, four bytes; toValue and toString give the dotted form. */
public class SnmpIpAddress extends SnmpString {
    public SnmpIpAddress(String address) throws SnmpException {
        super(parse(address));
    }

    SnmpIpAddress(byte[] address) {
        super(address);
    }

    static byte[] parse(String address) throws SnmpException {
        // Exactly four dot-separated parts are needed, so "10.0.0" and "10.0.0.1.2" both throw.
        String[] parts = address.trim().split("\\.");
        if (parts.length != 4)
            throw new SnmpException("Not an IP address: " + address);
        byte[] b = new byte[4];
        for (int i = 0; i < 4; i++) {
            // A non-numeric part such as "x" ends in NumberFormatException from parseInt; only
            // numbers outside 0 to 255 give SnmpException.
            int v = Integer.parseInt(parts[i]);
            if (v < 0 || v > 255)
                throw new SnmpException("Not an IP address: " + address);
            // Parts 128 to 255 are stored as negative bytes.
            b[i] = (byte) v;
        }
        return b;
    }

    public byte getType() { return ASNTypes.IPADDRESS; }

    public String toString() {
        StringBuffer s = new StringBuffer();
        for (int i = 0; i < value.length; i++)
            s.append(i > 0 ? "." : "").append(value[i] & 0xff);
        return s.toString();
    }
}
