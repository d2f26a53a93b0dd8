/*
 * Drives SNMP get, getnext, getbulk, set, trap and notification requests against one target. An
 * ordered list of object identifiers (oidList) and a parallel list of values (varList) are kept
 * between calls. Getnext and getbulk write the returned OIDs back into oidList, so repeating a
 * call walks forward, and the table walk repeats getnext until the first column leaves its
 * starting subtree. Each validated response goes to genEvent before results return; failures set
 * the error string and yield null, while value conversion problems raise DataException.
 * create_v3_tables builds SNMPv3 engine and user entries from the host, port and credential
 * properties, so those must be set first.
 */
package com.adventnet.snmp.beans;

import com.adventnet.snmp.mibs.MibException;
import com.adventnet.snmp.mibs.MibNode;
import com.adventnet.snmp.mibs.MibOperations;
import com.adventnet.snmp.snmp2.Snmp3Message;
import com.adventnet.snmp.snmp2.SnmpEngineEntry;
import com.adventnet.snmp.snmp2.SnmpEngineTable;
import com.adventnet.snmp.snmp2.SnmpException;
import com.adventnet.snmp.snmp2.SnmpOID;
import com.adventnet.snmp.snmp2.SnmpPDU;
import com.adventnet.snmp.snmp2.SnmpTimeticks;
import com.adventnet.snmp.snmp2.SnmpVar;
import com.adventnet.snmp.snmp2.SnmpVarBind;
import com.adventnet.snmp.snmp2.USMUserEntry;
import com.adventnet.snmp.snmp2.USMUserTable;
import com.adventnet.snmp.snmp2.USMUtils;
import com.adventnet.snmp.ui.SettingsDialog;

import java.applet.Applet;
import java.beans.PropertyChangeEvent;
import java.beans.VetoableChangeListener;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.net.InetAddress;
import java.util.Enumeration;
import java.util.Vector;

/**
 * Implements VetoableChangeListener only to receive values from a SettingsDialog; vetoableChange
 * never throws, so it never rejects a change.
 */
public class SnmpTarget extends SnmpServer implements VetoableChangeListener
{
    /**
     * Numeric sysUpTime.0; getV1TrapOids puts it in the first binding of a v2c or v3 trap, with
     * the caller's time as timeticks.
     */
    static final int[] upTime = {1, 3, 6, 1, 2, 1, 1, 3, 0};
    /**
     * snmpTrapOID.0; its value in a v2 trap names the trap being sent.
     */
    static final int[] snmpTrapOid = {1, 3, 6, 1, 6, 3, 1, 1, 4, 1, 0};
    /**
     * snmpTrapEnterprise.0; getV1TrapOids binds it to the enterprise OID, and snmpSendTrap appends
     * that binding after the data bindings.
     */
    static int[] snmpTrapEnterprise = {1, 3, 6, 1, 6, 3, 1, 1, 4, 3, 0};
    static final int[] genericTrap = {1, 3, 6, 1, 6, 3, 1, 1, 5};
    /**
     * Indexed by the v1 generic trap number 0 to 5, and the last arc is that number plus one, so
     * generic trap 2 maps to 1.3.6.1.6.3.1.1.5.3.
     */
    static final int[][] genericTraps = {
        {1, 3, 6, 1, 6, 3, 1, 1, 5, 1},
        {1, 3, 6, 1, 6, 3, 1, 1, 5, 2},
        {1, 3, 6, 1, 6, 3, 1, 1, 5, 3},
        {1, 3, 6, 1, 6, 3, 1, 1, 5, 4},
        {1, 3, 6, 1, 6, 3, 1, 1, 5, 5},
        {1, 3, 6, 1, 6, 3, 1, 1, 5, 6}
    };
    
    public SnmpTarget() {}
    
    public SnmpTarget(Applet app) {
        super(app);
    }
    
    /**
     * Load the MIB modules specified in the modules parameter
     */
    public void loadMibs(String modules) throws MibException, IOException, FileNotFoundException
    {
        // With an applet present the modules are loaded through it, otherwise by the module string
        // alone; both paths fill the same mibOps used below for OID lookup and value formatting.
        if(applet != null) {
            mibOps.loadMibModules(applet, modules);
        }
        else {
            mibOps.loadMibModules(modules);
        }
    }
    
    /**
     * Send an SNMP get request to the agent
     * @return  The value returned
     */
    public String snmpGet()
    {
        // Delegates to snmpGetVariableBinding, so only oidList[0] is answered and varList[0] is
        // replaced as a side effect; a missing binding or variable yields null.
        SnmpVarBind vbind = snmpGetVariableBinding();
        
        if (vbind == null)
            return null;
        
        SnmpVar var = vbind.getVariable();

        if (var != null)
        {
            // The value is turned into text together with the OID from the response binding, not
            // the OID stored in oidList.
            return mibOps.toString(var, vbind.getObjectID());
        }
        
        return null;
    }
    
    /**
     * Send an SNMP get request to the agent for the first OID in the list
     * @return An SnmpVar object containing the variable
     */
    public SnmpVar snmpGetVariable()
    {
        SnmpVarBind vbind = snmpGetVariableBinding();
        
        if (vbind == null)
            return null;
        
        return vbind.getVariable();
    }
    
    /**
     * Send an snmp get request to the agent.  Data returned as an SnmpVarBind
     * object.  
     */
    public SnmpVarBind snmpGetVariableBinding()
    {
        // The getSNMPResponse call below receives only the command and no OIDs, so an absent or
        // empty oidList is rejected first with an error message instead of sending a request.
        if (oidList == null || oidList.length <= 0)
        {
            error = "No OID specified";
            return null;
        }
        
        // call response to the agent to get value
        SnmpPDU pdu = getSNMPResponse(SNMPGET);
                
        // A null PDU returns null at once, and this method sets no error text of its own in that
        // case.
        if(pdu == null)
            return null;
        
        if(pdu.getVariableBindings().size() <= 0)
        {
            error = "Error: no data returned.  Variable list empty.";
            return null;
        }
        
        // Only the first binding is used even when oidList holds several OIDs;
        // snmpGetVariableBindings returns all of them.
        SnmpVarBind vbind = pdu.getVariableBinding(0);
        
        if(vbind == null)
        {
            error = "Error: null variable binding data returned.  Variable null.";
            return null;
        }
        
        // varList is created with one slot only when absent; if it already holds more entries,
        // only index 0 is replaced and the rest keep earlier values.
        if(varList == null)
            varList = new SnmpVar[1];
        
        varList[0] = vbind.getVariable();
        
        // Listeners are notified only after the reply has passed the checks above, so a rejected
        // call produces no event here.
        genEvent(pdu);
        
        return vbind;
    }
    
    /**
     * Send an SNMP get request to the agent, specifying the variable
     * to get in an SnmpOID object
     * @param oid OID that the get request is sent for.
     * @return An SnmpVar object containing the variable
     */
    public SnmpVar snmpGet(SnmpOID oid)
    {
        // Works on the given OID alone; oidList and varList are neither read nor changed, which
        // makes this suitable for one-off reads.
        if (oid == null)
        {
            error = "No OID specified";
            return null;
        }
        
        SnmpOID[] oids = new SnmpOID[1];
        oids[0] = oid;
        // call response to the agent to get value
        SnmpPDU pdu = getSNMPResponse(oids, null, SNMPGET);
        if(pdu == null)
            return null;

        if(pdu.getVariableBindings().size() <= 0)
        {
            error = "Error: no data returned.  Variable list empty.";
            return null;
        }
        
        SnmpVarBind vbind = pdu.getVariableBinding(0);
        
        if(vbind == null)
        {
            error = "Error: null variable binding data returned.  Variable null.";
            return null;
        }              
        
        SnmpVar var = vbind.getVariable();
        
        genEvent(pdu);
        
        return var;
    }
    
    /**
     * Send an snmp get request to the agent.  Data returned in
     * a String array.
     * @return a list of data returned
     */
    public String[] snmpGetList()
    {
        // The result is aligned with the response bindings, with an entry left null where a
        // binding or its value is null; the whole result is null when there is no OID, no PDU or
        // an empty reply.
        String ret[] = null;
        
        SnmpVarBind[] vblist = snmpGetVariableBindings();
        if (vblist != null)
        {
            ret = new String[vblist.length];
            
            for (int i = 0; i < vblist.length; i++)
            {
                if (vblist[i] != null)  
                {
                    SnmpVar var = vblist[i].getVariable();
                    if (var != null)
                        ret[i] = mibOps.toString(var, vblist[i].getObjectID());
                }
            }
        }
    
        return ret;            
    }
    
