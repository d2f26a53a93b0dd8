/*
 * Runs synchronous SnmpTarget calls against a TestAgent over v1 and v2c: get, get-next, set,
 * get-bulk, subtree walks, agent errors, timeouts, result listeners, and the removal of
 * unreferenced targets from the shared TARGETS table. The static agent field, the target helper
 * and Recorder are also used by the other test classes, which assign agent before calling target.
 */
package com.adventnet.snmp.beans;

import static org.junit.Assert.*;

import com.adventnet.snmp.TestAgent;
import java.net.DatagramSocket;
import java.util.Vector;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.snmp4j.smi.OID;
import org.snmp4j.smi.OctetString;

/** The synchronous SnmpTarget jobs against a real agent, for SNMPv1 and v2c. */
public class SnmpTargetTest {
    static TestAgent agent;

    @BeforeClass
    public static void start() throws Exception {
        agent = new TestAgent();
        // The loaded MIBs are shared by every bean, so results name their OIDs in all tests.
        new SnmpTarget().loadMibs("mibs/RFC1213-MIB");
    }

    @AfterClass
    public static void stop() throws Exception {
        agent.close();
    }

    /**
     * Builds a bean for localhost at the agent's port with a two-second timeout and the given
     * OIDs. The agent field must already be set.
     */
    static SnmpTarget target(int version, String... oids) {
        SnmpTarget target = new SnmpTarget();
        target.setTargetHost("localhost");
        target.setTargetPort(agent.port);
        target.setSnmpVersion(version);
        target.setTimeout(2);
        target.setObjectIDList(oids);
        return target;
    }

    /** Records what a ResultListener is given. */
    static class Recorder implements ResultListener {
        Vector<Object> got = new Vector<>();
        /**
         * Each reply calls setResult first, which records the error if there is one and the pdu
         * otherwise. It then calls the string or numeric method depending on the value, which puts
         * the value at index 1.
         */
        public void setResult(ResultEvent e) { got.add(e.error != null ? e.error : e.pdu); }
        public void setStringResult(String s) { got.add(s); }
        public void setNumericResult(long n) { got.add(n); }
    }

    @Test
    public void getsSysDescr() {
        assertEquals("Test agent sysDescr", target(SnmpTarget.VERSION2C, "1.3.6.1.2.1.1.1.0").snmpGet());
        assertEquals("Test agent sysDescr", target(SnmpTarget.VERSION1, "1.3.6.1.2.1.1.1.0").snmpGet());
    }

    @Test
    public void getNextAdvancesTheObjectID() {
        SnmpTarget target = target(SnmpTarget.VERSION1, "1.3.6.1.2.1.1.4.0");
        // Each get-next also moves the bean's object ID forward: sysContact.0 gives sysName.0
        // ("testhost"), then sysLocation.0 ("lab"). The ID is shown by its MIB name.
        assertEquals("testhost", target.snmpGetNext());
        assertEquals("lab", target.snmpGetNext());
        assertEquals("sysLocation.0", target.getObjectID());
    }

    @Test
    public void setsWithTheWriteCommunity() throws Exception {
        SnmpTarget target = target(SnmpTarget.VERSION2C, "1.3.6.1.2.1.1.4.0");
        // The read community is set to one the agent refuses, so a successful set shows it was
        // sent with "private". The agent's stored value confirms the write.
        target.setCommunity("nobody");
        target.setWriteCommunity("private");
        assertEquals("root", target.snmpSet("root", (byte) 4));
        assertEquals(new OctetString("root"), agent.data.get(new OID("1.3.6.1.2.1.1.4.0")));
    }

    @Test
    public void getBulkGivesOneRowPerOID() {
        SnmpTarget target = target(SnmpTarget.VERSION2C, "1.3.6.1.2.1.2.2.1.1", "1.3.6.1.2.1.2.2.1.2");
        // With two column OIDs and 3 repetitions, each OID gets its own row of three values. The
        // bean's object IDs advance to the last instance fetched, such as ifDescr.3.
        target.setMaxRepetitions(3);
        String[][] rows = target.snmpGetBulkList();
        assertArrayEquals(new String[] {"1", "2", "3"}, rows[0]);
        assertArrayEquals(new String[] {"if1", "if2", "if3"}, rows[1]);
        assertEquals("ifDescr.3", target.getObjectID(1));

        // Three non-repeaters against two OIDs makes the call return null and sets the error text
        // instead of sending anything.
        target.setNonRepeaters(3);
        assertNull(target.snmpGetBulkList());
        assertEquals("Non-repeaters exceed oid count", target.getErrorString());

        // a non-repeater takes one binding, and each repeating OID keeps all its repetitions
        target = target(SnmpTarget.VERSION2C, "1.3.6.1.2.1.1.1", "1.3.6.1.2.1.2.2.1.1", "1.3.6.1.2.1.2.2.1.2");
        target.setNonRepeaters(1);
        target.setMaxRepetitions(3);
        rows = target.snmpGetBulkList();
        assertEquals("Test agent sysDescr", rows[0][0]);
        assertArrayEquals(new String[] {"1", "2", "3"}, rows[1]);
        assertArrayEquals(new String[] {"if1", "if2", "if3"}, rows[2]);
    }

