/*
 * Receives SNMP traps on a local port and hands each received PDU to registered TrapListeners as a
 * TrapEvent. Receivers share objects through the static SnmpServer.snmpStore hashtable: one
 * MibOperations under "MIBS", one SnmpAPI under "API", and for each port a session under
 * "SESSION"+port and a vector of receivers under "TARGETS"+port. setPort calls initSnmpStore,
 * which must run before loadMibs, setDebug or any trap delivery, because mibOps, api and session
 * stay null until then. The community, version and V3 settings are read only when a session is
 * opened, so they must be set before setPort. The session delivers PDUs through callback, and
 * cleanup, on a port change or finalization, unregisters this receiver and closes the session and
 * API once nothing uses them.
 */
package com.adventnet.snmp.beans;

import com.adventnet.snmp.mibs.MibException;
import com.adventnet.snmp.mibs.MibOperations;
import com.adventnet.snmp.snmp2.Snmp3Message;
import com.adventnet.snmp.snmp2.SnmpAPI;
import com.adventnet.snmp.snmp2.SnmpClient;
import com.adventnet.snmp.snmp2.SnmpEngineEntry;
import com.adventnet.snmp.snmp2.SnmpException;
import com.adventnet.snmp.snmp2.SnmpPDU;
import com.adventnet.snmp.snmp2.SnmpSession;
import com.adventnet.snmp.snmp2.USMUserEntry;
import com.adventnet.snmp.snmp2.USMUserTable;
import com.adventnet.snmp.snmp2.USMUtils;

import java.applet.Applet;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.Serializable;
import java.util.Arrays;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

/**
 * This bean is used for generating trap events for interested TrapListeners
 */
public class SnmpTrapReceiver implements SnmpClient, Serializable
{
	//----------- SNMP properties ---------------------------------------
	String mibModules="";
	/**
	 * Receivers listening on the same port, shared through snmpStore; cleanup closes the port's
	 * session when this becomes empty.
	 */
	Vector targets;
	SnmpAPI api;
	/**
	 * May have been opened by another receiver on the same port, in which case that receiver's
	 * community and V3 settings apply.
	 */
	SnmpSession session;
	MibOperations mibOps;
	Vector listeners=new Vector();

	// local Properties
	String[] localAddresses;
	/**
	 * 162 is the standard SNMP trap port.
	 */
	int port = 162;
	String community; 
	int version ;
	// V3 parameters
	String principal="";
	String contextName="";
	byte[] contextID=new byte[0];
	String authPassword="";
	String privPassword="";
	int authProtocol=USMUserEntry.NO_AUTH; 
	int privProtocol=USMUserEntry.CBC_DES;

	/**
	 * Static, so the applet from the latest applet constructor is used by every receiver for MIB
	 * loading and session opening.
	 */
	static Applet applet=null;

	String error="No error.";

	/* ----------- Constructors ----------------- */

	public SnmpTrapReceiver()
	{}
	
	public SnmpTrapReceiver(java.applet.Applet applet)
	{
		SnmpTrapReceiver.applet=applet;
	}

	/* -------------------- Methods -------------------------- */

	public void loadMibs(String s) throws MibException,IOException,FileNotFoundException
	{
		// mibOps is null until initSnmpStore has run, so this needs setPort to have been called
		// first.
		if (applet!=null)
		{
			mibOps.loadMibModules(applet,s);
		}
		else
		{
			mibOps.loadMibModules(s);
		}
	}
	
	public void addTrapListener(TrapListener listener)
	{
		listeners.addElement(listener);
	}

	public void removeTrapListener(TrapListener listener)
	{
		listeners.removeElement(listener);
	}

	public MibOperations getMibOperations()
	{
		return mibOps;
	}

	public void setDebug(boolean debug)
	{
		api.setDebug(debug);
	}

	/**
	 * MIB modules to load
	 */
	public String getMibModules()
	{
		return mibModules;
	}
	public void setMibModules(String s)
	{
		mibModules=s;
		// A loading failure is only printed to standard error; the new module string is kept
		// anyway.
		updateMibs();
	}

	void updateMibs()
	{
		try
		{
			loadMibs(mibModules);
		}
		catch (Exception e)
		{
			System.err.println("MIB loading failed: "+mibModules);
		}
	}

	/**
	 * Authenticate the packet received.
	 * community : SNMP community read
	 */
	public boolean authenticate(SnmpPDU pdu,String community)
	{
		// A null community accepts every PDU.
		if (community==null)
		{
			return true;
		}
		return (community.equals(pdu.getCommunity()));
	}

