/*
 * Runs the asynchronous beans against one TestAgent started for the whole class: SnmpRequestServer
 * replies and timeouts, SnmpPoller counter deltas fed to a LineGraphBean, traps the beans send to
 * the agent, and traps an SnmpTrapReceiver takes in and passes through a NotificationAdaptor. The
 * agent is also stored in SnmpTargetTest, whose target helper and Recorder these tests reuse.
 * Results come in on other threads, so each test waits in a bounded sleep loop before it asserts.
 * freePort supplies ports that requests can time out on or receivers can bind, and field reads
 * trap header values that have no getters.
 */
package com.adventnet.snmp.beans;

import static org.junit.Assert.*;

import com.adventnet.snmp.TestAgent;
import com.adventnet.snmp.snmp2.SnmpAPI;
import com.adventnet.snmp.snmp2.SnmpPDU;
import com.adventnet.snmp.snmp2.USMUserTable;
import com.adventnet.snmp.ui.LineGraphBean;
import java.lang.management.ManagementFactory;
import java.lang.management.ThreadMXBean;
import java.net.DatagramSocket;
import java.util.List;
import java.util.Vector;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.snmp4j.PDU;
import org.snmp4j.PDUv1;
import org.snmp4j.ScopedPDU;
import org.snmp4j.CommunityTarget;
import org.snmp4j.UserTarget;
import org.snmp4j.mp.SnmpConstants;
import org.snmp4j.security.SecurityLevel;
import org.snmp4j.smi.*;

/** The asynchronous jobs: SnmpRequestServer, SnmpPoller, and traps sent, received and converted. */
public class AsyncTest {
    static TestAgent agent;

    @BeforeClass
    public static void start() throws Exception {
        agent = new TestAgent();
        // SnmpTargetTest.target reads SnmpTargetTest's own static agent field, so it has to point
        // at this agent before trapsAndNotificationsReachTheAgent calls target().
        SnmpTargetTest.agent = agent;
    }

    @AfterClass
    public static void stop() throws Exception {
        agent.close();
    }

    static int freePort() throws Exception {
        // Port 0 lets the system pick a free UDP port, and the socket is closed at once, so
        // nothing listens there afterwards: requests sent to it time out, and a receiver can bind
        // it.
        try (DatagramSocket socket = new DatagramSocket(0)) {
            return socket.getLocalPort();
        }
    }

    /** Waits up to five seconds for the list to hold n items. */
    static void await(List<?> list, int n) throws InterruptedException {
        // Callers pass Vectors because listener threads add items while this loop reads the size
        // from the test thread.
        for (int i = 0; i < 50 && list.size() < n; i++)
            Thread.sleep(100);
        assertTrue("expected " + n + " items, got " + list, list.size() >= n);
    }

    /** A trap header field of the PDU, which has setters alone. */
    static Object field(SnmpPDU pdu, String name) throws Exception {
        // getDeclaredField looks only at fields declared in SnmpPDU itself, not at inherited ones,
        // and a name that is not there throws NoSuchFieldException.
        java.lang.reflect.Field field = SnmpPDU.class.getDeclaredField(name);
        field.setAccessible(true);
        return field.get(pdu);
    }

    @Test
    public void requestServerDeliversRepliesAndTimeouts() throws Exception {
        SnmpRequestServer server = new SnmpRequestServer();
        server.setTargetHost("localhost");
        server.setTargetPort(agent.port);
        server.setSnmpVersion(SnmpServer.VERSION2C);

        // A RequestEvent's own listener gets its reply, here a get-next, with no other listener added.
        SnmpTargetTest.Recorder own = new SnmpTargetTest.Recorder();
        // addRequest returns a value above zero on success. A Recorder gets two entries per reply:
        // first the ResultEvent's pdu or error, then the string result. That is why the test waits
        // for 2 entries and reads index 1. The get-next from sysContact.0 returns sysName.0, which
        // holds "testhost".
        assertTrue(server.addRequest(new RequestEvent(this, -95, new String[] {"1.3.6.1.2.1.1.4.0"}, null, own)) > 0);
        await(own.got, 2);
        assertEquals("testhost", own.got.get(1));

        server.setObjectID("1.3.6.1.2.1.1.1.0");
        SnmpTargetTest.Recorder all = new SnmpTargetTest.Recorder();
        server.addResultListener(all);
        assertTrue(server.sendGetRequest() > 0);
        await(all.got, 2);
        assertEquals("Test agent sysDescr", all.got.get(1));

        // Pointing at a closed port with a one-second timeout and no retries forces a timeout.
        // Because timeout events are on, the listener gets the "Timed out : " text as its third
        // entry, after the two entries from the earlier reply.
        server.setTargetPort(freePort());
        server.setTimeout(1);
        server.setRetries(0);
        server.setSendTimeoutEvents(true);
        server.sendGetRequest();
        await(all.got, 3);
        assertEquals("Timed out : ", all.got.get(2));
    }

