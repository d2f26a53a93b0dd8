package com.adventnet.snmp.snmp2;

import java.io.Serializable;

/**
 * An OID with its value. In an SNMPv2 reply an exception value (noSuchObject, noSuchInstance,
 * endOfMibView) is kept as the binding's error index, its tag.
 */
public class SnmpVarBind implements Serializable {
    SnmpOID oid;
    SnmpVar variable;
    int errindex;

    public SnmpVarBind(SnmpOID oid, SnmpVar variable) {
        this.oid = oid;
        setVariable(variable);
    }

    public SnmpOID getObjectID() { return oid; }
    public SnmpVar getVariable() { return variable; }
    public int getErrindex() { return errindex; }

    public void setVariable(SnmpVar variable) {
        this.variable = variable;
        byte tag = variable == null ? 0 : variable.getType();
        errindex = (tag & 0xff) >= 0x80 ? tag : 0;
    }

    /** The OID and the value with its type, as "\nObject ID: .1.3.6.1.2.1.1.1.0 STRING: text". */
    public String toTagString() {
        String type = variable == null ? "" : variable.getClass().getSimpleName().substring(4).toUpperCase() + ": ";
        return "\nObject ID: " + oid + " " + type + variable;
    }

    public String toString() {
        return oid + ": " + variable;
    }

    void encode(ASN1Parser asn) {
        int mark = asn.getPosition();
        (variable == null ? new SnmpNull() : variable).encode(asn);
        oid.encode(asn);
        asn.encodeSequence(mark);
    }

    static SnmpVarBind decode(ASN1Parser asn) throws SnmpException {
        if (!asn.isMessageSequence())
            throw new SnmpException("Parse Error: variable binding");
        asn.decodeLength();
        SnmpVar oid = SnmpVar.decode(asn);
        if (!(oid instanceof SnmpOID))
            throw new SnmpException("Parse Error: variable binding OID");
        return new SnmpVarBind((SnmpOID) oid, SnmpVar.decode(asn));
    }
}