    /**
     * Send an snmp get request to the agent.  Data returned in
     * an array of SnmpVar objects
     *
     * @return a list of SnmpVar objects returned
     */
    public SnmpVar[] snmpGetVariables()
    {
        // Same shape as snmpGetList but keeps the SnmpVar objects; a null binding maps to a null
        // entry.
        SnmpVar ret[] = null;
        
        SnmpVarBind[] vblist = snmpGetVariableBindings();
        if (vblist != null)
        {
            ret = new SnmpVar[vblist.length];
            
            for (int i = 0; i < vblist.length; i++)
            {
                if (vblist[i] == null)  
                    ret[i] = null;
                else
                    ret[i] = vblist[i].getVariable();
            }
        }
    
        return ret;
    }
    
    /** 
     * Send an snmp get request to the agent.  Data returned as SnmpVarBind
     * objects
     * @return SnmpVarBind objects containing the result
     */    
    public SnmpVarBind[] snmpGetVariableBindings()
    {
        if (oidList == null || oidList.length <= 0)
        {
            error = "No OID specified";
            return null;
        }
            
        // call response to the agent to get value
        SnmpPDU pdu = getSNMPResponse( SNMPGET);

        if(pdu == null)
            return null;
        
        if(pdu.getVariableBindings().size() <= 0)
        {
            error = "Error: no data returned.  Variable list empty.";
            return null;
        }
        
        // Both arrays are sized by the reply, not by oidList, so an agent returning a different
        // number of bindings changes varList's length.
        SnmpVarBind ret[] = new SnmpVarBind[pdu.getVariableBindings().size()];
        
        varList = new SnmpVar[pdu.getVariableBindings().size()];
        
        int i = 0;
        
        // Enumeration follows the PDU's binding order, so ret[i] and varList[i] always describe
        // the same binding.
        for(Enumeration e = pdu.getVariableBindings().elements(); 
            e.hasMoreElements(); i++)
        {
            ret[i] = (SnmpVarBind)e.nextElement();
            
            varList[i] = ret[i].getVariable();            
        }
        
        genEvent(pdu);
        
        return ret;
    }
    
    /** 
     * Send an snmp get request to the agent.  Data returned as SnmpVar
     * objects
     * @return SnmpVar objects containing the result
     */    
    public SnmpVar[] snmpGetList(SnmpOID[] oids)
    {
        // Uses only the passed OIDs; the bean's oidList and varList are untouched.
        if (oids == null || oids.length <= 0)
        {
            error = "No OID specified";
            return null;
        }
            
        // call response to the agent to get value
        SnmpPDU pdu = getSNMPResponse(oids, null, SNMPGET);

        if(pdu == null)
            return null;
            
        if(pdu.getVariableBindings().size() <= 0)
        {
            error = "Error: no data returned.  Variable list empty.";
            return null;
        }
        
        // vblist is local and serves only the null test for each binding; it is not returned or
        // stored.
        SnmpVar ret[] = new SnmpVar[pdu.getVariableBindings().size()];
        SnmpVarBind[] vblist = new SnmpVarBind[ret.length];
            
        int i = 0;
        
        for(Enumeration e = pdu.getVariableBindings().elements(); 
            e.hasMoreElements(); i++)
        {
            vblist[i] = (SnmpVarBind)e.nextElement();
            
            if (vblist[i] == null)
                ret[i] = null;
            else
                ret[i] = vblist[i].getVariable();
        }

        genEvent(pdu);
        
        return ret;
    }
        
    /**
     * Perform an SNMP getnext using the oid and return value as a string
     * @return A string containing the returned value.
     */
    public String snmpGetNext()
    {
        // Advances oidList[0] one step through snmpGetNextVariableBinding, so calling this
        // repeatedly walks the MIB forward from the starting OID.
        SnmpVarBind vbind = snmpGetNextVariableBinding();
        
        if (vbind != null)
        {
            SnmpVar var = vbind.getVariable();
            
            if (var != null)
            {
                return mibOps.toString(var, vbind.getObjectID());
            }
        }
        
        return null;
    }

    /**
     * Perform an SNMP getnext using the oid and return value as an SnmpVar
     * object.
     * @return An SnmpVar object.
     */
    public SnmpVar snmpGetNextVariable()
    {
        SnmpVarBind vbind = snmpGetNextVariableBinding();
        
        if (vbind != null)
        {
            return vbind.getVariable();
        }
        
        return null;
    }

    /**
     * Perform an SNMP getnext using the oid and return value as an SnmpVarBind
     * object.  Additionally set the oidList object to the next OID.
     * @return An SnmpVarBind object.
     */
    public SnmpVarBind snmpGetNextVariableBinding()
    {
        if (oidList == null || oidList.length <= 0)
        {
            error = "No OID specified";
            return null;
        }
        
        // call response to the agent to get value
        SnmpPDU pdu = getSNMPResponse(SNMPGETNEXT);
        
        if(pdu == null)
            return null;
        
        if(pdu.getVariableBindings().size() <= 0)
        {
            error = "Error: no data returned.  Variable list empty.";
            return null;
        }
        
        // Only the first binding is used and only oidList[0] is then overwritten with its OID;
        // later entries are resent unchanged next time. For example, starting at 1.3.6.1.2.1.1, a
        // reply naming 1.3.6.1.2.1.1.1.0 leaves that OID in oidList[0], and the next call asks for
        // what follows it. If the array came from setSnmpOIDList, the caller's array is written
        // too.
        SnmpVarBind vbind = pdu.getVariableBinding(0);
        
        if(vbind == null)
        {
            error = "Error: null variable binding data returned.  Variable null.";
            return null;
        }
        
        // in the list returned, retrieve the OIDs            
        
        oidList[0] = vbind.getObjectID();
                        
        if (varList == null) 
            varList = new SnmpVar[1];
        
        varList[0] = vbind.getVariable();

        genEvent(pdu);
        
        return vbind;
    }
    
    /**
     * Perform an SNMP getnext using the oid and return value as an SnmpVar
     * object.  Does not change objectIDList
     * @return An SnmpVar object.
     */
    public SnmpVar snmpGetNext(SnmpOID oid)
    {
        // oidList stays untouched and only the value is returned, so the OID of the next object is
        // not available from this call and repeated calls with the same argument ask for the same
        // object.
        if (oid == null)
        {
            error = "No OID specified";
            return null;
        }
        
        SnmpOID[] oids = new SnmpOID[1];
        oids[0] = oid;
        // call response to the agent to get value
        SnmpPDU pdu = getSNMPResponse(oids, null, SNMPGETNEXT);
        
        if(pdu == null)
            return null;
        
        if(pdu.getVariableBindings().size() <= 0)
        {
            error = "Error: no data returned.  Variable list empty.";
            return null;
        }
        
        SnmpVarBind vbind = pdu.getVariableBinding(0);
        
        if(vbind == null)
        {
            error = "Error: null variable binding data returned.  Variable null.";
            return null;
        }
        
        SnmpVar var = vbind.getVariable();
        
        genEvent(pdu);
        
        return var;
    }
    
   /**
     * Perform a snmp get-next with all currently defined OIDS (i.e, the oidList
     * Array member).  Returns an array of Strings.  Additionally will set 
     * all oidList values to the next values as returned by the agent
     * @return  A list of all of the returned variables as Strings
     */
    public String[] snmpGetNextList()
    {
        String ret[] = null;
        
        SnmpVarBind[] vblist = snmpGetNextVariableBindings();
        
        if (vblist != null)
        {
            ret = new String[vblist.length];
            
            for (int i = 0; i < vblist.length; i++)
            {
                if (vblist[i] != null)
                {
                    SnmpVar var = vblist[i].getVariable();
                    if (var != null)
                        ret[i] = mibOps.toString(var, vblist[i].getObjectID());
                }
            }
        }
        
        return ret;
    }
    
   /**
     * Perform a snmp get-next with all currently defined OIDS (i.e, the oidList
     * Array member).  Returns an array of SnmpVar objects.  Additionally will set 
     * all oidList values to the next values as returned by the agent
     * @return  A list of SnmpVar objects returned
     */
    public SnmpVar[] snmpGetNextVariables()
    {
        SnmpVar ret[] = null;
        
        SnmpVarBind[] vblist = snmpGetNextVariableBindings();
        
        if (vblist != null)
        {
            ret = new SnmpVar[vblist.length];
            
            for (int i = 0; i < vblist.length; i++)
            {
               if(vblist[i] == null)
                   ret[i] = null;
               else
                   ret[i] = vblist[i].getVariable();            
            }
        }
        
        return ret;
    }
    
