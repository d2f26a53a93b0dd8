/*
 * Holds one PDU's header fields and bindings and converts them to and from BER through the owning
 * message's ASN1Parser. encode writes backwards from the bindings to the command tag, and the
 * command chooses between the SNMPv1 trap header and the request id and error fields. decode_hdr
 * reads the same layout forwards from the parser's current index, which the SnmpMessage
 * constructor leaves just past the community. Version, community and context accessors reach
 * through msg.
 */
package com.adventnet.snmp.snmp2;

import java.io.Serializable;
import java.net.InetAddress;
import java.util.Vector;

/**
 * One SNMP request, reply or trap: its command, request id, error fields or SNMPv1 trap fields,
 * and its variable bindings. The message that carries it holds the version, community and SNMPv3
 * parameters; the remote host and port say where it goes to or came from.
 */
public class SnmpPDU implements Serializable {
    SnmpMessage msg;
    byte command;
    int reqid;
    int errstat;
    int errindex;
    Vector variables = new Vector();
    String remoteHost;
    int remotePort;
    InetAddress address;
    // SNMPv1 trap fields
    SnmpOID enterprise;
    InetAddress agentAddress;
    int trapType;
    int specificType;
    long upTime;

    /**
     * Starts with an Snmp3Message, so the context accessors below, which cast msg, can be used.
     */
    public SnmpPDU() {
        msg = new Snmp3Message(this);
    }

    SnmpPDU(SnmpMessage msg) {
        this.msg = msg;
    }

    public SnmpMessage getMsg() { return msg; }

    public byte getCommand() { return command; }
    public void setCommand(byte command) { this.command = command; }
    public int getReqid() { return reqid; }
    public void setReqid(int reqid) { this.reqid = reqid; }
    public int getErrstat() { return errstat; }
    public void setErrstat(int errstat) { this.errstat = errstat; }
    public int getErrindex() { return errindex; }
    public void setErrindex(int errindex) { this.errindex = errindex; }

    public int getVersion() { return msg.msgVersion; }
    public void setVersion(int version) { msg.msgVersion = version; }
    public String getCommunity() { return msg.community; }
    public void setCommunity(String community) { msg.community = community; }
    /**
     * These cast msg and throw ClassCastException when it is a plain SnmpMessage rather than an
     * Snmp3Message.
     */
    public byte[] getContextName() { return ((Snmp3Message) msg).getContextName(); }
    public void setContextName(byte[] name) { ((Snmp3Message) msg).setContextName(name); }
    public byte[] getContextID() { return ((Snmp3Message) msg).getContextID(); }
    public void setContextID(byte[] id) { ((Snmp3Message) msg).setContextID(id); }

    public String getRemoteHost() { return remoteHost; }
    public void setRemoteHost(String host) { remoteHost = host; }
    public int getRemotePort() { return remotePort; }
    public void setRemotePort(int port) { remotePort = port; }
    /** The address a received PDU came from; null for one built here. */
    public InetAddress getAddress() { return address; }

    public void setEnterprise(SnmpOID enterprise) { this.enterprise = enterprise; }
    public void setAgentAddress(InetAddress address) { agentAddress = address; }
    public void setTrapType(int type) { trapType = type; }
    public void setSpecificType(int type) { specificType = type; }
    public void setUpTime(long ticks) { upTime = ticks; }

    public Vector getVariableBindings() { return variables; }

    /** The binding at index, or null past the end. */
    public SnmpVarBind getVariableBinding(int index) {
        return index >= 0 && index < variables.size() ? (SnmpVarBind) variables.elementAt(index) : null;
    }

    public void addVariableBinding(SnmpVarBind binding) { variables.addElement(binding); }
    public void removeVariableBinding(int index) { variables.removeElementAt(index); }

    /** Appends a binding of oid with a NULL value, as requests carry. */
    public void addNull(SnmpOID oid) { addVariableBinding(new SnmpVarBind(oid, new SnmpNull())); }

    /**
     * These throw NullPointerException for an index out of range, because getVariableBinding
     * returns null there.
     */
    public SnmpOID getObjectID(int index) { return getVariableBinding(index).getObjectID(); }
    public SnmpVar getVariable(int index) { return getVariableBinding(index).getVariable(); }
    public void setVariable(int index, SnmpVar var) { getVariableBinding(index).setVariable(var); }

