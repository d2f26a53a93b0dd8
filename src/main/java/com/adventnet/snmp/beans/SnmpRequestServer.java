/*
 * Wraps an SNMP session as a bean that builds get, get-next, set, get-bulk and v1 trap requests
 * from a shared OID list and routes each reply back to listeners. Callers fill oidList, either as
 * strings resolved through the MIB operations or as SnmpOID objects, and then call a send method.
 * The send method passes the PDU to the superclass, which returns a request id; that id keys the
 * requests table and, for addRequest, the destinations table. When the session calls back, the
 * pending PDU for that id is removed, and a result or timeout event goes to the ResultListener
 * registered for it, or to the superclass when none is. For SNMPv3 it discovers the agent engine,
 * fills the USM user table from the principal and passwords, and time-syncs, waiting fixed
 * intervals for each reply; a settings dialog can push new settings in through vetoableChange.
 */
package com.adventnet.snmp.beans;

import com.adventnet.snmp.mibs.MibException;
import com.adventnet.snmp.mibs.MibNode;
import com.adventnet.snmp.mibs.MibOperations;
import com.adventnet.snmp.snmp2.Snmp3Message;
import com.adventnet.snmp.snmp2.SnmpClient;
import com.adventnet.snmp.snmp2.SnmpEngineEntry;
import com.adventnet.snmp.snmp2.SnmpEngineTable;
import com.adventnet.snmp.snmp2.SnmpException;
import com.adventnet.snmp.snmp2.SnmpOID;
import com.adventnet.snmp.snmp2.SnmpPDU;
import com.adventnet.snmp.snmp2.SnmpSession;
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
import java.util.Hashtable;

public class SnmpRequestServer extends SnmpServer implements RequestListener, SnmpClient, VetoableChangeListener {

    //Constructor
    public SnmpRequestServer() {
        // The session comes from the superclass constructor; registering here is what lets
        // callback receive each response or timeout on it.
        if (session != null) {
            session.addSnmpClient(this);
        }
    }

    public SnmpRequestServer(Applet ap) {
        super(ap);
        if (session != null) {
            session.addSnmpClient(this);
        }
    }

    public void loadMibs(String names) throws MibException, IOException, FileNotFoundException {
        super.loadMibs(names);
    }

    //Communication of results
    public void addResultListener(ResultListener reslistener) {
        listeners.addElement(reslistener);
    }

    public void removeResultListener(ResultListener reslistener) {
        listeners.removeElement(reslistener);
    }

    /*
     The default implementation of authenticate takes no action.
     */
    public boolean authenticate(SnmpPDU pdu, String comm) {
        //Does nothing currently.
        return true;
    }

    public boolean callback(SnmpSession session, SnmpPDU pdu, int type) {
        // Pending requests are keyed by the decimal string of the request id returned by
        // sendSNMPRequest, so type is used as that id; for example id 42 is looked up under "42".
        SnmpPDU request = (SnmpPDU) requests.get(String.valueOf(type));
        if (request == null) { // the request may not be registered yet; wait briefly and look again
            try {
                // A reply can arrive before sendSNMPRequest has stored the PDU, so one 100 ms
                // pause gives that put a chance to finish; a second miss returns false.
                Thread.sleep(100);
            } catch (Exception e) {
            }
            request = (SnmpPDU) requests.get(String.valueOf(type));
        }
        if (request == null) {
            return false;
        }
        // Removing the entry before dispatch means a repeated callback for the same id finds
        // nothing and returns false.
        requests.remove(String.valueOf(type));
        if (pdu != null) {
            genEvent(pdu);
        } else {
            // A null PDU means the request timed out; error is set before genTimeoutEvent reads
            // it, and the stored request PDU is passed because no response exists.
            error = "Timed out : ";
            genTimeoutEvent(request);
            debugPrint("PDU timed out at request server: " + type);
        }
        return true;
    }

    public void debugPrint(String str) {
        System.err.println(str);
    }