    /**
     * Perform a snmp get-next with all currently defined OIDS (i.e, the oidList
     * Array member).  Returns an array of SnmpVarBind Objects.  Additionally 
     * will set all oidList values to the next values as returned by the agent
     * @return  A list of all of the returned variables as SnmpVarBind objects
     */
    public SnmpVarBind[] snmpGetNextVariableBindings()
    {
        if (oidList == null || oidList.length <= 0)
        {
            error = "No OID specified";
            return null;
        }
        
        // call response to the agent to get value
        SnmpPDU pdu = getSNMPResponse(SNMPGETNEXT);
        
        if(pdu == null)
            return null;
        
        if(pdu.getVariableBindings().size() <= 0)
        {
            error = "Error: no data returned.  Variable list empty.";
            return null;
        }
        
        SnmpVarBind ret[] = new SnmpVarBind[pdu.getVariableBindings().size()];
        // oidList is replaced by a new array of the returned OIDs, so the next call continues
        // every column one row further. Its length follows the reply, and an array given through
        // setSnmpOIDList is no longer shared afterwards.
        oidList = new SnmpOID[pdu.getVariableBindings().size()];
        varList = new SnmpVar[pdu.getVariableBindings().size()];
        
        int i = 0;
        
        for(Enumeration e = pdu.getVariableBindings().elements(); 
            e.hasMoreElements(); i++)
        {
            ret[i] = (SnmpVarBind)e.nextElement();
            
            oidList[i] = ret[i].getObjectID();
            
            varList[i] = ret[i].getVariable();            
                       
        }
        
        genEvent(pdu);
        
        return ret;                
    }
    
    /** 
     * Perform an SNMP getnext using the oids and return value as SnmpVar
     * objects
     * @return SnmpVar objects containing the result
     */    
    public SnmpVar[] snmpGetNextList(SnmpOID[] oids)
    {
        // Stateless getnext: only the passed OIDs are used, and neither oidList nor varList
        // changes.
        if (oids == null || oids.length <= 0)
        {
            error = "No OID specified";
            return null;
        }
        
        // call response to the agent to get value
        SnmpPDU pdu = getSNMPResponse(oids, null, SNMPGETNEXT);
        
        if(pdu == null)
            return null;
        
        if(pdu.getVariableBindings().size() <= 0)
        {
            error = "Error: no data returned.  Variable list empty.";
            return null;
        }
                        
        SnmpVar ret[] = new SnmpVar[pdu.getVariableBindings().size()];
        SnmpVarBind[] vblist = new SnmpVarBind[ret.length];
        
        int i = 0;
        for(Enumeration e = pdu.getVariableBindings().elements(); 
            e.hasMoreElements(); i++)
        {
            vblist[i] = (SnmpVarBind)e.nextElement();
            
            if (vblist[i] == null)
                ret[i] = null;
            else
                ret[i] = vblist[i].getVariable();
        }
        
        genEvent(pdu);
        
        return ret;
    }
        
    /**
     * Set an object to the value in String value.  The returned value is a
     * return from the agent parsed to a String
     * @param   value   the new value to be set
     * @return  A String representing the value now set
     */
    public String snmpSet(String value) throws DataException
    {
        // The value's type comes from the MIB syntax of oidList[0], so the module defining that
        // object must already be loaded through loadMibs or setMibModules.
        if (oidList == null || oidList[0] == null)
        {
            throw(new DataException("Failed. The first OID in list is null."));
        }

        MibNode mibNode = mibOps.getMibNode(oidList[0]);

        if (mibNode == null)
            throw(new DataException("Failed. MIB node unavailable for OID."));

        if (mibNode.getSyntax() == null)
            throw(new DataException("Failed. OID not a leaf node or."));

        try
        {
            // The syntax parses the text into a typed variable; a parse failure arrives as
            // SnmpException and is rethrown as DataException without the original message.
            SnmpVar var = mibNode.getSyntax().createVariable(value);
            
            // snmpSetVariable puts the value in varList[0] and sends the set; a null result,
            // meaning no OID, no PDU or an empty reply, makes this method return null.
            var = snmpSetVariable(var);
        
            if (var != null)
                return mibOps.toString(var, oidList[0]);
        } 
        catch (SnmpException e)
        {
            throw(new DataException("Error creating variable."));
        }

        return null;
    }

    /**
     * Send an SNMP set request, specifying the data type of the value.
     *
     * @param value the variable to be set.
     * @param pdutype the SNMP data type used to create the variable.
     * @return A string representation of the set data.
     */
    public String snmpSet(String value,byte pdutype) throws DataException
    {
        // No MIB node is consulted: the caller's pdutype alone decides how the text becomes a
        // variable. When oidList is null, snmpSetVariable returns null before oidList[0] is read,
        // so the method returns null rather than failing.
        try
        {
            SnmpVar var = SnmpVar.createVariable(value, pdutype);
            var = snmpSetVariable(var);
        
            if (var != null)
                return mibOps.toString(var, oidList[0]);
        } 
        catch (SnmpException e)
        {
            throw(new DataException("Error creating variable."));
        }

        return null;
    }
    
    /**
     * Send an SNMP set request.
     *
     * @param var the variable to be set
     * @return a SnmpVar object containing the returned data
     */
    public SnmpVar snmpSetVariable(SnmpVar var) throws DataException
    {
        if (oidList == null || oidList.length <= 0)
        {
            error = "No OID specified";
            return null;
        }

        // Index 0 of varList carries the new value for oidList[0]; any further entries keep their
        // earlier contents and are not cleared before the set is sent.
        if (varList == null) 
            varList = new SnmpVar[1];
            
        // the value is set for the first OID
        varList[0] = var;
        
        // call response to the agent to get value
        SnmpPDU pdu = getSNMPResponse(SNMPSET);
        
        if(pdu == null)
            return null;
        
        if(pdu.getVariableBindings().size() <= 0)
        {
            error = "Error: no data returned.  Variable list empty.";
            return null;
        }
        
        SnmpVarBind vbind = pdu.getVariableBinding(0);
        
        if(vbind == null)
        {
            error = "Error: null variable binding data returned.  Variable null.";
            return null;
        }

        genEvent(pdu);

        // Returns the value from the first response binding, which is what the agent reported back
        // for the set.
        return vbind.getVariable();
    }

    /**
     * Perform snmpSet operations for all of the values currently
     * set in the oidList.  Values representing the new data are given
     * in a String array.  The return value is also in a String array.
     */
    public String[] snmpSetList(String[] valueList) throws DataException
    {
        //
        // need to get the variable type
        //

        if (valueList == null)
        {
            throw(new DataException("Null parameters"));
        }

        // Every value is converted before any request is sent, so a bad entry at any index aborts
        // the whole set with DataException and nothing reaches the agent. Values pair with oidList
        // by index, so oidList must hold at least valueList.length entries.
        SnmpVar[] vlist = new SnmpVar[valueList.length];

        for (int i = 0; i < valueList.length; i++)
        {
            if (oidList == null || oidList[i] == null)
            {
                throw(new DataException("Failed. An OID in list is null."));
            }

            MibNode mibNode = mibOps.getMibNode(oidList[i]);

            if (mibNode == null)
                throw(new DataException("Failed. MIB node unavailable for OID." + oidList[i]));

            if (mibNode.getSyntax() == null)
                throw(new DataException("Failed. OID not a leaf node." + oidList[i]));

            try
            {
                vlist[i] = mibNode.getSyntax().createVariable(valueList[i]);
            } 
            catch (SnmpException e)
            {
                throw(new DataException("Error creating variable."));
            }
        }
        
        // snmpSetVariables makes this array the bean's varList and sends one set request carrying
        // all of the values.
        vlist = snmpSetVariables(vlist);
        
        if (vlist != null)
        {
            String[] retList = new String[vlist.length];
            for (int i = 0; i < vlist.length; i++)
            {
                if (vlist[i] == null)
                    continue;
                // Each result is formatted with oidList[i]; snmpSetVariables does not assign
                // oidList, so the label is the OID the value was requested for.
                retList[i] = mibOps.toString(vlist[i], oidList[i]);
            }
            
            return retList;
        }
        
        return null;
    }
    
    /**
     * Send an SNMP set request.
     *
     * @param vlist the variables to be set
     * @return a SnmpVar array containing the returned data
     */
    public SnmpVar[] snmpSetVariables(SnmpVar[] vlist) throws DataException
    {
        // varList is replaced before the OID check, so even a call that fails with "OID
        // unspecified" leaves vlist as the bean's values.
        varList = vlist;

        if (oidList == null || oidList.length <= 0)
        {
            error = "OID unspecified";
            return null;
        }

        // call response to the agent to get value
        SnmpPDU pdu = getSNMPResponse(SNMPSET);
        
        if(pdu == null)
            return null;
        
        if(pdu.getVariableBindings().size() <= 0)
        {
            error = "Error: no data returned.  Variable list empty.";
            return null;
        }
        
        // Results follow the reply's order; unlike the get paths, varList is not refreshed from
        // the reply and keeps the values that were sent.
        SnmpVarBind[] vblist = new SnmpVarBind[pdu.getVariableBindings().size()];

        SnmpVar[] retVList = new SnmpVar[vblist.length];
        
        int i = 0;
        
        for(Enumeration e = pdu.getVariableBindings().elements(); 
            e.hasMoreElements(); i++)
        {
            vblist[i] = (SnmpVarBind)e.nextElement();
            retVList[i] = vblist[i].getVariable();
        }
        
        genEvent(pdu);

        return retVList;
    } 
       
