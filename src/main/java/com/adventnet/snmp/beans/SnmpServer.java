/*
 * Holds the settings of one SNMP target (host, port, communities, version, v3 user and context)
 * and sends requests to it through an SnmpAPI and SnmpSession shared by all instances via the
 * static snmpStore table. Each constructor registers a token of the instance in that table's
 * target list, so the table does not keep the instance alive, and creates the API and session if
 * absent; finalize unregisters it and closes them when the last instance goes. Requests are built
 * as a PDU from OID and value arrays, stamped with the target settings by setPduParams, which
 * also sets the shared session's timeout and retries, then either sent and checked synchronously
 * by getSNMPResponse or sent without waiting by sendSNMPRequest. Failures set error and can be
 * reported to ResultListeners.
 */
package com.adventnet.snmp.beans;

import com.adventnet.snmp.mibs.MibException;
import com.adventnet.snmp.mibs.MibOperations;
import com.adventnet.snmp.snmp2.Snmp3Message;
import com.adventnet.snmp.snmp2.SnmpAPI;
import com.adventnet.snmp.snmp2.SnmpException;
import com.adventnet.snmp.snmp2.SnmpOID;
import com.adventnet.snmp.snmp2.SnmpPDU;
import com.adventnet.snmp.snmp2.SnmpSession;
import com.adventnet.snmp.snmp2.SnmpVar;
import com.adventnet.snmp.snmp2.SnmpVarBind;

import java.applet.Applet;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.Serializable;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

public class SnmpServer implements Serializable {
    /**
     * Keyed "MIBS", "TARGETS", "API" and "SESSION"; because it is static, every instance shares
     * one MIB set and one open session.
     */
    static Hashtable snmpStore;
    /**
     * The same Vector stored under "TARGETS"; its size counts live servers for finalize.
     */
    transient Vector targets;
    transient SnmpAPI api;
    transient SnmpSession session;
    transient MibOperations mibOps;
    /**
     * Stands for this instance in targets, which must not hold the instance itself.
     */
    transient Object registration = new Object();

    /**
     * ResultListener objects notified by genEvent and genTimeoutEvent.
     */
    Vector listeners = new Vector();

    /**
     * While false, genTimeoutEvent does nothing and failures show only in error.
     */
    boolean sendTimeoutEvents = false;
    
    /***************** These properties get saved ****************/
    String targetHost = "";
    int port = 161;
    String community = "public";
    /**
     * When non-null, replaces community on SET PDUs in setPduParams.
     */
    String writeCommunity;
    /**
     * oidList and varList feed the overloads that take only a command byte; varList values are
     * attached only for SET and TRAP.
     */
    SnmpOID[] oidList;
    SnmpVar[] varList;
    int timeout = 5000;
    int retries = 0; 
    /**
     * For GETBULK, maxRepetitions is written into the PDU's errindex field and nonRepeaters into
     * errstat, where GetBulk carries them.
     */
    int maxRepetitions = 50;
    int nonRepeaters = 0;
    int MAX_NUM_ROWS = 1000;
    int version;
    String principal = "";
    byte engineID[] = new byte[0];
    String contextName = "";
    byte contextID[] = new byte[0];
    String authPassword = "";
    String privPassword = "";
    byte authKey[];
    /**
     * The bean description lists 21 for MD5 and 22 for SHA.
     */
    int authProtocol=NO_AUTH;
    int privProtocol;
    byte privKey[];
    byte securityLevel;
    /**
     * Static, so the applet given to any one constructor is used by every instance for MIB loading
     * and session opening.
     */
    static Applet applet = null;
    boolean attemptPartialData = true;

    /**
     * Status text from the last request; even a successful response overwrites it with the
     * responding host.
     */
    String error = "No error";

    /**** SNMP Constants ****/
    public static final byte SNMPGET = -96;
    /**
     * These and SNMPGET are PDU type codes held as signed bytes and compared with
     * pdu.getCommand(); getSNMPResponse waits for a reply only for GET, GETNEXT, GETBULK and SET.
     */
    public static final byte SNMPGETNEXT = -95;
    public static final byte SNMPRESPONSE = -94;	    
    public static final byte SNMPSET = -93;	    
    public static final byte SNMPTRAP = -92;	    
    public static final byte SNMPGETBULK = -91;	    	    
    public static final byte SNMPINFORM = -90;
    public static final byte SNMPV2TRAP = -89;
    public static final byte SNMPREPORT = -88;
    /**
     * Passed straight to pdu.setVersion, which is why version 3 is 3 while v2c is 1.
     */
    public static final int VERSION1 = 0;
    public static final int VERSION2C =1;
    public static final int VERSION3 = 3;
    public static final int NO_AUTH=20;
    public static final int MD5_AUTH=21;
    public static final int SHA_AUTH=22;    