    @Test
    public void pollerGivesCounterDeltasToTheGraph() throws Exception {
        SnmpPoller poller = new SnmpPoller();
        LineGraphBean graph = new LineGraphBean();
        poller.addResultListener(graph);
        poller.setTimeout(2);
        poller.setObjectID("1.3.6.1.2.1.2.2.1.10.1");
        poller.setTargetPort(agent.port);
        poller.setTargetHost("localhost");
        poller.setPollInterval(1);
        // Only once the first poll has read the counter, so that lastCounterValue is no longer -1,
        // is the counter raised. This way the first delta covers just the change made on the next
        // line.
        for (int i = 0; i < 50 && poller.lastCounterValue == -1; i++)
            Thread.sleep(100);
        agent.put("1.3.6.1.2.1.2.2.1.10.1", new Counter32(1500));
        for (int i = 0; i < 50 && graph.getValues().length == 0; i++)
            Thread.sleep(100);
        // The graph's single value of 500 is the difference between the 1500 set above and the
        // earlier reading.
        assertArrayEquals(new long[] {500}, graph.getValues());

        poller.stopPolling();
        // 1.5 seconds is longer than the one-second poll interval, so a stopped poller that still
        // polled would have added a second value.
        Thread.sleep(1500);
        assertEquals(1, graph.getValues().length);
        poller.restartPolling();
        for (int i = 0; i < 30 && graph.getValues().length == 1; i++)
            Thread.sleep(100);
        // The counter has not changed since the last poll, so the delta after restart is 0.
        assertArrayEquals(new long[] {500, 0}, graph.getValues());
        poller.stopPolling();

        // with auto polling off the thread waits between rounds instead of spinning
        poller.setAutoActive(false);
        poller.setPollInterval(1);
        ThreadMXBean threads = ManagementFactory.getThreadMXBean();
        long cpu = threads.getThreadCpuTime(poller.thisThread.getId());
        Thread.sleep(600);
        // getThreadCpuTime returns nanoseconds. Less than 200 ms of CPU over 600 ms of sleep shows
        // the polling thread spends that time waiting.
        assertTrue(threads.getThreadCpuTime(poller.thisThread.getId()) - cpu < 200_000_000L);
    }

    @Test
    public void trapsAndNotificationsReachTheAgent() throws Exception {
        // agent.traps collects traps across the tests, so this test only looks at entries from the
        // index `before` onward.
        int before = agent.traps.size();
        SnmpTarget v1 = SnmpTargetTest.target(SnmpTarget.VERSION1, "1.3.6.1.2.1.1.5.0");
        v1.loadMibs("mibs/RFC1213-MIB");
        // The arguments are the enterprise, the agent address, generic type 6, specific type 7,
        // uptime 100 and the values. "trapper" is bound to the target's object ID sysName.0, and
        // the test checks it as the first varbind.
        v1.snmpSendTrap("1.3.6.1.4.1.99999", "127.0.0.1", 6, 7, 100, new String[] {"trapper"});
        SnmpTarget v2 = SnmpTargetTest.target(SnmpTarget.VERSION2C, "1.3.6.1.2.1.1.5.0");
        // The v2c notification carries uptime 200 and the given trap OID. Its value "notifier" is
        // bound to sysName.0, and the test reads it back under that OID.
        v2.snmpSendNotification(200, "1.3.6.1.4.1.99999.0.8", new String[] {"notifier"});
        SnmpRequestServer server = new SnmpRequestServer();
        server.setTargetHost("localhost");
        server.setTargetPort(agent.port);
        server.setSnmpVersion(SnmpServer.VERSION1);
        server.sendTrap("1.3.6.1.4.1.99999", "127.0.0.1", 6, 9, 300, null);
        // The indexes used below assume the three traps arrive in the order they were sent.
        assertTrue(agent.awaitTraps(before + 3));

        PDUv1 trap = (PDUv1) agent.traps.get(before);
        assertEquals(new OID("1.3.6.1.4.1.99999"), trap.getEnterprise());
        assertEquals(7, trap.getSpecificTrap());
        assertEquals(new OctetString("trapper"), trap.get(0).getVariable());
        PDU notification = agent.traps.get(before + 1);
        assertEquals(PDU.TRAP, notification.getType());
        assertEquals(new OID("1.3.6.1.4.1.99999.0.8"), notification.getVariable(SnmpConstants.snmpTrapOID));
        assertEquals(new OctetString("notifier"), notification.getVariable(new OID("1.3.6.1.2.1.1.5.0")));
        assertEquals(9, ((PDUv1) agent.traps.get(before + 2)).getSpecificTrap());
    }