    /**
     * Send an SNMP Trap specifying the objects to send using an array
     * of Strings for data values.
     *
     * @param oid A string of digits separated by periods, or the string
     *   name of the object to trap.
     * @param agent The hostname sending the trap.
     * @param genericTrap The generic trap.
     * @param specificTrap The specific trap.
     * @param message The sysUpTime value of the trap.
     * @param dataList String array of data to send.
     */
    public void snmpSendTrap(String oid, String agent,
        int genericTrap, int specificTrap, long message, String[] dataList) throws DataException
    {
        // get OID and put in
        SnmpVar[] vblist = getSnmpVariables(dataList);
        
        // The data values were typed by getSnmpVariables from the MIB syntax of oidList entries,
        // so oidList must name the objects to include, in the same order as dataList; the trap OID
        // itself is resolved through mibOps.
        SnmpOID oidObj = mibOps.getSnmpOID(oid);
        if (oidObj == null)
            throw new DataException("Cannot resolve the trap OID: " + oid);
        
        snmpSendTrap(oidObj, agent, genericTrap, specificTrap, message, vblist);          
    }
    
    /**
     * Send an snmp trap given an oid for trap type, and an array of SnmpVar
     * objects
     */
    public void snmpSendTrap(SnmpOID oid, String host, int genTrap,
        int specTrap, long message, SnmpVar[] vblist) throws DataException
    {
        // varOffset is the PDU index of the first data binding. It is 0 for v1, where the trap
        // details live in header fields, and 2 otherwise, after the sysUpTime and trap OID
        // bindings.
        int varOffset = 0;
        SnmpVarBind[] v = null;
        SnmpPDU pdu = new SnmpPDU();
        // Only VERSION1 gets the v1 trap PDU; any other version value, including VERSION2C and
        // VERSION3, gets the v2 trap PDU.
        if (this.getSnmpVersion() == VERSION1)
            pdu.setCommand(SNMPTRAP);
        else
            pdu.setCommand(SNMPV2TRAP);
            
        // For v3 the principal's bytes become the message user name, so principal must be set
        // before sending a v3 trap.
        if (this.getSnmpVersion() == VERSION3)
        {
            ((Snmp3Message)pdu.getMsg()).getSecurity().setUserName(principal.getBytes());
        }

        if (this.getSnmpVersion() == VERSION1)
        {
            pdu.setEnterprise(oid);
            try
            {
                // A host name that cannot be resolved is only printed to standard error; the trap
                // is still built and sent.
                pdu.setAgentAddress(InetAddress.getByName(host));
            } 
            catch (Exception e)
            {
                System.err.println("Cannot set agent address in trap. " + e);
            }
            pdu.setTrapType(genTrap);
            pdu.setSpecificType(specTrap);
            pdu.setUpTime(message);
        } 
        else
        {
            // getV1TrapOids returns sysUpTime, trap OID and enterprise bindings in that order; the
            // first two are added now so they precede the data, and the third is held for later.
            v = getV1TrapOids(oid, genTrap, specTrap, message);
            pdu.addVariableBinding(v[0]);

            pdu.addVariableBinding(v[1]);
            varOffset = 2;
        }

        // Data bindings are added only when both oidList and vblist are non-empty, and their count
        // is the shorter of the two, so extra values or extra OIDs are ignored.
        if (oidList != null && oidList.length > 0 && 
			vblist != null && vblist.length > 0)
        {
            /* put the variable and OIDs in PDU */
            for (int i = 0; i < oidList.length && vblist.length > i; i++)
            {
                // addNull appends a binding for the OID with an empty value, which setVariable
                // then fills at the matching PDU index. With varOffset 2, data item 0 lands at
                // binding index 2.
                pdu.addNull(oidList[i]);
                pdu.setVariable(i + varOffset, vblist[i]);
            }
            // The enterprise binding is appended only inside this branch, after the data; a v2
            // trap without data bindings goes out with just sysUpTime and the trap OID.
            if (getSnmpVersion() > VERSION1)
			{
				// the enterprise binding goes after the data
				pdu.addVariableBinding(v[2]);
			}
        }

        // send the PDU here
        getSNMPResponse(pdu);
    }

	/**
	 * Converts v1 trap parameters into three v2 bindings: sysUpTime from message as timeticks,
	 * snmpTrapOID holding the trap's OID, and snmpTrapEnterprise holding the enterprise OID.
	 * Generic numbers outside 0 to 6 set the error string and throw DataException.
	 */
	SnmpVarBind[] getV1TrapOids(SnmpOID oid, int genTrap, int specTrap,
        long message) throws DataException
	{
            SnmpOID sysuptimeoid = new SnmpOID(upTime);
            SnmpVarBind sysuptime = new SnmpVarBind(sysuptimeoid, new SnmpTimeticks(message));
            SnmpVarBind[] v = null;
            int[] e = oid.toIntArray();
            SnmpVarBind trap = null;
            
            // Generic type 6 builds the trap OID from the enterprise OID followed by 0 and the
            // specific number; for an enterprise OID a.b.c and specTrap 7 the result is a.b.c.0.7.
            if (genTrap == 6)//specific trap
            {
                int[] ooid = new int[e.length+2];
                System.arraycopy(e,0,ooid,0,e.length);
                ooid[e.length] = 0;
                ooid[e.length+1] = specTrap;
                SnmpOID specOid = new SnmpOID(ooid);
                trap = new SnmpVarBind(new SnmpOID(snmpTrapOid), specOid);
            }
            else if (genTrap >= 6 || genTrap < 0)
            {
                // Since 6 was handled above, this branch catches only values above 6 and
                // negatives; generic values 0 to 5 fall through to index genericTraps directly.
                this.error = "Invalid genericType value";
                throw new DataException("Invalid generic type for trap");
            }
            else
               trap = new SnmpVarBind(new SnmpOID(snmpTrapOid), new SnmpOID(genericTraps[genTrap]));
            // Built for every accepted generic type, whether the trap OID came from genericTraps
            // or from the enterprise OID.
            SnmpVarBind enterprise = new SnmpVarBind(new SnmpOID(snmpTrapEnterprise), oid);
            v = new SnmpVarBind[3];
            v[0] = sysuptime;
            v[1] = trap;
            v[2] = enterprise;
            return v;
	}
    
   /**
    * Sends an SNMP Notification specifying the objects to send using an array
    * of SnmpVar objects for data values.
    *
    * @param upTime the SysupTime value to be used.
    * @param trapOid the Trap Oid to be used.
    * @param vblist  the Variable bindings.
    *
    */    
	public void snmpSendNotification(long upTime, SnmpOID trapOid,
			SnmpVar[] vblist) throws DataException
		{
    	// The notification carries sysUpTime and the caller's trap OID as its first two bindings,
    	// with no enterprise binding.
    	SnmpOID sysuptimeoid = new SnmpOID(SnmpTarget.upTime);
    	SnmpVarBind sysuptime = new SnmpVarBind(sysuptimeoid, 
					new SnmpTimeticks(upTime));
			
      	SnmpVarBind trap = new SnmpVarBind(
				new SnmpOID(snmpTrapOid), trapOid);

		SnmpPDU pdu = new SnmpPDU();
		// Always a v2 trap PDU, whatever getSnmpVersion returns, unlike snmpSendTrap, which uses
		// the v1 format for VERSION1.
		pdu.setCommand(SNMPV2TRAP);

		if (this.getSnmpVersion() == VERSION3)
		  {
		  ((Snmp3Message)pdu.getMsg()).getSecurity().setUserName(principal.getBytes());
		  }
        pdu.addVariableBinding(sysuptime);
        pdu.addVariableBinding(trap);
		
		// Data starts at binding index 2, after the two fixed bindings; pairs are limited to the
		// shorter of oidList and vblist, as in snmpSendTrap.
		int varOffset = 2;

        if (oidList != null && oidList.length > 0 && 
		vblist != null && vblist.length > 0)
        {
            /* put the variable and OIDs in PDU */
            for (int i = 0; i < oidList.length && vblist.length > i; i++)
            {
                pdu.addNull(oidList[i]);
                pdu.setVariable(i + varOffset, vblist[i]);
            }

		}
        // send the PDU here
        getSNMPResponse(pdu);
	}

	/**
	 * The text values are typed from the MIB syntax of the matching oidList entries before the
	 * trap OID is resolved. Either a conversion failure or a trap OID that mibOps cannot resolve
	 * raises DataException before anything is sent.
	 */
	public void snmpSendNotification(long upTime, String trapOid, 
			String[] dataList) throws DataException
	{
        // get OID and put in
        SnmpVar[] vblist = getSnmpVariables(dataList);

        SnmpOID oidObj = mibOps.getSnmpOID(trapOid);

		if (oidObj == null)
		{
			throw(new DataException("Failed. Trap OID not found"));
		}

		snmpSendNotification(upTime, oidObj, vblist);          
	}
    