    SnmpServer() {                     // package access
        initSnmpStore(this);
    }

    /**
     * Overwrites the shared static applet before initSnmpStore may open the session with it.
     */
    SnmpServer(Applet applet) {                     // package access
        SnmpServer.applet =applet;
        initSnmpStore(this);
    }

    /**
     * Loads into the shared MibOperations, so modules loaded through one instance are visible to
     * all.
     */
    void loadMibs(String mibFile) throws MibException, IOException, FileNotFoundException {
        if (applet != null)
            mibOps.loadMibModules(applet,mibFile);
	else
            mibOps.loadMibModules(mibFile);
    }

    /**
     * One null-valued binding is added per OID, then values from vars are placed by position for
     * any command; a shorter or null vars leaves the remaining bindings null.
     */
    SnmpPDU getSNMPResponse(SnmpOID[] oids, SnmpVar[] vars, byte commandType) {
        if (api == null) {
            error = "SNMP not initialized";
            return null;
        }

        SnmpPDU pdu = new SnmpPDU();
        pdu.setCommand(commandType); 
        for (int i = 0; i < oids.length; i++) {
            pdu.addNull(oids[i]);
            if (vars != null) {
                if (vars.length > i) {
                    pdu.setVariable(i, vars[i]);
                }
            }
        }
        return getSNMPResponse(pdu);
    }
    
    /*
     * send SNMP Request for get, getnext, set, getbulk Request and receive response.
     * Returns the response PDU, or null if no usable response is received
     */
    
    SnmpPDU getSNMPResponse(byte commandType) {
	if(api == null) {
            error = "SNMP not initialized";
            return null;
        }
        SnmpPDU pdu = new SnmpPDU();
        pdu.setCommand(commandType);
        for(int i=0; i<oidList.length; i++) {
            pdu.addNull(oidList[i]);	
            // For GET-type commands the bindings stay null even when varList holds values.
            if (commandType == SNMPSET || commandType == SNMPTRAP)
            if(varList != null) {
                if(varList.length >i) {
                    pdu.getVariableBinding(i).setVariable(varList[i]);
                }
            }
        }
        
        return getSNMPResponse(pdu);
    }

    /**
     * Loops only so that a version 3 request can be sent again after an engine-entry error; every
     * other path returns. GET, GETNEXT, GETBULK and SET use syncSend, which replaces pdu with the
     * reply; any other command, such as TRAP, is sent once and null is returned.
     */
    SnmpPDU getSNMPResponse(SnmpPDU pdu) {
	while (true) {
	    try {
                setPduParams(pdu);
		if ( (pdu.getCommand() == SNMPGETBULK) || (pdu.getCommand() == SNMPSET) 
                || (pdu.getCommand() == SNMPGETNEXT) ||(pdu.getCommand() == SNMPGET))
                    pdu = session.syncSend(pdu);
		else {
                    session.send(pdu);
                    return null;
		}
	    }
	    catch(SnmpException e) {
		// Compares the 25 characters starting at offset 14 of the exception message; on a match, a
		// version 3 PDU goes round the loop and is sent again.
		if (e.getMessage().regionMatches(14,"SnmpEngineEntry not found",0,25)) {
                    System.out.println("regionMatches() returns true");
                    if (pdu.getVersion() == VERSION3) {
                        continue;
                    }
		}
		else {
                    error = "Error Sending PDU" + e.getMessage();
                    genTimeoutEvent(pdu);
                    return null;
		}
	    }


	    // A null pdu here means syncSend returned no reply.
	    if (pdu == null) {
                error = "Request timed out to: "+ targetHost;
                genTimeoutEvent(pdu);
                return null;
	    }
	    else {
                String hostnameinfo = "";

                if (pdu.getAddress() !=null){
                    hostnameinfo =  pdu.getAddress().getHostAddress();
                }
                else {
                    hostnameinfo =  pdu.getRemoteHost();
                }
                // Set before the error checks, so this text survives only when the response passes
                // them.
                error = "Response PDU received "+ hostnameinfo+", community: " + pdu.getCommunity();
                
                // For version 1 a non-zero error-status rejects the whole response, and the status
                // is cast to byte to look up its text.
                if (pdu.getVersion() == VERSION1) {
                    
                    if (pdu.getErrstat() == 0) {
                        return pdu;
                    }
                    else {
                        error="Error Indication in response: "+ 
                        SnmpException.exceptionString((byte)pdu.getErrstat()) + "\nErrindex: " + pdu.getErrindex();
                        genTimeoutEvent(pdu);
                        return null;
                    }
                    
                }
                else {
                    // For v2c and v3 each binding's own error index is checked too; for example, a
                    // GET for three OIDs whose second binding carries a non-zero code returns
                    // null, with that binding's tag text appended to error.
                    if (pdu.getVersion() >= VERSION2C) {
                        if (pdu.getErrstat() != 0) {
                            error = "Error Indication in response: "
                            + SnmpException.exceptionString((byte)pdu.getErrstat()) 
                            + "\nErrindex: " + pdu.getErrindex();
                            genTimeoutEvent(pdu);
                            return null;
                        }
                        else {
                            Enumeration vars = pdu.getVariableBindings().elements();
                            int i=0; 
                            while ( vars.hasMoreElements() ){
                                SnmpVarBind nextvar = (SnmpVarBind) vars.nextElement();
                                int index=nextvar.getErrindex(); 
                                if(index != 0) {
                                    error = "Error Indication in response: " 
                                                + SnmpException.exceptionString((byte)index);
                                    error = error +  nextvar.toTagString();
                                    genTimeoutEvent(pdu);
                                    return null;
                                }
                            }		  
                        }		
                        return pdu;
                    }
                    else {
                        // Reached only for versions below VERSION1.
                        error = "Invalid Version Number";
                        genTimeoutEvent(pdu);
                        return null;
                    }
                }
            }
        }
    }


