package com.adventnet.snmp.snmp2;

import java.applet.Applet;
import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.SocketException;
import java.net.UnknownHostException;
import java.util.Hashtable;
import java.util.Vector;

/**
 * Sends and receives SNMP messages over UDP. A request sent with send is resent every timeout
 * milliseconds, retries times, and its reply, or a null PDU when none came, goes to the clients'
 * callbacks; syncSend waits for the reply instead. PDUs that answer no request, such as traps, go
 * to the clients as well. A request is known by its request ID, which is also the message ID of
 * an SNMPv3 request.
 */
public class SnmpSession {
    SnmpAPI API;
    byte[] userName;
    byte[] contextName;
    /** When true, SNMPv3 reports are handed to the waiting request instead of being consumed. */
    boolean report_reportPDU;
    String community;
    int version;
    int timeout = 5000;
    int retries;
    int localPort;
    String[] localAddresses;
    Vector sockets = new Vector();
    Vector readers = new Vector();
    Vector clients = new Vector();
    Hashtable pending = new Hashtable();

    /** A request waiting for its reply. */
    static class Request {
        DatagramPacket packet;
        long deadline;
        int triesLeft;
        boolean sync;
        SnmpPDU reply;
    }

    public SnmpSession(SnmpAPI api) {
        API = api;
    }

    public void setUserName(byte[] name) { userName = name; }
    public void setContextName(byte[] name) { contextName = name; }
    public void setCommunity(String community) { this.community = community; }
    public String getCommunity() { return community; }
    public void setVersion(int version) { this.version = version; }
    public void setTimeout(int millis) { timeout = millis; }
    public void setRetries(int retries) { this.retries = retries; }
    public void setLocalPort(int port) { localPort = port; }
    public void setLocalAddresses(String[] addresses) { localAddresses = addresses; }

    public void addSnmpClient(SnmpClient client) {
        if (!clients.contains(client))
            clients.addElement(client);
    }

    public void removeSnmpClient(SnmpClient client) {
        clients.removeElement(client);
    }

    /** Binds a socket to the local port on each local address, or on all addresses. */
    public void open() throws SnmpException {
        String[] addresses = localAddresses == null || localAddresses.length == 0 ? new String[] {null} : localAddresses;
        try {
            for (int i = 0; i < addresses.length; i++) {
                InetSocketAddress local = addresses[i] == null ? new InetSocketAddress(localPort) : new InetSocketAddress(addresses[i], localPort);
                final DatagramSocket socket = new DatagramSocket(local);
                sockets.addElement(socket);
                Thread reader = new Thread(() -> receive(socket), "SnmpSession " + socket.getLocalPort());
                reader.setDaemon(true);
                reader.start();
                readers.addElement(reader);
            }
        } catch (SocketException e) {
            close();
            throw new SnmpException("Cannot open session on port " + localPort + ": " + e.getMessage());
        }
        API.sessions.addElement(this);
    }

    public void open(Applet applet) throws SnmpException {
        open();
    }

    /** Closes the sockets and waits for their readers, so that the ports are free again on return. */
    public void close() {
        API.sessions.removeElement(this);
        for (int i = 0; i < sockets.size(); i++)
            ((DatagramSocket) sockets.elementAt(i)).close();
        sockets.removeAllElements();
        for (int i = 0; i < readers.size(); i++) {
            Thread reader = (Thread) readers.elementAt(i);
            try {
                if (reader != Thread.currentThread())
                    reader.join(1000);
            } catch (InterruptedException e) {
                break;
            }
        }
        readers.removeAllElements();
    }

    /** Sends the PDU and returns its request ID; the reply comes through the clients. */
    public int send(SnmpPDU pdu) throws SnmpException {
        return send(pdu, new Request());
    }

    /** Sends the PDU and waits for the reply; null when none came after all retries. */
    public SnmpPDU syncSend(SnmpPDU pdu) throws SnmpException {
        Request request = new Request();
        request.sync = true;
        send(pdu, request);
        synchronized (request) {
            while (request.reply == null && request.triesLeft >= 0) {
                long wait = request.deadline - System.currentTimeMillis();
                try {
                    if (wait > 0)
                        request.wait(wait);
                } catch (InterruptedException e) {
                    break;
                }
                if (request.reply == null && System.currentTimeMillis() >= request.deadline)
                    resend(request);
            }
        }
        pending.values().remove(request);
        return request.reply;
    }