    /**
     * Converts each text value with the MIB syntax of the oidList entry at the same index. Null
     * input returns null; a missing OID, an unknown MIB node, a node without syntax or a parse
     * failure throws DataException for the whole list.
     */
    SnmpVar[] getSnmpVariables(String[] valueList) throws DataException
    {
            SnmpVar[] vlist = null;
            
            if (valueList != null)
            {
                vlist = new SnmpVar[valueList.length];

                for (int i = 0; i < valueList.length; i++)
                {
                    if (oidList == null || oidList[i] == null)
                    {
                        throw(new DataException("Failed. An OID in list is null."));
                    }
        
                    MibNode mibNode = mibOps.getMibNode(oidList[i]);
        
                    if (mibNode == null)
                        throw(new DataException("Failed. MIB node unavailable." + oidList[i]));
        
                    if (mibNode.getSyntax() == null)
                        throw(new DataException("Failed. OID not a leaf node." + oidList[i]));
        
                    try
                    {
                        vlist[i] = mibNode.getSyntax().createVariable(valueList[i]);
                    } 
                    catch (SnmpException e)
                    {
                        throw(new DataException("Error creating variable."));
                    }
                }
            }
            return vlist;            
    }
    
    /** 
     * Append an object ID to the end of a list of ID's to be fetched.
     * 
     * @param oid The string representation of an object id.
     * @return int The index of where the oid has been inserted.
     */
    public int addObjectID(String oid)
    {
        // Grows oidList by copying into an array one longer on every call. With two OIDs already
        // present, the new one goes to index 2 and 2 is returned.
        if (oidList == null)
        {
            oidList = new SnmpOID[1];

            oidList[0] = mibOps.getSnmpOID(oid);
        }
        else
        {
            SnmpOID[] oldList = oidList;

            oidList = new SnmpOID[oldList.length + 1];
            System.arraycopy(oldList, 0, oidList, 0, oldList.length);
        
            oidList[oldList.length] = mibOps.getSnmpOID(oid);
        }

        return oidList.length - 1;
    }
    
    /** 
     * Append an object ID to the end of a list of ID's to be fetched.
     * 
     * @param oid The SnmpOID object
     * @return int The index of where the oid has been inserted.
     */
    public int addSnmpOID(SnmpOID oid)
    {
        // Same growth and returned index as addObjectID, but the given object is stored as is,
        // with no MIB lookup.
        if (oidList == null)
        {
            oidList = new SnmpOID[1];

            oidList[0] = oid;
        }
        else
        {
            SnmpOID[] oldList = oidList;

            oidList = new SnmpOID[oldList.length + 1];
            System.arraycopy(oldList, 0, oidList, 0, oldList.length);
        
            oidList[oldList.length] = oid;
        }

        return oidList.length - 1;
    }

    /** 
     * Return the ID of the object desired by the snmp get/set method.
     * @return String Object Identifier in numeric form
     */
    public String getObjectID(int n)
    {
        // n must lie within the list or the array access throws; unlike getObjectID(), a missing
        // list yields null rather than an empty string.
        if (oidList == null)
            return null;

        return mibOps.toString(oidList[n]);
    }

    /** 
     * Return the ID of the object desired by the snmp get/set method.
     * @return String Object Identifier in numeric form
     */
    public String getObjectID()
    {
        // Returns an empty string rather than null when no list exists.
        if (oidList == null) return "";

        return mibOps.toString(oidList[0]);
    }

    /** 
     * Set the ID of the object desired by the snmp get/set method.
     * @param oid String representing the object identifier
     */
    public void setObjectID(String oid)
    {
        // Only index 0 is replaced; any later OIDs stay in the list.
        if (oidList == null)
            oidList = new SnmpOID[1];

        oidList[0] = mibOps.getSnmpOID(oid);
    }

    /** 
     * Set the object ID (in an array) the items desired by the snmp get/set method.
     * @param idx required index of array
     * @param oid String representing the object identifier
     */
    public void setObjectID(int idx, String oid)
    {
        // Requires an existing list with idx in range, because this never creates or grows
        // oidList; addObjectID or setObjectIDList must come first.
        oidList[idx] = mibOps.getSnmpOID(oid);
    }
    
    /** 
     * Return the ID's of the objects desired by the snmp get/set method.
     * @return String Object Identifier in numeric form
     */
    public String[] getObjectIDList()
    {
        if (oidList == null) return null;

        String[] retList = new String[oidList.length];

        for (int i = 0; i < oidList.length; i++)
            retList[i] = mibOps.toString(oidList[i]);
        
        return retList;
    }

    /** 
     * Set the ID's of the object desired by the snmp get/set method.
     * @param list String representing the object identifier
     */
    public void setObjectIDList(String[] list)
    {
        // A null argument clears oidList, after which the get and getnext methods return null with
        // "No OID specified".
        if (list == null)
        {
            oidList = null;
            return;
        }

        oidList = new SnmpOID[list.length];

        for (int i = 0; i < oidList.length; i++)
            oidList[i] = mibOps.getSnmpOID(list[i]);
    }

    /** 
     * Return the ID of the object desired by the snmp get/set method.
     * @return SnmpOID Object Identifier for this object
     */
    public SnmpOID getSnmpOID()
    {
        if (oidList == null)
            return null;

        return oidList[0];
    }

    /**
     * Enable or disable debug output of the SNMP API
     * @param debug true to enable debugging
     */
    public void setDebug(boolean debug)
    {
        api.setDebug(debug);
    }

    /**
     * Return the MIB modules set on this bean
     * @return the MIB modules
     */
    public String getMibModules()
    {
        return mibModules;
    }

    /**
     * Empty until setMibModules is called; the string is passed unchanged to loadMibs.
     */
    String mibModules = "";

    /**
     * Set the MIB modules and load them
     * @param mibModules the MIB modules to be loaded
     */
    public void setMibModules(String mibModules)
    {
        // Stored before loading, so getMibModules reports the new value even when loading fails.
        this.mibModules = mibModules;
        updateMibs();
    }

    /**
     * Any loading exception, including a missing file, is only printed with the module string;
     * callers get no signal, so later MIB lookups are the only way to notice.
     */
    void updateMibs()
    {
        try
        {
            loadMibs(mibModules);
        }
        catch (Exception e)
        {
            System.err.println("MIB loading failed: " + mibModules);
        }
    }

    /** 
     * Set the snmpOID of the object desired by the snmp get/set method.
     * @param oid String representing the object identifier
     */
    public void setSnmpOID(SnmpOID oid)
    {
        if(oidList == null)
            oidList = new SnmpOID[1];

        oidList[0] = oid;
    }

    /** 
     * Return a list of all of the snmpOIDs
     * @return SnmpOID's of object currently to be fetched
     */
    public SnmpOID[] getSnmpOIDList()
    {
        // Returns the bean's own array, not a copy, so changes made by the caller alter the OIDs
        // this bean sends.
        return oidList;
    }

    /** 
     * Set the OID list of objects desired to be fetched by the snmp get/set method.
     * @param list the object identifiers
     */
    public void setSnmpOIDList(SnmpOID[] list)
    {
        // Keeps the caller's array itself: snmpGetNextVariableBinding writes oidList[0] into it,
        // while the methods that build a new oidList stop sharing it.
        oidList = list;
    }
   
    /** 
     * Get the host.
     * @return host name of the target SNMP device
     */
    public String getTargetHost()
    {
        return targetHost;
    }
    
    /** 
     * set the host.
     * @param host or IP address of the target SNMP device
     */
    public void setTargetHost(String host)
    {
        // create_v3_tables keys engine entries by targetHost and port, so change these before
        // calling it.
        targetHost = host;
    }
    
    /** 
     * Get the targetPort.
     * @return port of the target SNMP device
     */
    public int getTargetPort()
    {
        return port;
    }
    
    /** 
     * set the targetPort.
     * @param targetPort port of the target SNMP device
     */
    public void setTargetPort(int targetPort)
    {
        port = targetPort;
    }
    
    /** 
     * Return the snmp context name
     * @return String representing the current application context name
     */
    public String getContextName()
    {
        return contextName;
    }

    /** 
     * Set the snmp context name.  This is used with SNMPv3
     * snmp messages only
     * @param contextName String representing the current application context name
     */
    public void setContextName(String contextName)
    {
        this.contextName = contextName;
    }

    /** 
     * Return the snmp context id.  This is used with SNMPv3
     * snmp messages only
     *
     * @return String representing the current application context id
     */
    public String getContextID()
    {
        // Decodes the stored bytes with the platform default charset, the same one setContextID
        // used to encode them.
        return new String(contextID);
    }