    /*
     * sends an SNMPGET, SNMPGETNEXT, SNMPGETBULK, or SNMPSET request. Response is received asynchronously via listeners
     */


    int sendSNMPRequest(SnmpOID[] reqOids, SnmpVar[] oidVars, byte commandType) {
        // Builds the PDU as the array-based getSNMPResponse does, but returns the value of
        // session.send instead of a response; -1 means the API is missing.
        if(api == null) {
            error = "SNMP not initialized";
            return -1;
        }
        SnmpPDU pdu = new SnmpPDU();
        pdu.setCommand(commandType);
        for(int i=0; i<reqOids.length; i++) {
            pdu.addNull(reqOids[i]);	
            if(oidVars != null) {
                if(oidVars.length >i) {
                    pdu.setVariable(i,oidVars[i]);
                }
            }
        }
        return sendSNMPRequest(pdu);
    }
    int sendSNMPRequest(byte commandType) {
	if(api == null) {
            error = "SNMP not initialized";
            return -1;
        }
        SnmpPDU pdu = new SnmpPDU();
        pdu.setCommand(commandType);
        for(int i=0; i<oidList.length; i++) {
            pdu.addNull(oidList[i]);	
            if (commandType == SNMPSET || commandType == SNMPTRAP)
            if(varList != null) {
                if(varList.length >i) {
                    pdu.getVariableBinding(i).setVariable(varList[i]);
                }
            }
        }
        // setPduParams writes the same two GETBULK fields again before sending.
        if (pdu.getCommand() == SNMPGETBULK){
            pdu.setErrstat(nonRepeaters);
            pdu.setErrindex(maxRepetitions);
        }
        return sendSNMPRequest(pdu);
    }
    /**
     * Sends without waiting for a reply. On an exception it fires genTimeoutEvent, sleeps one
     * second and resends, repeating until send succeeds, except for the three messages checked
     * below, which return -1 at once.
     */
    int sendSNMPRequest(SnmpPDU pdu) {
        int st=-1;
        setPduParams(pdu);
        boolean resend = false;
        
        do {
            resend = false;
            try {
                st =session.send(pdu);
            }
            catch(SnmpException e) {
                System.err.println(e.getMessage());
                error = "Error Sending PDU" + e.getMessage();
                // Exact string comparison; any other wording is treated as retryable.
                if (e.getMessage().compareTo("Session Remote Host Unknown.") == 0 || 
				e.getMessage().compareTo("Security Exception connecting to remote host") == 0 ||
				e.getMessage().compareTo("IO error sending PDU.") == 0) {
                    /* fatal - this will never succeed */
                    return -1;
                }
                genTimeoutEvent(pdu);
                resend = true;
                try {
                    Thread.sleep(1000);
                }
                catch (InterruptedException e1) {
                }
            }
        } while (resend == true);
        return st;
        
    }
     
    
    /**
     * Passes the current error text to every listener's setResult; a null error becomes "Failed.".
     */
    protected void genTimeoutEvent(SnmpPDU pdu) {
        if (sendTimeoutEvents == false) {
            return;
        }
        if (error == null) error = "Failed.";
        ResultEvent evt = new ResultEvent(this, pdu, error);
        Enumeration e = listeners.elements();
        ResultListener listener;
	while (e.hasMoreElements()) {
            listener = (ResultListener)e.nextElement();
            listener.setResult(evt);
	}
    }


