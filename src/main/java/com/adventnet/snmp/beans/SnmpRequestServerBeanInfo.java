/*
 * Supplies JavaBeans introspection metadata for the class loaded as
 * com.adventnet.snmp.beans.SnmpRequestServer: an icon, a fixed list of described properties and
 * one event set for ResultListener. Two of the properties get custom editors, chosen by their
 * position in the descriptor array.
 */
package com.adventnet.snmp.beans;

import java.awt.Image;
import java.beans.EventSetDescriptor;
import java.beans.IntrospectionException;
import java.beans.PropertyDescriptor;
import java.beans.SimpleBeanInfo;

public class SnmpRequestServerBeanInfo extends SimpleBeanInfo {

    /**
     * The same image is returned for every iconKind; the argument is ignored.
     */
    public Image getIcon(int iconKind) {
        return loadImage("snmprequestserver.gif");
    }

    /**
     * Each entry comes from property(), which throws IntrospectionException if the bean class
     * lacks matching accessor methods for that name.
     */
    public PropertyDescriptor[] getPropertyDescriptors() {
        try {
            PropertyDescriptor[] result = {property("targetHost", "The target SNMP agent"),
                                           property("targetPort", "The target SNMP agent port"),
                                           property("contextName", "The SNMPV3 Context Name"),
                                           property("contextID", "The SNMPV3 ContextID"),
                                           property("principal", "The SNMPV3 User Name"),
                                           property("authProtocol", "The SNMPV3 authProtocol. 20 - NO_AUTH, 21 - MD5, 22 - SHA"),
                                           property("authPassword", "The SNMPV3 authPassword"),
                                           property("privPassword", "The SNMPV3 privPassword"),
					   property("community", "The target SNMP agent read community"),
					   property("writeCommunity", "The target SNMP agent write community"),
					   property("objectID", "The SNMP objectID for single variable requests"),
					   property("objectIDList", "The SNMP objectID List for multi-variable requests"),
					   property("mibModules", "The MIB Modules loaded by the applet/application - " 
								+"set object ID after loading to take effect"),
					   property("timeout", "The timeout parameter"),
					   property("retries", "The retries parameter"),	
					   property("snmpVersion", "The SNMP version to use 0 - v1, 1 - v2c, 3 - v3"),
					   property("sendTimeoutEvents", "Whether to send timeout events"),
					   property("attemptPartial", "Whether to try and get partial responses when some " +
						    "of the OIDs in a request are unsupported") };
            // Index 10 is objectID and index 12 is mibModules in the array above; inserting or
            // reordering entries before them would attach these editors to the wrong properties.
            result[10].setPropertyEditorClass(ObjectIDEditor.class); 
            result[12].setPropertyEditorClass(MibNamesEditor.class); 
            return result;
        }
        catch (IntrospectionException e) {
            // A null return makes the Introspector fall back on plain reflection, so one bad
            // property name drops every description and both editors.
            return null;
        }
    }

    /**
     * Binds the property name to the bean class and attaches the text shown as its short
     * description.
     */
    static PropertyDescriptor property(String name, String description)
        throws IntrospectionException {
            
    PropertyDescriptor p = new PropertyDescriptor(name, SnmpRequestServer.class);
        p.setShortDescription(description);
        return p;
    }
    
    public EventSetDescriptor[] getEventSetDescriptors() {
        try {
            // Each name must be a method of ResultListener, or the EventSetDescriptor constructor
            // throws IntrospectionException.
            String[] resultListenerMethods = { "setResult", "setStringResult", "setNumericResult" };
            return new EventSetDescriptor[]
                { new EventSetDescriptor
                     (SnmpRequestServer.class,
                      "result Event", ResultListener.class, 
                        resultListenerMethods, "addResultListener", "removeResultListener") };
        }
        catch (IntrospectionException e) {
            // As with properties, null leaves event discovery to default introspection.
            return null;
        }
    }
}
