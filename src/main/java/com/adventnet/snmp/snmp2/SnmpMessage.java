package com.adventnet.snmp.snmp2;

import java.io.Serializable;

/**
 * An SNMPv1 or SNMPv2c message: version, community and PDU. Snmp3Message adds the SNMPv3
 * header and security parameters. Encoding runs backwards through asnParser: the PDU first, then
 * the community, then the version, and the whole is wrapped in a sequence.
 */
public class SnmpMessage implements Serializable {
    transient ASN1Parser asnParser;
    int msgVersion;
    String community = "public";
    SnmpPDU pdu;

    SnmpMessage() {
        pdu = new SnmpPDU(this);
    }

    SnmpMessage(SnmpPDU pdu) {
        this.pdu = pdu;
    }

    /**
     * Reads the version; for SNMPv1 and SNMPv2c also the community and the PDU. The rest of an
     * SNMPv3 message is left to Snmp3Message.
     */
    SnmpMessage(byte[] data) throws SnmpException {
        this();
        asnParser = new ASN1Parser(data);
        try {
            if (!asnParser.isMessageSequence())
                throw new SnmpException("Parse Error: not an SNMP message");
            asnParser.decodeLength();
            if (!asnParser.isInteger())
                throw new SnmpException("Parse Error: version");
            msgVersion = asnParser.decodeInteger();
            if (msgVersion == 0 || msgVersion == 1) {
                if (!asnParser.isOctetString())
                    throw new SnmpException("Parse Error: community");
                community = new String(asnParser.decodeOctetString());
                pdu.decode_hdr();
            }
        } catch (ArrayIndexOutOfBoundsException e) {
            throw new SnmpException("Parse Error: unrecognized SNMP message");
        }
    }

    public void setMsgVersion(int version) { msgVersion = version; }
    public int getMsgVersion() { return msgVersion; }

    /** The encoded message; encode returning false means it cannot be sent. */
    byte[] toBytes() throws SnmpException {
        asnParser = new ASN1Parser();
        pdu.encode(asnParser);
        if (!encode())
            throw new SnmpException("Encode Error: message not encoded");
        return asnParser.data;
    }

    boolean encode() {
        if (msgVersion != 3) {
            byte[] c = community == null ? new byte[0] : community.getBytes();
            asnParser.encodeOctets(c, c.length);
        }
        encodeMsgVersion();
        return true;
    }

    /** Writes the version and the outer sequence, which completes the message. */
    void encodeMsgVersion() {
        asnParser.encodeInt(msgVersion);
        asnParser.encodeSequence();
        asnParser.finish();
    }

    /** Communities are checked by the session's clients. */
    boolean authenticate(SnmpSession session) {
        return true;
    }
}
