package com.adventnet.snmp.snmp2;

import java.security.SecureRandom;
import java.security.Security;
import java.util.Vector;

/**
 * Starts the SNMP stack: registers the Cryptix provider that DES privacy uses, and runs the
 * thread that resends and times out the requests of its sessions. It also holds this engine's
 * SNMPv3 identity: engine ID, boots and time.
 */
public class SnmpAPI implements Runnable {
    static byte[] snmpEngineID = new byte[13];
    static final long engineStart = System.currentTimeMillis();

    static {
        // format 5 (octets): 0x80 0x00 0x00 0x00 0x05, then eight random bytes
        new SecureRandom().nextBytes(snmpEngineID);
        System.arraycopy(new byte[] {(byte) 0x80, 0, 0, 0, 5}, 0, snmpEngineID, 0, 5);
    }

    Vector sessions = new Vector();
    boolean debug;
    int lastID = new SecureRandom().nextInt(1 << 20);
    Thread thread;

    public void start() {
        Security.insertProviderAt(new cryptix.provider.Cryptix(), 1);
        if (thread == null) {
            thread = new Thread(this, "SnmpAPI");
            thread.setDaemon(true);
            thread.start();
        }
    }

    public void stop() {
        thread = null;
    }

    public void run() {
        while (thread == Thread.currentThread()) {
            try {
                Thread.sleep(50);
            } catch (InterruptedException e) {
                return;
            }
            Object[] open = sessions.toArray();
            for (int i = 0; i < open.length; i++)
                ((SnmpSession) open[i]).checkTimeouts();
        }
    }

    public void setDebug(boolean debug) { this.debug = debug; }
    public boolean getDebug() { return debug; }

    /** The next request and message ID, always positive. */
    public synchronized int genMsgID() {
        lastID = lastID == Integer.MAX_VALUE ? 1 : lastID + 1;
        return lastID;
    }

    public static byte[] getSnmpEngineID() { return snmpEngineID; }
    public static int getSnmpEngineBoots() { return 1; }
    public static int getSnmpEngineTime() { return (int) ((System.currentTimeMillis() - engineStart) / 1000); }
    /** Seconds by which a message's time may differ from ours (RFC 3414). */
    public static int getTimeWindow() { return 150; }
}