    int send(SnmpPDU pdu, Request request) throws SnmpException {
        if (sockets.isEmpty())
            throw new SnmpException("Session not open");
        if (pdu.reqid == 0)
            pdu.reqid = API.genMsgID();
        SnmpMessage msg = pdu.msg;
        if (msg.msgVersion == 3) {
            Snmp3Message msg3 = (Snmp3Message) msg;
            if (msg3.msgID == 0)
                msg3.msgID = pdu.reqid;
            msg3.processMessage(this);
        }
        byte[] bytes = msg.toBytes();
        InetAddress to;
        try {
            to = InetAddress.getByName(pdu.remoteHost);
        } catch (UnknownHostException | SecurityException e) {
            throw new SnmpException("Session Remote Host Unknown.");
        }
        request.packet = new DatagramPacket(bytes, bytes.length, to, pdu.remotePort == 0 ? 161 : pdu.remotePort);
        request.triesLeft = retries;
        request.deadline = System.currentTimeMillis() + timeout;
        byte command = pdu.command;
        if (command == -96 || command == -95 || command == -93 || command == -91 || command == -90)
            pending.put(Integer.valueOf(pdu.reqid), request);
        if (API.debug)
            System.out.println("Sent to " + to.getHostAddress() + ":\n" + USMUtils.printOctets(bytes, bytes.length));
        try {
            ((DatagramSocket) sockets.elementAt(0)).send(request.packet);
        } catch (IOException e) {
            pending.remove(Integer.valueOf(pdu.reqid));
            throw new SnmpException("IO error sending PDU.");
        }
        return pdu.reqid;
    }

    /** Sends the request again, or, with no tries left, marks it as timed out. */
    boolean resend(Request request) {
        if (request.triesLeft-- <= 0)
            return false;
        request.deadline = System.currentTimeMillis() + timeout;
        try {
            ((DatagramSocket) sockets.elementAt(0)).send(request.packet);
        } catch (IOException | ArrayIndexOutOfBoundsException e) {
            debugPrint("Resend failed: " + e.getMessage());
        }
        return true;
    }

    /** Called by the API thread: resends requests whose time is up and reports timeouts. */
    void checkTimeouts() {
        Object[] ids = pending.keySet().toArray();
        long now = System.currentTimeMillis();
        for (int i = 0; i < ids.length; i++) {
            Request request = (Request) pending.get(ids[i]);
            if (request == null || request.sync || now < request.deadline || resend(request))
                continue;
            pending.remove(ids[i]);
            dispatch(null, ((Integer) ids[i]).intValue());
        }
    }

    void receive(DatagramSocket socket) {
        byte[] buffer = new byte[65535];
        while (!socket.isClosed()) {
            DatagramPacket packet = new DatagramPacket(buffer, buffer.length);
            try {
                socket.receive(packet);
            } catch (IOException e) {
                continue;
            }
            byte[] bytes = new byte[packet.getLength()];
            System.arraycopy(buffer, 0, bytes, 0, bytes.length);
            if (API.debug)
                System.out.println("Received from " + packet.getAddress().getHostAddress() + ":\n" + USMUtils.printOctets(bytes, bytes.length));
            try {
                Snmp3Message msg = new Snmp3Message(bytes);
                SnmpPDU pdu = msg.pdu;
                pdu.address = packet.getAddress();
                pdu.remoteHost = pdu.address.getHostAddress();
                pdu.remotePort = packet.getPort();
                if (!msg.authenticate(this))
                    continue;
                int id = msg.msgVersion == 3 ? msg.msgID : pdu.reqid;
                Request request = pdu.command == -94 || pdu.command == -88 ? (Request) pending.remove(Integer.valueOf(id)) : null;
                if (request != null && request.sync) {
                    synchronized (request) {
                        request.reply = pdu;
                        request.notifyAll();
                    }
                } else
                    dispatch(pdu, id);
            } catch (SnmpException | RuntimeException e) {
                debugPrint("Dropped a message from " + packet.getAddress() + ": " + e);
            }
        }
    }

    /** Offers the PDU to each client in turn until one takes it. */
    void dispatch(SnmpPDU pdu, int id) {
        Object[] all = clients.toArray();
        for (int i = 0; i < all.length; i++) {
            SnmpClient client = (SnmpClient) all[i];
            if ((pdu == null || client.authenticate(pdu, community)) && client.callback(this, pdu, id))
                return;
        }
    }

    void debugPrint(String message) {
        if (API.debug)
            System.err.println(message);
    }
}
