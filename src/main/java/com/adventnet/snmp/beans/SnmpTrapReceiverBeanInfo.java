/*
 * Describes SnmpTrapReceiver to JavaBeans builder tools: its icon, one event set built on
 * TrapListener, and its editable properties with short descriptions. loadImage is inherited from
 * SnmpTargetBeanInfo.
 */
package com.adventnet.snmp.beans;

import java.awt.Image;
import java.beans.EventSetDescriptor;
import java.beans.IntrospectionException;
import java.beans.PropertyDescriptor;

public class SnmpTrapReceiverBeanInfo extends SnmpTargetBeanInfo
{
    public Image getIcon(int iconKind)
	{
		return loadImage("snmptrapreceiver.gif");
	}

    public EventSetDescriptor[] getEventSetDescriptors() 
	{
        EventSetDescriptor trapEvt =null;
        try 
		{
				// These names must match TrapListener's methods; EventSetDescriptor looks them up
				// by reflection and throws IntrospectionException if any is missing.
				String[] methodNames = {"receivedTrap"};
				trapEvt=new EventSetDescriptor(SnmpTrapReceiver.class, 
									"Trap Event",
									TrapListener.class,
									methodNames,
									"addTrapListener",
									"removeTrapListener");
        }
        catch (IntrospectionException e) 
		{
        	// A null result tells the Introspector to fall back to reflection for event sets.
        	return null;      // Error
        }
        EventSetDescriptor[] rv = { trapEvt }; 
        return rv;
	} 
	
	public PropertyDescriptor[] getPropertyDescriptors() 
	{

        try     
		{
			PropertyDescriptor[] rv = { 		
										property("port","The local SNMP port number to listen on"),
										property("localAddresses","The local addresses to listen for traps on"),
										property("contextName","The SNMPV3 Context Name"),
										property("contextID","The SNMPV3 ContextID"),
										property("principal","The SNMPV3 User Name"),
										property("authProtocol","The SNMPV3 authProtocol. 20 - NO_AUTH, 21 - "+
													"MD5, 22 - SHA"),
										property("authPassword","The SNMPV3 authPassword"),
										property("privPassword","The SNMPV3 privPassword"),
										property("community","The SNMP trap read community"),
										property("mibModules","The MIB Modules loaded by the applet/application"),
										property("snmpVersion","The SNMP version to use 0 - v1, 1 - v2c, 3 - v3"),
								};
								
		rv[9].setPropertyEditorClass(MibNamesEditor.class);
		return rv;
        }
        catch (IntrospectionException e) 
		{
            // A single missing accessor discards the whole list, and the Introspector then falls
            // back to reflection.
            return null;        // Error
        }
    }

	/**
	 * The two-argument constructor expects a getter and setter pair on SnmpTrapReceiver, e.g.
	 * "port" needs getPort and setPort and "snmpVersion" needs getSnmpVersion and setSnmpVersion.
	 */
	static PropertyDescriptor property(String name,String shortDesc) throws IntrospectionException
	{
            PropertyDescriptor p = new PropertyDescriptor(name,SnmpTrapReceiver.class);
            p.setShortDescription(shortDesc);
            return p;
	}
}
