package com.adventnet.snmp.snmp2;

import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

/**
 * The USMUserTable entry is used to store and retrieve the information regarding the
 * entity which initiate the SNMP request. 
 * The information is crucial or necessary to store in order to avoid retransalation
 * of the same info on each request.
 * The keys for the information stored is user name and SNMP engine ID
 */
public class USMUserTable
{
    /**
     * Stores the generated keys for properties, this data structure is used so 
     * that for each transaction the information need not be reparsed.
     */
    static Hashtable userTable = new Hashtable();

    /**
     * Returns enumeration of UserTable elements.
     */
    public static Enumeration getEnumeration()
    {
        return userTable.elements();           
    }
    
    /**
     * Returns entries matching with the specified host and port .
     */
    public static Vector getHashTableEntry(String host,int port)
    {
        Vector tmpHash = new Vector();
        String ip = "";
        USMUserEntry userEntry=null;
        Enumeration enm = userTable.elements();
        while (enm.hasMoreElements()) 
        {
            userEntry = (USMUserEntry) enm.nextElement();
            try
            {
                ip=InetAddress.getByName(host).getHostAddress();
            }
            catch(UnknownHostException e)
            {
            }


            if(userEntry.getEngineEntry().getRemoteHost().equals(ip) && 
               userEntry.getEngineEntry().getRemotePort() == port) 
            {
                tmpHash.addElement(userEntry);
            }            
        }
        return tmpHash;
    }
    
    /**
     * Adds the user entry to the USMUserTable, if the entry is not there earlier.
     * 
     */
    public static boolean addEntry(USMUserEntry user)
    {
        Object key = user.getHashKey();
        if (userTable.get(key) == null) 
        {
            userTable.put(key, user);
            return true;
        }
        else 
        {
            return false;
        }
    }

    /**
     * Modifies the entries user table, if the entry is available.
     * 
     */
    public static synchronized boolean modifyEntry(USMUserEntry newUserEntry)
    {
        try
        {
            USMUserEntry oldUserEntry = getEntry(newUserEntry.getUserName(),newUserEntry.getEngineID());
            oldUserEntry.setAuthProtocol(newUserEntry.getAuthProtocol());
            oldUserEntry.setAuthPassword(newUserEntry.getAuthPassword());
            oldUserEntry.setPrivPassword(newUserEntry.getPrivPassword());
            // emptied, so Snmp3Message.processMessage derives the key again from the new password
            oldUserEntry.setPrivKey(new byte[0]);
            oldUserEntry.setPrivProtocol(newUserEntry.getPrivProtocol());
            oldUserEntry.setSecurityLevel(newUserEntry.getSecurityLevel());
            return true;
        }
        catch (Exception e)
        {
            System.out.println("Exception occured while modifying entry :"+e);
            return false;
        }
        
    }
    
    /**
     * Returns the user entry for the given engine ID and user name.
     */
    public static USMUserEntry getEntry(byte [] userName,byte [] engineid)
    {
        Object key = USMUserEntry.getKey(userName,engineid);
        return (USMUserEntry) userTable.get(key);
    }

    /**
     * Removes the entry with the given engine ID and user name.
     * 
     */
    public static void removeEntry(byte [] engineID,byte [] userName) 
    {
        Object key=USMUserEntry.getKey(userName,engineID);
        userTable.remove(key);
    }

    /**
     * Removes the entry associated with the given user.
     * 
     */
    public static void removeEntry(USMUserEntry user) 
    {
        Object key = user.getHashKey();
        userTable.remove(key);
    }

    /**
     * Sets the given engine entry on all user entries with the same engine ID.
     * 
     */
    public static void updateEngineEntries(SnmpEngineEntry entry)
    {
        USMUserEntry user=null;
        Enumeration enm = userTable.elements();
        while(enm.hasMoreElements())
        {
            user = (USMUserEntry) enm.nextElement();
            if(java.util.Arrays.equals(user.engineID, entry.engineID))
            {
                user.engineEntry=entry; 
            }
        }
    }
}
