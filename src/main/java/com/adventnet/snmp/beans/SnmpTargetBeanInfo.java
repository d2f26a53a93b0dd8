/*
 * Base bean info for the SNMP beans; supplies the property() helper that builds a described
 * PropertyDescriptor for the bean class named by the calling BeanInfo class.
 */
package com.adventnet.snmp.beans;

import java.beans.IntrospectionException;
import java.beans.PropertyDescriptor;
import java.beans.SimpleBeanInfo;

public class SnmpTargetBeanInfo extends SimpleBeanInfo {
    /** The bean class is the caller's class name without its "BeanInfo" suffix. */
    static PropertyDescriptor property(String name, String shortDescription) throws IntrospectionException {
        Class<?> caller = StackWalker.getInstance(StackWalker.Option.RETAIN_CLASS_REFERENCE).getCallerClass();
        String info = caller.getName();
        if (!info.endsWith("BeanInfo"))
            throw new IntrospectionException("Not called from a BeanInfo class: " + info);
        Class<?> bean;
        try {
            bean = Class.forName(info.substring(0, info.length() - 8), false, caller.getClassLoader());
        } catch (ClassNotFoundException e) {
            throw new IntrospectionException("No bean class for " + info);
        }
        PropertyDescriptor p = new PropertyDescriptor(name, bean);
        p.setShortDescription(shortDescription);
        return p;
    }
}
