package com.adventnet.snmp.beans;

import java.util.EventListener;

/**
 * Receives the traps an SnmpTrapReceiver or a NotificationAdaptor passes on.
 */
public interface TrapListener extends EventListener {
    void receivedTrap(TrapEvent event);
}