    // Build a result event from the pdu and call the listeners


    protected void genEvent(SnmpPDU pdu) {
        SnmpVarBind var;
        Object value = null;
        
        if (listeners.size() == 0) 
             return;
        
        if (pdu != null) {
	    var = pdu.getVariableBinding(0);
	    if (var != null) {
                if (var.getVariable() != null) {
                    value = var.getVariable().toValue();
                }
	    }
        }
        ResultEvent evt = new ResultEvent(this, pdu);
        Enumeration e = listeners.elements();
        while (e.hasMoreElements()) {
            ResultListener listener = (ResultListener)e.nextElement();
            listener.setResult(evt);
            if (value != null) {
                if (value instanceof Integer) {
                    listener.setNumericResult(((Integer)value).intValue());
		}
                else if (value instanceof Long) {
                    listener.setNumericResult((int)((Long)value).longValue());
                } else {
                    listener.setStringResult(value.toString());
                }
            }
        }
    
    }


    /**
     * Reuses each table entry when present and creates and stores it when missing; API and session
     * are rebuilt together if either is absent. If opening the session throws, the error is
     * printed, the API is stopped and neither is stored, so the next instance tries again while
     * this one keeps the new objects. The table is shared, so the class is locked, as finalize
     * does.
     */
    void initSnmpStore(SnmpServer server) { synchronized (SnmpServer.class) {

        if (snmpStore == null) {
            snmpStore = new Hashtable();
        }
        mibOps = (MibOperations)snmpStore.get("MIBS");
        if (mibOps == null) {
            mibOps = new MibOperations();
            snmpStore.put("MIBS", mibOps);
	}
        targets = (Vector)snmpStore.get("TARGETS");
        if (targets == null) {
            targets = new Vector();
            snmpStore.put("TARGETS", targets);
	}
        api = (SnmpAPI)snmpStore.get("API");
        session = (SnmpSession)snmpStore.get("SESSION");


	
        if (api == null || session == null) {
            try {
                api = new SnmpAPI();
                api.start();
                session = new SnmpSession(api);
                if (applet != null){
                    session.open(applet);
                } 
		else {
                    session.open();
		}
                // Per-request communities are set on each PDU by setPduParams.
                session.setCommunity(null);
	
	
                snmpStore.put("API", api);
                snmpStore.put("SESSION", session);
            }
            catch (SnmpException ex) {
                System.err.println("SNMP error: " + ex);
                ex.printStackTrace();
                api.stop();
            }
        }
        // Every construction adds one entry, so the vector's size is the number of live instances.
        targets.addElement(server.registration);
    }}

    /**
     * The last instance to be reclaimed removes API and SESSION from the table and closes them, so
     * the next instance constructed opens fresh ones; MIBS and TARGETS stay in the table.
     */
    protected void finalize() throws Throwable { synchronized (SnmpServer.class) {
        targets.removeElement(registration);
        if (targets.size() <= 0) {
            snmpStore.remove("API");
            snmpStore.remove("SESSION");
            session.close();
            api.stop();
            session = null;
	    api = null;
	}
    }}

    /**
     * Copies this server's settings onto the PDU before each send, replacing values the caller
     * set; the cast requires pdu.getMsg() to return an Snmp3Message for every version.
     */
    void setPduParams(SnmpPDU pdu) {

        pdu.setRemoteHost(targetHost);
        pdu.setCommunity(community);
        pdu.setRemotePort(port);
        pdu.setVersion(version);
        ((Snmp3Message)pdu.getMsg()).getSecurity().setUserName(principal.getBytes());
        pdu.setContextName(contextName.getBytes());
        pdu.setContextID(contextID);
        // The session is shared, so this instance's timeout and retries are set before each send.
        session.setTimeout(timeout);
        session.setRetries(retries);
 
        // SET uses writeCommunity when set, otherwise the read community set above stays.
        if (pdu.getCommand() == SNMPSET){
            if(writeCommunity!=null)
                pdu.setCommunity(writeCommunity);
        }
        if (pdu.getCommand() == SNMPGETBULK){
            pdu.setErrstat(nonRepeaters);
            pdu.setErrindex(maxRepetitions);
        }
	
    }


}
