/*
 * Runs an in-process snmp4j agent over UDP: the constructor wires the transport, the USM users and
 * the v1, v2c and v3 processing models, then fills a sorted OID map that requests read and SET
 * writes. processPdu sorts each incoming PDU: non-requests go to traps and wake awaitTraps, while
 * requests build a response that reply sends back under the request's ID. nextBinding walks the
 * sorted map for both GET-NEXT and GET-BULK.
 */
package com.adventnet.snmp;

import java.util.Map;
import java.util.TreeMap;
import java.util.Vector;
import org.snmp4j.CommandResponder;
import org.snmp4j.CommandResponderEvent;
import org.snmp4j.MessageDispatcherImpl;
import org.snmp4j.PDU;
import org.snmp4j.PDUv1;
import org.snmp4j.ScopedPDU;
import org.snmp4j.Snmp;
import org.snmp4j.mp.MPv1;
import org.snmp4j.mp.MPv2c;
import org.snmp4j.mp.MPv3;
import org.snmp4j.mp.StatusInformation;
import org.snmp4j.security.*;
import org.snmp4j.smi.*;
import org.snmp4j.transport.DefaultUdpTransportMapping;

/**
 * A real SNMP peer for the tests, on a free localhost port: SNMPv1, v2c (communities public and
 * private) and SNMPv3 users noAuthUser, md5User, shaUser, privUser (MD5 and DES) and trapUser
 * (SHA and DES), answering get, get-next, get-bulk and set from a small system group and a
 * three-row ifTable. Everything it receives that is not a request, such as a trap, is kept in traps.
 */
public class TestAgent implements CommandResponder {
    public final Snmp snmp;
    public final int port;
    /**
     * A TreeMap ordered by OID, so higherKey yields the lexicographic successor that GET-NEXT and
     * GET-BULK step to.
     */
    public final TreeMap<OID, Variable> data = new TreeMap<>();
    /**
     * Also the monitor that awaitTraps waits on and processPdu notifies.
     */
    public final Vector<PDU> traps = new Vector<>();
    public final OctetString engineID = new OctetString(MPv3.createLocalEngineID());
    /** The context name of the last SNMPv3 request. */
    public volatile OctetString lastContext;

    public TestAgent() throws Exception {
        // Port 0 lets the system choose a free port; the actual one is read back once the agent is
        // listening.
        DefaultUdpTransportMapping transport = new DefaultUdpTransportMapping(new UdpAddress("127.0.0.1/0"));
        MessageDispatcherImpl dispatcher = new MessageDispatcherImpl();
        SecurityProtocols protocols = SecurityProtocols.getInstance();
        // MD5, SHA and DES are registered next to the defaults so the users added below can name
        // them by ID.
        protocols.addDefaultProtocols();
        protocols.addAuthenticationProtocol(new AuthMD5());
        protocols.addAuthenticationProtocol(new AuthSHA());
        protocols.addPrivacyProtocol(new PrivDES());
        // The engine boots count given to the USM is fixed at 1.
        USM usm = new USM(protocols, engineID, 1);
        usm.addUser(new UsmUser(new OctetString("noAuthUser"), null, null, null, null));
        usm.addUser(new UsmUser(new OctetString("md5User"), AuthMD5.ID, new OctetString("md5password"), null, null));
        usm.addUser(new UsmUser(new OctetString("shaUser"), AuthSHA.ID, new OctetString("shapassword"), null, null));
        usm.addUser(new UsmUser(new OctetString("privUser"), AuthMD5.ID, new OctetString("md5password"), PrivDES.ID, new OctetString("privpassword")));
        usm.addUser(new UsmUser(new OctetString("trapUser"), AuthSHA.ID, new OctetString("shapassword"), PrivDES.ID, new OctetString("privpassword")));
        SecurityModels models = new SecurityModels();
        models.addSecurityModel(usm);
        dispatcher.addMessageProcessingModel(new MPv1());
        dispatcher.addMessageProcessingModel(new MPv2c());
        dispatcher.addMessageProcessingModel(new MPv3(usm));
        snmp = new Snmp(dispatcher, transport);
        snmp.addCommandResponder(this);
        snmp.listen();
        port = transport.getListenAddress().getPort();

        put("1.3.6.1.2.1.1.1.0", new OctetString("Test agent sysDescr"));
        put("1.3.6.1.2.1.1.2.0", new OID("1.3.6.1.4.1.99999"));
        put("1.3.6.1.2.1.1.3.0", new TimeTicks(12345));
        put("1.3.6.1.2.1.1.4.0", new OctetString("admin"));
        put("1.3.6.1.2.1.1.5.0", new OctetString("testhost"));
        put("1.3.6.1.2.1.1.6.0", new OctetString("lab"));
        put("1.3.6.1.2.1.2.1.0", new Integer32(3));
        for (int i = 1; i <= 3; i++) {
            put("1.3.6.1.2.1.2.2.1.1." + i, new Integer32(i));
            put("1.3.6.1.2.1.2.2.1.2." + i, new OctetString("if" + i));
            put("1.3.6.1.2.1.2.2.1.7." + i, new Integer32(1));
            put("1.3.6.1.2.1.2.2.1.10." + i, new Counter32(1000L * i));
        }
        put("1.3.6.1.2.1.31.1.1.1.6.1", new Counter64(5000));
    }

    public void put(String oid, Variable value) {
        data.put(new OID(oid), value);
    }

    public void close() throws Exception {
        snmp.close();
    }

