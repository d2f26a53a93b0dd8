/*
 * Describes the SNMP poller bean to JavaBeans tools by supplying its icon and a fixed, ordered
 * array of named and described property descriptors, with custom editor classes attached to two of
 * them.
 */
package com.adventnet.snmp.beans;

import java.awt.Image;
import java.beans.IntrospectionException;
import java.beans.PropertyDescriptor;

public class SnmpPollerBeanInfo extends SnmpTargetBeanInfo {

    public Image getIcon(int iconType) {
        // The same image is returned whatever icon type is requested.
        return loadImage("snmppoller.gif");
    }

    public PropertyDescriptor[] getPropertyDescriptors() {
        try {
            // Order matters here: the editors below are attached by array index, so inserting or
            // moving an entry shifts which property receives them.
            PropertyDescriptor[] pdList = 
            {
                property ("targetHost", "The target SNMP agent"),
                property ("targetPort", "The target SNMP agent port"),
                property ("contextName", "The SNMPV3 Context Name"),
		property ("contextID", "The SNMPV3 ContextID"),
                property ("principal", "The SNMPV3 User Name"),
                property ("authProtocol", "The SNMPV3 authProtocol. 20 - NO_AUTH, 21 - MD5, 22 - SHA"),
	        property ("authPassword", "The SNMPV3 authPassword"),
	        property ("privPassword", "The SNMPV3 privPassword"),	 
                property ("community", "The target SNMP agent read community"),
                property ("writeCommunity", "The target SNMP agent write community"),
                property ("objectID", "The SNMP objectID for single variable requests"),
                property ("objectIDList", "The SNMP objectID List for multi-variable requests"),
                property ("mibModules", "The MIB Modules loaded by the applet/application - set object ID after loading to take effect"),
                property ("pollInterval", "The Polling Interval"),
                property ("timeout", "The timeout parameter"),
                property ("retries", "The retries parameter"),
                property ("snmpVersion", "The SNMP version to use 0 - v1, 1 - v2c, 3 - v3"),
                property ("sendTimeoutEvents", "Whether to send timeout events"),
                property ("attemptPartial","Whether to try and get partial responses when some of the OIDs in a request are unsupported"),
            };
            // Index 10 is the objectID entry and 12 the mibModules entry.
            pdList[10].setPropertyEditorClass(ObjectIDEditor.class);
            pdList[12].setPropertyEditorClass(MibNamesEditor.class);
            return pdList;
        }
        catch (IntrospectionException ex) {}
        // Returning null tells the JavaBeans Introspector to fall back to reflection-based
        // discovery of the properties.
        return null;
    }
}