    boolean isTrapV1() {
        // 0xa4 is the SNMPv1 Trap-PDU tag, and only it selects the enterprise, agent address, trap
        // types and timestamp header.
        return command == (byte) 0xa4;
    }

    /** Writes the PDU, backwards as the codec does: bindings first, the tag last. */
    void encode(ASN1Parser asn) {
        // mark is the position before this PDU, so both sequence calls wrap from here: first the
        // bindings alone, then the header and bindings together under the command tag.
        int mark = asn.getPosition();
        // Bindings go in reverse because each write lands in front of the last, so binding 0 ends
        // up first on the wire.
        for (int i = variables.size() - 1; i >= 0; i--)
            ((SnmpVarBind) variables.elementAt(i)).encode(asn);
        asn.encodeSequence(mark);
        if (isTrapV1()) {
            asn.encodeUnsigned(upTime, ASNTypes.TIMETICKS);
            asn.encodeInt(specificType);
            asn.encodeInt(trapType);
            // An unset agent address is sent as four zero bytes.
            byte[] a = agentAddress == null ? new byte[4] : agentAddress.getAddress();
            asn.encodeOctets(a, a.length, ASNTypes.IPADDRESS);
            (enterprise == null ? new SnmpOID(new int[] {0, 0}) : enterprise).encode(asn);
        } else {
            // Written in reverse, these reach the wire as reqid, errstat, errindex.
            asn.encodeInt(errindex);
            asn.encodeInt(errstat);
            asn.encodeInt(reqid);
        }
        // The command byte, such as 0xa0 for a get, serves as the PDU's tag.
        asn.encodeSequence(mark, command);
    }

    /** Reads the PDU at the message decoder's index: header fields, then the bindings. */
    void decode_hdr() throws SnmpException {
        // Uses the decoder the message constructor made, so reading continues at its index and
        // ends past the last binding.
        ASN1Parser asn = msg.asnParser;
        try {
            // The tag byte is taken as the command unchecked; any value other than 0xa4 is read
            // with the request-style header.
            command = asn.data[asn.index++];
            // The PDU length only moves the index past it; the bindings stop where their own
            // sequence length says.
            asn.decodeLength();
            if (isTrapV1()) {
                // A field of an unexpected type fails this cast with ClassCastException, which the
                // catch below turns into a parse error.
                enterprise = (SnmpOID) SnmpVar.decode(asn);
                byte[] a = ((SnmpString) SnmpVar.decode(asn)).toBytes();
                // getByAddress accepts only 4 or 16 bytes and throws UnknownHostException for any
                // other length.
                agentAddress = InetAddress.getByAddress(a);
                if (!asn.isInteger())
                    throw new SnmpException("Parse Error: generic trap type");
                trapType = asn.decodeInteger();
                if (!asn.isInteger())
                    throw new SnmpException("Parse Error: specific trap type");
                specificType = asn.decodeInteger();
                upTime = ((SnmpTimeticks) SnmpVar.decode(asn)).longValue();
            } else {
                if (!asn.isInteger())
                    throw new SnmpException("Parse Error: request id");
                reqid = asn.decodeInteger();
                if (!asn.isInteger())
                    throw new SnmpException("Parse Error: error status");
                errstat = asn.decodeInteger();
                if (!asn.isInteger())
                    throw new SnmpException("Parse Error: error index");
                errindex = asn.decodeInteger();
            }
            if (!asn.isMessageSequence())
                throw new SnmpException("Parse Error: variable bindings");
            // end is absolute: the bindings' length plus the index just past that length field, so
            // a length of 20 read with the index at 30 gives 50.
            int end = asn.decodeLength() + asn.index;
            while (asn.index < end)
                variables.addElement(SnmpVarBind.decode(asn));
        } catch (ClassCastException | ArrayIndexOutOfBoundsException | java.net.UnknownHostException e) {
            // A wrong type, a read past the data or a bad agent address all become this single
            // SnmpException.
            throw new SnmpException("Parse Error: unrecognized PDU");
        }
    }
}
