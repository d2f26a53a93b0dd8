package com.adventnet.snmp.snmp2;

/**
 * Receives what a session gets: replies to requests sent without waiting, timeouts (a null PDU)
 * and unsolicited PDUs such as traps. callback returns true when it has taken the PDU.
 */
public interface SnmpClient {
    boolean authenticate(SnmpPDU pdu, String community);
    boolean callback(SnmpSession session, SnmpPDU pdu, int requestID);
    void debugPrint(String message);
}
