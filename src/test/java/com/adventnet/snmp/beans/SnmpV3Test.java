package com.adventnet.snmp.beans;

import static org.junit.Assert.*;

import com.adventnet.snmp.TestAgent;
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
        return target.snmpGet();
    }

    @Test
    public void getsAtEverySecurityLevel() {
        assertEquals("Test agent sysDescr", get("noAuthUser", 21, "", ""));
        assertEquals("Test agent sysDescr", get("md5User", 21, "md5password", ""));
        assertEquals("Test agent sysDescr", get("shaUser", 22, "shapassword", ""));
        assertEquals("Test agent sysDescr", get("privUser", 21, "md5password", "privpassword"));
    }

    @Test
    public void wrongPasswordGetsNoAnswer() {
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
        server.create_v3_tables();
        SnmpTargetTest.Recorder recorder = new SnmpTargetTest.Recorder();
        server.addResultListener(recorder);
        server.sendGetRequest();
        AsyncTest.await(recorder.got, 2);
        assertEquals("Test agent sysDescr", recorder.got.get(1));
    }
}