    protected void genTimeoutEvent(SnmpPDU pdu) {
        // Only requests sent through addRequest with a destination have an entry here; all others
        // fall back to the superclass behaviour.
        ResultListener resultListener = (ResultListener) destinations.get("" + pdu.getReqid());
        if (resultListener == null) {
            super.genTimeoutEvent(pdu);
            return;
        }
        // With sendTimeoutEvents false, the destination listener gets nothing at all for a
        // timed-out request.
        if (!sendTimeoutEvents) {
            //Not required to send timeout events.
            return;
        }
        // error normally holds "Timed out : " from callback; the fallback text covers a caller
        // that left it null.
        if (error == null) {
            error = "Failed.";
        }
        ResultEvent resevent = new ResultEvent(this, pdu, error);
        resultListener.setResult(resevent);
    }

    protected void genEvent(SnmpPDU pdu) {
        ResultListener resultListener = (ResultListener) destinations.get("" + pdu.getReqid());
        if (resultListener == null) {
            super.genEvent(pdu);
            return;
        }
        Object value = null;
        SnmpVarBind vb = null;
        if (pdu != null) {
            // Only the first variable binding becomes a numeric or string result; a multi-OID
            // reply still reaches the listener whole through setResult.
            vb = pdu.getVariableBinding(0);
            if (vb != null && vb.getVariable() != null) {
                value = vb.getVariable().toValue();
            }
        }
        ResultEvent resevent = new ResultEvent(this, pdu);
        resultListener.setResult(resevent);
        if (value != null) {
            if (value instanceof Integer) {
                resultListener.setNumericResult(((Integer) value).intValue());
            } else if (value instanceof Long) {
                // Long values are narrowed to int, so values above Integer.MAX_VALUE wrap; for
                // example 4294967295 becomes -1.
                resultListener.setNumericResult((int) ((Long) value).longValue());
            } else {
                resultListener.setStringResult(value.toString());
            }
        }
    }

//Request related
    public int addObjectID(String str) {
        // The list grows by one copied array per call, and the return is the index of the new OID,
        // for example 2 after the third call, usable with getObjectID(int) and setObjectID(int,
        // String).
        if (this.oidList == null) {
            this.oidList = new SnmpOID[1];
            this.oidList[0] = mibOps.getSnmpOID(str);
        } else {
            SnmpOID[] newlist = this.oidList;
            this.oidList = new SnmpOID[newlist.length + 1];
            System.arraycopy(newlist, 0, this.oidList, 0, newlist.length);
            this.oidList[newlist.length] = mibOps.getSnmpOID(str);
        }
        return (this.oidList.length - 1);
    }

    /**
     * Same growth and return value as addObjectID, but takes the OID directly with no MIB lookup.
     */
    public int addSnmpOID(SnmpOID oid) {
        if (this.oidList == null) {
            this.oidList = new SnmpOID[1];
            this.oidList[0] = oid;
        } else {

            SnmpOID[] newlist = this.oidList;
            this.oidList = new SnmpOID[newlist.length + 1];
            System.arraycopy(newlist, 0, this.oidList, 0, newlist.length);
            this.oidList[newlist.length] = oid;
        }
        return (this.oidList.length - 1);
    }

    public String getObjectID(int index) {
        if (oidList == null) {
            return null;
        }
        // index must lie inside oidList; an out-of-range value throws
        // ArrayIndexOutOfBoundsException.
        return mibOps.toString(oidList[index]);
    }

    public String getObjectID() {
        if (oidList == null) {
            // Returns the empty string rather than null when no list exists, unlike
            // getObjectID(int).
            return "";
        }
        return mibOps.toString(oidList[0]);
    }

    //bean get/set methods, with bean names.
    public void setObjectID(String str) {
        if (oidList == null) {
            oidList = new SnmpOID[1];
        }
        // Replaces only the first entry; any later OIDs in the list stay in place.
        oidList[0] = mibOps.getSnmpOID(str);
    }

    public void setObjectID(int index, String str) {
        // Needs an existing list long enough for index; this method does not grow it.
        oidList[index] = mibOps.getSnmpOID(str);
    }

    public String[] getObjectIDList() {
        if (oidList == null) {
            return null;
        }
        int len = oidList.length;
        String[] oids = new String[len];
        for (int i = 0; i < len; i++) {
            oids[i] = mibOps.toString(oidList[i]);
        }
        return oids;
    }

    public void setObjectIDList(String strs[]) {
        if (strs == null) {
            oidList = null;
            return;
        }
        // Rebuilds the list from scratch and discards earlier OIDs; a null array clears it
        // instead.
        oidList = new SnmpOID[strs.length];
        for (int i = 0; i < oidList.length; i++) {
            oidList[i] = mibOps.getSnmpOID(strs[i]);
        }
    }