	/*
	 * Generates Trap Event  
	 * @param pdu SnmpPDU which is received
	 */
	public boolean callback(SnmpSession session,SnmpPDU pdu,int errorCode)
	{
		if (pdu!=null)
		{
			genEvent(pdu);
		}
		else
		{
			// A null PDU carries nothing to deliver, so only the error code is logged.
			debugPrint("Errored PDU received at trap receiver: "+errorCode);
		}
		return true;
	}

	public void debugPrint(String s)
	{
		System.err.println(s);
	}

	/**
	 * Opens the SNMP session used to receive traps
	 */
	void openSession() throws SnmpException
	{
		// Reopening replaces any earlier session, closing it first so its port is released.
		if (session!=null)
		{
			session.close();
			SnmpServer.snmpStore.remove(session);
		}
		session = new SnmpSession(api);
		// V3 sessions take the user and context names, v1 and v2c take the community; empty or
		// null values leave the session's defaults.
		if (this.version==SnmpServer.VERSION3)
		{
			// V3 parameters
			if (principal.length()>0)
			{
				 session.setUserName(principal.getBytes());
			}
			if (contextName.length()>0)
			{
				session.setContextName(contextName.getBytes());
			}
		}
		else
		{
			if (community!=null)
			{
				session.setCommunity(community);
			}
		} 
		session.setLocalPort(port);
		if (localAddresses!=null)
		{
			session.setLocalAddresses(localAddresses);
		}
		if (applet!=null)
		{
			session.open(applet);
		}
		else
		{ 
			session.open();
		}
	}

	/**
	 * Initialize the trap receiver component
	 */
	synchronized void initSnmpStore(SnmpTrapReceiver trapReceiver)
	{
		// The store is created lazily by the first receiver.
		if (SnmpServer.snmpStore==null)
		{
			SnmpServer.snmpStore = new Hashtable();
		}
		synchronized(SnmpServer.snmpStore)
		{
			mibOps=(MibOperations)SnmpServer.snmpStore.get("MIBS");
			if (mibOps==null)
			{
				mibOps = new MibOperations();
				SnmpServer.snmpStore.put("MIBS",mibOps);
			}
			// Keyed by port, so receivers on 162 and on another port keep separate target lists
			// and sessions, e.g. "TARGETS162".
			targets=(Vector)SnmpServer.snmpStore.get("TARGETS"+port);
			if (targets==null)
			{
				targets=new Vector();
				SnmpServer.snmpStore.put("TARGETS"+port,targets);
			}
			// One API is shared by all ports, while sessions are per port.
			api=(SnmpAPI)SnmpServer.snmpStore.get("API");
			session=(SnmpSession)SnmpServer.snmpStore.get("SESSION"+port);
			if (api==null)
			{
				api=new SnmpAPI();
				api.start();			
				SnmpServer.snmpStore.put("API",api);
			}
			// Only the first receiver on a port opens the session; later ones reuse it with its
			// settings.
			if (session==null)
			{
				try
				{
					openSession();
					SnmpServer.snmpStore.put("SESSION"+port,session);
				}
				catch(SnmpException e)
				{
					System.err.println("SNMP error: "+e);
					e.printStackTrace();
				}
			}
			// Each receiver on the port registers as a client, so a trap reaches every receiver,
			// and each forwards it to its own listeners.
			session.addSnmpClient(this);
			targets.addElement(trapReceiver);
		}
	}

	protected void finalize() throws Throwable
	{
		cleanup();
	}

	protected void cleanup()
	{
		if (targets!=null)
		{
			// Removing a receiver that is not in the vector changes nothing.
			targets.removeElement(this);
			if (session!=null)
			{
				session.removeSnmpClient(this);
			}
			// Only the last receiver on the port closes the session.
			if (targets.size()<=0)
			{
				SnmpServer.snmpStore.remove("SESSION"+port);
				session.close();
				// the API is shared by every port and by SnmpServer: it stops only with the last session
				boolean shared=false;
				for (Enumeration keys=SnmpServer.snmpStore.keys(); keys.hasMoreElements();)
				{
					// The prefix check counts sessions of every port; e.g. removing "SESSION162"
					// while "SESSION1162" remains keeps the API running.
					shared|=keys.nextElement().toString().startsWith("SESSION");
				}
				if (!shared)
				{
					SnmpServer.snmpStore.remove("API");
					api.stop();
				}
				// The fields are cleared only by the last receiver; otherwise they keep referring
				// to the shared objects.
				session=null;
				api=null;
			}
		}
	}

//---------------------------- Event Handling --------------------------------
	