    /** 
     * Set the snmp context id.  This is used with SNMPv3
     * snmp messages only
     *
     * @param id String representing the current application context id
     */
    public void setContextID(String id)
    {
        // id must be non-null; it is stored as bytes in the platform default charset.
        this.contextID = id.getBytes();
    }

    /** 
     * Return the snmp principal.  This is used with SNMPv3
     * snmp messages only
     *
     * @return snmp principal being used
     */
    public String getPrincipal()
    {
        return principal;
    }

    /** 
     * Set the snmp principal.  This is used with SNMPv3
     * snmp messages only
     *
     * @param user snmp principal to be used
     */
    public void setPrincipal(String user)
    {
        // Also read by create_v3_tables and the v3 trap paths, which convert it to bytes, so it
        // must be non-null before those run.
        this.principal = user;
    }

    /** 
     * Return the snmp authProtocol.  This is used with SNMPv3
     * snmp messages only
     *
     * @return snmp authentication protocol being used
     */
    public int getAuthProtocol()
    {
        return authProtocol;
    }

    /** 
     * Set the snmp auth protocol.  This is used with SNMPv3
     * snmp messages only
     *
     * @param prot snmp authentication protocol being used
     */
    public void setAuthProtocol(int prot)
    {
        this.authProtocol = prot;
    }

    /** 
     * Get the snmp auth password.  This is used with SNMPv3
     * snmp messages only
     *
     * @return A string representation of the authentication password
     */
    public String getAuthPassword()
    {
        return authPassword;
    }

    /** 
     * Set the auth password.  This is used with SNMPv3
     * snmp messages only
     *
     * @param passwd A string representation of the authentication password
     */
    public void setAuthPassword(String passwd)
    {
        // updateEntry derives the authentication key from this value when create_v3_tables runs; a
        // null or empty password there leaves the user without authentication and privacy keys.
        this.authPassword = passwd;
    }

    /** 
     * Get the snmp privacy password.  This is used with SNMPv3
     * snmp messages only
     *
     * @return A string representation of the privacy password
     */
    public String getPrivPassword()
    {
        return privPassword;
    }

    /** 
     * Set the privacy password.  This is used with SNMPv3
     * snmp messages only
     *
     * @param passwd A string representation of the privacy password
     */
    public void setPrivPassword(String passwd)
    {
        // Used only when an authentication password is also present; updateEntry returns before
        // reading it otherwise.
        this.privPassword = passwd;
    }

    /** 
     * Get the snmp community.  This is used with SNMPv1 and
     * SNMPv2 snmp messages only
     *
     * @return The SNMP community string
     */
    public String getCommunity()
    {
        return community;
    }

    /** 
     * Set the snmp community.  This is used with SNMPv1 and
     * SNMPv2 snmp messages only
     *
     * @param community The SNMP community string to be used
     */
    public void setCommunity(String community)
    {
        this.community = community;
    }

    /** 
     * Get the snmp write community.  This is used with SNMPv1 and
     * SNMPv2 snmp messages only
     *
     * @return The SNMPV1 or V2 SNMP write community to be used
     */
    public String getWriteCommunity()
    {
        return writeCommunity;
    }

    /** 
     * Set the snmp write community.  This is used with SNMPv1 and
     * SNMPv2 snmp messages only
     *
     * @param community The SNMP SNMPv1 or SNMPv2 write community string 
     */
    public void setWriteCommunity(String community)
    {
        this.writeCommunity = community;
    }

    /** 
     * Get the timeout period before an SNMP response times out
     *
     * @return Timeout seconds
     */
    public int getTimeout()
    {
        // timeout is kept in milliseconds, so integer division drops any fraction: 2500 ms reads
        // back as 2.
        return timeout/1000;
    }
    
    /**
     * Set the timeout
     * @param secs The number of seconds before waiting for a timeout
     *
     */
    public void setTimeout(int secs)
    {
        // Seconds become milliseconds, so 5 becomes 5000, and the value is handed to the session
        // immediately rather than stored for later.
        this.timeout = secs * 1000;

        /* Set this value on the session */
        session.setTimeout(timeout);
    }

    /** 
     * Get the number of retries to send before an SNMP packet is 
     *  supposed to not return a response.
     *
     * @return The number of times an SNMP message will be retried
     * before the timeout exception is thrown
     */
    public int getRetries()
    {
        return retries;
    }

    /** 
     * Set the number of retries to send before an SNMP packet is 
     * supposed to not return a response
     *
     * @param retries The number of times an SNMP message will be retried
     * before the timeout exception is thrown
     */
    public void setRetries(int retries)
    {
        this.retries = retries;
        // Handed to the session immediately, as with setTimeout; no range check is made.
        session.setRetries(this.retries);
    }

    /** 
     * Get the maximum number of repetitions for a GET BULK
     * request.
     *
     * @return an int representing the max repetitions for get bulk 
     * operations
     */
    public int getMaxRepetitions()
    {
        return maxRepetitions;
    }

    /** 
     * Set the maximum number of repetitions for a GET BULK
     * request.
     *
     * @param maxrep an int representing the max repetitions for get bulk 
     * operations
     */
    public void setMaxRepetitions(int maxrep)
    {
        this.maxRepetitions = maxrep;
    }

    /** 
     * Get the number of nonrepeaters for a GET BULK
     * request.
     *
     * @return an int representing the nonRepeaters for get bulk 
     * operations
     */
    public int getNonRepeaters()
    {
        return nonRepeaters;
    }

    /** 
     * Set the number of nonrepeaters for a GET BULK
     * request.
     *
     * @param nonRep an int representing the nonRepeaters for get bulk 
     * operations
     */
    public void setNonRepeaters(int nonRep)
    {
        // snmpGetBulkVariableBindings rejects a request when this exceeds the number of OIDs, and
        // its reply parsing gives the first nonRepeaters bindings one each to the first OIDs.
        this.nonRepeaters = nonRep;
    }

    /** 
     * Get the current SNMP version
     * @return an int representing the current SNMP version being used
     */
    public int getSnmpVersion()
    {
        return version;
    }

    /** 
     * Set the current SNMP version
     * @param version an int representing the current SNMP version
     * Value can be any of:
     * SnmpTarget.VERSION1 : use SNMP version 1.
     * SnmpTarget.VERSION2C : use SNMP Version 2 Community Security Model
     * SnmpTarget.VERSION3 : use SNMP Version 3.
     */
    public void setSnmpVersion(int version)
    {
        this.version = version;
        // The session receives the version too; the trap paths and vetoableChange compare
        // getSnmpVersion against VERSION1 and VERSION3.
        this.session.setVersion(this.version);
    }
    
    /** 
     * Returns the current error string.
     *
     * @return a string representing the error 
     */
    public String getErrorString()
    {
        // error is assigned by the request methods when they reject input or an empty reply, after
        // which they return null.
        return error;
    }

    /**
     * Gets the property attempt partial get.
     * @return whether partial data will be provided in the case
     * of some of the data not being available
     */
    public boolean getAttemptPartial()
    {
        return attemptPartialData;
    }

    /**
     * Sets whether the implementing class attempts to return partial data
     * in the case of some requested data not being available.
     */
    public void setAttemptPartial(boolean Partial)
    {
        attemptPartialData = Partial;
    }
    
    /**
     * Gets the property send timeout events.
     * @return Boolean representing whether timeout events will
     * be sent or not.
     *
     */
    public boolean getSendTimeoutEvents()
    {
        return sendTimeoutEvents;
    }

    /**
     * Sets whether the implementing class sends timeout events.
     * those listening for data will want to make sure to set Timeout events
     * to true
     */
    public void setSendTimeoutEvents(boolean sendTimeout)
    {
        sendTimeoutEvents = sendTimeout;
    }

    /**
     * Append the specified listener to the list of ResultListeners
     *
     * @param listener 
     */
    public void addResultListener(ResultListener listener)
    {
        listeners.addElement(listener);
    }

    /**
     * Remove the specified listener from the list of ResultListeners
     *
     * @param listener 
     */
    public void removeResultListener(ResultListener listener)
    {
        listeners.removeElement(listener);
    }
    
    /**
     * Get the MibOperations object, allowing for peeking or setting
     * at mibData
     */
    public MibOperations getMibOperations()
    {
        // Returns the same instance used for all OID lookups and formatting here, so MIBs loaded
        // through it also serve this bean.
        return mibOps;
    }
    
    protected void genTimeoutEvent(SnmpPDU pdu)
    {
        super.genTimeoutEvent(pdu);
    }
    
    /**
     * Called after each validated reply in this class; it only forwards the PDU to SnmpServer.
     */
    protected void genEvent(SnmpPDU pdu)
    {
        super.genEvent(pdu);
    }