    public SnmpOID getSnmpOID() {
        if (oidList == null) {
            return null;
        }
        return this.oidList[0];
    }

    public void setSnmpOID(SnmpOID oid) {
        if (oidList == null) {
            oidList = new SnmpOID[1];
        }
        this.oidList[0] = oid;
    }

    public SnmpOID[] getSnmpOIDList() {
        // Returns the internal array itself, so changes to it alter the OIDs used by the next
        // send.
        return this.oidList;
    }

    public void setSnmpOIDList(SnmpOID[] oids) {
        // Keeps the caller's array as given, so later changes to it by the caller affect later
        // sends.
        this.oidList = oids;
    }

    //Getting and setting required parameters like host, timeout etc.
    public String getTargetHost() {
        return targetHost;
    }

    public void setTargetHost(String target) {
        this.targetHost = target;
    }

    public int getTargetPort() {
        return port;
    }

    public void setTargetPort(int port) {
        this.port = port;
    }

    public String getCommunity() {
        return community;
    }

    public void setCommunity(String comm) {
        this.community = comm;
    }

    public String getWriteCommunity() {
        return writeCommunity;
    }

    public void setWriteCommunity(String comm) {
        this.writeCommunity = comm;
    }

    public int getTimeout() {
        // Stored in milliseconds but exposed in seconds; for example a stored 5500 reads as 5
        // through integer division.
        return timeout / 1000;
    }

    public void setTimeout(int to) {
        // Converts seconds to milliseconds and applies the value to the session at once; for
        // example 3 becomes 3000.
        timeout = to * 1000;
        session.setTimeout(timeout);
    }

    public int getRetries() {
        return retries;
    }

    public void setRetries(int retr) {
        retries = retr;
        // Applied to the session immediately, unlike maxRepetitions and nonRepeaters, which this
        // class only stores.
        session.setRetries(retries);
    }

    public int getMaxRepetitions() {
        return maxRepetitions;
    }

    public void setMaxRepetitions(int maxRep) {
        maxRepetitions = maxRep;
    }

    public int getNonRepeaters() {
        return nonRepeaters;
    }

    public void setNonRepeaters(int nonRep) {
        nonRepeaters = nonRep;
    }

    public int getSnmpVersion() {
        return version;
    }

    public void setSnmpVersion(int vers) {
        version = vers;
        // The session version is updated together with the field that sendGetBulkRequestList
        // checks.
        session.setVersion(version);
    }

//v3 request related
    //Set the context name (V3 only)
    public String getContextName() {
        return contextName;
    }

    public void setContextName(String cn) {
        this.contextName = cn;
    }

    //Set the context ID (V3 only)
    public String getContextID() {
        return new String(contextID);
    }

    public void setContextID(String cid) {
        // Stored as bytes in the platform default charset and turned back into text the same way
        // by getContextID.
        this.contextID = cid.getBytes();
    }

    //Get and Set the principal - ie, user name (V3 only)
    public String getPrincipal() {
        return principal;
    }

    public void setPrincipal(String pri) {
        this.principal = pri;
    }

    //Set the authorization protocol
    public int getAuthProtocol() {
        return authProtocol;
    }

    public void setAuthProtocol(int prot) {
        this.authProtocol = prot;
    }

    //Set Auth password (v3 only)
    public String getAuthPassword() {
        return authPassword;
    }

    public void setAuthPassword(String pw) {
        authPassword = pw;
    }

    //Set Priv password (v3 only)
    public String getPrivPassword() {
        return privPassword;
    }

    public void setPrivPassword(String pw) {
        privPassword = pw;
    }

    public byte[] getEngineID() {
        return engineID;
    }

    public void setEngineID(byte[] id) {
        engineID = id;
    }

    public String getSecurityLevel() {
        // Returned as the decimal text of the byte; for example 3 gives "3".
        return Byte.toString(securityLevel);
    }

    public void setSecurityLevel(byte secLevel) {
        securityLevel = secLevel;
    }

    public String getErrorString() {
        return error;
    }

    public boolean getAttemptPartial() {
        return attemptPartialData;
    }