    /**
     * Synchronized so concurrent requests read and change data one at a time.
     */
    public synchronized void processPdu(CommandResponderEvent event) {
        PDU request = event.getPDU();
        if (request == null)
            return;
        int type = request.getType();
        // Anything other than these four request types is stored rather than answered.
        if (type != PDU.GET && type != PDU.GETNEXT && type != PDU.GETBULK && type != PDU.SET) {
            traps.add(request);
            // notifyAll needs the monitor, so it is taken here even though Vector.add synchronizes
            // on its own.
            synchronized (traps) {
                traps.notifyAll();
            }
            return;
        }
        if (request instanceof ScopedPDU)
            lastContext = ((ScopedPDU) request).getContextName();
        boolean v1 = event.getMessageProcessingModel() == MPv1.ID;
        // Outside v3 the security name is the community: reads accept "public" or "private", SET
        // accepts only "private", and anything else gets no reply at all.
        String community = new String(event.getSecurityName());
        if (event.getMessageProcessingModel() != MPv3.ID && !community.equals(type == PDU.SET ? "private" : "public")
                && !community.equals("private"))
            return;
        // The response takes the request's PDU class, and clear empties the bindings the ScopedPDU
        // copy carried over.
        PDU response = request instanceof ScopedPDU ? new ScopedPDU((ScopedPDU) request) : request instanceof PDUv1 ? new PDUv1() : new PDU();
        response.clear();
        response.setType(PDU.RESPONSE);
        java.util.List<? extends VariableBinding> in = request.getVariableBindings();
        if (type == PDU.GETBULK) {
            // Capped at the binding count so a larger non-repeaters value cannot index past the
            // list.
            int nonRepeaters = Math.min(request.getNonRepeaters(), in.size());
            for (int i = 0; i < nonRepeaters; i++)
                response.add(nextBinding(in.get(i).getOid()));
            OID[] cur = new OID[in.size() - nonRepeaters];
            for (int j = 0; j < cur.length; j++)
                cur[j] = in.get(nonRepeaters + j).getOid();
            // Each repetition advances every repeating OID by one step; two repetitions from
            // 1.3.6.1.2.1.2.2.1.2.2 yield ...2.2.1.2.3 and then ...2.2.1.7.1. At the end of the
            // data nextBinding keeps the same OID, so later rounds repeat its endOfMibView.
            for (int r = 0; r < request.getMaxRepetitions() && cur.length > 0; r++)
                for (int j = 0; j < cur.length; j++) {
                    VariableBinding vb = nextBinding(cur[j]);
                    cur[j] = vb.getOid();
                    response.add(vb);
                }
            reply(event, response);
            return;
        }
        for (int i = 0; i < in.size(); i++) {
            OID oid = in.get(i).getOid();
            // GET and SET match exact OIDs only, and SET stores the new value and echoes it; a
            // missing OID leaves vb null under v1 or for SET, while a v2c or v3 GET answers
            // noSuchObject in place.
            VariableBinding vb;
            if (type == PDU.GETNEXT)
                vb = nextBinding(oid);
            else if (data.containsKey(oid)) {
                if (type == PDU.SET)
                    data.put(oid, in.get(i).getVariable());
                vb = new VariableBinding(oid, data.get(oid));
            } else
                vb = v1 || type == PDU.SET ? null : new VariableBinding(oid, Null.noSuchObject);
            // On any error the partial results are dropped, every request binding is echoed, and
            // the 1-based index names the failing binding; under v1 an endOfMibView from GET-NEXT
            // also becomes noSuchName here.
            if (vb == null || (v1 && vb.getVariable().isException())) {
                response.clear();
                response.addAll(in);
                // A SET on an unknown OID reports notWritable in v2c and v3 but noSuchName in v1.
                response.setErrorStatus(type == PDU.SET && !v1 ? PDU.notWritable : PDU.noSuchName);
                response.setErrorIndex(i + 1);
                break;
            }
            response.add(vb);
        }
        reply(event, response);
    }

    /** The binding after oid, or endOfMibView at the end of the data. */
    VariableBinding nextBinding(OID oid) {
        // higherKey is strictly greater, so an existing OID moves on to the next one;
        // 1.3.6.1.2.1.1.6.0 leads to 1.3.6.1.2.1.2.1.0.
        OID next = data.higherKey(oid);
        return next == null ? new VariableBinding(oid, Null.endOfMibView) : new VariableBinding(next, data.get(next));
    }

    void reply(CommandResponderEvent event, PDU response) {
        // The response carries the request's ID so the client can match it to its request.
        response.setRequestID(event.getPDU().getRequestID());
        try {
            event.getMessageDispatcher().returnResponsePdu(event.getMessageProcessingModel(), event.getSecurityModel(),
                    event.getSecurityName(), event.getSecurityLevel(), response, event.getMaxSizeResponsePDU(),
                    event.getStateReference(), new StatusInformation());
            // Marked processed only after the send succeeds; a failure is printed and the request
            // goes unanswered.
            event.setProcessed(true);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /** Waits up to five seconds for the count of received traps to reach n. */
    public boolean awaitTraps(int n) throws InterruptedException {
        // Absolute deadline for the wait, rechecked on each wakeup.
        long end = System.currentTimeMillis() + 5000;
        synchronized (traps) {
            // wait(100) wakes at least every 100 ms, so the deadline is checked even when no trap
            // arrives.
            while (traps.size() < n && System.currentTimeMillis() < end)
                traps.wait(100);
        }
        // Checked after the lock is released, so a trap that lands just after the loop ends still
        // counts.
        return traps.size() >= n;
    }
}