    /**
     * Send an snmp getnext request to the agent with all of the already
     * defined oidList for the table.  Data returned in
     * a List of list.
     * @return a list of data returned
     */
    public String[][] snmpGetAllList()
    {
        // Rows are successive getnext steps and columns follow oidList order, so walking a
        // two-column table for three rows gives a 3 by 2 result.
        SnmpVarBind[][] vblist = snmpGetAllVariableBindings();
        
        if (vblist == null)
            return null;
        
        // Pre-sized from the first row, but every row is then replaced by an array of its own
        // length, so rows may differ in length.
        String[][] ret = new String[vblist.length][vblist[0].length];
        
        for (int i = 0; i < vblist.length; i++)
        {
            if (vblist[i] == null)
                continue;
            
            ret[i] = new String[vblist[i].length];
            for (int j = 0; j < vblist[i].length; j++)
            {
                if (vblist[i][j] != null)  
                {
                    ret[i][j] = 
                        mibOps.toString(vblist[i][j].getVariable(), vblist[i][j].getObjectID());
                }
            }
        }
    
        return ret;            
    }

    /**
     * Send an snmp getnext request to the agent with all of the already
     * defined oidList for the table.  Data returned in
     * an array of array of SnmpVar objects
     * @return a list of SnmpVar objects returned
     */
    public SnmpVar[][] snmpGetAllVariables()
    {
        SnmpVarBind[][] vblist = snmpGetAllVariableBindings();
        
        if (vblist == null)
            return null;
        
        SnmpVar[][] ret = new SnmpVar[vblist.length][vblist[0].length];
        for (int i = 0; i < vblist.length; i++)
        {
            if (vblist[i] == null)
                continue;
            
            ret[i] = new SnmpVar[vblist[i].length];
            for (int j = 0; j < vblist[i].length; j++)
            {
                if (vblist[i][j] == null)  
                    ret[i][j] = null;
                else
                    ret[i][j] = vblist[i][j].getVariable();
            }
        }

	return ret;
    }

    /** 
     * Send an snmp get request to the agent with all of the already
     * defined oidList.  Data returned as SnmpVarBind
     * objects.  The oidList value will be automatically updated
     * @return SnmpVarBind objects containing the result
     */    
    public SnmpVarBind[][] snmpGetAllVariableBindings()
    {
        if (oidList == null || oidList.length <= 0)
        {
            error = "No OID specified";
            return null;
        }
       
        // numrows caps the walk: at most MAX_NUM_ROWS getnext requests are made, so a longer table
        // returns only its first rows.
        int numrows = 0;
        // root of the subtree; the walk stops once the returned OID leaves it
        int[] root = (int[])oidList[0].toValue();
        
        Vector ret = new Vector();

        // Each pass sends one getnext for the whole oidList, which snmpGetNextVariableBindings
        // replaces with the returned OIDs, and only column 0 is tested against the root. For root
        // 1.3.6.1.2.1.2.2.1.2, a returned 1.3.6.1.2.1.2.2.1.2.3 is kept, while
        // 1.3.6.1.2.1.2.2.1.3.1 ends the walk.
        while (numrows++ < MAX_NUM_ROWS)
        {
            SnmpVarBind[] nextValue = snmpGetNextVariableBindings();

            // The row that fails the test is dropped, but oidList has already advanced to its
            // OIDs, so setting oidList again is needed before another walk from the same root.
            if (nextValue == null || !isInSubTree(root, oidList[0]))
                break;
            
            ret.addElement(nextValue);
        }
                    
        // An empty walk, including a failure on the very first request, yields null rather than an
        // empty array.
        if (ret.size() == 0)
            return null;
        
        SnmpVarBind[][] retValue = new SnmpVarBind[ret.size()][];
            
        for (int i = 0; i < ret.size(); i++)
        {    
            retValue[i] = (SnmpVarBind[])ret.elementAt(i);
        }
        
        return retValue;
    }
    
    /**
     * Performs a getBulk request using the currently defined OidList
     * non repeaters and max reps values to return a array of array 
     * of Strings.  The OidList value will be updated.
     * @return a list of data returned
     */
    public String[][] snmpGetBulkList()
    {
        // Null slots become a single space here, unlike snmpGetAllList. Rows the bulk parser never
        // filled keep the preallocated array of nulls sized like the first row, and non-repeater
        // rows have only index 0 set.
        SnmpVarBind[][] vblist = snmpGetBulkVariableBindings();
        
        if (vblist == null)
            return null;
        
        String[][] ret = new String[vblist.length][vblist[0].length];

	for (int i = 0; i < vblist.length; i++)
	    {
	    if (vblist[i] == null)
		continue;
	    
	    ret[i] = new String[vblist[i].length];
	    for (int j = 0; j < vblist[i].length; j++)
		{
		if (vblist[i][j] != null)  
		    {
                    ret[i][j] = 
                        mibOps.toString(vblist[i][j].getVariable(), vblist[i][j].getObjectID());
		    }
                else
                    ret[i][j] = " ";
		}
	    }

	return ret;            
    }

    /**
     * Performs a getBulk request using the currently defined OidList
     * non repeaters and max reps values to return a array of array 
     * of SnmpVars.  The OidList value will be updated.
     *
     * @return a list of data returned
     */
    public SnmpVar[][] snmpGetBulkVariables()
    {
	SnmpVarBind[][] vblist = snmpGetBulkVariableBindings();

	if (vblist == null)
	    return null;
	
	SnmpVar[][] ret = new SnmpVar[vblist.length][vblist[0].length];

	for (int i = 0; i < vblist.length; i++)
	    {
	    if (vblist[i] == null)
		continue;
	    
	    ret[i] = new SnmpVar[vblist[i].length];
	    for (int j = 0; j < vblist[i].length; j++)
		{
		if (vblist[i][j] == null)  
		    ret[i][j] = null;
		else
		    ret[i][j] = vblist[i][j].getVariable();
		    
		}
	    }

	return ret;
    }

    /**
     * Performs a getBulk request using the currently defined OidList
     * non repeaters and max reps values.
     * 
     * @return SnmpVarBind objects containing the result
     */    
    public SnmpVarBind[][] snmpGetBulkVariableBindings()
    {
        // Checked before the empty-list test; with a null oidList this check is skipped and the
        // next one reports "No OID specified".
        if (oidList != null && oidList.length < nonRepeaters)
        {
            error = "Non-repeaters exceed oid count";
            return null;
        }


        if (oidList == null || oidList.length <= 0)
        {
            error = "No OID specified";
            return null;
        }
            
        SnmpPDU pdu = getSNMPResponse( SNMPGETBULK);
        
        if(pdu == null)
            return null;
        
        if(pdu.getVariableBindings().size() <= 0)
        {
            error = "Error: no data returned.  Variable list empty.";
            return null;
        }
        
        // genEvent runs before the bindings are split into rows, so listeners see the whole reply
        // even when the parsing below stops early.
        Vector vblist = pdu.getVariableBindings();
        genEvent(pdu);
                
        int repeatCount = 0;
        int breaking = 0;
        int listcount = 0;

        // remainder counts the bindings after the non-repeaters, and repeatCount becomes the
        // smallest count with repeatCount times the repeating OID count at least remainder, which
        // is remainder divided by that count, rounded up. With 2 OIDs, nonRepeaters 0 and 6
        // bindings, the loop runs 1, 2, 3 and stops at 3.
        int remainder = vblist.size() - nonRepeaters;

        while (repeatCount * Math.max(1, oidList.length - nonRepeaters) < remainder)
            repeatCount++;

        SnmpVarBind[][] ret = new SnmpVarBind[oidList.length][];

        // Each non-repeater takes exactly one binding in order, and its oidList entry moves to
        // that binding's OID; the row is sized repeatCount, or 1 when that is 0, with only index 0
        // filled.
        for (int i = 0; i < nonRepeaters; i++)
        {
            ret[i] = new SnmpVarBind[repeatCount != 0 ? repeatCount : 1];
            ret[i][0] = (SnmpVarBind)vblist.elementAt(listcount++);
            oidList[i] = ret[i][0].getObjectID();
        }

	// The agent interleaves the repeating OIDs, so in the example above row 0 gets bindings 0, 2
	// and 4 and row 1 gets bindings 1, 3 and 5.
	for (int i = nonRepeaters; i < oidList.length; i++)
        {
            ret[i] = new SnmpVarBind[repeatCount];
                    
            for (int j = 0; j < repeatCount; j++)
            {
                // A short reply stops at the first OID that runs out of bindings: that row keeps
                // nulls in its unfilled slots, its oidList entry is not advanced, and later rows
                // stay null.
                int k = listcount + i - nonRepeaters + j * (oidList.length - nonRepeaters);
                if (k >= vblist.size())
                {
                    breaking = 1;
                    break;
                }

                ret[i][j] = (SnmpVarBind)vblist.elementAt(k);
            }

            if (breaking == 1)
                break;
                         
            // The last binding in the row sets that OID for the next getbulk, so with 6 bindings
            // oidList gets the OIDs of bindings 4 and 5 and a repeated call continues from there.
            oidList[i] = ret[i][repeatCount - 1].getObjectID();
        }
        return ret;                
    }
    