	void genEvent(SnmpPDU pdu)
	{
		// With no listeners the trap is dropped without building an event.
		if (listeners.size()==0)
		{
			return;
		}
		// One event object is passed to every listener in registration order, on the thread that
		// called callback.
		TrapEvent evt=new TrapEvent(this,pdu);
		Enumeration enumeration=listeners.elements();
		while(enumeration.hasMoreElements())
		{
			((TrapListener)enumeration.nextElement()).receivedTrap(evt);
		}
	}

	//-------------------------- Getter and Setters --------------------------------------------  

	/**
	 * Explicitly set a LocalAddress to the session
	 */
	public String[] getLocalAddresses() {
		return localAddresses;
	}
	public void setLocalAddresses(String[] addr) {
		this.localAddresses = addr;
	}

	/**
	 * The local port number to listen on for traps
	 */
	public int getPort() {
		return port;
	}
	public void setPort(int port) 
	{
		// Setting the current port skips cleanup, but initSnmpStore runs in either case.
		if (port!=this.port)
		{
			// cleanup releases the old port's session, so it runs before the port changes
			cleanup(); 
			this.port=port;
		}
		initSnmpStore(this);
	}

	/**
	 * The SNMP community read to listen for traps
	 */
	public String getCommunity() {
		return community;
	}
	public void setCommunity(String s) {
		community=s;
	}
	public int getSnmpVersion() {
		return version;
	}
	public void setSnmpVersion(int value) {
		version = value;
	}
	
	// -------------------------- V3 Parameters -----------------------------------------
	public String getContextName() {
		return contextName;
	}
	public void setContextName(String contextName) {
		this.contextName = contextName;
	}
	public String getContextID() {
		return new String(contextID);
	}
	public void setContextID(String contextId) {
		// Stored as bytes in the platform's default charset; getContextID decodes them the same
		// way.
		this.contextID = contextId.getBytes();
	}
	public String getPrincipal() {
		return principal;
	}
	public void setPrincipal(String s) {
		principal = s;
	}
	public int getAuthProtocol() {
		return authProtocol;
	}
	public void setAuthProtocol(int authProtocol) {
		this.authProtocol = authProtocol;
	}
	public String getAuthPassword() {
		return authPassword;
	}
	public void setAuthPassword(String authPassword) {
		this.authPassword = authPassword;
	}
	public String getPrivPassword() {
		return privPassword;
	}
	public void setPrivPassword(String privPassword) {
		this.privPassword = privPassword;
	}

	/**
	 * Creates a USM TableEntry for trap processing
	 * @param engineID EngineID of remote agent
	 * @param securityLevel NO_AUTH_NO_PRIV, AUTH_NO_PRIV or AUTH_PRIV
	 */
	public void createUserEntry(byte[] engineID,byte securityLevel)
	{
		// A blank principal adds no entry.
		if  (principal.trim().length()>0)
		{
			USMUserEntry ue = new USMUserEntry(principal.getBytes(),engineID);
			// The sending engine's boots and time are kept here; its address is known only from its traps
			SnmpEngineEntry eng = new SnmpEngineEntry("",0);
			eng.setEngineID(engineID);
			ue.setEngineEntry(eng);
			// AUTH_NO_PRIV and AUTH_PRIV both need authentication
			if (securityLevel==Snmp3Message.AUTH_NO_PRIV || securityLevel==Snmp3Message.AUTH_PRIV)
			{
				ue.setAuthProtocol(this.authProtocol);
				ue.setAuthPassword(this.authPassword.getBytes());
				// The key is localized: derived from the password and the engine ID, so one
				// password gives a different key for each sending engine.
				ue.setAuthKey(USMUtils.auth_password_to_key(authProtocol,authPassword.getBytes(),authPassword.getBytes().length,engineID));
				if (securityLevel==Snmp3Message.AUTH_PRIV)
				{
					ue.setPrivProtocol(this.privProtocol);
					ue.setPrivPassword(this.privPassword.getBytes());
					// The privacy key is derived with the auth protocol's hash, then cut or
					// zero-padded to 16 bytes, the DES key plus pre-IV size used by CBC_DES.
					ue.setPrivKey(Arrays.copyOf(USMUtils.auth_password_to_key(authProtocol,privPassword.getBytes(),privPassword.getBytes().length,engineID),16));
				}	
			}
			ue.setSecurityLevel(securityLevel);
			// Entries are keyed by user name and engine ID, so traps from each V3 engine need
			// their own call.
			USMUserTable.addEntry(ue);
		}
	}
}
