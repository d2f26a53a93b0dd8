package com.adventnet.snmp.beans;

import java.util.EventObject;

/**
 * Describes one request for a RequestListener: the PDU type (-96 get, -95 get-next, -93 set,
 * -91 get-bulk), the object names to use instead of the current list, the values for a set, and
 * the ResultListener that gets the reply.
 */
public class RequestEvent extends EventObject {
    int requestType;
    String[] objectNames;
    String[] values;
    ResultListener dest;

    public RequestEvent(Object source, int requestType, String[] objectNames, String[] values, ResultListener dest) {
        super(source);
        this.requestType = requestType;
        this.objectNames = objectNames;
        this.values = values;
        this.dest = dest;
    }
}