    static void sendV1Trap(int port, int specific) throws Exception {
        PDUv1 v1 = new PDUv1();
        v1.setType(PDU.V1TRAP);
        v1.setEnterprise(new OID("1.3.6.1.4.1.99999"));
        v1.setGenericTrap(PDUv1.ENTERPRISE_SPECIFIC);
        v1.setSpecificTrap(specific);
        CommunityTarget<UdpAddress> community = new CommunityTarget<>(new UdpAddress("127.0.0.1/" + port), new OctetString("public"));
        community.setVersion(SnmpConstants.version1);
        // The trap is sent from the agent's own snmp session with community "public". The specific
        // type is what lets a test tell one delivery from another.
        agent.snmp.send(v1, community);
    }

    @Test
    public void aReceiverMovedToAnotherPortLeavesTheOldOne() throws Exception {
        // The server is created before the receivers but used only at the end, after the receivers
        // have moved ports and closed a session, to show that its timeouts still fire.
        SnmpRequestServer server = new SnmpRequestServer();
        int first = freePort(), second = freePort();
        SnmpTrapReceiver moved = new SnmpTrapReceiver(), stays = new SnmpTrapReceiver();
        Vector<TrapEvent> movedGot = new Vector<>(), staysGot = new Vector<>();
        moved.addTrapListener(movedGot::add);
        stays.addTrapListener(staysGot::add);
        moved.setPort(first);
        stays.setPort(first);
        // Both receivers first bind the same port, then one moves away. The trap sent to the first
        // port must reach only the receiver that stayed.
        moved.setPort(second);
        sendV1Trap(first, 1);
        await(staysGot, 1);
        // The extra 200 ms gives a stray delivery to the receiver that moved time to show up
        // before the test checks that its list is empty.
        Thread.sleep(200);
        assertTrue(movedGot.isEmpty());

        // the last receiver on a port closes its session, and a new receiver there opens another
        stays.setPort(second);
        SnmpTrapReceiver next = new SnmpTrapReceiver();
        Vector<TrapEvent> nextGot = new Vector<>();
        next.addTrapListener(nextGot::add);
        next.setPort(first);
        sendV1Trap(first, 2);
        await(nextGot, 1);

        // the API shared with the request server still runs its timeouts
        server.setTargetHost("localhost");
        server.setTargetPort(freePort());
        server.setObjectID("1.3.6.1.2.1.1.1.0");
        server.setTimeout(1);
        server.setSendTimeoutEvents(true);
        SnmpTargetTest.Recorder timeouts = new SnmpTargetTest.Recorder();
        server.addResultListener(timeouts);
        server.sendGetRequest();
        await(timeouts.got, 1);
    }

