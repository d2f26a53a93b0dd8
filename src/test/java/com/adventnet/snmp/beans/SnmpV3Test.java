/*
 * Runs SNMPv3 GETs through SnmpTarget and SnmpRequestServer with the TestAgent's users, at
 * no-auth, MD5, SHA and privacy levels. The engine table and USM user table are static, so entries
 * added or changed in one test stay in place for later ones. v3Target sets the principal and
 * passwords before create_v3_tables, which builds the user entries from them.
 */
package com.adventnet.snmp.beans;

import static org.junit.Assert.*;

import com.adventnet.snmp.TestAgent;
import com.adventnet.snmp.snmp2.SnmpEngineEntry;
import com.adventnet.snmp.snmp2.SnmpEngineTable;
import com.adventnet.snmp.snmp2.USMUserEntry;
import com.adventnet.snmp.snmp2.USMUserTable;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/** SNMPv3 GETs through SnmpTarget: engine discovery, time sync, MD5/SHA authentication, DES privacy. */
public class SnmpV3Test {
    static TestAgent agent;

    @BeforeClass
    public static void start() throws Exception {
        agent = new TestAgent();
    }

    @AfterClass
    public static void stop() throws Exception {
        agent.close();
    }

    static String get(String user, int authProtocol, String authPassword, String privPassword) {
        return v3Target(user, authProtocol, authPassword, privPassword).snmpGet();
    }

    static SnmpTarget v3Target(String user, int authProtocol, String authPassword, String privPassword) {
        SnmpTarget target = new SnmpTarget();
        target.setTargetHost("localhost");
        target.setTargetPort(agent.port);
        target.setSnmpVersion(SnmpTarget.VERSION3);
        target.setTimeout(2);
        target.setObjectID("1.3.6.1.2.1.1.1.0");
        target.setPrincipal(user);
        target.setAuthProtocol(authProtocol);
        target.setAuthPassword(authPassword);
        target.setPrivPassword(privPassword);
        target.create_v3_tables();
        return target;
    }

    @Test
    public void getsAtEverySecurityLevel() {
        // an engine entry left empty, as by a failed discovery, is discovered again; a user of an
        // engine ID that differs only in a byte above 0x7f does not get this engine's entry
        SnmpEngineTable.addEntry(new SnmpEngineEntry("localhost", agent.port));
        byte[] otherEngine = agent.engineID.getValue().clone();
        otherEngine[0] ^= 1;
        USMUserEntry other = new USMUserEntry("other".getBytes(), otherEngine);
        USMUserTable.addEntry(other);
        assertEquals(other.hashCode(), new USMUserEntry("other".getBytes(), otherEngine.clone()).hashCode());
        assertEquals("Test agent sysDescr", get("noAuthUser", 21, "", ""));
        // Discovering this agent must not attach its engine entry to a user whose engine ID
        // differs by one bit.
        assertNull(other.getEngineEntry());
        assertEquals("Test agent sysDescr", get("md5User", 21, "md5password", ""));
        assertEquals("Test agent sysDescr", get("shaUser", 22, "shapassword", ""));
        assertEquals("Test agent sysDescr", get("privUser", 21, "md5password", "privpassword"));
    }

    @Test
    public void aModifiedPrivacyPasswordTakesEffectAndTheSessionContextIsSent() throws Exception {
        SnmpTarget target = v3Target("privUser", 21, "md5password", "privpassword");
        // The context name set on the session must reach the agent, which records it in
        // lastContext. The finally block clears it so that later requests on the session send no
        // context.
        target.session.setContextName("ctx".getBytes());
        try {
            assertEquals("Test agent sysDescr", target.snmpGet());
            assertEquals("ctx", agent.lastContext.toString());
        } finally {
            target.session.setContextName(null);
        }
        USMUserEntry changed = new USMUserEntry("privUser".getBytes(), agent.engineID.getValue());
        changed.setAuthProtocol(21);
        changed.setAuthPassword("md5password".getBytes());
        changed.setPrivPassword("otherpassword".getBytes());
        changed.setPrivProtocol(50);
        changed.setSecurityLevel((byte) 3);
        // Replacing privUser's entry with a different privacy password makes the get fail with
        // null. Restoring the original password makes it succeed again.
        assertTrue(USMUserTable.modifyEntry(changed));
        assertNull(target.snmpGet());
        changed.setPrivPassword("privpassword".getBytes());
        assertTrue(USMUserTable.modifyEntry(changed));
        assertEquals("Test agent sysDescr", target.snmpGet());
    }

    @Test
    public void wrongPasswordGetsNoAnswer() {
        // A wrong authentication password gets no answer, so the get returns null once the
        // two-second timeout runs out.
        assertNull(get("md5User", 21, "wrongpassword", ""));
    }

    @Test
    public void requestServerGetsWithPrivacy() throws Exception {
        SnmpRequestServer server = new SnmpRequestServer();
        server.setTargetHost("localhost");
        server.setTargetPort(agent.port);
        server.setSnmpVersion(SnmpServer.VERSION3);
        server.setObjectID("1.3.6.1.2.1.1.1.0");
        server.setPrincipal("privUser");
        server.setAuthProtocol(21);
        server.setAuthPassword("md5password");
        server.setPrivPassword("privpassword");
        SnmpEngineTable.addEntry(new SnmpEngineEntry("localhost", agent.port)); // left by a failed discovery
        server.create_v3_tables();
        SnmpTargetTest.Recorder recorder = new SnmpTargetTest.Recorder();
        server.addResultListener(recorder);
        server.sendGetRequest();
        // The reply's string result is the Recorder's second entry, after the pdu.
        AsyncTest.await(recorder.got, 2);
        assertEquals("Test agent sysDescr", recorder.got.get(1));
    }
}