    public void setAttemptPartial(boolean attempt) {
        this.attemptPartialData = attempt;
    }

    public boolean getSendTimeoutEvents() {
        return this.sendTimeoutEvents;
    }

    public void setSendTimeoutEvents(boolean send) {
        this.sendTimeoutEvents = send;
    }

    public void setDebug(boolean debug) {
        api.setDebug(debug);
    }
    String mibModules = "";

    public String getMibModules() {
        return mibModules;
    }

    /**
     * First OID of the last plain get-next, kept so sendGetNextRequest can skip sending the same
     * OID twice in a row.
     */
    int[] prevoid;

    public void setMibModules(String mibs) {
        mibModules = mibs;
        // Setting the modules loads them at once; a loading error is only printed, and mibModules
        // keeps the new value.
        this.updateMibs();
    }

    void updateMibs() {
        try {
            this.loadMibs(mibModules);
        } catch (Exception ex) {
            System.err.println("MIB loading failed: " + mibModules);
        }
    }

    public MibOperations getMibOperations() {
        return mibOps;
    }

    public int addRequest(RequestEvent revent) {
        int ret = -1;
        try {
            // objectNames, when present, replace the whole OID list before sending, so they also
            // shape later sends that read oidList.
            if (revent.objectNames != null) {
                this.setObjectIDList(revent.objectNames);
            }
            if (revent.requestType == SNMPGET) {
                ret = sendGetRequestList();
            }
            if (revent.requestType == SNMPGETNEXT) {
                ret = sendGetNextRequestList();
            }
            if (revent.requestType == SNMPSET) {
                ret = sendSetRequestList(revent.values);
            }
            if (revent.requestType == SNMPGETBULK) {
                ret = sendGetBulkRequestList();
            }
            // The destination is stored under the request id only after a successful send, so
            // genEvent and genTimeoutEvent can route the reply to it; a request type other than
            // the four handled leaves ret at -1, and nothing is sent or stored.
            if (revent.dest != null) {
                if (ret != -1) {
                    destinations.put("" + ret, revent.dest);
                }
            }
        } catch (DataException dex) {
            // Only the set path throws DataException; it is printed and -1 is returned.
            System.err.println("Request failed: " + dex);
        }
        return ret;
    }

    /**
     * Same checks and the same call as sendGetRequestList.
     */
    public int sendGetRequest() {
        if (oidList != null && oidList.length > 0) {
            return sendSNMPRequest(SNMPGET);
        }
        error = "No OID specified";
        return -1;
    }

    public int sendGetRequest(SnmpOID oid) {
        if (oid != null) {
            SnmpOID[] goids = new SnmpOID[1];
            goids[0] = oid;
            // Sends only the given OID and leaves oidList untouched.
            return sendSNMPRequest(goids, null, SNMPGET);
        }
        error = "No OID specified";
        return -1;
    }

    public int sendGetRequestList() {
        if (oidList != null && oidList.length > 0) {
            return sendSNMPRequest(SNMPGET);
        }
        error = "No OID specified";
        return -1;
    }

    public int sendGetRequestList(SnmpOID oids[]) {
        if (oids != null && oids.length > 0) {
            return sendSNMPRequest(oids, null, SNMPGET);
        }
        error = "No OID specified";
        return -1;
    }

    public int sendGetNextRequest() {
        if (oidList == null || oidList.length == 0) {
            error = "No OID specified";
            return -1;
        }
        // Compares the arcs of the first OID with the previous get-next OID; for example .1.3.6
        // after .1.3.6 returns -1 without sending, while .1.3.6.1 after .1.3.6 matches on all 3
        // shared arcs but differs in length, so it is sent.
        int curoid[] = (int[]) oidList[0].toValue();
        if (prevoid == null) {
            // The first call only records the OID and always goes on to send.
            prevoid = (int[]) oidList[0].toValue();
        } else {
            int i = 0;
            for (i = 0; i < curoid.length && i < prevoid.length; i++) {
                if (curoid[i] != prevoid[i]) {
                    break;
                }
            }
            // same OID as the previous request: nothing new to walk
            if (curoid.length == prevoid.length && i == curoid.length) {
                return -1;
            }
            prevoid = curoid;
        }
        if (oidList != null && oidList.length > 0) {
            return sendSNMPRequest(SNMPGETNEXT);
        }
        error = "No OID specified";
        return -1;
    }

