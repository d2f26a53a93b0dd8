/*
 * Runs a background thread, started by each constructor, that while auto-active issues a GET for
 * the OID list and then sleeps pollInterval milliseconds, over and over. The GET is skipped while
 * polling is stopped or no host or OID list is set, and if version-3 settings changed since the
 * last GET the v3 tables are rebuilt first. genEvent turns each response into a ResultEvent plus
 * numeric or string values for the result listeners, with counters given as the change since the
 * previous sample. The setters keep their own copy of each setting and pass it to SnmpTarget only
 * when it differs from the last value passed.
 */
package com.adventnet.snmp.beans;

import com.adventnet.snmp.snmp2.SnmpCounter;
import com.adventnet.snmp.snmp2.SnmpCounter64;
import com.adventnet.snmp.snmp2.SnmpPDU;
import com.adventnet.snmp.snmp2.SnmpVarBind;
import com.adventnet.snmp.ui.LineGraphBean;

import java.applet.Applet;
import java.util.Enumeration;

/**
 * <CODE>SnmpPoller</CODE> class does SNMP GETs periodically, running in
 * its own thread to do so.
 */
public class SnmpPoller extends SnmpTarget implements Runnable {
 public SnmpPoller(){ super(); thisThread = new Thread(this); thisThread.start();}
public SnmpPoller(Applet applet) {
  super(applet); 
   thisThread = new Thread(this); thisThread.start();
 }
Thread thisThread;

/**
* runs in a loop until dead, polls at the intervals requested.
*/
public void run()
{
  while(true) try
  {

   if(isAutoActive)
      {
		if (!pollingStopped && targetHost != null && !targetHost.trim().equals("") && oidList != null)
		{
			// v3Params is raised by the host, port, context name, principal, authentication
			// protocol and password setters; here it is cleared and the tables are rebuilt once,
			// for version 3 only.
			if (v3Params && getSnmpVersion()==VERSION3) { v3Params=false; create_v3_tables(); }
			snmpGetList();    
     		}
      }         
		// setPollInterval interrupts this sleep so a new interval takes effect at once; the
		// interruption is ignored. It also paces the loop while auto polling is off.
		try { Thread.sleep(pollInterval); } catch (InterruptedException e) { }
  }
  catch (Exception e)
  {
    System.err.println("Error in SnmpPoller Bean"+e);
    e.printStackTrace();
  }
}

protected void finalize() throws Throwable
{
  thisThread.stop();
  super.finalize();
}

boolean pollingStopped = false;

/**
 * True only while the thread is alive and polling has not been stopped since the last restart.
 */
public boolean getPollingStatus() {
    if (thisThread != null && thisThread.isAlive()) {
      if(pollingStopped)
	return false;
      else
	return true;
    }
    return false;
}
	
/**
 * The thread keeps running and only skips GETs until restartPolling.
 */
public void stopPolling() {
    pollingStopped=true;
}

/**
 * Also turns auto polling on and starts a new thread if the old one has ended.
 */
public void restartPolling() {
    pollingStopped=false;
    setAutoActive(true);
    if ((thisThread == null) || (!thisThread.isAlive())) {
      thisThread = new Thread(this); thisThread.start();
    }
}

boolean isAutoActive=true;

public boolean isAutoActive()
{
  return isAutoActive;
}

public void setAutoActive(boolean active)
{
  isAutoActive=active;
}

/**
 * Milliseconds to whole seconds: 1500 gives 1.
 */
public int getPollInterval()
{
 return pollInterval/1000;
}

/**
 *sets the polling interval and wakes up the polling thread.
 ** @param seconds The polling interval in seconds. 
 */
public void setPollInterval(int seconds)
{
  pollInterval=seconds*1000;
  thisThread.interrupt();
}

int pollInterval = 1000;

public void setAbsoluteCounters(boolean newv) { absoluteCounters = newv; }
boolean absoluteCounters = false;
/**
 * -1 means no counter sample has been seen yet.
 */
long lastCounterValue = -1;
SnmpTarget target;

protected void genEvent(SnmpPDU pdu) 
{ 
  Object res = null;
  
  if (listeners.size() == 0) return;

  if (pdu == null) return;
  SnmpVarBind vb = pdu.getVariableBinding(0);

  if ((vb != null) && (vb.getVariable() != null)) 
  	{ res = vb.getVariable().toValue(); }

  // For Counter and Counter64 values the new reading is stored; the first one only primes
  // lastCounterValue and sends no event, and later ones are deltas unless absoluteCounters is set:
  // after 100, a reading of 130 reports 30.
  long oldVal = lastCounterValue;
  long newVal = 0;

  if (res instanceof Long) {
      newVal = ((Long) res).longValue();
      if ((pdu.getVariable(0) instanceof SnmpCounter64) || (pdu.getVariable(0) instanceof SnmpCounter)) {
        lastCounterValue = newVal;
        if (oldVal == -1) return;
	if (!absoluteCounters) newVal -= oldVal;
      }
  }

  ResultEvent revent = new ResultEvent(this, pdu);
  Enumeration ev =listeners.elements();

  while(ev.hasMoreElements())
   	{ 
     	  ResultListener listener=(ResultListener) ev.nextElement();
     
     	  listener.setResult(revent);     

	  // Numeric and string results go out only for a single-binding response; Integer values pass
	  // as is, Long values as newVal, anything else as text.
	  if (pdu.getVariableBindings().size() != 1) continue;
	  if (res == null) continue;
	  if (res instanceof Integer)
	  	{ 
		   listener.setNumericResult(((Integer) res).intValue()); 
		   continue; 
		}
	  if (res instanceof Long)
	  	{ 
		   listener.setNumericResult(newVal); 
		   continue; 
		}

	  // A LineGraphBean given a non-numeric value receives it as text, then polling stops and that
	  // listener is removed.
	  if ((listener instanceof LineGraphBean)) {
		listener.setStringResult(res.toString());
		stopPolling();
		removeResultListener(listener);		
    	  }
	  else
		listener.setStringResult(res.toString());
  	}

}

/**
 * Each setter below stores its value, returns if it equals the last value passed on, and otherwise
 * records it, raises v3Params and forwards it; setContextID always forwards, and setSnmpVersion
 * never raises v3Params.
 */
public void setTargetHost(String str)
{ 
  host=str; 
  if (host.equals(oldHost)) return;
  oldHost = host;
  v3Params=true;
  super.setTargetHost(str); 
}

public String getTargetHost()
{ 
	return host; 
}

public void setTargetPort(int num)
{ 
  port=num; 
  if (port == oldPort) return;
  oldPort = port;
  v3Params=true;
  super.setTargetPort(num); 
}

public int getTargetPort()
{ 
	return port; 
}

public String getContextName()
{ 
return contextName; 
}

public void setContextName(String str)
{ 
  contextName=str; 
  if(contextName.equals(oldContextName)) return;
  oldContextName = contextName;
  v3Params=true; 
  super.setContextName(str); 
}

public String getContextID()
{ 
// Decodes the stored bytes with the platform default charset.
return new String(contextID); 
}

public void setContextID(String str)
{ 
  contextID=str.getBytes(); 
  super.setContextID(str); 
}

public String getPrincipal()
{ 
return principal; 
}

public void setPrincipal(String str)
{ 
  principal=str; 
  if(principal.equals(oldPrincipal)) return;
  oldPrincipal = principal;
  v3Params=true; 
  super.setPrincipal(principal); 
}

public int getAuthProtocol()
{ 
  return authProtocol; 
}

public void setAuthProtocol(int newv)
{ 
  authProtocol=newv;
  if(authProtocol == oldAuthProtocol) return;
  oldAuthProtocol = authProtocol;
  v3Params=true;
  super.setAuthProtocol(authProtocol); 
}

public String getAuthPassword()
{ 
  return authPassword; 
}

public void setAuthPassword(String str)
{ 
  authPassword=str; 
  if(authPassword.equals(oldAuthPassword)) return;
  oldAuthPassword = authPassword;
  v3Params=true; 
  super.setAuthPassword(authPassword); 
}

public String getPrivPassword()
{ 
  return privPassword; 
}

public void setPrivPassword(String str)
{ 
  privPassword=str; 
  if(privPassword.equals(oldPrivPassword)) return;
  oldPrivPassword = privPassword;
  v3Params=true; 
  super.setPrivPassword(privPassword); 
}

public int getSnmpVersion()
{ 
  return version; 
}

public void setSnmpVersion(int newv)
{ 
  version=newv; 
  if(version == oldVersion) return;
  oldVersion = version;
  super.setSnmpVersion(version); 
}

boolean v3Params=false;
String host;
int port=161;
String contextName=""; byte[] contextID = new byte[0];
String principal="", authPassword="", privPassword="";
int authProtocol=NO_AUTH,  version;
String oldHost; int oldPort = 161;
String oldContextName = ""; byte[] oldContextID = new byte[0]; 
String oldPrincipal = ""; String oldAuthPassword=""; String oldPrivPassword="";
 int oldAuthProtocol = NO_AUTH; int oldVersion;
}
