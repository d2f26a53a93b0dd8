/*
 * Carries a response PDU, or the request PDU and the error text of a failed or timed-out request,
 * to ResultListeners.
 */
package com.adventnet.snmp.beans;

import com.adventnet.snmp.snmp2.SnmpPDU;

import java.util.EventObject;

public class ResultEvent extends EventObject {
    SnmpPDU pdu;
    String error;

    public ResultEvent(Object source, SnmpPDU pdu) {
        super(source);
        this.pdu = pdu;
    }

    public ResultEvent(Object source, SnmpPDU pdu, String error) {
        this(source, pdu);
        this.error = error;
    }
}