    public int sendGetNextRequest(SnmpOID oid) {
        if (oid != null) {
            SnmpOID[] goids = new SnmpOID[1];
            goids[0] = oid;
            return sendSNMPRequest(goids, null, SNMPGETNEXT);
        }
        error = "No OID specified";
        return -1;
    }

    public int sendGetNextRequestList() {
        if (oidList != null && oidList.length > 0) {
            return sendSNMPRequest(SNMPGETNEXT);
        }
        error = "No OID specified";
        return -1;
    }

    public int sendGetNextRequestList(SnmpOID oids[]) {
        if (oids != null && oids.length > 0) {
            return sendSNMPRequest(oids, null, SNMPGETNEXT);
        }
        error = "No OID specified";
        return -1;
    }

    public int sendSetRequest(String val) throws DataException {
        // The value text is parsed by the syntax of the MIB node for the first OID, so a MIB
        // defining that OID must be loaded; each missing piece becomes a DataException.
        if (oidList != null && oidList[0] != null) {
            MibNode node = mibOps.getMibNode(oidList[0]);
            if (node != null) {
                if (node.getSyntax() != null) {
                    try {
                        SnmpVar var = node.getSyntax().createVariable(val);
                        return sendSetRequestVariable(var);
                    } catch (SnmpException ex) {
                        throw new DataException("Error creating variable.");
                    }
                } else {
                    throw new DataException("Failed. OID not a leaf node or.");
                }
            } else {
                throw new DataException("Failed. MIB node unavailable for OID.");
            }
        } else {
            throw new DataException("Failed. The first OID in list is null.");
        }
    }

    public int sendSetRequest(String val, byte typ) throws DataException {
        try {
            // The caller supplies the type, so no MIB node is needed.
            SnmpVar var = SnmpVar.createVariable(val, typ);
            return sendSetRequestVariable(var);
        } catch (SnmpException ex) {
            throw new DataException("Error creating variable.");
        }
    }

    public int sendSetRequestVariable(SnmpVar var) throws DataException {
        if (oidList != null && oidList.length > 0) {
            // An existing varList is reused, and only its first slot is overwritten.
            if (varList == null) {
                varList = new SnmpVar[1];
            }
            varList[0] = var;
            return sendSNMPRequest(SNMPSET);
        } else {
            error = "No OID specified";
        }
        return -1;
    }

    public int sendSetRequestList(String[] vals) throws DataException {
        if (vals == null) {
            throw new DataException("Null parameters");
        }
        // vals[i] is paired with oidList[i], so oidList needs at least vals.length entries; the
        // first failure aborts the whole set before anything is sent.
        SnmpVar vars[] = new SnmpVar[ vals.length ];
        MibNode node;
        for (int i = 0; i < vals.length; i++) {
            if (oidList != null && oidList[i] != null) {
                node = mibOps.getMibNode(oidList[i]);
                if (node != null) {
                    if (node.getSyntax() != null) {
                        try {
                            vars[i] = node.getSyntax().createVariable(vals[i]);
                        } catch (SnmpException ex) {
                            throw new DataException("Error creating variable.");
                        }
                    } else {
                        throw new DataException("Failed. OID not a leaf node." + oidList[i]);
                    }
                } else {
                    throw new DataException("Failed. MIB node unavailable for OID." + oidList[i]);
                }
            } else {
                throw new DataException("Failed. An OID in list is null.");
            }
        }
        return sendSetRequestVariables(vars);
    }

    public int sendSetRequestVariables(SnmpVar[] vars) throws DataException {
        if (oidList != null && oidList.length > 0) {
            this.varList = vars;
        } else {
            // varList is stored even when no OID exists, and then -1 is returned without sending.
            this.varList = vars;
            error = "OID unspecified";
            return -1;
        }
        return sendSNMPRequest(SNMPSET);
    }

    //Request for performing a GetBulk request for the objects specified
    //in object array, after nonRepeaters number of non repeaters etc....
    public int sendGetBulkRequestList() {
        // Any version value at or below 0 is treated as SNMPv1, which refuses get-bulk.
        if (this.version <= 0) {
            error = "Get Bulk not valid in SNMP Version 1";
            return -1;
        }
        if (oidList != null && oidList.length > 0) {
            return sendSNMPRequest(SNMPGETBULK);
        } else {
            error = "No OID specified";
        }
        return -1;
    }

