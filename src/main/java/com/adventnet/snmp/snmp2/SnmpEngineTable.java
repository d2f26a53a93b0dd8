package com.adventnet.snmp.snmp2;

import java.util.Hashtable;

/**
 * The known remote SNMP engines, keyed by IP address and port.
 */
public class SnmpEngineTable {
    static Hashtable table = new Hashtable();

    public static SnmpEngineEntry getEntry(String host, int port) {
        return (SnmpEngineEntry) table.get(SnmpEngineEntry.address(host) + ":" + port);
    }

    public static void addEntry(SnmpEngineEntry entry) {
        table.put(entry.remoteHost + ":" + entry.remotePort, entry);
    }
}