    @Test
    public void walksASubtreeAndStopsAtItsEnd() {
        for (int version : new int[] {SnmpTarget.VERSION1, SnmpTarget.VERSION2C}) {
            // Each walk row holds one value. Both versions stop after if3 rather than going on
            // into the next column.
            String[][] rows = target(version, "1.3.6.1.2.1.2.2.1.2").snmpGetAllList();
            assertEquals(3, rows.length);
            assertEquals("if3", rows[2][0]);
        }
        // the end of the agent's data, where v2c answers with endOfMibView
        assertEquals(1, target(SnmpTarget.VERSION2C, "1.3.6.1.2.1.31").snmpGetAllList().length);
    }

    @Test
    public void agentErrorsGiveNullAndTheirText() {
        SnmpTarget v1 = target(SnmpTarget.VERSION1, "1.3.6.1.2.1.1.99.0");
        assertNull(v1.snmpGet());
        // In v1 a missing object gives null, and the error text includes the agent's noSuchName
        // message and error index 1.
        assertTrue(v1.getErrorString(), v1.getErrorString().contains("There is no such variable name in this MIB.\nErrindex: 1"));

        SnmpTarget v2 = target(SnmpTarget.VERSION2C, "1.3.6.1.2.1.1.1.0", "1.3.6.1.2.1.1.99.0");
        Recorder recorder = new Recorder();
        v2.addResultListener(recorder);
        v2.setSendTimeoutEvents(true);
        assertNull(v2.snmpGetList());
        assertTrue(v2.getErrorString(), v2.getErrorString().startsWith("Error Indication in response: No such object"));
        // In v2c one missing object makes the whole list null. The listener's first entry is the
        // ResultEvent's error, which equals the bean's error string.
        assertEquals(v2.getErrorString(), recorder.got.get(0));
    }

    @Test
    public void timeoutToAClosedPortSetsTheErrorAndTellsListeners() throws Exception {
        DatagramSocket socket = new DatagramSocket();
        // Closing the socket leaves a port with no listener, so the get has to time out.
        int closed = socket.getLocalPort();
        socket.close();
        SnmpTarget target = target(SnmpTarget.VERSION2C, "1.3.6.1.2.1.1.1.0");
        target.setTargetPort(closed);
        target.setTimeout(1);
        Recorder recorder = new Recorder();
        target.addResultListener(recorder);
        assertNull(target.snmpGet());
        assertEquals("Request timed out to: localhost", target.getErrorString());
        // Without setSendTimeoutEvents, a timeout only sets the error string and listeners hear
        // nothing.
        assertTrue(recorder.got.isEmpty());

        target.setSendTimeoutEvents(true);
        assertNull(target.snmpGet());
        assertEquals("Request timed out to: localhost", recorder.got.get(0));

        // another target's timeout, set on the shared session, does not stretch this one's
        target(SnmpTarget.VERSION2C, "1.3.6.1.2.1.1.1.0").setTimeout(6);
        long start = System.currentTimeMillis();
        assertNull(target.snmpGet());
        // Finishing in under 4 seconds shows that this target still used its own 1-second timeout,
        // not the 6 seconds set by the other target.
        assertTrue(System.currentTimeMillis() - start < 4000);
    }

    @Test
    public void aDroppedTargetLeavesTheSharedTable() throws Exception {
        new SnmpTarget();
        Vector<?> targets = (Vector<?>) SnmpServer.snmpStore.get("TARGETS");
        // The size is read after the unreferenced target has registered itself. The loop runs
        // garbage collection for up to five seconds until the table shrinks.
        int registered = targets.size();
        for (int i = 0; i < 50 && targets.size() >= registered; i++) {
            System.gc();
            Thread.sleep(100);
        }
        assertTrue(targets.size() < registered);
    }

    @Test
    public void listenersGetEachResult() {
        SnmpTarget target = target(SnmpTarget.VERSION2C, "1.3.6.1.2.1.2.1.0");
        Recorder recorder = new Recorder();
        target.addResultListener(recorder);
        assertEquals("3", target.snmpGet());
        assertEquals(2, recorder.got.size());
        // ifNumber is 3. Its result arrives as a numeric long, as the second entry after the pdu.
        assertEquals(3L, recorder.got.get(1));
    }
}