    public void sendTrap(String enterprise, String agent, int gen, int spec, long timeTicks, String[] vals) throws DataException {
        SnmpVar[] pduvars = null;
        // Values are converted using the MIB syntax of the OID at the same index, as in
        // sendSetRequestList; a null vals sends a trap with no varbinds.
        if (vals != null) {
            pduvars = new SnmpVar[ vals.length ];
            MibNode node;
            for (int i = 0; i < vals.length; i++) {
                if (oidList != null && oidList[i] != null) {
                    node = mibOps.getMibNode(oidList[i]);
                    if (node != null) {
                        if (node.getSyntax() != null) {
                            try {
                                pduvars[i] = node.getSyntax().createVariable(vals[i]);
                            } catch (SnmpException ex) {
                                throw new DataException("Error creating variable.");
                            }
                        } else {
                            throw new DataException("Failed. OID not a leaf node." + oidList[i]);
                        }
                    } else {
                        throw new DataException("Failed. MIB node unavailable." + oidList[i]);
                    }
                } else {
                    throw new DataException("Failed. An OID in list is null.");
                }
            }
        }
        SnmpOID enterpriseOID = mibOps.getSnmpOID(enterprise);
        if (enterpriseOID == null) {
            throw new DataException("Cannot resolve the enterprise OID: " + enterprise);
        }
        sendTrap(enterpriseOID, agent, gen, spec, timeTicks, pduvars);
    }

    public void sendTrap(SnmpOID enterprise, String agent, int gen, int spec, long timeTicks, SnmpVar[] vars) throws DataException {
        SnmpPDU trap = new SnmpPDU();
        // v1 trap command
        trap.setCommand(SNMPTRAP);
        trap.setEnterprise(enterprise);
        try {
            // A host name that cannot be resolved is only printed; the trap is still sent without
            // the address being set here.
            trap.setAgentAddress(InetAddress.getByName(agent));
        } catch (Exception e) {
            System.err.println("Cannot set agent address in trap. " + e);
        }
        trap.setTrapType(gen);
        trap.setSpecificType(spec);
        trap.setUpTime(timeTicks);
        // Varbinds are added only when both OIDs and values exist; the pair count is the shorter
        // length, so 3 OIDs and 2 values give 2 varbinds.
        if (oidList == null || oidList.length <= 0 || vars == null || vars.length <= 0) {
        } else {
            for (int i = 0; i < oidList.length && vars.length > i; i++) {
                // addNull creates the binding at position i, and setVariable then fills it with
                // the value.
                trap.addNull(oidList[i]);
                trap.setVariable(i, vars[i]);
            }
        }
        // The trap goes through this class's sendSNMPRequest, so a successful send is also
        // recorded in requests.
        sendSNMPRequest(trap);
    }

    int sendSNMPRequest(SnmpPDU pdu) {
        // Each successfully sent PDU is stored under its id string so callback can find it; -1
        // from the superclass means the send failed, and nothing is stored.
        int ret = super.sendSNMPRequest(pdu);
        if (ret != -1) {
            requests.put(String.valueOf(ret), pdu);
        }
        return ret;
    }

    //Hashtable to hold reference to requests.
    Hashtable requests = new Hashtable();
    //Hashtable to hold destination to requests map for
    //RequestEvent handling
    Hashtable destinations = new Hashtable();

