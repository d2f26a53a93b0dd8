/*
 * Covers MIB loading, paging through the agent's ifTable with ClippedTable, bean metadata from
 * Introspector, and the MIB browser frame. One TestAgent serves the class, and RFC1213-MIB is
 * loaded once before the tests, so names such as sysDescr.0 and ifTable resolve in every test.
 */
package com.adventnet.snmp.beans;

import static org.junit.Assert.*;

import com.adventnet.snmp.TestAgent;
import com.adventnet.snmp.mibs.MibException;
import java.awt.GraphicsEnvironment;
import java.beans.BeanInfo;
import java.beans.Introspector;
import java.beans.PropertyDescriptor;
import org.junit.AfterClass;
import org.junit.Assume;
import org.junit.BeforeClass;
import org.junit.Test;

/** MIB loading, ClippedTable paging, the BeanInfos and the MIB browser frame. */
public class MibsAndBeansTest {
    static TestAgent agent;

    @BeforeClass
    public static void start() throws Exception {
        agent = new TestAgent();
        // SnmpTargetTest.target builds its beans against that class's static agent field.
        SnmpTargetTest.agent = agent;
        new SnmpTarget().loadMibs("mibs/RFC1213-MIB");
    }

    @AfterClass
    public static void stop() throws Exception {
        agent.close();
    }

    @Test
    public void loadedMibNamesObjectsAndAMissingFileFails() throws Exception {
        SnmpTarget target = SnmpTargetTest.target(SnmpTarget.VERSION2C, "sysDescr.0");
        assertEquals("Test agent sysDescr", target.snmpGet());
        try {
            // A missing MIB file must throw MibException. If the load returns normally, the test
            // fails.
            target.loadMibs("mibs/NO-SUCH-MIB");
            fail("loaded a missing MIB file");
        } catch (MibException expected) {
        }
    }

    @Test
    public void clippedTablePagesForwardAndBack() throws Exception {
        ClippedTable table = new ClippedTable();
        table.setTargetHost("localhost");
        table.setTargetPort(agent.port);
        table.setSnmpVersion(SnmpTarget.VERSION2C);
        // The agent's ifTable has three rows (if1 to if3), so a page size of 2 gives a full first
        // page and a one-row second page.
        table.setNumRows(2);
        table.setTableOID("ifTable");
        // setTableOID fetches the page on the bean's thread, and join waits up to 10 seconds for
        // that fetch to end. Column 0 holds ifIndex and column 1 holds ifDescr.
        table.thisThread.join(10000);
        assertEquals("1", table.getStringValueAt(0, 0));
        assertEquals("if2", table.getStringValueAt(1, 1));
        assertFalse(table.getEndFlag());

        table.setNext(true);
        // setIndex fetches the page in the direction chosen by setNext. Going forward reaches only
        // if3 and sets the end flag; going back returns to if1 and if2.
        table.setIndex();
        assertEquals("if3", table.getStringValueAt(0, 1));
        assertTrue(table.getEndFlag());

        table.setNext(false);
        table.setIndex();
        assertEquals("if1", table.getStringValueAt(0, 1));
        assertEquals("if2", table.getStringValueAt(1, 1));

        // polled, the second pass fetches rows again: here the page after the first
        ClippedTable polled = new ClippedTable();
        polled.setTargetHost("localhost");
        polled.setTargetPort(agent.port);
        polled.setSnmpVersion(SnmpTarget.VERSION2C);
        polled.setNumRows(2);
        // pollInterval is set before setTableOID so that the fetch thread repeats. The loop then
        // waits up to 3 seconds for a later pass to show the next page.
        polled.pollInterval = 1000;
        polled.setTableOID("ifTable");
        for (int i = 0; i < 60 && !"if3".equals(polled.getStringValueAt(0, 1)); i++)
            Thread.sleep(50);
        polled.thisThread.stop();
        assertEquals("if3", polled.getStringValueAt(0, 1));
    }

    @Test
    public void beanInfosGivePropertiesIconsAndTrapEvents() throws Exception {
        for (Class<?> bean : new Class<?>[] {SnmpPoller.class, SnmpRequestServer.class, SnmpTrapReceiver.class}) {
            BeanInfo info = Introspector.getBeanInfo(bean);
            assertTrue(bean.getName(), info.getPropertyDescriptors().length > 0);
            assertNotNull(bean.getName(), info.getIcon(BeanInfo.ICON_COLOR_16x16));
        }
        BeanInfo info = Introspector.getBeanInfo(SnmpTrapReceiver.class);
        assertEquals("receivedTrap", info.getEventSetDescriptors()[0].getListenerMethods()[0].getName());
        // The editor is checked only if a mibModules property is present.
        for (PropertyDescriptor property : new SnmpPollerBeanInfo().getPropertyDescriptors())
            if (property.getName().equals("mibModules"))
                assertEquals(MibNamesEditor.class, property.getPropertyEditorClass());
    }

    @Test
    public void browserFrameShowsTheLoadedMibs() {
        // The test is skipped when no display is available.
        Assume.assumeFalse(GraphicsEnvironment.isHeadless());
        BrowserFrame frame = new BrowserFrame();
        assertTrue(ObjectIDEditor.mbrowser.getMibTree().tree.getRowCount() > 1);
        frame.dispose();
    }
}