    @Test
    public void trapReceiverDeliversV1V2cAndV3TrapsAndTheAdaptorConverts() throws Exception {
        int port = freePort();
        SnmpTrapReceiver receiver = new SnmpTrapReceiver();
        receiver.setSnmpVersion(3);
        receiver.setPrincipal("trapUser");
        // The receiver is set up with the same protocol code 22 that SnmpV3Test pairs with
        // shaUser, but with a wrong password. Its first user entry therefore cannot authenticate
        // the agent's v3 trap.
        receiver.setAuthProtocol(22);
        receiver.setAuthPassword("wrongpassword");
        receiver.setPrivPassword("privpassword");
        receiver.setPort(port);
        receiver.createUserEntry(agent.engineID.getValue(), (byte) 3);
        NotificationAdaptor adaptor = new NotificationAdaptor();
        receiver.addTrapListener(adaptor);
        Vector<SnmpPDU> got = new Vector<>();
        // The adaptor turns each TrapEvent into an SnmpPDU event, so `got` collects PDUs whose
        // header fields are checked at the end.
        adaptor.addTrapListener(e -> got.add(e.getTrapPDU()));

        UdpAddress to = new UdpAddress("127.0.0.1/" + port);
        ScopedPDU v3 = new ScopedPDU();
        v3.setType(PDU.TRAP);
        v3.add(new VariableBinding(SnmpConstants.sysUpTime, new TimeTicks(600)));
        v3.add(new VariableBinding(SnmpConstants.snmpTrapOID, SnmpConstants.linkDown));
        UserTarget<UdpAddress> user = new UserTarget<>(to, new OctetString("trapUser"), agent.engineID.getValue(), SecurityLevel.AUTH_PRIV);
        agent.snmp.send(v3, user); // the receiver's auth key is wrong: dropped, so the v1 trap comes first
        sendV1Trap(port, 4);
        await(got, 1);
        // The user entry is removed and created again with the correct password, because the entry
        // built from the wrong key stays in the table until then.
        USMUserTable.removeEntry(agent.engineID.getValue(), "trapUser".getBytes());
        receiver.setAuthPassword("shapassword");
        receiver.createUserEntry(agent.engineID.getValue(), (byte) 3);

        PDU v2 = new PDU();
        v2.setType(PDU.TRAP);
        v2.add(new VariableBinding(SnmpConstants.sysUpTime, new TimeTicks(500)));
        v2.add(new VariableBinding(SnmpConstants.snmpTrapOID, new OID("1.3.6.1.4.1.99999.0.5")));
        CommunityTarget<UdpAddress> community = new CommunityTarget<>(to, new OctetString("public"));
        community.setVersion(SnmpConstants.version2c);
        // The adaptor maps this v2c trap, with trap OID ...99999.0.5 and uptime 500, to enterprise
        // 1.3.6.1.4.1.99999, trap type 6, specific type 5 and upTime 500, as the checks below
        // expect.
        agent.snmp.send(v2, community);
        await(got, 2);

        // The same v3 trap is sent again and now authenticates. Its linkDown trap OID becomes trap
        // type 2, with upTime 600.
        agent.snmp.send(v3, user);
        await(got, 3);

        // An inform sender learns the receiver's time from its report, then sends in time.
        receiver.createUserEntry(SnmpAPI.getSnmpEngineID(), (byte) 3);
        // The v3 PDU is reused: its type becomes an inform and a sysName binding is added, and the
        // test looks for that binding in the fourth PDU.
        v3.setType(PDU.INFORM);
        v3.add(new VariableBinding(SnmpConstants.sysName, new OctetString("informer")));
        UserTarget<UdpAddress> informer = new UserTarget<>(to, new OctetString("trapUser"), SnmpAPI.getSnmpEngineID(), SecurityLevel.AUTH_PRIV);
        informer.setTimeout(500);
        agent.snmp.send(v3, informer);
        await(got, 4);

        assertEquals(4, field(got.get(0), "specificType"));
        // replaceFirst strips a leading dot, if there is one, from the enterprise's string form
        // before it is compared.
        assertEquals("1.3.6.1.4.1.99999", String.valueOf(field(got.get(1), "enterprise")).replaceFirst("^\\.", ""));
        assertEquals(6, field(got.get(1), "trapType"));
        assertEquals(5, field(got.get(1), "specificType"));
        assertEquals(500L, field(got.get(1), "upTime"));
        assertEquals(2, field(got.get(2), "trapType"));
        assertEquals(600L, field(got.get(2), "upTime"));
        assertTrue(got.get(3).getVariableBindings().toString().contains("informer"));
    }
}