    /**
     * Function for creating the tables to access the snmpv3 agents
     */
    public int create_v3_tables() {
        SnmpEngineEntry entry;

        // Discovery is skipped when the engine table already holds an entry for this host and
        // port with its engine ID; an entry left empty by a failed discovery is replaced.
        if ((entry = SnmpEngineTable.getEntry(targetHost, port)) == null || entry.getEngineID().length == 0) {
            entry = new SnmpEngineEntry(targetHost, port);
            SnmpEngineTable.addEntry(entry);
            entry.sendDiscoverMsg(session); // send it out on the network
            // But now we have to wait for the response to come back.
            try {
                // The discovery reply is awaited with a fixed 2 second sleep on the calling
                // thread; an engine ID that is still empty afterwards returns -1, and the new
                // entry stays in the table until the next call replaces it.
                Thread.sleep(2000);			// hope it didn't take longer than that!
            } catch (InterruptedException e) {
                System.err.println("create_v3_tables: interrupted");
            }
            // check that the response did get back

            if (entry.getEngineID().length == 0) {
                System.err.println("Discovery failed for address " + targetHost + " port " + port);
                return -1;
            }
        }

        // from within the engine table, we can get the engine id and add a
        // user table entry

        USMUserEntry userentry;
        // -3 means a user entry for this principal and engine already exists; nothing is changed.
        // Return codes: 1 success, -1 discovery failed, -2 time sync failed.
        if ((userentry = USMUserTable.getEntry(principal.getBytes(), entry.getEngineID())) != null) {
            return -3;
        }

        // create a new user entry and fill in the values

        userentry = new USMUserEntry(principal.getBytes(), entry.getEngineID());
        // The entry is filled in before it is added to the table, so the user table never holds it
        // half set up.
        updateEntry(userentry, entry);
        USMUserTable.addEntry(userentry);

        // now we can send a request for time synchronization.
        // Only do if we are doing authentication.

        if (securityLevel != 0) {
            // securityLevel here is the value updateEntry just computed, so time sync runs only
            // when an auth password is set.
            userentry.sendTimeSync(session);

            // wait for the request to come back
            try {
                Thread.sleep(4000);
            } catch (InterruptedException e) {
                System.err.println("create_v3_tables: interrupted");
            }

            // check if the Time Sync worked.
            // Note: there is an assumption here that the engineboots won't be 0!

            if (entry.getEngineBoots() == 0) {
                // An engine boots count still at 0 after 4 seconds is taken as a failed time sync
                // and returns -2.
                System.err.println("Time Sync failed for user " + principal + " engineID " + entry.getEngineID());
                return -2;
            }
        }

        return 1;
    }

    /**
     * Unlike create_v3_tables, an existing user entry is refreshed with the current passwords
     * rather than reported, and no status is returned.
     */
    public void manage_v3_tables() {
        SnmpEngineEntry entry;

        if ((entry = SnmpEngineTable.getEntry(targetHost, port)) == null || entry.getEngineID().length == 0) {
            entry = new SnmpEngineEntry(targetHost, port);
            SnmpEngineTable.addEntry(entry);
            entry.sendDiscoverMsg(session); // send it out on the network
            // But now we have to wait for the response to come back.
            try {
                Thread.sleep(2000);			// hope it didn't take longer than that!
            } catch (InterruptedException e) {
                System.err.println("create_v3_tables: interrupted");
            }
        }
        // from within the engine table, we can get the engine id and add a
        // user table entry
        if (entry.getEngineID().length != 0) {
            USMUserEntry userentry;
            // Either branch ends with the user entry holding the current protocol, passwords and
            // keys for this engine.
            if ((userentry = USMUserTable.getEntry(principal.getBytes(), entry.getEngineID())) == null) {
                // create a new user entry and fill in the values
                userentry = new USMUserEntry(principal.getBytes(), entry.getEngineID());
                updateEntry(userentry, entry);
                USMUserTable.addEntry(userentry);
            } else {
                updateEntry(userentry, entry);
            }
            if (securityLevel != 0) {
                userentry.sendTimeSync(session);
                // wait for the request to come back
                try {
                    Thread.sleep(4000);
                } catch (InterruptedException e) {
                    System.err.println("create_v3_tables: interrupted");
                }
            }
        }
    }

