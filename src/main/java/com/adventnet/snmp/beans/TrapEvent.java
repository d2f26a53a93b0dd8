/*
 * Wraps a received trap PDU in an event from the given source; getTrapPDU hands back that same
 * PDU.
 */
package com.adventnet.snmp.beans;

import com.adventnet.snmp.snmp2.SnmpPDU;

import java.util.EventObject;

/**
 * Holds a received trap PDU.
 */
public class TrapEvent extends EventObject {
    SnmpPDU pdu;

    public TrapEvent(Object source, SnmpPDU pdu) {
        super(source);
        this.pdu = pdu;
    }

    public SnmpPDU getTrapPDU() {
        return pdu;
    }
}
