package com.adventnet.snmp.beans;

import static org.junit.Assert.*;

import com.adventnet.snmp.TestAgent;
import com.adventnet.snmp.snmp2.SnmpOID;
import java.net.DatagramSocket;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/** The synchronous SnmpTarget jobs against a real agent, for SNMPv1 and v2c. */
public class SnmpTargetTest {
    static TestAgent agent;

    @BeforeClass
    public static void start() throws Exception {
        agent = new TestAgent();
    }

    @AfterClass
    public static void stop() throws Exception {
        agent.close();
    }

    static SnmpTarget target(int version, String... oids) {
        SnmpTarget target = new SnmpTarget();
        target.setTargetHost("localhost");
        target.setTargetPort(agent.port);
        target.setSnmpVersion(version);
        target.setTimeout(2);
        target.setObjectIDList(oids);
        return target;
    }

    @Test
    public void getsSysDescr() {
        assertEquals("Test agent sysDescr", target(SnmpTarget.VERSION2C, "1.3.6.1.2.1.1.1.0").snmpGet());
        assertEquals("Test agent sysDescr", target(SnmpTarget.VERSION1, "1.3.6.1.2.1.1.1.0").snmpGet());
    }
}
