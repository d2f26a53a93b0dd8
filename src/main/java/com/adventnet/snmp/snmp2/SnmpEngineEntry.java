package com.adventnet.snmp.snmp2;

import java.io.Serializable;
import java.net.InetAddress;
import java.net.UnknownHostException;

/**
 * A remote SNMPv3 engine: its address, its engine ID once discovered, and its boots and time.
 * The engine time goes on counting the seconds since it was last set.
 */
public class SnmpEngineEntry implements Serializable {
    String remoteHost;
    int remotePort;
    byte[] engineID = new byte[0];
    int engineBoots;
    int engineTime;
    long timeSetAt = System.currentTimeMillis();
    int latestReceived;

    public SnmpEngineEntry(String host, int port) {
        remoteHost = address(host);
        remotePort = port;
    }

    /** The IP address of host as text, or host itself when it cannot be resolved. */
    static String address(String host) {
        try {
            return InetAddress.getByName(host).getHostAddress();
        } catch (UnknownHostException e) {
            return host;
        }
    }

    public String getRemoteHost() { return remoteHost; }
    public int getRemotePort() { return remotePort; }
    public byte[] getEngineID() { return engineID; }
    public void setEngineID(byte[] id) { engineID = id; }
    public int getEngineBoots() { return engineBoots; }
    public void setEngineBoots(int boots) { engineBoots = boots; }
    public int getLatestReceived() { return latestReceived; }
    public void setLatestReceived(int time) { latestReceived = time; }

    public int getEngineTime() {
        return engineTime + (int) ((System.currentTimeMillis() - timeSetAt) / 1000);
    }

    public void setEngineTime(int time) {
        engineTime = time;
        timeSetAt = System.currentTimeMillis();
    }

    /** A get with no bindings from the empty user, which the engine answers with a report. */
    SnmpPDU discoveryPDU() {
        Snmp3Message message = new Snmp3Message();
        message.setMsgVersion(3);
        message.security.setUserName(new byte[0]);
        message.security.engineID = new byte[0];
        message.pdu.setRemoteHost(remoteHost);
        message.pdu.setRemotePort(remotePort);
        message.pdu.setCommand((byte) -96);
        return message.pdu;
    }

    /** Asks the engine for its ID and waits for the report that carries it. */
    public void discoverEngineID(SnmpSession session) {
        boolean flag = session.report_reportPDU;
        session.report_reportPDU = true;
        try {
            SnmpPDU report = session.syncSend(discoveryPDU());
            if (report != null) {
                engineID = ((Snmp3Message) report.msg).security.engineID;
                USMUserTable.updateEngineEntries(this);
            }
        } catch (SnmpException e) {
            session.debugPrint("Engine ID discovery failed: " + e.getMessage());
        } finally {
            session.report_reportPDU = flag;
        }
    }

    /** Sends the discovery request without waiting; the session fills in the ID from the report. */
    public void sendDiscoverMsg(SnmpSession session) {
        try {
            session.send(discoveryPDU());
        } catch (SnmpException e) {
            session.debugPrint("Engine ID discovery failed: " + e.getMessage());
        }
    }
}