    private void updateEntry(USMUserEntry userentry, SnmpEngineEntry entry) {
        // now we have to fill in all the values
        userentry.setAuthProtocol(authProtocol);
        // Keys are derived from the passwords together with the engine ID, so the same password
        // yields a different key for each agent.
        userentry.setAuthPassword(authPassword.getBytes());
        userentry.setPrivPassword(privPassword.getBytes());
        // if we have a password, then set the security level to auth/no priv (1)
        // else set it to no auth/no priv (0)
        securityLevel = Snmp3Message.NO_AUTH_NO_PRIV;
        // securityLevel is recomputed from the passwords and overwrites any value set earlier: 0
        // with no auth password, 1 with auth only, 3 with both; for example auth and priv
        // passwords both set give 3.
        if (authPassword != null && authPassword.length() != 0) {
            // compute the authkey
            authKey = USMUtils.auth_password_to_key(authProtocol,
                    authPassword.getBytes(), authPassword.getBytes().length,
                    entry.getEngineID());
            userentry.setAuthKey(authKey);
            securityLevel = Snmp3Message.AUTH_NO_PRIV;
            if (privPassword != null && privPassword.length() != 0) {
                byte[] temp;

                // compute the priv key
                temp = USMUtils.auth_password_to_key(authProtocol,
                        privPassword.getBytes(), privPassword.getBytes().length,
                        entry.getEngineID());

                // truncate it to the right size - ASSUMES 128 BITS
                privKey = new byte[16];
                // Only the first 16 bytes of the derived key are kept as the priv key.
                System.arraycopy(temp, 0, privKey, 0, 16);
                userentry.setPrivProtocol(USMUserEntry.CBC_DES);
                userentry.setPrivKey(privKey);
                // auth/priv
                securityLevel = Snmp3Message.AUTH_PRIV;
            }
        }
        userentry.setSecurityLevel(securityLevel);
        // Linking the engine entry ties this user to the agent whose engine ID produced the keys.
        userentry.setEngineEntry(entry);
    }

    public void vetoableChange(PropertyChangeEvent pe) {
        // The event carries a command, not a property change: the old value is a command string
        // and the new value is the settings dialog.
        String command = (String) pe.getOldValue();
        SettingsDialog source = (SettingsDialog) pe.getNewValue();
        if (command.equals("OLD INSTANCE")) {
            String targetHostSource = source.getHostTxt();
            // Blank text and -999 numbers mean the dialog field was left empty, so the current
            // setting is kept; -111 plays the same role for the security level.
            if (!targetHostSource.equals("")) {
                this.setTargetHost(targetHostSource);
            }
            int targetPortSource = source.getPortTxt();
            if (targetPortSource != -999) {
                this.setTargetPort(targetPortSource);
            }
            int retriesSource = source.getRetriesTxt();
            if (retriesSource != -999) {
                this.setRetries(retriesSource);
            }
            int timeoutSource = source.getTimeoutTxt();
            if (timeoutSource != -999) {
                // The dialog value is in seconds, since setTimeout multiplies it by 1000.
                this.setTimeout(timeoutSource);
            }
            int versionSource = source.getSnmpVersion();
            if (versionSource != -999) {
                this.setSnmpVersion(versionSource);
            }
            if (source.getSnmpVersion() == VERSION3) {
                String userName = source.getUserNameTxt();
                if (!userName.equals("")) {
                    this.setPrincipal(userName);
                }
                int authProtocol = source.getAuthProtChoice();
                if (authProtocol != -999) {
                    this.setAuthProtocol(authProtocol);
                }
                String authPassword = source.getAuthPasswdTxt();
                if (!authPassword.equals("")) {
                    this.setAuthPassword(authPassword);
                }
                byte securityLevel = source.getSecLevelChoice();
                if (securityLevel != -111) {
                    this.setSecurityLevel(securityLevel);
                }
                String privPassword = source.getPrivPasswdTxt();
                if (!privPassword.equals("")) {
                    this.setPrivPassword(privPassword);
                }
                // The v3 tables are refreshed only after every field has been applied, so
                // updateEntry sees the new passwords.
                manage_v3_tables();
                source.addUsers();
            }
        } else if (command.startsWith("SELECT INSTANCE")) {
            if (this.getSnmpVersion() == VERSION3) {
            // The text after the 15-character prefix "SELECT INSTANCE" is parsed as the index of
            // the chosen entry; for example "SELECT INSTANCE2" selects 2.
            source.updateParameters(Integer.parseInt(command.substring(15, command.length())));
            
            // Every field is copied here without the empty-value checks used in the other branch.
            this.setTargetHost(source.getHostTxt());
            this.setTargetPort(source.getPortTxt());
            this.setPrincipal(source.getUserNameTxt());
            this.setAuthProtocol(source.getAuthProtChoice());
            this.setAuthPassword(source.getAuthPasswdTxt());
            this.setPrivPassword(source.getPrivPasswdTxt());
            manage_v3_tables();
            }
        }
    }
}
