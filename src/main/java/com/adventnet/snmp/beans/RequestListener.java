package com.adventnet.snmp.beans;

import java.util.EventListener;

/**
 * Takes requests described by RequestEvents and returns the request id, or -1.
 */
public interface RequestListener extends EventListener {
    int addRequest(RequestEvent event);
}