    /**
     * Checks if id is in the subtree rooted at rootOID
     * @param rootOID SnmpOID of the subtree root
     * @param id SnmpOID 
     */
    public static boolean isInSubTree(SnmpOID rootOID, SnmpOID id)
    {
        // Converts the root to its int array and applies the same prefix test.
        int[] root = (int[])rootOID.toValue();
	return isInSubTree(root, id);
    }


    /**
     * True when every arc of root matches the start of oid, so an OID equal to the root
     * counts as inside. Root 1.3.6.1.2.1.1 contains 1.3.6.1.2.1.1.5.0, but not 1.3.6.1.2.1.2.1.0,
     * which differs at the seventh arc.
     */
    static boolean isInSubTree(int[] root, SnmpOID oid)
    {    
        int[] arcs = (int[])oid.toValue();
	if(arcs == null)
	  return false;
        
	// A shorter OID cannot lie under the root, and testing length first keeps the loop within
	// the bounds of arcs.
	if(arcs.length < root.length)
            return false;
	for (int i = 0; i < root.length; i++)
	    {
	    if (arcs[i] != root[i])
		return false;
	    }        
	return true;
    }

    /**
     * PDU type tags passed as the command to getSNMPResponse and setCommand; RESPONSE, INFORM and
     * REPORT are not sent by any method here.
     */
    public static final byte SNMPGET = (byte)0xa0;
    public static final byte SNMPGETNEXT = (byte)0xa1;
    public static final byte SNMPRESPONSE = (byte)0xa2;
    public static final byte SNMPSET = (byte)0xa3;
    public static final byte SNMPTRAP = (byte)0xa4;
    public static final byte SNMPGETBULK = (byte)0xa5;
    public static final byte SNMPINFORM = (byte)0xa6;
    public static final byte SNMPV2TRAP = (byte)0xa7;
    public static final byte SNMPREPORT = (byte)0xa8;
    /**
     * Version codes compared with getSnmpVersion and handed to the session; no constant here has
     * the value 2.
     */
    public static final int VERSION1 = 0;
    public static final int VERSION2C = 1;
    public static final int VERSION3 = 3;

    /**
     * Must run after host, port, principal and passwords are set. It finds or creates the engine
     * entry for targetHost and port, running engine ID discovery over the session only for a newly
     * created entry, which also replaces one that a failed discovery left empty. It then finds or
     * creates the user entry for the principal and that engine ID, and refreshes its keys through
     * updateEntry.
     */
    public void create_v3_tables()
    {
        SnmpEngineEntry eng = SnmpEngineTable.getEntry(targetHost,port);
        USMUserEntry ue=null;
        if(eng == null || eng.getEngineID().length == 0)
        {
            eng = new SnmpEngineEntry(targetHost,port);
            SnmpEngineTable.addEntry(eng);
            eng.discoverEngineID(session);
        }
        // An empty engine ID skips all user setup, so no user entry is created or updated for this
        // principal.
        if(eng.getEngineID().length !=0)
        {
            /*Lookup the USMTable*/
            ue = USMUserTable.getEntry(principal.getBytes(),eng.getEngineID());
            // An existing entry is updated and then passed to modifyEntry; a new one is linked to
            // its engine entry before it is added.
            if(ue != null)
            {
                updateEntry(ue,eng);
                USMUserTable.modifyEntry(ue);
            }
            else
            {
                ue = new USMUserEntry(principal.getBytes(),eng.getEngineID());
                updateEntry(ue,eng);
                ue.setEngineEntry(eng);
                USMUserTable.addEntry(ue);
            }
            // securityLevel is read after updateEntry, which may have just set it to 1 or 3; at 0
            // no time synchronisation is done.
            if(securityLevel != 0)
            {
                ue.timeSync(session);
            }
        }

    }
      
    /**
     * Copies the bean's credentials into the user entry. With no auth password securityLevel is
     * 0; an auth password alone sets 1, and both passwords set 3.
     */
    private void updateEntry(USMUserEntry ue,SnmpEngineEntry eng)
    {
        ue.setAuthProtocol(authProtocol);
        if((authPassword == null) || (authPassword.length() <= 0))
        {
            // Without an auth password the level is 0, whatever an earlier call with passwords set.
            securityLevel = Snmp3Message.NO_AUTH_NO_PRIV;
            ue.setSecurityLevel(securityLevel);
            return ;
        }
        ue.setAuthPassword(authPassword.getBytes());
        authKey = USMUtils.auth_password_to_key(authProtocol,authPassword.getBytes(),authPassword.getBytes().length,eng.getEngineID());
        ue.setAuthKey(authKey);
        // The authentication key is derived from the password and the engine ID together, so a key
        // built for one engine is not reused for another.
        securityLevel = Snmp3Message.AUTH_NO_PRIV;
        if((privPassword == null )|| (privPassword.length() <= 0))
        {
            ue.setSecurityLevel(securityLevel);
            return ;
        }
        ue.setPrivPassword(privPassword.getBytes());
        // The privacy key is derived with the authentication protocol's function and cut to its
        // first 16 bytes, so the derived key must be at least 16 bytes long or the copy throws.
        byte[] temp = USMUtils.auth_password_to_key(authProtocol,privPassword.getBytes(),privPassword.getBytes().length,eng.getEngineID());
        privKey = new byte[16];
        System.arraycopy(temp,0,privKey,0,16);
        ue.setPrivProtocol(USMUserEntry.CBC_DES);
        ue.setPrivKey(privKey);
        securityLevel = Snmp3Message.AUTH_PRIV;
        ue.setSecurityLevel(securityLevel);
    }


    /**
     * Uses the event as a command channel: the old value is a string naming the action and the new
     * value is the SettingsDialog holding the entered values. Any other action string does
     * nothing.
     */
    public void vetoableChange(PropertyChangeEvent vce)
    {
        /*If this instance is one of the old Instances aka the already existing ones */
        String command=(String) vce.getOldValue();
        SettingsDialog sd = (SettingsDialog) vce.getNewValue();
            
        // "OLD INSTANCE" copies each field that was filled in; empty strings and -999 mark fields
        // left blank, and those keep their current setting.
        if(command.equals("OLD INSTANCE"))
        {
                /* Extacting data .i.e Host Name and setting it on to the datamodule */
            String hostTxt = sd.getHostTxt();
            if (!hostTxt.equals("")) setTargetHost(hostTxt);
            /* Extacting data .i.e Port Name and setting it on to the datamodule */
            int temp = sd.getPortTxt();
   	    if (temp != -999) setTargetPort(temp);
                /* Extacting data .i.e Target Retries and setting it on to the datamodule */
            temp = sd.getRetriesTxt();
            if (temp != -999) setRetries(temp);
                /* Extacting data .i.e Target Timeout and setting it on to the datamodule */
            temp = sd.getTimeoutTxt();
            if (temp != -999) setTimeout(temp);
                /* Extacting data .i.e SNMP version and setting it on to the datamodule */
            temp = sd.getSnmpVersion();
            if (temp != -999) setSnmpVersion(temp);
            // For v3 the credentials are applied before create_v3_tables, which reads them, and
            // the dialog's user list is refreshed afterwards.
            if(sd.getSnmpVersion() == VERSION3)
            {
                String user = sd.getUserNameTxt();
                if(!user.equals("")) setPrincipal(user);
                temp = sd.getAuthProtChoice();
                if (temp != -999) setAuthProtocol(temp);
                String apwd = sd.getAuthPasswdTxt();
                if(!apwd.equals("")) setAuthPassword(apwd);
                String ppwd = sd.getPrivPasswdTxt();
                if(!ppwd.equals("")) setPrivPassword(ppwd);
                create_v3_tables();
                sd.addUsers();

                return;
            }
        }
        else
        {
            if(command.startsWith("SELECT INSTANCE"))
            {
                // Acts only when the bean is already in v3; in other versions a selection changes
                // nothing.
                if(getSnmpVersion() == VERSION3)
                {
                    /* Get the engine from the list of the engines */
                    int n = Integer.parseInt(command.substring(15,command.length()));
                    // "SELECT INSTANCE" is 15 characters long, so the number after it, such as 2
                    // in "SELECT INSTANCE2", picks the stored entry the dialog loads. Without a
                    // number, parseInt throws NumberFormatException.
                    sd.updateParameters(n);
                    // Unlike the first branch, values are copied without blank checks, and then
                    // the v3 tables are rebuilt from them.
                    setTargetHost(sd.getHostTxt());
                    setTargetPort(sd.getPortTxt());
                    setPrincipal(sd.getUserNameTxt());
                    setAuthProtocol(sd.getAuthProtChoice());
                    setAuthPassword(sd.getAuthPasswdTxt());
                    setPrivPassword(sd.getPrivPasswdTxt());
                    create_v3_tables();
                }
            }
        }

    }

}
